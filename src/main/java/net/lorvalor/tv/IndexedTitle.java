package net.lorvalor.tv;

public final class IndexedTitle {
    public final long libraryId;
    public final String seriesKey;
    public final int seasonNumber;
    public final int episodeNumber;
    public IndexedTitle(long libraryId, int seasonNumber, String seriesKey, int episodeNumber) {
        this.libraryId = libraryId;
        // A null series key is stored as "", so readers never see null here.
        this.seriesKey = seriesKey == null ? "" : seriesKey;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
    }
}
