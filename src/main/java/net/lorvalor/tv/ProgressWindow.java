package net.lorvalor.tv;

/**
 * The length field stores the total length passed in, not the size of the window.
 */
public final class ProgressWindow {
    public final long start;
    public final long end;
    public final long length;
    public final boolean seekable;
    public volatile long position;

    public ProgressWindow(long start, long length, long totalLength, boolean seekable) {
        this.start = Math.max(0L, start);
        // Length is at least 1. If start plus length overflows, end becomes Long.MAX_VALUE.
        long end = this.start + Math.max(1L, length);
        this.end = end < this.start ? Long.MAX_VALUE : end;
        this.length = totalLength;
        this.seekable = seekable;
        this.position = this.start;
    }

    public final void advance(long bytes) {
        // Position never moves backwards and negative input counts as 0. Example: at 500,
        // advance(200) leaves it at 500.
        position = Math.max(position, Math.max(0L, bytes));
    }
}
