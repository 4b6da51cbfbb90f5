/*
 * Immutable track description whose key, kind and MIME type are trimmed and lowercased in the root
 * locale, so comparisons ignore case and surrounding spaces; null strings become empty, and
 * rawValue keeps its original text.
 */
package net.lorvalor.tv;

public final class TrackDescriptor {
    public final long durationMs;
    public final String key;
    public final String kind;
    public final String mimeType;
    public final String rawValue;

    public TrackDescriptor(long durationMs, String key, String kind, String rawValue, String mimeType) {
        this.key = key == null ? "" : key.trim().toLowerCase(java.util.Locale.ROOT);
        this.kind = kind == null ? "" : kind.trim().toLowerCase(java.util.Locale.ROOT);
        this.rawValue = rawValue == null ? "" : rawValue;
        this.durationMs = durationMs;
        this.mimeType = mimeType == null ? "" : mimeType.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
