/*
 * Immutable item id, library id and count, each clamped so it is never negative. For example, new
 * TimeRange(-3, 5, -1) holds 0, 5 and 0, and EMPTY holds zeros.
 */
package net.lorvalor.tv;

public final class TimeRange {
    public static final TimeRange EMPTY = new TimeRange(0L, 0L, 0);
    public final long itemId;
    public final long libraryId;
    public final int count;
    public TimeRange(long itemId, long libraryId, int count) { this.itemId = Math.max(0L, itemId); this.libraryId = Math.max(0L, libraryId); this.count = Math.max(0, count); }
}
