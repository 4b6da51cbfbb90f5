/*
 * Plays Telegram-backed media either through ExoPlayer or, when compatibilityModeActive is set,
 * through a LibVLC MediaPlayer, and holds the retry, seek, progress and diagnostic helpers for
 * both engines. Every delayed action is posted on progressHandler, which runs on the main looper:
 * error retries, remote-seek commits, VLC seek checks and AVI seek recovery. A step seek passes
 * through a debounce, is clamped to the duration, may be adjusted for AVI, and is then sent to
 * seekVlcTo or player.seekTo before the matching controls are shown. Error handling allows up to
 * three transient-source retries with growing delays, or one generic retry, each resuming from the
 * position captured when the error arrived. The safe* helpers shorten titles, ids and URLs before
 * they go into log lines.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    /**
     * Seek id written into the heavy-seek log lines so those entries can be matched to one seek.
     */
    int activeSeekLogId;
    boolean aviCompatibilityMode;
    /**
     * Pending AVI recovery task on progressHandler; it is replaced each time recovery is
     * rescheduled.
     */
    private Runnable aviSeekRecoveryRunnable;
    /**
     * Chooses the longer 18 s recovery delay over the 12 s one once a recovery has been used.
     */
    private boolean aviSeekRecoveryUsed;
    /**
     * True routes seeks, chapter jumps and control bars to the VLC engine instead of ExoPlayer.
     */
    boolean compatibilityModeActive;
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    boolean ended;
    private View exoBottomBar;
    private Runnable hideVlcControlsRunnable;
    private long lastRemoteSeekCommandWallMs;
    long lastSeekTargetMs;
    /**
     * Wall-clock time of the last seek; 0 means no seek yet, and AVI recovery is only scheduled
     * within 35 s of it.
     */
    long lastSeekWallMs;
    private long lastTransientSourceErrorRetryMs;
    private long lastVlcSeekTargetMs;
    private long lastVlcSeekWallMs;
    private long mediaId;
    private ExoPlayer player;
    PlayerView playerView;
    /**
     * Stops a second cleanup thread from starting while one is flagged as running; volatile keeps
     * writes visible across threads.
     */
    private volatile boolean postPlaybackCleanupRunning;
    private Runnable remoteSeekCommitRunnable;
    private boolean remoteSeekPreviewActive;
    LibraryRepository repository;
    private boolean retriedAfterError;
    /**
     * Counts transient-source retries for the current playback; a fourth failure gives up.
     */
    private int transientSourceErrorRetryCount;
    private View vlcBottomBar;
    FrameLayout vlcControls;
    private boolean vlcControlsVisible;
    private MediaPlayer vlcPlayer;
    /**
     * Bound to the main looper, so every posted retry, commit and verification runs on the UI
     * thread.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>();
    String currentCastTitle = "";
    String currentCastMime = "";
    private String vlcActiveUrl = "";
    String currentBackendReason = "";
    /**
     * Step for D-pad seeks; it is raised to at least 5 seconds when used.
     */
    private int seekStepSeconds = 15;
    private String remoteSeekPreviewSource = "";

    /**
     * Returns true only when a retry was posted. Transient source errors get up to three attempts,
     * delayed 1500, 3000 and 4500 ms; any other error gets a single attempt after 900 ms, guarded
     * by retriedAfterError. Nothing is retried without a player or without either Telegram refs or
     * a stream URL.
     */
    final boolean retryPlaybackAfterError(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType,
            PlaybackException error) {
        ExoPlayer player = this.player;
        if (player == null) {
            return false;
        }
        // && binds tighter than ||, so this reads as "non-empty refs, or a non-empty stream URL".
        if (refs != null && !refs.isEmpty() || !TextUtils.isEmpty(streamUrl)) {
            boolean transientSourceError = isTransientSourcePlaybackError(error);
            long retryDelayMs;
            int retryAttempt;
            if (transientSourceError) {
                int retryCount = this.transientSourceErrorRetryCount;
                if (retryCount >= 3) {
                    LorvalorSupport.logWarnAndReport(this, "LORVALOR_PLAYER", "player_transient_source_retry_exhausted",
                            new StringBuilder("retries=").append(this.transientSourceErrorRetryCount)
                            .append(" maxRetries=3 error=").append(safe(error != null ? error.getMessage() : ""))
                            .append(" cause=").append(safe(throwableChainText(error))).toString(), error);
                    return false;
                }
                retryAttempt = retryCount + 1;
                this.transientSourceErrorRetryCount = retryAttempt;
                // Delay grows linearly with the attempt: attempt 2 waits 2 × 1500 = 3000 ms.
                retryDelayMs = retryAttempt * 1500L;
                lastTransientSourceErrorRetryMs = System.currentTimeMillis();
            } else {
                if (retriedAfterError) {
                    return false;
                }
                retriedAfterError = true;
                retryDelayMs = 900L;
                retryAttempt = 1;
            }
            // The retry always starts with the direct Telegram data-source flag cleared.
            if (currentPlaybackUsesDirectTelegramDataSource) {
                currentPlaybackUsesDirectTelegramDataSource = false;
            }
            // Position is captured now, before the delay, so the retry resumes where the error hit
            // and not where the player drifted; negative values become 0.
            long retryPositionMs = Math.max(0L, this.player.getCurrentPosition());
            DebugLog.append(this, "player_retry_scheduled",
                    new StringBuilder().append(playerStateLine(safe(error == null ? "" : error.getMessage())))
                    .append(" retryPositionMs=").append(retryPositionMs).append(" telegramRefs=")
                    .append(refs != null ? refs.size() : 0).append(" directDataSourceRetry=true transientSource=")
                    .append(transientSourceError).append(" retryAttempt=").append(retryAttempt).append(" retryDelayMs=")
                    .append(retryDelayMs).append(" streamUrl=").append(safeUrl(streamUrl)).toString(), null);
            LorvalorSupport.logWarnAndReport(this, "LORVALOR_PLAYER",
                    transientSourceError ? "player_transient_source_retry_scheduled" : "player_retry_scheduled",
                    new StringBuilder("positionMs=").append(retryPositionMs).append(" transientSource=")
                    .append(transientSourceError).append(" retryAttempt=").append(retryAttempt).append(" retryDelayMs=")
                    .append(retryDelayMs).append(" code=").append(safe(error == null ? "" : error.getErrorCodeName()))
                    .append(" cause=").append(safe(throwableChainText(error))).toString(), error);
            showOverlay(transientSourceError ? "Stream locale lento. Rigenero cache e ritento..."
                    : "Stream interrotto. Ritento dalla posizione corrente...");
            // Copied into a final local so the lambda can capture it.
            final int attempt = retryAttempt;
            progressHandler.postDelayed(() -> retryPlaybackFromPosition(refs, streamUrl, title, mimeType,
                    retryPositionMs, transientSourceError, attempt), retryDelayMs);
            return true;
        }
        return false;
    }

    /**
     * Acts only on ACTION_UP in ExoPlayer mode, and only when the tap missed both the overlay and
     * the panel. If the info panel is open, the tap only closes it and returns before the
     * controller bar is restored.
     */
    private void revealExoControllerFromActivityTouch(MotionEvent event, boolean overlayTouched, boolean panelTouched) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_UP && !compatibilityModeActive) {
            View playerView = this.playerView;
            if (playerView != null && playerView.getVisibility() == View.VISIBLE && !overlayTouched && !panelTouched) {
                if (isPlayerInfoPanelVisible()) {
                    hidePlayerInfoPanel(true, "touch_video_restore_controls");
                    return;
                }
                restoreExoControllerBarFromTouch();
            }
        }
    }

    /**
     * Reads the first 12 bytes of the URI to detect an AVI RIFF header. An empty or unparsable URI
     * gives RiffInfo.EMPTY; a stream that cannot be opened or a read error keeps the local length
     * but reports no AVI and a RIFF length of 0.
     */
    private RiffInfo riffInfo(String uriText) {
        if (TextUtils.isEmpty(uriText)) {
            return RiffInfo.EMPTY;
        }
        Uri uri;
        try {
            uri = Uri.parse(uriText);
        } catch (Exception e) {
            return RiffInfo.EMPTY;
        }
        long localLength = localUriLength(uri);
        try (InputStream stream = openUriForProbe(uri)) {
            if (stream == null) {
                return new RiffInfo(false, localLength, 0L);
            }
            // RIFF header: "RIFF", little-endian chunk size, form type "AVI "
            byte[] header = new byte[12];
            int filled = 0;
            // read may return fewer bytes than asked, so it loops until 12 bytes arrive or the
            // stream ends.
            while (filled < 12) {
                int read = stream.read(header, filled, 12 - filled);
                if (read < 0) {
                    break;
                }
                filled += read;
            }
            boolean avi = filled >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                    && header[8] == 'A' && header[9] == 'V' && header[10] == 'I' && header[11] == ' ';
            // The RIFF size excludes the 8-byte tag and size field, so the total file length is
            // size + 8: a chunk size of 1000 gives 1008. It is reported only when the header is
            // AVI.
            long riffChunkSize = filled >= 8 ? littleEndianUInt(header, 4) : 0L;
            return new RiffInfo(avi, localLength, avi ? riffChunkSize + 8L : 0L);
        } catch (Exception e) {
            return new RiffInfo(false, localLength, 0L);
        }
    }

    /**
     * Does nothing when no Telegram refs are loaded. The refs are copied so the background thread
     * works on a snapshot while the field can still change, and the worker gets the application
     * context.
     */
    private void runStreamingBenchmark(AlertDialog dialog) {
        ArrayList<ChatTarget2> currentCastRefs = this.currentCastRefs;
        if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
            showOverlay("Benchmark streaming in corso...");
            ArrayList<ChatTarget2> refs = new ArrayList<>(this.currentCastRefs);
            LorvalorSupport.logInfoAndReport(this, "LORVALOR_STREAM", "stream_benchmark_requested",
                    "title=" + safeTitle(currentCastTitle) + " parts=" + refs.size() + " mime=" + safe(currentCastMime));
            CandidatePick callback = new CandidatePick(this, dialog, 18, false);
            Context applicationContext = getApplicationContext();
            new Thread(new UiTaskRunnable(applicationContext, refs, callback), "lorvalor-streaming-benchmark").start();
        }
    }

    /**
     * Substitutes "-" for null or empty text so log fields never come out blank.
     */
    final String safe(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    /**
     * Returns "" when the URI is null or the resolver throws; otherwise it returns whatever
     * getType gives.
     */
    private String safeContentType(Uri uri) {
        String contentType = "";
        if (uri != null) {
            try {
                contentType = getContentResolver().getType(uri);
            } catch (Exception e) {
                // content type stays empty when the provider cannot answer
            }
        }
        return contentType;
    }

    private String safeFileId(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            return "-";
        }
        // Ids longer than 10 characters keep only their first 6: a 12-character id logs as its
        // first six plus "...". Ids of 10 or fewer are shown whole.
        return fileId.length() > 10 ? fileId.substring(0, 6) + "..." : fileId;
    }

    /**
     * Gives "-" when there is no intent, no extras, no such key, or a null value; any other value
     * is passed through String.valueOf.
     */
    private String safeIntentExtra(String key) {
        Bundle extras;
        if (getIntent() == null) {
            extras = null;
        } else {
            extras = getIntent().getExtras();
        }
        String value = "-";
        if (extras != null && extras.containsKey(key)) {
            Object extra = extras.get(key);
            if (extra != null) {
                value = String.valueOf(extra);
            }
        }
        return value;
    }

    private String safeTitle(String title) {
        return TextUtils.isEmpty(title) ? "questo media" : title;
    }

    /**
     * Keeps only the scheme and host and replaces the path and query with "/...", so tokens in the
     * path or query stay out of logs. A missing host prints as "unknown".
     */
    private String safeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "-";
        }
        Uri uri = Uri.parse(url);
        String host;
        if (uri == null) {
            host = "";
        } else {
            host = uri.getHost();
        }
        return uri.getScheme() + "://" + (TextUtils.isEmpty(host) ? "unknown" : host) + "/...";
    }

    /**
     * Records the media id and cleaned bot username in the settings preferences; apply() writes
     * asynchronously and any failure is ignored.
     */
    private void savePendingLibraryBotGate(String botUsername) {
        try {
            getSharedPreferences("lorvalor_tv_settings", 0).edit().putLong("pending_library_bot_media_id", mediaId)
                    .putString("pending_library_bot_username", cleanBotUsername(botUsername)).apply();
        } catch (Exception e) {
            // best effort
        }
    }

    /**
     * Saves only with a repository, an active engine and a positive media id. Non-forced saves are
     * skipped in the first 5 seconds.
     */
    final void saveProgress(boolean force) {
        if (repository != null && isPlaybackEngineActive() && mediaId > 0L) {
            long positionMs = Math.max(0L, currentPlaybackPositionMs());
            long durationMs = Math.max(0L, currentPlaybackDurationMs());
            if (!force && positionMs < 5000L) {
                return;
            }
            // When the duration is unknown (≤ 0) and the intent carried a resume position, that
            // position is saved as the duration: a duration of 0 with a resume of 120000 saves
            // 120000.
            long savedDurationMs = durationMs <= 0L && getIntent().hasExtra("resume_position_ms")
                    ? Math.max(durationMs, getIntent().getLongExtra("resume_position_ms", 0L)) : durationMs;
            try {
                repository.savePlaybackProgress(mediaId, positionMs, savedDurationMs, force);
            } catch (Exception e) {
                Log.w("LorvalorPlayer", "Progress save failed", e);
            }
        }
    }

    /**
     * Only in AVI mode, with a player, after a seek, and no more than 35 s after it. Any pending
     * recovery is cancelled first, so only one is ever queued.
     */
    final void scheduleAviSeekRecovery(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType) {
        if (aviCompatibilityMode && player != null && lastSeekWallMs > 0L) {
            if (System.currentTimeMillis() - lastSeekWallMs > 35000L) {
                return;
            }
            cancelAviSeekRecovery("reschedule");
            long delayMs;
            if (aviSeekRecoveryUsed) {
                delayMs = 18000L;
            } else {
                delayMs = 12000L;
            }
            DeferredPlayerTask task = new DeferredPlayerTask(this, refs, streamUrl, title, mimeType, 15);
            aviSeekRecoveryRunnable = task;
            progressHandler.postDelayed(task, delayMs);
            DebugLog.append(this, "player_avi_seek_recovery_scheduled",
                    playerStateLine("delayMs=" + delayMs) + " lastSeekTargetMs=" + lastSeekTargetMs + " alreadyRecovered="
                    + aviSeekRecoveryUsed, null);
        }
    }

    /**
     * Schedules nothing: for heavy Telegram sources outside AVI mode it only reports and logs that
     * recovery is disabled, together with the seek id, target and source size.
     */
    final void scheduleHeavySeekRecovery(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType) {
        if (!aviCompatibilityMode && player != null && lastSeekWallMs > 0L && isHeavyTelegramSource(refs)) {
            LorvalorSupport.logInfoAndReport(this, "LORVALOR_PLAYER", "player_heavy_seek_recovery_disabled",
                    "reason=exo_seek_forced_for_large_files seekId=" + activeSeekLogId + " targetMs=" + lastSeekTargetMs
                    + " sourceBytes=" + telegramRefsSize(refs) + " backend=" + safe(currentBackendReason));
            DebugLog.append(this, "player_heavy_seek_recovery_disabled",
                    playerStateLine("exo_seek_forced_for_large_files") + " seekId=" + activeSeekLogId + " targetMs="
                    + lastSeekTargetMs, null);
        }
    }

    private void schedulePostPlaybackStorageCleanup() {
        if (postPlaybackCleanupRunning) {
            return;
        }
        // The flag is set before the thread starts, so a second call made before the worker begins
        // still returns early.
        postPlaybackCleanupRunning = true;
        Context applicationContext = getApplicationContext();
        new Thread(new ActionRunnable2(this, applicationContext, 20), "lorvalor-player-storage-cleanup").start();
    }

    /**
     * Debounces commits: each call cancels the pending commit and posts a new one 220 ms later, so
     * a burst of key presses commits once, 220 ms after the last press. Nothing happens unless a
     * preview is active.
     */
    private void scheduleRemoteSeekPreviewCommit(String source) {
        if (!remoteSeekPreviewActive) {
            return;
        }
        Runnable remoteSeekCommitRunnable = this.remoteSeekCommitRunnable;
        if (remoteSeekCommitRunnable != null) {
            progressHandler.removeCallbacks(remoteSeekCommitRunnable);
        }
        // The commit source is taken by firstNonEmpty from the argument, the stored preview source
        // and "activity_dpad".
        String commitSource = firstNonEmpty(source, remoteSeekPreviewSource, "activity_dpad");
        PlayerTask2 commit = new PlayerTask2(1, commitSource, this);
        this.remoteSeekCommitRunnable = commit;
        progressHandler.postDelayed(commit, 220L);
    }

    /**
     * Checks the VLC position 1.8 s after the seek, comparing it with the target and the position
     * from before the seek.
     */
    private void scheduleVlcSeekVerification(long positionBeforeMs, long targetMs, long durationMs, String source) {
        progressHandler.postDelayed(() -> verifyVlcSeek(targetMs, positionBeforeMs, durationMs, source), 1800L);
    }

    /**
     * Takes no action while no engine is active or while the source is being debounced. Only
     * accepted commands refresh lastRemoteSeekCommandWallMs, so the 650 ms window counts from the
     * last seek that actually ran.
     */
    private void seekByConfiguredStep(int direction, String source) {
        if (!isPlaybackEngineActive()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (shouldDebounceRemoteSeek(source, now)) {
            DebugLog.append(this, "player_dpad_seek_skipped",
                    playerStateLine(source) + " direction=" + direction + " debounceMs=650", null);
            return;
        }
        lastRemoteSeekCommandWallMs = now;
        long durationMs = currentPlaybackDurationMs();
        long fromMs = Math.max(0L, currentPlaybackPositionMs());
        // Example: with a step of 15 s going back from 10000 ms, 10000 − 15000 = −5000, which is
        // clamped to 0.
        long targetMs = Math.max(0L, Math.max(5, seekStepSeconds) * 1000L * (direction < 0 ? -1L : 1L) + fromMs);
        // Clamped only when the duration is known: going forward from 3590000 with a duration of
        // 3600000 lands at 3600000, not 3605000.
        if (durationMs > 0L && durationMs != C.TIME_UNSET) {
            targetMs = Math.min(durationMs, targetMs);
        }
        if (aviCompatibilityMode) {
            targetMs = approximateAviSeekTarget(targetMs);
        }
        // The VLC path records the seek inside seekVlcTo; the ExoPlayer path records it here
        // before calling seekTo.
        if (compatibilityModeActive) {
            seekVlcTo(targetMs, source);
        } else if (player != null) {
            noteSeekRequested(targetMs, source);
            player.seekTo(targetMs);
        }
        PlayerView playerView = this.playerView;
        if (playerView != null && !compatibilityModeActive) {
            playerView.showController();
        } else if (compatibilityModeActive) {
            showVlcControlsTemporarily();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(playerStateLine(source));
        builder.append(" direction=");
        builder.append(direction);
        builder.append(" stepSeconds=");
        builder.append(seekStepSeconds);
        builder.append(" fromMs=");
        builder.append(fromMs);
        builder.append(" toMs=");
        builder.append(targetMs);
        builder.append(" avi=");
        DebugLog.append(this, "player_dpad_seek", builder.append(aviCompatibilityMode).toString(), null);
    }

    /**
     * Uses the ExoPlayer duration only and formats with Locale.US so the decimal mark is '.':
     * 30000 of 120000 gives "25.00". It returns "-" when the duration is unknown.
     */
    private String seekTargetPercent(long targetMs) {
        Player player = this.player;
        long durationMs;
        if (player == null) {
            durationMs = C.TIME_UNSET;
        } else {
            durationMs = player.getDuration();
        }
        if (durationMs > 0L && durationMs != C.TIME_UNSET) {
            return String.format(Locale.US, "%.2f", Double.valueOf(targetMs * 100.0 / durationMs));
        }
        return "-";
    }

    /**
     * Clamps the chapter start to the duration before seeking. If the VLC seek throws, an error
     * overlay is shown and the chapter overlay is skipped.
     */
    private void seekToChapter(Chapter chapter) {
        if (chapter != null && isPlaybackEngineActive()) {
            long durationMs = currentPlaybackDurationMs();
            long targetMs = clampSeekTarget(chapter.startMs, durationMs);
            MediaPlayer vlcPlayer;
            if (compatibilityModeActive && (vlcPlayer = this.vlcPlayer) != null) {
                try {
                    vlcPlayer.setTime(targetMs);
                    showVlcControlsTemporarily();
                } catch (Exception e) {
                    showOverlay("Seek capitolo non riuscito:\n" + safe(e.getMessage()));
                    return;
                }
            } else {
                Player player = this.player;
                if (player != null) {
                    player.seekTo(targetMs);
                    PlayerView playerView = this.playerView;
                    if (playerView != null) {
                        playerView.showController();
                    }
                }
            }
            showOverlay(chapter.title + "  \u00b7  " + formatClock(targetMs));
        }
    }

    /**
     * Clamps the target to 0 and the known duration, clears ended, and records the wall time and
     * target of this seek.
     */
    final void seekVlcTo(long requestedMs, String source) {
        if (vlcPlayer == null) {
            return;
        }
        long targetMs = Math.max(0L, requestedMs);
        long durationMs = currentPlaybackDurationMs();
        if (durationMs > 0L) {
            targetMs = Math.min(durationMs, targetMs);
        }
        ended = false;
        lastVlcSeekWallMs = System.currentTimeMillis();
        lastVlcSeekTargetMs = targetMs;
        noteSeekRequested(targetMs, source);
        // Position is read before the seek so the later check can tell whether playback actually
        // moved.
        long positionBeforeMs = Math.max(0L, currentPlaybackPositionMs());
        // The internal stream is primed for the target time before VLC is asked to seek.
        primeInternalStreamSeekForTime(targetMs, durationMs, source);
        try {
            // In LibVLC the second argument asks for a fast seek. The verification is scheduled
            // only if this call does not throw, and the controls are updated either way.
            vlcPlayer.setTime(targetMs, true);
            DebugLog.append(this, "player_vlc_seek",
                    "source=" + source + " targetMs=" + targetMs + " durationMs=" + durationMs + " url="
                    + safeUrl(vlcActiveUrl), null);
            scheduleVlcSeekVerification(positionBeforeMs, targetMs, durationMs, source);
        } catch (Exception e) {
            DebugLog.append(this, "player_vlc_seek_failed",
                    "source=" + source + " targetMs=" + targetMs + " error=" + safe(e.getMessage()), e);
        }
        updateVlcControls();
    }

    /**
     * Format.bitrate is in bits per second, so 8000000 gives 8.0 Mbps. The fallback is in
     * megabytes per second, and ×8 turns 1.5 MB/s into 12.0.
     */
    private double selectedBitrateMbps(Format format, double fallbackMegabytesPerSecond) {
        if (format != null) {
            int bitrate = format.bitrate;
            if (bitrate > 0) {
                return bitrate / 1E06;
            }
        }
        return fallbackMegabytesPerSecond * 8.0;
    }

    /**
     * Returns the first selected track of the given type across all groups, or null when there is
     * no player or no track is selected.
     */
    private Format selectedTrackFormat(int trackType) {
        Player player = this.player;
        if (player == null) {
            return null;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    /**
     * Looks up the ExoPlayer bottom bar lazily and caches it. With the info panel showing, only
     * the active engine's bar is hidden; the other stays visible.
     */
    final void setPlaybackControlBarsForInfo(boolean infoVisible) {
        if (this.exoBottomBar == null) {
            View playerView = this.playerView;
            if (playerView != null) {
                this.exoBottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            }
        }
        View exoBottomBar = this.exoBottomBar;
        if (exoBottomBar != null) {
            applyHandheldControllerLayoutForOrientation();
            this.exoBottomBar.setVisibility(infoVisible && !compatibilityModeActive ? View.GONE : View.VISIBLE);
        }
        View vlcBottomBar = this.vlcBottomBar;
        if (vlcBottomBar != null) {
            vlcBottomBar.setVisibility(infoVisible && compatibilityModeActive ? View.GONE : View.VISIBLE);
        }
    }

    final void setVlcControlsVisible(boolean vlcControlsVisible) {
        this.vlcControlsVisible = vlcControlsVisible;
        View vlcControls = this.vlcControls;
        if (vlcControls != null) {
            vlcControls.setVisibility(vlcControlsVisible ? View.VISIBLE : View.GONE);
        }
        // Hiding also cancels and clears the pending auto-hide task, so it cannot fire later.
        if (!vlcControlsVisible) {
            Runnable hideVlcControlsRunnable = this.hideVlcControlsRunnable;
            if (hideVlcControlsRunnable != null) {
                progressHandler.removeCallbacks(hideVlcControlsRunnable);
                this.hideVlcControlsRunnable = null;
            }
        }
    }

    /**
     * Newlines become spaces and null or empty text becomes "-". Text over the limit keeps
     * maxChars − 1 characters plus "...": with a limit of 10, 15 characters shrink to 9 plus
     * "...".
     */
    private String shortLine(String text, int maxChars) {
        String line = safe(text).replace('\n', ' ').trim();
        if (line.length() <= maxChars) {
            return line;
        }
        return line.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    /**
     * TDLIB is checked first and wins; MTPROTO or RAW maps to "Raw MTProto"; any other value
     * passes through, with "-" shown as "stream".
     */
    private String shortStreamMode(String mode) {
        String value = safe(mode);
        if (value.contains("TDLIB")) {
            return "TDLib";
        }
        if (!value.contains("MTPROTO") && !value.contains("RAW")) {
            return TextUtils.isEmpty(value) || "-".equals(value) ? "stream" : value;
        }
        return "Raw MTProto";
    }

    /**
     * Only D-pad, progress-bar and VLC-button seeks are debounced. With the last accepted command
     * at 1000 ms, a press at 1500 ms (500 < 650) is skipped.
     */
    private boolean shouldDebounceRemoteSeek(String source, long nowMs) {
        if (!"activity_dpad".equals(source) && !"progress_bar".equals(source) && !"vlc_button".equals(source)) {
            return false;
        }
        long lastRemoteSeekCommandWallMs = this.lastRemoteSeekCommandWallMs;
        return lastRemoteSeekCommandWallMs > 0L && nowMs - lastRemoteSeekCommandWallMs < 650L;
    }

    private boolean shouldDeferExoStartForTelegramCore(ArrayList<ChatTarget2> refs, long sourceBytes, String mimeType) {
        // 40 GiB and above always waits for the Telegram core
        if (sourceBytes >= 42949672960L) {
            return true;
        }
        // Below that size, the start also waits when a multi-part source is Matroska, judged by
        // the given MIME type or else the current cast MIME.
        return refs != null && refs.size() > 1 && isMatroskaValue(firstNonEmpty(mimeType, currentCastMime));
    }

    /**
     * Applies only to Matroska, judged by MIME, title or container, and only when mode is 2. Cue
     * seeking is then disabled if there are warnings or the source counts as large.
     */
    private boolean shouldDisableMatroskaCueSeeking(MatroskaInfo info) {
        if (info == null) {
            return false;
        }
        boolean modeTwo = info.mode == 2;
        // "Large" means a file size of at least 20000000000 bytes or a quality score of at least
        // 70: a 25000000000-byte file with a score of 40 counts as large.
        boolean largeSource = !(info.fileSize < 20000000000L && info.qualityScore < 70);
        if (!isMatroskaValue(currentCastMime) && !isMatroskaValue(currentCastTitle) && !isMatroskaValue(info.container)
                || !modeTwo) {
            return false;
        }
        return info.warningCount > 0 || largeSource;
    }
}
