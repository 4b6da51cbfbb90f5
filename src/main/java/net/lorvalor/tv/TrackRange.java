package net.lorvalor.tv;

import android.text.TextUtils;

/**
 * Null or empty labels become "unknown". start and end are stored unchecked.
 */
public final class TrackRange {
    public final long start;

    public final long end;

    public final String label;

    public TrackRange(long start, long end, String label) {
        this.start = start;
        this.end = end;
        this.label = TextUtils.isEmpty(label) ? "unknown" : label;
    }
}
