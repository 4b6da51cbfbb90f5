/*
 * Adapts a ResultCallback to progress display. At construction it captures the totals, the
 * progress bar, the status text view, the user identity and the activity. Each onResult call
 * forwards the reported value and text, together with these, to MainActivity.updateProgress.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressCallback2 implements ResultCallback {
    public final MainActivity activity;
    public final int total;
    public final int limit;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final UserIdentity state;

    public ProgressCallback2(int total, int limit, ProgressBar progressBar, TextView statusView, UserIdentity state,
            MainActivity activity) {
        this.activity = activity;
        this.total = total;
        this.limit = limit;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.state = state;
    }

    @Override
    public final void onResult(int value, String text) {
        MainActivity.updateProgress(total, limit, value, progressBar, statusView, text, state, activity);
    }
}
