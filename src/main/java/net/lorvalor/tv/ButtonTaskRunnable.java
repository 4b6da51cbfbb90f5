/*
 * Deferred task that, when run, hands a stored button and text back to one of two static
 * MainActivity handlers, picked by the mode given at construction.
 */
package net.lorvalor.tv;

import android.widget.Button;

public final class ButtonTaskRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;
    public final Button button;
    public ButtonTaskRunnable(int mode, Button button, String text, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Button button = this.button;
                MainActivity.runButtonTask0(activity, text, button);
                break;
            // Every mode other than 0, including negatives, falls through to the second handler.
            default:
                button = this.button;
                MainActivity.runButtonTask1(activity, text, button);
        }
    }
}
