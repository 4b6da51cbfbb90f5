/*
 * A deferred UI task that fills a container with entries by forwarding to one of two MainActivity
 * builders. Kind 0 builds a horizontal row and treats scroller as a HorizontalScrollView; any
 * other kind builds a vertical list and treats scroller as a LinearLayout. The scroller passed in
 * must therefore match the kind, or run() throws ClassCastException; sequence is passed to the
 * builder unchanged.
 */
package net.lorvalor.tv;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

public final class LayoutRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final MediaEntry item;
    public final List items;
    public final long sequence;
    public final LinearLayout container;
    public final ViewGroup scroller;

    public LayoutRunnable(MainActivity activity, MediaEntry item, List items, long sequence, LinearLayout container, ViewGroup scroller, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.items = items;
        this.sequence = sequence;
        this.container = container;
        this.scroller = scroller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.fillHorizontalRow(activity, item, items, sequence, container, (HorizontalScrollView) scroller);
                break;
            default:
                MainActivity.fillVerticalList(activity, item, items, sequence, container, (LinearLayout) scroller);
        }
    }
}
