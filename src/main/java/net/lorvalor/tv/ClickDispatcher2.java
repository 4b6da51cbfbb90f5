/*
 * Click listener that captures the activity, an input field, shared preferences, a button and the
 * selector n, and passes all of them with the clicked view to a static MainActivity handler. When
 * n is 0 the click goes to onPreferenceInputClick. Any other value falls out of the switch to
 * onPreferenceButtonClick, so one class serves both handlers.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class ClickDispatcher2 implements View.OnClickListener {
    public final EditText input;
    public final MainActivity activity;
    public final Button button;
    public final SharedPreferences preferences;
    public final int n;

    public ClickDispatcher2(MainActivity activity, EditText input, SharedPreferences preferences, Button button, int n) {
        this.n = n;
        this.activity = activity;
        this.input = input;
        this.preferences = preferences;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.n) {
            case 0: {
                MainActivity.onPreferenceInputClick(this.activity, this.input, this.preferences, this.button, view);
                return;
            }
        }
        MainActivity.onPreferenceButtonClick(this.activity, this.input, this.preferences, this.button, view);
    }
}
