/*
 * Dialog button listener that passes its stored media item, the dialog and the index of the
 * pressed button to one of four MainActivity playlist handlers, chosen by the action code given at
 * construction.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

public final class MainDialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final MediaItem2 item;

    public MainDialogClickListener2(MainActivity mainActivity, MediaItem2 mediaItem2, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.item = mediaItem2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                MainActivity.overwriteExistingPlaylist(this.activity, this.item, dialogInterface, which);
                return;
            case 1:
                MainActivity.loadDlnaPlaylistWithoutShuffle(this.activity, this.item, dialogInterface, which);
                return;
            case 2:
                MainActivity.loadDlnaAndShowPlayer(this.activity, this.item, dialogInterface, which);
                return;
            // Every action code other than 0, 1 or 2 lands here and loads the DLNA playlist with
            // shuffle.
            default:
                MainActivity.loadDlnaAndShuffle(this.activity, this.item, dialogInterface, which);
                return;
        }
    }
}
