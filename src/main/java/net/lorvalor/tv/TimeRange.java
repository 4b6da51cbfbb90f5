package net.lorvalor.tv;

public final class TimeRange {
    public static final TimeRange EMPTY = new TimeRange(0L, 0L, 0);
    public final long start;
    public final long end;
    public final int step;
    /**
     * Negatives clamp to 0, e.g. (-10, 50, -1) gives 0, 50, 0.
     */
    public TimeRange(long start, long end, int step) { this.start = Math.max(0L, start); this.end = Math.max(0L, end); this.step = Math.max(0, step); }
}
