/*
 * Runnable that passes a ProgressBar, a label TextView and a String to one of two MainActivity
 * progress handlers.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdateTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final ProgressBar progressBar;

    public final TextView label;

    public final String text;

    /**
     * Kind comes first and the activity last in this constructor, the reverse of the sibling
     * tasks, so check the argument order when creating one.
     */
    public ProgressUpdateTask(int kind, ProgressBar progressBar, TextView label, String text, MainActivity activity) {
        this.kind = kind;

        this.activity = activity;
        this.progressBar = progressBar;
        this.label = label;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 runs onProgressTask0 and all other values run onProgressTask1.
        switch (kind) {
            case 0: {
                MainActivity.onProgressTask0(activity, progressBar, label, text);
                break;
            }
            default: {
                MainActivity.onProgressTask1(activity, progressBar, label, text);
                break;
            }
        }
    }
}
