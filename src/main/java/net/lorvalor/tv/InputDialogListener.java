/*
 * Dialog click listener serving two screens. The constructor that is chosen fixes kind and what
 * the untyped first and second fields hold. onClick casts them back and forwards everything, with
 * the dialog and the clicked index, to the matching static handler.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class InputDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Activity activity;

    public final List items;

    public final Object first;

    public final Object second;

    public final String name;

    /**
     * Kind 0: first holds an EditText and second a TextView, which MainActivity.onInputDialogClick
     * receives cast back to those types.
     */
    public InputDialogListener(MainActivity activity, List items, EditText first, TextView second, String name) {
        this.kind = 0;

        this.activity = activity;
        this.items = items;
        this.first = first;
        this.second = second;
        this.name = name;
    }

    /**
     * Kind 1: first and second are Strings and items is an ArrayList, as
     * PlayerActivity.onPlayerInputDialogClick expects them.
     */
    public InputDialogListener(PlayerActivity activity, ArrayList items, String name, String first, String second) {
        this.kind = 1;

        this.activity = activity;
        this.items = items;
        this.name = name;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind is final and set only by the two constructors, so the stored types always match the
        // branch taken here.
        switch (kind) {
            case 0: {
                MainActivity.onInputDialogClick((MainActivity) activity, items, (EditText) first, (TextView) second, name, dialog, which);
                break;
            }
            default: {
                PlayerActivity.onPlayerInputDialogClick((PlayerActivity) activity, (ArrayList) items, name, (String) first, (String) second, dialog, which);
                break;
            }
        }
    }
}
