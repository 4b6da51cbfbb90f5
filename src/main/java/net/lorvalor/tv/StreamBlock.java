package net.lorvalor.tv;

/**
 * Immutable block description whose constructor normalizes out-of-range values.
 */
public final class StreamBlock {
    public final int index;

    public final long start;

    public final long end;

    public final int flags;

    public final long total;

    public final long size;

    public final byte[] data;

    public final int state;

    public final long readOffset;

    public final long minOffset;

    public final long maxOffset;

    public final long length;

    public StreamBlock(int index, long start, long end, int flags,
            long total, long size, byte[] data,
            int state, long readOffset, long minOffset,
            long maxOffset, long length) {
        this.index = index;
        this.start = start;
        this.end = end;
        // Negative flags become 0.
        this.flags = Math.max(0, flags);
        this.total = total;
        this.size = size;
        // A copy keeps later changes to the caller's array out of this block. Null becomes an
        // empty array.
        this.data = data == null ? new byte[0] : data.clone();
        this.state = state;
        this.readOffset = Math.max(0L, readOffset);
        this.minOffset = Math.max(0L, minOffset);
        // maxOffset is clamped against the already clamped minOffset. For example, min -5 and max
        // -1 both become 0.
        this.maxOffset = Math.max(this.minOffset, maxOffset);
        // length is at least 1, so a zero or negative length becomes 1.
        this.length = Math.max(1L, length);
    }
}
