package net.lorvalor.tv;

/**
 * Thrown by OfflineDownloader.download when the free space is below the bytes the download needs.
 */
public final class InsufficientSpaceException extends Exception {
    public final long required;
    public final long available;

    public InsufficientSpaceException(long required, long available) {
        this.required = required;
        this.available = available;
    }
}
