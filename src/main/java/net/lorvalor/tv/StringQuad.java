package net.lorvalor.tv;

public final class StringQuad {
    public final String fourth;
    public final String first;
    public final String second;
    public final String third;

    /**
     * Null arguments become empty strings, so none of the four fields is ever null.
     */
    public StringQuad(String first, String second, String third, String fourth) {
        this.first = first == null ? "" : first;
        this.second = second == null ? "" : second;
        this.third = third == null ? "" : third;
        this.fourth = fourth == null ? "" : fourth;
    }
}
