/*
 * Routes a view's key events to one of eight static key handlers on MainActivity, picked by a mode
 * fixed at construction, so one listener class can give different views different key behavior.
 * The view, key code and event go to the handler unchanged along with the activity. The handler's
 * boolean becomes onKey's result, which tells Android whether the key was consumed.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;

public final class ActivityKeyDispatcher implements View.OnKeyListener {
    public final int mode;
    public final MainActivity activity;
    public ActivityKeyDispatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                return MainActivity.onKeyMode0(activity, view, keyCode, event);
            case 1:
                return MainActivity.onKeyMode1(activity, view, keyCode, event);
            case 2:
                return MainActivity.onKeyMode2(activity, view, keyCode, event);
            case 3:
                return MainActivity.onKeyMode3(activity, view, keyCode, event);
            case 4:
                return MainActivity.onKeyMode4(activity, view, keyCode, event);
            case 5:
                return MainActivity.onKeyMode5(activity, view, keyCode, event);
            case 6:
                return MainActivity.onKeyMode6(activity, view, keyCode, event);
            default:
                // Any mode outside 0 to 6, including negatives, lands here, so mode 7 and a value
                // like 42 both reach the eighth handler.
                return MainActivity.onKeyMode7(activity, view, keyCode, event);
        }
    }
}
