/*
 * Plays a media item inside an Android activity with one of two engines: Media3 ExoPlayer drawn
 * through a PlayerView, or LibVLC drawn into a VLCVideoLayout with its own seek bar, position text
 * and play/pause control. Most of the class is mutable state and tuning constants that its methods
 * share. Two Handlers bound to the main looper sit alongside the runnables built from
 * PlayerActivityTask. Callback objects reach private behaviour through the public static invoke*
 * forwarders, each of which takes the activity as an explicit argument. appendTrackOptions turns
 * ExoPlayer's current tracks of one type into matching lists of labels and actions.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Extends the framework Activity directly rather than an AndroidX activity, so its lifecycle hooks
 * are the platform Activity callbacks.
 */
public class PlayerActivity extends Activity {
    private static final String TAG = "LorvalorPlayer";
    /**
     * The player-mode values and KEY_* names are package-private, so other classes in
     * net.lorvalor.tv can reuse the same strings instead of repeating literals. Changing one of
     * these strings stops it matching anything already written under the old text.
     */
    static final String PLAYER_MODE_ASK = "ask";
    static final String PLAYER_MODE_INTERNAL = "internal";
    static final String PLAYER_MODE_EXTERNAL = "external";
    static final String KEY_PLAYER_MODE = "player_mode";
    static final String KEY_PLAYER_EXTERNAL_FALLBACK = "player_external_fallback";
    static final String KEY_SEEK_STEP_SECONDS = "player_seek_step_seconds";
    static final String KEY_NEXT_PRELOAD_SECONDS = "next_episode_preload_seconds";
    static final String KEY_NEXT_COUNTDOWN_SECONDS = "next_episode_countdown_seconds";
    static final String KEY_BACKGROUND_AUDIO = "player_background_audio";
    static final String KEY_PENDING_LIBRARY_BOT_USERNAME = "pending_library_bot_username";
    static final String KEY_PENDING_LIBRARY_BOT_MEDIA_ID = "pending_library_bot_media_id";
    private static final String KEY_ACCEPTED_LIBRARY_BOTS = "accepted_library_bot_usernames";
    private static final long LIBRARY_BOT_ACCESS_CHECK_TIMEOUT_MS = 3500L;
    /**
     * These byte thresholds use two unit styles. This one and HEAVY_DIRECT_TELEGRAM_BYTES are
     * decimal, 4×10^9 and 2×10^10 bytes. EXTREME_STREAM_BYTES is binary: 40×2^30 = 42949672960
     * bytes, about 42.9×10^9. All of them exceed Integer.MAX_VALUE, so they must stay long
     * literals.
     */
    private static final long SMALL_DIRECT_TELEGRAM_DATASOURCE_BYTES = 4000000000L;
    private static final long HEAVY_DIRECT_TELEGRAM_BYTES = 20000000000L;
    private static final long EXTREME_STREAM_BYTES = 42949672960L;
    /**
     * VLC caching windows in milliseconds: 2.5 s for file caching and 3.5 s for network caching.
     */
    private static final int VLC_FILE_CACHING_MS = 2500;
    private static final int VLC_NETWORK_CACHING_MS = 3500;
    /**
     * A bitrate in megabits per second. 70 Mbps is 8.75 megabytes per second, which is about 525
     * MB per minute.
     */
    private static final int HIGH_BITRATE_MBPS = 70;
    /**
     * Long.MIN_VALUE lies far outside any millisecond position, so it can mark "no value" without
     * colliding with a real position such as 0. Compare against it with == before doing any
     * arithmetic with it.
     */
    private static final long NO_RESUME_OVERRIDE = Long.MIN_VALUE;
    /**
     * Intent extra names are package-private so the launching code and this activity use identical
     * keys. If a name does not match, the extra is simply absent, and a typed getter returns its
     * default value.
     */
    static final String EXTRA_MEDIA_ID = "media_id";
    static final String EXTRA_MEDIA_TYPE = "media_type";
    static final String EXTRA_STREAM_URL = "stream_url";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_MESSAGE_ID = "message_id";
    static final String EXTRA_FILE_ID = "file_id";
    static final String EXTRA_MEDIA_DURATION_MS = "media_duration_ms";
    static final String EXTRA_RESUME_POSITION_MS = "resume_position_ms";
    static final String EXTRA_PREPARED_STREAM_TOKEN = "prepared_stream_token";
    static final String EXTRA_PART_FILE_IDS = "part_file_ids";
    static final String EXTRA_PART_NAMES = "part_names";
    static final String EXTRA_PART_MIMES = "part_mimes";
    static final String EXTRA_PART_SIZES = "part_sizes";
    static final String EXTRA_PART_CHANNELS = "part_channels";
    static final String EXTRA_PART_MESSAGES = "part_messages";
    static final String EXTRA_PART_MTPROTO_CHANNEL_ACCESS_HASHES = "part_mtproto_channel_access_hashes";
    static final String EXTRA_PART_MTPROTO_DOCUMENT_IDS = "part_mtproto_document_ids";
    static final String EXTRA_PART_MTPROTO_ACCESS_HASHES = "part_mtproto_access_hashes";
    static final String EXTRA_PART_MTPROTO_FILE_REFERENCES = "part_mtproto_file_references";
    static final String EXTRA_PART_MTPROTO_DC_IDS = "part_mtproto_dc_ids";
    /**
     * This one is private, unlike the other extra names, so only this class refers to it.
     */
    private static final String EXTRA_EXTERNAL_TELEGRAM_LINK = "external_telegram_download_link";
    private static final long MIN_PROGRESS_SAVE_MS = 5000L;
    /**
     * 720000 ms is 12 minutes and 90000 ms is 90 seconds. MAX_AUTO_CHAPTERS caps a count at 36.
     */
    private static final long MIN_AUTO_CHAPTER_DURATION_MS = 720000L;
    private static final long MIN_AUTO_CHAPTER_GAP_FROM_END_MS = 90000L;
    private static final int MAX_AUTO_CHAPTERS = 36;
    /**
     * 650 ms and 220 ms respectively.
     */
    private static final long REMOTE_SEEK_DEBOUNCE_MS = 650L;
    private static final long REMOTE_SEEK_COMMIT_DELAY_MS = 220L;
    /**
     * 30 s. The two heavy-MKV intro values that follow are 90 s and 45 s.
     */
    private static final long TELEGRAM_MKV_ZERO_START_GUARD_MS = 30000L;
    private static final long HEAVY_MKV_INTRO_RETRY_MS = 90000L;
    private static final long HEAVY_MKV_INTRO_RETRY_MAX_POSITION_MS = 45000L;
    /**
     * AVI seek timing: a 12 s delay, an 18 s notice delay and a 2 s backoff step.
     * AVI_SEEK_RECENT_WINDOW_MS, further down, is 35 s.
     */
    private static final long AVI_SEEK_RECOVERY_DELAY_MS = 12000L;
    private static final long AVI_SEEK_FAILURE_NOTICE_DELAY_MS = 18000L;
    private static final long AVI_SEEK_RECOVERY_BACKOFF_MS = 2000L;
    /**
     * Heavy seek timing: an 18 s delay, a 3 s target tolerance, a 60 s cooldown and a 45 s recent
     * window.
     */
    private static final long HEAVY_SEEK_RECOVERY_DELAY_MS = 18000L;
    private static final long HEAVY_SEEK_RECOVERY_TARGET_TOLERANCE_MS = 3000L;
    private static final long HEAVY_SEEK_RECOVERY_COOLDOWN_MS = 60000L;
    private static final long HEAVY_SEEK_RECENT_WINDOW_MS = 45000L;
    private static final long AVI_SEEK_RECENT_WINDOW_MS = 35000L;
    /**
     * At most 3 retries, with a base delay of 1.5 s.
     */
    private static final int TRANSIENT_SOURCE_ERROR_MAX_RETRIES = 3;
    private static final long TRANSIENT_SOURCE_ERROR_RETRY_BASE_DELAY_MS = 1500L;

