/*
 * Holds the channel rows, entries and scroll container captured when the listener is built, and
 * passes all of them, plus the clicked view, to a MainActivity static handler. Mode 0 goes to
 * selectChannel and every other mode goes to openChannel. Both handlers get the same arguments in
 * the same order, so the two paths differ only in which handler runs.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/** Inoltra il clic a MainActivity insieme allo stato delle righe coinvolte. */
public final class ChannelClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final MediaEntry[] items;
    public final MediaEntry selected;
    public final LinearLayout topRow;
    public final LinearLayout bottomRow;
    public final MediaEntry focused;
    public final List categories;
    public final LinearLayout layout;
    public final HorizontalScrollView scroller;

    /**
     * The constructor takes mode as its last parameter. categories is a raw List and is passed on
     * with no element type check.
     */
    public ChannelClickListener(MainActivity activity, MediaEntry[] items, MediaEntry selected, LinearLayout topRow, LinearLayout bottomRow, MediaEntry focused, List categories, LinearLayout layout, HorizontalScrollView scroller, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.selected = selected;
        this.topRow = topRow;
        this.bottomRow = bottomRow;
        this.focused = focused;
        this.categories = categories;
        this.layout = layout;
        this.scroller = scroller;
    }

    @Override public void onClick(View view) {
        switch (mode) {
            case 0:
                LinearLayout layout = this.layout;
                HorizontalScrollView scroller = this.scroller;
                MainActivity activity = this.activity;
                MediaEntry[] items = this.items;
                MediaEntry selected = this.selected;
                LinearLayout topRow = this.topRow;
                LinearLayout bottomRow = this.bottomRow;
                MediaEntry focused = this.focused;
                List categories = this.categories;
                // The clicked view is always the final argument. The fields hold references, so
                // the handler sees the current state of the rows and lists, not a copy made at
                // construction.
                MainActivity.selectChannel(activity, items, selected, topRow, bottomRow, focused, categories, layout, scroller, view);
                break;
            default:
                layout = this.layout;
                scroller = this.scroller;
                activity = this.activity;
                items = this.items;
                selected = this.selected;
                topRow = this.topRow;
                bottomRow = this.bottomRow;
                focused = this.focused;
                categories = this.categories;
                MainActivity.openChannel(activity, items, selected, topRow, bottomRow, focused, categories, layout, scroller, view);
                break;
        }
    }
}
