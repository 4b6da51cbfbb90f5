/*
 * Per-transfer counters. firstByteTime stays -1 until the first byte is recorded.
 */
package net.lorvalor.tv;

public final class StreamStats {
    public long bytesSent;
    public int chunksSent;
    public final long startTime = System.currentTimeMillis();
    public long firstByteTime = -1;
}