    /**
     * Both Handlers run their work on the UI thread, so posted code may touch views. Because they
     * are separate instances, removing callbacks from one leaves the other's queue untouched.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    final Handler nextHandler = new Handler(Looper.getMainLooper());

    /**
     * player and vlcPlayer hold separate engine instances. Code that dereferences player, such as
     * appendTrackOptions, needs it to be non-null at that moment.
     */
    private ExoPlayer player;
    private VLCVideoLayout vlcVideoLayout;
    private LibVLC libVlc;
    private MediaPlayer vlcPlayer;
    PlayerView playerView;
    TextView overlay;
    private TextView diagnosticsOverlay;
    boolean diagnosticsOverlayVisible;
    private TextView playerTitle;
    private TextView playerFacts;
    private TextView playerFinishes;
    private View exoBottomBar;
    View nextPanel;
    ProgressBar nextProgress;
    TextView nextOverlay;
    FrameLayout vlcControls;
    private View vlcBottomBar;
    private View progressBarView;
    private TextView vlcPlayPauseButton;
    TextView vlcPositionText;
    private TextView vlcDurationText;
    private SeekBar vlcSeekBar;
    private TextView vlcModeText;
    boolean vlcSeekingFromUser;
    /**
     * Starts true, whereas vlcControlsVisible starts false as a default boolean field.
     */
    private boolean controllerVisible = true;
    private boolean vlcControlsVisible;
    private Runnable hideVlcControlsRunnable;
    private boolean capabilityForcePlayOnce;
    private boolean retriedAfterError;
    private boolean externalOpenIntent;
    private boolean forceInternalOnce;
    private boolean rawMtprotoLoginInProgress;
    private AlertDialog rawMtprotoDialog;
    private AlertDialog libraryBotDialog;
    /**
     * The field is final, so the list object is never replaced. Only its contents change, and
     * anything holding the reference sees every update.
     */
    private final ArrayList<ValueLabel> playerChapters = new ArrayList<ValueLabel>();
    private Uri currentCastUri;
    /**
     * Starts as an empty list rather than null, so it can be iterated before anything assigns it.
     */
    private ArrayList<CastRef> currentCastRefs = new ArrayList<CastRef>();
    String currentCastTitle = "";
    String currentCastMime = "";
    private String basePlayerFacts = "";
    private String vlcActiveUrl = "";
    private long mediaId;
    MediaRepository repository;
    ImageCacheLoader playerImageLoader;
    long lastProgressSaveMs;
    private long lastRemoteSeekCommandWallMs;
    MediaEntry currentMediaItem;
    MediaEntry nextEpisode;
    private MediaEntry previousEpisode;
    private long playerChaptersDurationMs;
    private InfoPanel playerInfoPanel;
    private float playerTouchDownY;
    private boolean activityTouchStartedOnPlaybackChrome;
    private float activityTouchDownY;
    boolean nextStarted;
    boolean nextCanceled;
    boolean ended;
    boolean botFallbackStarted;
    private boolean telegramLoginRecoveryStarted;
    private boolean playerExitInProgress;
    /**
     * volatile makes a write from one thread visible to reads on another. It does not make a
     * read-then-write sequence atomic.
     */
    private volatile boolean postPlaybackCleanupRunning;
    private boolean nextCountdownStarted;
    private boolean nextLookupStarted;
    private boolean nextPreloadStarted;
    /**
     * The defaults are 20 s of preload, a 10 s countdown and a 15 s seek step. They apply until
     * code assigns other values.
     */
    private int nextPreloadSeconds = 20;
    private int nextCountdownSeconds = 10;
    private int seekStepSeconds = 15;
    private boolean backgroundAudioEnabled = true;
    private boolean backgroundResumeWasPlaying;
    private long backgroundResumePositionMs;
    private boolean releasedForBackgroundResume;
    private PlaybackInfo activeStreamMetrics;
    private long lastStreamMetricsLogMs;
    private boolean aviSeekRecoveryUsed;
    private boolean heavyMkvIntroRetryUsed;
    private boolean heavySeekRecoveryUsed;
    private Runnable aviSeekRecoveryRunnable;
    private Runnable heavySeekRecoveryRunnable;
    int activeSeekLogId;
    private int currentBackendParts;
    private int currentBackendRequiredMbps;
    private int currentBackendRawReadyParts;
    int currentBackendTdlibUnsafeParts;
    String currentBackendReason = "";
    /**
     * Both start at 10, which matches the nextCountdownSeconds default.
     */
    int nextCountdown = 10;
    int nextCountdownTotal = 10;
    String mediaType = "";
    private int playbackOpenGeneration;
    private boolean rawMtprotoForceTdlibOnce;
    boolean compatibilityModeActive;
    boolean aviCompatibilityMode;
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    private InternalStreamHandle activeInternalStreamHandle;
    private boolean directTelegramDataSourceFailedOnce;
    private int transientSourceErrorRetryCount;
    private long lastTransientSourceErrorRetryMs;
    private long lastHeavySeekRecoveryWallMs;
    /**
     * Starts at Long.MIN_VALUE, meaning no target has been recorded yet. Check for that value
     * before subtracting, because Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE.
     */
    private long lastHeavySeekRecoveryTargetMs = Long.MIN_VALUE;
    private boolean heavySeekRecoverySuppressedLogged;
    private boolean remoteSeekPreviewActive;
    private long remoteSeekPreviewBaseMs;
    private long remoteSeekPreviewTargetMs;
    private int remoteSeekPreviewDirection;
    private String remoteSeekPreviewSource = "";
    private Runnable remoteSeekCommitRunnable;
    private int seekLogId;
    long lastSeekTargetMs;
    long lastSeekWallMs;
    boolean waitingForSeekFirstFrame;
    private long lastVlcSeekTargetMs;
    private long lastVlcSeekWallMs;
    private long vlcRequestedStartMs;
    private boolean vlcPreparedSeekDone;
    private long lastVlcFalseEndWallMs;
    boolean adaptiveRawCacheGuardActive;
    boolean adaptiveRawCacheGuardResuming;
    long adaptiveRawCacheGuardLastReleaseMs;
    private long adaptiveRawCacheGuardStartedMs;
    private long adaptiveRawCacheGuardLastLogMs;
    private int adaptiveRawCacheGuardCount;
    /**
     * Hold limits of 20 s and 150 s (2.5 minutes), with a 45 s cooldown.
     */
    private static final long ADAPTIVE_RAW_CACHE_GUARD_MIN_HOLD_MS = 20000L;
    private static final long ADAPTIVE_RAW_CACHE_GUARD_MAX_HOLD_MS = 150000L;
    private static final long ADAPTIVE_RAW_CACHE_GUARD_COOLDOWN_MS = 45000L;
    /**
     * 21474836480 bytes is exactly 20×2^30, that is 20 GiB.
     */
    private static final long ADAPTIVE_RAW_CACHE_GUARD_MIN_TOTAL_BYTES = 21474836480L;
    /**
     * A rate in megabits per second, held as a double. 8 Mbps equals 1 megabyte per second.
     */
    private static final double ADAPTIVE_RAW_CACHE_GUARD_MIN_REQUIRED_MBPS = 8.0;
    /**
     * A fraction: a value compared against it reaches the threshold at 90 percent of its
     * reference.
     */
    private static final double ADAPTIVE_RAW_CACHE_GUARD_START_RATIO = 0.90;
    /**
     * 25 s and 55 s of media; the resume figure is 30 s larger than the start figure.
     */
    private static final long ADAPTIVE_RAW_CACHE_GUARD_START_BUFFER_MS = 25000L;
    private static final long ADAPTIVE_RAW_CACHE_GUARD_RESUME_BUFFER_MS = 55000L;

