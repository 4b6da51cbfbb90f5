/*
 * Dialog dismiss listener that routes the event by kind to one of four static handlers: kinds 0 to
 * 2 go to MainActivity and any other kind to PlayerActivity.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Activity activity;

    public DismissListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The activity is cast to the class each branch needs, so pairing a kind with the wrong
        // activity throws ClassCastException when the dialog closes.
        switch (kind) {
            case 0:
                MainActivity.onMainDialogDismissed((MainActivity) activity, dialogInterface);
                break;
            case 1:
                MainActivity.onPickerDialogDismissed((MainActivity) activity, dialogInterface);
                break;
            case 2:
                MainActivity.onDetailsDialogDismissed((MainActivity) activity, dialogInterface);
                break;
            default:
                PlayerActivity.onPlayerDialogDismissed((PlayerActivity) activity, dialogInterface);
                break;
        }
    }
}
