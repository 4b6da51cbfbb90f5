/*
 * Forwards key events to MainActivity with a target whose type depends on mode, and returns the
 * handler's consumed flag.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/** Inoltra gli eventi tasto a MainActivity insieme allo scroller o al testo associato. */
public final class ScrollKeyListener implements View.OnKeyListener {
    public final int mode;
    public final MainActivity activity;
    public final Object target;

    public ScrollKeyListener(MainActivity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                // Mode 0 casts target to HorizontalScrollView and every other mode casts it to
                // String. A target of the wrong type throws ClassCastException when the first key
                // arrives.
                return MainActivity.onScrollRowKey(activity, (HorizontalScrollView) target, view, keyCode, event);
            default:
                return MainActivity.onQueryKey(activity, (String) target, view, keyCode, event);
        }
    }
}
