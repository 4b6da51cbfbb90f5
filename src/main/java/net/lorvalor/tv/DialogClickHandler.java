/*
 * A dialog button listener that passes the click, with three untyped captured values, to one of
 * five static MainActivity handlers chosen by mode. Mode 0 goes to the catalogue offer, 1 to list
 * selection, 2 to update, 3 to media entry choice, and any other value to list input. Each handler
 * casts first, second and third to its own types, so the creator must pass objects in exactly the
 * order and types that mode expects, or the click throws.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogClickHandler(MainActivity mainActivity, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The nested checks test modes 0, 1, 2 and 3 from the inside out; a mode matching none of
        // them reaches the list input handler.
        int currentMode = this.mode;
        if (currentMode != 0) {
            if (currentMode != 1) {
                if (currentMode != 2) {
                    if (currentMode != 3) {
                        MainActivity.onListInputDialogClick(this.activity, (List) this.first, (EditText) this.second, (TextView) this.third, dialogInterface, which);
                        return;
                    } else {
                        int[] selection = (int[]) this.first;
                        MainActivity.onMediaEntryChoiceDialogClick(this.activity, selection, (List) this.second, (MediaEntry) this.third, dialogInterface, which);
                        return;
                    }
                }
                MainActivity.onUpdateDialogClick(this.activity, (UpdateInfo) this.first, (File) this.second, (String) this.third, dialogInterface, which);
                return;
            }
            MainActivity.onListSelectionDialogClick(this.activity, (List) this.first, (TextView) this.second, (ArrayList) this.third, dialogInterface, which);
            return;
        }
        MainActivity.onServerIdentityDialogClick(this.activity, (DatabaseCandidateInfo) this.first, (File) this.second, (String) this.third, dialogInterface, which);
    }
}
