/*
 * Runnable that holds a button, a message, a text view and an exception and, when run, passes them
 * to one of three static MainActivity error reporters chosen by kind.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.TextView;

public final class ErrorReportRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final int kind;
    public final String message;
    public final TextView tv;
    public final Exception e;

    public ErrorReportRunnable(MainActivity activity, Button button, String message, TextView tv, Exception e, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.message = message;
        this.tv = tv;
        this.e = e;
    }

    @Override
    public final void run() {
        // Kind 0 reports an action error, 1 a request error, and any other value a task error.
        switch (kind) {
            case 0:
                MainActivity.reportButtonActionError(activity, button, message, tv, e);
                break;
            case 1:
                MainActivity.reportButtonRequestError(activity, button, message, tv, e);
                break;
            default:
                MainActivity.reportButtonTaskError(activity, button, message, tv, e);
                break;
        }
    }
}
