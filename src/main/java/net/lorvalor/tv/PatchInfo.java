package net.lorvalor.tv;

/**
 * One incremental catalogue patch listed in a manifest: the message that carries it, the versions
 * it goes from and to, its file name and SHA-256.
 */
public final class PatchInfo {
    public final long messageId;
    public final String fromVersion;
    public final String toVersion;
    public final String fileName;
    public final String sha256;

    public PatchInfo(long messageId, String fromVersion, String toVersion, String fileName, String sha256) {
        this.messageId = messageId;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.fileName = fileName;
        this.sha256 = sha256;
    }
}
