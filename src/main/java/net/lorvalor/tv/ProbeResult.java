package net.lorvalor.tv;

public final class ProbeResult {
    public final long sizeBytes;
    public final int fileId;
    public final String label;
    public final String source;

    public ProbeResult(long sizeBytes, int fileId, String label, String source) {
        this.fileId = fileId;
        this.sizeBytes = sizeBytes;
        // Null label and source become empty strings. Size and fileId are kept as given, even if
        // negative.
        this.label = label == null ? "" : label;
        this.source = source == null ? "" : source;
    }
}
