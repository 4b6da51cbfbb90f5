/*
 * Forwards a dialog item choice to MusicPlayerActivity when mode is 0 and to PlayerActivity for
 * any other mode. The shared item list, the dialog and the chosen index are passed along.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogItemHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final ArrayList items;

    public DialogItemHandler(ArrayList items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MusicPlayerActivity.runSelectedAction(items, dialog, which);
                return;
            default:
                PlayerActivity.onChoiceDialogSelected(items, dialog, which);
        }
    }
}
