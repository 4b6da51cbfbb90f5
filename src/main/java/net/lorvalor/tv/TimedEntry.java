/*
 * Immutable pairing of an InternalStreamHandle with a long time value.
 */
package net.lorvalor.tv;

public final class TimedEntry {
    public final long time;
    public final InternalStreamHandle entry;

    public TimedEntry(InternalStreamHandle entry, long time) {
        this.time = time;
        this.entry = entry;
    }
}
