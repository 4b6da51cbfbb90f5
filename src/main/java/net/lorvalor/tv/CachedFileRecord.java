package net.lorvalor.tv;

/**
 * A plain mutable holder with no validation. Fields stay null or 0 until they are assigned.
 */
public final class CachedFileRecord {
    public String remoteId;
    public String mimeType;
    public long updatedAt;
}
