/*
 * A Runnable that later applies one progress update to a given ProgressBar and TextView by calling
 * one of seven static MainActivity helpers. The helper is chosen by mode: 0 to 5 each select one,
 * and any other value selects applyProgressViews. All four captured values are passed unchanged,
 * so they must still be valid views when the task runs.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUiTask implements Runnable {

    public final int mode;
    public final boolean flag;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView textView;

    public ProgressUiTask(MainActivity mainActivity, ProgressBar progressBar, TextView textView, boolean flag, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Each case passes the same activity, bar, text view and flag; only the target
                // helper differs.
                MainActivity.updateProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            case 1:
                MainActivity.refreshProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            case 2:
                MainActivity.resetProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            case 3:
                MainActivity.showProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            case 4:
                MainActivity.hideProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            case 5:
                MainActivity.finishProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
            default:
                MainActivity.applyProgressViews(this.activity, this.progressBar, this.textView, this.flag);
                break;
        }
    }
}
