/*
 * Plays media from Telegram-backed and external sources with ExoPlayer, or with LibVLC when
 * compatibilityModeActive is set, and handles teardown, recovery and resume around playback.
 * releasePlayer tears down both engines, the internal stream and pending handler work, and the
 * recovery paths call it before leaving. Those paths are a forced Telegram re-login, a Library Bot
 * request and a one-time later start for large Matroska files. Many boolean fields act as one-shot
 * gates, so each action runs at most once until something resets the field. Both handlers post on
 * the main looper, so their callbacks share this state with the UI thread.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    /**
     * 40 * 1024^3 = 42,949,672,960 bytes; shorter streams never get the intro retry.
     */
    private static final long HEAVY_MKV_INTRO_RETRY_START_MIN_BYTES = 40L * 1024L * 1024L * 1024L;
    /**
     * The intro retry only applies when the error hits within the first 45 s of playback.
     */
    private static final long HEAVY_MKV_INTRO_RETRY_POSITION_MAX_MS = 45_000L;
    /**
     * These two are combined with Math.max in retryHeavyMkvIntroAfterError, so the retry target
     * always comes out as 90,000 ms.
     */
    private static final long HEAVY_MKV_INTRO_RETRY_OFFSET_MIN_MS = 90_000L;
    private static final long HEAVY_MKV_INTRO_RETRY_OFFSET_MS = 30_000L;

    /**
     * Carries the VLC hide-controls runnable and the delayed retry task, so
     * releaseLibVlcPlayerOnly and the retry path both rely on it running on the main thread.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * releasePlayer clears every callback and message on this handler at once.
     */
    final Handler nextHandler = new Handler(Looper.getMainLooper());

    LibraryRepository repository;
    private ExoPlayer player;
    private MediaPlayer vlcPlayer;
    private LibVLC libVlc;
    PlayerView playerView;

    /**
     * Filled when playback is released for backgrounding and only logged by
     * resumeAfterBackgroundIfNeeded.
     */
    private boolean backgroundResumeWasPlaying;

    /**
     * resumeAfterBackgroundIfNeeded requires this to be true and clears it before restarting, so
     * one release leads to at most one resume.
     */
    private boolean releasedForBackgroundResume;

    /**
     * Chooses between the VLC controls and the ExoPlayer controller in the control-restoring
     * methods.
     */
    boolean compatibilityModeActive;

    private boolean retriedAfterError;
    /**
     * Set true by retryHeavyMkvIntroAfterError and never cleared in this code, so that retry can
     * fire only once while the field stays true.
     */
    private boolean heavyMkvIntroRetryUsed;

    private boolean rawMtprotoLoginInProgress;

    /**
     * Set only after a bot command has been built successfully, so the validation failures in
     * requestLibraryBotAndPlay leave it false and allow another attempt.
     */
    boolean botFallbackStarted;
    private boolean telegramLoginRecoveryStarted;
    boolean ended;

    /**
     * All five next-item flags are cleared together when playback resumes from background.
     */
    boolean nextCanceled;
    boolean nextStarted;
    private boolean nextLookupStarted;
    private boolean nextPreloadStarted;
    private boolean nextCountdownStarted;

    private View exoBottomBar;
    private boolean controllerVisible = true;

    /**
     * remoteSeekPreviewStepMs never lets this go below 5 s.
     */
    private int seekStepSeconds = 15;

    /**
     * VLC seek bookkeeping; releaseLibVlcPlayerOnly zeroes all five fields so a new VLC session
     * starts with none of the old values.
     */
    private boolean vlcPreparedSeekDone;
    private long vlcRequestedStartMs;
    private long lastVlcSeekWallMs;
    private long lastVlcSeekTargetMs;
    private long lastVlcFalseEndWallMs;

    private long backgroundResumePositionMs;
    private long mediaId;
    /**
     * Incremented on every releasePlayer, so a value captured before a release no longer matches
     * after it.
     */
    private int playbackOpenGeneration;

    /**
     * requiredStreamMBps falls back to the size of these refs when it has no stream object.
     */
    private ArrayList<FileRef> currentCastRefs = new ArrayList<>();
    String currentCastTitle = "";
    String currentCastMime = "";

    /**
     * Guard state fields are cleared together by resetAdaptiveRawCacheGuard.
     */
    boolean adaptiveRawCacheGuardActive;
    boolean adaptiveRawCacheGuardResuming;
    private long adaptiveRawCacheGuardStartedMs;
    private long adaptiveRawCacheGuardLastLogMs;

    private Runnable hideVlcControlsRunnable;

    /**
     * Tears down VLC. Each call has its own try block so a failure in stop or detach still lets
     * the later release steps run, and the player is released before the LibVLC instance it was
     * made from.
     */
    private void releaseLibVlcPlayerOnly() {
        // The pending hide-controls runnable is dropped first so it cannot run after the VLC views
        // are gone.
        if (hideVlcControlsRunnable != null) {
            progressHandler.removeCallbacks(hideVlcControlsRunnable);
            hideVlcControlsRunnable = null;
        }

        if (vlcPlayer != null) {
            try { vlcPlayer.stop(); } catch (Exception ignored) {}
            try { vlcPlayer.detachViews(); } catch (Exception ignored) {}
            try { vlcPlayer.release(); } catch (Exception ignored) {}
            vlcPlayer = null;
        }

        if (libVlc != null) {
            try { libVlc.release(); } catch (Exception ignored) {}
            libVlc = null;
        }

        vlcPreparedSeekDone = false;
        vlcRequestedStartMs = 0L;
        lastVlcSeekWallMs = 0L;
        lastVlcSeekTargetMs = 0L;
        lastVlcFalseEndWallMs = 0L;
    }

    /**
     * Order matters: pending seek previews and recoveries are cancelled and the generation bumped
     * before the engines and internal stream go away, then storage cleanup is scheduled and queued
     * next-item work dropped.
     */
    private void releasePlayer() {
        clearKeepScreenOn();
        cancelRemoteSeekPreview("release");
        cancelAviSeekRecovery("release");
        cancelHeavySeekRecovery("release");
        playbackOpenGeneration++;
        releaseExoPlayerOnly(true);
        releaseLibVlcPlayerOnly();
        stopActiveInternalStream();
        schedulePostPlaybackStorageCleanup();
        nextHandler.removeCallbacksAndMessages(null);
    }

    // The more often the seek key repeats, the larger the preview jump becomes.
    private long remoteSeekPreviewStepMs(int repeatCount) {
        // With the default 15 s step this gives 15,000 ms for 0–2 repeats, 60,000 for 3–7, 120,000
        // for 8–13, 300,000 for 14–23 and 600,000 from 24. A step of 2 s is raised to 5,000 ms,
        // and a 900 s step outweighs every tier.
        long baseStepMs = Math.max(5, seekStepSeconds) * 1000L;
        if (repeatCount >= 24) {
            return Math.max(baseStepMs, 600000L);
        }
        if (repeatCount >= 14) {
            return Math.max(baseStepMs, 300000L);
        }
        if (repeatCount >= 8) {
            return Math.max(baseStepMs, 120000L);
        }
        return repeatCount >= 3 ? Math.max(baseStepMs, 60000L) : baseStepMs;
    }

    private void requestLibraryBotAndPlay(LibraryBotAccess access, ArrayList<FileRef> refs, String title, String mimeType) {
        // Only one bot request per activity state; later calls are ignored until
        // botFallbackStarted is cleared.
        if (botFallbackStarted) {
            return;
        }
        if (access == null) {
            access = LibraryBotAccess.EMPTY;
        }
        String botUsername = cleanBotUsername(access.botUsername);
        if (TextUtils.isEmpty(botUsername)) {
            showOverlay("Bot Librerie non configurato per questa sorgente.");
            return;
        }
        long resolvedItemId = access.itemId;
        // A missing or non-positive itemId falls back to mediaId, and a negative mediaId becomes
        // 0, which yields no fallback command.
        long itemId = resolvedItemId <= 0L ? Math.max(0L, mediaId) : resolvedItemId;
        String fallbackCommand = itemId > 0L ? "/file tditem:" + itemId : "";
        // The command stored in the access wins. Without one, itemId 42 yields "/file tditem:42",
        // and itemId 0 yields an empty command and the error overlay.
        String command = firstNonEmpty(access.command, fallbackCommand);
        if (TextUtils.isEmpty(command)) {
            showOverlay("Non riesco a costruire il comando per il Bot Librerie.\nAggiorna il DB media con associazioni libreria/bot.");
            return;
        }
        botFallbackStarted = true;
        showOverlay("Registro accesso al Bot Librerie...");
        // The request runs on a named worker thread, so PlayerTask must post UI work back itself.
        new Thread(new PlayerTask(this, refs, botUsername, command, itemId, title), "lorvalor-library-bot-request").start();
    }

    private void requestRawMtprotoCode(String phoneNumber, Runnable onCodeSent, Runnable onFailure) {
        // Set before the worker starts; nothing in this method clears it, so the task callbacks
        // own that.
        rawMtprotoLoginInProgress = true;
        showOverlay("Invio codice MTProto...");
        new Thread(new RawMtprotoCodeTask(onFailure, onCodeSent, phoneNumber, this), "lorvalor-player-raw-login-code").start();
    }

    // Sends the user back to the Telegram login when the error looks like a lost or incomplete session.
    final boolean requestTelegramLoginRecovery(String title, Throwable error, boolean requireReady, ArrayList<FileRef> refs) {
        Throwable cause = error;
        // Runs once per activity and only for a known mediaId, because the relogin intent carries
        // mediaId so MainActivity can restart this item.
        if (!telegramLoginRecoveryStarted && mediaId > 0L) {
            String emptyMessage = "";
            String errorText;
            if (error == null) {
                errorText = "";
            } else {
                StringBuilder builder = new StringBuilder();
                int depth = 0;
                // Joins up to 8 links of the cause chain as "SimpleName message". For example, an
                // IOException caused by an IllegalStateException("not authorized") becomes
                // "IOException  IllegalStateException not authorized".
                for (; cause != null && depth < 8; cause = cause.getCause(), depth++) {
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(cause.getClass().getSimpleName());
                    builder.append(' ');
                    if (!TextUtils.isEmpty(cause.getMessage())) {
                        builder.append(cause.getMessage());
                    }
                }
                errorText = builder.toString();
            }
            String lowerText = errorText.toLowerCase(Locale.ROOT);
            // Plain substring matches on the lower-cased chain text, so a marker in any cause, not
            // just the top error, counts as an auth error.
            boolean authError = !TextUtils.isEmpty(lowerText) && (lowerText.contains("tdlib non avviato")
                    || lowerText.contains("telegram non pronto") || lowerText.contains("authorization")
                    || lowerText.contains("auth state") || lowerText.contains("not authorized")
                    || lowerText.contains("unauthorized") || lowerText.contains("401")
                    || lowerText.contains("wait phone") || lowerText.contains("wait code")
                    || lowerText.contains("wait password") || lowerText.contains("wait qr")
                    || lowerText.contains("inserisci codice telegram") || lowerText.contains("inserisci password")
                    || lowerText.contains("inserisci numero telegram") || lowerText.contains("session")
                    || lowerText.contains("database is closed") || lowerText.contains("client is closed")
                    || lowerText.contains("tdlib chiuso") || lowerText.contains("logout telegram"));
            // Without requireReady, only the text markers can trigger recovery.
            boolean notReady = requireReady && !TelegramSession.INSTANCE.ready;
            if (!authError && !notReady) {
                return false;
            }
            telegramLoginRecoveryStarted = true;
            // The position is read before releasePlayer below, because the release would lose it.
            long resumeMs = currentPlaybackPositionForRecovery();
            String reason;
            if (authError) {
                reason = "auth_error";
            } else {
                reason = "not_ready";
            }
            LorvalorSupport.appendDebugLog(this, "telegram_login_recovery_start",
                    playerStateLine("reason=".concat(reason))
                            + " mediaId=" + mediaId
                            + " resumeMs=" + resumeMs
                            + " refs=" + (refs == null ? 0 : refs.size())
                            + " title=" + safeTitle(title)
                            + " error=" + safe(error != null ? error.getMessage() : emptyMessage),
                    error);
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_TDLIB", "telegram_login_recovery_start",
                    "reason=" + reason
                            + " mediaId=" + mediaId
                            + " resumeMs=" + resumeMs
                            + " refs=" + (refs == null ? 0 : refs.size())
                            + " title=" + safeTitle(title),
                    error);
            showOverlay("Sessione Telegram da confermare.\n\nTi riporto al login: inserisci codice e password 2FA se richiesti. Quando Telegram sara' pronto, Lorvalor riprovera' questo contenuto in automatico.");
            // Playback and the stream are torn down before leaving, so MainActivity starts the
            // login without an engine still running here.
            releasePlayer();
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and delivers
            // the intent to it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("open_telegram_login", true);
            intent.putExtra("force_telegram_relogin", true);
            intent.putExtra("retry_play_media_id_after_telegram_login", mediaId);
            intent.putExtra("retry_play_resume_ms_after_telegram_login", resumeMs);
            try {
                startActivity(intent);
                finish();
                return true;
            } catch (Exception startError) {
                // Clearing the flag lets a later error try the redirect again when the activity
                // could not be started.
                telegramLoginRecoveryStarted = false;
                showOverlay("Non riesco ad aprire il login Telegram:\n" + safe(startError.getMessage()));
                return false;
            }
        }
        return false;
    }

    private double requiredStreamMBps(TelegramRawStream stream, long durationMs) {
        long totalBytes;
        if (stream == null) {
            totalBytes = telegramRefsSize(currentCastRefs);
        } else {
            totalBytes = stream.lengthBytes();
        }
        // Average MB/s over the whole file. A 4,096 MiB file lasting 7,200,000 ms needs 4096 /
        // 7200 ≈ 0.57. Durations under 1 s are divided by 1, and an unknown size or duration
        // returns 0.
        if (totalBytes > 0L && durationMs > 0L) {
            return totalBytes / 1024.0 / 1024.0 / Math.max(1.0, durationMs / 1000.0);
        }
        return 0.0;
    }

    private void resetAdaptiveRawCacheGuard(String reason) {
        // A cancel is logged only when a guard was actually holding, with heldMs clamped at 0
        // against clock changes.
        if (adaptiveRawCacheGuardActive) {
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_adaptive_cache_guard_cancel",
                    "reason=" + MediaDatabaseUtils.sanitizeLogValue(reason) + " heldMs="
                            + Math.max(0L, System.currentTimeMillis() - adaptiveRawCacheGuardStartedMs));
        }
        adaptiveRawCacheGuardActive = false;
        adaptiveRawCacheGuardResuming = false;
        adaptiveRawCacheGuardStartedMs = 0L;
        adaptiveRawCacheGuardLastLogMs = 0L;
    }

    private ExternalTelegramSource resolveEmbyTelegramSource(EmbySource source, String title, String mimeType) throws IOException, JSONException {
        if (source == null) {
            return null;
        }
        ArrayList<String> endpoints = new ArrayList<>();
        String encodedItemId = Uri.encode(source.itemId);
        String apiKey = source.apiKey;
        String encodedApiKey = Uri.encode(apiKey);
        String baseUrl = source.baseUrl;
        // PlaybackInfo is tried first, then the item itself with Path and MediaSources fields; the
        // first endpoint that yields a valid Telegram link wins.
        endpoints.add(baseUrl + "/Items/" + encodedItemId + "/PlaybackInfo?api_key=" + encodedApiKey);
        endpoints.add(baseUrl + "/Items/" + encodedItemId + "?Fields=Path,MediaSources&api_key=" + encodedApiKey);
        for (String endpoint : endpoints) {
            String body = fetchText(endpoint, apiKey, 2097152);
            if (TextUtils.isEmpty(body)) {
                continue;
            }
            String trimmed = body.trim();
            Object json;
            // A body starting with "[" is parsed as an array and anything else as an object;
            // malformed JSON throws JSONException to the caller instead of trying the next
            // endpoint.
            if (trimmed.startsWith("[")) {
                json = new JSONArray(trimmed);
            } else {
                json = new JSONObject(trimmed);
            }
            String candidate = findTelegramDownloadLinkInJson(json);
            if (TextUtils.isEmpty(candidate)) {
                LorvalorSupport.appendDebugLog(this, "external_emby_resolve_no_path", "endpoint=" + safeUrl(endpoint), null);
                continue;
            }
            // Title preference: name found in the JSON, then the caller's title, then the link's
            // last path segment, then a fixed label.
            String[] titleCandidates = new String[4];
            Uri candidateUri = Uri.parse(candidate);
            titleCandidates[0] = findNameInJson(json);
            titleCandidates[1] = title;
            titleCandidates[2] = candidateUri.getLastPathSegment();
            titleCandidates[3] = "Stream Telegram";
            String resolvedTitle = cleanExternalTitle(firstNonEmpty(titleCandidates));
            String resolvedMime = externalTelegramMime(resolvedTitle, mimeType);
            // The parse result is only a validity check; a link it rejects makes the loop move on
            // to the next endpoint.
            if (parseExternalTelegramDownloadLink(candidateUri, resolvedTitle, resolvedMime) == null) {
                LorvalorSupport.appendDebugLog(this, "external_emby_resolve_invalid_path",
                        "endpoint=" + safeUrl(endpoint) + " candidate=" + safeUrl(candidate), null);
                continue;
            }
            LorvalorSupport.appendDebugLog(this, "external_emby_resolve_found",
                    "endpoint=" + safeUrl(endpoint) + " candidate=" + safeUrl(candidate) + " title=" + safeTitle(resolvedTitle), null);
            return new ExternalTelegramSource(candidateUri, resolvedTitle, resolvedMime);
        }
        // Null means no endpoint produced a usable Telegram link.
        return null;
    }

    final LibraryBotAccess resolveLibraryBotAccess(ArrayList<FileRef> refs) {
        LibraryRepository repository = this.repository;
        if (repository == null) {
            return LibraryBotAccess.EMPTY;
        }
        try {
            LibraryBotAccess access;
            // A known mediaId takes precedence, and the refs are used only when there is no
            // positive mediaId.
            if (mediaId > 0L) {
                access = repository.findLibraryBotAccessForMedia(mediaId);
            } else {
                access = repository.findLibraryBotAccessForRefs(refs);
            }
            if (access == null) {
                MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_library_bot_missing",
                        "mediaId=" + mediaId + " refs=" + (refs == null ? 0 : refs.size()) + " reason=null_access");
                return LibraryBotAccess.EMPTY;
            }
            String command = access.command;
            String botUsername = access.botUsername;
            String accessSource = access.source;
            long libraryId = access.libraryId;
            long itemId = access.itemId;
            // A non-empty bot name is logged as resolved, but the access is returned either way,
            // and requestLibraryBotAndPlay rejects an empty name itself.
            if (!botUsername.isEmpty()) {
                MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_library_bot_resolved",
                        "mediaId=" + mediaId + " resolvedItem=" + itemId + " library=" + libraryId + " bot=@" + botUsername
                                + " source=" + accessSource + " command=" + safe(command));
                LorvalorSupport.appendDebugLog(this, "player_library_bot_resolved",
                        "mediaId=" + mediaId + " resolvedItem=" + itemId + " library=" + libraryId + " bot=@" + botUsername
                                + " source=" + accessSource + " command=" + safe(command), null);
            } else {
                MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_library_bot_missing",
                        "mediaId=" + mediaId + " refs=" + (refs == null ? 0 : refs.size()) + " resolvedItem=" + itemId
                                + " library=" + libraryId + " source=" + accessSource);
            }
            return access;
        } catch (Exception e) {
            LorvalorSupport.appendDebugLog(this, "player_library_bot_resolve_failed", safe(e.getMessage()), e);
            return LibraryBotAccess.EMPTY;
        }
    }

    // Playlist-like files (.strm/.m3u) point to the real stream on their first URL line; HLS playlists are played as they are.
    private Uri resolveStrmTarget(Uri uri, String mimeType, String fileName) {
        if (uri == null) {
            // A null input gives Uri.EMPTY, never null.
            return Uri.EMPTY;
        }
        String uriText = uri.toString();
        Locale locale = Locale.ROOT;
        String lowerUri = uriText.toLowerCase(locale);
        String lowerName;
        if (fileName == null) {
            lowerName = "";
        } else {
            lowerName = fileName.toLowerCase(locale);
        }
        // Files named .strm or .m3u, or with an M3U mime type, are read, while anything ending in
        // .m3u8 is passed through unchanged. So "list.m3u" is read, "live.m3u8" is returned as is,
        // and "x.txt" with mime application/x-mpegurl is read.
        if ((lowerUri.endsWith(".strm") || lowerUri.endsWith(".m3u") || lowerUri.endsWith(".m3u8") || lowerName.endsWith(".strm")
                || lowerName.endsWith(".m3u") || lowerName.endsWith(".m3u8") || "application/x-mpegurl".equalsIgnoreCase(mimeType)
                || "application/vnd.apple.mpegurl".equalsIgnoreCase(mimeType) || "audio/x-mpegurl".equalsIgnoreCase(mimeType))
                && !lowerUri.endsWith(".m3u8") && !lowerName.endsWith(".m3u8")) {
            // A null stream from the resolver is replaced by an empty one, which falls through to
            // returning the original uri.
            try (InputStream stream = getContentResolver().openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream == null
                         ? new ByteArrayInputStream(new byte[0]) : stream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    // Blank lines and "#" lines such as #EXTM3U or #EXTINF are skipped.
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    // The first line with an absolute http, https, file or content scheme wins;
                    // relative entries are ignored.
                    if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("file://")
                            || trimmed.startsWith("content://")) {
                        return Uri.parse(trimmed);
                    }
                }
                return uri;
            } catch (Exception e) {
                // A read failure is only logged, and the original uri is still returned below.
                LorvalorSupport.appendDebugLog(this, "external_strm_read_failed", safe(e.getMessage()), e);
            }
        }
        return uri;
    }

    private void restoreExoControllerBarFromTouch() {
        // Only applies to the ExoPlayer controller; in compatibility mode or without a view
        // nothing changes.
        if (playerView != null && !compatibilityModeActive) {
            // A 9 s auto-hide; the bottom bar is then forced visible and re-laid out in case it
            // had been hidden directly.
            playerView.setControllerShowTimeoutMs(9000);
            applyHandheldControllerLayoutForOrientation();
            setPlaybackControlBarsForInfo(false);
            playerView.showController();
            controllerVisible = true;
            if (exoBottomBar != null) {
                exoBottomBar.setVisibility(View.VISIBLE);
                exoBottomBar.requestLayout();
            }
        }
    }

    final void restorePlaybackControlsAfterInfo(boolean requestFocus) {
        // The ExoPlayer branch returns early, so the VLC branch only runs in compatibility mode
        // and only when focus is requested.
        if (!compatibilityModeActive && playerView != null) {
            playerView.setControllerShowTimeoutMs(9000);
            playerView.showController();
            if (requestFocus) {
                focusDefaultExoControl(19);
            }
            return;
        }
        if (compatibilityModeActive && requestFocus) {
            showVlcControlsTemporarily();
            focusDefaultVlcControl();
        }
    }

    private void resumeAfterBackgroundIfNeeded() {
        // Resumes only after a background release, while not finishing and with no engine already
        // running, so repeated calls are harmless.
        if (releasedForBackgroundResume && !isFinishing() && !isPlaybackEngineActive()) {
            long positionMs = Math.max(0L, backgroundResumePositionMs);
            releasedForBackgroundResume = false;
            // The saved position goes into the launch intent under "resume_position_ms" before
            // startPlayback runs.
            getIntent().putExtra("resume_position_ms", positionMs);
            // Clears the end and next-item state so the restarted playback can run its end-of-item
            // flow again.
            ended = false;
            nextCanceled = false;
            nextStarted = false;
            nextLookupStarted = false;
            nextPreloadStarted = false;
            nextCountdownStarted = false;
            showOverlay("Riprendo lo stream...");
            LorvalorSupport.appendDebugLog(this, "player_background_resume_start",
                    "positionMs=" + positionMs
                            + " wasPlaying=" + backgroundResumeWasPlaying
                            + " title=" + safeTitle(getIntent().getStringExtra("title")),
                    null);
            startPlayback();
        }
    }

    final boolean retryHeavyMkvIntroAfterError(ArrayList<FileRef> refs, String source, String title, String resumeKey, PlaybackException e) {
        // Needs a live ExoPlayer and refs; once used, the retry never fires again here.
        if (heavyMkvIntroRetryUsed || player == null || refs == null || refs.isEmpty()) {
            return false;
        }
        long position = Math.max(0L, player.getCurrentPosition());
        // For example, an error at 50,000 ms is past the 45,000 ms limit and returns false.
        if (position > HEAVY_MKV_INTRO_RETRY_POSITION_MAX_MS) {
            return false;
        }
        long totalSize = currentStreamLengthBytes(refs);
        if (totalSize < HEAVY_MKV_INTRO_RETRY_START_MIN_BYTES) {
            return false;
        }
        // Any one Matroska hint is enough: cast mime, cast title, the given title, source or the
        // mime derived from refs.
        if (!isMatroskaValue(currentCastMime)
                && !isMatroskaValue(currentCastTitle)
                && !isMatroskaValue(title)
                && !isMatroskaValue(source)
                && !isMatroskaValue(mimeFromRefs(refs))) {
            return false;
        }
        if (!isInitialMkvRuntimeFailure(e)) {
            return false;
        }

        // Both flags are set before the task is scheduled, so a second error during the retry
        // cannot schedule another one.
        heavyMkvIntroRetryUsed = true;
        retriedAfterError = true;
        // Math.max(90,000, 30,000) always gives 90,000 ms, the point where the new attempt starts.
        long targetMs = Math.max(
                HEAVY_MKV_INTRO_RETRY_OFFSET_MIN_MS,
                HEAVY_MKV_INTRO_RETRY_OFFSET_MS);
        LorvalorSupport.appendDebugLog(this, "player_heavy_mkv_intro_retry", playerStateLine("initial_mkv_runtime_failure")
                        + " retryAtMs=" + targetMs
                        + " positionMs=" + position
                        + " totalBytes=" + totalSize
                        + " title=" + safeTitle(title)
                        + " code=" + safe(e == null ? "" : e.getErrorCodeName()),
                null);
        MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_heavy_mkv_intro_retry",
                "retryAtMs=" + targetMs
                        + " positionMs=" + position
                        + " totalBytes=" + totalSize
                        + " code=" + safe(e == null ? "" : e.getErrorCodeName())
                        + " cause=" + safe(throwableChainText(e))
                        + " reason=skip_problematic_mkv_intro_once_keep_exoplayer", e);
        showOverlay("Aggancio ExoPlayer piu' avanti nel file...");
        // The retry PlayerTask runs 650 ms later on the main handler with the 90,000 ms target,
        // which releasePlayer does not remove from progressHandler.
        progressHandler.postDelayed(new PlayerTask(this, refs, source, title, resumeKey, targetMs), 650L);
        return true;
    }

}
