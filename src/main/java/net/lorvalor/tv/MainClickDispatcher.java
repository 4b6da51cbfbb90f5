/*
 * Click listener for a pair of EditText and TextView views. It passes the pair, the activity and
 * the clicked view to one of four static MainActivity handlers, chosen by the selector.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class MainClickDispatcher implements View.OnClickListener {
    /**
     * 0 saves, 1 toggles secret visibility and 2 clears; every other value toggles visibility.
     */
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
        // The same views reach every handler; only the static method called differs.
        switch (this.selector) {
            case 0:
                MainActivity.saveEditTextValue(this.activity, this.editText, this.textView, view);
                return;
            case 1:
                MainActivity.toggleSecretVisibility(this.activity, this.editText, this.textView, view);
                return;
            case 2:
                MainActivity.clearEditTextValue(this.activity, this.editText, this.textView, view);
                return;
            default:
                MainActivity.toggleEditTextVisibility(this.activity, this.editText, this.textView, view);
                return;
        }
    }
}
