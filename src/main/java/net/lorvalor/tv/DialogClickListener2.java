/*
 * Passes a dialog button click to one of six static PlayerActivity handlers chosen by kind. The
 * bound activity, the dialog and the index of the clicked button are passed along.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

public final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public DialogClickListener2(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kinds 0 to 4 each select a fixed handler. Any other value, negatives included, goes to
        // the default handler.
        switch (kind) {
            case 0:
                PlayerActivity.invokeLibraryBotRequiredDialog(activity, dialog, which);
                break;
            case 1:
                PlayerActivity.onDialogChoice(activity, dialog, which);
                break;
            case 2:
                PlayerActivity.onPlayerChoiceDialogAction(activity, dialog, which);
                break;
            case 3:
                PlayerActivity.dispatchShowPlayerChoiceDialogResult(activity, dialog, which);
                break;
            case 4:
                PlayerActivity.onPlayerChoiceSelected(activity, dialog, which);
                break;
            default:
                PlayerActivity.dispatchShowRawMtprotoErrorResult(activity, dialog, which);
                break;
        }
    }
}
