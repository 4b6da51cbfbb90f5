/*
 * Click listener that passes a button press, together with the login form's views and preferences,
 * to one of two static MainActivity handlers chosen by mode.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

public final class ButtonClickHandler implements View.OnClickListener {
    /**
     * 0 calls onLoginSubmitted and any other value calls onLoginConfirmed. It is fixed by the
     * constructor that built the handler.
     */
    public final int mode;
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final EditText firstField;
    public final EditText secondField;
    public final CheckBox flagBox;
    public final Button actionButton;
    public final ProgressBar spinner;

    /**
     * Takes the same parameters as the other constructor but with firstField before preferences.
     * That order selects mode 0, so swapping the arguments at a call site changes which handler
     * runs.
     */
    public ButtonClickHandler(MainActivity activity, EditText firstField, SharedPreferences preferences, EditText secondField, CheckBox flagBox, Button actionButton, ProgressBar spinner) {
        mode = 0;
        this.activity = activity;
        this.firstField = firstField;
        this.preferences = preferences;
        this.secondField = secondField;
        this.flagBox = flagBox;
        this.actionButton = actionButton;
        this.spinner = spinner;
    }

    /**
     * The preferences-first parameter order selects mode 1.
     */
    public ButtonClickHandler(MainActivity activity, SharedPreferences preferences, EditText firstField, EditText secondField, CheckBox flagBox, Button actionButton, ProgressBar spinner) {
        mode = 1;
        this.activity = activity;
        this.preferences = preferences;
        this.firstField = firstField;
        this.secondField = secondField;
        this.flagBox = flagBox;
        this.actionButton = actionButton;
        this.spinner = spinner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.onLoginSubmitted(preferences, view, actionButton, flagBox, firstField, secondField, spinner, activity);
                break;
            default:
                MainActivity.onLoginConfirmed(preferences, view, actionButton, flagBox, firstField, secondField, spinner, activity);
                break;
        }
    }
}
