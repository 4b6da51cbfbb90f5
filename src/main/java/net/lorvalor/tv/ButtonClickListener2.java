/*
 * Click listener that binds a MainActivity, a Button and a TextView and forwards them, with the
 * clicked view, to one of five static MainActivity handlers. Modes 0 to 3 call onButtonLabelClick0
 * to 3. Any other value, negative ones included, calls onButtonLabelClick4.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ButtonClickListener2        implements View.OnClickListener {
        public final MainActivity activity;
        public final Button button;
        public final TextView label;
        public final int mode;

        public ButtonClickListener2(MainActivity mainActivity, Button button, TextView textView, int mode) {
            this.mode = mode;
            this.activity = mainActivity;
            this.button = button;
            this.label = textView;
        }

        @Override
        public final void onClick(View view) {
            // Case 0 comes last and so needs no break; a case added after it would need a break
            // after case 0 to avoid falling through.
            switch (this.mode) {
                default: {
                    MainActivity.onButtonLabelClick4(this.activity, this.button, this.label, view);
                    break;
                }
                case 3: {
                    MainActivity.onButtonLabelClick3(this.activity, this.button, this.label, view);
                    break;
                }
                case 2: {
                    MainActivity.onButtonLabelClick2(this.activity, this.button, this.label, view);
                    break;
                }
                case 1: {
                    MainActivity.onButtonLabelClick1(this.activity, this.button, this.label, view);
                    break;
                }
                case 0: {
                    MainActivity.onButtonLabelClick0(this.activity, this.button, this.label, view);
                }
            }
        }
    }
