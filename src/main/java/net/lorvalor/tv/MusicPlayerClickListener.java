/*
 * One click listener class shared by the music player's controls: kind picks which
 * MusicPlayerActivity handler receives the click, and the clicked view is passed on unchanged.
 */
package net.lorvalor.tv;

import android.view.View;

public final class MusicPlayerClickListener implements View.OnClickListener {
    public final int kind;
    public final MusicPlayerActivity activity;

    public MusicPlayerClickListener(MusicPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View button) {
        // Kinds 0 to 8 map in order to more, cast, two action handlers, album link, album title,
        // album art, artist and add-to-playlist; kind 9 and any other value fall through to the
        // favorite handler.
        switch (kind) {
            case 0:
                MusicPlayerActivity.onMoreClicked(activity, button);
                return;
            case 1:
                MusicPlayerActivity.onCastButtonClicked(activity, button);
                return;
            case 2:
                MusicPlayerActivity.onActionsRequested(activity, button);
                return;
            case 3:
                MusicPlayerActivity.showActionsOnClick(activity, button);
                return;
            case 4:
                MusicPlayerActivity.onAlbumLinkClicked(activity, button);
                return;
            case 5:
                MusicPlayerActivity.onAlbumTitleClicked(activity, button);
                return;
            case 6:
                MusicPlayerActivity.onAlbumArtClicked(activity, button);
                return;
            case 7:
                MusicPlayerActivity.onArtistClicked(activity, button);
                return;
            case 8:
                MusicPlayerActivity.onAddToPlaylistClicked(activity, button);
                return;
            default:
                MusicPlayerActivity.onFavoriteClicked(activity, button);
        }
    }
}
