/*
 * Holds a fixed summary of whether a media item should be played by direct stream, together with
 * the codec, device and bandwidth facts behind that choice, and renders it as a single log line.
 * The constructor normalizes two inputs, and after that every field is final. describe only reads
 * the fields.
 */
package net.lorvalor.tv;

public final class PlaybackDecision {
    public final int deviceProfile;
    public final boolean directStreamRecommended;
    public final boolean needsUserConfirmation;
    public final String reason;
    public final String detail;
    public final int requiredMbps;
    public final int networkMbps;
    public final String networkSource;
    public final long totalBytes;
    public final long durationMs;
    public final String mime;
    public final boolean hevc;
    public final boolean h264;
    public final boolean hdr;
    public final boolean fourK;
    public final boolean hwDecoder;
    public final boolean decoder4k;

    public PlaybackDecision(int deviceProfile,
                            boolean recommended,
                            boolean needsConfirmation,
                            boolean hevc,
                            boolean h264,
                            boolean hdr,
                            boolean fourK,
                            boolean hwDecoder,
                            boolean decoder4k,
                            int requiredMbps,
                            int networkMbps,
                            String networkSource,
                            long totalBytes,
                            long durationMs,
                            String mime,
                            String reason,
                            String detail) {
        this.deviceProfile = deviceProfile;
        this.directStreamRecommended = recommended;
        this.needsUserConfirmation = needsConfirmation;
        this.hevc = hevc;
        this.h264 = h264;
        this.hdr = hdr;
        this.fourK = fourK;
        this.hwDecoder = hwDecoder;
        this.decoder4k = decoder4k;
        this.requiredMbps = requiredMbps;
        this.networkMbps = networkMbps;
        // A null network source becomes an empty string, so describe never sees null here. mime,
        // reason and detail are stored as given and may be null.
        this.networkSource = networkSource != null ? networkSource : "";
        this.totalBytes = totalBytes;
        // Negative durations are clamped to zero, so -1 becomes 0, and a missing duration never
        // reads as a negative value.
        this.durationMs = Math.max(0L, durationMs);
        this.mime = mime;
        this.reason = reason;
        this.detail = detail;
    }

    public final String describe() {
        // Maps the profile code to a label: 1 is HIGH_PERFORMANCE_DEVICE, 2 is NORMAL_DEVICE and 3
        // is LEGACY_TV_DEVICE. Any other value, such as 0, prints as the text null.
        String profileLabel = deviceProfile != 1
                ? deviceProfile != 2 ? deviceProfile != 3 ? "null" : "LEGACY_TV_DEVICE" : "NORMAL_DEVICE"
                : "HIGH_PERFORMANCE_DEVICE";
        // mime, networkSource and reason pass through MediaDatabaseUtils.sanitizeLogText before
        // joining, while detail is appended last as given. networkMeasured is written as false
        // whatever the fields hold.
        return "profile=" + profileLabel
                + " directStreamRecommended=" + directStreamRecommended
                + " needsUserConfirmation=" + needsUserConfirmation
                + " mime=" + MediaDatabaseUtils.sanitizeLogText(mime)
                + " totalBytes=" + totalBytes
                + " durationMs=" + durationMs
                + " requiredMbps=" + requiredMbps
                + " networkMbps=" + networkMbps
                + " networkSource=" + MediaDatabaseUtils.sanitizeLogText(networkSource)
                + " networkMeasured=false"
                + " hevc=" + hevc
                + " h264=" + h264
                + " hdr=" + hdr
                + " fourK=" + fourK
                + " hwDecoder=" + hwDecoder
                + " decoder4k=" + decoder4k
                + " reason=" + MediaDatabaseUtils.sanitizeLogText(reason)
                + " " + detail;
    }
}
