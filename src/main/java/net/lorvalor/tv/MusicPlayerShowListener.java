/*
 * Forwards the dialog's show event to a static MusicPlayerActivity handler, together with the
 * dialog, the text field and the position captured at construction.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MusicPlayerShowListener implements DialogInterface.OnShowListener {
    public final MusicPlayerActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final long position;

    public MusicPlayerShowListener(long position, AlertDialog dialog, EditText input, MusicPlayerActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.position = position;
    }

    @Override
    public final void onShow(DialogInterface unused) {
        // The DialogInterface the framework passes in is forwarded as well as the stored
        // AlertDialog.
        MusicPlayerActivity.onCreatePlaylistDialogShown(activity, dialog, input, position, unused);
    }
}