    /**
     * Both runnables are PlayerActivityTask instances that hold this activity, and the second
     * argument, 0 or 1, tells them apart. While one of them sits in a Handler queue, the activity
     * stays reachable.
     */
    final Runnable progressTick = new PlayerActivityTask(this, 0);

    private final Runnable countdownTick = new PlayerActivityTask(this, 1);

    // Static entry points through which the callback classes reach this activity.
    public static void invokeRequestLibraryBotSuccess(PlayerActivity activity, ArrayList list, ArrayList list1,
            String s, long l) {
        activity.requestLibraryBotSuccess(list, list1, s, l);
    }

    public static void invokeChapterSelected(PlayerActivity activity, ValueLabel chapter) {
        activity.chapterSelected(chapter);
    }

    public static void invokeRawMtprotoRequiredWizardDone(PlayerActivity activity, Runnable runnable) {
        activity.onRawMtprotoRequiredWizardDone(runnable);
    }

    public static void invokeShowPlayerChoiceDialogResult(PlayerActivity activity, DialogInterface di, int i) {
        activity.showPlayerChoiceDialogResult(di, i);
    }

    public static void invokeVlcControlsPrimaryClick(PlayerActivity activity, View view) {
        activity.onVlcControlsPrimaryClick(view);
    }

    public static void invokeShowRawMtprotoErrorResult(PlayerActivity activity, DialogInterface di, int i) {
        activity.showRawMtprotoErrorResult(di, i);
    }

