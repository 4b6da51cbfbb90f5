/*
 * Routes a dialog cancel to a static handler chosen by mode: 0 and 1 go to two PlayerActivity
 * handlers, and any other value goes to MainActivity.onDialogCancel. The activity is cast to the
 * class that handler needs, so an activity of the wrong type throws ClassCastException only when
 * the dialog is cancelled.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;

/** Inoltra l'annullamento di un dialogo all'activity che lo ha aperto. */
public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Activity activity;

    public CancelDispatcher(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                PlayerActivity.relayLibraryBotRequiredDialog((PlayerActivity) activity, dialog);
                break;
            case 1:
                PlayerActivity.dispatchFinishOnDialogDismiss((PlayerActivity) activity, dialog);
                break;
            default:
                MainActivity.onDialogCancel((MainActivity) activity, dialog);
                break;
        }
    }
}
