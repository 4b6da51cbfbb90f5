package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Forwards every progress update to MainActivity together with the bound bar and text view. It
 * runs on whichever thread calls onStatus.
 */
public final class ProgressListener implements StatusListener {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView textView;

    public ProgressListener(MainActivity activity, ProgressBar progressBar, TextView textView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    @Override
    public void onStatus(int step, String message) {
        MainActivity.onStatusProgress(step, progressBar, textView, message, activity);
    }
}
