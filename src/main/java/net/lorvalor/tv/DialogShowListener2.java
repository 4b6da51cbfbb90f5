/*
 * Dialog show listener that captures the activity, an AlertDialog, an input field, a MediaEntry
 * and the selector n, and passes them with the shown dialog to a static MainActivity handler. When
 * n is 0 the event goes to onItemInputDialogShow. Any other value falls out of the switch to
 * onItemEditDialogShow, so one class serves both handlers.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int n;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final MediaEntry item;

    public DialogShowListener2(int n, AlertDialog dialog, EditText input, MainActivity activity, MediaEntry item) {
        this.n = n;
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.item = item;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.n) {
            case 0: {
                MainActivity.onItemInputDialogShow(this.activity, this.dialog, this.input, this.item, dialogInterface);
                return;
            }
        }
        MainActivity.onItemEditDialogShow(this.activity, this.dialog, this.input, this.item, dialogInterface);
    }
}
