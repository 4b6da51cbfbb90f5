package net.lorvalor.tv;

/**
 * Details of a music album row: artist name, track count, total duration in seconds and the
 * source it was imported from.
 */
public final class AlbumDetail {
    public final String artist;
    public final int trackCount;
    public final double durationSeconds;
    public final String source;

    public AlbumDetail(String artist, int trackCount, double durationSeconds, String source) {
        this.artist = artist;
        this.trackCount = trackCount;
        this.durationSeconds = durationSeconds;
        this.source = source;
    }
}
