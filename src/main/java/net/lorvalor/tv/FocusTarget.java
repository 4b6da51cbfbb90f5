package net.lorvalor.tv;

import android.widget.HorizontalScrollView;

/**
 * A card of a home row or of a grid that can take the D-pad focus: its entry, and the row scroller
 * that keeps it in view (null for grid rows, which do not scroll sideways).
 */
public final class FocusTarget {
    public final MediaEntry entry;
    public final HorizontalScrollView scroller;

    public FocusTarget(MediaEntry entry, HorizontalScrollView scroller) {
        this.entry = entry;
        this.scroller = scroller;
    }
}
