/*
 * Passes each key event, with the captured layout, to a MainActivity handler chosen by mode: 0
 * selects onLayoutKey and any other value selects onLayoutItemKey. The handler's boolean is
 * returned unchanged, so it decides whether Android treats the event as consumed.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/** Inoltra a MainActivity gli eventi tasto relativi a un layout. */
public final class LayoutKeyListener implements View.OnKeyListener {
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout layout;

    public LayoutKeyListener(MainActivity activity, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                return MainActivity.onLayoutKey(activity, layout, v, keyCode, event);
            default:
                return MainActivity.onLayoutItemKey(activity, layout, v, keyCode, event);
        }
    }
}
