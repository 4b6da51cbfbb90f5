/*
 * Runnable that carries a dialog, a message, the activity and a media entry until run(), where
 * kind selects one of three static MainActivity dialog handlers.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;

public final class DialogActionRunnable implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final MediaEntry handler;
    public final int kind;
    public final String message;

    //sono nel caso 1
    public DialogActionRunnable(AlertDialog dialog, String message, MainActivity activity, MediaEntry handler) {
        // This four-argument constructor fixes kind at 1, so run() always reaches
        // confirmDialogEntryAction; note its argument order differs from the five-argument
        // constructor.
        this.kind = 1;
        this.activity = activity;
        this.message = message;
        this.handler = handler;
        this.dialog = dialog;
    }

    public DialogActionRunnable(MainActivity activity, AlertDialog dialog, MediaEntry handler, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.handler = handler;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 applies the choice, 1 confirms, and any other value goes to the finish handler.
        switch (kind) {
            case 0:
                MainActivity.applyDialogEntryChoice(dialog, message, activity, handler);
                break;
            case 1:
                MainActivity.confirmDialogEntryAction(dialog, message, activity, handler);
                break;
            default:
                MainActivity.finishDialogEntryAction(dialog, message, activity, handler);
                break;
        }
    }
}
