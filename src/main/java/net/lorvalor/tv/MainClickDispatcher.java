package net.lorvalor.tv;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Routes a click to one of four MainActivity handlers chosen by selector at construction; every
 * handler gets the same activity, edit text, text view and clicked view.
 */
public final class MainClickDispatcher implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;
    public final EditText editText;
    public final TextView textView;

    public MainClickDispatcher(MainActivity mainActivity, EditText editText, TextView textView, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.editText = editText;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 to 2 are explicit; any other value, negative included, toggles visibility.
        switch (this.selector) {
            case 0:
                TextView textView = this.textView;
                MainActivity.saveEditTextValue(this.activity, this.editText, textView, view);
                return;
            case 1:
                EditText editText = this.editText;
                TextView textView2 = this.textView;
                MainActivity.toggleSecretVisibility(this.activity, editText, textView2, view);
                return;
            case 2:
                EditText editText2 = this.editText;
                TextView textView3 = this.textView;
                MainActivity.clearEditTextValue(this.activity, editText2, textView3, view);
                return;
            default:
                EditText editText3 = this.editText;
                TextView textView4 = this.textView;
                MainActivity.toggleEditTextVisibility(this.activity, editText3, textView4, view);
                return;
        }
    }
}
