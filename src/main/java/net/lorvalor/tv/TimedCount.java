/*
 * Mutable pair of a count and a byte total, both starting at 0.
 */
package net.lorvalor.tv;

public final class TimedCount {
    public int count;
    public long bytes;
}
