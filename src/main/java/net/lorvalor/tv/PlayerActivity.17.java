/*
 * Plays one library item, using Media3 ExoPlayer as the main engine and a LibVLC MediaPlayer with
 * a hand-built control strip when compatibilityModeActive is set. onCreate reads the media id and
 * clamped player preferences and builds the UI, then starts playback unless an earlier resolution
 * step takes over. Key and touch events pass through the activity first, so D-pad left/right can
 * build a seek preview that accumulates a target position and shows it on the time bars. All
 * delayed work runs on progressHandler, which the lifecycle methods clear before releasing the
 * engine. The compatibility flag decides which set of controls every path updates.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.videolan.libvlc.MediaPlayer;

/**
 * Player con Media3 ExoPlayer e compatibilita' opzionale in LibVLC Android.
 * ExoPlayer resta il motore principale; LibVLC e' una scelta manuale
 * per container/codec difficili.
 */
public class PlayerActivity extends Activity {
    LibraryRepository repository;
    ImageCacheLoader playerImageLoader;
    private long mediaId;
    String mediaType = "";
    PlayerView playerView;
    private ExoPlayer player;
    /**
     * Runs on the main looper and carries the access-check timeout, the seek-preview commit and
     * lifecycle commands. onStop and onDestroy call removeCallbacksAndMessages(null) on it, so
     * anything still pending is dropped when the engine is released.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    boolean ended;
    private InfoPanel playerInfoPanel;
    private View progressBarView;
    /**
     * Read in onStart: when it is set and no engine is active, a delayed command is posted to
     * bring playback back.
     */
    private boolean releasedForBackgroundResume;
    /**
     * These three are only defaults; onCreate overwrites them with clamped values from the
     * settings preferences.
     */
    private int nextPreloadSeconds = 20;
    private int nextCountdownSeconds = 10;
    private int seekStepSeconds = 15;
    private boolean backgroundAudioEnabled = true;

    // Fallback software/LibVLC.
    FrameLayout vlcControls;
    TextView vlcPositionText;
    private TextView vlcDurationText;
    private TextView vlcPlayPauseButton;
    private TextView vlcModeText;
    private SeekBar vlcSeekBar;
    /**
     * While this is true, updateVlcControls leaves the seek bar's progress alone, so the periodic
     * refresh does not pull the thumb away from the user's finger.
     */
    boolean vlcSeekingFromUser;
    private MediaPlayer vlcPlayer;
    boolean compatibilityModeActive;
    boolean aviCompatibilityMode;
    String currentCastMime = "";

    /**
     * State for the remote seek preview. The base is the position when a run started, the target
     * accumulates one step per key event, and a change of direction starts a new run from the
     * current position.
     */
    private Runnable remoteSeekCommitRunnable;
    private boolean remoteSeekPreviewActive;
    private long remoteSeekPreviewBaseMs;
    private int remoteSeekPreviewDirection;
    private long remoteSeekPreviewTargetMs;
    private String remoteSeekPreviewSource = "";

    /**
     * Cancels any pending commit runnable on every call, so holding the key keeps postponing the
     * seek. A new run starts when none is active or the direction flips. Each call adds or
     * subtracts one step from the previous target rather than from the live position. For example,
     * at 60000 ms moving right with a step of S, the target becomes 60000+S, clamped to the
     * duration.
     */
    private void updateRemoteSeekPreview(int direction, int repeat, String source) {
        if (remoteSeekCommitRunnable != null) {
            progressHandler.removeCallbacks(remoteSeekCommitRunnable);
            remoteSeekCommitRunnable = null;
        }
        long duration = currentPlaybackDurationMs();
        long basePosition = Math.max(0L, currentPlaybackPositionMs());
        if (!remoteSeekPreviewActive || remoteSeekPreviewDirection != direction) {
            remoteSeekPreviewActive = true;
            remoteSeekPreviewDirection = direction;
            remoteSeekPreviewBaseMs = basePosition;
            remoteSeekPreviewTargetMs = basePosition;
            remoteSeekPreviewSource = source;
            LorvalorSupport.appendDebugLog(this, "player_remote_seek_preview_start",
                    playerStateLine(source) + " direction=" + direction + " baseMs=" + basePosition + " durationMs=" + duration, null);
        }

        // A negative repeat count is treated as 0 before the step size is chosen.
        long step = remoteSeekPreviewStepMs(Math.max(0, repeat));
        long requested = remoteSeekPreviewTargetMs + (direction < 0 ? -step : step);
        long target = clampSeekTarget(requested, duration);
        // In AVI compatibility mode the clamped target is adjusted again, and that adjusted value
        // becomes the base the next key press builds on.
        if (aviCompatibilityMode) {
            target = approximateAviSeekTarget(target);
        }
        remoteSeekPreviewTargetMs = target;
        remoteSeekPreviewSource = source;
        updateRemoteSeekPreviewUi(target, duration, repeat);
        LorvalorSupport.appendDebugLog(this, "player_remote_seek_preview_update",
                playerStateLine(source) + " direction=" + direction + " repeat=" + repeat + " stepMs=" + step
                        + " baseMs=" + remoteSeekPreviewBaseMs + " targetMs=" + target + " durationMs=" + duration, null);
    }

