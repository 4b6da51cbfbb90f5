/*
 * Checked-change listener that hands each toggle to a static MainActivity handler. It passes along
 * the activity, CheckBox and EditText captured at construction, plus the toggled button and its
 * new state. The handler is picked by the selector.
 */
package net.lorvalor.tv;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 routes to syncEditTextWithCheckBox; any other value, such as 1, routes to
     * onOptionCheckBoxChanged.
     */
    public final int selector;
    public final MainActivity activity;

    public final CheckBox checkBox;
    public final EditText editText;

    public CheckedChangeDispatcher(MainActivity mainActivity, CheckBox checkBox, EditText editText, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.checkBox =  checkBox;
        this.editText = editText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The selector is fixed for the listener's lifetime, so one instance always reaches the
        // same handler.
        switch (this.selector) {
            case 0:
                MainActivity.syncEditTextWithCheckBox(this.activity, this.checkBox, this.editText, compoundButton, z);
                return;
            default:
                MainActivity.onOptionCheckBoxChanged(this.activity, this.checkBox, this.editText, compoundButton, z);
        }
    }
}
