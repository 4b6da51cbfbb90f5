/*
 * Plays Telegram-hosted media through either ExoPlayer or a libVLC MediaPlayer; the code here
 * covers the gate before playback and player housekeeping. Before opening a stream it can run a
 * two-stage channel access check on a background thread. That check races a 3.5-second timeout
 * through a shared AtomicBoolean, so exactly one outcome either opens the source or shows the
 * library bot dialog. A chain of AlertDialog show-listeners drives a phone, code and password
 * login, and each step dismisses rawMtprotoDialog before calling the next. Other methods start
 * background lookups, switch VLC tracks, hide the overlay, and write timeline and seek diagnostics
 * to two logs.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    private InternalStreamHandle activeInternalStreamHandle;
    /**
     * logSeekState stays silent until this is positive and lastSeekWallMs is also set.
     */
    int activeSeekLogId;
    boolean aviCompatibilityMode;
    /**
     * When true, logExoTimelineState does nothing and hideToastOverlay hides the overlay without
     * consulting ExoPlayer's buffering state.
     */
    boolean compatibilityModeActive;
    private int currentBackendRequiredMbps;
    int currentBackendTdlibUnsafeParts;
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    /**
     * One-shot flag: maybeHandlePlayerModeBeforeInternal clears it on first read and skips the
     * player-mode preference for that call only.
     */
    private boolean forceInternalOnce;
    long lastSeekTargetMs;
    long lastSeekWallMs;
    private long mediaId;
    MediaEntry nextEpisode;
    /**
     * Set before the next-episode thread starts, so loadNextEpisodeInfoIfNeeded launches at most
     * one lookup even if nextEpisode stays null afterwards.
     */
    private boolean nextLookupStarted;
    TextView overlay;
    /**
     * Identifies the current open attempt; startDeferredPlayback compares its generation argument
     * against it, so a delayed start left over from an earlier attempt does nothing.
     */
    private int playbackOpenGeneration;
    private ExoPlayer player;
    private MediaEntry previousEpisode;
    /**
     * Holds whichever login dialog is showing; every button handler dismisses the dialog through
     * this field, so it must refer to the dialog whose buttons they are attached to.
     */
    private AlertDialog rawMtprotoDialog;
    MediaRepository repository;
    private MediaPlayer vlcPlayer;
    private long vlcRequestedStartMs;
    /**
     * True while a seek waits for its first rendered frame; logSeekState reports its negation as
     * firstFrameRendered.
     */
    boolean waitingForSeekFirstFrame;
    /**
     * Main-looper handler; onAccessCheckResult and onAccessCheckTimeout remove the pending overlay
     * task from it once an outcome is decided.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    String currentCastMime = "";
    String currentBackendReason = "";

    private void onPlayerMenuInfoSelected() {
        togglePlayerInfoPanel("player_menu");
    }

    /**
     * An empty or whitespace-only code keeps the dialog open with a field error; otherwise the
     * dialog is closed before the code is confirmed.
     */
    private void onRawMtprotoCodeSubmit(EditText text, Runnable onSuccess, Runnable onFallback, View view) {
        String code = text.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            text.setError("Inserisci il codice");
            return;
        }
        rawMtprotoDialog.dismiss();
        confirmRawMtprotoCode(code, onSuccess, onFallback);
    }

    private void onRawMtprotoCodeFallback(Runnable onFallback, View view) {
        rawMtprotoDialog.dismiss();
        if (onFallback != null) {
            onFallback.run();
        }
    }

    /**
     * The buttons' click listeners are replaced after the dialog is shown, which stops
     * AlertDialog's automatic dismissal, so a failed validation leaves the dialog open. The
     * neutral button abandons this login and runs onFallback if one was given.
     */
    private void onRawMtprotoCodeDialogShown(EditText text, Runnable onSuccess, Runnable onFallback,
            DialogInterface dialog) {
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onRawMtprotoCodeSubmit(text, onSuccess, onFallback, v));
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(v -> onRawMtprotoCodeFallback(onFallback, v));
    }

    /**
     * Ignores the dialog and button index and only runs the callback, treating null as nothing to
     * do.
     */
    private static void runRawMtprotoErrorCallback(Runnable callback, DialogInterface dialog, int which) {
        if (callback != null) {
            callback.run();
        }
    }

    private void finishOnRawMtprotoError(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * The number is normalized before validation, written back into the field and stored under
     * telegram_phone before the dialog closes. An invalid number leaves the dialog up with an
     * error asking for international format.
     */
    private void onRawMtprotoPhoneSubmit(EditText text, SharedPreferences preferences, Runnable onSuccess,
            Runnable onFallback, View view) {
        String phone = normalizePhoneValue(text.getText().toString().trim());
        if (!isValidPhoneValue(phone)) {
            text.setError("Usa formato internazionale, es. +39...");
            return;
        }
        text.setText(phone);
        preferences.edit().putString("telegram_phone", phone).apply();
        rawMtprotoDialog.dismiss();
        requestRawMtprotoCode(phone, onSuccess, onFallback);
    }

    private void onRawMtprotoIntroFallback(Runnable onFallback, View view) {
        rawMtprotoDialog.dismiss();
        if (onFallback != null) {
            onFallback.run();
        }
    }

    private void onRawMtprotoIntroCancel(View view) {
        rawMtprotoDialog.dismiss();
        finish();
    }

    private void onRawMtprotoIntroDialogShown(EditText text, SharedPreferences preferences, Runnable onSuccess,
            Runnable onFallback, DialogInterface dialog) {
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onRawMtprotoPhoneSubmit(text, preferences, onSuccess, onFallback, v));
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(v -> onRawMtprotoIntroFallback(onFallback, v));
        // Cancelling the phone step closes the dialog and finishes the activity, unlike the
        // neutral button, which falls back.
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::onRawMtprotoIntroCancel);
    }

    private void onRawMtprotoPasswordSubmit(EditText text, Runnable onSuccess, Runnable onFallback,
            View view) {
        // Unlike the code and phone, the password is not trimmed, so surrounding spaces are
        // submitted as typed; only a completely empty value is rejected.
        String password = text.getText().toString();
        if (TextUtils.isEmpty(password)) {
            text.setError("Inserisci la password");
            return;
        }
        rawMtprotoDialog.dismiss();
        confirmRawMtprotoPassword(password, onSuccess, onFallback);
    }

    private void onRawMtprotoPasswordFallback(Runnable onFallback, View view) {
        rawMtprotoDialog.dismiss();
        if (onFallback != null) {
            onFallback.run();
        }
    }

    private void onRawMtprotoPasswordDialogShown(EditText text, Runnable onSuccess, Runnable onFallback,
            DialogInterface dialog) {
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onRawMtprotoPasswordSubmit(text, onSuccess, onFallback, v));
        rawMtprotoDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(v -> onRawMtprotoPasswordFallback(onFallback, v));
    }

    private void disableExoSubtitles() {
        Player player = this.player;
        // Per-track text overrides are cleared before the text type is disabled, so no earlier
        // subtitle choice is left in the parameters; player must already exist.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }

    private void selectVlcAudioTrack(int trackId) {
        try {
            vlcPlayer.setAudioTrack(trackId);
        } catch (Exception e) {
            showOverlay("Cambio audio non riuscito:\n" + safe(e.getMessage()));
        }
    }

    private void disableVlcSubtitles() {
        try {
            // In libVLC a subtitle track id of -1 turns subtitles off. Failures in any VLC track
            // change are shown in the overlay instead of propagating.
            vlcPlayer.setSpuTrack(-1);
        } catch (Exception e) {
            showOverlay("Disattivazione sottotitoli non riuscita:\n" + safe(e.getMessage()));
        }
    }

    private void selectVlcSubtitleTrack(int trackId) {
        try {
            vlcPlayer.setSpuTrack(trackId);
        } catch (Exception e) {
            showOverlay("Cambio sottotitolo non riuscito:\n" + safe(e.getMessage()));
        }
    }

    private void onVlcEvent(MediaPlayer.Event event) {
        handleVlcEvent(event);
    }

    private void postVlcEvent(MediaPlayer.Event event) {
        // Moves each VLC event onto the UI thread, so handleVlcEvent runs there whichever thread
        // delivers it.
        runOnUiThread(() -> onVlcEvent(event));
    }

    private void seekVlcToRequestedStart() {
        seekVlcTo(vlcRequestedStartMs, "vlc_initial_resume");
    }

    private void hideCompatibilityOverlay() {
        View overlay = this.overlay;
        // Hides only in compatibility mode; in ExoPlayer mode this call leaves the overlay as it
        // is.
        if (overlay != null && compatibilityModeActive) {
            overlay.setVisibility(View.GONE);
        }
    }

    private void hideToastOverlay() {
        if (overlay != null) {
            // With ExoPlayer active, the overlay stays up while there is no player or the player
            // is buffering; in compatibility mode it is hidden unconditionally.
            if (!compatibilityModeActive) {
                Player player = this.player;
                // Keep the overlay while ExoPlayer is still buffering.
                if (player == null || player.getPlaybackState() == Player.STATE_BUFFERING) {
                    return;
                }
            }
            overlay.setVisibility(View.GONE);
        }
    }

    private void startDeferredPlayback(int generation, long delayMs, InternalStreamHandle handle) {
        // Only start if this is still the current open attempt.
        if (player != null && !isFinishing() && generation == playbackOpenGeneration) {
            if (player.getPlayerError() != null) {
                return;
            }
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_deferred_start",
                    playerStateLine("generation=" + generation + " prepared=true delayMs=" + delayMs + " length="
                    + handle.length + " bufferedMs=" + player.getTotalBufferedDuration()));
            player.play();
        }
    }

    private void showStreamOpeningIfPending(AtomicBoolean finished) {
        // Runs as the delayed overlay task and shows the opening message only if neither the check
        // result nor the timeout has claimed the finished flag yet.
        if (!finished.get() && !isFinishing()) {
            showOverlay("Apro lo stream Telegram...");
        }
    }

    private void onAccessCheckTimeout(AtomicBoolean finished, Runnable overlayTask, ArrayList refs, LibraryBot bot,
            String url, String title, String posterUrl) {
        // compareAndSet lets only the first of the timeout and the check result proceed; the other
        // returns without opening anything.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        progressHandler.removeCallbacks(overlayTask);
        MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_channel_access_check_timeout",
                new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=").append(mediaId)
                .append(" timeoutMs=3500 bot=@").append(cleanBotUsername(bot == null ? "" : bot.username)).toString(),
                null);
        MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_channel_access_check_timeout_direct",
                new StringBuilder("refs=").append(refs != null ? refs.size() : 0).append(" mediaId=").append(mediaId)
                .append(" action=open_direct").toString());
        // A timeout never blocks playback: the stream is opened directly, as if access had been
        // confirmed.
        openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
    }

    private void waitForAccessCheckTimeout(Runnable timeoutTask) {
        try {
            // Blocks the calling thread for 3.5 s, so it must run off the UI thread. An interrupt
            // drops the timeout entirely and leaves the decision to the check result.
            Thread.sleep(3500L);
        } catch (InterruptedException e) {
            return;
        }
        runOnUiThread(timeoutTask);
    }

    private void onAccessCheckResult(AtomicBoolean finished, Runnable overlayTask, Runnable timeoutTask,
            Exception fastError, List fastMissing, ArrayList refs, String url, String title, String posterUrl,
            Exception fullError, List fullMissing, LibraryBot bot) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        progressHandler.removeCallbacks(overlayTask);
        progressHandler.removeCallbacks(timeoutTask);
        if (isFinishing()) {
            return;
        }
        // Decisions run in order: fast check clean, then full check clean, then uncertain errors,
        // and each of these opens the stream directly. For example, if the fast check reports two
        // missing chats and the full check returns an empty list, the second branch opens the
        // stream.
        if (fastError == null && (fastMissing == null || fastMissing.isEmpty())) {
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_channel_access_check_ok",
                    new StringBuilder("refs=").append(refs != null ? refs.size() : 0).append(" mediaId=")
                    .append(mediaId).toString());
            openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
            return;
        }
        if (fullError == null && fullMissing != null && fullMissing.isEmpty()) {
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_channel_access_check_full_ok",
                    new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=")
                    .append(mediaId).append(" fastMissingCount=").append(fastMissing != null ? fastMissing.size() : 0)
                    .append(" action=open_direct").toString());
            openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
            return;
        }
        // An error not recognised as access denied counts as uncertain, so the stream is opened
        // directly rather than blocked.
        if (fastError != null && !isLikelyTelegramAccessDenied(fastError)) {
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_channel_access_check_uncertain_direct",
                    new StringBuilder("refs=").append(refs != null ? refs.size() : 0).append(" mediaId=")
                    .append(mediaId).append(" failure=").append(safe(fastError.getMessage()))
                    .append(" action=open_direct").toString(), fastError);
            openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
            return;
        }
        if (fullError != null && !isLikelyTelegramAccessDenied(fullError)) {
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER",
                    "player_channel_access_check_full_uncertain_direct",
                    new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=")
                    .append(mediaId).append(" fastMissingCount=").append(fastMissing != null ? fastMissing.size() : 0)
                    .append(" failure=").append(safe(fullError.getMessage())).append(" action=open_direct")
                    .toString(), fullError);
            openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
            return;
        }
        // fullMissing stays null when the full check never ran or threw, even with an
        // access-denied error, so those cases also open directly.
        if (fullMissing == null) {
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_channel_access_check_fast_missing_direct",
                    new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=")
                    .append(mediaId).append(" missingCount=").append(fastMissing != null ? fastMissing.size() : 0)
                    .append(" action=open_direct").toString(), null);
            openPlaybackSource(refs, url, title, posterUrl, "Apertura stream Telegram diretto...");
            return;
        }
        // Reached only when the full check returned a non-empty list, because a thrown full check
        // leaves fullMissing null. This is the only path that shows the library bot dialog instead
        // of opening the stream.
        MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_channel_access_check_missing",
                new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=").append(mediaId)
                .append(" fastMissingCount=").append(fastMissing != null ? fastMissing.size() : 0)
                .append(" missingCount=").append(fullMissing.size()).append(" failure=")
                .append(safe(fullError == null ? "" : fullError.getMessage())).toString(),
                fullError != null ? fullError : fastError);
        showLibraryBotRequiredDialog(bot, refs, title, posterUrl, fullMissing, null);
    }

    private void runAccessCheck(ArrayList refs, AtomicBoolean finished, Runnable overlayTask, Runnable timeoutTask,
            String url, String title, String posterUrl, LibraryBot bot) {
        // The defaults mirror a clean fast result. If the fast check throws, fastMissing stays
        // this empty list, fullMissing stays null and fastError carries the exception.
        ArrayList fastMissing = new ArrayList<>();
        ArrayList fullMissing = null;
        Exception fastError = null;
        Exception fullError = null;
        try {
            TelegramAccessChecker checker = TelegramAccessChecker.instance;
            // The timeout argument always evaluates to 3000 ms.
            fastMissing = checker.findMissingChatsFast(Math.max(1000L, 3000L), refs);
            if (!fastMissing.isEmpty()) {
                // The fast check is not conclusive: confirm with the full check.
                MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_channel_access_check_fast_uncertain",
                        new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=")
                        .append(mediaId).append(" missingCount=").append(fastMissing.size())
                        .append(" action=verify_full").toString());
                try {
                    // The full check runs only when the fast one reported missing chats, and its
                    // failure is kept separately in fullError.
                    fullMissing = checker.findMissingChats(refs);
                } catch (Exception e) {
                    fullError = e;
                }
            }
        } catch (Exception e) {
            LorvalorSupport.appendDebugLog(this, "player_channel_access_check_failed", safe(e.getMessage()), e);
            fastError = e;
        }
        final Exception fastErrorResult = fastError;
        final ArrayList fastMissingResult = fastMissing;
        final Exception fullErrorResult = fullError;
        final ArrayList fullMissingResult = fullMissing;
        // The results are copied into final locals so the lambda can capture them, then handed to
        // the UI thread.
        runOnUiThread(() -> onAccessCheckResult(finished, overlayTask, timeoutTask, fastErrorResult,
                fastMissingResult, refs, url, title, posterUrl, fullErrorResult, fullMissingResult, bot));
    }

    // Reads an unsigned 32-bit little-endian value.
    private long littleEndianUInt(byte[] data, int offset) {
        // Short or null input yields 0, which cannot be told apart from a stored zero.
        if (data == null || data.length < offset + 4) return 0L;
        // Masking each byte with 0xFFL stops sign extension. Bytes 0x01 0x02 0x00 0x00 give 1 +
        // 2*256 = 513, and four 0xFF bytes give 4294967295 rather than -1.
        return (data[offset] & 0xFFL) | ((data[offset + 1] & 0xFFL) << 8) | ((data[offset + 2] & 0xFFL) << 16) | ((data[offset + 3] & 0xFFL) << 24);
    }

    final void loadNextEpisodeInfoIfNeeded() {
        // Requires a positive mediaId; unlike loadPlayerMediaHeader, it does not check repository.
        if (!nextLookupStarted && nextEpisode == null && mediaId > 0L) {
            nextLookupStarted = true;
            new Thread(new PlayerActivityTask(this, 20), "lorvalor-next-episode-lookup").start();
        }
    }

    private void loadPlayerMediaHeader() {
        if (mediaId > 0L && repository != null) {
            new Thread(new PlayerActivityTask(this, 16), "lorvalor-player-header").start();
        }
    }

    final void loadPreviousEpisodeInfoIfNeeded() {
        // Unlike the next-episode lookup, this one has no started flag; it runs whenever
        // previousEpisode is still null and mediaId is positive.
        if (previousEpisode == null && mediaId > 0L) {
            new Thread(new PlayerActivityTask(this, 18), "lorvalor-prev-episode-lookup").start();
        }
    }

    private long localUriLength(Uri uri) {
        long length = 0L;
        // Returns 0 for null, for schemes other than file and content, and on any exception.
        if (uri == null) {
            return 0L;
        }
        try {
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme)) {
                return new File(uri.getPath()).length();
            }
            if ("content".equalsIgnoreCase(scheme)) {
                AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                if (descriptor != null) {
                    long descriptorLength = descriptor.getLength();
                    descriptor.close();
                    // AssetFileDescriptor reports an unknown length as -1, which is clamped to 0
                    // here.
                    length = Math.max(0L, descriptorLength);
                }
            }
        } catch (Exception e) {}
        return length;
    }

    final void logExoTimelineState(String reason) {
        Player player = this.player;
        // Nothing is logged in compatibility mode or before the player exists.
        if (player != null && !compatibilityModeActive) {
            long duration = player.getDuration();
            long positionMs = Math.max(0L, this.player.getCurrentPosition());
            long bufferedMs = Math.max(0L, this.player.getBufferedPosition());
            StringBuilder builder = new StringBuilder();
            builder.append(playerStateLine(reason));
            builder.append(" seekable=");
            builder.append(this.player.isCurrentMediaItemSeekable());
            builder.append(" live=");
            builder.append(this.player.isCurrentMediaItemLive());
            builder.append(" durationKnown=");
            // ExoPlayer reports an unknown duration as C.TIME_UNSET, so durationKnown is true only
            // for a positive value that is set.
            builder.append(duration > 0L && duration != C.TIME_UNSET);
            builder.append(" durationRawMs=");
            builder.append(duration);
            builder.append(" positionMs=");
            builder.append(positionMs);
            builder.append(" bufferedMs=");
            String line = builder.append(bufferedMs).append(" bufferedPct=").append(this.player.getBufferedPercentage())
                    .append(" backendReason=").append(safe(currentBackendReason)).append(" tdlibUnsafeParts=")
                    .append(currentBackendTdlibUnsafeParts).append(" requiredMbps=").append(currentBackendRequiredMbps)
                    .append(" localHttp=").append(activeInternalStreamHandle != null).append(" directDataSource=")
                    .append(currentPlaybackUsesDirectTelegramDataSource).toString();
            // The same line goes to both the debug log and the info log.
            LorvalorSupport.appendDebugLog(this, "player_exo_timeline", line, null);
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_exo_timeline", line);
        }
    }

    final void logSeekState(String reason) {
        if (activeSeekLogId > 0 && lastSeekWallMs > 0L) {
            // Elapsed time is measured on the wall clock from lastSeekWallMs. reachedMs is -1 when
            // no player exists, so deltaMs then comes out negative.
            long elapsedMs = System.currentTimeMillis() - lastSeekWallMs;
            Player player = this.player;
            long reachedMs;
            if (player == null) {
                reachedMs = -1L;
            } else {
                reachedMs = Math.max(0L, player.getCurrentPosition());
            }
            StringBuilder builder = new StringBuilder();
            builder.append(playerStateLine(reason));
            builder.append(" seekId=");
            builder.append(activeSeekLogId);
            builder.append(" requestedMs=");
            builder.append(lastSeekTargetMs);
            builder.append(" reachedMs=");
            builder.append(reachedMs);
            builder.append(" deltaMs=");
            // For example, a request of 60000 that reaches 59500 logs deltaMs=-500; the info log
            // below leaves deltaMs out.
            builder.append(reachedMs - lastSeekTargetMs);
            builder.append(" elapsedMs=");
            builder.append(elapsedMs);
            builder.append(" firstFrameRendered=");
            LorvalorSupport.appendDebugLog(this, "player_seek_state",
                    builder.append(!waitingForSeekFirstFrame).append(" avi=").append(aviCompatibilityMode)
                    .append(" mime=").append(safe(currentCastMime)).toString(), null);
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(playerStateLine(reason));
            logBuilder.append(" seekId=");
            logBuilder.append(activeSeekLogId);
            logBuilder.append(" requestedMs=");
            logBuilder.append(lastSeekTargetMs);
            logBuilder.append(" reachedMs=");
            logBuilder.append(reachedMs);
            logBuilder.append(" elapsedMs=");
            MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_seek_state",
                    logBuilder.append(elapsedMs).append(" firstFrameRendered=").append(!waitingForSeekFirstFrame)
                    .append(" avi=").append(aviCompatibilityMode).append(" mime=").append(safe(currentCastMime))
                    .toString());
        }
    }

    private boolean looksLikeOpenDmlAvi(ArrayList<ChatTarget2> refs, String url) {
        // OpenDML (AVIX): the file extends beyond the first RIFF chunk.
        PlaybackWindow info = riffInfo(url);
        // Uses riffInfo's startMs as the total file size and endMs as the end of the first RIFF
        // chunk. The header counts only if it is active and both values are positive.
        if (info.active && info.startMs > 0L && info.endMs > 0L) {
            long fileSize = info.startMs;
            long firstRiffEnd = info.endMs;
            // More than 16 bytes past the first chunk means further data follows. For example, a
            // total of 2000000 with the first chunk ending at 1000000 counts as OpenDML, while a
            // total of 1000010 does not.
            boolean openDml = fileSize > 16L + firstRiffEnd;
            LorvalorSupport.appendDebugLog(this, "player_avi_riff_probe", "streamUrl=" + safeUrl(url) + " totalSize=" + fileSize + " firstRiffEnd=" + firstRiffEnd + " openDml=" + openDml, null);
            return openDml;
        }
        // Without a usable RIFF header, files of 1 GiB or more are treated as OpenDML.
        return sourceSize(refs, url) >= 1073741824L;
    }

    /**
     * These static bridges let listeners outside the activity reach its private handlers.
     */
    public static void invokeTrackDialogAction() {
        trackDialogAction();
    }

    public static void invokeVlcControlsOverlayClick(PlayerActivity activity, View view) {
        activity.onVlcControlsOverlayClick(view);
    }

    public static boolean invokeUiTouch(PlayerActivity activity, View view, MotionEvent event) {
        return activity.onUiTouch(view, event);
    }

    private void markLibraryBotAccepted(String username) {
        String cleaned = cleanBotUsername(username);
        if (TextUtils.isEmpty(cleaned)) {
            return;
        }
        // Names are stored lowercased with Locale.ROOT in a comma-separated list, so containsToken
        // skips a name that differs only in case.
        String token = cleaned.toLowerCase(Locale.ROOT);
        // Preference errors are swallowed, leaving the bot unrecorded.
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
            String accepted = sharedPreferences.getString("accepted_library_bot_usernames", "");
            if (containsToken(accepted, token)) {
                return;
            }
            // The first accepted name is stored without a leading comma.
            String updated = !TextUtils.isEmpty(accepted) ? accepted + "," + token : token;
            sharedPreferences.edit().putString("accepted_library_bot_usernames", updated).apply();
        } catch (Exception e) {}
    }

    private boolean maybeHandlePlayerModeBeforeInternal(ArrayList<ChatTarget2> refs, String url, String title) {
        // Returns true when the request went to an external player or the choice dialog, meaning
        // the caller must not start internal playback. With neither refs nor url there is nothing
        // to hand off.
        if ((refs == null || refs.isEmpty()) && TextUtils.isEmpty(url)) return false;
        if (forceInternalOnce) { forceInternalOnce = false; return false; }
        // A missing preference defaults to internal, and any unrecognised value also falls through
        // to internal playback.
        String mode = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString("player_mode", "internal");
        if ("external".equals(mode)) {
            showOverlay("Apro con player esterno...");
            openWithExternalPlayer(refs, url, title);
            return true;
        }
        if ("ask".equals(mode)) {
            showPlayerChoiceDialog(refs, url, title);
            return true;
        }
        return false;
    }
}
