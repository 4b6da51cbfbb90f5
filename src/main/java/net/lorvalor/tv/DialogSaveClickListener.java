/*
 * A view click listener that forwards a playlist-creation confirmation to MusicPlayerActivity,
 * with the text field, dialog and timestamp captured at construction. It has no logic of its own,
 * so the handler decides what to read from the field and what to do with the dialog.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class DialogSaveClickListener implements View.OnClickListener {
    public final MusicPlayerActivity activity;
    public final EditText input;
    public final AlertDialog dialog;
    public final long timestamp;

    public DialogSaveClickListener(long timestamp, AlertDialog dialog, EditText input, MusicPlayerActivity activity) {
        this.activity = activity;
        this.input = input;
        this.timestamp = timestamp;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View view) {
        MusicPlayerActivity.onCreatePlaylistConfirmed(activity, input, timestamp, dialog, view);
    }

}
