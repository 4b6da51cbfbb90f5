package net.lorvalor.tv;

/**
 * A stream registered on HttpRangeServer: the token that keys its session, the loopback URL a
 * player opens, what the stream is, and the scheduler behind it, whose figures the player shows.
 * The player reads the URL also as localUrl and the length also as lengthBytes and totalBytes.
 */
public final class InternalStreamHandle {
    public final String token;
    public final String url;
    public final String localUrl;
    public final String mimeType;
    public final String title;
    public final long length;
    public final long lengthBytes;
    public final long totalBytes;
    public final PlaybackInfo metrics;

    public InternalStreamHandle(String token, String url, String mimeType, String title, long length, StreamScheduler scheduler) {
        this.token = token;
        this.url = url;
        this.localUrl = url;
        this.mimeType = mimeType;
        this.title = title;
        this.length = length;
        this.lengthBytes = length;
        this.totalBytes = length;
        this.metrics = scheduler;
    }
}