    /**
     * Shows the preview target on whichever time bar is in use without seeking. The ExoPlayer bar
     * gets the duration only when it is known, and the controller or the LibVLC strip is made
     * visible so the preview can be seen.
     */
    private void updateRemoteSeekPreviewUi(long targetMs, long duration, int repeat) {
        if (progressBarView instanceof DefaultTimeBar) {
            DefaultTimeBar bar = (DefaultTimeBar) progressBarView;
            if (duration > 0L) bar.setDuration(duration);
            bar.setPosition(targetMs);
        }
        if (compatibilityModeActive && vlcSeekBar != null && duration > 0L) {
            // Maps the target onto the 0..1000 seek bar range, multiplying before dividing to keep
            // integer precision. For example, 30000 ms of 120000 ms gives 250. Targets past the
            // duration are capped at 1000.
            int progress = (int) Math.max(0L, Math.min(1000L, (targetMs * 1000L) / duration));
            vlcSeekBar.setProgress(progress);
            if (vlcPositionText != null) vlcPositionText.setText(formatClock(targetMs));
        }
        if (playerView != null && !compatibilityModeActive) {
            playerView.showController();
        } else if (compatibilityModeActive) {
            showVlcControlsTemporarily();
        }
        // From the third repeat on, the overlay also says that fast advance is active.
        showOverlay("Salto a " + formatClock(targetMs) + "\nRilascia per confermare" + (repeat >= 3 ? "  \u00b7  avanzamento rapido" : ""));
    }

    /**
     * Does nothing outside compatibility mode. Otherwise it refreshes the clock texts, the
     * play/pause glyph and its description, the mode label (with the MIME type when one is known)
     * and the seek bar.
     */
    final void updateVlcControls() {
        if (!compatibilityModeActive || vlcControls == null) return;
        long pos = currentPlaybackPositionMs();
        long dur = currentPlaybackDurationMs();
        if (vlcPositionText != null) vlcPositionText.setText(formatClock(pos));
        if (vlcDurationText != null) vlcDurationText.setText(formatClock(dur));
        if (vlcPlayPauseButton != null) {
            boolean playing = vlcPlayer != null && vlcPlayer.isPlaying();
            vlcPlayPauseButton.setText(playing ? "\u2161" : "\u25b6");
            vlcPlayPauseButton.setContentDescription(playing ? "Pausa" : "Play");
        }
        if (vlcModeText != null) {
            vlcModeText.setText("Modalita' compatibilita' interna \u00b7 LibVLC" + (TextUtils.isEmpty(currentCastMime) ? "" : (" \u00b7 " + currentCastMime)));
        }
        if (vlcSeekBar != null && !vlcSeekingFromUser) {
            // An unknown or zero duration gives progress 0, which avoids dividing by zero.
            int progress = dur > 0L ? (int) Math.max(0L, Math.min(1000L, (pos * 1000L) / dur)) : 0;
            vlcSeekBar.setProgress(progress);
        }
    }

    private float activityTouchDownY;
    private boolean activityTouchStartedOnPlaybackChrome;

