/*
 * Immutable user or chat record whose text fields are never null. The bot username loses every @
 * and its outer whitespace, so " @my_bot " becomes "my_bot", and toString shows name (type).
 */
package net.lorvalor.tv;

public final class UserEntry {
    public final long id;
    public final String name;
    public final String type;
    public final String sourceType;
    public final String botUsername;

    public UserEntry(long id, String name, String type, String sourceType, String botUsername) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.sourceType = sourceType == null ? "" : sourceType;
        this.botUsername = botUsername == null ? "" : botUsername.replace("@", "").trim();
    }

    @Override
    public final String toString() {
        return name + " (" + type + ")";
    }
}
