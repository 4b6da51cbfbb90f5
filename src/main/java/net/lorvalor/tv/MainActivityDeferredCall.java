/*
 * Packages the arguments of a static MainActivity call so the call can be handed off as a Runnable
 * and run later. Each constructor writes its arguments into shared fields, some typed Object, and
 * sets mode. run() reads mode and casts those fields back to the types that constructor took
 * before passing them on.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

// Runs one of two MainActivity callbacks, chosen by the constructor used.
public final class MainActivityDeferredCall implements Runnable {
    public final MainActivity activity;
    /**
     * 0 selects applyChatTarget and 1 selects showRequestError; it is set only by the constructors
     * and read only by run().
     */
    public final int mode;
    /**
     * Holds the SharedPreferences in mode 0 and the Exception in mode 1, so the cast in run() must
     * follow mode.
     */
    public final Object payload;
    public final boolean flag;
    /**
     * Holds the ChatTarget in mode 0 and the ProgressBar in mode 1.
     */
    public final Object extra;
    public final Button button;
    public final String text;
    public final TextView label;

    public MainActivityDeferredCall(MainActivity activity, boolean flag, SharedPreferences prefs, ChatTarget target, Button button, String filter, TextView status) {
        this.mode = 0;
        this.activity = activity;
        this.flag = flag;
        this.payload = prefs;
        this.extra = target;
        this.button = button;
        this.text = filter;
        this.label = status;
    }

    public MainActivityDeferredCall(MainActivity activity, Exception error, Button button, String query, ProgressBar progress, boolean flag, TextView status) {
        this.mode = 1;
        this.activity = activity;
        this.payload = error;
        this.button = button;
        this.text = query;
        this.extra = progress;
        this.flag = flag;
        this.label = status;
    }

    @Override
    public final void run() {
        // Any value other than 0 reaches the error call through default, but the constructors only
        // ever set 0 or 1.
        switch (mode) {
            case 0:
                MainActivity.applyChatTarget(activity, flag, (SharedPreferences) payload, (ChatTarget) extra, button, text, label);
                break;
            case 1:
            default:
                MainActivity.showRequestError(activity, (Exception) payload, button, text, (ProgressBar) extra, flag, label);
                break;
        }
    }
}
