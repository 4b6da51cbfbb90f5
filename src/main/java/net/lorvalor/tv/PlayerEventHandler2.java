/*
 * Player listener for one playback item that routes Media3 events back into PlayerActivity. Each
 * event refreshes the keep-screen-on state and writes debug or report logs, then drives the
 * activity's overlay, progress ticking, seek recovery and next-episode logic. The episode list and
 * the series, chat and file ids captured at construction are handed to the recovery and failure
 * handlers. Errors pass through a chain of recovery attempts that stops at the first one returning
 * true, and otherwise ends in the final failure handler. Every piece of state it reads or changes
 * lives on the activity.
 */
package net.lorvalor.tv;

import android.util.Log;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import java.util.ArrayList;

public final class PlayerEventHandler2 implements Player.Listener {
    public final PlayerActivity activity;

    public final ArrayList episodes;
    public final String seriesId;
    public final String chatId;
    public final String fileId;

    public PlayerEventHandler2(PlayerActivity activity, ArrayList episodes, String seriesId, String chatId, String fileId) {
        this.activity = activity;
        this.episodes = episodes;
        this.seriesId = seriesId;
        this.chatId = chatId;
        this.fileId = fileId;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        activity.updateKeepScreenOn();
        LorvalorSupport.appendDebugLog(activity, "player_is_playing", activity.playerStateLine(String.valueOf(isPlaying)), null);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        activity.updateKeepScreenOn();
        LorvalorSupport.appendDebugLog(activity, "player_play_when_ready", activity.playerStateLine("ready=" + playWhenReady + " reason=" + reason), null);
        // The guard is lifted only by an explicit user play request, and not while the activity is
        // itself resuming from the guard; the release time is recorded.
        if (activity.adaptiveRawCacheGuardActive && playWhenReady && !activity.adaptiveRawCacheGuardResuming && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            activity.adaptiveRawCacheGuardActive = false;
            activity.adaptiveRawCacheGuardLastReleaseMs = System.currentTimeMillis();
            MediaDatabaseUtils.logInfoAndReport(activity, "LORVALOR_PLAYER", "player_adaptive_cache_guard_user_override", activity.playerStateLine("reason=user_play"));
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        activity.updateKeepScreenOn();
        LorvalorSupport.appendDebugLog(activity, "player_state", activity.playerStateLine(activity.stateName(state)), null);
        MediaDatabaseUtils.logInfoAndReport(activity, "LORVALOR_PLAYER", "player_state", activity.playerStateLine(activity.stateName(state)) + " stalls=" + (state == Player.STATE_BUFFERING ? "buffering" : "-"));
        activity.updateDiagnosticsOverlay();
        if (state == Player.STATE_READY) {
            activity.logExoTimelineState("READY");
            activity.logSeekState("READY");
            if (activity.isHandheldPlayerSurface()) {
                activity.playerView.showController();
            }
            activity.cancelAviSeekRecovery("ready");
            activity.cancelHeavySeekRecovery("ready");
            // While the adaptive cache guard is active the overlay stays up, so reaching READY
            // does not hide it.
            if (!activity.adaptiveRawCacheGuardActive) activity.overlay.setVisibility(View.GONE);
            activity.updatePlayerHeaderProgress();
            activity.refreshPlayerChapters();
            // Removing the tick before posting it keeps a single pending progress tick, so
            // repeated READY events do not stack timers; the first tick comes one second later.
            activity.progressHandler.removeCallbacks(activity.progressTick);
            activity.progressHandler.postDelayed(activity.progressTick, 1000);
            activity.loadNextEpisodeInfoIfNeeded();
            activity.loadPreviousEpisodeInfoIfNeeded();
        } else if (state == Player.STATE_BUFFERING) {
            activity.logExoTimelineState("BUFFERING");
            activity.logSeekState("BUFFERING");
            if (!activity.adaptiveRawCacheGuardActive) activity.showOverlay("Buffering...");
            // Each BUFFERING schedules both seek recoveries with this item's ids; the READY and
            // ENDED branches call the matching cancel methods.
            activity.scheduleAviSeekRecovery(episodes, seriesId, chatId, fileId);
            activity.scheduleHeavySeekRecovery(episodes, seriesId, chatId, fileId);
        } else if (state == Player.STATE_ENDED) {
            activity.cancelAviSeekRecovery("ended");
            activity.cancelHeavySeekRecovery("ended");
            activity.ended = true;
            activity.updateKeepScreenOn();
            activity.saveProgress(true);
            // Auto-advance happens only when the user has not cancelled it, a next episode is
            // known and it has not already started. Otherwise the next episode's info is loaded
            // (unless cancelled) and a completion message is shown.
            if (!activity.nextCanceled && activity.nextEpisode != null && !activity.nextStarted) activity.startNextEpisode();
            else {
                if (!activity.nextCanceled) activity.loadNextEpisodeInfoIfNeeded();
                activity.showOverlay("Riproduzione completata.");
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        String detail = activity.playerErrorDetail(error, episodes, seriesId, chatId);
        Log.w("LorvalorPlayer", "Player error " + detail, error);
        LorvalorSupport.appendDebugLog(activity, "player_error", detail, error);
        MediaDatabaseUtils.logWarnAndReport(activity, "LORVALOR_PLAYER", "player_error", detail, error);
        activity.updateKeepScreenOn();
        // Order matters: login recovery, the heavy MKV intro retry and the general retry each
        // return true when they take over, and the later steps then never run.
        if (activity.requestTelegramLoginRecovery(chatId, error, false, episodes)) return;
        if (activity.retryHeavyMkvIntroAfterError(episodes, seriesId, chatId, fileId, error)) return;
        if (activity.retryPlaybackAfterError(episodes, seriesId, chatId, fileId, error)) return;
        // If the library-bot path applies but the bot name is empty, a fallback has already
        // started or there are no episodes, control falls through to the final failure handler
        // without the skipped log.
        if (activity.shouldUseLibraryBotAfterPlaybackError(error, episodes)) {
            MediaMeta library = activity.resolveLibraryBotAccess(episodes);
            if (!library.botUsername.isEmpty() && !activity.botFallbackStarted && !episodes.isEmpty()) {
                activity.showLibraryBotRequiredDialog(library, episodes, chatId, fileId, null, error);
                return;
            }
        } else if (!episodes.isEmpty()) {
            MediaDatabaseUtils.logInfoAndReport(activity, "LORVALOR_PLAYER", "player_library_bot_skipped", "reason=playback_error_not_access backend=" + activity.safe(activity.currentBackendReason) + " tdlibUnsafeParts=" + activity.currentBackendTdlibUnsafeParts + " error=" + activity.safe(error == null ? "" : error.getMessage()));
        }
        activity.handleFinalPlaybackFailure(error, episodes, seriesId, chatId, fileId);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // A missing position is logged as -1.
        long oldMs = oldPosition == null ? -1L : oldPosition.positionMs;
        long newMs = newPosition == null ? -1L : newPosition.positionMs;
        // Only seek-caused jumps are reported as seek requests, using the new position as the
        // target.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) activity.noteSeekRequested(newMs, "position_discontinuity");
        LorvalorSupport.appendDebugLog(activity, "player_position_discontinuity",
                activity.playerStateLine("reason=" + reason) + " oldMs=" + oldMs + " newMs=" + newMs + " avi=" + activity.aviCompatibilityMode, null);
    }

    @Override
    public void onRenderedFirstFrame() {
        // Logs first-frame timing once per seek. It needs an active seek id and the waiting flag,
        // and the flag is cleared right away so later frames are ignored.
        if (activity.activeSeekLogId <= 0 || !activity.waitingForSeekFirstFrame) return;
        activity.waitingForSeekFirstFrame = false;
        // Example: a seek stamped at 10,000 ms and a frame at 10,450 ms gives 450; with no stamp
        // the result is -1.
        long elapsedMs = activity.lastSeekWallMs <= 0 ? -1L : System.currentTimeMillis() - activity.lastSeekWallMs;
        LorvalorSupport.appendDebugLog(activity, "player_seek_first_frame",
                activity.playerStateLine("seekId=" + activity.activeSeekLogId) + " requestedMs=" + activity.lastSeekTargetMs + " elapsedMs=" + elapsedMs + " avi=" + activity.aviCompatibilityMode + " mime=" + activity.safe(activity.currentCastMime), null);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        activity.logExoTimelineState("TIMELINE reason=" + reason);
    }
}
