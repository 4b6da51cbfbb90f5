/*
 * Click listener that passes a MainActivity, its SharedPreferences and one EditText, with the
 * clicked view, to a static MainActivity handler chosen by mode. Modes 0 and 1 call
 * onPreferenceInputClick0 and 1, and any other value calls onPreferenceInputClick2. All three
 * handlers receive the same arguments in the same order, so mode alone tells the buttons apart.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

public final class PrefsInputClickListener        implements View.OnClickListener {
        public final int mode;
        public final MainActivity activity;
        public final SharedPreferences prefs;
        public final EditText input;

        public PrefsInputClickListener(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, int mode) {
            this.mode = mode;
            this.activity = mainActivity;
            this.prefs = sharedPreferences;
            this.input = editText;
        }

        @Override
        public final void onClick(View view) {
            switch (this.mode) {
                default: {
                    MainActivity.onPreferenceInputClick2(this.activity, this.prefs, this.input, view);
                    break;
                }
                case 1: {
                    MainActivity.onPreferenceInputClick1(this.activity, this.prefs, this.input, view);
                    break;
                }
                case 0: {
                    MainActivity.onPreferenceInputClick0(this.activity, this.prefs, this.input, view);
                }
            }
        }
    }
