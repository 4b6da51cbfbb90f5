/*
 * Immutable media item whose constructor normalizes its input: null name and artist become "",
 * negative position and duration become 0, and uri is kept as given.
 */
package net.lorvalor.tv;

public final class MediaItem2 {
    public final String uri;
    public final String name;
    public final String artist;
    public final long position;
    public final long duration;
    public final boolean isAudio;

    public MediaItem2(long position, long duration, String uri, String name, String artist, boolean isAudio) {
        this.uri = uri;
        this.name = name == null ? "" : name;
        this.artist = artist == null ? "" : artist;
        this.position = Math.max(0L, position);
        this.duration = Math.max(0L, duration);
        this.isAudio = isAudio;
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Null, blank, non-numeric or out-of-range text
     * gives 0.
     */
    public static long parseLongOrZero(String value) {
        try {
            return Long.parseLong((value == null ? "" : value).trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
