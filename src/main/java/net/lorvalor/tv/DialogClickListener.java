/*
 * One dialog click listener class that routes a click to one of four MainActivity handlers, chosen
 * by kind, and passes along two captured values plus the dialog and the clicked index.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public DialogClickListener(MainActivity status, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = status;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // first and second are cast according to kind, so a listener built with values that don't
        // match its kind fails with ClassCastException only when it is clicked; kind 3 and any
        // other unlisted value go to the selection handler.
        switch (kind) {
            case 0:
                MainActivity.onEntryListChoice(activity, (MediaEntry) first, (List) second, dialog, which);
                break;
            case 1:
                MainActivity.onUpdateDialogClick(activity, (UpdateInfo) first, (String) second, dialog, which);
                break;
            case 2:
                MainActivity.onServerDialogClick(activity, (DatabaseCandidateInfo) first, (String) second, dialog, which);
                break;
            default:
                MainActivity.onSelectionDialogClick(activity, (int[]) first, (Selection) second, dialog, which);
        }
    }
}
