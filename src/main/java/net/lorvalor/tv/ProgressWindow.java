package net.lorvalor.tv;

/**
 * One TDLib download window of a streamed file: from offset for length bytes, started at
 * createdAtMs; closeToEnd marks a window bounded to the exact bytes asked for.
 */
public final class ProgressWindow {
    public final long offset;
    public final long end;
    public final long createdAtMs;
    public final boolean closeToEnd;
    public volatile long position;

    public ProgressWindow(long offset, long length, long createdAtMs, boolean closeToEnd) {
        this.offset = Math.max(0L, offset);
        // Length is at least 1. If offset plus length overflows, end becomes Long.MAX_VALUE.
        long end = this.offset + Math.max(1L, length);
        this.end = end < this.offset ? Long.MAX_VALUE : end;
        this.createdAtMs = createdAtMs;
        this.closeToEnd = closeToEnd;
        this.position = this.offset;
    }

    public final void recordSeek(long bytes) {
        // Position never moves backwards and negative input counts as 0. Example: at 500,
        // recordSeek(200) leaves it at 500.
        position = Math.max(position, Math.max(0L, bytes));
    }
}
