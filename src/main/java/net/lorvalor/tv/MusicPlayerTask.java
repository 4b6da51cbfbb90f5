/*
 * A Runnable that runs one of four static MusicPlayerActivity operations for a track id. Modes 0
 * to 2 pick specific ones, and any other value loads the track's playlists.
 */
package net.lorvalor.tv;

public final class MusicPlayerTask implements Runnable {

    public final int mode;
    public final MusicPlayerActivity activity;
    public final long id;

    public MusicPlayerTask(MusicPlayerActivity musicPlayerActivity, long id, int mode) {
        this.mode = mode;
        this.activity = musicPlayerActivity;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MusicPlayerActivity.loadFavoriteState(this.activity, this.id);
                break;
            case 1:
                MusicPlayerActivity.persistFavorite(this.activity, this.id);
                break;
            case 2:
                MusicPlayerActivity.onFavoriteAdded(this.activity, this.id);
                break;
            default:
                MusicPlayerActivity.loadPlaylistsForTrack(this.activity, this.id);
                break;
        }
    }
}
