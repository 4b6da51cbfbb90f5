package net.lorvalor.tv;

public final class UserEntry {
    public final long id;
    public final String firstName;
    public final String lastName;
    public final String phone;
    public final String username;

    public UserEntry(long id, String firstName, String lastName, String phone, String username) {
        this.id = id;
        this.firstName = firstName == null ? "" : firstName;
        this.lastName = lastName == null ? "" : lastName;
        this.phone = phone == null ? "" : phone;
        this.username = username == null ? "" : username.replace("@", "").trim();
    }

    @Override
    public final String toString() {
        return firstName + " (" + lastName + ")";
    }
}
