/*
 * Runnable that refreshes one captured TextView for the activity. It calls one of five
 * MainActivity refresh methods, chosen by action.
 */
package net.lorvalor.tv;

import android.widget.TextView;

public final class TextViewActionTask implements Runnable {
    public final MainActivity activity;
    public final TextView capturedView;
    public final int action;

    public TextViewActionTask(MainActivity activity, TextView capturedView, int action) {
        this.action = action;
        this.activity = activity;
        this.capturedView = capturedView;
    }

    @Override
    public final void run() {
        // Actions 0 to 3 select the status, info, summary and hint text. Every other value,
        // including negatives, falls through to refreshDetailText.
        switch (action) {
            case 0:
                MainActivity.refreshStatusText(activity, capturedView);
                break;
            case 1:
                MainActivity.refreshInfoText(activity, capturedView);
                break;
            case 2:
                MainActivity.refreshSummaryText(activity, capturedView);
                break;
            case 3:
                MainActivity.refreshHintText(activity, capturedView);
                break;
            default:
                MainActivity.refreshDetailText(activity, capturedView);
                break;
        }
    }
}
