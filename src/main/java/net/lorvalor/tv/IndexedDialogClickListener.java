/*
 * Dialog click listener that casts its payload according to kind and passes it, with the dialog
 * and the clicked index, to a static handler.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

public final class IndexedDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public IndexedDialogClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 expect an int[] payload and go to MainActivity. Any other kind expects a
        // Runnable and goes to PlayerActivity. A non-null payload of the wrong type throws
        // ClassCastException on click.
        switch (kind) {
            case 0: {
                MainActivity.onIndexDialogClick0((int[]) payload, dialog, which);
                break;
            }
            case 1: {
                MainActivity.onIndexDialogClick1((int[]) payload, dialog, which);
                break;
            }
            default: {
                PlayerActivity.onRunnableDialogClick((Runnable) payload, dialog, which);
                break;
            }
        }
    }
}
