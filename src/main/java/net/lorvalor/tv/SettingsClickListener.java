/*
 * Click listener with two constructors that capture different widget sets; mode records which one
 * built it, and onClick forwards everything to the matching static MainActivity settings handler.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final View actionView;
    public final SharedPreferences preferences;
    public final EditText inputA;
    public final EditText inputB;
    public final CheckBox checkA;
    /**
     * labelA holds a CheckBox in mode 0 and an EditText in mode 1, and actionView holds a
     * ProgressBar or a Button; onClick casts them back by mode, so the fields and mode must stay
     * in step.
     */
    public final TextView labelA;
    public final TextView labelB;
    public final int mode;

    /**
     * Mode 0 stores its second CheckBox in labelA and the progress bar in actionView.
     */
    public SettingsClickListener(MainActivity activity, SharedPreferences preferences, EditText inputA, EditText inputB, CheckBox checkA, CheckBox labelA, TextView labelB, ProgressBar progressBar) {
        mode = 0;
        this.activity = activity;
        this.preferences = preferences;
        this.inputA = inputA;
        this.inputB = inputB;
        this.checkA = checkA;
        this.labelA = labelA;
        this.labelB = labelB;
        actionView = progressBar;
    }

    /**
     * Mode 1 stores its third EditText in labelA and the button in actionView.
     */
    public SettingsClickListener(MainActivity activity, SharedPreferences preferences, EditText input, EditText inputB, EditText input2, CheckBox check, Button button, TextView label) {
        mode = 1;
        this.activity = activity;
        this.preferences = preferences;
        inputA = input;
        this.inputB = inputB;
        labelA = input2;
        checkA = check;
        actionView = button;
        labelB = label;
    }

    @Override
    public final void onClick(View view) {
        // The casts match the constructor that set mode; since only 0 or 1 is ever set, the
        // default branch serves mode 1.
        switch (mode) {
            case 0:
                MainActivity.onSettingsSubmitClick(activity, preferences, inputA, inputB, checkA, (CheckBox) labelA, labelB, (ProgressBar) actionView, view);
                break;
            default:
                MainActivity.onSettingsApplyClick(activity, preferences, inputA, inputB, (EditText) labelA, checkA, (Button) actionView, labelB, view);
                break;
        }
    }
}
