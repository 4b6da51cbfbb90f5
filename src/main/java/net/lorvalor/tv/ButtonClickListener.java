/*
 * Forwards a click to one of four MainActivity input handlers, each given the EditText and Button
 * captured at construction plus the clicked view. Kind 0 calls applyTextInput, 1
 * applyNumericInput, 2 applySearchInput, and any other value calls clearInput.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final EditText input;
    public final Button button;

    /**
     * Kind comes first and the activity last here, the reverse of ActionClickListener's argument
     * order.
     */
    public ButtonClickListener(int i, Button button, EditText editText, MainActivity mainActivity) {
        this.kind = i;
        this.activity = mainActivity;
        this.input = editText;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.applyTextInput(this.activity, this.input, this.button, view);
                return;
            case 1:
                MainActivity.applyNumericInput(this.activity, this.input, this.button, view);
                return;
            case 2:
                MainActivity.applySearchInput(this.activity, this.input, this.button, view);
                return;
            default:
                MainActivity.clearInput(this.activity, this.input, this.button, view);
                return;
        }
    }
}
