/*
 * Click listener that forwards a tap to one of two static MainActivity handlers, passing the input
 * field, both text views, the button and the progress bar it captured at construction, plus the
 * clicked view.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ActionClickListener4 implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView viewA;
    public final Button button;
    public final TextView viewB;
    public final ProgressBar progressBar;
    public final int kind;

    public ActionClickListener4(MainActivity activity, EditText input, TextView viewA, Button button, TextView viewB, ProgressBar progressBar, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
        this.viewA = viewA;
        this.button = button;
        this.viewB = viewB;
        this.progressBar = progressBar;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 0 goes to the submit handler; every other value, not just 1, falls through to
        // the confirm handler.
        switch (kind) {
            case 0:
                MainActivity.onActionSubmitClick(activity, input, viewA, button, viewB, progressBar, view);
                break;
            default:
                MainActivity.onActionConfirmClick(activity, input, viewA, button, viewB, progressBar, view);
                break;
        }
    }
}