    public static void invokeConfirmRawMtprotoPasswordStatus(PlayerActivity activity, int i, Runnable runnable,
            Runnable runnable1) {
        activity.confirmRawMtprotoPasswordStatus(i, runnable, runnable1);
    }

    public static void invokeConfirmRawMtprotoPasswordText(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The arguments arrive as (runnable, runnable1, s, activity), but the instance method
        // takes the string first. Keep this order mapping in step if either signature changes.
        activity.confirmRawMtprotoPasswordText(s, runnable, runnable1);
    }

    public static void invokeShowRawMtprotoCodeDialogDismiss(PlayerActivity activity, EditText text,
            Runnable runnable, Runnable runnable1, DialogInterface di) {
        activity.showRawMtprotoCodeDialogDismiss(text, runnable, runnable1, di);
    }

    public static void invokeToggleDiagnosticsOverlay(PlayerActivity activity) {
        activity.toggleDiagnosticsOverlay();
    }

    public static void invokeShowRawMtprotoPasswordDialogDismiss(PlayerActivity activity, EditText text,
            Runnable runnable, Runnable runnable1, DialogInterface di) {
        activity.showRawMtprotoPasswordDialogDismiss(text, runnable, runnable1, di);
    }

    public static void invokeShowChaptersDialog(PlayerActivity activity) {
        activity.showChaptersDialog();
    }

