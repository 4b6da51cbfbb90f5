/*
 * Key listener that ties one MediaEntry and a flag to a view and hands each key event to
 * MainActivity.onMediaCardKey, whose boolean result decides whether the event is consumed.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyHandler2 implements View.OnKeyListener {
    public final MainActivity activity;
    public final boolean enabled;
    public final MediaEntry item;
    public KeyHandler2(MainActivity activity, MediaEntry item, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
        this.item = item;
    }
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        return MainActivity.onMediaCardKey(activity, enabled, item, view, keyCode, event);
    }
}
