/*
 * Wraps one of four MainActivity button routines so it can run later as a Runnable, calling it
 * with the stored activity, index and button. The three-argument constructor always sets mode 0,
 * which runs updateButtonState. The four-argument constructor takes any mode: 1 restores the
 * state, 2 refreshes the label and any other value resets the button.
 */
package net.lorvalor.tv;

import android.widget.Button;

public final class ButtonActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int index;
    public final Button button;

    public ButtonActionRunnable(MainActivity activity, int index, Button button) {
        this.mode = 0;
        this.activity = activity;
        this.index = index;
        this.button = button;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                MainActivity.updateButtonState(activity, index, button);
                break;
            case 1:
                MainActivity.restoreButtonState(activity, index, button);
                break;
            case 2:
                MainActivity.refreshButtonLabel(activity, index, button);
                break;
            default:
                MainActivity.resetButton(activity, index, button);
                break;
        }
    }

    public ButtonActionRunnable(MainActivity activity, Button button, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.index = index;
    }
}
