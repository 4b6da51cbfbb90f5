/*
 * Plays Telegram-hosted media through ExoPlayer, with a LibVLC compatibility path, and covers the
 * side flows around it: external Emby resolution, the library bot fallback, the raw MTProto login
 * code, retries and seek recovery. Slow work such as opening streams, resolving sources and
 * talking to the bot runs on background threads; each result is then handed to the UI thread. A
 * stale result is detected by comparing its captured generation with playbackOpenGeneration, or by
 * checking that compatibility mode is still active, and its stream handle is released. The handle
 * and metrics of the active internal stream are shared across threads and are written under the
 * activity's monitor. Many small methods exist only as dialog or listener callbacks that forward
 * to the playback methods.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    PlayerView playerView;
    private ExoPlayer player;
    private MediaPlayer vlcPlayer;
    /**
     * Set only just before startPlayback in forceInternalPlaybackOnce, so that call sees it as
     * true.
     */
    private boolean forceInternalOnce;
    /**
     * When true, scheduleAviSeekRecoveryCheck shows a compatibility notice instead of trying
     * recoverAviSeek a second time.
     */
    private boolean aviSeekRecoveryUsed;
    /**
     * Bound to the main looper, so delayed tasks such as the deferred ExoPlayer start run on the
     * UI thread where the player is used.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    private boolean controllerVisible = true;
    /**
     * verifyVlcSeekPosition does nothing when this differs from its target by more than 1000 ms,
     * so a newer seek makes older checks inert.
     */
    private long lastVlcSeekTargetMs;
    /**
     * This field and activeInternalStreamHandle are written together inside synchronized (this),
     * so readers on other threads see a matching handle/metrics pair.
     */
    private PlaybackInfo activeStreamMetrics;
    private InternalStreamHandle activeInternalStreamHandle;
    long lastSeekTargetMs;
    private AlertDialog libraryBotDialog;
    boolean botFallbackStarted;
    private boolean retriedAfterError;
    /**
     * Cleared in the finally block of cleanupAfterPlayback, which may run off the UI thread;
     * volatile makes that write visible to other threads.
     */
    private volatile boolean postPlaybackCleanupRunning;
    private boolean rawMtprotoLoginInProgress;
    /**
     * playbackOpenGeneration is captured by each open and compared in the callbacks.
     * seekStepSeconds feeds the VLC seek tolerance. The transient retry count is reset by a manual
     * retry.
     */
    private int playbackOpenGeneration, seekStepSeconds = 15, transientSourceErrorRetryCount;
    private long lastTransientSourceErrorRetryMs;
    boolean compatibilityModeActive;
    /**
     * A non-empty currentCastRefs is what enables the cast button in the info dialog;
     * currentCastMime is refreshed when a stream becomes ready.
     */
    private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>(); String currentCastMime = "";

    PlaybackRequest nextEpisode;

    private void handleExternalEmbyResolved(final ResolvedTelegramSource ytTelegramRefs, final Intent intent, final Uri uri, final String error) {
        if (isFinishing() || isDestroyed()) return;
        if (ytTelegramRefs != null && ytTelegramRefs.uri != null) {
            intent.setDataAndType(ytTelegramRefs.uri, firstNonEmpty(ytTelegramRefs.mimeType, intent.getType(), "video/*"));
            intent.putExtra("title", ytTelegramRefs.title);
            LorvalorSupport.appendDebugLog(this, "external_emby_resolve_ok", "telegramUri=" + safeUrl(ytTelegramRefs.uri.toString()) + " title=" + safeTitle(ytTelegramRefs.title), null);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "external_emby_resolve_ok", "telegramUri=" + safeUrl(ytTelegramRefs.uri.toString()) + " title=" + safeTitle(ytTelegramRefs.title));
        } else {
            LorvalorSupport.appendDebugLog(this, "external_emby_resolve_miss", "uri=" + safeUrl(uri.toString()) + " error=" + safe(error), null);
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "external_emby_resolve_miss", "uri=" + safeUrl(uri.toString()) + " error=" + MediaDatabaseUtils.sanitizeLogText(error), null);
        }
        startPlayback();
        loadNextEpisodeInfoIfNeeded();
        loadPreviousEpisodeInfoIfNeeded();
    }

    /**
     * Resolution blocks, so this runs off the UI thread. Any exception becomes a "ClassName:
     * message" string and refs stays null, so the UI side always receives exactly one of a result
     * or an error text.
     */
    private void resolveExternalEmbyTelegramSource(final PlaybackInfoSource itemSource, final Uri uri, final Intent intent) {
        ResolvedTelegramSource refs = null; String err = "";
        try { refs = resolveEmbyTelegramSource(itemSource, titleFromUri(uri), intent.getType()); }
        catch (Exception e) { err = safe(e.getClass().getSimpleName() + ": " + e.getMessage()); LorvalorSupport.appendDebugLog(this, "external_emby_resolve_error", err, e); MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "external_emby_resolve_error", "uri=" + safeUrl(uri.toString()) + " error=" + MediaDatabaseUtils.sanitizeLogText(err), e); }
        final ResolvedTelegramSource finalRefs = refs; final String finalErr = err;
        runOnUiThread(new UiActionTask(this, finalRefs, intent, uri, finalErr));
    }

    private void runRawMtprotoWizardAction(Runnable action) {
        if (!isFinishing() && action != null) action.run();
    }

    private void startPlaybackIfAlive() {
        if (!isFinishing()) startPlayback();
    }

    /**
     * Re-applies the layout for the new orientation and forces the controller visible, keeping
     * controllerVisible in step with what is on screen before focus is rebound to the progress
     * bar.
     */
    private void applyConfigurationLayout() {
        applyHandheldControllerLayoutForOrientation();
        setPlaybackControlBarsForInfo(false);
        playerView.showController();
        controllerVisible = true;
        bindProgressBarFocus();
    }

    /**
     * Body of the delayed start. If the user opened another source meanwhile,
     * playbackOpenGeneration no longer matches (for example 4 versus a captured 3) and nothing
     * plays; a player that already failed is not started either.
     */
    private void startDeferredTelegramCorePlayback(final int generation, final long delayMs, final InternalStreamHandle handle, final ArrayList<ChatTarget2> parts) {
        if (player == null || isFinishing() || generation != playbackOpenGeneration) return;
        if (player.getPlayerError() != null) return;
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_deferred_start", playerStateLine("generation=" + generation + " delayMs=" + delayMs + " length=" + handle.length + " parts=" + parts.size() + " bufferedMs=" + player.getTotalBufferedDuration()));
        player.play();
    }

    private void onTelegramCoreStreamReady(final int generation, final InternalStreamHandle handle, final String mime, final String mediaTitle, final String mediaLabel, final long requestedPositionMs, final ArrayList<ChatTarget2> parts, final long preparedInMs) {
        // The handle is released here because no other code holds it once a newer open has
        // superseded this generation.
        if (player == null || isFinishing() || generation != playbackOpenGeneration) { CandidatePick.getInstance(this).release(handle); return; }
        synchronized (this) {
            activeInternalStreamHandle = handle; activeStreamMetrics = handle.metrics;
        }
        refreshPlayerFactsText();
        currentCastMime = firstNonEmpty(handle.mimeType, mime, currentCastMime);
        try {
            MediaItem mediaItem = buildPlaybackMediaItem(Uri.parse(handle.url), mediaTitle, mediaLabel);
            player.setMediaItem(mediaItem);
            // Long.MIN_VALUE means no explicit position was requested, so the intent's
            // resume_position_ms is used instead; either way negatives clamp to 0, for example
            // -500 becomes 0.
            long startMs = requestedPositionMs == Long.MIN_VALUE ? Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L)) : Math.max(0L, requestedPositionMs);
            boolean commandedConnect = shouldDeferExoStartForTelegramCore(parts, handle.length, mime);
            // playWhenReady is cleared before prepare so ExoPlayer does not start on its own; play
            // is instead issued later by the task posted on progressHandler.
            if (commandedConnect) player.setPlayWhenReady(false);
            player.prepare();
            // The resume point can be adjusted for the stream length and MIME, and a seek happens
            // only when the result is above 0.
            long safeStartMs = playableInitialResumeMs(startMs, "local_http_start", handle.length, handle.mimeType);
            if (safeStartMs > 0) player.seekTo(safeStartMs);
            if (commandedConnect) {
                long delayMs = telegramCoreDeferredStartDelayMs(parts, handle.length);
                progressHandler.postDelayed(new ActivityTask(this, generation, delayMs, handle, parts), delayMs);
            } else player.play();
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_local_http_started", "generation=" + generation + " url=" + handle.url + " length=" + handle.length + " mime=" + handle.mimeType + " preparedMs=" + preparedInMs + " resumeMs=" + safeStartMs + " requestedResumeMs=" + startMs + " deferredStart=" + commandedConnect);
        } catch (Exception e) { CandidatePick.getInstance(this).release(handle); synchronized (this) { if (activeInternalStreamHandle == handle) { activeInternalStreamHandle = null; activeStreamMetrics = null; } } refreshPlayerFactsText(); MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_local_http_start_failed", "generation=" + generation + " error=" + safe(e.getMessage()), e); showOverlay("Errore apertura stream locale:\n" + safe(e.getMessage())); }
    }

    private void onTelegramCoreFailed(final int generation, final String title, final Exception error, final ArrayList<ChatTarget2> parts) {
        if (player == null || isFinishing() || generation != playbackOpenGeneration) return;
        updateKeepScreenOn();
        // Login recovery takes precedence; the error overlay appears only when recovery does not
        // handle the failure.
        if (requestTelegramLoginRecovery(title, error, false, parts)) return;
        showOverlay("Errore preparazione stream Telegram:\n" + safe(error.getMessage()) + "\n\nIl log diagnostico e' salvato nelle Impostazioni.");
    }

    /**
     * Runs on a background thread. The previous internal stream is stopped before the new one is
     * opened, and openStream's duration is measured to report preparedMs.
     */
    private void prepareTelegramCoreStreamInBackground(final String title, final String mime, final ArrayList<ChatTarget2> telegramRefs, final int generation, final String mediaTitle, final String mediaLabel, final long requestedPositionMs) {
        InternalStreamHandle handle = null;
        try {
            stopActiveInternalStream();
            final long preparedInMs; { long startedAt = System.currentTimeMillis(); handle = CandidatePick.getInstance(this).openStream(telegramRefs, title, mime); preparedInMs = System.currentTimeMillis() - startedAt; }
            final InternalStreamHandle ready = handle;
            runOnUiThread(() -> onTelegramCoreStreamReady(generation, ready, mime, mediaTitle, mediaLabel, requestedPositionMs, telegramRefs, preparedInMs));
        } catch (Exception e) {
            // handle is set only once openStream returns, so it is released here only if the
            // failure came after the stream was opened.
            if (handle != null) CandidatePick.getInstance(this).release(handle);
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_telegram_core_prepare_failed", "generation=" + generation + " title=" + title + " parts=" + telegramRefs.size() + " error=" + safe(e.getMessage()), e);
            runOnUiThread(new androidx.media3.exoplayer.drm.j_2(this, generation, mediaLabel, e, telegramRefs, 5));
        }
    }

    private void preloadNextEpisodeEntries() {
        // Each resolve failure is swallowed on its own so one bad item does not stop the rest. The
        // outer catch covers a null nextEpisode or an items list that is not of the expected type.
        try { for (ChatTarget2 item : (ArrayList<ChatTarget2>) nextEpisode.items) try { TelegramDirectClient.instance.resolveFile(item); } catch (Exception ignored) {} } catch (Exception ignored) {}
    }

    private void onVlcUrlPrepared(final InternalStreamHandle handle, final long resumeMs) {
        // The user may have left compatibility mode while the URL was prepared, so the handle is
        // released instead of being handed to LibVLC.
        if (isFinishing() || !compatibilityModeActive) { CandidatePick.getInstance(this).release(handle); return; }
        synchronized (this) { activeInternalStreamHandle = handle; activeStreamMetrics = handle.metrics; }
        refreshPlayerFactsText(); startLibVlcWithUrl(handle.url, resumeMs, "telegram_http");
    }

    private void showVlcPrepareError(Exception error) {
        showOverlay("Errore preparazione LibVLC:\n" + safe(error.getMessage()));
    }

    private void prepareVlcUrlInBackground(final String title, final String mime, final ArrayList<ChatTarget2> telegramRefs, final long resumeMs) {
        InternalStreamHandle handle = null;
        // Unlike the ExoPlayer path, no generation is captured here; staleness is judged on the UI
        // thread by onVlcUrlPrepared from compatibilityModeActive.
        try { handle = CandidatePick.getInstance(this).openStream(telegramRefs, title, mime); final InternalStreamHandle ready = handle; runOnUiThread(new androidx.media3.exoplayer.video.j_2(this, ready, resumeMs, 6)); }
        catch (Exception e) { if (handle != null) try { CandidatePick.getInstance(this).release(handle); } catch (Exception ignored) {} MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_vlc_prepare_url_failed", "title=" + title + " error=" + safe(e.getMessage()), e); runOnUiThread(new PlayerErrorRunnable(this, e, 1)); }
    }

    /**
     * Seeks LibVLC to the given target and resumes playback. A failure is logged and shown as an
     * overlay rather than rethrown.
     */
    private void recoverFalseVlcEndReached(final long targetMs) {
        if (!compatibilityModeActive || vlcPlayer == null || isFinishing()) return;
        try { vlcPlayer.setTime(targetMs); vlcPlayer.play(); LorvalorSupport.appendDebugLog(this, "player_vlc_false_end_recover", "targetMs=" + targetMs + " durationMs=" + currentPlaybackDurationMs(), null); }
        catch (Exception e) { LorvalorSupport.appendDebugLog(this, "player_vlc_false_end_recover_failed", "targetMs=" + targetMs + " error=" + safe(e.getMessage()), e); showOverlay("Ripresa LibVLC non riuscita:\n" + safe(e.getMessage())); }
    }

    private void showLibraryBotMessage(String message) {
        showOverlay(message);
    }

    private void showLibraryBotWaitFailure(int messageResId, String safeMessage) {
        runOnUiThread(new PlayerTask2(0, safeMessage, this));
    }

    private void onLibraryBotRefsReady(ArrayList<ChatTarget2> ytTelegramRefs, final ArrayList requestedRefs, final String title, final long resumeMs) {
        // The pending gate and both flags are reset before playback starts, so a later error can
        // trigger the bot fallback or the retry again.
        clearPendingLibraryBotGate(); botFallbackStarted = false; retriedAfterError = false;
        startPlaybackFromLibraryBotRefs(ytTelegramRefs, requestedRefs, title, resumeMs);
    }

    private void onLibraryBotRequestFailed(final Exception error) {
        botFallbackStarted = false;
        showOverlay("Il Bot Librerie non ha inviato il file:\n" + safe(error.getMessage()) + "\n\nControlla che il bot sia avviato, associato alla libreria e admin del canale.");
    }

    private void requestLibraryBotInBackground(ArrayList<ChatTarget2> ytTelegramRefs, String chatId, final String topicKey, final long targetMessageId, final String title) {
        try {
            // The download window is the number of requested refs but never less than 1; for
            // example 3 refs gives 3, and a null or empty list gives 1.
            int win = Math.max(1, ytTelegramRefs == null ? 0 : ytTelegramRefs.size());
            ArrayList<ChatTarget2> copies = TelegramDirectClient.instance.downloadFromBot(chatId, topicKey, targetMessageId, win, new PlayerEventHandler(this));
            runOnUiThread(new UiUpdateRunnable(this, copies, ytTelegramRefs, title, targetMessageId));
        } catch (Exception e) {
            LorvalorSupport.appendDebugLog(this, "player_library_bot_request_failed", safe(e.getMessage()), e);
            runOnUiThread(new PlayerErrorRunnable(this, e, 0));
        }
    }

    private void showRawMtprotoErrorOnUi(String message, Runnable onReady) {
        showRawMtprotoError(message, onReady);
    }

    /**
     * A result of 0 means the code was sent and the code-entry dialog opens; any other value
     * records the native error text and shows it with onClosed as the follow-up.
     */
    private void onRawMtprotoCodeResult(final int result, final String phone, Runnable onReady, Runnable onClosed) {
        // Cleared first so another login attempt can start whichever branch runs.
        rawMtprotoLoginInProgress = false;
        if (result == 0) {
            TvStreamingSupport.saveConnectResult(this, "codice MTProto inviato", false);
            showRawMtprotoCodeDialog(phone, onReady, onClosed);
        } else {
            final String error = "Invio codice MTProto fallito: " + NativeRawMtprotoBridge.lastErrorMessage();
            TvStreamingSupport.saveConnectResult(this, error, false);
            showRawMtprotoError(error, onClosed);
        }
    }

    private void sendRawMtprotoCodeInBackground(Runnable onClosed, final String phone, Runnable onReady) {
        // A negative configure result stops the flow before any code is requested; the error is
        // saved and shown on the UI thread.
        if (NativeRawMtprotoBridge.configure(this) < 0) { String error = "MTProto non configurato: " + NativeRawMtprotoBridge.lastErrorMessage(); TvStreamingSupport.saveConnectResult(this, error, false); runOnUiThread(new UiTaskRunnable(this, error, onClosed, 19)); return; }
        // requestLoginCode runs on the calling background thread; only its result is passed to the
        // UI thread.
        final int result = NativeRawMtprotoBridge.requestLoginCode(phone); runOnUiThread(new androidx.media3.exoplayer.drm.j_2(this, result, phone, onReady, onClosed, 4));
    }

    private void retryHeavyMkvIntroAfterError(ArrayList<ChatTarget2> ytTelegramRefs, String title, String employee, String streamUrl, long targetMs) {
        if (player == null) return;
        openPlaybackSourceAt(ytTelegramRefs, title, employee, streamUrl, "Aggancio ExoPlayer dopo l'intro...", targetMs);
    }

    /**
     * The retry log is written only after openPlaybackSourceAt returns; an exception from it skips
     * that log and shows the player error overlay instead.
     */
    private void retryPlaybackAfterError(ArrayList<ChatTarget2> ytTelegramRefs, String ifTitle, String chatId, String streamUrl, long targetMs, boolean transientSourceError, int retryAttempt) {
        if (player == null) return;
        try {
            openPlaybackSourceAt(ytTelegramRefs, ifTitle, chatId, streamUrl, "Ritento dalla posizione corrente...", targetMs);
            LorvalorSupport.appendDebugLog(this, "player_retry_started", "positionMs=" + targetMs + " telegramRefs=" + (ytTelegramRefs == null ? 0 : ytTelegramRefs.size()) + " transientSource=" + transientSourceError + " retryAttempt=" + retryAttempt + " streamUrl=" + safeUrl(streamUrl), null);
        } catch (Exception error) {
            LorvalorSupport.appendDebugLog(this, "player_retry_failed", "positionMs=" + targetMs + " streamUrl=" + safeUrl(streamUrl), error);
            showOverlay("Errore player:\n" + safe(error.getMessage()) + "\n\nIl log diagnostico e' salvato nelle Impostazioni.");
        }
    }

    private void scheduleAviSeekRecoveryCheck(final ArrayList<ChatTarget2> ytTelegramRefs, final String title, final String chatId, final String streamUrl) {
        // Acts only if the player is still buffering when the check runs; any other state means
        // the seek settled.
        if (player == null || player.getPlaybackState() != Player.STATE_BUFFERING) return;
        // The first stall tries recoverAviSeek; later stalls log the state and suggest
        // compatibility mode or an external player.
        if (!aviSeekRecoveryUsed) recoverAviSeek(ytTelegramRefs, title, chatId, streamUrl);
        else { final String debug = playerStateLine("compatibility_notice") + " lastSeekTargetMs=" + lastSeekTargetMs + " mime=" + safe(currentCastMime); LorvalorSupport.appendDebugLog(this, "player_avi_seek_still_buffering", debug, null); showOverlay("File AVI non pienamente compatibile con seek hardware.\nProva modalita' compatibilita' o aprilo con un player esterno."); }
    }

    /**
     * Cancels all Telegram streams before cleaning storage, and reports how many files and bytes
     * were deleted.
     */
    private void cleanupAfterPlayback(final Context context) {
        try {
            TelegramDirectClient.instance.cancelAllStreams();
            final TimedCount result = LorvalorSupport.cleanupStorage(context);
            MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_PLAYER", "player_post_playback_storage_cleanup", "deletedFiles=" + result.count + " deletedBytes=" + result.bytes);
        } catch (Exception e) {
            MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_PLAYER", "player_post_playback_storage_cleanup_failed", safe(e.getMessage()), e);
        } finally {
            // Cleared in finally so that a failed cleanup does not block a later one.
            postPlaybackCleanupRunning = false;
        }
    }

    private void commitRemoteSeekPreviewLater(String ifTitle) {
        commitRemoteSeekPreview(ifTitle);
    }

    /**
     * Verifies that a time-based LibVLC seek actually moved playback. Tolerance is half the seek
     * step, at least 7000 ms; with 15 s steps it is 7500 ms, and the near-old threshold is
     * max(3000, 3750) = 3750. With before 60000, target 120000 and current 61000, current is 59000
     * from target and only 1000 from before, so the position retry runs.
     */
    private void verifyVlcSeekPosition(final long targetMs, final long beforeMs, final long durationMs, final String source) {
        if (!compatibilityModeActive || vlcPlayer == null || isFinishing()) return; if (Math.abs(lastVlcSeekTargetMs - targetMs) > 1000L) return;
        long currentMs = Math.max(0L, currentPlaybackPositionMs());
        // seekStepSeconds is floored at 5, so the smallest step counted is 5000 ms.
        long seekStepMs = Math.max(5L, seekStepSeconds) * 1000L; long toleranceMs = Math.max(7000L, seekStepMs / 2L);
        boolean forwardMovedTooLittle = Math.abs(currentMs - targetMs) > toleranceMs;
        boolean stillNearOldPosition = Math.abs(targetMs - beforeMs) > toleranceMs && Math.abs(currentMs - beforeMs) < Math.max(3000L, toleranceMs / 2L);
        // The time-based seek did not land: retry with a relative position instead.
        if (!forwardMovedTooLittle || !stillNearOldPosition || durationMs <= 0L) return;
        // The internal stream is primed for the target time before LibVLC jumps. The target is
        // then turned into a fraction of the duration, for example 120000 / 1200000 = 0.1.
        primeInternalStreamSeekForTime(targetMs, durationMs, source + "_verify"); float position = (float) targetMs / (float) durationMs;
        // The fraction is clamped to [0, 0.9999] so the retry never lands exactly on the end of
        // the media.
        try { float safePosition = Math.max(0f, Math.min(0.9999f, position)); vlcPlayer.setPosition(safePosition, true); vlcPlayer.play(); LorvalorSupport.appendDebugLog(this, "player_vlc_seek_retry_position", "source=" + source + " beforeMs=" + beforeMs + " currentMs=" + currentMs + " targetMs=" + targetMs + " durationMs=" + durationMs + " position=" + safePosition, null); MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_vlc_seek_retry_position", "source=" + safe(source) + " beforeMs=" + beforeMs + " currentMs=" + currentMs + " targetMs=" + targetMs + " durationMs=" + durationMs + " toleranceMs=" + toleranceMs); }
        catch (Exception e) { MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_vlc_seek_retry_failed", "source=" + safe(source) + " targetMs=" + targetMs + " durationMs=" + durationMs + " error=" + safe(e.getMessage()), e); }
    }

    /**
     * Any player exception is ignored so the cast options can still open.
     */
    private void pausePlayerForCastOptions() {
        try {
            if (player != null) {
                player.pause();
            }
        } catch (Exception ignored) {
        }
    }

    private void seekToChapterFromDialog(ValueLabel item) {
        seekToChapter(item);
    }

    private static void runChoiceDialogItem(ArrayList<Runnable> actions, DialogInterface dialog, int which) {
        // Indexes outside the list are ignored; button clicks pass negative which values such as
        // DialogInterface.BUTTON_POSITIVE (-1).
        if (which >= 0 && which < actions.size()) actions.get(which).run();
    }

    private void runStreamingBenchmarkFromInfo(AlertDialog dialog, View button) {
        runStreamingBenchmark(dialog);
    }

    /**
     * The neutral button's listener is replaced only when cast refs exist; if the button is
     * absent, the exception is ignored.
     */
    private void attachInfoDialogCastButton(AlertDialog dialog, DialogInterface dialogInterface) {
        try {
            if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClickListener(this, dialog, 6));
            }
        } catch (Exception ignored) {
        }
    }

    private void acceptLibraryBotAndRequest(String chatId, final MediaMeta targetMessageId, ArrayList<ChatTarget2> ytTelegramRefs, final String movieId, final String mediaSourceId, DialogInterface dialog, int which) {
        markLibraryBotAccepted(chatId);
        requestLibraryBotAndPlay(targetMessageId, ytTelegramRefs, movieId, mediaSourceId);
    }

    private void onLibraryBotRefusedCancel(DialogInterface dialog, int which) {
        closeAfterBotRefusal();
    }

    private void clearLibraryBotDialog(DialogInterface dialogInterface) {
        libraryBotDialog = null;
    }

    private void onLibraryBotDialogCancelled(DialogInterface dialogInterface) {
        closeAfterBotRefusal();
    }

    /**
     * A manual retry resets the automatic retry flag, count and timestamp, so it gets a fresh
     * budget. It resumes from the player's current position, or from 0 when there is no player.
     */
    private void retryFailedPlayback(ArrayList<ChatTarget2> ytTelegramRefs, String title, String employee, String streamUrl, DialogInterface dialog, int which) {
        retriedAfterError = false;
        transientSourceErrorRetryCount = 0;
        lastTransientSourceErrorRetryMs = 0L;
        openPlaybackSourceAt(ytTelegramRefs, title, employee, streamUrl, "Riprovo lo stream...", player != null ? Math.max(0L, player.getCurrentPosition()) : 0L);
    }

    private void finishAfterPlaybackFailure(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Gives initial focus to the positive (retry) button; any exception from getButton or
     * requestFocus is ignored.
     */
    private static void focusPlaybackFailureRetry(AlertDialog dialog, DialogInterface dialogInterface) {
        try {
            Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            retry.requestFocus();
        } catch (Exception ignored) {
        }
    }

    /**
     * The flag must be set before startPlayback so that this one start uses the internal player.
     */
    private void forceInternalPlaybackOnce(DialogInterface dialog, int which) {
        forceInternalOnce = true;
        startPlayback();
    }

    private void switchToCompatibilityFromDialog(DialogInterface dialog, int which) {
        switchToLibVlcCompatibility("capability_dialog");
    }

    private void finishFromPlayerChoice(DialogInterface dialog, int which) {
        finish();
    }

    private void finishOnDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Opens the track dialog limited to media3 audio tracks.
     */
    private void showTrackDialogFromMenu() {
        showTrackDialog(C.TRACK_TYPE_AUDIO);
    }

}
