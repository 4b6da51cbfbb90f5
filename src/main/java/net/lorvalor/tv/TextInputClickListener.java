/*
 * Click listener that passes a stored text field and the clicked view to one of two static
 * MainActivity handlers, picked by the mode.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.EditText;

public final class TextInputClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public TextInputClickListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.onTextInputClick0(activity, this.input, view);
                break;
            // Every mode except 0 calls the second handler.
            default:
                MainActivity.onTextInputClick1(activity, this.input, view);
        }
    }
}
