/*
 * Dialog click listener that carries a MainActivity and two MediaEntry values. It forwards them,
 * with the dialog and the clicked button index, to a MainActivity handler.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final MainActivity activity;

    public final MediaEntry first;

    public final MediaEntry second;

    public MainDialogClickListener(MainActivity activity, MediaEntry first, MediaEntry second, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 uses onEntryDialogClick0 and all other kinds use onEntryDialogClick1. Both
        // handlers get identical arguments, so kind alone decides which one runs.
        switch (kind) {
            case 0: {
                MainActivity.onEntryDialogClick0(activity, first, second, dialog, which);
                break;
            }
            default: {
                MainActivity.onEntryDialogClick1(activity, first, second, dialog, which);
                break;
            }
        }
    }
}
