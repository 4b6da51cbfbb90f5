/*
 * Mutable metadata record: a playable flag, two long values and six strings that start empty
 * rather than null.
 */
package net.lorvalor.tv;

public final class MediaMetadata2 {
    public boolean playable;

    public long fifth;

    public long eighth;

    public String first = "";

    public String second = "";

    public String third = "";

    public String genre = "";

    public String sixth = "";

    public String seventh = "";
}
