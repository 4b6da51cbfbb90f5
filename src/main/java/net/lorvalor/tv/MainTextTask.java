/*
 * Runnable that forwards a String with a Button and an EditText to one of two MainActivity text
 * handlers.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.EditText;

public final class MainTextTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final String text;

    public final Button button;

    public final EditText input;

    public MainTextTask(MainActivity activity, String text, Button button, EditText input, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.text = text;
        this.button = button;
        this.input = input;
    }

    @Override
    public final void run() {
        // Kind 0 selects onTextTask0 and any other value selects onTextTask1. Both receive the
        // same four arguments in the same order.
        switch (kind) {
            case 0: {
                MainActivity.onTextTask0(activity, text, button, input);
                break;
            }
            default: {
                MainActivity.onTextTask1(activity, text, button, input);
                break;
            }
        }
    }
}
