/*
 * Click listener holding a preferences store, three checkboxes, an input field and a label; on
 * click it forwards them and the clicked view to one of two static MainActivity handlers.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class PreferenceClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final CheckBox boxA;
    public final CheckBox boxB;
    public final CheckBox boxC;
    public final EditText input;
    public final TextView label;
    public final int kind;

    public PreferenceClickListener(MainActivity activity, SharedPreferences preferences, CheckBox boxA, CheckBox boxB, CheckBox boxC, EditText input, TextView label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.preferences = preferences;
        this.boxA = boxA;
        this.boxB = boxB;
        this.boxC = boxC;
        this.input = input;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 calls the apply handler; any other value calls the save handler, so kinds other
        // than 0 behave like 1.
        switch (kind) {
            case 0:
                MainActivity.onPreferencesApplyClick(activity, preferences, boxA, boxB, boxC, input, label, view);
                break;
            default:
                MainActivity.onPreferencesSaveClick(activity, preferences, boxA, boxB, boxC, input, label, view);
                break;
        }
    }
}
