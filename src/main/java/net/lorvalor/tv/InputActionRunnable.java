/*
 * Runnable that, when run, passes an index, a button, an input field and the activity to one of
 * two static MainActivity completion handlers.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.EditText;

public final class InputActionRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final int index;
    public final EditText input;
    public final int kind;

    public InputActionRunnable(MainActivity activity, Button button, int index, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.index = index;
        this.input = input;
    }

    @Override
    public final void run() {
        // Kind 0 completes an input action; every other kind completes an input request, with the
        // arguments in a different order than the constructor takes them.
        switch (kind) {
            case 0:
                MainActivity.completeInputAction(index, button, input, activity);
                break;
            default:
                MainActivity.completeInputRequest(index, button, input, activity);
                break;
        }
    }
}
