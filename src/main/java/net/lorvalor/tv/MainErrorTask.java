/*
 * Runnable that hands a MainActivity, an int code, a Button and a Throwable to one of two
 * MainActivity handlers.
 */
package net.lorvalor.tv;

import android.widget.Button;

public final class MainErrorTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int code;
    public final Button button;
    public final Throwable error;

    public MainErrorTask(MainActivity activity, int code, Button button, Throwable error) {
        kind = 0;

        this.activity = activity;
        this.code = code;
        this.button = button;
        this.error = error;
    }

    /**
     * The overload, not an argument, selects the handler. The (code, button, error) order sets
     * kind 0 and the (button, error, code) order sets kind 1, so swapping the argument order
     * changes which handler runs.
     */
    public MainErrorTask(MainActivity activity, Button button, Throwable error, int code) {
        kind = 1;

        this.activity = activity;
        this.button = button;
        this.error = error;
        this.code = code;
    }

    @Override
    public final void run() {
        // Kind can only be 0 or 1, since just the two constructors set it.
        switch (kind) {
            case 0: {
                MainActivity.onButtonError0(activity, code, button, error);
                break;
            }
            default: {
                MainActivity.onButtonError1(activity, code, button, error);
                break;
            }
        }
    }
}