    public static boolean invokeControllerButtonLongClick(PlayerActivity activity, View view) {
        // The boolean is passed back unchanged. For a long-click listener, true marks the event as
        // consumed.
        return activity.onControllerButtonLongClick(view);
    }

    public static void invokePreviousEpisodeInfoLoaded(PlayerActivity activity) {
        activity.onPreviousEpisodeInfoLoaded();
    }

    public static void invokeRawMtprotoCodeDialogButtonClick(PlayerActivity activity, Runnable runnable, View view) {
        activity.onRawMtprotoCodeDialogButtonClick(runnable, view);
    }

    public static void invokeContinueFalseVlcEndRecovery(PlayerActivity activity, long l) {
        activity.continueFalseVlcEndRecovery(l);
    }

    public static void invokeContinueHeavyMkvIntroRetry(PlayerActivity activity, ArrayList list, String s,
            String s1, long l, String s2) {
        // The last two arguments swap places: the forwarder receives (l, s2) but calls with (s2,
        // l).
        activity.continueHeavyMkvIntroRetry(list, s, s1, s2, l);
    }

    public static void invokeNextEpisodeInfoLoaded(PlayerActivity activity) {
        activity.onNextEpisodeInfoLoaded();
    }

    public static void invokeVlcSubtitleDialogAction(PlayerActivity activity) {
        activity.onVlcSubtitleDialogAction();
    }

