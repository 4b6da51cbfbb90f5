/*
 * Show listener for the player's code and password prompts. When a dialog appears, it passes the
 * captured EditText, two runnables and the dialog to one of two static PlayerActivity handlers,
 * chosen by the selector.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;
import android.widget.EditText;

public final class PlayerDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * 0 selects the code dialog handler; any other value selects the password dialog handler.
     */
    public final int selector;
    public final PlayerActivity activity;

    public final EditText editText;
    public final Runnable onShowRunnable;
    public final Runnable onDismissRunnable;

    public PlayerDialogShowListener(PlayerActivity playerActivity, EditText editText, Runnable runnable, Runnable runnable2, int i) {
        this.selector = i;
        this.activity = playerActivity;
        this.editText =  editText;
        this.onShowRunnable =  runnable;
        this.onDismissRunnable =  runnable2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both handlers receive identical arguments; only the target method differs.
        switch (this.selector) {
            case 0:
                PlayerActivity.onRawMtprotoCodeDialogShow(this.activity, this.editText, this.onShowRunnable, this.onDismissRunnable, dialogInterface);
                return;
            default:
                PlayerActivity.onRawMtprotoPasswordDialogShow(this.activity, this.editText, this.onShowRunnable, this.onDismissRunnable, dialogInterface);
                return;
        }
    }
}
