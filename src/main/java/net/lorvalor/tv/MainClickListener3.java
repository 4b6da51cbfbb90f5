/*
 * Click listener that forwards a stored index, the clicked view and the activity to one of three
 * MainActivity handlers, chosen by the action code fixed at construction.
 */
package net.lorvalor.tv;

import android.view.View;

public final class MainClickListener3 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final int index;

    public MainClickListener3(MainActivity mainActivity, int index, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.playLocalTrack(this.index, view, this.activity);
                return;
            case 1:
                MainActivity.playLocalTrackAt(this.index, view, this.activity);
                return;
            // Any action other than 0 or 1 asks to confirm deleting a playlist.
            default:
                MainActivity.confirmPlaylistDeletion(this.index, view, this.activity);
                return;
        }
    }
}
