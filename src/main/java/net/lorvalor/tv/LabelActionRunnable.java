/*
 * Deferred task that passes a stored button, text and text view to one of three static
 * MainActivity label actions, chosen by the mode given at construction.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.TextView;

public final class LabelActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Button button;
    public final String text;
    public final TextView view;
    public LabelActionRunnable(MainActivity activity, Button button, String text, TextView view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.text = text;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.runLabelAction0(activity, button, text, view);
                break;
            case 1:
                MainActivity.runLabelAction1(activity, button, text, view);
                break;
            // Mode 2 and any value other than 0 or 1 run the third action.
            default:
        MainActivity.runLabelAction2(activity, button, text, view);
        }
    }
}
