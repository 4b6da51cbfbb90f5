/*
 * Runs video playback with two engines: ExoPlayer by default, and LibVLC when
 * compatibilityModeActive is set. The position, duration, buffering, seek and bottom-bar helpers
 * all branch on that flag, so the flag and the two player fields must change together.
 * Remote-control seeks first build a preview (base, target, direction), and that preview is later
 * committed to whichever engine is active or cancelled. Recovery and commit runnables go on
 * progressHandler, and the next-episode flow uses nextHandler. Exit saves progress, clears both
 * handlers, releases the engines and finishes, and playerExitInProgress ensures this happens at
 * most once.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import callbacks.ActivityCallback;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import text.StringOutlines;

public class PlayerActivity extends Activity {
    /**
     * When this handle is set and reports a positive lengthBytes, currentStreamLengthBytes uses
     * that length instead of summing part sizes.
     */
    private InternalStreamHandle activeInternalStreamHandle;
    boolean aviCompatibilityMode;
    /**
     * Pending runnable posted on progressHandler; it is kept so it can be removed, and null means
     * none is pending.
     */
    private Runnable aviSeekRecoveryRunnable;
    boolean compatibilityModeActive;
    /**
     * The backend fields from here to currentBackendRequiredMbps are copied from the latest
     * BackendDecision in chooseStreamingBackend.
     */
    private int currentBackendParts;
    private int currentBackendRawReadyParts;
    private int currentBackendRequiredMbps;
    int currentBackendTdlibUnsafeParts;
    private Uri currentCastUri;
    boolean ended;
    private View exoBottomBar;
    private Runnable heavySeekRecoveryRunnable;
    /**
     * Wall-clock time of the last committed remote seek, stamped in commitRemoteSeekPreview.
     */
    private long lastRemoteSeekCommandWallMs;
    private LibVLC libVlc;
    private AlertDialog libraryBotDialog;
    boolean nextCanceled;
    private boolean nextCountdownStarted;
    TextView overlay;
    private ExoPlayer player;
    /**
     * Set on the first exitPlayerImmediately call so later calls return at once.
     */
    private boolean playerExitInProgress;
    PlayerView playerView;
    private boolean rawMtprotoLoginInProgress;
    /**
     * Remote seek preview state: the pending commit runnable, the active flag, the start position,
     * the requested target and the direction; base, target and direction are read only while the
     * flag is true.
     */
    private Runnable remoteSeekCommitRunnable;
    private boolean remoteSeekPreviewActive;
    private long remoteSeekPreviewBaseMs;
    private int remoteSeekPreviewDirection;
    private long remoteSeekPreviewTargetMs;
    private View vlcBottomBar;
    private MediaPlayer vlcPlayer;
    private VLCVideoLayout vlcVideoLayout;
    /**
     * Both handlers use the main looper, so their posted runnables run on the UI thread; exit
     * wipes both queues.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    final Handler nextHandler = new Handler(Looper.getMainLooper());
    /**
     * currentChapterIndex stops at the first entry past the position, so entries are expected in
     * ascending value order (milliseconds).
     */
    private final ArrayList<ValueLabel> playerChapters = new ArrayList<>();
    /**
     * These start as empty strings, so codecHint's concatenation never contains the text "null"
     * from them.
     */
    String currentCastTitle = "";
    String currentCastMime = "";
    String currentBackendReason = "";

    /**
     * Removes the pending runnable and clears the field, and logs only when one was pending, so
     * repeated calls do nothing.
     */
    final void cancelAviSeekRecovery(String source) {
        Runnable recovery = this.aviSeekRecoveryRunnable;
        if (recovery != null) {
            progressHandler.removeCallbacks(recovery);
            this.aviSeekRecoveryRunnable = null;
            LorvalorSupport.appendDebugLog(this, "player_avi_seek_recovery_cancelled", playerStateLine(source), null);
        }
    }

    final void cancelHeavySeekRecovery(String source) {
        Runnable recovery = this.heavySeekRecoveryRunnable;
        if (recovery != null) {
            progressHandler.removeCallbacks(recovery);
            this.heavySeekRecoveryRunnable = null;
            LorvalorSupport.appendDebugLog(this, "player_heavy_seek_recovery_cancelled", playerStateLine(source), null);
        }
    }

    /**
     * Marks autoplay as cancelled, saves progress as not ended, shows the controller and a
     * cancellation message, and posts a PlayerTask on the overlay after 1800 ms.
     */
    private void cancelNextPlayback() {
        nextCanceled = true;
        nextCountdownStarted = false;
        hideNextOverlay();
        saveProgress(false);
        if (playerView != null) {
            playerView.showController();
        }
        if (overlay != null) {
            overlay.setText("Riproduzione automatica annullata.");
            overlay.setVisibility(View.VISIBLE);
            overlay.postDelayed(new PlayerTask(this, 14), 1800L);
        }
    }

    /**
     * The commit runnable is removed before the flag is cleared, so a preview cancelled here can
     * never be committed later; the cancel is logged only if a preview was active.
     */
    private void cancelRemoteSeekPreview(String source) {
        Runnable commit = this.remoteSeekCommitRunnable;
        if (commit != null) {
            progressHandler.removeCallbacks(commit);
            this.remoteSeekCommitRunnable = null;
        }
        if (remoteSeekPreviewActive) {
            LorvalorSupport.appendDebugLog(this, "player_remote_seek_preview_cancel",
                    playerStateLine(source) + " targetMs=" + remoteSeekPreviewTargetMs, null);
        }
        remoteSeekPreviewActive = false;
    }

    /**
     * Returns null for null or empty parts. Otherwise it delegates the choice with the
     * media_duration_ms extra (0 when absent), stores the decision's counters in the activity
     * fields, and logs the summary to both logs.
     */
    private BackendDecision chooseStreamingBackend(ArrayList<StreamPart> parts, String source) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        BackendDecision decision = LorvalorSupport.decideStreamingBackend(this, parts, aviCompatibilityMode, source,
                getIntent().getLongExtra("media_duration_ms", 0L));
        String reason = decision.reason;
        currentBackendReason = reason;
        currentBackendRawReadyParts = decision.rawReadyParts;
        currentBackendParts = decision.parts;
        currentBackendTdlibUnsafeParts = decision.tdlibUnsafeParts;
        currentBackendRequiredMbps = decision.requiredMbps;
        LorvalorSupport.appendDebugLog(this, "player_backend_decision", decision.summary(), null);
        DiagnosticsLog.record(this, "LORVALOR_PLAYER", "player_backend_decision", decision.summary());
        // Each of these three reasons says the chosen path needs a session that is missing, so
        // recovery of the shared raw session is requested.
        if ("RAW_REQUIRED_BUT_SESSION_UNAVAILABLE".equals(reason)
                || "TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_SESSION_UNAVAILABLE".equals(reason)
                || "TDLIB_UNSAFE_PARTS_SESSION_UNAVAILABLE".equals(reason)) {
            RawSessionManager.shared.requestRecovery(this, "player_backend_decision");
        }
        return decision;
    }

    /**
     * Assumes min <= max; for example clampInt(15, 0, 10) gives 10 and clampInt(-3, 0, 10) gives
     * 0.
     */
    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Negative targets become 0, and the upper cap applies only for a known positive duration:
     * target 125000 with duration 120000 gives 120000, while with duration 0 or TIME_UNSET the
     * target stays 125000.
     */
    private long clampSeekTarget(long targetMs, long durationMs) {
        long target = Math.max(0L, targetMs);
        return durationMs > 0L && durationMs != C.TIME_UNSET ? Math.min(durationMs, target) : target;
    }

    private String cleanBotUsername(String raw) {
        String name = raw == null ? "" : raw.trim();
        while (name.startsWith("@")) {
            name = name.substring(1).trim();
        }
        if (name.startsWith("https://t.me/")) {
            name = name.substring(13).trim();
        } else if (name.startsWith("http://t.me/")) {
            name = name.substring(12).trim();
        }
        int slash = name.indexOf('/');
        if (slash >= 0) {
            name = name.substring(0, slash);
        }
        int query = name.indexOf('?');
        return (query >= 0 ? name.substring(0, query) : name).trim();
    }

    /**
     * Strips one ".strm" and then one ".m3u", case-insensitively, so "Film.m3u.strm" gives "Film"
     * but "Film.strm.m3u" gives "Film.strm"; an empty result falls back to the default title.
     */
    private String cleanExternalTitle(String title) {
        String cleaned = safe(title).trim();
        if (cleaned.toLowerCase(Locale.ROOT).endsWith(".strm")) {
            cleaned = cleaned.substring(0, Math.max(0, cleaned.length() - 5)).trim();
        }
        if (cleaned.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
            cleaned = cleaned.substring(0, Math.max(0, cleaned.length() - 4)).trim();
        }
        return TextUtils.isEmpty(cleaned) ? "Stream Telegram" : cleaned;
    }

    /**
     * Clears the window flag and the per-view flag on both engine surfaces, because either one may
     * be holding the screen on; a failure on the window flag is ignored.
     */
    private void clearKeepScreenOn() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {}
        if (playerView != null) {
            playerView.setKeepScreenOn(false);
        }
        if (vlcVideoLayout != null) {
            vlcVideoLayout.setKeepScreenOn(false);
        }
    }

    private void clearPendingLibraryBotGate() {
        try {
            // Both pending keys are removed in one edit, so neither key is left without the other.
            getSharedPreferences("lorvalor_tv_settings", 0).edit().remove("pending_library_bot_media_id")
                    .remove("pending_library_bot_username").apply();
        } catch (Exception ignored) {}
    }

    private void closeAfterBotRefusal() {
        try {
            // Closes every activity in this task; if that throws, only this activity is finished.
            finishAffinity();
        } catch (Exception e) {
            finish();
        }
    }

    private String codecHint() {
        // A lowercase hint combines title, mime and URI, so an AVI is recognised by extension or
        // by the x-msvideo type in any of the three.
        String hint = (currentCastTitle + " " + currentCastMime + " " + (currentCastUri == null ? "" : currentCastUri))
                .toLowerCase(Locale.ROOT);
        if (!hint.contains(".avi") && !hint.contains("x-msvideo")) {
            return "Il formato audio/video richiede un decoder non disponibile su questo dispositivo.";
        }
        return "I file AVI possono contenere DivX, Xvid, MPEG-4 ASP, MP3, AC3 o PCM: alcuni decoder non sono disponibili su Android TV.";
    }

    /**
     * Returns a readable codec label by matching substrings of the lowercased mime and codecs
     * strings. Otherwise it returns the raw sampleMimeType in its original case, or "-" when that
     * is empty.
     */
    private String codecName(Format format, int trackType) {
        String codecs = safe(format.codecs).toLowerCase(Locale.ROOT);
        String mime = safe(format.sampleMimeType).toLowerCase(Locale.ROOT);
        if (trackType == C.TRACK_TYPE_VIDEO) {
            // Dolby Vision is tested before HEVC because both can share the same codecs family.
            if (mime.contains("dolby-vision") || codecs.startsWith("dv")) return "Dolby Vision/HEVC";
            if (mime.contains("hevc") || codecs.startsWith("hev") || codecs.startsWith("hvc")) return "HEVC (H.265)";
            if (mime.contains("avc") || codecs.startsWith("avc")) return "AVC (H.264)";
            if (mime.contains("mpeg2")) return "MPEG-2";
            if (mime.contains("mp4v")) return "MPEG-4 ASP";
            if (mime.contains("vp9")) return "VP9";
            if (mime.contains("vp8")) return "VP8";
            if (mime.contains("av01")) return "AV1";
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            // E-AC3 must be tested before AC3, since "eac3" also contains "ac3". AAC comes before
            // the "mpeg" test, so audio/mpeg maps to MP3.
            if (mime.contains("eac3")) return "E-AC3";
            if (mime.contains("ac3")) return "AC3";
            if (mime.contains("mp4a") || codecs.startsWith("mp4a")) return "AAC";
            if (mime.contains("mpeg")) return "MP3";
            if (mime.contains("flac")) return "FLAC";
            if (mime.contains("opus")) return "Opus";
            if (mime.contains("vorbis")) return "Vorbis";
            if (mime.contains("dts")) return "DTS";
        }
        return !TextUtils.isEmpty(format.sampleMimeType) ? format.sampleMimeType : "-";
    }

    /**
     * Commits only when a preview is active and an engine is running; in any other case it just
     * drops the preview flag. The target is clamped to the duration, and in AVI mode it is passed
     * through the approximation step.
     */
    private void commitRemoteSeekPreview(String source) {
        if (remoteSeekPreviewActive && isPlaybackEngineActive()) {
            long durationMs = currentPlaybackDurationMs();
            long targetMs = clampSeekTarget(remoteSeekPreviewTargetMs, durationMs);
            if (aviCompatibilityMode) {
                targetMs = approximateAviSeekTarget(targetMs);
            }
            int direction = remoteSeekPreviewDirection;
            long baseMs = remoteSeekPreviewBaseMs;
            // Preview state is cleared and the wall time stamped before seeking, so the log below
            // reports what was actually sent.
            remoteSeekPreviewActive = false;
            remoteSeekCommitRunnable = null;
            lastRemoteSeekCommandWallMs = System.currentTimeMillis();
            // The VLC path goes through seekVlcTo; the ExoPlayer path records the request first,
            // then seeks and shows the controller. With neither engine present, no seek is issued.
            if (compatibilityModeActive) {
                seekVlcTo(targetMs, StringOutlines.concat(source, "_commit"));
            } else if (player != null) {
                noteSeekRequested(targetMs, StringOutlines.concat(source, "_commit"));
                player.seekTo(targetMs);
                if (playerView != null) {
                    playerView.showController();
                }
            }
            StringBuilder builder = new StringBuilder();
            builder.append(playerStateLine(source));
            builder.append(" direction=");
            builder.append(direction);
            builder.append(" baseMs=");
            builder.append(baseMs);
            StringOutlines.appendBetween(builder, " targetMs=", targetMs, " durationMs=");
            LorvalorSupport.appendDebugLog(this, "player_remote_seek_commit",
                    StringOutlines.appendAndBuild(builder, durationMs, " delayMs=220"), null);
            return;
        }
        remoteSeekPreviewActive = false;
    }

    private void configureSystemBars() {
        LorvalorSupport.applySystemBars(this, Color.BLACK, Color.BLACK);
    }

    private void confirmRawMtprotoCode(String code, Runnable onSuccess, Runnable onFailure) {
        // The in-progress flag is set before the background thread starts, and the result is
        // reported through the given success and failure runnables.
        rawMtprotoLoginInProgress = true;
        showOverlay("Confermo codice MTProto...");
        new Thread(new RawLoginTask(2, onSuccess, onFailure, code, this), "lorvalor-player-raw-login-confirm").start();
    }

    private void confirmRawMtprotoPassword(String password, Runnable onSuccess, Runnable onFailure) {
        rawMtprotoLoginInProgress = true;
        showOverlay("Confermo password MTProto...");
        new Thread(new RawLoginTask(1, onSuccess, onFailure, password, this), "lorvalor-player-raw-login-password").start();
    }

    /**
     * Splits on commas and compares trimmed items exactly: "a, b" contains "b" but not "B". An
     * empty list or token always gives false.
     */
    private boolean containsToken(String list, String token) {
        if (!TextUtils.isEmpty(list) && !TextUtils.isEmpty(token)) {
            for (String item : list.split(",")) {
                if (token.equals(item == null ? "" : item.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private PlayerInfoHost createPlayerInfoHost() {
        return new ActivityCallback(19, this);
    }

    private long currentBufferedPositionMs() {
        // LibVLC gives no buffered position here, so the playback position is used instead.
        if (compatibilityModeActive) {
            return currentPlaybackPositionMs();
        }
        return player != null ? Math.max(0L, player.getBufferedPosition()) : 0L;
    }

    /**
     * Returns the last chapter starting at or before the position plus 1500 ms. With chapters at
     * 0, 60000 and 120000 and position 58600, the bound is 60100, so the result is 1. An empty
     * list gives 0.
     */
    private int currentChapterIndex() {
        long positionMs = currentPlaybackPositionMs();
        int index = 0;
        for (int i = 0; i < playerChapters.size() && playerChapters.get(i).value <= 1500L + positionMs; i++) {
            index = i;
        }
        return index;
    }

    /**
     * In VLC mode any error yields 0. ExoPlayer's duration is used only when known and positive;
     * otherwise the media_duration_ms extra is used, floored at 0.
     */
    final long currentPlaybackDurationMs() {
        if (compatibilityModeActive && vlcPlayer != null) {
            try {
                return Math.max(0L, vlcPlayer.getLength());
            } catch (Exception e) {
                return 0L;
            }
        }
        if (player == null) {
            return 0L;
        }
        long duration = player.getDuration();
        if (duration > 0L && duration != C.TIME_UNSET) {
            return duration;
        }
        return Math.max(0L, getIntent().getLongExtra("media_duration_ms", 0L));
    }

    /**
     * Reads ExoPlayer even in VLC mode, and falls back to the resume_position_ms extra when there
     * is no player or the read throws.
     */
    private long currentPlaybackPositionForRecovery() {
        try {
            if (player != null) {
                return Math.max(0L, player.getCurrentPosition());
            }
        } catch (Exception ignored) {}
        return Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L));
    }

    final long currentPlaybackPositionMs() {
        if (compatibilityModeActive && vlcPlayer != null) {
            try {
                return Math.max(0L, vlcPlayer.getTime());
            } catch (Exception e) {
                return 0L;
            }
        }
        return player != null ? Math.max(0L, player.getCurrentPosition()) : 0L;
    }

    /**
     * Tries the active engine's bar: measured height first, then its layout height; without either
     * it falls back to the handheld fallback height or 126 dp.
     */
    final int currentPlayerInfoBarHeight() {
        View bar = compatibilityModeActive ? vlcBottomBar : exoBottomBar;
        if (bar != null) {
            int height = bar.getHeight();
            if (height > 0) {
                return height;
            }
            ViewGroup.LayoutParams params = bar.getLayoutParams();
            if (params != null && params.height > 0) {
                return params.height;
            }
        }
        return isHandheldPlayerSurface() ? handheldPlayerControlBarFallbackHeight() : dp(126);
    }

    /**
     * Part sizes are summed only when no handle length is known. Null or non-positive parts are
     * skipped, and the total saturates at Long.MAX_VALUE.
     */
    private long currentStreamLengthBytes(ArrayList<StreamPart> parts) {
        InternalStreamHandle handle = this.activeInternalStreamHandle;
        if (handle != null && handle.lengthBytes > 0L) {
            return handle.lengthBytes;
        }
        if (parts == null) {
            return 0L;
        }
        long total = 0L;
        for (StreamPart part : parts) {
            if (part == null || part.sizeBytes <= 0L) {
                continue;
            }
            long next = part.sizeBytes + total;
            // Saturate instead of wrapping around on overflow.
            if (next < total) {
                return Long.MAX_VALUE;
            }
            total = next;
        }
        return total;
    }

    /**
     * Produces one entry per track joined by ";", for example "audio[0]=audio/ac3/ supported=false
     * selected=false".
     */
    private String currentTrackSummary() {
        if (player == null) {
            return "";
        }
        ArrayList<String> lines = new ArrayList<>();
        Iterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().listIterator(0);
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            String kind = group.getType() == C.TRACK_TYPE_VIDEO ? "video"
                    : group.getType() == C.TRACK_TYPE_AUDIO ? "audio"
                    : group.getType() == C.TRACK_TYPE_TEXT ? "text" : "track";
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                lines.add(kind + "[" + i + "]=" + safe(format.sampleMimeType) + "/" + safe(format.codecs)
                        + " supported=" + group.isTrackSupported(i) + " selected=" + group.isTrackSelected(i));
            }
        }
        return TextUtils.join(";", lines);
    }

    /**
     * These static dispatch methods only forward to the matching instance step, so callers outside
     * the activity can reach the private methods.
     */
    public static void dispatchRequestLibraryBotAndPlay(int attempt, String username, PlayerActivity activity) {
        activity.requestLibraryBotAndPlayStep(attempt, username);
    }

    public static void dispatchPostPlaybackStorageCleanup(PlayerActivity activity, Context context) {
        activity.runPostPlaybackStorageCleanup(context);
    }

    public static void dispatchShowSubtitleDialog(PlayerActivity activity) {
        activity.showSubtitleDialog();
    }

    private void dismissLibraryBotDialog() {
        try {
            Dialog dialog = this.libraryBotDialog;
            if (dialog != null && dialog.isShowing()) {
                this.libraryBotDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            // The field is cleared in finally, so it is reset even if dismiss throws.
            this.libraryBotDialog = null;
        }
    }

    private int dp(int value) {
        // Rounds half up: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (value * getResources().getDisplayMetrics().density * 1.0F + 0.5F);
    }

    public static void dispatchShowInfoDialogAction(PlayerActivity activity, AlertDialog dialog, View view) {
        activity.showInfoDialogAction(dialog, view);
    }

    public static void dispatchVerifyTelegramAccess(PlayerActivity activity, AtomicBoolean done) {
        activity.verifyTelegramAccessThenOpenStep(done);
    }

    /**
     * The LibVLC instance is created once and reused. The options set 3500 ms network and 2500 ms
     * file caching, drop late frames and turn off the on-video title.
     */
    private void ensureLibVlc() {
        if (libVlc != null) {
            return;
        }
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=3500");
        options.add("--file-caching=2500");
        options.add("--drop-late-frames");
        options.add("--skip-frames");
        options.add("--no-video-title-show");
        options.add("--quiet");
        libVlc = new LibVLC(this, options);
    }

    private void exitPlayerImmediately(String source) {
        if (playerExitInProgress) {
            return;
        }
        playerExitInProgress = true;
        LorvalorSupport.appendDebugLog(this, "player_exit_requested", playerStateLine(source), null);
        // A failure while saving is only logged, so the exit still completes.
        try {
            saveProgress(ended);
        } catch (Exception e) {
            Log.w("LorvalorPlayer", "Progress save during exit failed", e);
        }
        try {
            TraktSyncManager.getInstance(this).requestAutoSync("player_" + source, null);
        } catch (Exception ignored) {}
        dismissLibraryBotDialog();
        // Both queues are emptied before the engines are released, so no queued runnable runs
        // against a released player.
        progressHandler.removeCallbacksAndMessages(null);
        nextHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        finish();
    }

    /**
     * The declared mime is kept unless it is empty, a wildcard, octet-stream or one of the
     * playlist types (matched case-insensitively). Otherwise the mime comes from the URI, with
     * octet-stream as the last fallback.
     */
    private String externalTelegramMime(String uri, String mime) {
        String uriMime = mimeFromUri(Uri.parse(safe(uri)));
        String declared = safe(mime).trim();
        if (!TextUtils.isEmpty(declared) && !declared.contains("*")
                && !"application/octet-stream".equalsIgnoreCase(declared)
                && !"application/x-mpegurl".equalsIgnoreCase(declared)
                && !"application/vnd.apple.mpegurl".equalsIgnoreCase(declared)
                && !"audio/x-mpegurl".equalsIgnoreCase(declared)) {
            return declared;
        }
        return firstNonEmpty(uriMime, "application/octet-stream");
    }

    public static boolean dispatchProgressBarKey(PlayerActivity activity, View view, int keyCode, KeyEvent event) {
        return activity.handleProgressBarKey(view, keyCode, event);
    }

    public static void dispatchOpenTelegramCoreStream(PlayerActivity activity, String first, String second,
            ArrayList list, int index, String third, String fourth, long value) {
        activity.openTelegramCoreStreamStep(first, second, list, index, third, fourth, value);
    }

    public static void dispatchLoadPlayerMediaHeader(PlayerActivity activity) {
        activity.loadPlayerMediaHeaderStep();
    }

    /**
     * Uses a 5 s connect timeout and an 8 s read timeout, asks for JSON, and sends the token
     * header only when a token is given. A body is read from either stream, at most maxChars. I/O
     * errors propagate, and the connection is always disconnected.
     */
    private String fetchText(String url, String token, int maxChars) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("X-Emby-Token", token);
            }
            int responseCode = connection.getResponseCode();
            boolean success = responseCode >= 200 && responseCode < 300;
            String body = readTextLimited(success ? connection.getInputStream() : connection.getErrorStream(), maxChars);
            // On a non-2xx status, only the sanitized endpoint and the status code are logged, and
            // the caller gets an empty string instead of the error body.
            if (!success) {
                LorvalorSupport.appendDebugLog(this, "external_emby_http_error",
                        "endpoint=" + safeUrl(url) + " code=" + responseCode, null);
                return "";
            }
            return body;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
