/*
 * Click listener for MainActivity settings controls; it holds a SharedPreferences and up to four
 * widgets and hands them to one of three static handlers. Modes 0 and 1 treat input as an EditText
 * and call onPreferenceFieldClick0 or 1, passing the preferences first and the activity last. Any
 * other mode treats input, button and detail as CheckBox views and calls
 * onPreferenceCheckBoxesClick.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class PrefsClickListener        implements View.OnClickListener {
        public final MainActivity activity;
        public final TextView input;
        public final SharedPreferences prefs;
        public final TextView summary;
        public final Button button;
        public final TextView detail;
        public final int mode;

        /**
         * Shortcut constructor that always sets mode 0. It takes the EditText before the
         * SharedPreferences, the reverse of the general constructor, and summary before button.
         */
        public PrefsClickListener(MainActivity mainActivity, EditText editText, SharedPreferences sharedPreferences, Button button, TextView summary, TextView detail) {
            this.mode = 0;
            this.activity = mainActivity;
            this.input = editText;
            this.prefs = sharedPreferences;
            this.button = button;
            this.summary = summary;
            this.detail = detail;
        }

        public PrefsClickListener(MainActivity mainActivity, SharedPreferences sharedPreferences, TextView input, TextView summary, Button button, TextView detail, int mode) {
            this.mode = mode;
            this.activity = mainActivity;
            this.prefs = sharedPreferences;
            this.input = input;
            this.summary = summary;
            this.button = button;
            this.detail = detail;
        }

        @Override
        public final void onClick(View view) {
            switch (this.mode) {
                default: {
                    // Here the Button-typed field must actually hold a CheckBox, which is a Button
                    // subclass. input and detail must hold CheckBoxes too, or the casts throw when
                    // the view is clicked.
                    MainActivity.onPreferenceCheckBoxesClick(this.activity, this.prefs, (CheckBox) this.input, this.summary, (CheckBox) this.button, (CheckBox) this.detail, view);
                    break;
                }
                case 1: {
                    MainActivity.onPreferenceFieldClick1(this.prefs, view, this.button, (EditText) this.input, this.summary, this.detail, this.activity);
                    break;
                }
                case 0: {
                    MainActivity.onPreferenceFieldClick0(this.prefs, view, this.button, (EditText) this.input, this.summary, this.detail, this.activity);
                }
            }
        }
    }
