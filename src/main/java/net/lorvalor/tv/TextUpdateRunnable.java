/*
 * Runnable that, when run, passes a label and a text to one of two static MainActivity methods.
 */
package net.lorvalor.tv;

import android.widget.TextView;

public final class TextUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String text;
    public final TextView label;

    public TextUpdateRunnable(int kind, TextView label, String text, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.label = label;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 sets the label text; any other kind goes to the status update method.
        switch (kind) {
            case 0:
                MainActivity.updateLabelText(activity, label, text);
                break;
            default:
                MainActivity.updateLabelStatus(activity, label, text);
                break;
        }
    }
}