    /**
     * Chooses the message in a fixed order: unsupported codec or container first, then network
     * timeouts and connection failures, then transient source errors, and finally a generic
     * message. The later branches check for a null error and show an unknown error name in that
     * case.
     */
    private String userFacingPlaybackError(PlaybackException error) {
        if (isCodecOrContainerUnsupported(error)) {
            return "ExoPlayer non riesce a decodificare questo file su questo dispositivo. " +
                    "Puoi riprovare oppure tornare indietro e scegliere manualmente la modalita' compatibilita' dai controlli del player.\n\n" +
                    codecHint();
        }
        if (error != null && (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)) {
            return "Lo stream e' lento o interrotto. Riprovo con ExoPlayer dalla posizione corrente; la compatibilita' LibVLC resta una scelta manuale.\n\n" + safe(error.getMessage());
        }
        if (isTransientSourcePlaybackError(error)) {
            return "Lo stream locale non e' riuscito a consegnare dati in tempo a ExoPlayer." +
                    " Ho gia' rigenerato il flusso e ritentato automaticamente; puoi riprovare dalla posizione corrente.\n\n" +
                    "Errore: " + (error == null ? "sconosciuto" : error.getErrorCodeName()) + "\n" +
                    shortLine(throwableChainText(error), 180);
        }
        return "Il player interno non riesce a riprodurre questo file.\n\n" +
                "Errore: " + (error == null ? "sconosciuto" : error.getErrorCodeName()) + "\n" + safe(error == null ? "" : error.getMessage());
    }

    private boolean shouldBypassInternalForOpenDmlAvi(ArrayList<FileRef> refs, String filePath, String remoteFileId) {
        return false;
    }

    private boolean shouldGuardTelegramMkvZeroStart(long startAt, String title) {
        return false;
    }

    private boolean shouldStartWithLibVlcForTdlibUnsafe(PlaybackSource source) {
        return false;
    }

    /**
     * Starts the app session and logs the check, then starts three paths at once: a timeout posted
     * on the main thread after 700 ms, a watchdog thread and the access-check thread. All three
     * share the same AtomicBoolean and timeout runnable. That shared flag lets the threads see
     * each other's completion before openAfterChannelAccessCheck proceeds.
     */
    private void verifyTelegramAccessThenOpen(ArrayList<FileRef> refs, String filePath, String remoteFileId, String resumeCode, MediaMeta item) {
        AppSession.instance.ensureStarted(getApplicationContext());
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER",
                "player_channel_access_check_start",
                "refs=" + (refs == null ? 0 : refs.size())
                + " mediaId=" + mediaId
                + " bot=@" + cleanBotUsername(item == null ? "" : item.title)
                + " command=" + safe(item == null ? "" : item.originalTitle));

        // Controllo di accesso al canale in background, con un timeout di 700ms
        // sul thread principale e un thread watchdog separato.
        AtomicBoolean finished = new AtomicBoolean(false);
        PlayerTask timeout = new PlayerTask(this, finished, 24);
        // Because the timeout is posted on progressHandler, it is discarded if onStop clears the
        // handler first.
        progressHandler.postDelayed(timeout, 700L);

        Runnable openPlayback = () -> openAfterChannelAccessCheck(finished, timeout, refs, item, filePath, remoteFileId, resumeCode);
        PlayerTask watchdog = new PlayerTask(this, openPlayback, 25);
        new Thread(watchdog, "lorvalor-channel-access-watchdog").start();

