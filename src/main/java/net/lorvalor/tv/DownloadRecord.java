package net.lorvalor.tv;

/**
 * One row of local_downloads as OfflineDownloader.readRecord reads it; id is the catalogue item id.
 */
public final class DownloadRecord {
    public final long id;
    public final String title;
    public final String mediaType;
    public final String posterUrl;
    public final String localPath;
    public final String status;
    public final int progress;
    public final long downloadedBytes;
    public final long totalBytes;
    public final String error;

    public DownloadRecord(long id, String title, String mediaType, String posterUrl, String localPath, String status, int progress, long downloadedBytes, long totalBytes, String error) {
        this.id = id;
        this.title = title;
        this.mediaType = mediaType;
        this.posterUrl = posterUrl;
        this.localPath = localPath;
        this.status = status;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.error = error;
    }

    public final boolean isComplete() {
        return "complete".equals(status);
    }
}
