/*
 * Checked-change listener shared by two kinds of toggle. Mode 0 treats owner as a TraktSyncManager
 * and passes view as a plain TextView. Any other mode treats owner as MainActivity and view as an
 * EditText. The owner and view types must match the mode, or the casts throw when the box is
 * toggled.
 */
package net.lorvalor.tv;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public final class CheckedChangeHandler        implements CompoundButton.OnCheckedChangeListener {
        public final int mode;
        public final Object owner;
        public final TextView view;

        public CheckedChangeHandler(Object owner, TextView textView, int mode) {
            this.mode = mode;
            this.owner = owner;
            this.view = textView;
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            switch (this.mode) {
                default: {
                    MainActivity.onInputCheckedChange((MainActivity) this.owner, (EditText) this.view, compoundButton, checked);
                    break;
                }
                case 0: {
                    MainActivity.onTraktCheckedChange((TraktSyncManager)this.owner, this.view, compoundButton, checked);
                }
            }
        }
    }
