/*
 * Key listener that passes key events for one media entry view to a static MainActivity handler
 * chosen by selector. The handler's boolean is returned, so true consumes the event.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyEventRouter implements View.OnKeyListener {
    /**
     * Values 0–5 pick the row, poster, title, play, queue and details handlers. Any other value
     * goes to onEntryMenuKey.
     */
    public final int selector;
    public final MainActivity activity;
    /**
     * The entry the key event concerns, passed unchanged to every handler.
     */
    public final MediaEntry helper;

    public KeyEventRouter(MainActivity activity, MediaEntry entry, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.helper = entry;
    }

    // Routes the key event to the MainActivity handler picked by selector.
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.selector) {
            case 0:
                return MainActivity.onEntryRowKey(this.activity, this.helper, view, keyCode, event);
            case 1:
                return MainActivity.onEntryPosterKey(this.activity, this.helper, view, keyCode, event);
            case 2:
                return MainActivity.onEntryTitleKey(this.activity, this.helper, view, keyCode, event);
            case 3:
                return MainActivity.onEntryPlayKey(this.activity, this.helper, view, keyCode, event);
            case 4:
                return MainActivity.onEntryQueueKey(this.activity, this.helper, view, keyCode, event);
            case 5:
                return MainActivity.onEntryDetailsKey(this.activity, this.helper, view, keyCode, event);
            default:
                return MainActivity.onEntryMenuKey(this.activity, this.helper, view, keyCode, event);
        }
    }
}
