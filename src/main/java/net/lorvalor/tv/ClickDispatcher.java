/*
 * Routes a view click to one of four MainActivity handlers, chosen by the mode fixed at
 * construction. Each handler receives the activity, the stored timestamp and the clicked view.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final long timestamp;

    public ClickDispatcher(MainActivity activity, long timestamp, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.timestamp = timestamp;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0, 1 and 2 each pick their own handler. Any other value, negative ones included,
        // falls through to onEntryDefaultClick.
        switch (mode) {
            case 0:
                MainActivity.onEntryClick(activity, timestamp, view);
                return;
            case 1:
                MainActivity.onEntryOpenClick(activity, timestamp, view);
                return;
            case 2:
                MainActivity.onEntryActionClick(activity, timestamp, view);
                return;
            default:
                MainActivity.onEntryDefaultClick(activity, timestamp, view);
        }
    }
}
