/*
 * Runnable that carries a progress bar, a text view, an enabled flag, a count and a text to one of
 * five static MainActivity progress methods, all sharing the same argument list, chosen by kind
 * when run.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final ProgressBar bar;
    public final TextView view;
    public final boolean enabled;
    public final int count;
    public final String text;
    public final int kind;

    public ProgressUpdateRunnable(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bar = bar;
        this.view = view;
        this.enabled = enabled;
        this.count = count;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 finishes, 1 updates, 2 resets and 3 refreshes the task; any other value, 4
        // included, completes it, and each branch gets the same six values.
        switch (kind) {
            case 0:
                MainActivity.finishProgressTask(activity, bar, view, enabled, count, text);
                break;
            case 1:
                MainActivity.updateProgressTask(activity, bar, view, enabled, count, text);
                break;
            case 2:
                MainActivity.resetProgressTask(activity, bar, view, enabled, count, text);
                break;
            case 3:
                MainActivity.refreshProgressTask(activity, bar, view, enabled, count, text);
                break;
            default:
                MainActivity.completeProgressTask(activity, bar, view, enabled, count, text);
                break;
        }
    }
}