    public static void invokePrepareVlcUrlResolved(PlayerActivity activity, String s, String s1, ArrayList list,
            long l) {
        activity.prepareVlcUrlResolved(s, s1, list, l);
    }

    public static void invokeAfterConfigurationChanged(PlayerActivity activity) {
        activity.afterConfigurationChanged();
    }

    public static void invokeControllerFifthButtonClick(PlayerActivity activity, View view) {
        activity.onControllerFifthButtonClick(view);
    }

    public static void invokeControllerFourthButtonClick(PlayerActivity activity, View view) {
        activity.onControllerFourthButtonClick(view);
    }

    public static void invokeShowPlaybackFailureDialogClick(PlayerActivity activity, ArrayList list, String s,
            String s1, String s2, DialogInterface di, int i) {
        activity.showPlaybackFailureDialogClick(list, s, s1, s2, di, i);
    }

    public static void invokeRawMtprotoIntroViewClick(PlayerActivity activity, View view) {
        activity.onRawMtprotoIntroViewClick(view);
    }

    public static void invokePlayerMediaHeaderLoaded(PlayerActivity activity, MediaEntry mediaItem) {
        activity.onPlayerMediaHeaderLoaded(mediaItem);
    }

    public static void invokePlaybackFailureDialogShow(AlertDialog dialog, DialogInterface di) {
        // Calls a static method, so no activity instance is involved.
        playbackFailureDialogShow(dialog, di);
    }

    public static void invokePrepareVlcUrlFailure(PlayerActivity activity, Exception e) {
        activity.prepareVlcUrlFailure(e);
    }

    public static void invokeControllerThirdButtonClick(PlayerActivity activity, View view) {
        activity.onControllerThirdButtonClick(view);
    }

    public static void invokeRemoteSeekPreviewCommitDue(PlayerActivity activity, String s) {
        activity.onRemoteSeekPreviewCommitDue(s);
    }

    public static void invokeRequestLibraryBotFailure(PlayerActivity activity, Exception e) {
        activity.requestLibraryBotFailure(e);
    }

    public static void invokeConfirmRawMtprotoCodeResult(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The string moves from third position to first, just as in the password-text forwarder.
        activity.confirmRawMtprotoCodeResult(s, runnable, runnable1);
    }

    public static void invokeControllerFirstButtonClick(PlayerActivity activity, View view) {
        activity.onControllerFirstButtonClick(view);
    }

    public static void invokeRequestRawMtprotoCodeResult(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The string moves from third position into the middle, between the two runnables.
        activity.requestRawMtprotoCodeResult(runnable, s, runnable1);
    }

    public static void invokeBuildUiEvent(PlayerActivity activity, int i) {
        activity.onBuildUiEvent(i);
    }

    public static void invokeTelegramAccessVerified(PlayerActivity activity, MultiArgTask accessResult) {
        activity.onTelegramAccessVerified(accessResult);
    }

    public static void invokePlayerMenuAction(PlayerActivity activity) {
        activity.onPlayerMenuAction();
    }

    public static void invokeVlcControlsSecondaryClick(PlayerActivity activity, View view) {
        activity.onVlcControlsSecondaryClick(view);
    }

    public static void invokeRawMtprotoCodeEntered(PlayerActivity activity, EditText text, Runnable runnable,
            Runnable runnable1, View view) {
        activity.onRawMtprotoCodeEntered(text, runnable, runnable1, view);
    }

