/*
 * Runnable that captures a step, a total, a progress bar, a text view, a UserIdentity and the
 * activity, and passes all of them to MainActivity.applyProgress when run. It has no logic of its
 * own, so that handler runs on whatever thread runs this object.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdater implements Runnable {
    public final UserIdentity state;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView textView;
    public final int step;
    public final int total;

    public ProgressUpdater(int step, int total, ProgressBar progressBar, TextView textView, UserIdentity state, MainActivity activity) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.step = step;
        this.total = total;
        this.state = state;
    }

    @Override
    public final void run() {
        MainActivity.applyProgress(this.step, this.total, this.progressBar, this.textView, this.state, this.activity);
    }
}
