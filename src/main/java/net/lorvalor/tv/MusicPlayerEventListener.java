/*
 * Relays media3 player events to MusicPlayerActivity. A state change refreshes the progress and
 * the play control, a play or pause flip refreshes only the play control, and a track change
 * refreshes the now-playing info before the progress.
 */
package net.lorvalor.tv;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

public final class MusicPlayerEventListener implements Player.Listener {
    public final MusicPlayerActivity activity;

    public MusicPlayerEventListener(MusicPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        activity.updateProgress();
        activity.updatePlayState();
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        activity.updatePlayState();
    }

    @Override
    public final void onMediaItemTransition(MediaItem item, int reason) {
        activity.refreshNowPlaying();
        activity.updateProgress();
    }
}
