package net.lorvalor.tv;

public final class StringQuad {
    public final String profileUrl;
    public final String name;
    public final String roleType;
    public final String roleName;

    /**
     * A cast member: name, role type, role name and profile image. Null arguments become empty
     * strings, so none of the four fields is ever null.
     */
    public StringQuad(String name, String roleType, String roleName, String profileUrl) {
        this.name = name == null ? "" : name;
        this.roleType = roleType == null ? "" : roleType;
        this.roleName = roleName == null ? "" : roleName;
        this.profileUrl = profileUrl == null ? "" : profileUrl;
    }
}
