/*
 * Runnable that calls one static MusicPlayerActivity action on the stored player, chosen by index.
 */
package net.lorvalor.tv;

public final class MusicPlayerTask2 implements Runnable {
    /**
     * 0 progress tick, 1 full state refresh, 2 favorite toggle, 3 add track, 4 open album, 5 open
     * artist, 6 playlists, 7 cast, 8 stop, 9 controller connected, 10 player state refresh. Any
     * other value runs onDlnaConnectionChanged.
     */
    public final int index;
    public final MusicPlayerActivity player;

    public MusicPlayerTask2(MusicPlayerActivity player, int index) {
        this.index = index;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                MusicPlayerActivity.onProgressTick(player);
                break;
            case 1:
                MusicPlayerActivity.refreshAllState(player);
                break;
            case 2:
                MusicPlayerActivity.onFavoriteToggled(player);
                break;
            case 3:
                MusicPlayerActivity.onAddTrackClicked(player);
                break;
            case 4:
                MusicPlayerActivity.onOpenAlbumRequested(player);
                break;
            case 5:
                MusicPlayerActivity.onArtistOpened(player);
                break;
            case 6:
                MusicPlayerActivity.onPlaylistsOpened(player);
                break;
            case 7:
                MusicPlayerActivity.onCastRequested(player);
                break;
            case 8:
                MusicPlayerActivity.onStopClicked(player);
                break;
            case 9:
                MusicPlayerActivity.onControllerConnected(player);
                break;
            case 10:
                MusicPlayerActivity.refreshPlayerState(player);
                break;
            default:
                MusicPlayerActivity.onDlnaConnectionChanged(player);
        }
    }
}
