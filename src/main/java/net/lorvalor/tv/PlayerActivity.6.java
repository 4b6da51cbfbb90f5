/*
 * Provides the helper layer of the player screen: it decides which engine is live (ExoPlayer, or
 * LibVLC when compatibilityModeActive is set), sorts playback errors into transient, access-denied
 * and Matroska runtime cases by matching text in the exception chain, and routes button, key and
 * touch callbacks to seek, track, info-panel and episode actions. Episode and header lookups call
 * the repository and hand results back through nextHandler or runOnUiThread, so the fields they
 * set are written on the main thread. The raw MTProto login results clear
 * rawMtprotoLoginInProgress before branching. Autoplay is coordinated by the shared flags ended,
 * nextCanceled and nextStarted together with nextEpisode.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Locale;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    private static final String TAG = "LorvalorPlayer";

    PlayerView playerView;
    private ExoPlayer player;
    TextView overlay;
    private TextView playerFacts;
    View nextPanel;
    private MediaPlayer vlcPlayer;
    private View exoBottomBar;
    private View vlcBottomBar;
    private InfoPanel playerInfoPanel;
    private long lastVlcSeekWallMs;
    private long lastVlcSeekTargetMs;
    boolean compatibilityModeActive;
    private boolean controllerVisible = true;
    private float playerTouchDownY;
    MediaRepository repository;
    MediaEntry nextEpisode;
    MediaEntry currentMediaItem;
    private MediaEntry previousEpisode;
    private long mediaId;
    String currentCastTitle = "";
    String currentCastMime = "";
    private boolean rawMtprotoLoginInProgress;
    int currentBackendTdlibUnsafeParts;
    String currentBackendReason = "";
    boolean nextStarted;
    private boolean nextCountdownStarted;
    boolean nextCanceled;
    boolean ended;
    boolean adaptiveRawCacheGuardResuming;
    final Handler nextHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns true when a LibVLC end-of-media event should be ignored. Media of 30 s or less never
     * counts as a false end. For 1-hour media (3,600,000 ms) at position 1,200,000 with no recent
     * seek, the position is not within the last 5 s, so the end is false. After a seek 1 s ago to
     * 3,596,000, the target is near the end but sinceSeek is under 3000, so the end is still
     * false. At 4 s after that seek, the end is accepted.
     */
    private boolean isFalseVlcEndReachedAfterSeek() {
        long now = System.currentTimeMillis();
        // A zero or negative lastVlcSeekWallMs means no seek was recorded; Long.MAX_VALUE keeps
        // recentSeek false.
        long sinceSeek = lastVlcSeekWallMs <= 0L ? Long.MAX_VALUE : now - lastVlcSeekWallMs;
        long position = currentPlaybackPositionMs();
        long duration = currentPlaybackDurationMs();
        // A negative interval, which happens if the wall clock moved backwards, is not treated as
        // a recent seek.
        boolean recentSeek = sinceSeek >= 0L && sinceSeek <= 15000L;
        boolean longMedia = duration > 30000L;
        boolean currentNearEnd = longMedia && position >= Math.max(0L, duration - 5000L);
        boolean seekTargetNearEnd = longMedia && lastVlcSeekTargetMs >= Math.max(0L, duration - 5000L);
        if (recentSeek && longMedia && !seekTargetNearEnd) return true;
        if (longMedia && !currentNearEnd) return true;
        return recentSeek && longMedia && seekTargetNearEnd && sinceSeek < 3000L;
    }

    /**
     * A missing configuration is treated as a handheld device; 600 dp smallest width is the
     * phone/tablet boundary used here.
     */
    final boolean isHandheldPlayerSurface() {
        Configuration cfg = this.getResources().getConfiguration();
        return cfg == null || cfg.smallestScreenWidthDp < 600;
    }

    private boolean isHeavyTelegramSource(ArrayList<ChatTarget2> telegramRefs) {
        // 20 GB or more across all Telegram parts
        return telegramRefsSize(telegramRefs) >= 20000000000L;
    }

    /**
     * The chain text is lowercased, so the phrase matches ignore case; the runtime-check error
     * code alone is also enough.
     */
    private boolean isInitialMkvRuntimeFailure(PlaybackException error) {
        if (error == null) return false;
        String chain = throwableChainText(error).toLowerCase(Locale.ROOT);
        return error.errorCode == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK
                || chain.contains("stuckplayerexception")
                || chain.contains("stuck buffering")
                || chain.contains("failed_runtime_check")
                || chain.contains("unexpected runtime");
    }

    /**
     * An empty cleaned name, or any exception while reading preferences, yields false, so a
     * failure always counts as not accepted. The stored list is compared against the lowercased
     * name.
     */
    private boolean isLibraryBotAccepted(String targetUsername) {
        String wanted = cleanBotUsername(targetUsername);
        if (TextUtils.isEmpty(wanted)) return false;
        try {
            SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
            String accepted = prefs.getString("accepted_library_bot_usernames", "");
            return containsToken(accepted, wanted.toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The exclusion list is checked first, so a chain that mentions both "timeout" and "forbidden"
     * is reported as not access denied. Read, parse and network failures are therefore never
     * mistaken for missing channel membership. Italian phrases are matched alongside English ones.
     */
    private boolean isLikelyTelegramAccessDenied(Throwable error) {
        String text = throwableChainText(error).toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(text)) return false;
        if (text.contains("failed to read the file")
                || text.contains("source_range_unavailable")
                || text.contains("parserexception")
                || text.contains("matroska")
                || text.contains("timeout")
                || text.contains("timed out")
                || text.contains("buffer")
                || text.contains("connection")
                || text.contains("network")) return false;
        return text.contains("channel_private")
                || text.contains("chat not found")
                || text.contains("have no access")
                || text.contains("access denied")
                || text.contains("forbidden")
                || text.contains("private channel")
                || text.contains("not a member")
                || text.contains("not member")
                || text.contains("user_not_participant")
                || text.contains("user not participant")
                || text.contains("not joined")
                || text.contains("permission denied")
                || text.contains("cannot access")
                || text.contains("can't access")
                || text.contains("non autorizz")
                || text.contains("non fai parte");
    }

    /**
     * A null value counts as empty and gives false. "Film.MKV" and "x.mkv?token=1" both match,
     * while "film.mkv.part" does not.
     */
    private boolean isMatroskaValue(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return lower.contains("matroska") || lower.endsWith(".mkv") || lower.contains(".mkv?") || lower.contains(".mkv ");
    }

    /**
     * An ExoPlayer instance alone is enough; a VLC instance counts only while compatibility mode
     * is on.
     */
    final boolean isPlaybackEngineActive() {
        return player != null || (compatibilityModeActive && vlcPlayer != null);
    }

    /**
     * Walks up the parent chain until a non-View parent is reached, so any descendant of the info
     * bar counts as focus inside the panel.
     */
    private boolean isPlayerInfoPanelFocus(View view) {
        if (playerInfoPanel == null || playerInfoPanel.infoBar == null) return false;
        View current = view;
        while (current != null) {
            if (current == playerInfoPanel.infoBar) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private boolean isPlayerInfoPanelVisible() {
        return playerInfoPanel != null
                && playerInfoPanel.infoBar != null
                && playerInfoPanel.infoBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Matches when the title contains RAW or the key contains MTPROTO; both are uppercased first,
     * so the case of the stored values does not matter.
     */
    private boolean isRawMtprotoMetrics(PlaybackInfo info) {
        if (info == null) return false;
        String title = info.getTitle() == null ? "" : info.getTitle().toUpperCase(Locale.ROOT);
        String key = info.getKey().toUpperCase(Locale.ROOT);
        return title.contains("RAW") || key.contains("RAW MTPROTO") || key.contains("MTPROTO");
    }

    /**
     * All parts must be raw-ready: with parts 3 and rawReadyParts 2 the result is false even if
     * the reason says RAW_BACKEND_SELECTED. Zero parts also gives false.
     */
    private boolean isRawResolvedDecision(StreamDescriptor decision) {
        if (decision == null || decision.parts <= 0 || decision.rawReadyParts < decision.parts) return false;
        String reason = decision.reason == null ? "" : decision.reason;
        return reason.contains("RAW_BACKEND_SELECTED") || reason.contains("RAW_REFERENCE_RESOLVED");
    }

    /**
     * Three conditions must all hold: at least one TDLib-unsafe part, a fallback marker in the
     * backend reason, and a title or MIME type that looks like Matroska.
     */
    private boolean isTdlibFallbackMatroskaWithoutCueSeek() {
        if (currentBackendTdlibUnsafeParts <= 0) return false;
        String reason = currentBackendReason == null ? "" : currentBackendReason;
        boolean tdlibFallback = reason.contains("TDLIB_UNSAFE_PARTS")
                || reason.contains("RAW_BACKEND_SELECTED_FOR_TDLIB_UNSAFE_PARTS")
                || reason.contains("RAW_REFERENCE_MISSING")
                || reason.contains("TDLIB_SAFE_RANGE_FALLBACK");
        if (!tdlibFallback) return false;
        return isMatroskaValue(currentCastMime) || isMatroskaValue(currentCastTitle);
    }

    private boolean isTelevisionDevice() {
        return LorvalorSupport.isTelevision(this);
    }

    /**
     * Playback chrome here means the ExoPlayer bottom bar, the next-episode panel and the info
     * bar; hidden views are skipped by isTouchInsideView.
     */
    private boolean isTouchInsidePlaybackChrome(MotionEvent ev) {
        if (ev == null) return false;
        if (isTouchInsideView(ev, exoBottomBar) || (nextPanel != null && isTouchInsideView(ev, nextPanel))) return true;
        InfoPanel panel = playerInfoPanel;
        return panel != null && isTouchInsideView(ev, panel.infoBar);
    }

    /**
     * Compares raw screen coordinates against the view's on-screen rectangle with inclusive edges.
     * A null view, or one that is not VISIBLE, never contains the touch.
     */
    private boolean isTouchInsideView(MotionEvent ev, View view) {
        if (ev == null || view == null || view.getVisibility() != View.VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    /**
     * Works in two stages: the error code must be one of four IO codes, and then the chain text
     * must match one of the listed phrases. A bad-status error containing "response code: 503" is
     * transient; a bad-status error with no listed phrase, such as a 404, is not.
     */
    private boolean isTransientSourcePlaybackError(PlaybackException error) {
        if (error == null) return false;
        int code = error.errorCode;
        if (code != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                && code != PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && code != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                && code != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return false;
        }
        String text = throwableChainText(error).toLowerCase(Locale.ROOT);
        return text.contains("source error")
                || text.contains("unexpectedloaderexception")
                || text.contains("response code: 503")
                || text.contains("service unavailable")
                || text.contains("range telegram non pronto")
                || text.contains("range telegram non disponibile")
                || text.contains("source_range_unavailable")
                || text.contains("timeout")
                || text.contains("timed out")
                || text.contains("connection");
    }

    /**
     * Surrounding whitespace is trimmed, then a plus sign followed by 6 to 15 digits is required.
     * "+391234567" passes, while "00391234567" or "+39 123 4567" fail.
     */
    private boolean isValidPhoneValue(String raw) {
        return raw != null && raw.trim().matches("\\+[0-9]{6,15}");
    }

    private boolean isVlcBottomControlFocus(View view) {
        return vlcBottomBar != null && isDescendantOf(view, vlcBottomBar);
    }

    /**
     * Re-enables the track type first, because an override on a disabled type would have no
     * effect. The new override replaces any earlier one for the same type. this.player must be
     * non-null when this is called.
     */
    private void applyTrackOverride(int trackType, Tracks.Group group, int trackIndex) {
        Player player = this.player;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(trackType, false)
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex)).build());
    }

    private void onCastButtonClick(View view) {
        showCastOptions();
    }

    private void onMenuButtonClick(View view) {
        showPlayerMenu();
    }

    private boolean onMenuButtonLongClick(View view) {
        showInfoDialog();
        return true;
    }

    private void onSeekBackButtonClick(View view) {
        seekByConfiguredStep(-1, "phone_seek_button");
    }

    private void onSeekForwardButtonClick(View view) {
        seekByConfiguredStep(1, "phone_seek_button");
    }

    /**
     * When no next episode is known yet, a lookup is started and the user is told none is
     * available now; a later click can succeed once onNextEpisodeLoaded has set the field.
     */
    private void onNextButtonClick(View view) {
        if (nextEpisode != null) {
            startNextEpisode();
        } else {
            loadNextEpisodeInfoIfNeeded();
            toastOverlay("Nessun episodio successivo disponibile.");
        }
    }

    private void onPreviousButtonClick(View view) {
        MediaEntry previous = previousEpisode;
        if (previous != null) {
            startSpecificEpisode(previous);
        } else {
            loadPreviousEpisodeInfoIfNeeded();
            toastOverlay("Nessun episodio precedente disponibile.");
        }
    }

    private void onAudioTrackButtonClick(View view) {
        // 1 is media3's audio track type constant, so the dialog lists audio tracks.
        showTrackDialog(1);
    }

    private void onSubtitleButtonClick(View view) {
        showSubtitleDialog();
    }

    private void onInfoButtonClick(View view) {
        togglePlayerInfoPanel("info_button");
    }

    private boolean onInfoButtonLongClick(View view) {
        toggleDiagnosticsOverlay();
        return true;
    }

    private void onCompatibilityButtonClick(View view) {
        switchToLibVlcCompatibility("manual_button");
    }

    private boolean onCompatibilityButtonLongClick(View view) {
        showOverlay("Modalita' compatibilita': usa LibVLC interno, senza uscire da Lorvalor.");
        return true;
    }

    private void onNextPanelClick(View view) {
        cancelNextPlayback();
    }

    /**
     * Only the release of the center or enter key cancels; the press and all other keys return
     * false and keep their normal handling.
     */
    private boolean onNextPanelKey(View view, int keyCode, KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            cancelNextPlayback();
            return true;
        }
        return false;
    }

    private void onProgressBarFocusChange(View view, boolean hasFocus) {
        view.setBackground(progressBackground(hasFocus));
        view.setElevation(hasFocus ? dp(18) : 0.0F);
    }

    /**
     * A null event is never consumed; seek keys are consumed only when the preview handler reports
     * it handled them.
     */
    private boolean onProgressBarKey(View view, int keyCode, KeyEvent event) {
        if (event == null) return false;
        return isRemoteSeekKey(keyCode) && handleRemoteSeekPreviewKey(event, "progress_bar");
    }

    private void onVlcSurfaceClick(View view) {
        toggleVlcControlsVisibility();
    }

    /**
     * Always returns false, so PlayerView still processes the touch itself. In compatibility mode
     * touches are ignored here. Only a downward drag of more than 56 dp counts as a swipe; an
     * upward drag or a short move shows the controller.
     */
    private boolean onPlayerViewTouch(View view, MotionEvent event) {
        if (event != null && !compatibilityModeActive) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                playerTouchDownY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // a downward swipe opens the info panel, a tap shows the controller
                if (event.getY() - playerTouchDownY > dp(56)) {
                    showPlayerInfoPanel(true, "touch_swipe_down");
                } else {
                    playerView.showController();
                }
            }
        }
        return false;
    }

    /**
     * When the controller hides, the next panel hides with it, unless the autoplay countdown is
     * running and the panel must stay visible.
     */
    private void onControllerVisibilityChanged(int visibility) {
        controllerVisible = visibility == View.VISIBLE;
        if (!controllerVisible && nextPanel != null && !nextCountdownStarted) {
            nextPanel.setVisibility(View.GONE);
        }
    }

    private void onVlcSeekBackClick(View view) {
        seekByConfiguredStep(-1, "vlc_button");
    }

    private void onVlcPlayPauseClick(View view) {
        toggleVlcPlayPause();
    }

    private void onVlcSeekForwardClick(View view) {
        seekByConfiguredStep(1, "vlc_button");
    }

    private void onVlcInfoClick(View view) {
        togglePlayerInfoPanel("vlc_info_button");
    }

    private boolean onVlcInfoLongClick(View view) {
        toggleDiagnosticsOverlay();
        return true;
    }

    private void onVlcBackToExoPlayerClick(View view) {
        switchBackToExoPlayer();
    }

    /**
     * In LibVLC mode the overlay is always hidden; in ExoPlayer mode it stays when there is no
     * player or buffering is still in progress.
     */
    private void hideOverlayAfterNextCanceled() {
        if (overlay == null) return;
        if (!compatibilityModeActive) {
            Player player = this.player;
            // keep the overlay while ExoPlayer is buffering
            if (player == null || player.getPlaybackState() == Player.STATE_BUFFERING) return;
        }
        overlay.setVisibility(View.GONE);
    }

    /**
     * Clears the in-progress flag before branching, so another login attempt can start whatever
     * the outcome. Any result other than 0 or 2 is logged and shown together with the native
     * bridge's last error.
     */
    private void onRawMtprotoCodeResult(int result, Runnable onSuccess, Runnable onFailure) {
        rawMtprotoLoginInProgress = false;
        // 0 = code accepted, 2 = 2FA password required
        if (result == 0) {
            finishRawMtprotoLogin("Sessione MTProto 4K salvata.", onSuccess);
        } else if (result == 2) {
            showRawMtprotoPasswordDialog(onSuccess, onFailure);
        } else {
            String message = "Codice MTProto non accettato: " + NativeRawMtprotoBridge.lastError();
            StatusLog.record(this, message, false);
            showRawMtprotoError(message, onFailure);
        }
    }

    /**
     * The result is always handled on the UI thread through runOnUiThread, whichever thread calls
     * this method.
     */
    private void submitRawMtprotoCode(String code, Runnable onSuccess, Runnable onFailure) {
        int result = NativeRawMtprotoBridge.submitCode(code);
        runOnUiThread(() -> onRawMtprotoCodeResult(result, onSuccess, onFailure));
    }

    /**
     * Unlike the code step, there is no further prompt here: any non-zero result is a failure.
     */
    private void onRawMtprotoPasswordResult(int result, Runnable onSuccess, Runnable onFailure) {
        rawMtprotoLoginInProgress = false;
        if (result == 0) {
            finishRawMtprotoLogin("Sessione MTProto 4K salvata con 2FA.", onSuccess);
        } else {
            String message = "Password MTProto non accettata: " + NativeRawMtprotoBridge.lastError();
            StatusLog.record(this, message, false);
            showRawMtprotoError(message, onFailure);
        }
    }

    private void submitRawMtprotoPassword(String password, Runnable onSuccess, Runnable onFailure) {
        int result = NativeRawMtprotoBridge.submitPassword(password);
        runOnUiThread(() -> onRawMtprotoPasswordResult(result, onSuccess, onFailure));
    }

    private void onAdaptiveRawCacheGuardFinished() {
        adaptiveRawCacheGuardResuming = false;
    }

    /**
     * Covers a lookup that finishes after playback already ended: if the user has not canceled and
     * the next episode has not started, it starts at once. Otherwise only the countdown display is
     * refreshed.
     */
    private void onNextEpisodeLoaded(MediaEntry episode) {
        nextEpisode = episode;
        if (ended && !nextCanceled && !nextStarted) {
            startNextEpisode();
        } else {
            updateNextEpisodeCountdown();
        }
    }

    /**
     * Finds the next episode, then reloads it with findMedia to get the full entry. If that second
     * lookup fails or returns null, the first result is kept. When nothing is found, nothing is
     * posted and nextEpisode keeps its previous value.
     */
    private void lookupNextEpisode() {
        try {
            MediaEntry episode = repository.findNextEpisode(mediaId);
            if (episode != null) {
                try {
                    MediaEntry full = repository.findMedia(episode.id);
                    if (full != null) episode = full;
                } catch (Exception e) {
                    Log.w(TAG, "Next episode full lookup failed", e);
                }
                Log.i(TAG, "Next episode resolved: " + episode.displayTitle() + " parts=" + episode.parts.size() + " id=" + episode.id);
                // A separate final variable is needed because the lambda cannot capture episode,
                // which is reassigned above.
                MediaEntry resolved = episode;
                nextHandler.post(() -> onNextEpisodeLoaded(resolved));
            } else {
                Log.i(TAG, "No next episode found for mediaId=" + mediaId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Next episode lookup failed for mediaId=" + mediaId, e);
        }
    }

    /**
     * A null item leaves the header and info panel unchanged.
     */
    private void onPlayerMediaHeaderLoaded(MediaEntry item) {
        if (item == null) return;
        currentMediaItem = item;
        updatePlayerHeader(item.title, playerFacts(item));
        bindPlayerInfoData(item);
    }

    /**
     * A failed lookup still posts null to the UI thread, and onPlayerMediaHeaderLoaded ignores it.
     */
    private void lookupPlayerMediaHeader() {
        MediaEntry item;
        try {
            item = repository.findMedia(mediaId);
        } catch (Exception e) {
            Log.w(TAG, "Player header media lookup failed", e);
            item = null;
        }
        MediaEntry loaded = item;
        runOnUiThread(() -> onPlayerMediaHeaderLoaded(loaded));
    }

    /**
     * Only stores the result; unlike the next episode, the previous one is never started
     * automatically.
     */
    private void onPreviousEpisodeLoaded(MediaEntry episode) {
        previousEpisode = episode;
    }

    /**
     * Uses the same two-step lookup as lookupNextEpisode, keeping the shorter entry if the full
     * reload fails. The result reaches previousEpisode on the main thread.
     */
    private void lookupPreviousEpisode() {
        try {
            MediaEntry episode = repository.findPreviousEpisode(mediaId);
            if (episode != null) {
                try {
                    MediaEntry full = repository.findMedia(episode.id);
                    if (full != null) episode = full;
                } catch (Exception e) {
                    Log.w(TAG, "Previous episode full lookup failed", e);
                }
                MediaEntry resolved = episode;
                nextHandler.post(() -> onPreviousEpisodeLoaded(resolved));
                Log.i(TAG, "Previous episode resolved: " + episode.displayTitle() + " id=" + episode.id);
            } else {
                Log.i(TAG, "No previous episode found for mediaId=" + mediaId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Previous episode lookup failed for mediaId=" + mediaId, e);
        }
    }
}
