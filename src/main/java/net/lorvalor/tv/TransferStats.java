/*
 * Immutable snapshot of a stream transfer: bytes read, three throughput figures in MB/s, a worker
 * count and a mode label. summary formats it for logs.
 */
package net.lorvalor.tv;

public final class TransferStats {
    /**
     * Printed as a raw byte count, not converted the way the three rates are.
     */
    public final long bytesRead;
    public final double lastRangeMBps;
    public final double lastChunkMBps;
    public final double avgMBps;
    public final int workers;
    /**
     * Free-form label printed last. A null mode appears as mode=null through string concatenation.
     */
    public final String mode;
    public TransferStats(long bytesRead,
                   double lastRangeMBps,
                   double lastChunkMBps,
                   double avgMBps,
                   int workers,
                   String mode) {
        this.bytesRead = bytesRead;
        this.lastRangeMBps = lastRangeMBps;
        this.lastChunkMBps = lastChunkMBps;
        this.avgMBps = avgMBps;
        this.workers = workers;
        this.mode = mode;
    }
    /**
     * One-line key=value text for logs. All three rates go through
     * TelegramStreamDownloader.formatMbps so they print in the same format.
     */
    public final String summary() {
        return "bytesRead=" + bytesRead
                + " lastRangeMBps=" + TelegramStreamDownloader.formatMbps(lastRangeMBps)
                + " lastChunkMBps=" + TelegramStreamDownloader.formatMbps(lastChunkMBps)
                + " avgMBps=" + TelegramStreamDownloader.formatMbps(avgMBps)
                + " workers=" + workers
                + " mode=" + mode;
    }
}
