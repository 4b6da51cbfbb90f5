/*
 * Dialog button listener that forwards each click to one of eleven static MainActivity dialog
 * handlers, chosen by a mode given at construction. The dialog and the which value from
 * DialogInterface go through unchanged, so the handler alone decides what each button means.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public DialogActionListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity.onDialogAction0(activity, dialog, which);
                break;
            case 1:
                MainActivity.onDialogAction1(activity, dialog, which);
                break;
            case 2:
                MainActivity.onDialogAction2(activity, dialog, which);
                break;
            case 3:
                MainActivity.onDialogAction3(activity, dialog, which);
                break;
            case 4:
                MainActivity.onDialogAction4(activity, dialog, which);
                break;
            case 5:
                MainActivity.onDialogAction5(activity, dialog, which);
                break;
            case 6:
                MainActivity.onDialogAction6(activity, dialog, which);
                break;
            case 7:
                MainActivity.onDialogAction7(activity, dialog, which);
                break;
            case 8:
                MainActivity.onDialogAction8(activity, dialog, which);
                break;
            case 9:
                MainActivity.onDialogAction9(activity, dialog, which);
                break;
            // Modes outside 0 to 9 all reach the eleventh handler, for example 10 or -1.
            default:
        MainActivity.onDialogAction10(activity, dialog, which);
        }
    }
}
