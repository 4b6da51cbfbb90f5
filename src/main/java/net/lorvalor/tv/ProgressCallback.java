/*
 * Adapts ResultCallback to MainActivity.onProgressStatusResult. The progress bar, text view, flag
 * and two integers are bound at construction, and the result code and message are added when the
 * result arrives.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressCallback implements ResultCallback {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView textView;
    public final boolean flag;
    public final int firstArg;
    public final int secondArg;

    public ProgressCallback(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag, int firstArg, int secondArg) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.flag = flag;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onResult(int code, String message) {
        TextView text = textView;
        boolean enabled = flag;
        // The two bound integers come before the result code and the message in the argument
        // order.
        MainActivity.onProgressStatusResult(activity, progressBar, text, enabled, firstArg, secondArg, code, message);
    }
}
