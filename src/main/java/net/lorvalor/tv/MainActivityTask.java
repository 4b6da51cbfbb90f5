/*
 * Runnable that carries an activity, two untyped objects and a flag into one of two MainActivity
 * routines chosen by kind. Kind 0 expects a View and a HorizontalScrollView for the phone focus
 * scroll. Any other kind expects a MediaEntry and a List for opening a GIF card, and mismatched
 * types fail with ClassCastException when run.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.List;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public MainActivityTask(MainActivity activity, Object first, Object second, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.animatePhoneFocusScrollLambda(activity, (View) first, (HorizontalScrollView) second, flag);
                return;
            default:
                MainActivity.openGifPhoneCardLambda(activity, (MediaEntry) first, (List) second, flag);
                return;
        }
    }
}
