/*
 * Android activity that plays media through ExoPlayer or, in compatibility mode, through LibVLC,
 * and keeps the header, info panel, diagnostics overlay and next-episode countdown in step with
 * playback. A prepared stream is taken from PendingRequestRegistry by token and checked against
 * the current mediaId. It is then adopted as the active internal stream and handed to ExoPlayer,
 * whose start may be deferred. The active handle and its metrics are shared state, always written
 * and read together under the activity's own lock. Periodic update methods read position, duration
 * and buffer through common helpers. Two main-looper handlers carry delayed work: progressHandler
 * runs the deferred start task and nextHandler runs the countdown tick.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlayerActivity extends Activity {
    private ExoPlayer player;
    PlayerView playerView;
    TextView overlay;
    private InfoPanel playerInfoPanel;
    private TextView playerTitle;
    private TextView playerFacts;
    private TextView playerFinishes;
    private long mediaId;
    /**
     * Holds a private copy of the refs passed to updateCurrentCastSource, so later changes to the
     * caller's list do not reach it; never null after that method runs.
     */
    private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>();
    String currentCastTitle = "";
    String currentCastMime = "";
    private String basePlayerFacts = "";
    /**
     * Set once the countdown begins, so updateNextEpisodeCountdown starts it only once per
     * episode.
     */
    private boolean nextCountdownStarted;
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    final Handler nextHandler = new Handler(Looper.getMainLooper());
    /**
     * Always removed from nextHandler before being posted again, so at most one pending tick
     * exists.
     */
    private final Runnable countdownTick = new PlayerTickRunnable(this, 1);

    /**
     * Replaced and cleared together with activeStreamMetrics inside synchronized(this), so readers
     * always see a matching pair.
     */
    private InternalStreamHandle activeInternalStreamHandle;
    private PlaybackInfo activeStreamMetrics;
    private TextView diagnosticsOverlay;
    private VLCVideoLayout vlcVideoLayout;
    FrameLayout vlcControls;
    private MediaPlayer vlcPlayer;
    int nextCountdown = 10;
    int nextCountdownTotal = 10;
    /**
     * Window before the end in which next-episode info is loaded and preloaded; it is wider than
     * the countdown window.
     */
    private int nextPreloadSeconds = 20;
    private int nextCountdownSeconds = 10;
    EpisodeInfo nextEpisode;
    TextView nextOverlay;
    View nextPanel;
    boolean nextCanceled;
    boolean nextStarted;

    boolean diagnosticsOverlayVisible;

    private boolean remoteSeekPreviewActive;
    boolean waitingForSeekFirstFrame;
    boolean compatibilityModeActive;
    /**
     * Guard state: Active means playback was paused to let the buffer grow; StartedMs and
     * LastReleaseMs drive the hold and cooldown timing.
     */
    boolean adaptiveRawCacheGuardActive;
    boolean adaptiveRawCacheGuardResuming;
    private long adaptiveRawCacheGuardStartedMs;
    long adaptiveRawCacheGuardLastReleaseMs;
    private int adaptiveRawCacheGuardCount;
    private long adaptiveRawCacheGuardLastLogMs;
    private boolean currentPlaybackUsesDirectTelegramDataSource;

    private Uri currentCastUri;

    /**
     * Sums ref sizes, skipping null entries and clamping negatives to zero; a null list gives 0.
     * Example: sizes 100, -5 and 200 give 300.
     */
    private long telegramRefsSize(ArrayList<ChatTarget2> refs) {
        if (refs == null) return 0L;
        long out = 0L;
        for (ChatTarget2 r : refs) if (r != null) out += Math.max(0L, r.size);
        return out;
    }

    /**
     * Builds "SimpleName message" for each link of the cause chain, separated by spaces; the depth
     * cap of 8 bounds the output even for long or looping chains.
     */
    private String throwableChainText(Throwable t) {
        if (t == null) return "";
        StringBuilder out = new StringBuilder();
        Throwable cur = t;
        int depth = 0;
        while (cur != null && depth < 8) {
            if (out.length() > 0) out.append(' ');
            out.append(cur.getClass().getSimpleName()).append(' ').append(safe(cur.getMessage()));
            cur = cur.getCause();
            depth++;
        }
        return out.toString();
    }

    private String titleFromUri(Uri uri) {
        if (uri == null) return "";
        try {
            // For content URIs the provider's display name is preferred; any query failure or
            // empty name falls through to the last path segment, then to "".
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) {
                            String name = c.getString(idx);
                            if (!TextUtils.isEmpty(name)) return name;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String path = uri.getLastPathSegment();
        return path != null ? path : "";
    }

    private void toastOverlay(String text) {
        if (overlay == null) return;
        overlay.setText(text);
        overlay.setVisibility(View.VISIBLE);
        // The delayed command runs 1400 ms later on the overlay's own queue.
        overlay.postDelayed(new PlayerCommand(this, 11), 1400L);
    }

    private void toggleDiagnosticsOverlay() {
        // The flag flips even when the view is missing, so the requested state survives until the
        // view exists.
        diagnosticsOverlayVisible = !diagnosticsOverlayVisible;
        if (diagnosticsOverlay == null) return;
        diagnosticsOverlay.setVisibility(diagnosticsOverlayVisible ? View.VISIBLE : View.GONE);
        if (diagnosticsOverlayVisible) {
            diagnosticsOverlay.bringToFront();
            updateDiagnosticsOverlay();
        }
        LorvalorSupport.appendDebugLog(this, "player_diagnostics_overlay", playerStateLine(diagnosticsOverlayVisible ? "visible" : "hidden"), null);
    }

    private void togglePlayerInfoPanel(String reason) {
        if (playerInfoPanel == null) return;
        // The panel is shown whenever the info bar is absent or not visible, and hidden only when
        // it is visible.
        boolean shouldHide = playerInfoPanel.infoBar != null && playerInfoPanel.infoBar.getVisibility() == View.VISIBLE;
        if (shouldHide) playerInfoPanel.hideInfo(reason, true);
        else playerInfoPanel.showInfo(reason, true);
    }

    private void toggleVlcControlsVisibility() {
        // Does nothing outside compatibility mode, since the LibVLC controls are unused then.
        if (!compatibilityModeActive || vlcControls == null) return;
        if (vlcControls.getVisibility() == View.VISIBLE) setVlcControlsVisible(false);
        else showVlcControlsTemporarily();
    }

    private void toggleVlcPlayPause() {
        if (vlcPlayer == null) return;
        try {
            if (vlcPlayer.isPlaying()) vlcPlayer.pause();
            else vlcPlayer.play();
            updateVlcControls();
            updateKeepScreenOn();
        } catch (Exception e) {
            showOverlay("Controllo LibVLC non riuscito:\n" + safe(e.getMessage()));
        }
    }

    /**
     * Joins the codec label with type-specific details using two spaces. Example: a video format
     * at 23.976 fps adds "23.98 fps"; audio adds channels, sample rate and language when present.
     * Other track types get only the codec.
     */
    private String trackCodecLabel(Format format, int fallback) {
        if (format == null) return "-";
        ArrayList<String> parts = new ArrayList<>();
        String codec = codecName(format, fallback);
        parts.add(codec);
        if (fallback == C.TRACK_TYPE_VIDEO) {
            if (format.frameRate > 0f) parts.add(String.format(Locale.ROOT, "%.2f fps", format.frameRate));
        } else if (fallback == C.TRACK_TYPE_AUDIO) {
            if (format.channelCount > 0) parts.add(format.channelCount + "ch");
            if (format.sampleRate > 0) parts.add(format.sampleRate + "Hz");
            if (!TextUtils.isEmpty(format.language)) parts.add(format.language);
        }
        return TextUtils.join("  ", parts);
    }

    private boolean tryOpenPreparedTelegramCoreStream(String token, String backend, String playMethod, long resumePositionMs, int generation, String expectedMimeType) {
        // Returns false without touching current playback when the token is empty, has no pending
        // entry, or belongs to another media id.
        if (TextUtils.isEmpty(token)) return false;
        TimedEntry item = PendingRequestRegistry.take(token);
        if (item == null) {
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_prepared_stream_miss", "generation=" + generation + " token=" + safe(token) + " mediaId=" + mediaId);
            return false;
        }
        InternalStreamHandle handle = item.entry;
        // A prepared entry for a different mediaId is released here, because nothing else would
        // adopt it.
        if (item.time != mediaId) {
            CandidatePick.getInstance(this).releaseStream(handle);
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_prepared_stream_mismatch", "generation=" + generation + " expectedMediaId=" + mediaId + " actualMediaId=" + item.time + " token=" + safe(token), null);
            return false;
        }
        try {
            // The old stream is stopped before the new handle is published, so two internal
            // streams are never active at once.
            stopActiveInternalStream();
            synchronized (this) {
                activeInternalStreamHandle = handle;
                activeStreamMetrics = handle.metrics;
            }
            refreshPlayerFactsText();
            // MIME preference: the handle's own type, then the caller's expected type, then the
            // value already held.
            currentCastMime = firstNonEmpty(handle.mimeType, expectedMimeType, currentCastMime);
            Uri uri = Uri.parse(handle.url);
            MediaItem mediaItem = buildPlaybackMediaItem(uri, playMethod, backend);
            player.setMediaItem(mediaItem);
            // Long.MIN_VALUE means no explicit position: fall back to the intent's resume position.
            long requestedResume = resumePositionMs == Long.MIN_VALUE
                    ? Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L))
                    : Math.max(0L, resumePositionMs);
            // When deferring, playWhenReady is cleared before prepare so ExoPlayer buffers without
            // starting; DeferredStartTask later receives the same generation and handle.
            boolean deferForTelegramCore = shouldDeferExoStartForTelegramCore(null, handle.length, handle.mimeType);
            if (deferForTelegramCore) player.setPlayWhenReady(false);
            player.prepare();
            // The resume actually used may differ from the requested one, and a result of 0 means
            // no seek; both values are logged.
            long initialResume = playableInitialResumeMs(requestedResume, "local_http_prepared_start", handle.length, handle.mimeType);
            if (initialResume > 0L) player.seekTo(initialResume);
            if (deferForTelegramCore) {
                long deferredStartDelayMs = telegramCoreDeferredStartDelayMs(null, handle.length);
                progressHandler.postDelayed(new DeferredStartTask(this, generation, deferredStartDelayMs, handle), deferredStartDelayMs);
            } else {
                player.play();
            }
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_local_http_adopted", "generation=" + generation + " token=" + handle.token + " length=" + handle.length + " mime=" + handle.mimeType + " resumeMs=" + initialResume + " requestedResumeMs=" + requestedResume + " deferredStart=" + deferForTelegramCore);
            return true;
        } catch (Exception e) {
            CandidatePick.getInstance(this).releaseStream(handle);
            synchronized (this) {
                // Only clears the shared fields if they still point at this handle, so a newer
                // stream adopted meanwhile is left alone.
                if (activeInternalStreamHandle == handle) {
                    activeInternalStreamHandle = null;
                    activeStreamMetrics = null;
                }
            }
            refreshPlayerFactsText();
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_prepared_stream_start_failed", "generation=" + generation + " token=" + safe(token) + " error=" + safe(e.getMessage()), e);
            showOverlay("Errore avvio stream preparato:\n" + safe(e.getMessage()));
            return false;
        }
    }

    // Pauses raw MTProto playback of large, high-bitrate files while the download rate lags,
    // and resumes once enough buffer has built up.
    final void updateAdaptiveRawCacheGuard() {
        // The guard only applies to ExoPlayer reading through the internal stream, not to LibVLC
        // or the direct Telegram data source; any held pause is reset there.
        if (compatibilityModeActive || currentPlaybackUsesDirectTelegramDataSource || player == null) {
            resetAdaptiveRawCacheGuard("not_exo_raw");
            return;
        }
        PlaybackInfo m;
        synchronized (this) {
            m = activeStreamMetrics;
        }
        long duration = currentPlaybackDurationMs();
        if (duration == C.TIME_UNSET || duration <= 0L || m == null || !isRawMtprotoMetrics(m)) {
            resetAdaptiveRawCacheGuard("not_ready");
            return;
        }
        long size = m.getSizeBytes();
        double required = requiredStreamMBps(m, duration);
        double avg = m.getRatio();
        long pos = currentPlaybackPositionMs();
        // Effective buffer is the larger of ExoPlayer's lead and the cache lead. Example: exo
        // 10000 ms and cache 30000 ms give 30000 ms.
        long exoBufferMs = Math.max(0L, currentBufferedPositionMs() - pos);
        long cacheLeadMs = cacheLeadMs(m, required);
        long bufferMs = Math.max(exoBufferMs, cacheLeadMs);
        // Risk needs all of: at least 21474836480 bytes, at least 8 MB/s required, and an average
        // above 0.2 but under 90% of required. Example: required 10, average 8.5 is below 9, so
        // risk holds.
        boolean risk = size >= 21474836480L
                && required >= 8.0
                && avg > 0.2
                && avg < 0.9 * required
                && player.getPlaybackState() != Player.STATE_ENDED;
        long now = System.currentTimeMillis();
        if (!risk) {
            // Once risk clears, an active guard is finished but playback is not resumed (last
            // argument false).
            if (adaptiveRawCacheGuardActive) {
                finishAdaptiveRawCacheGuard("no_longer_needed", bufferMs, required, avg, false);
            }
            return;
        }
        if (adaptiveRawCacheGuardActive) {
            long heldMs = Math.max(0L, now - adaptiveRawCacheGuardStartedMs);
            // Resume when 55 s are buffered after at least 20 s of holding, or after 150 s once 25
            // s are buffered (the min is 25000). Example: held 160000 ms with 30000 ms buffered
            // resumes as max_hold_reached.
            boolean ready = bufferMs >= 55000L && heldMs >= 20000L;
            boolean forceResume = heldMs >= 150000L && bufferMs >= Math.min(55000L, 25000L);
            if (ready || forceResume) {
                finishAdaptiveRawCacheGuard(ready ? "target_buffer_ready" : "max_hold_reached", bufferMs, required, avg, true);
                return;
            }
            showAdaptiveRawCacheGuardOverlay(bufferMs, required, avg);
            // Tick logs are throttled to one per 5 s; the start resets the last-log time to 0, so
            // the first tick always logs.
            if (now - adaptiveRawCacheGuardLastLogMs >= 5000L) {
                adaptiveRawCacheGuardLastLogMs = now;
                MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_adaptive_cache_guard_tick", "bufferMs=" + bufferMs + " exoBufferMs=" + exoBufferMs + " cacheLeadMs=" + cacheLeadMs + " targetBufferMs=55000 heldMs=" + heldMs + " requiredMBps=" + fmt2(required) + " avgMBps=" + fmt2(avg) + " downloadedBytes=" + m.getPositionMs() + " servedBytes=" + m.getStartMs() + " activeConnections=" + m.getIndex() + " connectionLimit=" + m.getRank());
            }
            return;
        }
        // A new pause starts only during real playback with no seek in flight, at least 45 s after
        // the last release, and with 25 s or less buffered.
        if (!player.isPlaying() || remoteSeekPreviewActive || waitingForSeekFirstFrame) return;
        if (now - adaptiveRawCacheGuardLastReleaseMs < 45000L) return;
        if (bufferMs > 25000L) return;
        adaptiveRawCacheGuardActive = true;
        adaptiveRawCacheGuardResuming = false;
        adaptiveRawCacheGuardStartedMs = now;
        adaptiveRawCacheGuardLastLogMs = 0L;
        adaptiveRawCacheGuardCount++;
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_adaptive_cache_guard_start", "count=" + adaptiveRawCacheGuardCount + " bufferMs=" + bufferMs + " exoBufferMs=" + exoBufferMs + " cacheLeadMs=" + cacheLeadMs + " startBufferMs=25000 targetBufferMs=55000 requiredMBps=" + fmt2(required) + " avgMBps=" + fmt2(avg) + " totalBytes=" + size + " downloadedBytes=" + m.getPositionMs() + " servedBytes=" + m.getStartMs() + " activeConnections=" + m.getIndex() + " connectionLimit=" + m.getRank());
        player.pause();
        showAdaptiveRawCacheGuardOverlay(bufferMs, required, avg);
    }

    private void updateCurrentCastSource(ArrayList<ChatTarget2> refs, String backend, String mediaTitle, String mimeType) {
        currentCastRefs = refs == null ? new ArrayList<>() : new ArrayList<>(refs);
        currentCastTitle = safeTitle(mediaTitle);
        // MIME preference: the explicit type, then one derived from the refs, then one derived
        // from the backend URI when it is non-empty.
        currentCastMime = firstNonEmpty(mimeType, mimeFromRefs(currentCastRefs), mimeFromUri(TextUtils.isEmpty(backend) ? null : Uri.parse(backend)));
        currentCastUri = !TextUtils.isEmpty(backend) ? Uri.parse(backend) : null;
    }

    final void updateDiagnosticsOverlay() {
        if (!diagnosticsOverlayVisible || diagnosticsOverlay == null) return;
        diagnosticsOverlay.setText(buildDiagnosticsOverlayText());
    }

    private void updateFrameChildLayout(View view, int width, int height, int gravity, int left, int top, int right, int bottom) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        FrameLayout.LayoutParams flp;
        if (lp instanceof FrameLayout.LayoutParams) {
            flp = (FrameLayout.LayoutParams) lp;
            flp.width = width;
            // Existing params keep their height unless the new one is positive, WRAP_CONTENT or
            // MATCH_PARENT; for example 0 leaves it unchanged. New params take the height as
            // given.
            if (height > 0 || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT) flp.height = height;
            flp.gravity = gravity;
        } else {
            flp = new FrameLayout.LayoutParams(width, height, gravity);
        }
        // Margins are always applied, and setLayoutParams is called so the view lays out again.
        flp.setMargins(left, top, right, bottom);
        view.setLayoutParams(flp);
    }

    final void updateKeepScreenOn() {
        if (!isPlaybackEngineActive()) {
            clearKeepScreenOn();
            return;
        }
        boolean shouldKeepAwake;
        // In compatibility mode the LibVLC playing state decides. For ExoPlayer, buffering while
        // play is requested still keeps the screen on, and idle or ended releases it.
        if (compatibilityModeActive) {
            shouldKeepAwake = isCurrentPlaybackPlaying();
        } else {
            int state = player.getPlaybackState();
            shouldKeepAwake = player.getPlayWhenReady() && state != Player.STATE_IDLE && state != Player.STATE_ENDED;
        }
        if (shouldKeepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (playerView != null) playerView.setKeepScreenOn(true);
            if (vlcVideoLayout != null) vlcVideoLayout.setKeepScreenOn(true);
        } else {
            clearKeepScreenOn();
        }
    }

    final void updateNextEpisodeCountdown() {
        if (!isPlaybackEngineActive() || nextCanceled || nextStarted) return;
        if (nextOverlay == null || nextPanel == null) bindNextEpisodePanel();
        long duration = currentPlaybackDurationMs();
        long pos = currentPlaybackPositionMs();
        if (duration <= 0 || pos <= 0) return;
        long remaining = duration - pos;
        // Both loads run inside the preload window; they are separate calls, so each keeps its own
        // "if needed" check.
        if (remaining > 0 && remaining <= nextPreloadSeconds * 1000L) loadNextEpisodeInfoIfNeeded();
        if (remaining > 0 && remaining <= nextPreloadSeconds * 1000L) preloadNextEpisodeIfNeeded();
        if (nextEpisode == null || remaining <= 0 || remaining > nextCountdownSeconds * 1000L || nextCountdownStarted) return;
        nextCountdownStarted = true;
        // Countdown length is the remaining whole seconds rounded up, between 1 and
        // nextCountdownSeconds. Example: 7300 ms left gives 8; 200 ms gives 1; 15000 ms never
        // reaches here with the default 10.
        nextCountdown = Math.min(nextCountdownSeconds, Math.max(1, (int) Math.ceil(remaining / 1000.0)));
        nextCountdownTotal = nextCountdown;
        Log.i("LorvalorPlayer", "Countdown prossimo episodio: " + nextEpisode.displayTitle() + " remaining=" + remaining + "ms countdown=" + nextCountdown + "s");
        if (playerView != null) playerView.hideController();
        // Clearing pending ticks before posting keeps a single countdown running.
        nextHandler.removeCallbacks(countdownTick);
        nextHandler.post(countdownTick);
    }

    private void updatePlayerHeader(String title, String facts) {
        if (playerTitle == null || playerFacts == null) bindControllerButtons();
        if (playerTitle != null) playerTitle.setText(safeTitle(title));
        // Facts that read "-" after safe() are stored as empty, so the header shows no facts
        // instead of a dash.
        basePlayerFacts = safe(facts).equals("-") ? "" : facts;
        refreshPlayerFactsText();
    }

    final void updatePlayerHeaderProgress() {
        if (!isPlaybackEngineActive()) return;
        if (playerFinishes == null) bindControllerButtons();
        long duration = currentPlaybackDurationMs();
        long pos = currentPlaybackPositionMs();
        // The end time is the current clock plus the remaining time, in the device locale.
        // Example: 50 minutes left at 21:10 shows "Finisce 22:00". Unknown or zero duration leaves
        // the previous text.
        if (playerFinishes != null && duration > 0 && pos >= 0) {
            long remaining = Math.max(0, duration - pos);
            String endAt = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() + remaining));
            playerFinishes.setText("Finisce " + endAt);
        }
        refreshPlayerFactsText();
    }
}
