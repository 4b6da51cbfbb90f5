/*
 * Turns Media3 player events into calls on MusicPlaybackService, which owns the player and the
 * shared timing fields. A track transition resets activePlayRequestAtMs, bufferingStartedAtMs and
 * firstPlayLogged. The next time playback starts, onIsPlayingChanged logs the delay since that
 * transition once and clears the notice. Each playing, transition and state event saves the
 * current now-playing item. Playing and transition events also refresh the foreground
 * notification. Reaching the ended state clears now-playing and stops the service.
 */
package net.lorvalor.tv;

import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import strutil.StringConcat;

public final class PlaybackEventListener implements Player.Listener {
    public final MusicPlaybackService service;

    public PlaybackEventListener(MusicPlaybackService musicPlaybackService) {
        this.service = musicPlaybackService;
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        // firstPlayLogged makes this branch run once per item; a later pause and resume does not
        // log again.
        if (z && !this.service.firstPlayLogged) {
            // -1 is logged when no play request time has been recorded.
            long j = -1;
            if (this.service.activePlayRequestAtMs > 0) {
                j = SystemClock.elapsedRealtime() - this.service.activePlayRequestAtMs;
            }
            LorvalorSupport.appendDebugLog(this.service, "music_first_play", StringConcat.builderWithLong(j, "elapsedMs=", " title=").append(this.service.currentNotificationTitle).toString(), null);
            this.service.clearPlaybackNotice();
            this.service.firstPlayLogged = true;
        } else if (!z && this.service.player != null && this.service.player.getPlaybackState() == Player.STATE_BUFFERING) {
            this.service.setPlaybackNotice("Buffering audio: preparo dati e rete.");
        }
        // The service's player may be null, in which case null is saved.
        this.service.saveNowPlaying(this.service.player == null ? null : this.service.player.getCurrentMediaItem());
        this.service.updateForegroundNotification();
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // Restarting the clock here is what lets the first-play log measure time from the track
        // change.
        this.service.activePlayRequestAtMs = SystemClock.elapsedRealtime();
        this.service.bufferingStartedAtMs = 0;
        this.service.firstPlayLogged = false;
        String title = "";
        if (mediaItem != null && mediaItem.mediaMetadata.title != null) {
            title = mediaItem.mediaMetadata.title.toString();
        }
        LorvalorSupport.appendDebugLog(this.service, "music_track_transition", StringConcat.builderWithInt(reason, "reason=", " mediaId=").append(mediaItem == null ? "" : mediaItem.mediaId).append(" title=").append(title).toString(), null);
        this.service.saveNowPlaying(mediaItem);
        this.service.warmTelegramAfterTransition(mediaItem, reason);
        this.service.updateForegroundNotification();
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        this.service.logPlaybackState(playbackState);
        // Negative positions are logged as 0, as is a missing player.
        LorvalorSupport.appendDebugLog(this.service, "music_player_state", new StringBuilder("state=").append(playbackState).append(" positionMs=").append(this.service.player == null ? 0L : Math.max(0L, this.service.player.getCurrentPosition())).append(" bufferedMs=").append(this.service.player == null ? 0L : Math.max(0L, this.service.player.getBufferedPosition())).toString(), null);
        this.service.saveNowPlaying(this.service.player == null ? null : this.service.player.getCurrentMediaItem());
        // Playback has finished, so the service clears now-playing and stops itself.
        if (playbackState == Player.STATE_ENDED) {
            this.service.clearNowPlaying();
            this.service.stopSelf();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        this.service.handlePlaybackError(playbackException);
    }
}
