package net.lorvalor.tv;

public final class ProbeResult {
    public final long sizeBytes;
    public final int index;
    public final String label;
    public final String source;

    public ProbeResult(long sizeBytes, int index, String label, String source) {
        this.index = index;
        this.sizeBytes = sizeBytes;
        // Null label and source become empty strings. Size and index are kept as given, even if
        // negative.
        this.label = label == null ? "" : label;
        this.source = source == null ? "" : source;
    }
}
