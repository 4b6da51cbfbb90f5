/*
 * Runnable that, when run, hands a button, a caught Throwable and an input field to one of two
 * static MainActivity failure reporters.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.EditText;

public final class ThrowableActionRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final Throwable error;
    public final EditText input;
    public final int kind;

    public ThrowableActionRunnable(MainActivity activity, Button button, Throwable error, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.error = error;
        this.input = input;
    }

    @Override
    public final void run() {
        // Kind 0 reports an input failure and any other value an input request failure; the
        // Throwable is passed on, not rethrown.
        switch (kind) {
            case 0:
                MainActivity.reportInputFailure(activity, button, error, input);
                break;
            default:
                MainActivity.reportInputRequestFailure(activity, button, error, input);
                break;
        }
    }
}
