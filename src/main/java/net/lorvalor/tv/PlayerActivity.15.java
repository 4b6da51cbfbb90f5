/*
 * Plays one media item taken from the activity's intent, either a direct stream URL or a list of
 * Telegram file refs, through ExoPlayer or through LibVLC as an internal compatibility mode.
 * startPlayback reads the extras and resets per-playback recovery and backend state. It can then
 * hand off to another mode, or to LibVLC for heavy TDLib sources; otherwise it builds an ExoPlayer
 * tuned by device profile, source size and the chosen streaming backend, and opens the source.
 * switchToLibVlcCompatibility and switchBackToExoPlayer move between engines and carry the
 * playback position across; compatibilityModeActive records which engine is live. All posted work
 * goes through progressHandler on the main looper.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlayerActivity extends Activity {

    PlayerView playerView;
    FrameLayout vlcControls;
    private ExoPlayer player;
    /**
     * Read by startPlayback: when true, the incoming currentCastMime is kept as the cast MIME and
     * loadPlayerMediaHeader is skipped.
     */
    private boolean externalOpenIntent;
    boolean aviCompatibilityMode;
    private boolean aviSeekRecoveryUsed;
    private boolean heavySeekRecoveryUsed;
    private boolean heavySeekRecoverySuppressedLogged;
    /**
     * Reset to false at every startPlayback so a seek wait from an earlier source cannot carry
     * over.
     */
    boolean waitingForSeekFirstFrame;
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    private boolean directTelegramDataSourceFailedOnce;
    private boolean heavyMkvIntroRetryUsed;
    boolean compatibilityModeActive;
    private boolean retriedAfterError;
    /**
     * Retry budget for transient source errors; startPlayback zeroes it together with its
     * timestamp, so each new source gets a fresh budget.
     */
    private int transientSourceErrorRetryCount;
    private long lastTransientSourceErrorRetryMs;
    /**
     * Both this handle and activeStreamMetrics are swapped out under the activity's monitor in
     * stopActiveInternalStream, so only one caller ever receives a given handle to close.
     */
    private InternalStreamHandle activeInternalStreamHandle;
    private PlaybackInfo activeStreamMetrics;
    private LibVLC libVlc;
    private MediaPlayer vlcPlayer;
    private VLCVideoLayout vlcVideoLayout;
    /**
     * Empty when no LibVLC media is loaded; startLibVlcWithUrl sets it and switchBackToExoPlayer
     * clears it.
     */
    private String vlcActiveUrl = "";
    /**
     * Set once in startNextEpisode before anything else, so later triggers in the same activity do
     * not launch the next episode twice.
     */
    boolean nextStarted;
    MediaEntry nextEpisode;
    /**
     * Bound to the main looper, so the progress tick and delayed player commands run on the UI
     * thread where both players and their views are touched.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as ExoPlayer's seek back and forward increment: 15 becomes 15 * 1000 = 15000 ms per
     * step.
     */
    private int seekStepSeconds = 15;
    int activeSeekLogId;
    private ArrayList<FileRef> currentCastRefs = new ArrayList<>();
    String currentCastTitle = "";
    String currentCastMime = "";
    private Uri currentCastUri;
    String currentBackendReason = "";
    private int currentBackendRawReadyParts;
    private int currentBackendParts;
    int currentBackendTdlibUnsafeParts;
    private int currentBackendRequiredMbps;
    /**
     * The VLC timing fields below are zeroed on every LibVLC start and on every switch between
     * engines, so stale seek or end timestamps never affect a new session.
     */
    private long lastVlcFalseEndWallMs;
    private long vlcRequestedStartMs;
    private boolean vlcPreparedSeekDone;
    private long lastVlcSeekWallMs;
    private long lastVlcSeekTargetMs;
    long lastSeekWallMs;
    long lastSeekTargetMs;
    private long lastRemoteSeekCommandWallMs;

    /**
     * Reposted on the handler; callers remove any pending instance before posting so only one tick
     * chain runs.
     */
    final Runnable progressTick = new PlayerTickRunnable(this, 0);

    /**
     * With a non-empty ref list the size is the sum of each ref's sequenceId clamped at zero,
     * where null refs add nothing; for example values 100, -5 and a null give 100. With null or
     * empty refs it falls back to riffInfo(streamUrl).sizeBytes.
     */
    private long sourceSize(ArrayList<FileRef> refs, String streamUrl) {
        if (refs != null && !refs.isEmpty()) {
            long total = 0L;
            for (FileRef ref : refs) total += ref == null ? 0L : Math.max(0L, ref.sequenceId);
            return total;
        }
        return riffInfo(streamUrl).sizeBytes;
    }

    /**
     * An empty URL only shows an overlay and leaves all state untouched. Otherwise any previous
     * VLC player is released first, so a single MediaPlayer is attached to vlcVideoLayout at a
     * time.
     */
    private void startLibVlcWithUrl(String mediaUrl, long startMs, String reason) {
        if (TextUtils.isEmpty(mediaUrl)) {
            showOverlay("URL compatibilita' mancante.");
            return;
        }
        try {
            releaseLibVlcPlayerOnly();
            // libVlc must exist before the Media and MediaPlayer below are created from it.
            ensureLibVlc();
            vlcActiveUrl = mediaUrl;
            // Negative start positions are clamped to 0, and the seek bookkeeping is cleared for
            // the new media.
            vlcRequestedStartMs = Math.max(0L, startMs);
            vlcPreparedSeekDone = false;
            lastVlcSeekWallMs = 0L;
            lastVlcSeekTargetMs = 0L;
            lastVlcFalseEndWallMs = 0L;
            Media media = new Media(libVlc, Uri.parse(mediaUrl));
            // Hardware decoding is requested but not forced; the options that follow set caching
            // windows in milliseconds, HTTP reconnect and frame dropping for slow decoders.
            media.setHWDecoderEnabled(true, false);
            media.addOption(":network-caching=3500");
            media.addOption(":file-caching=2500");
            media.addOption(":live-caching=3500");
            media.addOption(":http-reconnect");
            media.addOption(":avcodec-fast");
            media.addOption(":drop-late-frames");
            media.addOption(":skip-frames");

            vlcPlayer = new MediaPlayer(libVlc);
            vlcPlayer.setEventListener(new PlayerEventHandler(this));
            vlcPlayer.attachViews(vlcVideoLayout, null, false, false);
            vlcPlayer.setMedia(media);
            // The player holds its own reference after setMedia, so releasing the local Media
            // handle here does not stop playback.
            media.release();
            vlcPlayer.play();
            // Only resumes beyond 30 s schedule the delayed command; for example startMs 20000
            // schedules nothing, while 600000 posts it after 450 ms.
            if (vlcRequestedStartMs > 30000L) {
                progressHandler.postDelayed(new PlayerCommand(this, 8), 450L);
            }
            // Removing before posting keeps a single pending progressTick even when this method
            // runs again.
            progressHandler.removeCallbacks(progressTick);
            progressHandler.postDelayed(progressTick, 500L);
            updateKeepScreenOn();
            showOverlay("Modalita' compatibilita' attiva.");
            progressHandler.postDelayed(new PlayerCommand(this, 9), 1600L);
            LorvalorSupport.appendDebugLog(
                    this,
                    "player_vlc_started",
                    "source=" + reason + " resumeMs=" + startMs + " url=" + safeUrl(mediaUrl) + " title=" + safeTitle(currentCastTitle),
                    null
            );
            MediaDatabaseUtils.logInfoAndReport(
                    this,
                    "LORVALOR_PLAYER",
                    "player_vlc_started",
                    "source=" + reason + " resumeMs=" + startMs + " url=" + MediaDatabaseUtils.sanitizeLogText(mediaUrl)
                            + " mime=" + safe(currentCastMime) + " title=" + safeTitle(currentCastTitle)
            );
        } catch (Throwable t) {
            compatibilityModeActive = false;
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_vlc_start_failed", "url=" + safeUrl(mediaUrl) + " error=" + safe(t.getMessage()), t);
            showOverlay("LibVLC interno non disponibile:\n" + safe(t.getMessage()));
            if (playerView != null) playerView.setVisibility(View.VISIBLE);
            if (vlcVideoLayout != null) vlcVideoLayout.setVisibility(View.GONE);
            if (vlcControls != null) vlcControls.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a next episode or after it has already started. Progress is saved
     * before the new player intent is launched, and this activity then finishes.
     */
    final void startNextEpisode() {
        if (nextEpisode == null || nextStarted) return;
        nextStarted = true;
        saveProgress(true);
        MediaDatabaseUtils.startPlayerIntent(this, nextEpisode);
        finish();
    }

    /**
     * Entry point for every playback attempt, including re-entry from
     * startPlaybackFromLibraryBotRefs, which rewrites the intent extras first. For that reason all
     * per-playback state below is reset here rather than at field initialisation.
     */
    private void startPlayback() {
        prepareExternalOpenIntentIfNeeded();

        String title = getIntent().getStringExtra("title");
        String streamUrl = getIntent().getStringExtra("stream_url");
        String channelId = getIntent().getStringExtra("channel_id");
        String messageId = getIntent().getStringExtra("message_id");
        String fileId = getIntent().getStringExtra("file_id");
        ArrayList<FileRef> refs = readTelegramRefs();

        // The MIME passed in is kept only for external open intents; any other start passes an
        // empty MIME.
        updateCurrentCastSource(refs, streamUrl, title, externalOpenIntent ? currentCastMime : "");

        // With neither a URL nor refs there is nothing to open. If the session is not ready, login
        // recovery may take over; otherwise an informational overlay is shown.
        if (TextUtils.isEmpty(streamUrl) && refs.isEmpty()) {
            if (!AppSession.instance.ready && requestTelegramLoginRecovery(title, null, true, refs)) {
                return;
            }
            showOverlay("Player pronto per " + safeTitle(title)
                    + "\n\nIl file e' su Telegram:\nCanale: " + safe(channelId)
                    + "\nMessaggio: " + safe(messageId)
                    + "\nFile ID: " + safe(fileId)
                    + "\n\nApri Impostazioni e completa il login Telegram per lo stream diretto."
                    + "\nIl Server stream Lorvalor resta disponibile solo come fallback.");
            return;
        }

        // Refs need a ready session. If recovery declines, a false return lets startPlayback
        // continue with the refs as they are.
        if (!refs.isEmpty() && !AppSession.instance.ready && requestTelegramLoginRecovery(title, null, true, refs)) {
            return;
        }

        Log.i("LorvalorPlayer", "Playback request title=" + safeTitle(title)
                + " refs=" + refs.size()
                + " directReady=" + AppSession.instance.ready
                + " streamUrl=" + (TextUtils.isEmpty(streamUrl) ? "-" : streamUrl));

        // AVI detection forces the cast MIME and later selects PREVIOUS_SYNC seeking and AVI
        // buffer sizing.
        aviCompatibilityMode = isAviContent(refs, streamUrl, title);
        if (aviCompatibilityMode) {
            currentCastMime = "video/x-msvideo";
        }
        aviSeekRecoveryUsed = false;
        heavySeekRecoveryUsed = false;
        heavySeekRecoverySuppressedLogged = false;
        heavyMkvIntroRetryUsed = false;
        retriedAfterError = false;
        transientSourceErrorRetryCount = 0;
        lastTransientSourceErrorRetryMs = 0L;
        currentPlaybackUsesDirectTelegramDataSource = false;
        directTelegramDataSourceFailedOnce = false;
        resetAdaptiveRawCacheGuard("start_playback");

        currentBackendReason = "";
        currentBackendRawReadyParts = 0;
        currentBackendParts = 0;
        currentBackendTdlibUnsafeParts = 0;
        currentBackendRequiredMbps = 0;
        lastSeekWallMs = 0L;
        lastSeekTargetMs = 0L;
        lastRemoteSeekCommandWallMs = 0L;
        activeSeekLogId = 0;
        waitingForSeekFirstFrame = false;
        updatePlayerHeader(safeTitle(title), "");

        // Each of these three checks may take over playback or show a warning. A true result means
        // it has, and no ExoPlayer is built.
        if (maybeHandlePlayerModeBeforeInternal(refs, streamUrl, title)) {
            return;
        }

        if (maybeWarnPlaybackCapability(refs, streamUrl, title)) {
            return;
        }
        if (shouldBypassInternalForOpenDmlAvi(refs, streamUrl, title)) {
            return;
        }

        if (!externalOpenIntent) {
            loadPlayerMediaHeader();
        }

        PlaybackProfile profile = PlaybackProfile.detect(this);
        LorvalorSupport.appendDebugLog(
                this,
                "player_stream_profile",
                profile.describe()
                        + " aviCompatibility=" + aviCompatibilityMode
                        + " mime=" + safe(currentCastMime)
                        + " title=" + safeTitle(title),
                null
        );
        MediaDatabaseUtils.logInfoAndReport(
                this,
                "LORVALOR_PLAYER",
                "player_stream_profile",
                profile.describe()
                        + " aviCompatibility=" + aviCompatibilityMode
                        + " mime=" + safe(currentCastMime)
                        + " title=" + safeTitle(title)
        );

        StreamDescriptor streamDescriptor = chooseStreamingBackend(refs, title);
        // Heavy TDLib sources start straight in LibVLC, so no ExoPlayer instance is created on
        // this path.
        if (shouldStartWithLibVlcForTdlibUnsafe(streamDescriptor)) {
            MediaDatabaseUtils.logInfoAndReport(
                    this,
                    "LORVALOR_PLAYER",
                    "player_vlc_first_for_tdlib_unsafe",
                    "reason=" + safe(streamDescriptor.reason)
                            + " tdlibUnsafeParts=" + streamDescriptor.tdlibUnsafeParts
                            + " parts=" + streamDescriptor.parts
                            + " rawReadyParts=" + streamDescriptor.rawReadyParts
                            + " title=" + safeTitle(title)
            );
            showOverlay("MKV pesante su TDLib.\nAvvio modalita' compatibilita' interna...");
            switchToLibVlcCompatibility("tdlib_unsafe_parts_auto");
            return;
        }

        isExternalTelegramDownloadIntent();

        // Any Telegram ref marks the playback as protected, which changes buffering, timeouts and
        // lazy preparation below.
        boolean telegramProtectedPlayback = !refs.isEmpty();
        long streamSizeEstimate = telegramRefsSize(refs);
        DefaultLoadControl loadControl = buildLoadControl(
                profile,
                aviCompatibilityMode,
                telegramProtectedPlayback,
                false,
                streamSizeEstimate,
                streamDescriptor != null ? streamDescriptor.requiredMbps : 0,
                streamDescriptor
        );
        int stuckBufferingTimeout = playerStuckBufferingTimeoutMs(
                profile,
                telegramProtectedPlayback,
                streamSizeEstimate,
                streamDescriptor
        );
        // For Telegram sources stuck-buffering detection is pushed to Integer.MAX_VALUE, so it
        // never fires; the computed timeout still shapes the release timeout.
        int effectiveStuckBufferingTimeout = telegramProtectedPlayback ? Integer.MAX_VALUE : stuckBufferingTimeout;
        // The Telegram release timeout is the stuck timeout clamped to between 12000 and 90000 ms;
        // for example 8000 gives 12000 and 120000 gives 90000. Other sources use 4000 ms.
        long releaseTimeoutMs = telegramProtectedPlayback ? Math.max(12_000L, Math.min(stuckBufferingTimeout, 90_000L)) : 4_000L;
        long detachSurfaceTimeoutMs = telegramProtectedPlayback ? 8_000L : 2_000L;
        // Decoder fallback lets ExoPlayer try another codec when initialisation fails, and
        // extension renderers are enabled alongside the platform ones.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .forceEnableMediaCodecAsynchronousQueueing();

        // AVI seeks snap to the sync frame at or before the target; other content snaps to the
        // nearest one. Lazy preparation is off for Telegram, so sources are prepared up front.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(buildMediaSourceFactory(streamDescriptor))
                .setLoadControl(loadControl)
                .setSeekParameters(aviCompatibilityMode ? SeekParameters.PREVIOUS_SYNC : SeekParameters.CLOSEST_SYNC)
                .setSeekBackIncrementMs(seekStepSeconds * 1000L)
                .setSeekForwardIncrementMs(seekStepSeconds * 1000L)
                .setReleaseTimeoutMs(releaseTimeoutMs)
                .setDetachSurfaceTimeoutMs(detachSurfaceTimeoutMs)
                .setStuckBufferingDetectionTimeoutMs(effectiveStuckBufferingTimeout)
                .setUseLazyPreparation(!telegramProtectedPlayback)
                .build();

        MediaDatabaseUtils.logInfoAndReport(
                this,
                "LORVALOR_PLAYER",
                "player_created",
                "media3=1.9.4"
                        + " source=http-range-loopback-for-telegram"
                        + " sourceBytes=" + streamSizeEstimate
                        + " stuckBufferingTimeoutMs=" + stuckBufferingTimeout
                        + " effectiveStuckBufferingTimeoutMs=" + effectiveStuckBufferingTimeout
                        + " releaseTimeoutMs=" + releaseTimeoutMs
                        + " detachSurfaceTimeoutMs=" + detachSurfaceTimeoutMs
                        + " lazyPreparation=" + !telegramProtectedPlayback
                        + " aviCompatibility=" + aviCompatibilityMode
                        + " title=" + safeTitle(title)
                        + " refs=" + refs.size()
        );

        // The view is bound and the listener added before the source is opened, so the first state
        // changes reach both.
        playerView.setPlayer(player);
        bindControllerButtons();
        bindNextEpisodePanel();
        player.addListener(new PlayerEventHandler2(this, refs, streamUrl, title, messageId));

        MediaMeta botMeta = resolveLibraryBotAccess(refs);
        // The library bot route is taken only when refs exist and the bot metadata has a non-empty
        // title; otherwise the source is opened directly.
        if (!refs.isEmpty() && !botMeta.title.isEmpty()) {
            verifyTelegramAccessThenOpen(refs, streamUrl, title, messageId, botMeta);
        } else {
            openPlaybackSource(refs, streamUrl, title, messageId, "Apertura stream locale ExoPlayer...");
        }
    }

    /**
     * Rewrites the current intent's extras in place and reruns startPlayback, so the bot refs go
     * through the same flow as an original request.
     */
    private void startPlaybackFromLibraryBotRefs(ArrayList<FileRef> botRefs, ArrayList<FileRef> originalRefs, String title, long requestItemId) {
        if (botRefs == null || botRefs.isEmpty()) {
            showOverlay("Il Bot Librerie non ha restituito riferimenti riproducibili.");
            return;
        }
        String originalChat = firstRefChat(originalRefs);
        String botChat = firstRefChat(botRefs);
        // Bot refs that point at the same chat as the original refs are rejected; an empty
        // original chat skips this check.
        if (!TextUtils.isEmpty(originalChat) && originalChat.equals(botChat)) {
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_library_bot_refs_invalid", "parts=" + botRefs.size() + " chat=" + MediaDatabaseUtils.sanitizeLogText(botChat) + " originalChat=" + MediaDatabaseUtils.sanitizeLogText(originalChat), null);
            showOverlay("Il Bot Librerie ha restituito riferimenti al canale originale, non alla chat privata.");
            return;
        }
        Intent intent = getIntent();
        putTelegramRefs(intent, botRefs);
        intent.putExtra("title", title);
        intent.putExtra("stream_url", "");
        intent.putExtra("channel_id", botChat);
        intent.putExtra("message_id", firstRefMessage(botRefs));
        intent.putExtra("file_id", "");
        intent.putExtra("external_telegram_download_link", true);
        // The media type becomes audio only when the first available MIME starts with "audio/";
        // the octet-stream fallback therefore yields the video type.
        intent.putExtra("media_type", firstNonEmpty(currentCastMime, mimeFromRefs(botRefs), "application/octet-stream").startsWith("audio/") ? "external_telegram_audio" : "external_telegram_video");
        currentCastUri = null;
        currentCastTitle = title;
        currentCastMime = firstNonEmpty(currentCastMime, mimeFromRefs(botRefs), "application/octet-stream");
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_library_bot_refs_ready", "requestItem=" + requestItemId + " parts=" + botRefs.size() + " botChat=" + MediaDatabaseUtils.sanitizeLogText(botChat) + " originalChat=" + MediaDatabaseUtils.sanitizeLogText(originalChat) + " firstMessage=" + MediaDatabaseUtils.sanitizeLogText(firstRefMessage(botRefs)));
        // The current ExoPlayer is released before the restart, since startPlayback always builds
        // a new one.
        releasePlayer();
        showOverlay("Apertura stream dalla chat del bot...");
        startPlayback();
    }

    private void startSpecificEpisode(MediaEntry entry) {
        if (entry == null) return;
        saveProgress(false);
        MediaDatabaseUtils.startPlayerIntent(this, entry);
        finish();
    }

    /**
     * Unknown state values come back as their decimal string, for example 7 gives "7".
     */
    final String stateName(int state) {
        if (state == Player.STATE_IDLE) return "IDLE";
        if (state == Player.STATE_BUFFERING) return "BUFFERING";
        if (state == Player.STATE_READY) return "READY";
        if (state == Player.STATE_ENDED) return "ENDED";
        return String.valueOf(state);
    }

    /**
     * The handle is taken and cleared under the lock, but closed outside it, so a slow close does
     * not hold the monitor. The facts text is refreshed even when there was no handle, and close
     * failures are logged rather than thrown.
     */
    private void stopActiveInternalStream() {
        InternalStreamHandle handle;
        synchronized (this) {
            handle = activeInternalStreamHandle;
            activeInternalStreamHandle = null;
            activeStreamMetrics = null;
        }
        refreshPlayerFactsTextThreadSafe();
        if (handle == null) return;
        try {
            CandidatePick.get(this).closeStream(handle);
            MediaDatabaseUtils.logInfoAndReport(
                    this,
                    "LORVALOR_PLAYER",
                    "player_internal_stream_closed",
                    "token=" + handle.token
                            + " length=" + handle.length
                            + " title=" + safeTitle(handle.title)
            );
        } catch (Exception e) {
            MediaDatabaseUtils.logWarnAndReport(
                    this,
                    "LORVALOR_PLAYER",
                    "player_internal_stream_close_failed",
                    "token=" + handle.token
                            + " error=" + safe(e.getMessage()),
                    e
            );
        }
    }

    private void switchBackToExoPlayer() {
        // The position must be read before the VLC player is released, because afterwards there is
        // nothing left to query.
        long resumeMs = Math.max(0L, currentPlaybackPositionMs());
        saveProgress(false);
        releaseLibVlcPlayerOnly();
        compatibilityModeActive = false;
        vlcActiveUrl = "";
        lastVlcSeekWallMs = 0L;
        lastVlcSeekTargetMs = 0L;
        lastVlcFalseEndWallMs = 0L;
        if (vlcVideoLayout != null) vlcVideoLayout.setVisibility(View.GONE);
        if (vlcControls != null) vlcControls.setVisibility(View.GONE);
        if (playerView != null) playerView.setVisibility(View.VISIBLE);
        // Clearing retriedAfterError gives the reopened ExoPlayer session its own error retry.
        retriedAfterError = false;
        showOverlay("Torno a ExoPlayer...");
        // Reopens from the saved cast refs and URI, with a null URI passed as an empty string, and
        // resumes at the captured position.
        openPlaybackSourceAt(currentCastRefs, currentCastUri == null ? "" : currentCastUri.toString(), currentCastTitle, getIntent().getStringExtra("message_id"), "Riprendo con ExoPlayer...", resumeMs);
    }

    private void switchToLibVlcCompatibility(String reason) {
        // When LibVLC is already active, this only reveals its controls again and does not restart
        // it.
        if (compatibilityModeActive) {
            showVlcControlsTemporarily();
            return;
        }
        long resumeMs = Math.max(0L, currentPlaybackPositionMs());
        // Positions under 5 s fall back to the intent's resume_position_ms; for example a position
        // of 3000 with an extra of 600000 resumes at 600000, and with no extra it resumes at 0.
        if (resumeMs < 5_000L) resumeMs = Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L));
        saveProgress(false);
        // The flag is set before ExoPlayer is released, so a repeated request during the switch
        // takes the early return above.
        compatibilityModeActive = true;
        vlcPreparedSeekDone = false;
        vlcRequestedStartMs = resumeMs;
        lastVlcSeekWallMs = 0L;
        lastVlcSeekTargetMs = 0L;
        lastVlcFalseEndWallMs = 0L;
        showOverlay("Passo alla modalita' compatibilita' interna...");
        LorvalorSupport.appendDebugLog(
                this,
                "player_vlc_switch_requested",
                playerStateLine(reason) + " resumeMs=" + resumeMs + " refs=" + (currentCastRefs == null ? 0 : currentCastRefs.size()) + " uri=" + safeUrl(currentCastUri == null ? "" : currentCastUri.toString()),
                null
        );
        MediaDatabaseUtils.logInfoAndReport(
                this,
                "LORVALOR_PLAYER",
                "player_vlc_switch_requested",
                "reason=" + safe(reason)
                        + " resumeMs=" + resumeMs
                        + " refs=" + (currentCastRefs == null ? 0 : currentCastRefs.size())
                        + " mime=" + safe(currentCastMime)
                        + " title=" + safeTitle(currentCastTitle)
        );
        // Only ExoPlayer is released here; the views are then swapped and the VLC URL is prepared
        // at resumeMs.
        releaseExoPlayerOnly(false);
        if (playerView != null) playerView.setVisibility(View.GONE);
        if (vlcVideoLayout != null) vlcVideoLayout.setVisibility(View.VISIBLE);
        showVlcControlsTemporarily();
        prepareVlcUrlAndStart(resumeMs);
    }

    // Returns -1 when the default buffer size should be used.
    private int targetPlayerBufferBytes(PlaybackProfile profile, boolean aviCompatibility, boolean telegramPlayback, long sourceBytes, int requiredMbps) {
        if (!aviCompatibility && !telegramPlayback) {
            return -1;
        }
        int heavySource;
        // A source counts as heavy at 70 Mbps or more, or at 42949672960 bytes (40 GiB) or more.
        if (requiredMbps < 70 && sourceBytes < 42949672960L) {
            heavySource = 0;
        } else {
            heavySource = 1;
        }
        long megabytes = 128L;
        // Large Telegram sources get 128 MiB, reduced to 96 MiB when not heavy and to 48 MiB on
        // low-RAM devices. For example 25e9 bytes at 40 Mbps on a normal device gives 96 * 1048576
        // = 100663296.
        if (telegramPlayback && sourceBytes >= 20000000000L) {
            if (profile != null && profile.lowRamDevice) {
                megabytes = 48L;
            } else if (heavySource == 0) {
                megabytes = 96L;
            }
            return (int) (megabytes * 1048576L);
        }
        // Mid-size Telegram sources from 4e9 bytes get 128 MiB, or 48 MiB on low-RAM devices;
        // smaller Telegram sources use the default.
        if (telegramPlayback && sourceBytes >= 4000000000L) {
            return (int) ((profile != null && profile.lowRamDevice ? 48L : megabytes) * 1048576L);
        }
        if (telegramPlayback) {
            return -1;
        }
        // From here only non-Telegram AVI playback remains. Heavy sources get 256 MiB when the
        // heap limit exceeds 512 MiB, and 192 MiB otherwise.
        long maxMemory = Runtime.getRuntime().maxMemory();
        long bufferBytes;
        if (profile != null && profile.lowRamDevice) {
            bufferBytes = aviCompatibility ? 33554432L : 50331648L;
        } else if (heavySource != 0 && maxMemory > 536870912L) {
            bufferBytes = 268435456L;
        } else if (heavySource != 0) {
            bufferBytes = 201326592L;
        } else {
            if (maxMemory > 0L) {
                int memoryComparison = maxMemory < 536870912L ? -1 : maxMemory == 536870912L ? 0 : 1;
            }
            // Non-heavy sources get 160 MiB whatever the heap size.
            bufferBytes = 167772160L;
        }
        // The result is clamped to between 32 MiB and 320 MiB before narrowing to int, so the cast
        // cannot overflow.
        return (int) Math.max(33554432L, Math.min(bufferBytes, 335544320L));
    }

    /**
     * Returns 4500 ms only for sources under 40 GiB with fewer than 8 refs, where null refs count
     * as zero; for example 10e9 bytes in 8 parts gives 7000 ms.
     */
    private long telegramCoreDeferredStartDelayMs(ArrayList<FileRef> refs, long sourceBytes) {
        if (sourceBytes < 42949672960L && (refs == null || refs.size() < 8)) {
            return 4500L;
        }
        return 7000L;
    }
}
