package net.lorvalor.tv;

/**
 * One episode folder of a series: its lowest episode row id, the season number parsed from the
 * folder name, the normalized folder path and how many episodes it holds.
 */
public final class FolderSummary {
    public final long firstEpisodeId;
    public final int seasonNumber;
    public final String path;
    public final int episodeCount;

    public FolderSummary(long firstEpisodeId, int seasonNumber, String path, int episodeCount) {
        this.firstEpisodeId = firstEpisodeId;
        this.seasonNumber = seasonNumber;
        this.path = path;
        this.episodeCount = episodeCount;
    }
}
