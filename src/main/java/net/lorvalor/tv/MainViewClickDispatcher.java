/*
 * Click listener whose three Object fields hold different view or data types depending on the
 * selector. Each constructor fixes a field layout. On click, onClick casts the fields back to the
 * types that layout implies and calls the matching static MainActivity handler. A selector that
 * does not match the constructor used makes those casts throw ClassCastException at click time,
 * not at construction.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class MainViewClickDispatcher implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;

    /**
     * Field meaning by selector: for 0 and 3, editText is an EditText and checkBoxOrButton a
     * CheckBox. For 1, editText holds the second TextView and checkBoxOrButton the Button. For 2,
     * checkBoxOrButton holds the second TextView. For 4, editText is the ArrayList and
     * checkBoxOrButton the List.
     */
    public final Object editText;
    public final Object checkBoxOrButton;

    /**
     * A TextView for selectors 0, 1, 2 and 4. For selector 3 it must be a SharedPreferences
     * instead, which is why it is typed as Object.
     */
    public final Object textView;

    /**
     * Only this constructor takes the selector from the caller. onClick handles 0 and 3 with this
     * layout, and for 3 the textView argument must be a SharedPreferences.
     */
    public MainViewClickDispatcher(MainActivity mainActivity, Object textView, CheckBox checkBox, EditText editText, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.textView =  textView;
        this.checkBoxOrButton = checkBox;
        this.editText = editText;
    }

    /**
     * Fixes selector 4. The List and ArrayList are kept by reference for the selection handler.
     */
    public MainViewClickDispatcher(MainActivity mainActivity, List list, ArrayList arrayList, TextView textView) {
        this.selector = 4;
        this.activity = mainActivity;
        this.checkBoxOrButton = list;
        this.editText = arrayList;
        this.textView = textView;
    }

    /**
     * Fixes selector 1. The second TextView is stored in the editText field.
     */
    public MainViewClickDispatcher(MainActivity mainActivity, Button button, TextView textView, TextView otherTextView) {
        this.selector = 1;
        this.activity = mainActivity;
        this.checkBoxOrButton = button;
        this.textView = textView;
        this.editText = otherTextView;
    }

    /**
     * Fixes selector 2. The second TextView is stored in checkBoxOrButton.
     */
    public MainViewClickDispatcher(MainActivity mainActivity, EditText editText, TextView textView, TextView otherTextView) {
        this.selector = 2;
        this.activity = mainActivity;
        this.editText = editText;
        this.textView = textView;
        this.checkBoxOrButton = otherTextView;
    }

    @Override
    public final void onClick(View view) {
        // The default branch serves selector 4 and any value outside 0–3, and it assumes the list
        // layout of the second constructor.
        switch (this.selector) {
            case 0:
                EditText editText = (EditText)this.editText;
                TextView textView = (TextView)this.textView;
                MainActivity.applyCheckBoxSelection(this.activity, textView, (CheckBox) this.checkBoxOrButton, editText, view);
                return;
            case 1:
                TextView textView2 = (TextView) this.textView;
                TextView textView3 = (TextView) this.editText;
                MainActivity.onSaveSettingsButton(this.activity, (Button) this.checkBoxOrButton, textView2, textView3, view);
                return;
            case 2:
                TextView textView4 = (TextView) this.textView;
                TextView textView5 = (TextView) this.checkBoxOrButton;
                EditText editText2 = (EditText) this.editText;
                MainActivity.onEditTextLabelsClick(this.activity, editText2, textView4, textView5, view);
                return;
            case 3:
                EditText editText3 = (EditText) this.editText;
                // Selector 3 reuses the textView field as the preferences object the click handler
                // writes to.
                SharedPreferences sharedPreferences = (SharedPreferences) this.textView;
                MainActivity.onPreferenceCheckBoxClick(this.activity, sharedPreferences, (CheckBox) this.checkBoxOrButton, editText3, view);
                return;
            default:
                ArrayList list = (ArrayList) this.editText;
                TextView textView6 = (TextView) this.textView;
                MainActivity.onListSelectionClick(this.activity, (List) this.checkBoxOrButton, list, textView6, view);
        }
    }
}
