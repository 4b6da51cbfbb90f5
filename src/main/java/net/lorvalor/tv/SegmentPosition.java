package net.lorvalor.tv;

/**
 * Where an offset of a multi-file stream falls: the index of the file that holds it (-1 for
 * none) and the stream offset at which that file starts.
 */
public final class SegmentPosition {
    public final int index;
    public final long offset;

    public SegmentPosition(int index, long offset) {
        this.index = index;
        this.offset = offset;
    }
}
