/*
 * A click listener bound to one media entry that sends the click to one of fourteen static
 * MainActivity actions. The action is chosen by the mode given at construction: 0 to 12 select
 * specific actions, and any other value opens the entry menu. Each action receives the activity,
 * the bound entry and the clicked view. One class therefore serves many buttons, and the mode
 * number alone decides what a click does.
 */
package net.lorvalor.tv;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {

    public final int mode;

    public final MediaEntry entry;

    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, MediaEntry mediaEntry, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.entry = mediaEntry;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns at once, so exactly one action runs per click.
        switch (this.mode) {
            case 0:
                MainActivity.openMediaEntry(this.activity, this.entry, view);
                return;
            case 1:
                MainActivity.playMediaEntry(this.activity, this.entry, view);
                return;
            case 2:
                MainActivity.showMediaEntryDetails(this.activity, this.entry, view);
                return;
            case 3:
                MainActivity.resumeMediaEntry(this.activity, this.entry, view);
                return;
            case 4:
                MainActivity.downloadMediaEntry(this.activity, this.entry, view);
                return;
            case 5:
                MainActivity.toggleMediaEntryFavorite(this.activity, this.entry, view);
                return;
            case 6:
                MainActivity.markMediaEntryWatched(this.activity, this.entry, view);
                return;
            case 7:
                MainActivity.deleteMediaEntry(this.activity, this.entry, view);
                return;
            case 8:
                MainActivity.renameMediaEntry(this.activity, this.entry, view);
                return;
            case 9:
                MainActivity.shareMediaEntry(this.activity, this.entry, view);
                return;
            case 10:
                MainActivity.showMediaEntryInfo(this.activity, this.entry, view);
                return;
            case 11:
                MainActivity.showMediaEntryTrailer(this.activity, this.entry, view);
                return;
            case 12:
                MainActivity.searchMediaEntry(this.activity, this.entry, view);
                return;
            default:
                MainActivity.showMediaEntryMenu(this.activity, this.entry, view);
                return;
        }
    }
}
