/*
 * Dialog button listener that hands a settings dialog's fields to a single static MainActivity
 * save handler. It holds the shared preferences, nine text fields, five check boxes and a spinner,
 * all captured when the listener is built. It passes them along with the dialog and the pressed
 * button index, so the handler gets the views themselves and can read their contents when the
 * button is pressed.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final EditText editOne;
    public final EditText editTwo;
    public final EditText editThree;
    public final CheckBox checkOne;
    public final EditText editFour;
    public final CheckBox checkTwo;
    public final CheckBox checkThree;
    public final EditText editFive;
    public final EditText editSix;
    public final EditText editSeven;
    public final EditText editEight;
    public final CheckBox checkFour;
    public final Spinner spinnerChoice;
    public final CheckBox checkFive;
    public final EditText editNine;
    /**
     * onClick forwards the fields to onSettingsSave in this same order. Swapping two EditText or
     * CheckBox parameters still compiles but hands the wrong field to that slot of the handler.
     */
    public SettingsSaveListener(MainActivity activity, SharedPreferences prefs, EditText editOne, EditText editTwo, EditText editThree, CheckBox checkOne, EditText editFour, CheckBox checkTwo,
                         CheckBox checkThree, EditText editFive, EditText editSix, EditText editSeven, EditText editEight, CheckBox checkFour, Spinner spinnerChoice,
                         CheckBox checkFive, EditText editNine) {
        this.activity = activity;
        this.prefs = prefs;
        this.editOne = editOne;
        this.editTwo = editTwo;
        this.editThree = editThree;
        this.checkOne = checkOne;
        this.editFour = editFour;
        this.checkTwo = checkTwo;
        this.checkThree = checkThree;
        this.editFive = editFive;
        this.editSix = editSix;
        this.editSeven = editSeven;
        this.editEight = editEight;
        this.checkFour = checkFour;
        this.spinnerChoice = spinnerChoice;
        this.checkFive = checkFive;
        this.editNine = editNine;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    CheckBox checkFive = this.checkFive;
    EditText editNine = this.editNine;
    SharedPreferences prefs = this.prefs;
    EditText editOne = this.editOne;
    EditText editTwo = this.editTwo;
    CheckBox checkOne = this.checkOne;
    EditText editFour = this.editFour;
    CheckBox checkTwo = this.checkTwo;
    CheckBox checkThree = this.checkThree;
    EditText editFive = this.editFive;
    EditText editSix = this.editSix;
    EditText editSeven = this.editSeven;
    EditText editEight = this.editEight;
    CheckBox checkFour = this.checkFour;
    Spinner spinnerChoice = this.spinnerChoice;
        MainActivity.onSettingsSave(activity, prefs, editOne, editTwo, editThree, checkOne, editFour, checkTwo, checkThree, editFive, editSix, editSeven, editEight, checkFour, spinnerChoice, checkFive, editNine, dialog, which);
    }
}
