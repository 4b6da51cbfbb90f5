/*
 * Click listener for a form that forwards the click, the stored preferences, and the form's
 * fields, check boxes, button and text views to one of two static MainActivity form handlers. Each
 * of the two constructors sets its own mode and its own parameter order. onClick hands the stored
 * views back in that same order, so each handler sees them as its constructor received them.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class FormClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final EditText fieldOne;
    public final EditText fieldTwo;
    public final EditText fieldThree;
    public final CheckBox checkOne;
    public final TextView statusText;
    public final Button actionButton;
    public final TextView messageText;
    public final View progressView;
    /**
     * Mode 0: the statusText field holds a CheckBox here and progressView holds a ProgressBar.
     * onClick casts them back to those types, so this must stay the only constructor that sets
     * mode 0.
     */
    public FormClickListener(MainActivity activity, SharedPreferences prefs, EditText fieldOne, EditText fieldTwo, EditText fieldThree, CheckBox checkOne, CheckBox statusText, Button actionButton, TextView messageText, ProgressBar progressView) {
        this.mode = 0;
        this.activity = activity;
        this.prefs = prefs;
        this.fieldOne = fieldOne;
        this.fieldTwo = fieldTwo;
        this.fieldThree = fieldThree;
        this.checkOne = checkOne;
        this.statusText = statusText;
        this.actionButton = actionButton;
        this.messageText = messageText;
        this.progressView = progressView;
    }
    
    /**
     * Mode 1: progressView holds a plain TextView and statusText a TextView. messageText and the
     * fields come in a different order than in mode 0, and onClick repeats this order when calling
     * the handler.
     */
    public FormClickListener(MainActivity activity, SharedPreferences prefs, EditText fieldOne, TextView messageText, EditText fieldTwo, TextView statusText, EditText fieldThree, CheckBox checkOne, Button actionButton, TextView progressView) {
        this.mode = 1;
        this.activity = activity;
        this.prefs = prefs;
        this.fieldOne = fieldOne;
        this.messageText = messageText;
        this.fieldTwo = fieldTwo;
        this.statusText = statusText;
        this.fieldThree = fieldThree;
        this.checkOne = checkOne;
        this.actionButton = actionButton;
        this.progressView = progressView;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                TextView messageText = this.messageText;
                SharedPreferences prefs = this.prefs;
                EditText fieldOne = this.fieldOne;
                EditText fieldTwo = this.fieldTwo;
                CheckBox checkOne = this.checkOne;
                // This cast relies on the mode 0 constructor having taken a CheckBox for this
                // slot.
                CheckBox statusCheck = (CheckBox) this.statusText;
                Button actionButton = this.actionButton;
                MainActivity.onFormClick0(activity, prefs, fieldOne, fieldTwo, fieldThree, checkOne, statusCheck, actionButton, messageText, (ProgressBar) this.progressView, view);
                break;
            default:
                // Every non-zero mode takes this branch and reads progressView as a TextView. Only
                // the mode 1 constructor sets a non-zero mode.
                TextView progressText = (TextView) this.progressView;
                prefs = this.prefs;
                fieldOne = this.fieldOne;
                messageText = this.messageText;
                fieldTwo = this.fieldTwo;
                TextView statusView = this.statusText;
                EditText fieldThree = this.fieldThree;
                checkOne = this.checkOne;
                actionButton = this.actionButton;
        MainActivity.onFormClick1(activity, prefs, fieldOne, messageText, fieldTwo, statusView, fieldThree, checkOne, actionButton, progressText, view);
        }
    }
}
