/*
 * Immutable summary of how a stream will be served. Sizes and counts are clamped to zero or above,
 * a null title or extra is stored as an empty string, and describe renders everything as one
 * key=value log line.
 */
package net.lorvalor.tv;

import java.util.Locale;

public final class StreamDescriptor {
    public final int backend;
    public final long totalBytes;
    public final int parts;
    public final int rawReadyParts;
    public final int tdlibUnsafeParts;
    public final int requiredMbps;
    public final long durationMs;
    public final String reason;
    public final String title;
    public final String extra;

    public StreamDescriptor(int backend, long totalBytes, int parts, int rawReadyParts, int tdlibUnsafeParts, int requiredMbps, long durationMs, String reason, String title, String extra) {
        this.backend = backend;
        // Negative inputs become 0, so a parts value of -3 is stored as 0 and no count in describe
        // is ever negative.
        this.totalBytes = Math.max(0L, totalBytes);
        this.parts = Math.max(0, parts);
        this.rawReadyParts = Math.max(0, rawReadyParts);
        this.tdlibUnsafeParts = Math.max(0, tdlibUnsafeParts);
        this.requiredMbps = Math.max(0, requiredMbps);
        this.durationMs = Math.max(0L, durationMs);
        this.reason = reason;
        this.title = title != null ? title : "";
        this.extra = extra != null ? extra : "";
    }

    public final String describe() {
        String backendName;
        // Only backends 1 and 2 have names; any other value reaches throw null, which raises a
        // NullPointerException, so describe works only for those two.
        switch (this.backend) {
            case 1:
                backendName = "TDLIB_DIRECT";
                break;
            case 2:
                backendName = "LOCAL_HTTP_RANGE";
                break;
            default:
                throw null;
        }
        return new StringBuilder()
                .append("backend=").append(backendName.toLowerCase(Locale.ROOT))
                .append(" reason=").append(this.reason)
                .append(" totalBytes=").append(this.totalBytes)
                .append(" durationMs=").append(this.durationMs)
                .append(" requiredMbps=").append(this.requiredMbps)
                .append(" tdlibSingleMaxMbps=72 tdlibSafePartBytes=1992294400 parts=").append(this.parts)
                .append(" rawReadyParts=").append(this.rawReadyParts)
                .append(" tdlibUnsafeParts=").append(this.tdlibUnsafeParts)
                .append(" title=")
                .append(MediaDatabaseUtils.sanitizeLogText(this.title))
                .append(" ").append(this.extra)
                .toString();
    }
}