    public static void invokeShowInfoDialog(PlayerActivity activity) {
        activity.showInfoDialog();
    }

    public static void invokeControllerSecondButtonClick(PlayerActivity activity, View view) {
        activity.onControllerSecondButtonClick(view);
    }

    public static void invokePrepareVlcUrlReady(PlayerActivity activity, InternalStreamHandle handle, long l) {
        activity.prepareVlcUrlReady(handle, l);
    }

    public static void invokeRawMtprotoIntroSubmitted(PlayerActivity activity, EditText text,
            SharedPreferences preferences, Runnable runnable, Runnable runnable1, View view) {
        activity.onRawMtprotoIntroSubmitted(text, preferences, runnable, runnable1, view);
    }

    public static void invokeVlcAudioDialogAction() {
        // Takes no arguments at all and calls a static method.
        onVlcAudioDialogAction();
    }

    public static void invokeRawMtprotoIntroButtonClick(PlayerActivity activity, Runnable runnable, View view) {
        activity.onRawMtprotoIntroButtonClick(runnable, view);
    }

    public static void invokeVlcPlayerEvent(PlayerActivity activity, MediaPlayer.Event event) {
        activity.onVlcPlayerEvent(event);
    }

    public static void invokeEmbyExternalResolved(PlayerActivity activity, PlaybackRequest request, Intent intent,
            Uri uri, String s1) {
        activity.onEmbyExternalResolved(request, intent, uri, s1);
    }

    public static void invokeShowInfoDialogDismiss(PlayerActivity activity, AlertDialog dialog, DialogInterface di) {
        activity.showInfoDialogDismiss(dialog, di);
    }

    public static void invokeAdaptiveRawCacheGuardFinished(PlayerActivity activity) {
        activity.onAdaptiveRawCacheGuardFinished();
    }

    public static void invokeRawMtprotoPasswordEntered(PlayerActivity activity, EditText text, Runnable runnable,
            Runnable runnable1, View view) {
        activity.onRawMtprotoPasswordEntered(text, runnable, runnable1, view);
    }

    public static boolean invokeIsDescendantOf(PlayerActivity activity, View view, View view1) {
        return activity.isDescendantOf(view, view1);
    }

    /**
     * Requires player to be non-null, because its tracks are read without a check. It appends to
     * labels and actions without clearing them, and keeps the two lists aligned: each label added
     * sits at the same position as its action. Callers should pass lists of equal size.
     */
    private void appendTrackOptions(int trackType, ArrayList<String> labels, ArrayList<Runnable> actions) {
        // Reads the tracks currently exposed by the player. If no groups exist, nothing is
        // appended. Several groups of the same type are appended one after another in group order.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // trackType is compared with the group type, for example an audio or text track type.
            // Groups of other types add nothing.
            if (group.getType() != trackType) {
                continue;
            }
            // index is the track's position inside this group, not its position in the output
            // lists.
            for (int index = 0; index < group.length; index++) {
                // Unsupported tracks are skipped, so from this point list positions and group
                // indices can diverge.
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                Format format = group.getTrackFormat(index);
                // The check mark shows which tracks are already selected. A group can have none
                // marked or more than one marked.
                String prefix = group.isTrackSelected(index) ? "✓ " : "";
                labels.add(prefix + formatLabel(format, trackType));
                // The loop variable changes on each pass and a lambda can capture only effectively
                // final locals, so the current index is copied here.
                int selectedIndex = index;
                // For example, take one audio group with tracks 0, 1 and 2, where track 1 is
                // unsupported and track 2 is selected. Labels gain formatLabel(track 0) and "✓ "
                // plus formatLabel(track 2). The matching actions select group indices 0 and 2,
                // even though they sit at list positions 0 and 1.
                actions.add(() -> selectTrackOption(trackType, group, selectedIndex));
            }
        }
    }
}