        ChannelAccessCheck accessCheck = new ChannelAccessCheck(this, refs, finished, timeout, openPlayback, filePath, remoteFileId, resumeCode, item);
        new Thread(accessCheck, "lorvalor-channel-access-check").start();
    }

    /**
     * Uses the track Format's dimensions and falls back to the player's current VideoSize when
     * either one is missing or not positive. The result is "1920x1080" style text, or "-" when
     * nothing usable is known.
     */
    private String videoResolutionLabel(Format format) {
        int width = format == null ? 0 : format.width;
        int height = format == null ? 0 : format.height;
        if ((width <= 0 || height <= 0) && player != null) {
            VideoSize size = player.getVideoSize();
            if (size != null) {
                width = size.width;
                height = size.height;
            }
        }
        if (width > 0 && height > 0) return width + "x" + height;
        return "-";
    }

    private TextView vlcButton(String text) {
        return vlcButton(text, text);
    }

    /**
     * Builds a focusable, clickable text button for the LibVLC strip, at least 44x40 dp so it can
     * take both D-pad focus and touch. A null description falls back to the visible text.
     */
    private TextView vlcButton(String text, String description) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(22);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(17);
        b.setMinWidth(dp(44));
        b.setMinHeight(dp(40));
        b.setPadding(0, 0, 0, 0);
        b.setContentDescription(description != null ? description : text);
        b.setBackgroundResource(2131165801);
        b.setFocusable(true);
        b.setClickable(true);
        return b;
    }

    /**
     * Fixed 42 dp height with 6 dp side margins; the small variant below uses 40 dp and 5 dp.
     */
    private LinearLayout.LayoutParams vlcButtonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        lp.setMargins(dp(6), 0, dp(6), 0);
        return lp;
    }

    private LinearLayout.LayoutParams vlcSmallButtonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
        lp.setMargins(dp(5), 0, dp(5), 0);
        return lp;
    }

    private TextView vlcTimeText(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setShadowLayer(3, 0, 1, Color.BLACK);
        return t;
    }

    /**
     * The order of checks matters. ESC is consumed on both down and up but goes back only on up,
     * so one press means one back. Left/right go to the seek preview before any controller sees
     * them. Engine-specific D-pad handlers return null for "not handled", which falls through, and
     * false for "pass to the default dispatch".
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            toggleDiagnosticsOverlay();
            return true;
        }
        if (event != null && isRemoteSeekKey(event.getKeyCode())
                && isPlaybackEngineActive()
                && shouldHandleActivityRemoteSeekPreview()) {
            return handleRemoteSeekPreviewKey(event, "activity_dpad");
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && isPlaybackEngineActive()) {
            Boolean consumed = compatibilityModeActive
                    ? handleVlcControllerDpad(event.getKeyCode())
                    : handleExoControllerDpad(event.getKeyCode());
            if (consumed != null) {
                return consumed ? true : super.dispatchKeyEvent(event);
            }
        }
        // In compatibility mode, play/pause and space toggle the LibVLC player directly, because
        // no ExoPlayer controller is there to receive them.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && compatibilityModeActive && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_SPACE)) {
            toggleVlcPlayPause();
            showVlcControlsTemporarily();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isControllerNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Only horizontal D-pad keys drive the seek preview; up, down and center keep their controller
     * navigation.
     */
    private boolean isRemoteSeekKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /**
     * On down it records the raw Y and whether the touch began on the playback controls; on up it
     * flags a downward swipe longer than 56 dp. Child views get the event first. Only after that
     * is the controller reveal decided, using the saved values, which are reset on up or cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean swipeDown = false;
        // Move events reuse the origin stored at the down event.
        boolean startedOnPlaybackChrome = activityTouchStartedOnPlaybackChrome;
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activityTouchDownY = event.getRawY();
            startedOnPlaybackChrome = isTouchInsidePlaybackChrome(event);
            activityTouchStartedOnPlaybackChrome = startedOnPlaybackChrome;
        } else if (event != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            startedOnPlaybackChrome = activityTouchStartedOnPlaybackChrome;
            swipeDown = event.getRawY() - activityTouchDownY > dp(56);
        }

        boolean consumed = super.dispatchTouchEvent(event);
        revealExoControllerFromActivityTouch(event, startedOnPlaybackChrome, swipeDown);

        if (event != null && (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            activityTouchStartedOnPlaybackChrome = false;
            activityTouchDownY = 0f;
        }
        return consumed;
    }

    /**
     * Walks up the parent chain and also returns true when child is parent itself. It stops at the
     * first parent that is not a View, such as the view root.
     */
    private boolean isDescendantOf(View child, View parent) {
        View cursor = child;
        while (cursor != null) {
            if (cursor == parent) return true;
            ViewParent viewParent = cursor.getParent();
            cursor = viewParent instanceof View ? (View) viewParent : null;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        handlePlayerBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the system bars and closes an open info panel, because its layout depends on
        // orientation.
        super.onConfigurationChanged(newConfig);
        configureSystemBars();
        if (isPlayerInfoPanelVisible()) {
            hidePlayerInfoPanel(false, "orientation_change");
        } else {
            setPlaybackControlBarsForInfo(false);
        }
        if (playerInfoPanel != null) playerInfoPanel.refreshLayout();
        if (!compatibilityModeActive && playerView != null) {
            playerView.setControllerShowTimeoutMs(9000);
            // Posted rather than run inline so it executes after the current configuration
            // handling has returned.
            playerView.post(new PlayerCommand(this, 2));
        } else if (compatibilityModeActive) {
            showVlcControlsTemporarily();
        }
        LorvalorSupport.appendDebugLog(this, "player_orientation",
                playerStateLine("orientation=" + (newConfig == null ? "unknown" : newConfig.orientation)), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configureSystemBars();
        LorvalorSupport.installCrashHandler(this, "player");
        repository = new LibraryRepository(this);
        playerImageLoader = new ImageCacheLoader(this);
        mediaId = getIntent().getLongExtra("media_id", 0);
        SharedPreferences sp = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        int preload = sp.getInt("next_episode_preload_seconds", 20);
        int countdown = sp.getInt("next_episode_countdown_seconds", 10);
        // The seek step is kept within 5..120 s, the preload within 5..120 s and the countdown
        // within 3..60 s.
        seekStepSeconds = clampInt(sp.getInt("player_seek_step_seconds", 15), 5, 120);
        backgroundAudioEnabled = sp.getBoolean("player_background_audio", true);
        mediaType = getIntent().getStringExtra("media_type");
        // A stored pair of exactly 25 and 15 is replaced by 20 and 10 and written back, so later
        // launches read the new pair. Any other combination is kept as stored.
        if (preload == 25 && countdown == 15) {
            preload = 20;
            countdown = 10;
            sp.edit().putInt("next_episode_preload_seconds", preload).putInt("next_episode_countdown_seconds", countdown).apply();
        }
        nextPreloadSeconds = clampInt(preload, 5, 120);
        nextCountdownSeconds = clampInt(countdown, 3, 60);
        // The countdown never exceeds the preload window; for example, preload 5 with countdown 10
        // raises preload to 10.
        if (nextCountdownSeconds > nextPreloadSeconds) nextPreloadSeconds = nextCountdownSeconds;
        buildUi();
        LorvalorSupport.appendDebugLog(this, "player_create",
                "mediaId=" + mediaId
                        + " title=" + safeTitle(getIntent().getStringExtra("title"))
                        + " streamUrl=" + safeUrl(getIntent().getStringExtra("stream_url"))
                        + " channel=" + getIntent().getStringExtra("channel_id")
                        + " message=" + safeIntentExtra("message_id")
                        + " fileId=" + safeFileId(getIntent().getStringExtra("file_id")), null);
        // When this step takes over, the early return also skips loading the next and previous
        // episode info.
        if (maybeResolveEmbyExternalBeforePlayback()) {
            return;
        }
        startPlayback();
        loadNextEpisodeInfoIfNeeded();
        loadPreviousEpisodeInfoIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The 180 ms delay lets the activity finish starting before playback is rebuilt.
        if (releasedForBackgroundResume && !isPlaybackEngineActive()) {
            progressHandler.postDelayed(new PlayerCommand(this, 4), 180L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LorvalorSupport.appendDebugLog(this, "player_stop", playerStateLine("onStop"), null);
        // Progress is saved and a sync is requested on every stop, whether or not audio keeps
        // playing.
        saveProgress(ended);
        TraktSyncManager.getInstance(this).requestAutoSync("player_close", null);

        // With background audio kept, the engine stays alive and only the keep-screen-on flag is
        // cleared; the snapshot and release below are skipped.
        if (shouldKeepAudioInBackground()) {
            clearKeepScreenOn();
            LorvalorSupport.appendDebugLog(this, "player_background_audio_keep",
                    playerStateLine("music background enabled"), null);
            return;
        }

        // The resume snapshot is taken before the engine is released, so the engine's state can
        // still be read.
        snapshotBackgroundResumeIfNeeded();
        progressHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) configureSystemBars();
    }

    @Override
    public void onDestroy() {
        dismissLibraryBotDialog();
        // The engine is released unless background audio is being kept; finishing the activity
        // always releases it.
        if (!shouldKeepAudioInBackground() || isFinishing()) {
            progressHandler.removeCallbacksAndMessages(null);
            releasePlayer();
        }
        super.onDestroy();
    }
}
