/*
 * Called when a dialog is shown, it forwards the event to a static handler on an activity, chosen
 * by the action number given at construction. Action 0 passes the target as an AlertDialog to
 * MainActivity, action 1 as an EditText to MainActivity, and any other value as an AlertDialog to
 * PlayerActivity. The activity and target must be the matching types, or the casts throw.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final int action;
    public final KeyEvent.Callback target;
    public final Activity activity;

    public DialogShowListener(Activity activity, KeyEvent.Callback callback, int action) {
        this.action = action;
        this.activity = activity;
        this.target = callback;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                MainActivity.onAlertDialogShown((MainActivity) this.activity, (AlertDialog) this.target, dialogInterface);
                break;
            case 1:
                EditText editText = (EditText) this.target;
                MainActivity.onEditTextDialogShown((MainActivity) this.activity, editText, dialogInterface);
                break;
            default:
                PlayerActivity.onInfoDialogShow((PlayerActivity) this.activity, (AlertDialog) this.target, dialogInterface);
                break;
        }
    }
}
