/*
 * Hosts full-screen playback of one media item, either through an ExoPlayer PlayerView or, when
 * compatibilityModeActive is set, through a LibVLC MediaPlayer with its own control overlay.
 * Remote D-pad keys are routed between the player controller, the info panel and the VLC controls.
 * LibVLC events drive resume seeking, end-of-media handling and the automatic start of
 * nextEpisode. The flags ended, nextStarted and nextCanceled are shared between the event handler,
 * the back handler and the next-episode panel. Static dispatch methods let separate callback
 * classes reach the private handlers, and small helpers format times, sizes and track labels and
 * search JSON.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {

    private PlayerInfoPanel playerInfoPanel;
    /**
     * When non-null, a genuine LibVLC end of media starts this episode, unless the user canceled
     * the countdown or it already started.
     */
    MediaEntry nextEpisode;
    private ExoPlayer player;
    PlayerView playerView;
    private View progressBarView;
    FrameLayout vlcControls;
    TextView overlay;
    private TextView vlcPlayPauseButton;
    View nextPanel;
    /**
     * Two main-looper handlers keep the next-episode countdown separate, so hideNextOverlay can
     * remove countdownTick without touching callbacks posted on progressHandler.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    final Handler nextHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true; handleExoControllerDpad uses it to choose between opening the controller and
     * handling focus inside it.
     */
    private boolean controllerVisible = true;
    private boolean vlcControlsVisible = false;
    String currentCastTitle = "";
    String currentCastMime = "";
    private SeekBar vlcSeekBar;
    private MediaPlayer vlcPlayer;
    private String vlcActiveUrl = "";
    /**
     * Resume offset for LibVLC, applied once on the first Playing event; vlcPreparedSeekDone keeps
     * later Playing events, such as after a pause, from seeking again.
     */
    private long vlcRequestedStartMs = 0L;
    private boolean vlcPreparedSeekDone = false;
    /**
     * Seek step in seconds, turned into the time bar key increment: 15 gives 15000 ms per key
     * press.
     */
    private int seekStepSeconds = 15;

    boolean ended;
    boolean nextStarted;
    boolean nextCanceled;
    /**
     * Selects the LibVLC path in isCurrentPlaybackPlaying and in back handling, and makes
     * forceExoSeekUiDuration return early.
     */
    boolean compatibilityModeActive;
    /**
     * State of the adaptive cache guard: finishAdaptiveRawCacheGuard clears the active flag,
     * stamps the release time and measures the hold from adaptiveRawCacheGuardStartedMs.
     */
    long adaptiveRawCacheGuardLastReleaseMs;
    boolean adaptiveRawCacheGuardActive;
    boolean adaptiveRawCacheGuardResuming;
    private long adaptiveRawCacheGuardStartedMs;
    boolean diagnosticsOverlayVisible;
    /**
     * While set, back presses are consumed without doing anything.
     */
    private boolean playerExitInProgress;

    /**
     * Posted on nextHandler, so removing it from that handler stops the countdown.
     */
    private final Runnable countdownTick = new PlayerTask(this, 1);

    /**
     * Bounds-checked lookup: a null list or an out-of-range index, such as index 2 of a
     * two-element list, yields "" instead of throwing.
     */
    private String get(ArrayList<String> values, int i) { return values != null && i >= 0 && i < values.size() ? values.get(i) : ""; }

    // Static entry points used by the shared callback classes.
    public static void dispatchPlayerChoiceDialogSecondaryClick(PlayerActivity activity, DialogInterface dialog, int which) {
        activity.onPlayerChoiceDialogSecondaryClick(dialog, which);
    }

    public static void dispatchContinueStartLibVlcWithUrl(PlayerActivity activity) {
        activity.continueStartLibVlcWithUrl();
    }

    public static void dispatchContinuePreloadNextEpisode(PlayerActivity activity) {
        activity.continuePreloadNextEpisode();
    }

    public static void dispatchVlcControlsOverlayClick(PlayerActivity activity, View view) {
        activity.onVlcControlsOverlayClick(view);
    }

    public static void dispatchTelegramCoreStreamOpened(PlayerActivity activity, int index, long value, TelegramCoreStreamInfo info, ArrayList list) {
        activity.onTelegramCoreStreamOpened(index, value, info, list);
    }

    /**
     * Static because no activity instance is involved; the list is forwarded unchanged to the
     * static onChoiceDialogClick.
     */
    public static void dispatchChoiceDialogClick(ArrayList list, DialogInterface dialog, int which) {
        onChoiceDialogClick(list, dialog, which);
    }

    public static void dispatchPlayerChoiceDialogClick(PlayerActivity activity, DialogInterface dialog, int which) {
        activity.onPlayerChoiceDialogClick(dialog, which);
    }

    public static void dispatchControllerButtonClick(PlayerActivity activity, View view) {
        activity.onControllerButtonClick(view);
    }

    public static void dispatchResumeAfterBackground(PlayerActivity activity) {
        activity.resumeAfterBackgroundIfNeeded();
    }

    /**
     * TextUtils.isEmpty rejects only null and "", so a whitespace-only " " is returned as found; a
     * null varargs array or all-empty values give "".
     */
    public final String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Negatives are clamped to 0, and Locale.ROOT always gives a dot separator: fmt0(12.6) gives
     * "13", fmt2(-0.3) gives "0.00".
     */
    private String fmt0(double value) {
        return String.format(Locale.ROOT, "%.0f", Math.max(0d, value));
    }

    private String fmt1(double value) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0d, value));
    }

    private String fmt2(double value) {
        return String.format(Locale.ROOT, "%.2f", Math.max(0d, value));
    }

    /**
     * Walks from the view itself up the parent chain, so a view whose own id matches counts. The
     * walk stops when a parent is not a View, as at the root of the hierarchy; a null view gives
     * false.
     */
    private boolean isDescendantOf(View view, int parentId) {
        View node = view;
        while (node != null) {
            if (node.getId() == parentId) return true;
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * True when focus sits in the Exo bottom bar, the progress bar, the info panel, or on
     * progressBarView itself.
     */
    private boolean isExoControllerFocus(View focused) {
        return focused != null && (
                isDescendantOf(focused, androidx.media3.ui.R.id.exo_bottom_bar)
                        || isDescendantOf(focused, androidx.media3.ui.R.id.exo_progress)
                        || isDescendantOf(focused, R.id.exo_info_panel)
                        || isPlayerInfoPanelFocus(focused)
                        || focused == progressBarView
        );
    }

    /**
     * Identifies the control row that DPAD_DOWN may leave to open the info panel.
     */
    private boolean isExoBottomControlRowFocus(View focused) {
        return focused != null && (
                isDescendantOf(focused, androidx.media3.ui.R.id.exo_center_controls)
                        || isDescendantOf(focused, androidx.media3.ui.R.id.exo_basic_controls)
                        || isDescendantOf(focused, androidx.media3.ui.R.id.exo_time)
                        || isDescendantOf(focused, R.id.exo_overlay_buttons)
        );
    }

    // Returns null when the key is left to the default key handling.
    private Boolean handleExoControllerDpad(int keyCode) {
        // Keys that are not navigation keys, and the case with no playerView, return null.
        if (playerView == null || !isControllerNavigationKey(keyCode)) {
            return null;
        }
        View focused = getCurrentFocus();
        // With focus in the open info panel, UP or OK closes it and DOWN is swallowed so focus
        // cannot leave downward; other keys return FALSE rather than null.
        if (isPlayerInfoPanelVisible() && isPlayerInfoPanelFocus(focused)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                hidePlayerInfoPanel(true, "dpad_up");
                return Boolean.TRUE;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                hidePlayerInfoPanel(true, "dpad_ok");
                return Boolean.TRUE;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // With focus inside the visible controller, only DOWN from the bottom row is taken over,
        // to open the info panel.
        if (controllerVisible && isExoControllerFocus(focused)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isExoBottomControlRowFocus(focused)) {
                showPlayerInfoPanel(true, "dpad_down_from_controls");
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Hidden controller: LEFT and RIGHT return null so default handling gets them instead of
        // opening the controller; any other navigation key shows the controller and focuses a
        // control chosen by key.
        if (!controllerVisible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return null;
            }
            playerView.showController();
            focusDefaultExoControl(keyCode);
            return Boolean.TRUE;
        }
        // Controller visible but focus outside it: the four arrows pull focus back into it, while
        // other navigation keys return null.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return null;
        }
        playerView.showController();
        focusDefaultExoControl(keyCode);
        return Boolean.TRUE;
    }

    // Returns null when the key is left to the default key handling.
    private Boolean handleVlcControllerDpad(int keyCode) {
        // Mirrors the Exo routing, but reads visibility from the vlcControls view instead of a
        // tracked flag.
        if (vlcControls == null || !isControllerNavigationKey(keyCode)) {
            return null;
        }
        boolean visible = vlcControls.getVisibility() == View.VISIBLE;
        View focused = getCurrentFocus();
        if (isPlayerInfoPanelVisible() && isPlayerInfoPanelFocus(focused)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                hidePlayerInfoPanel(true, "vlc_dpad_up");
                return Boolean.TRUE;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                hidePlayerInfoPanel(true, "vlc_dpad_ok");
                return Boolean.TRUE;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Navigating inside the visible VLC controls restarts their temporary display, so they
        // stay up while the user moves through them.
        if (visible && isDescendantOf(focused, vlcControls)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isVlcBottomControlFocus(focused)) {
                showPlayerInfoPanel(true, "vlc_dpad_down_from_controls");
                return Boolean.TRUE;
            }
            showVlcControlsTemporarily();
            return Boolean.FALSE;
        }
        // Same rule as the Exo path: LEFT and RIGHT on hidden controls go to default handling.
        if (!visible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return null;
            }
            showVlcControlsTemporarily();
            focusDefaultVlcControl();
            return Boolean.TRUE;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return null;
        }
        showVlcControlsTemporarily();
        focusDefaultVlcControl();
        return Boolean.TRUE;
    }

    /**
     * Runs for every LibVLC event; after the branch for its type, VLC controls and header progress
     * are refreshed, except when a false end is recovered, which refreshes and returns early.
     */
    private void handleVlcEvent(MediaPlayer.Event event) {
        if (event == null) {
            return;
        }
        int type = event.type;
        if (type == MediaPlayer.Event.Playing) {
            // Apply the requested resume position once, when playback first starts
            if (!vlcPreparedSeekDone && vlcRequestedStartMs > 30000L) {
                vlcPreparedSeekDone = true;
                seekVlcTo(vlcRequestedStartMs, "vlc_event_resume");
            }
            overlay.setVisibility(View.GONE);
            updateKeepScreenOn();
        } else if (type == MediaPlayer.Event.Paused || type == MediaPlayer.Event.Stopped) {
            updateKeepScreenOn();
        } else if (type == MediaPlayer.Event.EndReached) {
            // An EndReached right after a seek may be false; it is recovered without setting
            // ended, saving progress or starting the next episode.
            if (isFalseVlcEndReachedAfterSeek()) {
                recoverFalseVlcEndReached();
                updateVlcControls();
                updatePlayerHeaderProgress();
                return;
            }
            LorvalorSupport.appendDebugLog(this, "player_vlc_end_reached_accept", playerStateLine("end_reached"), null);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_vlc_end_reached_accept", playerStateLine("end_reached"));
            // A genuine end marks ended and saves progress with true before choosing between
            // auto-starting the next episode and showing the completion message.
            ended = true;
            saveProgress(true);
            updateKeepScreenOn();
            // All three conditions must hold; otherwise, for example after the user dismissed the
            // next panel with back, only the completion message appears.
            if (!nextCanceled && nextEpisode != null && !nextStarted) {
                startNextEpisode();
            } else {
                showOverlay("Riproduzione completata.");
            }
        } else if (type == MediaPlayer.Event.EncounteredError) {
            updateKeepScreenOn();
            LorvalorSupport.appendDebugLog(this, "player_vlc_error",
                    "url=" + safeUrl(vlcActiveUrl) + " positionMs=" + currentPlaybackPositionMs() + " durationMs="
                            + currentPlaybackDurationMs(), null);
            showOverlay("Errore LibVLC interno.\nPuoi tornare a ExoPlayer o aprire un player esterno.");
            showVlcControlsTemporarily();
        } else if (type == MediaPlayer.Event.Buffering) {
            updateDiagnosticsOverlay();
        }
        updateVlcControls();
        updatePlayerHeaderProgress();
    }

    /**
     * RIGHT picks the forward button, LEFT play/pause, UP the progress bar; other keys or a
     * missing target fall back to play/pause, then to the info button. If none is found, focus
     * stays where it is.
     */
    private void focusDefaultExoControl(int keyCode) {
        View target = null;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            target = playerView.findViewById(R.id.exo_forward_button);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            target = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            target = progressBarView;
        }
        if (target == null) {
            target = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        }
        if (target == null) {
            target = playerView.findViewById(R.id.exo_info_button);
        }
        if (target != null) {
            target.requestFocus();
        }
    }

    /**
     * Prefers the play/pause button and uses the seek bar only when that button is absent.
     */
    private void focusDefaultVlcControl() {
        if (vlcPlayPauseButton != null) {
            vlcPlayPauseButton.requestFocus();
            return;
        }
        if (vlcSeekBar != null) {
            vlcSeekBar.requestFocus();
        }
    }

    /**
     * ExoPlayer only, and skipped while the duration is unknown (0 or less). Enabling and
     * focusability are set on any progress view; duration, clamped position, key increment and
     * chapters only on a DefaultTimeBar.
     */
    final void forceExoSeekUiDuration() {
        if (compatibilityModeActive || progressBarView == null) return;
        long duration = currentPlaybackDurationMs();
        if (duration <= 0) return;
        progressBarView.setEnabled(true);
        progressBarView.setFocusable(true);
        View view = progressBarView;
        if (view instanceof DefaultTimeBar) {
            DefaultTimeBar bar = (DefaultTimeBar) view;
            bar.setDuration(duration);
            bar.setPosition(Math.max(0, currentPlaybackPositionMs()));
            bar.setKeyTimeIncrement(seekStepSeconds * 1000L);
            refreshPlayerChapters();
        }
    }

    /**
     * Sub-second parts are truncated: 3725000 ms gives 3725 s, shown as "1:02:05"; 65000 gives
     * "1:05"; 999 gives "0:00", as does any value of 0 or less.
     */
    final String formatClock(long ms) {
        if (ms <= 0) return "0:00";
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * Minutes are floored and raised to at least 1: 20 s gives "1m", 45 min gives "45m", 125 min
     * gives "2h 5m"; zero or negative input also gives "1m".
     */
    private String formatDuration(long durationMs) {
        long minutes = Math.max(1L, durationMs / 60_000L);
        long hours = minutes / 60;
        long rest = minutes % 60;
        if (hours > 0) return hours + "h " + rest + "m";
        return rest + "m";
    }

    /**
     * Binary units with a 1024 MB switch-over: 524288000 bytes gives "500 MB", 1610612736 bytes
     * gives "1.5 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 MB";
        double mb = bytes / 1024d / 1024d;
        if (mb >= 1024d) return String.format(Locale.ROOT, "%.1f GB", mb / 1024d);
        return String.format(Locale.ROOT, "%.0f MB", mb);
    }

    private boolean isCurrentPlaybackPlaying() {
        // LibVLC is asked only in compatibility mode with a player present, and an exception
        // counts as not playing; with no vlcPlayer the ExoPlayer check is used even in that mode.
        if (compatibilityModeActive && vlcPlayer != null) {
            try {
                return vlcPlayer.isPlaying();
            } catch (Exception ignored) {
                return false;
            }
        }
        return player != null && player.isPlaying();
    }

    /**
     * True only when a text group holds at least one track; with no player there are none.
     */
    private boolean hasTextTracks() {
        if (player == null) return false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.length > 0) return true;
        }
        return false;
    }

    /**
     * Joins the non-empty label, language, channel count (audio only, above 0) and sample MIME
     * with " · ". For example "it", 6 channels and "audio/ac3" give "it · 6ch · audio/ac3". With
     * nothing to show, audio gives "Audio" and every other type "Sottotitolo".
     */
    private String formatLabel(Format f, int type) {
        ArrayList<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(f.label)) parts.add(f.label);
        if (!TextUtils.isEmpty(f.language)) parts.add(f.language);
        if (type == C.TRACK_TYPE_AUDIO && f.channelCount > 0) parts.add(f.channelCount + "ch");
        if (!TextUtils.isEmpty(f.sampleMimeType)) parts.add(f.sampleMimeType);
        if (parts.isEmpty()) parts.add(type == C.TRACK_TYPE_AUDIO ? "Audio" : "Sottotitolo");
        return TextUtils.join(" · ", parts);
    }

    /**
     * Stops the countdown and hides the panel, but, unlike back, does not set nextCanceled.
     */
    final void hideNextOverlay() {
        nextHandler.removeCallbacks(countdownTick);
        if (nextPanel != null) nextPanel.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the info panel was never created.
     */
    private void hidePlayerInfoPanel(boolean animate, String reason) {
        if (playerInfoPanel != null) {
            playerInfoPanel.hideInfo(reason, animate);
        }
    }

    /**
     * Each press dismisses one layer, in order: diagnostics overlay, info panel, next-episode
     * panel, VLC controls; only when none is shown does the player exit. Always returns true, so
     * back never reaches the default handling.
     */
    private boolean handlePlayerBack() {
        if (playerExitInProgress) {
            return true;
        }
        if (diagnosticsOverlayVisible) {
            toggleDiagnosticsOverlay();
            return true;
        }
        if (isPlayerInfoPanelVisible()) {
            hidePlayerInfoPanel(true, "back");
            return true;
        }
        if (nextPanel != null && nextPanel.getVisibility() == View.VISIBLE) {
            nextPanel.setVisibility(View.GONE);
            // Marking the cancel keeps the LibVLC end handler from auto-starting nextEpisode
            // afterwards.
            nextCanceled = true;
            return true;
        }
        // The VLC controls count as shown if the flag is set, the view is visible, or focus is
        // inside them, so any of these makes back hide them.
        if (compatibilityModeActive && vlcControls != null && (vlcControlsVisible || vlcControls.getVisibility() == View.VISIBLE || isDescendantOf(getCurrentFocus(), vlcControls))) {
            setVlcControlsVisible(false);
            return true;
        }
        exitPlayerImmediately("back");
        return true;
    }

    /**
     * No engine switch happens here: the failure is logged with autoVlc=false and the choice is
     * left to the dialog.
     */
    final void handleFinalPlaybackFailure(PlaybackException error, ArrayList<ChatTarget2> targets, String fileName, String size, String referer) {
        LorvalorSupport.appendDebugLog(this, "player_final_failure_no_auto_vlc", playerErrorDetail(error, targets, fileName, size) + " autoVlc=false userChoiceRequired=true", null);
        showPlaybackFailureDialog(error, targets, fileName, size, referer);
    }

    /**
     * Matches ExoPlayer decoder and container-support codes and also the literal code -6; a null
     * error gives false.
     */
    private boolean isCodecOrContainerUnsupported(PlaybackException error) {
        if (error == null) return false;
        int code = error.errorCode;
        return code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || code == -6;
    }

    /**
     * String checks run first; riffInfo is reached through isAviHeader only when none of the cast
     * MIME, title, source URL or referer string match, and the targets' handles and titles are
     * checked last.
     */
    private boolean isAviContent(ArrayList<ChatTarget2> targets, String sourceUrl, String withRefererHeader) {
        if (isAviValue(currentCastMime) || isAviValue(currentCastTitle) || isAviValue(sourceUrl) || isAviValue(withRefererHeader) || isAviHeader(sourceUrl)) {
            return true;
        }
        if (targets != null) {
            for (ChatTarget2 t : targets) {
                if (t != null && (isAviValue(t.handle) || isAviValue(t.title))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive: "Movie.AVI" and "x.avi?token=1" match, while "x.avi#frag" does not,
     * because it neither ends in ".avi" nor contains ".avi?".
     */
    private boolean isAviValue(String value) {
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return v.contains("video/avi") || v.contains("video/x-msvideo") || v.endsWith(".avi") || v.contains(".avi?");
    }

    private boolean isAviHeader(String sourceUrl) {
        return riffInfo(sourceUrl).isAvi;
    }

    /**
     * Depth-first over object keys in names() order and over array elements; the first leaf whose
     * string form normalizeTelegramDownloadCandidate turns non-empty wins. Numbers and booleans
     * are stringified too, while null, JSONObject.NULL and an empty object (names() is null) give
     * "".
     */
    private String findTelegramDownloadLinkInJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            JSONArray names = obj.names();
            if (names == null) {
                return "";
            }
            for (int i = 0; i < names.length(); i++) {
                String found = findTelegramDownloadLinkInJson(obj.opt(names.optString(i)));
                if (!TextUtils.isEmpty(found)) {
                    return found;
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                String found = findTelegramDownloadLinkInJson(arr.opt(i));
                if (!TextUtils.isEmpty(found)) {
                    return found;
                }
            }
            return "";
        }
        return normalizeTelegramDownloadCandidate(String.valueOf(value));
    }

    /**
     * Depth-first search that prefers an object's own "Name" before descending into its values;
     * leaves that are not objects or arrays give "".
     */
    private String findNameInJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            String name = obj.optString("Name", "");
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            JSONArray names = obj.names();
            if (names == null) {
                return "";
            }
            for (int i = 0; i < names.length(); i++) {
                String found = findNameInJson(obj.opt(names.optString(i)));
                if (!TextUtils.isEmpty(found)) {
                    return found;
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                String found = findNameInJson(arr.opt(i));
                if (!TextUtils.isEmpty(found)) {
                    return found;
                }
            }
        }
        return "";
    }

    private String firstRefChat(ArrayList<ChatTarget2> targets) {
        if (targets == null) return "";
        // The first non-empty ref ends the search even if it is whitespace only, in which case
        // trimming returns "".
        for (ChatTarget2 t : targets) if (t != null && !TextUtils.isEmpty(t.chatRef)) return t.chatRef.trim();
        return "";
    }

    private String firstRefMessage(ArrayList<ChatTarget2> targets) {
        if (targets == null) return "";
        // Same rule as firstRefChat: a whitespace-only numericRef stops the search and yields "".
        for (ChatTarget2 t : targets) if (t != null && !TextUtils.isEmpty(t.numericRef)) return t.numericRef.trim();
        return "";
    }

    private void finishRawMtprotoLogin(String message, Runnable success) {
        // If the session cannot be saved, the error is shown and nothing else runs: flags stay, no
        // preconnect, and success is not called.
        if (!NativeRawMtprotoBridge.saveSession(this)) { showRawMtprotoError("Login MTProto riuscito, ma salvataggio sessione fallito: " + NativeRawMtprotoBridge.lastError(), null); return; }
        RawMtprotoFlags.resetFlags(this);
        TvStreamingSupport.saveConnectResult(this, message, true);
        RawMtprotoPreconnect.INSTANCE.startPreconnect(this, "player_login_complete");
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (success != null) success.run();
    }

    private void finishAdaptiveRawCacheGuard(String reason, long bufferedMs, double requiredMBps, double avgMBps, boolean resumePlayback) {
        // Safe to call repeatedly: only the first call after the guard became active logs and
        // resumes.
        if (!adaptiveRawCacheGuardActive) return;
        adaptiveRawCacheGuardActive = false;
        adaptiveRawCacheGuardLastReleaseMs = System.currentTimeMillis();
        // Hold time is clamped at 0; a start at 1000 and a release at 13000 give heldMs 12000.
        long heldMs = Math.max(0L, adaptiveRawCacheGuardLastReleaseMs - adaptiveRawCacheGuardStartedMs);
        MediaDatabaseUtils.logInfoAndReport(
                this,
                "LORVALOR_PLAYER",
                "player_adaptive_cache_guard_resume",
                "reason=" + MediaDatabaseUtils.sanitizeLogText(reason)
                        + " bufferMs=" + bufferedMs
                        + " targetBufferMs=55000"
                        + " heldMs=" + heldMs
                        + " requiredMBps=" + fmt2(requiredMBps)
                        + " avgMBps=" + fmt2(avgMBps)
                        + " resumePlayback=" + resumePlayback
        );
        // Resumes only on request, with a player and before the end; the resuming flag is set
        // before play(), and a follow-up command is posted 500 ms later on progressHandler.
        if (resumePlayback && player != null && !ended) {
            adaptiveRawCacheGuardResuming = true;
            player.play();
            progressHandler.postDelayed(new PlayerCommand(this, 10), 500L);
            showOverlay("Riprendo la riproduzione...");
        }
    }

    /**
     * Portrait leaves more room below the video, so it gets dp(188) against dp(96) otherwise.
     */
    private int handheldPlayerControlBarFallbackHeight() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return dp(188);
        }
        return dp(96);
    }

    /**
     * Key down updates the preview with direction +1 for RIGHT and -1 otherwise, plus the repeat
     * count, so held keys can step further. Key up schedules the commit. Any matching event is
     * consumed, whatever its action.
     */
    private boolean handleRemoteSeekPreviewKey(KeyEvent event, String playedRef) {
        if (event == null || !isPlaybackEngineActive() || !isRemoteSeekKey(event.getKeyCode())) return false;
        int dir = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            updateRemoteSeekPreview(dir, event.getRepeatCount(), playedRef);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            scheduleRemoteSeekPreviewCommit(playedRef);
        }
        return true;
    }

    /**
     * A null intent or an absent extra both count as false.
     */
    private boolean isExternalTelegramDownloadIntent() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("external_telegram_download_link", false);
    }

}
