/*
 * Runs when a dialog is shown. In mode 0 the owner must be a LinearLayout, and focus moves to its
 * second child; this is skipped when the layout has one child or none. Any other mode casts owner
 * to MainActivity and hands the dialog to onDialogShow.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public final class DialogShowListener4        implements DialogInterface.OnShowListener {
        public final int mode;
        public final KeyEvent.Callback owner;

        public DialogShowListener4(KeyEvent.Callback callback, int mode) {
            this.mode = mode;
            this.owner = callback;
        }

        @Override
        public final void onShow(DialogInterface dialogInterface) {
            switch (this.mode) {
                default: {
                    MainActivity.onDialogShow((MainActivity) this.owner, dialogInterface);
                    break;
                }
                case 0: {
                    LinearLayout linearLayout = (LinearLayout)this.owner;
                    if (linearLayout.getChildCount() <= 1) break;
                    linearLayout.getChildAt(1).requestFocus();
                }
            }
        }
    }
