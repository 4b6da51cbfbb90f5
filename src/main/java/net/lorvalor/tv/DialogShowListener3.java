/*
 * Dialog show listener that forwards two dialogs to one of two static handlers: the AlertDialog it
 * was built with, and the DialogInterface that Android hands to onShow.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int kind;

    public final AlertDialog dialog;

    public DialogShowListener3(AlertDialog dialog, int kind) {
        this.kind = kind;

        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog1) {
        // Kind 0 routes to MainActivity. Every other value, negative ones included, routes to
        // PlayerActivity.
        switch (kind) {
            case 0: {
                MainActivity.onMainDialogShow(dialog, dialog1);
                break;
            }
            default: {
                PlayerActivity.onPlayerDialogShow(dialog, dialog1);
                break;
            }
        }
    }
}
