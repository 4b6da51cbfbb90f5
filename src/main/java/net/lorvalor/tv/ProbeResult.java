package net.lorvalor.tv;

public final class ProbeResult {
    public final long sizeBytes;
    public final int fileId;
    public final String mimeType;
    public final String fileName;

    public ProbeResult(long sizeBytes, int fileId, String mimeType, String fileName) {
        this.fileId = fileId;
        this.sizeBytes = sizeBytes;
        // A null MIME type or file name becomes an empty string. Size and fileId are kept as
        // given, even if negative.
        this.mimeType = mimeType == null ? "" : mimeType;
        this.fileName = fileName == null ? "" : fileName;
    }
}
