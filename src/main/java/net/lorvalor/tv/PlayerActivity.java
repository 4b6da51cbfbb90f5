/*
 * Plays a media item inside an Android activity with one of two engines: Media3 ExoPlayer drawn
 * through a PlayerView, or LibVLC drawn into a VLCVideoLayout with its own seek bar, position text
 * and play/pause control. Most of the class is mutable state and tuning constants that its methods
 * share. Two Handlers bound to the main looper sit alongside the runnables built from
 * PlayerCommand. Callback objects reach private behaviour through the public static invoke*
 * forwarders, each of which takes the activity as an explicit argument. appendTrackOptions turns
 * ExoPlayer's current tracks of one type into matching lists of labels and actions.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import app.bridge.MultiTypeCallback;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import text.StringOutlines;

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
    /**
     * Upper bound on generated chapters; automaticChapterIntervalMs also widens the interval so
     * that the duration divided by it stays below this count.
     */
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
     * Runs on the main looper and carries the access-check timeout, the seek-preview commit and
     * lifecycle commands. onStop and onDestroy call removeCallbacksAndMessages(null) on it, so
     * anything still pending is dropped when the engine is released.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * releasePlayer clears every callback and message on this handler at once.
     */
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
    // Fallback software/LibVLC.
    FrameLayout vlcControls;
    private View vlcBottomBar;
    private View progressBarView;
    private TextView vlcPlayPauseButton;
    TextView vlcPositionText;
    private TextView vlcDurationText;
    private SeekBar vlcSeekBar;
    private TextView vlcModeText;
    /**
     * While this is true, updateVlcControls leaves the seek bar's progress alone, so the periodic
     * refresh does not pull the thumb away from the user's finger.
     */
    boolean vlcSeekingFromUser;
    /**
     * Starts true; handleExoControllerDpad uses it to choose between opening the controller and
     * handling focus inside it.
     */
    private boolean controllerVisible = true;
    private boolean vlcControlsVisible;
    private Runnable hideVlcControlsRunnable;
    /**
     * Set to true the first time the capability check warns; while it stays true,
     * maybeWarnPlaybackCapability returns false at once, so the prudent-start path is taken only
     * once.
     */
    private boolean capabilityForcePlayOnce;
    private boolean retriedAfterError;
    /**
     * Read by startPlayback: when true, the incoming currentCastMime is kept as the cast MIME and
     * loadPlayerMediaHeader is skipped.
     */
    private boolean externalOpenIntent;
    /**
     * One-shot flag: maybeHandlePlayerModeBeforeInternal clears it on first read and skips the
     * player-mode preference for that call only.
     */
    private boolean forceInternalOnce;
    private boolean rawMtprotoLoginInProgress;
    /**
     * Holds whichever login dialog is showing; every button handler dismisses the dialog through
     * this field, so it must refer to the dialog whose buttons they are attached to.
     */
    private AlertDialog rawMtprotoDialog;
    /**
   * Kept so a repeated access error does not stack a second Library Bot dialog while one is
   * showing; cleared if building the dialog throws.
   */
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
    private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>();
    /**
     * These start as empty strings, so codecHint's concatenation never contains the text "null"
     * from them.
     */
    String currentCastTitle = "";
    /**
     * When non-empty, it is set as the MIME type of every MediaItem built by
     * buildPlaybackMediaItem.
     */
    String currentCastMime = "";
    private String basePlayerFacts = "";
    /**
     * URL reported in the LibVLC branch of playerStateLine; starts empty rather than null so
     * logging never prints "null".
     */
    private String vlcActiveUrl = "";
    private long mediaId;
    LibraryRepository repository;
    ImageCacheLoader playerImageLoader;
    long lastProgressSaveMs;
    /**
     * Wall-clock time of the last committed remote seek, stamped in commitRemoteSeekPreview.
     */
    private long lastRemoteSeekCommandWallMs;
    MediaEntry currentMediaItem;
    /**
     * When non-null, a genuine LibVLC end of media starts this episode, unless the user canceled
     * the countdown or it already started.
     */
    MediaEntry nextEpisode;
    private MediaEntry previousEpisode;
    /**
     * Duration the current chapter list was built for.
     */
    private long playerChaptersDurationMs;
    private InfoPanel playerInfoPanel;
    private float playerTouchDownY;
    private boolean activityTouchStartedOnPlaybackChrome;
    private float activityTouchDownY;
    /**
     * Set once in startNextEpisode before anything else, so later triggers in the same activity do
     * not launch the next episode twice.
     */
    boolean nextStarted;
    /**
     * All five next-item flags are cleared together when playback resumes from background.
     */
    boolean nextCanceled;
    boolean ended;
    /**
     * Set only after a bot command has been built successfully, so the validation failures in
     * requestLibraryBotAndPlay leave it false and allow another attempt.
     */
    boolean botFallbackStarted;
    private boolean telegramLoginRecoveryStarted;
    /**
     * Set on the first exitPlayerImmediately call so later calls return at once.
     */
    private boolean playerExitInProgress;
    /**
     * Cleared in the finally block of cleanupAfterPlayback, which may run off the UI thread;
     * volatile makes that write visible to other threads.
     */
    private volatile boolean postPlaybackCleanupRunning;
    /**
     * Set once the countdown begins, so updateNextEpisodeCountdown starts it only once per
     * episode.
     */
    private boolean nextCountdownStarted;
    /**
     * Set before the next-episode thread starts, so loadNextEpisodeInfoIfNeeded launches at most
     * one lookup even if nextEpisode stays null afterwards.
     */
    private boolean nextLookupStarted;
    /**
     * One-shot latch: once set, preloadNextEpisodeIfNeeded never starts another preload thread.
     */
    private boolean nextPreloadStarted;
    /**
     * The defaults are 20 s of preload, a 10 s countdown and a 15 s seek step. They apply until
     * code assigns other values.
     */
    private int nextPreloadSeconds = 20;
    private int nextCountdownSeconds = 10;
    /**
     * Step used in the VLC rewind and forward button descriptions. Those labels are built once, so
     * changing this value later does not update them.
     */
    private int seekStepSeconds = 15;
    private boolean backgroundAudioEnabled = true;
    /**
     * Filled when playback is released for backgrounding and only logged by
     * resumeAfterBackgroundIfNeeded.
     */
    private boolean backgroundResumeWasPlaying;
    /**
   * Written by snapshotBackgroundResumeIfNeeded together with the two fields around it; never
   * negative, because the position is clamped at 0.
   */
  private long backgroundResumePositionMs;
    /**
     * resumeAfterBackgroundIfNeeded requires this to be true and clears it before restarting, so
     * one release leads to at most one resume.
     */
    private boolean releasedForBackgroundResume;
    /**
     * This field and activeInternalStreamHandle are written together inside synchronized (this),
     * so readers on other threads see a matching handle/metrics pair.
     */
    private PlaybackInfo activeStreamMetrics;
    /**
     * Wall-clock time of the last metrics log line. It starts at 0, so the first buildStreamFacts
     * call always logs.
     */
    private long lastStreamMetricsLogMs;
    /**
     * When true, scheduleAviSeekRecoveryCheck shows a compatibility notice instead of trying
     * recoverAviSeek a second time.
     */
    private boolean aviSeekRecoveryUsed;
    /**
     * Set true by retryHeavyMkvIntroAfterError and never cleared in this code, so that retry can
     * fire only once while the field stays true.
     */
    private boolean heavyMkvIntroRetryUsed;
    private boolean heavySeekRecoveryUsed;
    /**
     * Pending runnable posted on progressHandler; it is kept so it can be removed, and null means
     * none is pending.
     */
    private Runnable aviSeekRecoveryRunnable;
    private Runnable heavySeekRecoveryRunnable;
    /**
     * Seek id written into the heavy-seek log lines so those entries can be matched to one seek.
     */
    int activeSeekLogId;
    /**
     * The backend fields from here to currentBackendRequiredMbps are copied from the latest
     * StreamDescriptor in chooseStreamingBackend.
     */
    private int currentBackendParts;
    private int currentBackendRequiredMbps;
    private int currentBackendRawReadyParts;
    /**
     * Only reported in the extractor policy log line written by buildMediaSourceFactory.
     */
    int currentBackendTdlibUnsafeParts;
    /**
     * Reason code that backendReasonLabel turns into a label; the counters below fill in the
     * numbers some labels show.
     */
    String currentBackendReason = "";
    /**
     * Both start at 10, which matches the nextCountdownSeconds default.
     */
    int nextCountdown = 10;
    int nextCountdownTotal = 10;
    String mediaType = "";
    /**
     * Identifies the current open attempt; startDeferredPlayback compares its generation argument
     * against it, so a delayed start left over from an earlier attempt does nothing.
     */
    private int playbackOpenGeneration;
    private boolean rawMtprotoForceTdlibOnce;
    /**
     * When true, logExoTimelineState does nothing and hideToastOverlay hides the overlay without
     * consulting ExoPlayer's buffering state.
     */
    boolean compatibilityModeActive;
    boolean aviCompatibilityMode;
    /**
     * True only while the direct data-source path owns playback; the core-stream and plain-URL
     * paths reset it to false.
     */
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    /**
     * Both this handle and activeStreamMetrics are swapped out under the activity's monitor in
     * stopActiveInternalStream, so only one caller ever receives a given handle to close.
     */
    private InternalStreamHandle activeInternalStreamHandle;
    private boolean directTelegramDataSourceFailedOnce;
    /**
     * Retry budget for transient source errors; startPlayback zeroes it together with its
     * timestamp, so each new source gets a fresh budget.
     */
    private int transientSourceErrorRetryCount;
    private long lastTransientSourceErrorRetryMs;
    private long lastHeavySeekRecoveryWallMs;
    /**
     * lastHeavySeekRecoveryTargetMs starts at Long.MIN_VALUE, meaning no recovery recorded.
     * noteSeekRequested tests for that value before subtracting, so the distance is never computed
     * from it.
     */
    private long lastHeavySeekRecoveryTargetMs = Long.MIN_VALUE;
    private boolean heavySeekRecoverySuppressedLogged;
    private boolean remoteSeekPreviewActive;
    private long remoteSeekPreviewBaseMs;
    private long remoteSeekPreviewTargetMs;
    private int remoteSeekPreviewDirection;
    private String remoteSeekPreviewSource = "";
    /**
     * Remote seek preview state: the pending commit runnable, the active flag, the start position,
     * the requested target and the direction; base, target and direction are read only while the
     * flag is true.
     */
    private Runnable remoteSeekCommitRunnable;
    /**
     * seekLogId grows by one per seek request, and activeSeekLogId keeps the latest value so that
     * log lines of one seek share the same seekId.
     */
    private int seekLogId;
    /**
     * A value of 0 or less means no seek is remembered, and the recoveries fall back to the
     * player's current position.
     */
    long lastSeekTargetMs;
    /**
     * Wall-clock time of the last seek; 0 means no seek yet, and AVI recovery is only scheduled
     * within 35 s of it.
     */
    long lastSeekWallMs;
    /**
     * True while a seek waits for its first rendered frame; logSeekState reports its negation as
     * firstFrameRendered.
     */
    boolean waitingForSeekFirstFrame;
    /**
     * verifyVlcSeekPosition does nothing when this differs from its target by more than 1000 ms,
     * so a newer seek makes older checks inert.
     */
    private long lastVlcSeekTargetMs;
    private long lastVlcSeekWallMs;
    /**
     * Resume offset for LibVLC, applied once on the first Playing event; vlcPreparedSeekDone keeps
     * later Playing events, such as after a pause, from seeking again.
     */
    private long vlcRequestedStartMs;
    /**
     * VLC seek bookkeeping; releaseLibVlcPlayerOnly zeroes all five fields so a new VLC session
     * starts with none of the old values.
     */
    private boolean vlcPreparedSeekDone;
    /**
     * The VLC timing fields below are zeroed on every LibVLC start and on every switch between
     * engines, so stale seek or end timestamps never affect a new session.
     */
    private long lastVlcFalseEndWallMs;
    /**
     * Guard state: Active means playback was paused to let the buffer grow; StartedMs and
     * LastReleaseMs drive the hold and cooldown timing.
     */
    boolean adaptiveRawCacheGuardActive;
    boolean adaptiveRawCacheGuardResuming;
    /**
     * State of the adaptive cache guard: finishAdaptiveRawCacheGuard clears the active flag,
     * stamps the release time and measures the hold from adaptiveRawCacheGuardStartedMs.
     */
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

    // Static entry points through which the callback classes reach this activity.
    public static void dispatchRequestLibraryBotAndPlay(PlayerActivity activity, ArrayList list, ArrayList list1,
            String s, long l) {
        activity.onLibraryBotRefsReady(list, list1, s, l);
    }

    public static void applyChapter(PlayerActivity activity, ValueLabel chapter) {
        activity.seekToChapterFromDialog(chapter);
    }

    public static void runUnlessFinishing(PlayerActivity activity, Runnable runnable) {
        activity.runRawMtprotoWizardAction(runnable);
    }

    public static void dispatchShowPlayerChoiceDialogResult(PlayerActivity activity, DialogInterface di, int i) {
        activity.switchToCompatibilityFromDialog(di, i);
    }

    public static void onPlayerClick13(PlayerActivity activity, View view) {
        activity.onVlcPlayPauseClick(view);
    }

    public static void dispatchShowRawMtprotoErrorResult(PlayerActivity activity, DialogInterface di, int i) {
        activity.finishOnRawMtprotoError(di, i);
    }

    public static void invokeConfirmRawMtprotoPasswordStatus(PlayerActivity activity, int i, Runnable runnable,
            Runnable runnable1) {
        activity.onRawMtprotoPasswordResult(i, runnable, runnable1);
    }

    public static void confirmRawMtprotoPasswordTextLambda(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The arguments arrive as (runnable, runnable1, s, activity), but the instance method
        // takes the string first. Keep this order mapping in step if either signature changes.
        activity.submitRawMtprotoPassword(s, runnable, runnable1);
    }

    public static void onRawMtprotoCodeDialogShow(PlayerActivity activity, EditText text,
            Runnable runnable, Runnable runnable1, DialogInterface di) {
        activity.onRawMtprotoCodeDialogShown(text, runnable, runnable1, di);
    }

    public static void runCommand21(PlayerActivity activity) {
        activity.toggleDiagnosticsOverlay();
    }

    public static void onRawMtprotoPasswordDialogShow(PlayerActivity activity, EditText text,
            Runnable runnable, Runnable runnable1, DialogInterface di) {
        activity.onRawMtprotoPasswordDialogShown(text, runnable, runnable1, di);
    }

    public static void runCommand15(PlayerActivity activity) {
        activity.showChaptersDialog();
    }

    public static boolean onPlayerLongClick1(PlayerActivity activity, View view) {
        // The boolean is passed back unchanged. For a long-click listener, true marks the event as
        // consumed.
        return activity.onMenuButtonLongClick(view);
    }

    public static void runCommand18(PlayerActivity activity) {
        activity.lookupPreviousEpisode();
    }

    public static void invokeRawMtprotoCodeDialogButtonClick(PlayerActivity activity, Runnable runnable, View view) {
        activity.onRawMtprotoCodeFallback(runnable, view);
    }

    public static void invokeContinueFalseVlcEndRecovery(PlayerActivity activity, long l) {
        activity.recoverFalseVlcEndReached(l);
    }

    public static void dispatchRetryHeavyMkvIntroAfterError(PlayerActivity activity, ArrayList list, String s,
            String s1, long l, String s2) {
        // The last two arguments swap places: the forwarder receives (l, s2) but calls with (s2,
        // l).
        activity.retryHeavyMkvIntroAfterError(list, s, s1, s2, l);
    }

    public static void runCommand20(PlayerActivity activity) {
        activity.lookupNextEpisode();
    }

    public static void runCommand1(PlayerActivity activity) {
        activity.disableVlcSubtitles();
    }

    public static void dispatchPrepareVlcUrlAndStart(PlayerActivity activity, String s, String s1, ArrayList list,
            long l) {
        activity.prepareVlcUrlInBackground(s, s1, list, l);
    }

    public static void runCommand2(PlayerActivity activity) {
        activity.applyConfigurationLayout();
    }

    public static void dispatchSubtitleButtonClick(PlayerActivity activity, View view) {
        activity.onSubtitleButtonClick(view);
    }

    public static void onPlayerClick8(PlayerActivity activity, View view) {
        activity.onCompatibilityButtonClick(view);
    }

    public static void onPlayerInputDialogClick(PlayerActivity activity, ArrayList list, String s,
            String s1, String s2, DialogInterface di, int i) {
        activity.retryFailedPlayback(list, s, s1, s2, di, i);
    }

    public static void invokeRawMtprotoIntroViewClick(PlayerActivity activity, View view) {
        activity.onRawMtprotoIntroCancel(view);
    }

    public static void invokePlayerMediaHeaderLoaded(PlayerActivity activity, MediaEntry mediaItem) {
        activity.onPlayerMediaHeaderLoaded(mediaItem);
    }

    public static void onPlayerDialogShow(AlertDialog dialog, DialogInterface di) {
        // Calls a static method, so no activity instance is involved.
        focusPlaybackFailureRetry(dialog, di);
    }

    public static void dispatchPrepareVlcUrlFailure(PlayerActivity activity, Exception e) {
        activity.showVlcPrepareError(e);
    }

    public static void onPlayerClick6(PlayerActivity activity, View view) {
        activity.onMenuButtonClick(view);
    }

    public static void dispatchCommitRemoteSeekPreview(PlayerActivity activity, String s) {
        activity.commitRemoteSeekPreviewLater(s);
    }

    public static void dispatchRequestLibraryBotFailure(PlayerActivity activity, Exception e) {
        activity.onLibraryBotRequestFailed(e);
    }

    public static void confirmRawMtprotoCodeLambda(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The string moves from third position to first, just as in the password-text forwarder.
        activity.submitRawMtprotoCode(s, runnable, runnable1);
    }

    public static void onPlayerClick0(PlayerActivity activity, View view) {
        activity.onCastButtonClick(view);
    }

    public static void requestRawMtprotoCodeLambda(Runnable runnable, Runnable runnable1, String s,
            PlayerActivity activity) {
        // The string moves from third position into the middle, between the two runnables.
        activity.sendRawMtprotoCodeInBackground(runnable, s, runnable1);
    }

    public static void dispatchControllerVisibility(PlayerActivity activity, int i) {
        activity.onControllerVisibilityChanged(i);
    }

    public static void dispatchAccessCheckTimeout(PlayerActivity activity, MultiArgTask accessResult) {
        activity.waitForAccessCheckTimeout(accessResult);
    }

    public static void runCommand13(PlayerActivity activity) {
        activity.onPlayerMenuInfoSelected();
    }

    public static void onPlayerClick16(PlayerActivity activity, View view) {
        activity.onVlcBackToExoPlayerClick(view);
    }

    public static void dispatchShowRawMtprotoCodeDialogClick42(PlayerActivity activity, EditText text, Runnable runnable,
            Runnable runnable1, View view) {
        activity.onRawMtprotoCodeSubmit(text, runnable, runnable1, view);
    }

    public static void runCommand19(PlayerActivity activity) {
        activity.showInfoDialog();
    }

    public static void onPlayerClick7(PlayerActivity activity, View view) {
        activity.onAudioTrackButtonClick(view);
    }

    public static void invokePrepareVlcUrlReady(PlayerActivity activity, InternalStreamHandle handle, long l) {
        activity.onVlcUrlPrepared(handle, l);
    }

    public static void onSaveInputClick(PlayerActivity activity, EditText text,
            SharedPreferences preferences, Runnable runnable, Runnable runnable1, View view) {
        activity.onRawMtprotoPhoneSubmit(text, preferences, runnable, runnable1, view);
    }

    public static void invokeVlcAudioDialogAction() {
        // Takes no arguments at all and calls a static method.
        onVlcAudioDialogAction();
    }

    /**
     * The "no audio track" placeholder of the LibVLC audio dialog: there is no track to select, so
     * choosing it only closes the dialog.
     */
    private static void onVlcAudioDialogAction() {
    }

    public static void runIndexedAction0(PlayerActivity activity, int i, Runnable runnable, Runnable runnable1) {
        activity.onRawMtprotoCodeResult(i, runnable, runnable1);
    }

    public static void invokeRawMtprotoIntroButtonClick(PlayerActivity activity, Runnable runnable, View view) {
        activity.onRawMtprotoIntroFallback(runnable, view);
    }

    public static void onMediaPlayerEvent(PlayerActivity activity, MediaPlayer.Event event) {
        activity.onVlcEvent(event);
    }

    public static void dispatchMaybeResolveEmbyExternalBeforePlayback(PlayerActivity activity, ResolvedPlaybackSource request, Intent intent,
            Uri uri, String s1) {
        activity.handleExternalEmbyResolved(request, intent, uri, s1);
    }

    public static void onInfoDialogShow(PlayerActivity activity, AlertDialog dialog, DialogInterface di) {
        activity.attachInfoDialogCastButton(dialog, di);
    }

    public static void runCommand10(PlayerActivity activity) {
        activity.onAdaptiveRawCacheGuardFinished();
    }

    public static void dispatchShowRawMtprotoPasswordDialogClick(PlayerActivity activity, EditText text, Runnable runnable,
            Runnable runnable1, View view) {
        activity.onRawMtprotoPasswordSubmit(text, runnable, runnable1, view);
    }

    public static boolean isFocusInside(PlayerActivity activity, View view, View view1) {
        return activity.isDescendantOf(view, view1);
    }

    public static void onPlayerClick3(PlayerActivity activity, View view) {
        activity.onPreviousButtonClick(view);
    }

    public static void onPlayerClick5(PlayerActivity activity, View view) {
        activity.onInfoButtonClick(view);
    }

    public static void onPlayerClick9(PlayerActivity activity, View view) {
        activity.onSeekBackButtonClick(view);
    }

    public static void onPlayerClick10(PlayerActivity activity, View view) {
        activity.onNextPanelClick(view);
    }

    public static void onPlayerClick14(PlayerActivity activity, View view) {
        activity.onVlcSeekForwardClick(view);
    }

    public static void onPlayerClick15(PlayerActivity activity, View view) {
        activity.onVlcInfoClick(view);
    }

    public static boolean onPlayerLongClick0(PlayerActivity activity, View view) {
        return activity.onInfoButtonLongClick(view);
    }

    public static boolean onPlayerLongClick2(PlayerActivity activity, View view) {
        return activity.onCompatibilityButtonLongClick(view);
    }

    public static boolean onPlayerLongClick3(PlayerActivity activity, View view) {
        return activity.onVlcInfoLongClick(view);
    }

    public static boolean dispatchNextPanelKey(PlayerActivity activity, View view, int keyCode, KeyEvent event) {
        return activity.onNextPanelKey(view, keyCode, event);
    }

    public static void runBindProgressBarFocus(PlayerActivity activity, View view, boolean hasFocus) {
        activity.onProgressBarFocusChange(view, hasFocus);
    }

    public static void runCommand0(PlayerActivity activity) {
        activity.pausePlayerForCastOptions();
    }

    public static void runCommand6(PlayerActivity activity) {
        activity.disableExoSubtitles();
    }

    public static void runCommand9(PlayerActivity activity) {
        activity.hideCompatibilityOverlay();
    }

    public static void runCommand11(PlayerActivity activity) {
        activity.hideToastOverlay();
    }

    public static void runCommand14(PlayerActivity activity) {
        activity.hideOverlayAfterNextCanceled();
    }

    public static void runIndexedTask0(PlayerActivity activity, int index) {
        activity.selectVlcSubtitleTrack(index);
    }

    public static void runIndexedTask1(PlayerActivity activity, int index) {
        activity.selectVlcAudioTrack(index);
    }

    public static void dispatchLibraryBotMessage(PlayerActivity activity, String message) {
        activity.showLibraryBotMessage(message);
    }

    public static void onDialogChoice(PlayerActivity activity, DialogInterface di, int i) {
        activity.finishAfterPlaybackFailure(di, i);
    }

    public static void dispatchFinishOnDialogDismiss(PlayerActivity activity, DialogInterface di) {
        activity.finishOnDialogDismiss(di);
    }

    public static void onPlayerDialogDismissed(PlayerActivity activity, DialogInterface di) {
        activity.clearLibraryBotDialog(di);
    }

    public static void onRunnableDialogClick(Runnable runnable, DialogInterface di, int i) {
        runRawMtprotoErrorCallback(runnable, di, i);
    }

    public static void runScheduleAviSeekRecovery(PlayerActivity activity, ArrayList list, String s, String s1, String s2) {
        activity.scheduleAviSeekRecoveryCheck(list, s, s1, s2);
    }

    public static void dispatchShowRawMtprotoError(PlayerActivity activity, String s, Runnable runnable) {
        activity.showRawMtprotoErrorOnUi(s, runnable);
    }

    public static void onPlayerTaskResult(PlayerActivity activity, AtomicBoolean finished, ActivityState timeout, ArrayList list,
            MediaMeta item, String s, String s1, String s2) {
        activity.onAccessCheckTimeout(finished, timeout, list, item, s, s1, s2);
    }

    public static void runVerifyTelegramAccessThenOpen(PlayerActivity activity, ArrayList list, AtomicBoolean finished,
            ActivityState timeout, MultiArgTask openPlayback, String s, String s1, String s2, MediaMeta item) {
        activity.runAccessCheck(list, finished, timeout, openPlayback, s, s1, s2, item);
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
                actions.add(() -> applyTrackOverride(trackType, group, selectedIndex));
            }
        }
    }

    /**
     * No automatic chapter may start within the last 90 seconds of the stream.
     */
    private static final int END_GRACE_MS = 90000;
    /**
     * Five minutes, the smallest interval between generated chapters and the step that larger
     * intervals are rounded up to.
     */
    private static final long MIN_CHAPTER_INTERVAL_MS = 5 * 60_000L;

    /**
     * The RAM_SAFE_* group is used unchanged whenever buildLoadControl gets lowRamDirectTelegram,
     * whatever the profile says.
     */
    private static final int RAM_SAFE_MIN_BUFFER_MS = 15000;
    private static final int RAM_SAFE_MAX_BUFFER_MS = 60000;
    private static final int RAM_SAFE_BUFFER_FOR_PLAYBACK_MS = 3000;
    private static final int RAM_SAFE_BUFFER_REBUFFER_MS = 8000;
    /**
     * Decimal threshold of 4,000,000,000 bytes; direct streams at or above it get the
     * memory-bounded buffer windows and no back buffer.
     */
    private static final long DIRECT_MEMORY_BOUNDED_SIZE_BYTES = 4_000_000_000L;
    /**
     * At or above 20,000,000,000 bytes, memory-bounded streams get a shorter maximum buffer
     * (22,000 ms, or 14,000 ms on low-RAM profiles).
     */
    private static final long DIRECT_MEMORY_BOUNDED_HEAVY_SIZE_BYTES = 20_000_000_000L;
    private static final int MEMORY_BOUNDED_MIN_BUFFER_MS = 8000;
    private static final int MEMORY_BOUNDED_MAX_BUFFER_MS = 32000;
    private static final int MEMORY_BOUNDED_BUFFER_FOR_PLAYBACK_MS = 1200;
    private static final int MEMORY_BOUNDED_BUFFER_REBUFFER_MS = 3500;
    private static final int LOW_RAM_MEMORY_BOUNDED_MIN_BUFFER_MS = 6000;
    private static final int LOW_RAM_MEMORY_BOUNDED_MAX_BUFFER_MS = 18000;
    private static final int LOW_RAM_MEMORY_BOUNDED_HEAVY_MAX_BUFFER_MS = 14000;
    private static final int LOW_RAM_MEMORY_BOUNDED_BUFFER_FOR_PLAYBACK_MS = 900;
    private static final int LOW_RAM_MEMORY_BOUNDED_BUFFER_REBUFFER_MS = 2500;
    /**
     * The *_HIGH_DEMAND_* groups apply when heavyTelegramDemand and heavyDirectTelegram are both
     * true, in place of the profile and memory-bounded values.
     */
    private static final int TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS = 12000;
    private static final int TELEGRAM_CORE_HIGH_DEMAND_MAX_BUFFER_MS = 60000;
    private static final int TELEGRAM_CORE_HIGH_DEMAND_BUFFER_FOR_PLAYBACK_MS = 2500;
    private static final int TELEGRAM_CORE_HIGH_DEMAND_BUFFER_REBUFFER_MS = 5000;
    private static final int LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS = 8000;
    private static final int LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_MAX_BUFFER_MS = 24000;
    private static final int LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_FOR_PLAYBACK_MS = 1500;
    private static final int LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_REBUFFER_MS = 3000;

    private void applyHandheldControllerLayoutForOrientation() {
        // Only handheld surfaces are re-laid out; other surfaces keep the controller layout as
        // inflated.
        if (playerView == null || !isHandheldPlayerSurface()) {
            return;
        }
        // A null configuration counts as landscape.
        boolean portrait = getResources().getConfiguration() != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        View bottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        View centerControls = playerView.findViewById(androidx.media3.ui.R.id.exo_center_controls);
        View timeView = playerView.findViewById(androidx.media3.ui.R.id.exo_time);
        View basicControls = playerView.findViewById(androidx.media3.ui.R.id.exo_basic_controls);
        View progressPlaceholder = playerView.findViewById(androidx.media3.ui.R.id.exo_progress_placeholder);
        if (bottomBar != null) {
            ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
            if (layoutParams != null) {
                // Portrait gives the bottom bar 188 dp against 96 dp in landscape, leaving room
                // for the center controls placed at its top.
                layoutParams.height = dp(portrait ? 188 : 96);
                bottomBar.setLayoutParams(layoutParams);
            }
        }
        // In portrait the center controls sit 48 dp below the top of the bar; in landscape they
        // sit at its bottom, 8 dp up.
        updateFrameChildLayout(centerControls, ViewGroup.LayoutParams.WRAP_CONTENT, portrait ? dp(66) : dp(48),
                portrait ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, portrait ? dp(48) : 0, 0, portrait ? 0 : dp(8));
        updateFrameChildLayout(timeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START, dp(18), 0, 0, portrait ? dp(32) : dp(18));
        updateFrameChildLayout(basicControls, ViewGroup.LayoutParams.WRAP_CONTENT, dp(38),
                Gravity.BOTTOM | Gravity.END, 0, 0, dp(10), dp(portrait ? 28 : 13));
        // The progress placeholder keeps its current height and only has its width, gravity and
        // offsets changed.
        updateFrameChildLayout(progressPlaceholder, ViewGroup.LayoutParams.MATCH_PARENT,
                progressPlaceholder == null ? 0 : progressPlaceholder.getLayoutParams().height,
                Gravity.TOP, dp(18), dp(10), dp(18), 0);
        // The next-episode panel is laid out only once bindNextEpisodePanel has found it, and is
        // lifted above the taller portrait bar (202 dp against 110 dp).
        View nextPanel = this.nextPanel;
        if (nextPanel != null) {
            updateFrameChildLayout(nextPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM, dp(18), 0, dp(18), dp(portrait ? 202 : 110));
        }
    }

    /**
     * Draws chapter boundaries using the time bar's ad-group markers, which exist only on
     * DefaultTimeBar; any other progress view is left as it is.
     */
    private void applyPlayerChapterMarkers() {
        View progressBarView = this.progressBarView;
        if (!(progressBarView instanceof DefaultTimeBar)) {
            return;
        }
        DefaultTimeBar bar = (DefaultTimeBar) progressBarView;
        // The first chapter starts at 0 and gets no marker.
        int markerCount = Math.max(0, playerChapters.size() - 1);
        // With zero or one chapter, empty arrays clear any markers left from an earlier chapter
        // list.
        if (markerCount <= 0) {
            bar.setAdGroupTimesMs(new long[0], new boolean[0], 0);
            return;
        }
        long[] markerTimesMs = new long[markerCount];
        boolean[] playedMarkers = new boolean[markerCount];
        for (int index = 0; index < markerCount; index++) {
            // Marker i is the start of chapter i+1; with chapters at 0, 600,000 and 1,200,000 ms
            // the markers are 600,000 and 1,200,000.
            markerTimesMs[index] = playerChapters.get(index + 1).offsetMs;
            // All markers are drawn as not played.
            playedMarkers[index] = false;
        }
        bar.setAdGroupTimesMs(markerTimesMs, playedMarkers, markerCount);
    }

    /**
     * Negative targets become 0; for example 12,345 ms becomes 12,000, while 800 ms stays 800
     * because values under one second are not rounded.
     */
    private long approximateAviSeekTarget(long targetMs) {
        long clamped = Math.max(0L, targetMs);
        // Round down to whole seconds.
        return clamped >= 1000L ? clamped / 1000L * 1000L : clamped;
    }

    /**
     * Returns the larger of a duration-based step and a step that keeps the count under
     * MAX_AUTO_CHAPTERS. For 2 hours (7,200,000 ms) the base is 600,000 and the capped value is
     * (7,200,000/36/300,000 + 1) × 300,000 = 300,000, so 10 minutes is used. For 40 hours
     * (144,000,000 ms) the capped value is (4,000,000/300,000 + 1) × 300,000 = 4,200,000, which
     * beats the 1,200,000 base.
     */
    static long automaticChapterIntervalMs(long durationMs) {
        // Base steps: 5 minutes up to 45 minutes, 10 minutes up to 2.5 hours, 15 minutes up to 6
        // hours, 20 minutes beyond.
        long baseIntervalMs = durationMs <= 2_700_000L ? 300_000L
                : durationMs <= 9_000_000L ? 600_000L
                : durationMs <= 21_600_000L ? 900_000L
                : 1_200_000L;
        // Integer division rounds down before the +1, so the result is always a multiple of five
        // minutes strictly above duration/36; the Math.max guards against division by zero if the
        // limit were set to 0.
        long cappedIntervalMs = (durationMs / Math.max(1, MAX_AUTO_CHAPTERS) / MIN_CHAPTER_INTERVAL_MS + 1L)
                * MIN_CHAPTER_INTERVAL_MS;
        return Math.max(MIN_CHAPTER_INTERVAL_MS, Math.max(baseIntervalMs, cappedIntervalMs));
    }

    /**
     * Turns the backend reason code into a short Italian label, putting in the part counters or
     * required bitrate where the code calls for them. Codes are matched exactly, so their order
     * does not matter; a null reason gives an empty string, and an unknown code is returned
     * unchanged.
     */
    private String backendReasonLabel() {
        String reason = currentBackendReason;
        if (reason == null) {
            reason = "";
        }
        if ("RAW_REQUIRED_BUT_METADATA_INCOMPLETE".equals(reason)) {
            return "metadati raw incompleti (" + currentBackendRawReadyParts + "/" + currentBackendParts + ")";
        }
        if ("RAW_BACKEND_SELECTED_FOR_HIGH_BITRATE".equals(reason)) {
            return "raw selezionato, bitrate " + currentBackendRequiredMbps + " Mbps";
        }
        if ("RAW_BACKEND_SELECTED_FOR_TDLIB_UNSAFE_PARTS".equals(reason)) {
            return "raw selezionato, parti TDLib grandi";
        }
        if ("TDLIB_UNSAFE_PARTS_RAW_NOT_ALLOWED".equals(reason)) {
            return "TDLib compatibile, parti grandi " + currentBackendTdlibUnsafeParts;
        }
        if ("TDLIB_UNSAFE_PARTS_METADATA_INCOMPLETE".equals(reason)) {
            return "TDLib compatibile, raw incompleto " + currentBackendRawReadyParts + "/" + currentBackendParts;
        }
        if ("TDLIB_UNSAFE_PARTS_SESSION_UNAVAILABLE".equals(reason)) {
            return "TDLib compatibile, sessione raw non pronta";
        }
        if ("TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_RAW_NOT_ALLOWED".equals(reason)) {
            return "cache locale TDLib, raw disabilitato";
        }
        if ("TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_METADATA_INCOMPLETE".equals(reason)) {
            return "cache locale TDLib, metadati raw " + currentBackendRawReadyParts + "/" + currentBackendParts;
        }
        if ("TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_SESSION_UNAVAILABLE".equals(reason)) {
            return "cache locale TDLib, sessione raw non pronta";
        }
        if ("RAW_REQUIRED_BUT_SESSION_UNAVAILABLE".equals(reason)) {
            return "sessione MTProto non pronta";
        }
        if ("RAW_REQUIRED_BUT_NOT_ALLOWED".equals(reason)) {
            return "raw disabilitato o fallback TDLib forzato";
        }
        if ("BITRATE_WITHIN_TDLIB_SINGLE".equals(reason)) {
            return "bitrate gestibile da TDLib";
        }
        if ("AVI_STAYS_DIRECT".equals(reason)) {
            return "compatibilita' AVI";
        }
        return "NO_TELEGRAM_REFS".equals(reason) ? "sorgente non Telegram" : reason;
    }

    /**
     * Looks up the controller's buttons and text views in the PlayerView and attaches
     * PlayerClickListener or PlayerLongClickListener instances. The integer passed to each
     * listener is what tells the shared listener class which action to run, so changing an index
     * changes the button's behaviour. Buttons missing from the layout are skipped.
     */
    private void bindControllerButtons() {
        View firstButton = playerView.findViewById(R.id.exo_cast_button);
        View lastButton = playerView.findViewById(R.id.exo_subtitle_button);
        View infoButton = playerView.findViewById(R.id.exo_info_button);
        View thirdButton = playerView.findViewById(R.id.exo_menu_button);
        View secondButton = playerView.findViewById(R.id.exo_audio_button);
        View extraButton = playerView.findViewById(R.id.exo_compat_button);
        View rewindButton = playerView.findViewById(R.id.exo_rewind_button);
        View forwardButton = playerView.findViewById(R.id.exo_forward_button);
        View nextButton = playerView.findViewById(androidx.media3.ui.R.id.exo_next);
        View previousButton = playerView.findViewById(androidx.media3.ui.R.id.exo_prev);
        // These view references are stored in fields for later updates, unlike the buttons, which
        // only need their listeners.
        exoBottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        playerTitle = (TextView) playerView.findViewById(R.id.exo_player_title);
        playerFacts = (TextView) playerView.findViewById(R.id.exo_player_facts);
        playerFinishes = (TextView) playerView.findViewById(R.id.exo_player_finishes);
        if (firstButton != null) {
            firstButton.setOnClickListener(new PlayerClickListener(this, 0));
        }
        if (lastButton != null) {
            lastButton.setOnClickListener(new PlayerClickListener(this, 4));
        }
        // The info button is forced visible, focusable and clickable so it can be reached by focus
        // navigation as well as touch; long-press has its own action.
        if (infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setFocusable(true);
            infoButton.setClickable(true);
            infoButton.setContentDescription("Scheda contenuto");
            infoButton.setOnClickListener(new PlayerClickListener(this, 5));
            infoButton.setOnLongClickListener(new PlayerLongClickListener(this, 0));
        }
        if (thirdButton != null) {
            thirdButton.setOnClickListener(new PlayerClickListener(this, 6));
            thirdButton.setOnLongClickListener(new PlayerLongClickListener(this, 1));
        }
        if (secondButton != null) {
            secondButton.setOnClickListener(new PlayerClickListener(this, 7));
        }
        if (extraButton != null) {
            extraButton.setOnClickListener(new PlayerClickListener(this, 8));
            extraButton.setOnLongClickListener(new PlayerLongClickListener(this, 2));
        }
        if (rewindButton != null) {
            rewindButton.setVisibility(View.VISIBLE);
            rewindButton.setFocusable(true);
            rewindButton.setClickable(true);
            // The description copies seekStepSeconds at bind time, for example "Indietro 15
            // secondi".
            rewindButton.setContentDescription("Indietro " + seekStepSeconds + " secondi");
            rewindButton.setOnClickListener(new PlayerClickListener(this, 9));
        }
        if (forwardButton != null) {
            forwardButton.setVisibility(View.VISIBLE);
            forwardButton.setFocusable(true);
            forwardButton.setClickable(true);
            forwardButton.setContentDescription("Avanti " + seekStepSeconds + " secondi");
            forwardButton.setOnClickListener(new PlayerClickListener(this, 1));
        }
        // Binds the progress bar between the seek buttons and the next/previous buttons; it
        // returns early if playerView is null.
        bindProgressBarFocus();
        if (nextButton != null) {
            nextButton.setOnClickListener(new PlayerClickListener(this, 2));
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(new PlayerClickListener(this, 3));
        }
    }

    /**
     * Finds the next-episode panel, its text and its progress bar; the panel gets click action 10
     * and key-listener mode 0. applyHandheldControllerLayoutForOrientation positions the panel
     * only after this has run.
     */
    final void bindNextEpisodePanel() {
        View playerView = this.playerView;
        if (playerView == null) {
            return;
        }
        this.nextPanel = playerView.findViewById(R.id.exo_next_panel);
        nextOverlay = (TextView) this.playerView.findViewById(R.id.exo_next_text);
        nextProgress = (ProgressBar) this.playerView.findViewById(R.id.exo_next_progress);
        View nextPanel = this.nextPanel;
        if (nextPanel != null) {
            nextPanel.setOnClickListener(new PlayerClickListener(this, 10));
            this.nextPanel.setOnKeyListener(new KeyHandler(0, this));
        }
    }

    /**
     * Does nothing while the info panel has not been created.
     */
    private void bindPlayerInfoData(MediaEntry data) {
        InfoPanel playerInfoPanel = this.playerInfoPanel;
        if (playerInfoPanel != null) {
            playerInfoPanel.bindItem(data);
        }
    }

    /**
     * Turns the time bar into a focusable, key-driven seek control with custom colours. The
     * identity check against progressBarView means a repeated call on the same view does nothing,
     * while a newly inflated progress view is set up again.
     */
    private void bindProgressBarFocus() {
        View playerView = this.playerView;
        if (playerView == null) {
            return;
        }
        View view = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (view != null && view != progressBarView) {
            progressBarView = view;
            view.setEnabled(true);
            view.setFocusable(true);
            // Focusable for key navigation but not in touch mode, so a tap does not leave it
            // holding focus.
            view.setFocusableInTouchMode(false);
            view.setPadding(dp(10), dp(8), dp(10), dp(8));
            view.setBackground(progressBackground(false));
            view.setOnFocusChangeListener(new FocusListener(1, this));
            view.setOnKeyListener(new KeyHandler(1, this));
            if (view instanceof DefaultTimeBar) {
                DefaultTimeBar bar = (DefaultTimeBar) view;
                bar.setPlayedColor(Color.rgb(35, 178, 205));
                bar.setScrubberColor(Color.rgb(216, 251, 255));
                bar.setBufferedColor(Color.rgb(96, 132, 148));
                bar.setUnplayedColor(Color.argb(170, 58, 70, 82));
                // Each key press seeks by the step in milliseconds, e.g. 15 seconds gives 15,000
                // ms.
                bar.setKeyTimeIncrement(seekStepSeconds * 1000L);
                long durationMs = currentPlaybackDurationMs();
                // An unknown or zero duration is not passed to the bar; it keeps its previous
                // duration.
                if (durationMs > 0L) {
                    bar.setDuration(durationMs);
                }
                refreshPlayerChapters();
            }
        }
    }

    /**
     * Share of the duration that is buffered, kept within 0 to 100; for example 30,000 ms of
     * 120,000 ms gives 25. A duration of zero or less gives 0.
     */
    private int bufferPercent(long bufferedMs, long durationMs) {
        if (durationMs <= 0L) {
            return 0;
        }
        return (int) Math.max(0L, Math.min(100L, bufferedMs * 100L / durationMs));
    }

    /**
     * Replaces the chapter list with evenly spaced "Capitolo N" entries starting at 0 and records
     * the duration they cover. For a 2-hour stream the interval is 600,000 ms and the last allowed
     * start is 7,110,000 ms, giving 12 chapters from 0 to 6,600,000 ms.
     */
    private void buildAutomaticChapters(long playerChaptersDurationMs) {
        playerChapters.clear();
        this.playerChaptersDurationMs = playerChaptersDurationMs;
        long intervalMs = automaticChapterIntervalMs(playerChaptersDurationMs);
        // A duration of 90 seconds or less gives 0 here, so the loop adds nothing.
        long lastStartMs = Math.max(0L, playerChaptersDurationMs - END_GRACE_MS);
        int number = 1;
        for (long startMs = 0L; startMs < lastStartMs && playerChapters.size() < MAX_AUTO_CHAPTERS; startMs += intervalMs) {
            playerChapters.add(new ValueLabel(startMs, "Capitolo " + number));
            number++;
        }
        // A single chapter has no boundary to mark, so it is dropped; a 5-minute stream, whose
        // last allowed start is 210,000 ms, ends with an empty list.
        if (playerChapters.size() < 2) {
            playerChapters.clear();
        }
    }

    /**
     * Builds the multi-line diagnostics text shown over the video. Every stream figure comes from
     * one metrics reference taken under the lock, so all lines describe the same snapshot.
     */
    private String buildDiagnosticsOverlayText() {
        PlaybackInfo metrics;
        synchronized (this) {
            metrics = this.activeStreamMetrics;
        }
        long positionMs = currentPlaybackPositionMs();
        long durationMs = currentPlaybackDurationMs();
        // An unset or negative duration is shown as 0 and makes the buffering percentage 0.
        if (durationMs == C.TIME_UNSET || durationMs < 0L) {
            durationMs = 0L;
        }
        // The buffered position is never allowed below the playback position, so the
        // ahead-of-playhead value below is never negative.
        long bufferedMs = Math.max(positionMs, currentBufferedPositionMs());
        long bufferAheadMs = Math.max(0L, bufferedMs - positionMs);
        Player player = this.player;
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        Format videoFormat = selectedTrackFormat(C.TRACK_TYPE_VIDEO);
        Format audioFormat = selectedTrackFormat(C.TRACK_TYPE_AUDIO);
        // Required throughput in MB/s, derived from the metrics and duration; it is multiplied by
        // 8 for the Mbps line further down.
        double requiredMBps = requiredStreamMBps(metrics, durationMs);
        double contentMbps = selectedBitrateMbps(videoFormat, requiredMBps);
        double liveMBps = metrics == null ? 0.0 : metrics.getRate();
        double averageMBps = metrics == null ? 0.0 : metrics.getRatio();
        long downloadedBytes = metrics == null ? 0L : metrics.getPositionMs();
        int activeConnections = metrics == null ? 0 : metrics.getIndex();
        int totalConnections = metrics == null ? 0 : metrics.getRank();
        String transport = metrics == null ? "-" : metrics.getKey();
        String dataDetail = metrics == null ? "" : metrics.getSubtitle();
        StringBuilder builder = new StringBuilder("Nome: ");
        // The title comes from firstNonEmpty over currentCastTitle, the intent's "title" extra and
        // "-", shortened to 42 characters.
        builder.append(shortLine(firstNonEmpty(currentCastTitle, getIntent().getStringExtra("title"), "-"), 42));
        builder.append("\nStato: ");
        builder.append(playbackStatusLabel(playbackState));
        builder.append("\nRisoluzione: ");
        builder.append(videoResolutionLabel(videoFormat));
        builder.append("\nCodec video: ");
        builder.append(trackCodecLabel(videoFormat, C.TRACK_TYPE_VIDEO));
        builder.append("\nCodec audio: ");
        builder.append(trackCodecLabel(audioFormat, C.TRACK_TYPE_AUDIO));
        builder.append("\nBanda live: ");
        builder.append(fmt2(liveMBps));
        builder.append(" MB/s (");
        builder.append(fmt0(liveMBps * 8.0));
        builder.append(" Mbps)\nBanda media: ");
        builder.append(fmt2(averageMBps));
        builder.append(" MB/s (");
        builder.append(fmt0(averageMBps * 8.0));
        builder.append(" Mbps)\nScaricato: ");
        builder.append(formatBytes(downloadedBytes));
        builder.append("\ninputBitrate: ");
        builder.append(fmt1(8.0 * requiredMBps));
        builder.append(" Mbps\ndemuxBitrate(contenuto): ");
        builder.append(fmt1(contentMbps));
        builder.append(" Mbps\nBuffering: ");
        builder.append(bufferPercent(bufferedMs, durationMs));
        builder.append("%");
        // The seconds ahead are shown only when something is buffered past the playhead; for
        // example 25% (40s).
        if (bufferAheadMs > 0L) {
            builder.append(" (");
            builder.append(bufferAheadMs / 1000L);
            builder.append("s)");
        }
        builder.append("\nConnessioni dati: ");
        builder.append(Math.max(0, activeConnections));
        builder.append("/");
        builder.append(Math.max(0, totalConnections));
        builder.append(" attive\nBackend: ");
        builder.append(metrics == null ? "-" : shortStreamMode(metrics.getTitle()));
        builder.append("\nTrasporto: ");
        builder.append(shortLine(transport, 46));
        builder.append('\n');
        // The backend reason and data detail lines appear only when non-empty, so the overlay's
        // line count varies.
        if (!TextUtils.isEmpty(currentBackendReason)) {
            builder.append("Motivo backend: ");
            builder.append(backendReasonLabel());
            builder.append('\n');
        }
        if (!TextUtils.isEmpty(dataDetail)) {
            builder.append("Dettaglio dati: ");
            builder.append(shortLine(dataDetail, 58));
            builder.append('\n');
        }
        return builder.append("Posizione: ").append(formatClock(positionMs)).append(" / ")
                .append(formatClock(durationMs)).toString();
    }

    /**
     * Returns a new DefaultExtractorsFactory when shouldDisableMatroskaCueSeeking accepts the
     * descriptor, and null otherwise, so callers must handle null. Both branches log the decision;
     * the first also logs the backend reason, total bytes (0 for a null descriptor) and the count
     * of oversized parts.
     */
    private DefaultExtractorsFactory buildExtractorFactory(StreamDescriptor info) {
        if (shouldDisableMatroskaCueSeeking(info)) {
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_extractor_policy",
                    "matroskaCueSeeking=forced_enabled" +
                            " reason=user_requires_exoplayer_seek_on_large_files" +
                            " backendReason=" + safe(currentBackendReason) +
                            " totalBytes=" + (info == null ? 0L : info.totalBytes) +
                            " tdlibUnsafeParts=" + currentBackendTdlibUnsafeParts);
            return new DefaultExtractorsFactory();
        }
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_extractor_policy",
                "matroskaCueSeeking=enabled reason=range_backend_can_probe_metadata");
        return null;
    }

    /**
     * Chooses ExoPlayer buffer durations, a byte target and back-buffer settings from the playback
     * profile and the stream's size and bitrate. Low-RAM direct streams take a fixed path.
     * Otherwise profile values can be replaced by memory-bounded values and then by one of three
     * high-demand tiers, in that order, so a later tier wins.
     */
    private DefaultLoadControl buildLoadControl(
            PlaybackProfile profile,
            boolean lowRamDirectTelegram,
            boolean heavyDirectTelegram,
            boolean directTelegram,
            long fileSize,
            int requiredTelegramMBps,
            StreamDescriptor info) {
        // 40 GiB here is 42,949,672,960 bytes, measured in binary units unlike the decimal
        // memory-bounded thresholds; a demand of 70 alone also counts as heavy.
        boolean heavyTelegramDemand = requiredTelegramMBps >= HIGH_BITRATE_MBPS || fileSize >= EXTREME_STREAM_BYTES;
        boolean memoryBoundedTelegram = directTelegram && fileSize >= DIRECT_MEMORY_BOUNDED_SIZE_BYTES;
        int playerBufferBytes = targetPlayerBufferBytes(profile, heavyDirectTelegram, directTelegram, fileSize, requiredTelegramMBps);
        // On this path the RAM_SAFE durations are used whatever the file size; a 30-second back
        // buffer is kept only for streams that are neither heavy nor memory-bounded.
        if (lowRamDirectTelegram) {
            int backBufferMs = !heavyDirectTelegram && !memoryBoundedTelegram ? 30_000 : 0;
            return new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(RAM_SAFE_MIN_BUFFER_MS, RAM_SAFE_MAX_BUFFER_MS,
                            RAM_SAFE_BUFFER_FOR_PLAYBACK_MS, RAM_SAFE_BUFFER_REBUFFER_MS)
                    .setTargetBufferBytes(playerBufferBytes)
                    .setPrioritizeTimeOverSizeThresholds(!heavyDirectTelegram && !memoryBoundedTelegram)
                    .setBackBuffer(backBufferMs, false)
                    .build();
        }

        int minBufferMs = profile.minBufferMs;
        int maxBufferMs = profile.maxBufferMs;
        int bufferForPlaybackMs = profile.bufferForPlaybackMs;
        int bufferAfterRebufferMs = profile.bufferForPlaybackAfterRebufferMs;

        // Example: a direct 25,000,000,000-byte file on a normal profile gets 8,000 ms minimum,
        // 22,000 ms maximum, 1,200 ms to start and 3,500 ms after a rebuffer.
        if (memoryBoundedTelegram) {
            minBufferMs = profile.lowRam ? LOW_RAM_MEMORY_BOUNDED_MIN_BUFFER_MS : MEMORY_BOUNDED_MIN_BUFFER_MS;
            maxBufferMs = fileSize >= DIRECT_MEMORY_BOUNDED_HEAVY_SIZE_BYTES
                    ? (profile.lowRam ? LOW_RAM_MEMORY_BOUNDED_HEAVY_MAX_BUFFER_MS : 22_000)
                    : (profile.lowRam ? LOW_RAM_MEMORY_BOUNDED_MAX_BUFFER_MS : MEMORY_BOUNDED_MAX_BUFFER_MS);
            bufferForPlaybackMs = profile.lowRam ? LOW_RAM_MEMORY_BOUNDED_BUFFER_FOR_PLAYBACK_MS : MEMORY_BOUNDED_BUFFER_FOR_PLAYBACK_MS;
            bufferAfterRebufferMs = profile.lowRam ? LOW_RAM_MEMORY_BOUNDED_BUFFER_REBUFFER_MS : MEMORY_BOUNDED_BUFFER_REBUFFER_MS;
        }

        boolean rawResolvedForHeavyTelegram = isRawResolvedDecision(info);
        // Low-RAM heavy streams with a resolved raw decision get the low-RAM high-demand values
        // but a tighter 20,000 ms maximum instead of 24,000.
        if (heavyTelegramDemand && heavyDirectTelegram && rawResolvedForHeavyTelegram && profile.lowRam) {
            minBufferMs = LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS;
            maxBufferMs = 20_000;
            bufferForPlaybackMs = LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_FOR_PLAYBACK_MS;
            bufferAfterRebufferMs = LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_REBUFFER_MS;
        } else if (heavyTelegramDemand && heavyDirectTelegram) {
            minBufferMs = profile.lowRam ? LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS : TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS;
            maxBufferMs = profile.lowRam ? LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_MAX_BUFFER_MS : TELEGRAM_CORE_HIGH_DEMAND_MAX_BUFFER_MS;
            bufferForPlaybackMs = profile.lowRam ? LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_FOR_PLAYBACK_MS : TELEGRAM_CORE_HIGH_DEMAND_BUFFER_FOR_PLAYBACK_MS;
            bufferAfterRebufferMs = profile.lowRam ? LOW_RAM_TELEGRAM_CORE_HIGH_DEMAND_BUFFER_REBUFFER_MS : TELEGRAM_CORE_HIGH_DEMAND_BUFFER_REBUFFER_MS;
        } else if (heavyTelegramDemand && directTelegram && !profile.lowRam) {
            minBufferMs = Math.max(minBufferMs, TELEGRAM_CORE_HIGH_DEMAND_MIN_BUFFER_MS);
            maxBufferMs = Math.max(maxBufferMs, 45_000);
            bufferAfterRebufferMs = Math.max(bufferAfterRebufferMs, 5_000);
        }

        // Heavy or memory-bounded streams keep no back buffer; otherwise 25 s on low-RAM profiles
        // and 55 s elsewhere.
        int backBufferMs = heavyDirectTelegram || memoryBoundedTelegram ? 0 : (profile.lowRam ? 25_000 : 55_000);
        // Passed as the keyframe-retention flag of setBackBuffer; true only when a back buffer of
        // more than zero is kept.
        boolean retainBackBuffer = !heavyDirectTelegram && !memoryBoundedTelegram && backBufferMs > 0;
        // Logs every input and the final values, so the chosen tier can be read from the log.
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_load_control",
                "profile=" + profile.profile +
                        " directTelegram=" + directTelegram +
                        " telegramCore=" + heavyDirectTelegram +
                        " sourceBytes=" + fileSize +
                        " requiredMbps=" + requiredTelegramMBps +
                        " highDemand=" + heavyTelegramDemand +
                        " rawResolved=" + rawResolvedForHeavyTelegram +
                        " memoryBounded=" + memoryBoundedTelegram +
                        " targetBufferBytes=" + playerBufferBytes +
                        " minBufferMs=" + minBufferMs +
                        " maxBufferMs=" + maxBufferMs +
                        " bufferForPlaybackMs=" + bufferForPlaybackMs +
                        " bufferAfterRebufferMs=" + bufferAfterRebufferMs +
                        " backBufferMs=" + backBufferMs +
                        " retainBackBuffer=" + retainBackBuffer);
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs)
                .setTargetBufferBytes(playerBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(!heavyDirectTelegram && !memoryBoundedTelegram)
                .setBackBuffer(backBufferMs, retainBackBuffer)
                .build();
    }

    /**
     * Builds the factory ExoPlayer uses to resolve a descriptor into a media source. HTTP reads go
     * through the configured HTTP factory, and other URI schemes go through DefaultDataSource.
     * Custom extractors are used only when buildExtractorFactory returns a non-null factory.
     */
    private DefaultMediaSourceFactory buildMediaSourceFactory(StreamDescriptor descriptor) {
        // A 15 s connect timeout and a 35 s read timeout bound the wait on a slow transport.
        // Cross-protocol redirects let an HTTP URL hand off to HTTPS, or the reverse, without
        // failing.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("TelediskTV/Media3")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(35000)
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource handles local, content and asset URIs itself and delegates HTTP(S) to
        // the factory above.
        DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        DefaultExtractorsFactory extractorsFactory = buildExtractorFactory(descriptor);
        if (extractorsFactory != null) {
            // The value is a fixed string that is only reported in the log; it does not configure
            // the extractors.
            String localMkvPolicyValue = "false";
            MediaDatabaseUtils.logInfoAndReport(
                    this,
                    "LORVALOR_PLAYER",
                    "player_extractor_policy",
                    "matroskaDisableSeekForCues=" + localMkvPolicyValue
                            + " reason=" + safe(currentBackendReason)
                            + " tdlibUnsafeParts=" + currentBackendTdlibUnsafeParts);
            // Custom extractors replace the defaults for every item built from this factory.
            return new DefaultMediaSourceFactory(defaultDataSourceFactory, extractorsFactory);
        }
        return new DefaultMediaSourceFactory(defaultDataSourceFactory);
    }

    /**
     * The episode key goes into the item tag, so code that inspects the current MediaItem can
     * recover which episode is playing.
     */
    private MediaItem buildPlaybackMediaItem(Uri uri, String mediaId, String episodeKey) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(safe(mediaId))
                .setTag(episodeKey);
        // With no MIME type, Media3 infers the container from the URI. A non-empty cast MIME type
        // overrides that inference.
        if (!TextUtils.isEmpty(currentCastMime)) {
            builder.setMimeType(currentCastMime);
        }
        return builder.build();
    }

    /**
     * The panel object is created first because its dp() and createBackground() helpers size and
     * style the views below. The views are then stored in its public fields so that
     * InfoPanel can fill and lay them out. The bar starts hidden (GONE) and is focusable and
     * clickable, so D-pad focus, OK and key events reach the panel's listeners once it is shown.
     */
    private void buildPlayerInfoPanel(FrameLayout root) {
        playerInfoPanel = new InfoPanel(this, createPlayerInfoHost());
        LinearLayout infoBar = new LinearLayout(this);
        infoBar.setOrientation(LinearLayout.HORIZONTAL);
        infoBar.setGravity(Gravity.CENTER_VERTICAL);
        infoBar.setPadding(playerInfoPanel.dp(44), playerInfoPanel.dp(10), playerInfoPanel.dp(44), playerInfoPanel.dp(10));
        infoBar.setFocusable(true);
        infoBar.setClickable(true);
        infoBar.setVisibility(View.GONE);
        infoBar.setBackground(playerInfoPanel.createBackground(false));
        infoBar.setOnFocusChangeListener(new FocusListener(2, playerInfoPanel));
        infoBar.setOnClickListener(new androidx.mediarouter.app.InfoBarClickListener(1, playerInfoPanel));
        infoBar.setOnKeyListener(new KeyHandler(2, playerInfoPanel));

        // The poster is a fixed 72×104 dp cell with an 18 dp right margin. CENTER_CROP fills that
        // cell without distortion, and the translucent white background shows until an image is
        // set.
        playerInfoPanel.posterView = new ImageView(this);
        playerInfoPanel.posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playerInfoPanel.posterView.setBackgroundColor(Color.argb(72, 255, 255, 255));
        playerInfoPanel.posterView.setContentDescription("Copertina");
        LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(playerInfoPanel.dp(72), playerInfoPanel.dp(104));
        posterLp.setMargins(0, 0, playerInfoPanel.dp(18), 0);
        infoBar.addView(playerInfoPanel.posterView, posterLp);

        LinearLayout mainInfoColumn = new LinearLayout(this);
        mainInfoColumn.setOrientation(LinearLayout.VERTICAL);
        mainInfoColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Title, subtitle, detail and badge stack vertically. Single-line or max-line limits with
        // end ellipsis keep long metadata from growing past the fixed 126 dp bar height.
        playerInfoPanel.titleView = new TextView(this);
        playerInfoPanel.titleView.setTextColor(Color.WHITE);
        playerInfoPanel.titleView.setTextSize(18);
        playerInfoPanel.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        playerInfoPanel.titleView.setSingleLine(true);
        playerInfoPanel.titleView.setEllipsize(TextUtils.TruncateAt.END);
        mainInfoColumn.addView(playerInfoPanel.titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        playerInfoPanel.subtitleView = new TextView(this);
        playerInfoPanel.subtitleView.setTextColor(Color.rgb(204, 228, 238));
        playerInfoPanel.subtitleView.setTextSize(12.5f);
        playerInfoPanel.subtitleView.setMaxLines(1);
        playerInfoPanel.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        playerInfoPanel.subtitleView.setPadding(0, playerInfoPanel.dp(2), 0, playerInfoPanel.dp(4));
        mainInfoColumn.addView(playerInfoPanel.subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        playerInfoPanel.detailView = new TextView(this);
        playerInfoPanel.detailView.setTextColor(Color.rgb(238, 244, 247));
        playerInfoPanel.detailView.setTextSize(12.8f);
        playerInfoPanel.detailView.setLineSpacing(playerInfoPanel.dp(1), 1.0f);
        playerInfoPanel.detailView.setMaxLines(2);
        playerInfoPanel.detailView.setEllipsize(TextUtils.TruncateAt.END);
        // A height of 0 with weight 1 makes the detail text take whatever vertical space the
        // title, subtitle and badge leave over.
        mainInfoColumn.addView(playerInfoPanel.detailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        playerInfoPanel.badgeView = new TextView(this);
        playerInfoPanel.badgeView.setTextColor(Color.rgb(124, 230, 236));
        playerInfoPanel.badgeView.setTextSize(11.5f);
        playerInfoPanel.badgeView.setTypeface(Typeface.DEFAULT_BOLD);
        playerInfoPanel.badgeView.setPadding(0, playerInfoPanel.dp(4), 0, 0);
        playerInfoPanel.badgeView.setText("Su torna ai controlli · OK chiude");
        mainInfoColumn.addView(playerInfoPanel.badgeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 gives the text column all the horizontal space left after the
        // poster.
        infoBar.addView(mainInfoColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        playerInfoPanel.infoBar = infoBar;

        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerInfoPanel.dp(126), Gravity.BOTTOM);
        // Adding the bar to the root after the other overlays in buildUi keeps it drawn on top of
        // them, anchored to the bottom edge.
        root.addView(playerInfoPanel.infoBar, infoLp);
        // Runs after the bar is attached, so the panel lays out views that already belong to the
        // hierarchy.
        playerInfoPanel.layoutInfo();
    }

    /**
     * Returns the text shown for stream facts. The first line is the minimum and recommended
     * network rate, the second is the live flow figures, and expanded mode adds byte counts, cache
     * and decryption diagnostics. As a side effect, it logs a metrics report at most once every
     * five seconds.
     */
    private String buildStreamFacts(boolean expanded) {
        PlaybackInfo stream;
        // The reference is copied once under the monitor, and all later reads use this local copy.
        // A swap of the field during formatting therefore cannot mix figures from two streams.
        synchronized (this) {
            stream = activeStreamMetrics;
        }
        if (stream == null) {
            return "";
        }
        long bytes = stream.getSizeBytes();
        long duration = currentPlaybackDurationMs();
        // An unknown duration (C.TIME_UNSET) or a negative one is treated as 0, which turns off
        // the rate calculation below.
        if (duration == C.TIME_UNSET || duration < 0) {
            duration = 0L;
        }
        double requiredMb = 0;
        double recommendedMb = 0;
        // The rate is the size in MiB divided by the duration in seconds, and the divisor is never
        // below 1 s. For example, 1 GiB over 3,600,000 ms gives 1024 / 3600 ≈ 0.28 MB/s. The
        // recommended rate is 30% higher, ≈ 0.37 MB/s, and about 2.3 Mbps after multiplying by 8.
        if (bytes > 0L && duration > 0L) {
            requiredMb = bytes / 1024.0 / 1024.0 / Math.max(1, duration / 1000.0);
            recommendedMb = requiredMb * 1.3d;
        }
        double nowMb = stream.getRate();
        double averageMb = stream.getRatio();
        double playerServeMb = stream.getPeak();
        // Seconds of media buffered ahead of the playhead, clamped to 0 if the buffered position
        // lags the playback position.
        long bufferMs = Math.max(0L, currentBufferedPositionMs() - currentPlaybackPositionMs());
        String modeLabel = shortStreamMode(stream.getTitle());
        // Connection counts are clamped to at least 0 so the "conn a/b" label never shows
        // negatives.
        int activeConnections = Math.max(0, stream.getIndex());
        int connectionLimit = Math.max(0, stream.getRank());
        StringBuilder sb = new StringBuilder();
        // Until both size and duration are known, the first line reads "in calcolo" (being
        // calculated) instead of showing zero rates.
        if (requiredMb > 0) {
            sb.append("Rete min ").append(fmt1(requiredMb)).append(" MB/s");
            sb.append(" (").append(fmt0(requiredMb * 8.0d)).append(" Mbps)");
            sb.append(" · consigliata ").append(fmt1(recommendedMb)).append(" MB/s");
        } else {
            sb.append("Rete min in calcolo");
        }
        sb.append("\nFlusso ").append(fmt1(nowMb)).append(" MB/s");
        sb.append(" · media ").append(fmt1(averageMb));
        sb.append(" · player ").append(fmt1(playerServeMb));
        sb.append(" · buffer ").append(Math.max(0, bufferMs / 1000)).append("s");
        sb.append(" · ").append(modeLabel);
        sb.append(" · conn ").append(activeConnections).append("/").append(connectionLimit);
        if (expanded) {
            // In the expanded view, getPositionMs and getStartMs are shown as byte totals for
            // downloaded and served data, which matches the log keys below.
            sb.append("\nScaricati ").append(formatBytes(stream.getPositionMs()));
            sb.append(" · serviti ").append(formatBytes(stream.getStartMs()));
            sb.append(" · cache ").append(fmt0(stream.getScore() * 100.0d)).append("%");
            sb.append(" · trasporto ").append(shortLine(stream.getKey(), 32));
            // Diagnostica della decifratura: dati CPU e ultima lettura reale, se disponibile.
            CpuInfo cpu = TvStreamingSupport.getCryptoDiagnostics(this);
            String cryptoText;
            // Without CPU features the decryption block is omitted entirely rather than shown half
            // empty.
            if (cpu == null) {
                cryptoText = "";
            } else {
                PerformanceReport reading = TvStreamingSupport.streamCryptoStats;
                String decryptPath;
                // With no measured reading yet, the decrypt path is inferred from the CPU's AES
                // flag and the source says real reads are pending.
                if (reading == null) {
                    decryptPath = cpu.hasAesHardware ? "hardware_aes_expected" : "software_fallback";
                } else {
                    decryptPath = reading.path;
                }
                String source = reading == null ? "in attesa letture reali" : reading.source;
                String mode = reading == null ? stream.getTitle() : reading.mode;
                double throughput = reading == null ? 0.0 : reading.throughput;
                // If the reading has no usable throughput, the stream's current rate is used, or
                // its average rate when the current one is 0.
                if (throughput <= 0.0) {
                    throughput = stream.getRate() > 0.0 ? stream.getRate() : stream.getRatio();
                }
                String warning;
                // Without a reading, the warning comes only from the CPU flags. With a reading,
                // the reading's own warning is shown as is.
                if (reading == null) {
                    boolean aes = cpu.hasAesHardware;
                    if (aes && "software_fallback".equals(decryptPath)) {
                        warning = "aes_hardware_available_but_software_fallback";
                    } else if (!aes) {
                        warning = "cpu_without_aes_hardware";
                    } else {
                        warning = "";
                    }
                } else {
                    warning = reading.warning;
                }
                StringBuilder diag = new StringBuilder("Diagnostica streaming:\nBackend: TDLib / OpenSSL EVP\nCipher: AES-CTR\nABI: ");
                // Values that come from the device or from readings pass through sanitizeLogText
                // before they are shown, and the same is done in the log line.
                diag.append(MediaDatabaseUtils.sanitizeLogText(cpu.abi));
                diag.append("\nProcesso: ").append(cpu.is64BitProcess ? "64 bit" : "32 bit");
                diag.append("\nNEON: ").append(cpu.hasNeon ? "si" : "no");
                diag.append("\nAES hardware: ").append(cpu.hasAesHardware ? "si" : "no");
                diag.append("\nPMULL: ").append(cpu.hasPmull ? "si" : "no");
                diag.append("\nDecrypt: ").append("hardware_aes_expected".equals(decryptPath) ? "hardware AES previsto" : "fallback software");
                diag.append("\nThroughput: ");
                if (throughput > 0.0) {
                    diag.append(TvStreamingSupport.formatTwoDecimals(throughput)).append(" MB/s");
                } else {
                    diag.append("in attesa letture reali");
                }
                diag.append("\nOrigine: ").append(MediaDatabaseUtils.sanitizeLogText(source));
                diag.append("\nModalita: ").append(MediaDatabaseUtils.sanitizeLogText(mode));
                // The warning line is appended only when there is something to report.
                if (!TextUtils.isEmpty(warning)) {
                    diag.append("\nAvviso: ").append(MediaDatabaseUtils.sanitizeLogText(warning));
                }
                cryptoText = diag.toString();
            }
            if (!TextUtils.isEmpty(cryptoText)) {
                sb.append('\n').append(cryptoText);
            }
        }
        long now = System.currentTimeMillis();
        // The log is throttled: it is written only when at least 5000 ms have passed since the
        // last write. The overlay text itself is rebuilt on every call.
        if (now - lastStreamMetricsLogMs >= 5000L) {
            lastStreamMetricsLogMs = now;
            StringBuilder log = new StringBuilder();
            log.append("requiredMBps=").append(fmt2(requiredMb));
            log.append(" recommendedMBps=").append(fmt2(recommendedMb));
            log.append(" instantMBps=").append(fmt2(nowMb));
            log.append(" avgMBps=").append(fmt2(averageMb));
            log.append(" serveMBps=").append(fmt2(playerServeMb));
            log.append(" bufferMs=").append(bufferMs);
            log.append(" mode=").append(modeLabel);
            log.append(" downloadedBytes=").append(stream.getPositionMs());
            log.append(" servedBytes=").append(stream.getStartMs());
            log.append(" cacheRamBytes=").append(stream.getCreatedMs());
            log.append(" cacheDiskBytes=").append(stream.getDurationMs());
            log.append(" cacheHitRatio=").append(fmt2(stream.getScore()));
            log.append(" workers=").append(stream.getCount());
            log.append(" activeConnections=").append(activeConnections);
            log.append(" connectionLimit=").append(connectionLimit);
            log.append(" transport=").append(MediaDatabaseUtils.sanitizeLogText(stream.getKey()));
            log.append(" telemetry=").append(MediaDatabaseUtils.sanitizeLogText(stream.getSubtitle()));
            log.append(" crypto=");
            // The log repeats the decryption facts in key=value form, using the same inference and
            // throughput fallback as the display text above.
            CpuInfo logCpu = TvStreamingSupport.getCryptoDiagnostics(this);
            String cryptoLog;
            if (logCpu == null) {
                cryptoLog = "";
            } else {
                PerformanceReport logReading = TvStreamingSupport.streamCryptoStats;
                double logThroughput = logReading == null ? 0.0 : logReading.throughput;
                if (logThroughput <= 0.0) {
                    logThroughput = stream.getRate() > 0.0 ? stream.getRate() : stream.getRatio();
                }
                cryptoLog = new StringBuilder("backend=TDLib/OpenSSL-EVP cipher=AES-CTR abi=")
                        .append(MediaDatabaseUtils.sanitizeLogText(logCpu.abi))
                        .append(" process64=").append(logCpu.is64BitProcess)
                        .append(" neon=").append(logCpu.hasNeon)
                        .append(" aes=").append(logCpu.hasAesHardware)
                        .append(" pmull=").append(logCpu.hasPmull)
                        .append(" path=")
                        .append(logReading == null
                                ? logCpu.hasAesHardware ? "hardware_aes_expected" : "software_fallback"
                                : logReading.path)
                        .append(" throughput=").append(TvStreamingSupport.formatTwoDecimals(logThroughput))
                        .append("_MBps source=")
                        .append(MediaDatabaseUtils.sanitizeLogText(logReading == null ? "pending_real_tdlib_read" : logReading.source))
                        .toString();
            }
            log.append(MediaDatabaseUtils.sanitizeLogText(cryptoLog));
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_stream_metrics", log.toString());
        }
        return sb.toString();
    }

    /**
     * Builds the whole screen under one black FrameLayout. Children are drawn in the order they
     * are added: the VLC surface, then the Media3 view, the message overlay, the diagnostics box,
     * the VLC controls and finally the info bar on top.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // The VLC surface starts hidden under the Media3 view and only catches taps when it is
        // made visible.
        vlcVideoLayout = new VLCVideoLayout(this);
        vlcVideoLayout.setVisibility(View.GONE);
        vlcVideoLayout.setBackgroundColor(Color.BLACK);
        vlcVideoLayout.setOnClickListener(new PlayerClickListener(this, 17));
        root.addView(vlcVideoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        playerView = new PlayerView(this);
        // The view is focusable but not focusable in touch mode, so D-pad navigation reaches it
        // without touch input giving it focus.
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(false);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        // The controller is not hidden on touch, and it auto-hides after 9000 ms.
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerShowTimeoutMs(9000);
        playerView.setShowRewindButton(true);
        playerView.setShowFastForwardButton(true);
        // On handheld surfaces the previous and next buttons are hidden, leaving only the seek and
        // rewind controls.
        if (isHandheldPlayerSurface()) {
            playerView.setShowPreviousButton(false);
            playerView.setShowNextButton(false);
        }
        playerView.setOnTouchListener(new ActivityTouchListener(this, 1));
        playerView.setControllerVisibilityListener(new PlayerEventHandler(this));
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // These three calls run only after playerView has been created and added to the root.
        bindControllerButtons();
        bindNextEpisodePanel();
        applyHandheldControllerLayoutForOrientation();

        overlay = new TextView(this);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(20);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(dp(44), dp(28), dp(44), dp(28));
        overlay.setBackgroundColor(Color.argb(190, 7, 13, 24));
        // Full width, height wrapped to its text, centered vertically over the video.
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(overlay, overlayLp);

        // A small monospace box, starting hidden, for diagnostic text. Its maximum size is 760 ×
        // 430 dp, and the margins keep it clear of the top header area and the bottom controls.
        diagnosticsOverlay = new TextView(this);
        diagnosticsOverlay.setTextColor(Color.WHITE);
        diagnosticsOverlay.setTextSize(10);
        diagnosticsOverlay.setTypeface(Typeface.MONOSPACE);
        diagnosticsOverlay.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        diagnosticsOverlay.setPadding(dp(12), dp(10), dp(12), dp(10));
        diagnosticsOverlay.setBackgroundColor(Color.argb(205, 0, 0, 0));
        diagnosticsOverlay.setIncludeFontPadding(true);
        diagnosticsOverlay.setVisibility(View.GONE);
        diagnosticsOverlay.setMaxWidth(dp(760));
        diagnosticsOverlay.setMaxHeight(dp(430));
        FrameLayout.LayoutParams diagLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        diagLp.setMargins(dp(24), dp(84), dp(24), dp(112));
        root.addView(diagnosticsOverlay, diagLp);

        vlcControls = buildVlcControlsOverlay();
        // The VLC controls start hidden. Added as a full-screen layer, they sit above the video
        // and diagnostics but below the info bar.
        vlcControls.setVisibility(View.GONE);
        root.addView(vlcControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        buildPlayerInfoPanel(root);
        // Null binds the info panel's initial empty state before any media is known.
        bindPlayerInfoData(null);
    }

    /**
     * Builds the LibVLC control layer: a title header at the top and a 118 dp bottom bar holding a
     * seek bar, position and duration text, play and seek buttons, and info and back-to-ExoPlayer
     * actions. Each button hands its action to a PlayerClickListener bound to this activity.
     */
    private FrameLayout buildVlcControlsOverlay() {
        FrameLayout panel = new FrameLayout(this);
        // The full-screen panel is not clickable, so taps outside its children fall through to the
        // VLC surface below.
        panel.setClickable(false);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(24), dp(18), dp(24), 0);
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Title falls back in order: the cast title, then the intent's "title" extra, then the
        // literal "Lorvalor".
        title.setText(firstNonEmpty(currentCastTitle, getIntent().getStringExtra("title"), "Lorvalor"));
        vlcModeText = new TextView(this);
        vlcModeText.setTextColor(Color.rgb(230, 238, 244));
        vlcModeText.setTextSize(13);
        vlcModeText.setTypeface(Typeface.DEFAULT_BOLD);
        vlcModeText.setText("Modalita' compatibilita' interna · LibVLC");
        header.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(vlcModeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        headerLp.setMargins(dp(30), dp(22), dp(30), 0);
        panel.addView(header, headerLp);

        FrameLayout bottomBar = new FrameLayout(this);
        vlcBottomBar = bottomBar;
        bottomBar.setBackgroundColor(Color.argb(210, 7, 16, 24));
        bottomBar.setPadding(dp(24), dp(8), dp(24), dp(8));
        panel.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(118), Gravity.BOTTOM));

        vlcSeekBar = new SeekBar(this);
        // The seek bar works in 0–1000 steps, independent of the media duration; SeekBarListener
        // receives its changes.
        vlcSeekBar.setMax(1000);
        vlcSeekBar.setProgress(0);
        vlcSeekBar.setFocusable(true);
        vlcSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        FrameLayout.LayoutParams seekLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42), Gravity.TOP);
        seekLp.setMargins(dp(28), 0, dp(28), 0);
        bottomBar.addView(vlcSeekBar, seekLp);

        LinearLayout times = new LinearLayout(this);
        times.setOrientation(LinearLayout.HORIZONTAL);
        times.setGravity(Gravity.CENTER_VERTICAL);
        vlcPositionText = vlcTimeText("0:00");
        TextView slash = vlcTimeText(" · ");
        vlcDurationText = vlcTimeText("0:00");
        times.addView(vlcPositionText);
        times.addView(slash);
        times.addView(vlcDurationText);
        FrameLayout.LayoutParams timesLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        timesLp.setMargins(dp(34), 0, 0, dp(14));
        bottomBar.addView(times, timesLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        View rewind = vlcButton("↶", "Indietro " + seekStepSeconds + " secondi");
        // The play/pause button is kept in a field so that its glyph can be updated later.
        vlcPlayPauseButton = vlcButton("Ⅱ", "Play pausa");
        View forward = vlcButton("↷", "Avanti " + seekStepSeconds + " secondi");
        rewind.setOnClickListener(new PlayerClickListener(this, 12));
        vlcPlayPauseButton.setOnClickListener(new PlayerClickListener(this, 13));
        forward.setOnClickListener(new PlayerClickListener(this, 14));
        buttons.addView(rewind, vlcButtonLp());
        buttons.addView(vlcPlayPauseButton, vlcButtonLp());
        buttons.addView(forward, vlcButtonLp());
        FrameLayout.LayoutParams buttonsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonsLp.setMargins(0, 0, 0, dp(12));
        bottomBar.addView(buttons, buttonsLp);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        View info = vlcButton("ⓘ", "Informazioni");
        View reset = vlcButton("↩", "Torna a ExoPlayer");
        info.setOnClickListener(new PlayerClickListener(this, 15));
        // The info button also handles a long press, through a separate listener.
        info.setOnLongClickListener(new PlayerLongClickListener(this, 3));
        reset.setOnClickListener(new PlayerClickListener(this, 16));
        actions.addView(info, vlcSmallButtonLp());
        actions.addView(reset, vlcSmallButtonLp());
        FrameLayout.LayoutParams actionsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        actionsLp.setMargins(0, 0, dp(34), dp(12));
        bottomBar.addView(actions, actionsLp);
        return panel;
    }

    /**
     * Lets listener classes outside the activity ask it to refresh its player facts text.
     */
    public static void runCommand17(PlayerActivity activity) {
        activity.refreshPlayerFactsText();
    }

    /**
     * Static entry point that runs the activity's player-menu action for callers holding only the
     * activity reference.
     */
    public static void runCommand7(PlayerActivity activity) {
        activity.showTrackDialogFromMenu();
    }

    /**
     * Forwards a dialog button press to the activity along with the dialog and the index of the
     * button pressed.
     */
    public static void invokeLibraryBotRequiredDialog(PlayerActivity activity, DialogInterface dialog, int which) {
        activity.onLibraryBotRefusedCancel(dialog, which);
    }

    /**
     * Estimates how many milliseconds of playback the data already fetched but not yet served
     * covers, at the given MB/s. For example, 10 MiB ahead at 2 MB/s gives 10,485,760 × 1000 / (2
     * × 1,048,576) = 5000 ms. Rates at or below 0.01 return 0 so a near-zero rate cannot inflate
     * the result.
     */
    private long cacheLeadMs(PlaybackInfo stats, double mbps) {
        if (stats == null || mbps <= 0.01d) return 0L;
        long ahead = Math.max(0L, stats.getPositionMs() - stats.getStartMs());
        if (ahead <= 0) return 0L;
        return (long) Math.max(0d, ahead * 1000.0d / (mbps * 1024.0d * 1024.0d));
    }

    /**
     * True when there is a non-empty queue of files or a non-empty local URI; null counts as empty
     * for both.
     */
    private boolean canOpenExternal(ArrayList<ChatTarget2> queue, String localUri) {
        return (queue != null && !queue.isEmpty())
                || !TextUtils.isEmpty(localUri);
    }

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
            overlay.postDelayed(new PlayerCommand(this, 14), 1800L);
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
    private StreamDescriptor chooseStreamingBackend(ArrayList<ChatTarget2> parts, String source) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        StreamDescriptor decision = LorvalorSupport.buildPlaybackPlan(this, parts, aviCompatibilityMode, source,
                getIntent().getLongExtra("media_duration_ms", 0L));
        String reason = decision.reason;
        currentBackendReason = reason;
        currentBackendRawReadyParts = decision.rawReadyParts;
        currentBackendParts = decision.parts;
        currentBackendTdlibUnsafeParts = decision.tdlibUnsafeParts;
        currentBackendRequiredMbps = decision.requiredMbps;
        LorvalorSupport.appendDebugLog(this, "player_backend_decision", decision.describe(), null);
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_backend_decision", decision.describe());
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
            getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().remove("pending_library_bot_media_id")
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
        new Thread(new PlayerTask(2, onSuccess, onFailure, code, this), "lorvalor-player-raw-login-confirm").start();
    }

    private void confirmRawMtprotoPassword(String password, Runnable onSuccess, Runnable onFailure) {
        rawMtprotoLoginInProgress = true;
        showOverlay("Confermo password MTProto...");
        new Thread(new PlayerTask(1, onSuccess, onFailure, password, this), "lorvalor-player-raw-login-password").start();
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
        return new MultiTypeCallback(19, this);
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
        for (int i = 0; i < playerChapters.size() && playerChapters.get(i).offsetMs <= 1500L + positionMs; i++) {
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
    private long currentStreamLengthBytes(ArrayList<ChatTarget2> parts) {
        InternalStreamHandle handle = this.activeInternalStreamHandle;
        if (handle != null && handle.lengthBytes > 0L) {
            return handle.lengthBytes;
        }
        if (parts == null) {
            return 0L;
        }
        long total = 0L;
        for (ChatTarget2 part : parts) {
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
    public static void dispatchLibraryBotWaitFailure(int attempt, String username, PlayerActivity activity) {
        activity.showLibraryBotWaitFailure(attempt, username);
    }

    public static void postPlaybackCleanup(PlayerActivity activity, Context context) {
        activity.cleanupAfterPlayback(context);
    }

    public static void runCommand12(PlayerActivity activity) {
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

    public static void invokeInfoDialogAction(PlayerActivity activity, AlertDialog dialog, View view) {
        activity.runStreamingBenchmarkFromInfo(dialog, view);
    }

    public static void dispatchShowStreamOpening(PlayerActivity activity, AtomicBoolean done) {
        activity.showStreamOpeningIfPending(done);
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
        options.add("--network-caching=" + VLC_NETWORK_CACHING_MS);
        options.add("--file-caching=" + VLC_FILE_CACHING_MS);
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
        return activity.onProgressBarKey(view, keyCode, event);
    }

    public static void invokeTelegramCoreOpen(PlayerActivity activity, String first, String second,
            ArrayList list, int index, String third, String fourth, long value) {
        activity.prepareTelegramCoreStreamInBackground(first, second, list, index, third, fourth, value);
    }

    public static void runCommand16(PlayerActivity activity) {
        activity.lookupPlayerMediaHeader();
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

    /**
     * Bounds-checked lookup: a null list or an out-of-range index, such as index 2 of a
     * two-element list, yields "" instead of throwing.
     */
    private String get(ArrayList<String> values, int i) { return values != null && i >= 0 && i < values.size() ? values.get(i) : ""; }

    // Static entry points used by the shared callback classes.
    public static void onPlayerChoiceSelected(PlayerActivity activity, DialogInterface dialog, int which) {
        activity.finishFromPlayerChoice(dialog, which);
    }

    public static void runCommand8(PlayerActivity activity) {
        activity.seekVlcToRequestedStart();
    }

    public static void runCommand5(PlayerActivity activity) {
        activity.preloadNextEpisodeEntries();
    }

    public static void onPlayerClick17(PlayerActivity activity, View view) {
        activity.onVlcSurfaceClick(view);
    }

    public static void runOpenTelegramCoreStream(PlayerActivity activity, int index, long value, InternalStreamHandle info, ArrayList list) {
        activity.startDeferredTelegramCorePlayback(index, value, info, list);
    }

    /**
     * Static because no activity instance is involved; the list is forwarded unchanged to the
     * static runChoiceDialogItem.
     */
    public static void onChoiceDialogSelected(ArrayList list, DialogInterface dialog, int which) {
        runChoiceDialogItem(list, dialog, which);
    }

    public static void onPlayerChoiceDialogAction(PlayerActivity activity, DialogInterface dialog, int which) {
        activity.forceInternalPlaybackOnce(dialog, which);
    }

    public static void onPlayerClick1(PlayerActivity activity, View view) {
        activity.onSeekForwardButtonClick(view);
    }

    public static void runCommand4(PlayerActivity activity) {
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
                if (t != null && (isAviValue(t.mimeType) || isAviValue(t.fileName))) {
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
        return telegramRefsSize(telegramRefs) >= HEAVY_DIRECT_TELEGRAM_BYTES;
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
        showTrackDialog(C.TRACK_TYPE_AUDIO);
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
            TvStreamingSupport.saveConnectResult(this, message, false);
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
            TvStreamingSupport.saveConnectResult(this, message, false);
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
     * Finds the next episode, then reloads it with getItem to get the full entry. If that second
     * lookup fails or returns null, the first result is kept. When nothing is found, nothing is
     * posted and nextEpisode keeps its previous value.
     */
    private void lookupNextEpisode() {
        try {
            MediaEntry episode = repository.findNextEpisode(mediaId);
            if (episode != null) {
                try {
                    MediaEntry full = repository.getItem(episode.rowId);
                    if (full != null) episode = full;
                } catch (Exception e) {
                    Log.w(TAG, "Next episode full lookup failed", e);
                }
                Log.i(TAG, "Next episode resolved: " + episode.displayTitle() + " parts=" + episode.parts.size() + " id=" + episode.rowId);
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
            item = repository.getItem(mediaId);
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
                    MediaEntry full = repository.getItem(episode.rowId);
                    if (full != null) episode = full;
                } catch (Exception e) {
                    Log.w(TAG, "Previous episode full lookup failed", e);
                }
                MediaEntry resolved = episode;
                nextHandler.post(() -> onPreviousEpisodeLoaded(resolved));
                Log.i(TAG, "Previous episode resolved: " + episode.displayTitle() + " id=" + episode.rowId);
            } else {
                Log.i(TAG, "No previous episode found for mediaId=" + mediaId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Previous episode lookup failed for mediaId=" + mediaId, e);
        }
    }


    private void handleExternalEmbyResolved(final ResolvedPlaybackSource ytTelegramRefs, final Intent intent, final Uri uri, final String error) {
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
    private void resolveExternalEmbyTelegramSource(final EmbyTelegramSourceInfo itemSource, final Uri uri, final Intent intent) {
        ResolvedPlaybackSource refs = null; String err = "";
        try { refs = resolveEmbyTelegramSource(itemSource, titleFromUri(uri), intent.getType()); }
        catch (Exception e) { err = safe(e.getClass().getSimpleName() + ": " + e.getMessage()); LorvalorSupport.appendDebugLog(this, "external_emby_resolve_error", err, e); MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "external_emby_resolve_error", "uri=" + safeUrl(uri.toString()) + " error=" + MediaDatabaseUtils.sanitizeLogText(err), e); }
        final ResolvedPlaybackSource finalRefs = refs; final String finalErr = err;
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
            runOnUiThread(new androidx.media3.exoplayer.drm.PlayerResultRelayTask(this, generation, mediaLabel, e, telegramRefs, 5));
        }
    }

    private void preloadNextEpisodeEntries() {
        // Each resolve failure is swallowed on its own so one bad item does not stop the rest. The
        // outer catch covers a null nextEpisode or an items list that is not of the expected type.
        try { for (ChatTarget2 item : (ArrayList<ChatTarget2>) nextEpisode.parts) try { AppSession.instance.resolveFile(item); } catch (Exception ignored) {} } catch (Exception ignored) {}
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
        try { handle = CandidatePick.getInstance(this).openStream(telegramRefs, title, mime); final InternalStreamHandle ready = handle; runOnUiThread(new androidx.media3.exoplayer.video.VlcUrlReadyTask(this, ready, resumeMs, 6)); }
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

    private void requestLibraryBotInBackground(ArrayList<ChatTarget2> refs, String botUsername, final String command, final long itemId, final String title) {
        try {
            // The download window is the number of requested refs but never less than 1; for
            // example 3 refs gives 3, and a null or empty list gives 1.
            int win = Math.max(1, refs == null ? 0 : refs.size());
            ArrayList<ChatTarget2> copies = AppSession.instance.requestBotDelivery(botUsername, command, itemId, win, new PlayerEventHandler(this));
            runOnUiThread(new UiUpdateRunnable(this, copies, refs, title, itemId));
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
        final int result = NativeRawMtprotoBridge.requestLoginCode(phone); runOnUiThread(new androidx.media3.exoplayer.drm.PlayerResultRelayTask(this, result, phone, onReady, onClosed, 4));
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
            AppSession.instance.cancelAllStreams();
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

    private void acceptLibraryBotAndRequest(String botUsername, final MediaMeta botAccess, ArrayList<ChatTarget2> refs, final String movieId, final String mediaSourceId, DialogInterface dialog, int which) {
        markLibraryBotAccepted(botUsername);
        requestLibraryBotAndPlay(botAccess, refs, movieId, mediaSourceId);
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

    private void onAccessCheckTimeout(AtomicBoolean finished, Runnable overlayTask, ArrayList refs, MediaMeta bot,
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
                .append(" timeoutMs=3500 bot=@").append(cleanBotUsername(bot == null ? "" : bot.botUsername)).toString(),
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
            Thread.sleep(LIBRARY_BOT_ACCESS_CHECK_TIMEOUT_MS);
        } catch (InterruptedException e) {
            return;
        }
        runOnUiThread(timeoutTask);
    }

    private void onAccessCheckResult(AtomicBoolean finished, Runnable overlayTask, Runnable timeoutTask,
            Exception fastError, List fastMissing, ArrayList refs, String url, String title, String posterUrl,
            Exception fullError, List fullMissing, MediaMeta bot) {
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
            String url, String title, String posterUrl, MediaMeta bot) {
        // The defaults mirror a clean fast result. If the fast check throws, fastMissing stays
        // this empty list, fullMissing stays null and fastError carries the exception.
        ArrayList fastMissing = new ArrayList<>();
        ArrayList fullMissing = null;
        Exception fastError = null;
        Exception fullError = null;
        try {
            AppSession checker = AppSession.instance;
            // The timeout argument always evaluates to 3000 ms.
            fastMissing = checker.checkChannelsAccessibleFast(Math.max(1000L, 3000L), refs);
            if (!fastMissing.isEmpty()) {
                // The fast check is not conclusive: confirm with the full check.
                MediaDatabaseUtils.logInfo(this, "LORVALOR_PLAYER", "player_channel_access_check_fast_uncertain",
                        new StringBuilder("refs=").append(refs == null ? 0 : refs.size()).append(" mediaId=")
                        .append(mediaId).append(" missingCount=").append(fastMissing.size())
                        .append(" action=verify_full").toString());
                try {
                    // The full check runs only when the fast one reported missing chats, and its
                    // failure is kept separately in fullError.
                    fullMissing = checker.checkChannelsAccessible(refs);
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
            new Thread(new PlayerCommand(this, 20), "lorvalor-next-episode-lookup").start();
        }
    }

    private void loadPlayerMediaHeader() {
        if (mediaId > 0L && repository != null) {
            new Thread(new PlayerCommand(this, 16), "lorvalor-player-header").start();
        }
    }

    final void loadPreviousEpisodeInfoIfNeeded() {
        // Unlike the next-episode lookup, this one has no started flag; it runs whenever
        // previousEpisode is still null and mediaId is positive.
        if (previousEpisode == null && mediaId > 0L) {
            new Thread(new PlayerCommand(this, 18), "lorvalor-prev-episode-lookup").start();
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
        if (info.isAvi && info.fileLength > 0L && info.riffLength > 0L) {
            long fileSize = info.fileLength;
            long firstRiffEnd = info.riffLength;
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

    /**
     * The "no track" placeholder of the ExoPlayer track dialog: there is no track to select, so
     * choosing it only closes the dialog.
     */
    private static void trackDialogAction() {
    }

    public static void onPlayerClick12(PlayerActivity activity, View view) {
        activity.onVlcSeekBackClick(view);
    }

    public static boolean onUiTouch(PlayerActivity activity, View view, MotionEvent event) {
        return activity.onPlayerViewTouch(view, event);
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

    /**
     * Returns true only for ACTION_VIEW intents that carry data which parseEmbyStreamRequest
     * accepts. Resolution then goes on in the thread started here, so the caller must not start
     * playback on true; on false nothing has been shown or started.
     */
    private boolean maybeResolveEmbyExternalBeforePlayback() {
        Intent incomingIntent = getIntent();
        if (incomingIntent == null || !Intent.ACTION_VIEW.equals(incomingIntent.getAction()) || incomingIntent.getData() == null) return false;
        Uri rawUri = incomingIntent.getData();
        EmbyTelegramSourceInfo appEnv = parseEmbyStreamRequest(rawUri);
        if (appEnv == null) return false;
        // The overlay is set on the calling thread before the resolver starts, so feedback appears
        // even while resolution is still running.
        showOverlay("Risolvo sorgente Emby...");
        LorvalorSupport.appendDebugLog(this, "external_emby_resolve_start",
                "uri=" + safeUrl(rawUri.toString()) + " item=" + safe(appEnv.subtitle), null);
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "external_emby_resolve_start",
                "uri=" + safeUrl(rawUri.toString()) + " item=" + MediaDatabaseUtils.sanitizeLogText(appEnv.subtitle));
        Thread resolver = new Thread(new androidx.media3.exoplayer.source.preload.b_2(this, appEnv, rawUri, incomingIntent, 17), "lorvalor-emby-resolver");
        // As a daemon, this thread does not keep the process alive if the activity goes away
        // mid-resolution.
        resolver.setDaemon(true);
        resolver.start();
        return true;
    }

    /**
     * Returns false for a null decision, for any reason other than the two session-unavailable
     * codes, or when RawMtprotoPreconnect.INSTANCE.state is 3, so the caller proceeds normally.
     * Returns true without doing anything new when a login or the dialog is already active. In the
     * remaining cases it shows an overlay and a toast, logs the decision's part counts and posts
     * onContinueTdlib.
     */
    private boolean maybeShowRawMtprotoRequiredWizard(
            StreamDescriptor decision,
            ArrayList<ChatTarget2> refs,
            String sourceUrl,
            Runnable onCancel,
            Runnable onContinueTdlib
    ) {
        if (decision == null) return false;
        String reason = decision.reason;
        boolean required = "RAW_REQUIRED_BUT_SESSION_UNAVAILABLE".equals(reason);
        boolean tdlibUnsafe = "TDLIB_UNSAFE_PARTS_SESSION_UNAVAILABLE".equals(reason);
        if (!required && !tdlibUnsafe) return false;
        // This state test comes before the in-progress checks, so when ready the method returns
        // false even while a login is flagged.
        if (RawMtprotoPreconnect.INSTANCE.state == RawMtprotoPreconnect.STATE_READY) return false;
        // Repeated calls during an active login or while the dialog is showing report the start as
        // handled, so no second prompt or continuation is queued.
        if (rawMtprotoLoginInProgress) return true;
        if (rawMtprotoDialog != null && rawMtprotoDialog.isShowing()) return true;

        if (tdlibUnsafe) {
            showOverlay("Stream pesante: parti Telegram grandi.\nAvvio compatibilita' TDLib con seek prudente.");
            Toast.makeText(this, "Compatibilita' TDLib attiva: avvio piu' stabile, seek prudente.", Toast.LENGTH_LONG).show();
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "raw_mtproto_prompt_deferred",
                    "title=" + safeTitle(sourceUrl)
                            + " requiredMbps=" + decision.requiredMbps
                            + " parts=" + decision.parts
                            + " rawReadyParts=" + decision.rawReadyParts
                            + " tdlibUnsafeParts=" + decision.tdlibUnsafeParts
                            + " fallback=tdlib_adaptive");
            // The continuation is posted 450 ms later instead of running inline, so this method
            // returns true before onContinueTdlib runs.
            progressHandler.postDelayed(new ActivityState(this, onContinueTdlib, 23), 450L);
            return true;
        }

        showOverlay("MTProto 4K non e' configurato.\nAvvio TDLib adattivo; puoi configurare MTProto dalle Impostazioni per i file enormi.");
        Toast.makeText(this, "Uso TDLib adattivo. MTProto 4K resta configurabile dalle Impostazioni.", Toast.LENGTH_LONG).show();
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "raw_mtproto_prompt_deferred",
                "title=" + safeTitle(sourceUrl)
                        + " requiredMbps=" + decision.requiredMbps
                        + " parts=" + decision.parts
                        + " rawReadyParts=" + decision.rawReadyParts
                        + " tdlibUnsafeParts=" + decision.tdlibUnsafeParts
                        + " fallback=tdlib_adaptive");
        // Same delayed continuation as the other branch; only the overlay and toast text differ.
        progressHandler.postDelayed(new ActivityState(this, onContinueTdlib, 23), 450L);
        return true;
    }

    /**
     * Decides whether a heavy file should start in prudent mode. It guesses size, codec, HDR and
     * 4K from the refs and the joined text, probes the hardware decoders, takes a nominal network
     * speed, and builds a PlaybackDecision that is always logged. It returns false when the check
     * is disabled, when capabilityForcePlayOnce or externalOpenIntent is set, or when the decision
     * does not warn.
     */
    private boolean maybeWarnPlaybackCapability(ArrayList<ChatTarget2> refs, String sourceUrl, String displayName) {
        if (!RawMtprotoFlags.load(this).capabilityCheckEnabled) return false;
        if (capabilityForcePlayOnce || externalOpenIntent) return false;
        Context appContext = getApplicationContext();
        PlaybackProfile profile = PlaybackProfile.detect(appContext);
        long sizeBytes = 0L;
        // Size is the sum of each ref's sizeBytes, with null refs and negative values counted as
        // 0. For example, refs of 20 GiB and 16 GiB total 36 GiB, which passes the 35 GiB
        // threshold, so fourK becomes true without any keyword.
        if (refs != null) for (ChatTarget2 ref : refs) sizeBytes += ref == null ? 0L : Math.max(0L, ref.sizeBytes);
        long durationMs = Math.max(0L, getIntent().getLongExtra("media_duration_ms", 0L));
        String mime = currentCastMime;
        String combined = (displayName == null ? "" : displayName) + " " + (mime == null ? "" : mime) + " " + (sourceUrl == null ? "" : sourceUrl);
        // All keyword tests below are plain substring matches on this lowercased text, so for
        // example "avc" inside any longer word also sets h264.
        combined = combined.toLowerCase(Locale.ROOT);
        boolean h265 = combined.contains("h265") || combined.contains("h.265") || combined.contains("hevc");
        boolean h264 = combined.contains("h264") || combined.contains("h.264") || combined.contains("avc");
        // "dv" counts only as a whole word, through the \b boundaries in the regex.
        boolean hdr = combined.contains("hdr") || combined.contains("dolby vision") || combined.matches(".*\\bdv\\b.*");
        boolean fourK = combined.contains("2160") || combined.contains("4k") || combined.contains("uhd") || sizeBytes >= 35L * 1024L * 1024L * 1024L;
        // HEVC wins when both codec hints appear. With neither hint, currentCastMime is used, and
        // video/avc is used when that is empty too.
        String effectiveMime = h265 ? "video/hevc" : (h264 ? "video/avc" : (TextUtils.isEmpty(mime) ? "video/avc" : mime));
        // The decoder probe checks 3840x2160 only when fourK is true, otherwise 1920x1080.
        int width = fourK ? 3840 : 1920;
        int height = fourK ? 2160 : 1080;
        boolean hwDecoder = false;
        boolean hwSupports4k = false;
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo codec : list.getCodecInfos()) {
                if (codec == null || codec.isEncoder()) continue;
                String name = codec.getName();
                String lower = (name == null ? "" : name).toLowerCase(Locale.ROOT);
                // Decoders are treated as software by name alone; those are skipped, so only the
                // remaining decoders can set hwDecoder.
                boolean software = lower.contains("software") || lower.startsWith("omx.google") || lower.contains(".sw.");
                if (software) continue;
                for (String type : codec.getSupportedTypes()) {
                    if (!effectiveMime.equalsIgnoreCase(type)) continue;
                    hwDecoder = true;
                    try {
                        MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities video = caps == null ? null : caps.getVideoCapabilities();
                        // Any matching hardware decoder that supports the probed size, or exposes
                        // no video capabilities, sets hwSupports4k. A failure while reading
                        // capabilities also counts as support, so that branch leans toward not
                        // warning.
                        if (video == null || video.isSizeSupported(width, height)) hwSupports4k = true;
                    } catch (Exception unused) { hwSupports4k = true; }
                }
            }
        } catch (Exception ignored) {}
        int bitrate = LorvalorSupport.estimateBitrateScore(sizeBytes, durationMs, fourK, h265, hdr);
        // statusCode holds the speed value in whole units and body holds its label. Without usable
        // capabilities the value stays 0 with an empty label.
        NetworkUtils.HttpResponse net = new NetworkUtils.HttpResponse(0, "", 2);
        if (appContext != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = cm == null ? null : cm.getActiveNetwork();
                NetworkCapabilities netCaps = network == null ? null : cm.getNetworkCapabilities(network);
                if (netCaps != null) {
                    int downKbps = netCaps.getLinkDownstreamBandwidthKbps();
                    // Banda nominale dichiarata dal sistema, non una misura reale
                    if (downKbps > 0) net = new NetworkUtils.HttpResponse(Math.max(1, Math.round(downKbps / 1000.0F)), "Android link nominale, non speed test", 2);
                    else if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) net = new NetworkUtils.HttpResponse(250, "ethernet", 2);
                    else if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) net = new NetworkUtils.HttpResponse(120, "Wi-Fi", 2);
                    else if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) net = new NetworkUtils.HttpResponse(40, "cellulare", 2);
                }
            } catch (Exception ignored) {}
        }
        // Class 3 means low RAM and takes priority, 1 means the profile name contains HIGH, and 2
        // covers everything else.
        int deviceClass = profile.lowRam ? 3 : (profile.profile.contains("HIGH") ? 1 : 2);
        java.util.ArrayList<String> reasons = new java.util.ArrayList<>();
        if (deviceClass == 3) reasons.add("LEGACY_TV_DEVICE");
        if (fourK && !hwSupports4k) reasons.add("DECODER_4K_NOT_CONFIRMED");
        if (!hwDecoder) reasons.add("HARDWARE_DECODER_NOT_CONFIRMED");
        if (bitrate >= 50) reasons.add("NETWORK_NOT_MEASURED");
        if (bitrate >= 80 && deviceClass != 1) reasons.add("BITRATE_HIGH_FOR_DEVICE");
        // Only 4K content can warn. Since a bitrate score of 50 or more always adds
        // NETWORK_NOT_MEASURED, any 4K file scoring 50 or more warns even on a class 1 device with
        // a confirmed hardware decoder.
        boolean warn = fourK && (!reasons.isEmpty() || bitrate >= 80);
        // likely is false only when the check warns and no hardware decoder was found.
        boolean likely = !warn || hwDecoder;
        PlaybackDecision decision = new PlaybackDecision(deviceClass, likely, warn, h265, h264, hdr, fourK, hwDecoder, hwSupports4k, bitrate, net.statusCode, net.body, sizeBytes, durationMs, effectiveMime, reasons.isEmpty() ? "OK" : TextUtils.join(",", reasons), profile.details);
        LorvalorSupport.appendDebugLog(this, "player_capability_check", decision.describe(), null);
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_capability_check", decision.describe());
        if (!warn) return false;
        // The flag is set before the command is posted, so calls made before and after it runs
        // return false at once instead of queuing it again.
        capabilityForcePlayOnce = true;
        showOverlay("Contenuto molto pesante per questo dispositivo.\nAvvio in modalita' prudente: cache TDLib limitata, seek conservativo.");
        Toast.makeText(this, "4K pesante: avvio prudente, senza bloccare il player.", Toast.LENGTH_LONG).show();
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_capability_warning_deferred",
                decision.describe() + " action=auto_force_prudent_playback");
        progressHandler.postDelayed(new PlayerCommand(this, 3), 550L);
        return true;
    }

    /** Restituisce il MIME dichiarato dai riferimenti, altrimenti lo deduce dai loro URI. */
    private String mimeFromRefs(java.util.ArrayList<ChatTarget2> refs) {
        if (refs != null) {
            // The first loop checks every ref's handle before any title is parsed, so a handle on
            // a later ref wins over a title on an earlier ref.
            for (ChatTarget2 ref : refs) if (ref != null && !TextUtils.isEmpty(ref.mimeType)) return ref.mimeType;
            for (ChatTarget2 ref : refs) if (ref != null && !TextUtils.isEmpty(ref.fileName)) { String m = mimeFromUri(Uri.parse(ref.fileName)); if (!TextUtils.isEmpty(m)) return m; }
        }
        return "";
    }

    /** Deduce il MIME dall'estensione dell'URI; stringa vuota se sconosciuta. */
    private String mimeFromUri(Uri uri) {
        // Matching runs on the whole lowercased URI string, so any trailing query defeats it; for
        // example, "x.mkv?t=1" returns an empty string.
        String value = uri == null ? "" : uri.toString().toLowerCase(Locale.ROOT);
        if (value.endsWith(".mp3")) return "audio/mpeg";
        if (value.endsWith(".mp2")) return "audio/mpeg";
        if (value.endsWith(".flac")) return "audio/flac";
        if (value.endsWith(".m4a") || value.endsWith(".m4b") || value.endsWith(".aac")) return "audio/mp4";
        if (value.endsWith(".ogg") || value.endsWith(".oga") || value.endsWith(".opus")) return "audio/ogg";
        if (value.endsWith(".wma")) return "audio/x-ms-wma";
        if (value.endsWith(".aif") || value.endsWith(".aiff")) return "audio/aiff";
        if (value.endsWith(".alac")) return "audio/mp4";
        if (value.endsWith(".ape")) return "audio/x-ape";
        if (value.endsWith(".ac3")) return "audio/ac3";
        if (value.endsWith(".eac3")) return "audio/eac3";
        if (value.endsWith(".dts")) return "audio/vnd.dts";
        if (value.endsWith(".mka")) return "audio/x-matroska";
        if (value.endsWith(".amr")) return "audio/amr";
        if (value.endsWith(".ra")) return "audio/vnd.rn-realaudio";
        if (value.endsWith(".dsf")) return "audio/x-dsf";
        if (value.endsWith(".dff")) return "audio/x-dff";
        if (value.endsWith(".wav")) return "audio/wav";
        if (value.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (value.endsWith(".mkv")) return "video/x-matroska";
        if (value.endsWith(".webm")) return "video/webm";
        if (value.endsWith(".avi")) return "video/x-msvideo";
        if (value.endsWith(".mov")) return "video/quicktime";
        if (value.endsWith(".mp4") || value.endsWith(".m4v")) return "video/mp4";
        return "";
    }

    final String nextEpisodeLabel(MediaEntry entry) {
        if (entry == null) return "";
        String prefix = "";
        // The prefix appears only when both numbers are positive; for example, season 2, episode 5
        // gives "S2:E5 · " before the title.
        if (entry.season > 0 && entry.episode > 0) {
            prefix = "S" + entry.season + ":E" + entry.episode + " \u00b7 ";
        }
        return prefix + entry.title;
    }

    private String normalizePhoneValue(String value) {
        if (TextUtils.isEmpty(value)) return "";
        // Only spaces and hyphens are removed here; every other non-digit is stripped after the
        // leading plus is settled.
        String cleaned = value.trim().replace(" ", "").replace("-", "");
        // Prefisso internazionale "00" convertito in "+"
        if (cleaned.startsWith("00")) cleaned = "+" + cleaned.substring(2);
        // Both branches return a plus followed by digits only. For example, "0039 333-123" becomes
        // "+39333123", and "333 123" becomes "+333123".
        return !cleaned.startsWith("+")
                ? "+" + cleaned.replaceAll("[^0-9]", "")
                : "+" + cleaned.substring(1).replaceAll("[^0-9]", "");
    }

    private String normalizeTelegramDownloadCandidate(String value) {
        String text = safe(value).trim();
        // Returns an empty string unless the text contains "/download/" somewhere and also
        // contains an http or https URL.
        if (TextUtils.isEmpty(text) || !text.contains("/download/")) return "";
        int httpIndex = text.indexOf("http://");
        int httpsIndex = text.indexOf("https://");
        // Primo URL presente nel testo, qualunque sia lo schema
        int start = (httpIndex >= 0 && httpsIndex >= 0) ? Math.min(httpIndex, httpsIndex) : Math.max(httpIndex, httpsIndex);
        if (start < 0) return "";
        String candidate = text.substring(start).trim();
        int spaceIndex = candidate.indexOf(' ');
        return spaceIndex > 0 ? candidate.substring(0, spaceIndex) : candidate;
    }

    final void noteSeekRequested(long targetMs, String reason) {
        // The player's state is captured before any field changes, so the log shows where playback
        // was when the seek was requested.
        long beforePositionMs = player == null ? -1L : Math.max(0L, player.getCurrentPosition());
        String beforeState = player == null ? "null" : stateName(player.getPlaybackState());
        boolean beforePlaying = player != null && player.isPlaying();
        long now = lastSeekWallMs = System.currentTimeMillis();
        // Negative targets are clamped to 0 before approximateAviSeekTarget adjusts them, and the
        // adjusted value is what is stored and logged.
        long target = lastSeekTargetMs = approximateAviSeekTarget(Math.max(0L, targetMs));
        activeSeekLogId = ++seekLogId;
        waitingForSeekFirstFrame = true;
        // Seek vicino a un recupero pesante recente (entro 3 s di posizione e 60 s di tempo)
        boolean recentHeavyRecovery = lastHeavySeekRecoveryTargetMs != Long.MIN_VALUE
                && Math.abs(lastHeavySeekRecoveryTargetMs - target) <= HEAVY_SEEK_RECOVERY_TARGET_TOLERANCE_MS
                && now - lastHeavySeekRecoveryWallMs < HEAVY_SEEK_RECOVERY_COOLDOWN_MS;
        // Every seek resets this flag: it is true only when the new target is within 3 s of the
        // last recovery target and that recovery was less than 60 s ago.
        heavySeekRecoveryUsed = recentHeavyRecovery;
        // Both pending recoveries are cancelled with reason new_seek only after the
        // recent-recovery test has read the previous recovery fields.
        cancelAviSeekRecovery("new_seek");
        cancelHeavySeekRecovery("new_seek");
        LorvalorSupport.appendDebugLog(this, "player_seek_requested",
                playerStateLine(reason)
                        + " seekId=" + activeSeekLogId
                        + " beforeState=" + beforeState
                        + " beforePlaying=" + beforePlaying
                        + " beforePositionMs=" + beforePositionMs
                        + " targetMs=" + lastSeekTargetMs
                        + " targetPercent=" + seekTargetPercent(lastSeekTargetMs)
                        + " heavyRecoveryRecent=" + recentHeavyRecovery
                        + " openDml=" + looksLikeOpenDmlAvi(currentCastRefs, currentCastUri == null ? "" : currentCastUri.toString())
                        + " mime=" + safe(currentCastMime)
                        + " title=" + safeTitle(currentCastTitle), null);
        // The reported line leaves out beforePlaying, openDml and the title, which appear only in
        // the local debug log.
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_seek_requested",
                playerStateLine(reason)
                        + " seekId=" + activeSeekLogId
                        + " beforeState=" + beforeState
                        + " beforePositionMs=" + beforePositionMs
                        + " targetMs=" + lastSeekTargetMs
                        + " targetPercent=" + seekTargetPercent(lastSeekTargetMs)
                        + " heavyRecoveryRecent=" + recentHeavyRecovery
                        + " mime=" + safe(currentCastMime));
    }

    private void openPlaybackSource(ArrayList<ChatTarget2> refs, String sourceUrl, String title,
                                    String mimeType, String displayId) {
        // Delegates to openPlaybackSourceAt with Long.MIN_VALUE as the last argument.
        openPlaybackSourceAt(refs, sourceUrl, title, mimeType, displayId, Long.MIN_VALUE);
    }

    /**
     * Each static relay takes the activity as an explicit parameter and calls the matching
     * instance method on it.
     */
    public static void relayLibraryBotRequiredDialog(PlayerActivity playerActivity, DialogInterface dialogInterface) {
        playerActivity.onLibraryBotDialogCancelled(dialogInterface);
    }

    public static void relayRawMtprotoCodeRequest(int result, Runnable onReady, Runnable onClosed, String phone, PlayerActivity playerActivity) {
        // The arguments are passed on in a different order than they arrive: the result, the
        // phone, then the two callbacks.
        playerActivity.onRawMtprotoCodeResult(result, phone, onReady, onClosed);
    }

    public static void onPlayerClick2(PlayerActivity playerActivity, View view) {
       playerActivity.onNextButtonClick(view);
    }

    public static void relayRawMtprotoPasswordDialog(PlayerActivity playerActivity, Runnable OnCancel, View layout) {
        playerActivity.onRawMtprotoPasswordFallback(OnCancel, layout);
    }

    public static void relayTelegramCoreStream(PlayerActivity playerActivity, int generation, String title, Exception error, ArrayList parts) {
        // The raw ArrayList of parts is passed on unchanged.
        playerActivity.onTelegramCoreFailed(generation, title, error, parts);
    }

    private void openPlaybackSourceAt(ArrayList<ChatTarget2> plan, String streamUrl, String title, String mimeType, String startingMessage, long startPositionMs) {
        // A null plan is treated as empty, which routes the call to the plain stream URL branch
        // below.
        ArrayList<ChatTarget2> safePlan = plan == null ? new ArrayList<>() : plan;
        updateCurrentCastSource(safePlan, streamUrl, title, currentCastMime);
        // Runs after updateCurrentCastSource so the AVI override of currentCastMime is not
        // overwritten by that call.
        aviCompatibilityMode = isAviContent(safePlan, streamUrl, title);
        if (aviCompatibilityMode) currentCastMime = "video/x-msvideo";
        try {
            if (!safePlan.isEmpty()) {
                // The chosen backend only feeds the log reason below; both branches open the same
                // core stream.
                StreamDescriptor selectedBackend = chooseStreamingBackend(safePlan, title);
                rawMtprotoForceTdlibOnce = false;
                // Both branches call openTelegramCoreStream; they differ only in the logged reason
                // and the default overlay message.
                if (isExternalTelegramDownloadIntent()) {
                    MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_external_telegram_force_http_range",
                            "title=" + safeTitle(title) + " parts=" + safePlan.size()
                                    + " reason=external_player_requires_seekable_local_http");
                    openTelegramCoreStream(
                            safePlan,
                            title,
                            mimeType,
                            TextUtils.isEmpty(startingMessage) ? "Preparo stream locale seekable..." : startingMessage,
                            startPositionMs
                    );
                    return;
                }
                MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_video_force_http_range",
                        "reason=exo_seekable_single_path decision=" + (selectedBackend == null ? "-" : safe(selectedBackend.reason))
                                + " title=" + safeTitle(title)
                                + " refs=" + safePlan.size());
                openTelegramCoreStream(
                        safePlan,
                        title,
                        mimeType,
                        TextUtils.isEmpty(startingMessage) ? "Preparo stream locale ExoPlayer..." : startingMessage,
                        startPositionMs
                );
                return;
            }
            // Reached only with an empty plan; with no URL either, login recovery gets the first
            // chance before the overlay is shown.
            if (TextUtils.isEmpty(streamUrl)) {
                if (requestTelegramLoginRecovery(title, null, true, safePlan)) {
                    return;
                }
                showOverlay("Telegram non pronto.\n\n" + AppSession.instance.statusText() + "\n\nApri Impostazioni, completa il login Telegram e riprova.");
                return;
            }
            currentPlaybackUsesDirectTelegramDataSource = false;
            showOverlay("Apertura stream...");
            Log.i("LorvalorPlayer", "Opening stream URL: " + safeUrl(streamUrl));
            MediaItem item = buildPlaybackMediaItem(Uri.parse(streamUrl), mimeType, title);
            player.setMediaItem(item);
            // Long.MIN_VALUE means no explicit start was given, so the intent's resume_position_ms
            // is used; negatives clamp to 0. Example: MIN_VALUE with an extra of 45000 seeks to
            // 45000, while an extra of 20000 starts from the beginning.
            long resumePosition = startPositionMs == Long.MIN_VALUE
                    ? Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L))
                    : Math.max(0L, startPositionMs);
            player.prepare();
            // Positions of 30 seconds or less are ignored, so short resumes always start at zero;
            // the seek follows prepare() on the same player.
            if (resumePosition > 30_000L) player.seekTo(resumePosition);
            player.play();
        } catch (Exception e) {
            Log.w("LorvalorPlayer", "Playback start failed", e);
            // The log carries the sanitized URL and reference count; the catch covers parsing,
            // media item building and player calls alike.
            LorvalorSupport.appendDebugLog(this, "player_start_failed", playerStateLine(safe(e.getMessage())) + " streamUrl=" + safeUrl(streamUrl) + " refs=" + safePlan.size(), e);
            updateKeepScreenOn();
            showOverlay("Errore apertura player:\n" + safe(e.getMessage()) + "\n\nIl log diagnostico e' salvato nelle Impostazioni.");
        }
    }

    private void openTelegramCoreStream(ArrayList<ChatTarget2> plan, String title, String mimeType, String startingMessage, long startPositionMs) {
        // Without a player nothing is opened and the generation counter is left untouched.
        if (player == null) {
            return;
        }
        currentPlaybackUsesDirectTelegramDataSource = false;
        final int generation = ++playbackOpenGeneration;
        // Copied so the background task works on its own list, whatever the caller later does to
        // plan.
        final ArrayList<ChatTarget2> queue = new ArrayList<>(plan);
        final String displayTitle = safeTitle(title);
        // Falls back in order: the current cast MIME, the MIME derived from the references, then
        // application/octet-stream.
        final String chosenMime = firstNonEmpty(currentCastMime, mimeFromRefs(queue), "application/octet-stream");
        showOverlay(TextUtils.isEmpty(startingMessage) ? "Preparo stream Telegram ottimizzato..." : startingMessage);
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_open_telegram_core",
                "generation=" + generation
                        + " title=" + displayTitle
                        + " mime=" + chosenMime
                        + " parts=" + queue.size()
                        + " resumeOverrideMs=" + startPositionMs);
        // A prepared token from the intent is tried first; only when it does not open does the
        // background launch thread start.
        if (tryOpenPreparedTelegramCoreStream(getIntent().getStringExtra("prepared_stream_token"), title, mimeType, startPositionMs, generation, chosenMime)) {
            return;
        }
        new Thread(new PlayerLaunchTask(this, displayTitle, chosenMime, queue, generation, mimeType, title, startPositionMs), "lorvalor-player-stream-core").start();
    }

    private void openTelegramDirectDataSourceStream(ArrayList<ChatTarget2> plan, String title, String mimeType, String startingMessage, long startPositionMs) {
        if (player == null) {
            return;
        }
        final int generation = ++playbackOpenGeneration;
        final ArrayList<ChatTarget2> queue = new ArrayList<>(plan);
        // The previous internal stream is stopped before the direct data-source flag is raised for
        // the new open.
        stopActiveInternalStream();
        currentPlaybackUsesDirectTelegramDataSource = true;
        showOverlay(TextUtils.isEmpty(startingMessage) ? "Apertura Telegram diretta..." : startingMessage);
        final long estimatedBytes = telegramRefsSize(queue);
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_open_telegram_direct_datasource",
                "generation=" + generation
                        + " title=" + safeTitle(title)
                        + " sizeBytes=" + estimatedBytes
                        + " thresholdBytes=4000000000"
                        + " parts=" + queue.size()
                        + " aviCompatibility=" + aviCompatibilityMode
                        + " resumeOverrideMs=" + startPositionMs);
        try {
            Uri directUri = Uri.parse("lorvalor://telegram/" + Math.max(0L, mediaId) + "/" + generation);
            MediaItem item = buildPlaybackMediaItem(directUri, mimeType, title);
            CachingDataSourceFactory factory = new CachingDataSourceFactory(
                    this,
                    queue,
                    aviCompatibilityMode);
            synchronized (this) {
                activeStreamMetrics = factory.cache;
            }
            // The playback plan uses the intent's media_duration_ms (0 when absent) and decides
            // whether custom extractors are built.
            StreamDescriptor decision = LorvalorSupport.buildPlaybackPlan(this, queue, aviCompatibilityMode, title, getIntent().getLongExtra("media_duration_ms", 0L));
            DefaultExtractorsFactory extractors = buildExtractorFactory(decision);
            // A null extractor factory lets ProgressiveMediaSource fall back to its default
            // extractors.
            ProgressiveMediaSource.Factory mediaSourceFactory = extractors == null
                    ? new ProgressiveMediaSource.Factory(factory)
                    : new ProgressiveMediaSource.Factory(factory, extractors);
            ProgressiveMediaSource source = mediaSourceFactory.createMediaSource(item);
            player.setMediaSource(source);
            long resumePosition = startPositionMs == Long.MIN_VALUE
                    ? Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L))
                    : Math.max(0L, startPositionMs);
            player.prepare();
            if (resumePosition > 30_000L) player.seekTo(resumePosition);
            player.play();
        } catch (Exception e) {
            // Failure undoes the direct-path state so later reads do not see a half-opened source.
            currentPlaybackUsesDirectTelegramDataSource = false;
            synchronized (this) { activeStreamMetrics = null; }
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_telegram_direct_datasource_start_failed",
                    "generation=" + generation
                            + " title=" + safeTitle(title)
                            + " error=" + safe(e.getMessage()), e);
            if (requestTelegramLoginRecovery(title, e, false, queue)) {
                return;
            }
            showOverlay("Errore apertura Telegram diretto:\n" + safe(e.getMessage()) + "\n\nIl log diagnostico e' salvato nelle Impostazioni.");
        }
    }

    /**
     * Only file and content schemes give a stream; any other scheme, such as http, returns null,
     * so callers must handle null. A missing file throws FileNotFoundException.
     */
    private InputStream openUriForProbe(Uri uri) throws FileNotFoundException {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(new File(uri.getPath()));
        }
        if ("content".equalsIgnoreCase(scheme)) {
            return getContentResolver().openInputStream(uri);
        }
        return null;
    }

    private void openWithExternalPlayer(ArrayList<ChatTarget2> plan, String streamUrl, String title) {
        try {
            // Pausing is best effort; any exception is ignored so the hand-off to the external
            // player still proceeds.
            Player currentPlayer = player;
            if (currentPlayer != null) currentPlayer.pause();
        } catch (Exception ignored) {
        }
        // MIME falls back from the cast MIME to the reference MIME, then the URL's MIME, and
        // finally video/mp4.
        String mime = firstNonEmpty(currentCastMime, mimeFromRefs(plan), mimeFromUri(TextUtils.isEmpty(streamUrl) ? null : Uri.parse(streamUrl)), "video/mp4");
        // A reference plan takes precedence over streamUrl when both are present.
        if (plan != null && !plan.isEmpty()) {
            showOverlay("Preparo stream per player esterno...");
            TvStreamingSupport.openExternalPlayer(this, safeTitle(title), mime, plan);
            return;
        }
        if (!TextUtils.isEmpty(streamUrl)) {
            showOverlay("Preparo URL per player esterno...");
            String displayTitle = safeTitle(title);
            Uri uri = Uri.parse(streamUrl);
            // Both the UI-thread task and the preparation thread are skipped once the activity is
            // finishing.
            if (!isFinishing()) {
                TvStreamingSupport.runOnUiThread(this, new androidx.core.app.CastProgressTask(this, 1));
                new Thread(new androidx.media3.exoplayer.source.preload.b_2(this, displayTitle, mime, uri, 3),
                        "lorvalor-external-prepare-uri").start();
            }
            return;
        }
        showOverlay("Nessuno stream disponibile per il player esterno.");
    }

    /**
     * Static bridges that let other classes reach this activity's run methods with an explicit
     * instance.
     */
    public static void delegateLoadPreviousEpisodeInfo(PlayerActivity activity, MediaEntry current) {
        activity.onPreviousEpisodeLoaded(current);
    }

    public static void delegateShowCastOptions(PlayerActivity activity) {
        activity.showCastOptions();
    }

    public static void delegateEmbyExternalResolve(PlayerActivity activity, EmbyTelegramSourceInfo embyRequest, Uri uri, Intent intent) {
        activity.resolveExternalEmbyTelegramSource(embyRequest, uri, intent);
    }

    private EmbyTelegramSourceInfo parseEmbyStreamRequest(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        List<String> segments;
        try {
            segments = uri.getPathSegments();
        } catch (Exception ignored) {
            return null;
        }
        if (segments == null || segments.size() < 3) {
            return null;
        }
        int streamIndex = -1;
        // Stops two short of the end so that i + 2 is always a valid index.
        for (int i = 0; i < segments.size() - 2; i++) {
            if ("videos".equalsIgnoreCase(segments.get(i))
                    && segments.get(i + 2).toLowerCase(Locale.ROOT).startsWith("stream.")) {
                streamIndex = i;
                break;
            }
        }
        if (streamIndex < 0) {
            return null;
        }
        String itemId = safe(segments.get(streamIndex + 1)).trim();
        // The first non-empty of the four token parameter spellings wins, checked in this order.
        String token = firstNonEmpty(
                uri.getQueryParameter("api_key"),
                uri.getQueryParameter("apiKey"),
                uri.getQueryParameter("ApiKey"),
                uri.getQueryParameter("X-Emby-Token")
        );
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(token)) {
            return null;
        }
        StringBuilder baseBuilder = new StringBuilder();
        baseBuilder.append(uri.getScheme()).append("://").append(uri.getEncodedAuthority());
        // Rebuilds the base from the segments before "videos", re-encoding each one and keeping
        // the encoded authority.
        for (int i = 0; i < streamIndex; i++) {
            baseBuilder.append('/').append(Uri.encode(segments.get(i)));
        }
        return new EmbyTelegramSourceInfo(baseBuilder.toString(), itemId, token);
    }

    private TelegramDownloadLink parseExternalTelegramDownloadLink(Uri uri, String titleHint, String mimeHint) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        List<String> segments;
        try {
            segments = uri.getPathSegments();
        } catch (Exception ignored) {
            return null;
        }
        // At least four segments are needed for "download" plus the three segments that follow it.
        if (segments == null || segments.size() < 4) {
            return null;
        }
        int downloadIndex = -1;
        for (int i = 0; i < segments.size(); i++) {
            if ("download".equalsIgnoreCase(segments.get(i))) {
                downloadIndex = i;
                break;
            }
        }
        // Only the first "download" segment counts, and three segments must follow it.
        if (downloadIndex < 0 || downloadIndex + 3 >= segments.size()) {
            return null;
        }
        // Path layout: .../download/<token>/<channel>/<message ids>
        String downloadToken = safe(segments.get(downloadIndex + 1));
        String externalChannel = safe(segments.get(downloadIndex + 2)).trim();
        String externalMessages = safe(segments.get(downloadIndex + 3)).trim();
        if (TextUtils.isEmpty(externalChannel) || TextUtils.isEmpty(externalMessages)) {
            return null;
        }
        // The channel must start with "-" or be at least six digits; otherwise the link is
        // rejected.
        if (!externalChannel.startsWith("-") && !externalChannel.matches("\\d{6,}")) {
            return null;
        }
        String baseTitle = cleanExternalTitle(firstNonEmpty(titleHint, uri.getLastPathSegment(), "Stream Telegram"));
        String mime = externalTelegramMime(baseTitle, mimeHint);
        // Hyphens split too, so "10-12" yields messages 10 and 12 only, with no range expansion;
        // empty or non-numeric pieces are skipped below.
        String[] ids = externalMessages.split("[,;\\-]+");
        ArrayList<ChatTarget2> refs = new ArrayList<>();
        // Counted first so that part numbering is used only when more than one numeric id exists.
        int numericParts = 0;
        for (String id : ids) {
            if (id != null && id.trim().matches("\\d+")) {
                numericParts++;
            }
        }
        int part = 0;
        for (String rawId : ids) {
            String id = rawId == null ? "" : rawId.trim();
            if (!id.matches("\\d+")) {
                continue;
            }
            part++;
            // Example: ids "10,11" with title T give "T - parte 01" and "T - parte 02"; a single
            // id keeps plain T.
            String partTitle = numericParts <= 1 ? baseTitle : String.format(Locale.ROOT, "%s - parte %02d", baseTitle, part);
            refs.add(new ChatTarget2(externalChannel, id, "", partTitle, mime, 0L));
        }
        if (refs.isEmpty()) {
            return null;
        }
        // The download token is masked as *** in the log and is not stored in the returned refs.
        LorvalorSupport.appendDebugLog(this, "external_telegram_download_parse", "host=" + safe(uri.getHost())
                + " token=" + (TextUtils.isEmpty(downloadToken) ? "" : "***")
                + " channel=" + externalChannel
                + " messages=" + externalMessages
                + " parts=" + refs.size(), null);
        return new TelegramDownloadLink(refs, externalChannel, baseTitle, mime);
    }

    private void persistReadPermissionIfPossible(Intent intent, Uri uri) {
        if (uri == null || intent == null) {
            return;
        }
        // Only content URIs granted read access with the persistable flag have their permission
        // taken; a failure to take it is swallowed.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return;
        }
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Clamps the request to zero or more and always returns that clamped value; both checks only
     * log. Example: -5 returns 0 and 45000 returns 45000.
     */
    private long playableInitialResumeMs(long requestedResumeMs, String reasonTag, long totalBytesHint, String mimeHint) {
        long requested = Math.max(0L, requestedResumeMs);
        if (requested <= 1000L && shouldGuardTelegramMkvZeroStart(totalBytesHint, mimeHint)) {
            final long guardedResumeMs = 0L;
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_initial_zero_start_guard",
                    "source=" + safe(reasonTag)
                            + " requestedResumeMs=" + requested
                            + " guardedResumeMs=" + guardedResumeMs
                            + " totalBytes=" + totalBytesHint
                            + " backend=" + safe(currentBackendReason)
                            + " tdlibUnsafeParts=" + currentBackendTdlibUnsafeParts
                            + " reason=zero_start_guard_disabled_retry_only_after_real_error");
            LorvalorSupport.appendDebugLog(this, "player_initial_zero_start_guard",
                    playerStateLine(reasonTag)
                            + " requestedResumeMs=" + requested
                            + " guardedResumeMs=" + guardedResumeMs
                            + " reason=zero_start_guard_disabled_retry_only_after_real_error", null);
            return requested;
        }
        if (isTdlibFallbackMatroskaWithoutCueSeek()) {
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_initial_resume_allowed_tdlib_matroska",
                    "source=" + safe(reasonTag)
                            + " requestedResumeMs=" + requested
                            + " reason=keep_exoplayer_seek_enabled_for_tdlib_baseline"
                            + " backend=" + safe(currentBackendReason)
                            + " tdlibUnsafeParts=" + currentBackendTdlibUnsafeParts);
            LorvalorSupport.appendDebugLog(this, "player_initial_resume_allowed_tdlib_matroska",
                    playerStateLine(reasonTag)
                            + " requestedResumeMs=" + requested
                            + " reason=allowed_tdlib_matroska_seek_test", null);
        }
        return requested;
    }

    private String playbackStatusLabel(int playbackState) {
        // In LibVLC compatibility mode the label comes only from the current playing state, never
        // from the ExoPlayer state.
        if (compatibilityModeActive) {
            return isCurrentPlaybackPlaying() ? "in riproduzione (LibVLC)" : "in pausa (LibVLC)";
        }
        // An actually playing player overrides the passed state; READY then splits into "pronto"
        // or "in pausa" by playWhenReady.
        if (player != null && player.isPlaying()) return "in riproduzione";
        if (playbackState == Player.STATE_BUFFERING) return "buffering";
        if (playbackState == Player.STATE_READY) return player != null && player.getPlayWhenReady() ? "pronto" : "in pausa";
        if (playbackState == Player.STATE_ENDED) return "completato";
        return "in attesa";
    }

    /**
     * Builds one key=value diagnostic line; a null error yields empty code, message and cause
     * instead of failing.
     */
    final String playerErrorDetail(PlaybackException error, ArrayList<ChatTarget2> plan, String streamUrl, String title) {
        String code = error == null ? "" : error.getErrorCodeName();
        Throwable cause = error == null ? null : error.getCause();
        return playerStateLine("error")
                + " title=" + safeTitle(title)
                + " code=" + safe(code)
                + " message=" + safe(error == null ? "" : error.getMessage())
                + " cause=" + (cause == null ? "" : cause.getClass().getSimpleName() + ":" + safe(cause.getMessage()))
                + " mime=" + safe(currentCastMime)
                + " refs=" + (plan == null ? 0 : plan.size())
                + " streamUrl=" + safeUrl(streamUrl)
                + " tracks=" + currentTrackSummary();
    }

    private String playerFacts(MediaEntry entry) {
        ArrayList<String> parts = new ArrayList<>();
        if (entry.score > 0) parts.add("★ " + String.format(Locale.ROOT, "%.1f", entry.score));
        // Season and episode show only when both are positive; otherwise a positive count is shown
        // instead.
        if (entry.season > 0 && entry.episode > 0) parts.add("S" + entry.season + " E" + entry.episode);
        else if (entry.releaseYear > 0) parts.add(String.valueOf(entry.releaseYear));
        // Prefers durationMs, then durationMinutes converted at 60,000 ms per minute; nothing is
        // shown unless the result is positive.
        long durationMs = entry.durationMs > 0 ? entry.durationMs : (entry.durationMinutes > 0 ? entry.durationMinutes * 60_000L : (long) (entry.durationSeconds * 1000));
        if (durationMs > 0) parts.add(formatDuration(durationMs));
        parts.add("CC " + (hasTextTracks() ? "on" : "off"));
        return TextUtils.join("  ", parts);
    }

    public final String playerStateLine(String event) {
        // Compatibility mode reports the LibVLC position and duration together with vlcActiveUrl
        // instead of ExoPlayer state.
        if (compatibilityModeActive) {
            long position = currentPlaybackPositionMs();
            long duration = currentPlaybackDurationMs();
            return "event=" + safe(event)
                    + " mediaId=" + mediaId
                    + " engine=LibVLC"
                    + " isPlaying=" + isCurrentPlaybackPlaying()
                    + " positionMs=" + position
                    + " durationMs=" + duration
                    + " url=" + safeUrl(vlcActiveUrl)
                    + " ended=" + ended
                    + " nextStarted=" + nextStarted;
        }
        Player currentPlayer = player;
        // A missing player gives a short line, so logging works before setup or after release.
        if (currentPlayer == null) return "event=" + safe(event) + " player=null mediaId=" + mediaId;
        // Position, duration and buffered values are clamped to zero or more so unset (negative)
        // values never appear.
        long position = Math.max(0L, currentPlayer.getCurrentPosition());
        long duration = Math.max(0L, currentPlaybackDurationMs());
        long buffered = Math.max(0L, currentPlayer.getBufferedPosition());
        return "event=" + safe(event)
                + " mediaId=" + mediaId
                + " state=" + stateName(player.getPlaybackState())
                + " playWhenReady=" + player.getPlayWhenReady()
                + " isPlaying=" + player.isPlaying()
                + " positionMs=" + position
                + " durationMs=" + duration
                + " bufferedMs=" + buffered
                + " ended=" + ended
                + " nextStarted=" + nextStarted;
    }

    private void preloadNextEpisodeIfNeeded() {
        if (nextPreloadStarted || nextEpisode == null || mediaId <= 0) {
            return;
        }
        // Set before the thread starts so a repeated call during the preload cannot start a second
        // one.
        nextPreloadStarted = true;
        Log.i("LorvalorPlayer", "Preload prossimo episodio: " + nextEpisode.displayTitle());
        new Thread(new PlayerCommand(this, 5), "lorvalor-next-episode-preload").start();
    }

    /**
     * Three tiers. With rawMtproto, a large stream and a raw-resolved decision: 180,000 ms, or
     * 150,000 on low-RAM profiles. With rawMtproto and a large stream only: 90,000. Otherwise:
     * 45,000. Example: a 50 GiB rawMtproto stream without a raw-resolved decision gets 90,000.
     */
    private int playerStuckBufferingTimeoutMs(PlaybackProfile profile, boolean rawMtproto, long totalBytes, StreamDescriptor decision) {
        // Very large files or high-bitrate decisions get a longer stall allowance.
        boolean sevenZeroStream = totalBytes >= EXTREME_STREAM_BYTES
                || (decision != null && decision.requiredMbps >= HIGH_BITRATE_MBPS);
        if (rawMtproto && sevenZeroStream && isRawResolvedDecision(decision)) {
            return profile != null && profile.lowRam ? 150_000 : 180_000;
        }
        if (rawMtproto && sevenZeroStream) return 90_000;
        return 45_000;
    }

    /**
     * Runs only for ACTION_VIEW intents with data; any other intent leaves the current source
     * fields and externalOpenIntent untouched.
     */
    private void prepareExternalOpenIntentIfNeeded() {
        Intent intent = getIntent();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null) return;
        externalOpenIntent = true;
        // An intent that already carries part lists plays from those parts, so the URI is cleared
        // and the mime is taken from the refs before the generic octet-stream default.
        if (isExternalTelegramDownloadIntent() && getIntent().getStringArrayListExtra("part_messages") != null) {
            currentCastUri = null;
            currentCastMime = firstNonEmpty(currentCastMime, mimeFromRefs(readTelegramRefs()), "application/octet-stream");
            currentCastTitle = firstNonEmpty(intent.getStringExtra("title"), currentCastTitle, "Stream Telegram");
            return;
        }
        persistReadPermissionIfPossible(intent, data);
        // The mime type comes from the first non-empty value among the intent type, the resolver's
        // content type and a guess from the URI.
        String type = firstNonEmpty(intent.getType(), safeContentType(data), mimeFromUri(data));
        String title = firstNonEmpty(intent.getStringExtra("title"), titleFromUri(data));
        Uri target = resolveStrmTarget(data, type, title);
        String cleanTitle = cleanExternalTitle(title);
        // If cleaning leaves nothing, the target's last path segment is used, or the literal
        // fallback title when the path has none.
        if (TextUtils.isEmpty(cleanTitle)) cleanTitle = cleanExternalTitle(TextUtils.isEmpty(target.getLastPathSegment()) ? "Stream esterno" : target.getLastPathSegment());
        TelegramDownloadLink externalDownload = parseExternalTelegramDownloadLink(target, cleanTitle, type);
        // A parsed download link switches the source to Telegram parts; the intent extras are
        // rewritten so later reads of getIntent() see a Telegram source and no stream URL.
        if (externalDownload != null) {
            currentCastUri = null;
            currentCastMime = externalDownload.mimeType;
            currentCastTitle = externalDownload.title;
            intent.putExtra("title", currentCastTitle);
            intent.putExtra("stream_url", "");
            intent.putExtra("media_type", currentCastMime.startsWith("audio/") ? "external_telegram_audio" : "external_telegram_video");
            intent.putExtra("channel_id", externalDownload.channel);
            // The message id comes from the first part only, or is empty when there are no parts
            // or the first is null.
            intent.putExtra("message_id", !externalDownload.refs.isEmpty() && externalDownload.refs.get(0) != null ? (externalDownload.refs.get(0)).numericRef : "");
            intent.putExtra("file_id", "");
            intent.putExtra("external_telegram_download_link", true);
            putTelegramRefs(intent, externalDownload.refs);
            LorvalorSupport.appendDebugLog(this, "external_telegram_download_link", "uri=" + safeUrl(target.toString()) + " channel=" + safe(externalDownload.channel) + " parts=" + externalDownload.refs.size() + " mime=" + safe(currentCastMime) + " title=" + safeTitle(currentCastTitle), null);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "external_telegram_download_link", "channel=" + MediaDatabaseUtils.sanitizeLogText(externalDownload.channel) + " parts=" + externalDownload.refs.size() + " mime=" + MediaDatabaseUtils.sanitizeLogText(currentCastMime) + " title=" + safeTitle(currentCastTitle));
            return;
        }
        // Plain external URI: the mime falls back to the URI's guess and finally to video/mp4, and
        // media_type is chosen from the audio/ prefix.
        currentCastUri = target;
        currentCastMime = firstNonEmpty(type, mimeFromUri(target), "video/mp4");
        currentCastTitle = cleanTitle;
        intent.putExtra("title", currentCastTitle);
        intent.putExtra("stream_url", target.toString());
        intent.putExtra("media_type", currentCastMime.startsWith("audio/") ? "external_audio" : "external_video");
        LorvalorSupport.appendDebugLog(this, "external_open_intent", "uri=" + safe(target.toString()) + " mime=" + safe(currentCastMime) + " title=" + safe(currentCastTitle), null);
    }

    /**
     * In the normal player, a show timeout of 0 keeps the PlayerView controller visible until it
     * is hidden explicitly; in compatibility mode the LibVLC controls are shown and refreshed
     * instead.
     */
    final void preparePlaybackControlsForInfo() {
        if (!compatibilityModeActive && playerView != null) {
            playerView.setControllerShowTimeoutMs(0);
            playerView.showController();
            return;
        }
        if (compatibilityModeActive) {
            setVlcControlsVisible(true);
            updateVlcControls();
        }
    }

    /**
     * Picks the first usable source in a fixed order: the internal stream's local URL, then the
     * cast URI unless its scheme is lorvalor, then the Telegram refs prepared on a worker thread;
     * with none it only shows an overlay message.
     */
    private void prepareVlcUrlAndStart(long startMs) {
        String directUrl = "";
        synchronized (this) {
            if (activeInternalStreamHandle != null && !TextUtils.isEmpty(activeInternalStreamHandle.localUrl)) {
                directUrl = activeInternalStreamHandle.localUrl;
            }
        }
        if (TextUtils.isEmpty(directUrl) && currentCastUri != null && !"lorvalor".equalsIgnoreCase(currentCastUri.getScheme())) {
            directUrl = currentCastUri.toString();
        }
        if (!TextUtils.isEmpty(directUrl)) {
            startLibVlcWithUrl(directUrl, startMs, "direct_url");
            return;
        }
        if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
            // The refs are copied so the worker thread does not see later changes to
            // currentCastRefs.
            ArrayList<ChatTarget2> refs = new ArrayList<>(currentCastRefs);
            String title = safeTitle(currentCastTitle);
            String mime = firstNonEmpty(currentCastMime, mimeFromRefs(refs), "application/octet-stream");
            showOverlay("Preparo stream locale per LibVLC...");
            new Thread(new UiUpdateRunnable(PlayerActivity.this, title, mime, refs, startMs), "lorvalor-vlc-stream-prepare").start();
            return;
        }
        showOverlay("Modalita' compatibilita' non disponibile: nessuno stream apribile.");
    }

    /**
     * Maps a time target to a proportional byte offset and reports it to the stream metrics.
     * Example: 1,000,000 bytes, 100,000 ms duration, 25,000 ms target gives offset 250,000.
     */
    private void primeInternalStreamSeekForTime(long targetMs, long durationMs, String source) {
        InternalStreamHandle handle;
        PlaybackInfo metrics;
        synchronized (this) {
            handle = activeInternalStreamHandle;
            metrics = activeStreamMetrics;
        }
        // Does nothing without metrics, with a non-positive duration or with a negative target.
        if (metrics == null || durationMs <= 0 || targetMs < 0) return;
        // Takes the larger of the handle's and the metrics' sizes, so a handle reporting 0 does
        // not hide a known size.
        long totalBytes = handle == null ? metrics.getSizeBytes() : Math.max(handle.totalBytes, metrics.getSizeBytes());
        if (totalBytes <= 0) return;
        long boundedMs = Math.min(durationMs, targetMs);
        // The target is clamped to the duration and the offset to 0..totalBytes-1, so a target at
        // or past the end maps to the last byte.
        long offsetBytes = Math.max(0, Math.min(totalBytes - 1, totalBytes * boundedMs / durationMs));
        try {
            metrics.onPositionChanged(offsetBytes);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_vlc_seek_prime", "source=" + safe(source) + " targetMs=" + boundedMs + " durationMs=" + durationMs + " offsetBytes=" + offsetBytes + " totalBytes=" + totalBytes + " mode=" + safe(metrics.getTitle()));
        } catch (Exception error) {
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_vlc_seek_prime_failed", "source=" + safe(source) + " targetMs=" + boundedMs + " durationMs=" + durationMs + " totalBytes=" + totalBytes + " error=" + safe(error.getMessage()), error);
        }
    }

    /**
     * Focused state draws a translucent fill with a 3dp cyan stroke; unfocused is fully
     * transparent with a 1dp invisible stroke.
     */
    private GradientDrawable progressBackground(boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? Color.argb(150, 12, 40, 48) : Color.TRANSPARENT);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(focused ? 3 : 1), focused ? Color.rgb(35, 178, 205) : Color.TRANSPARENT);
        return background;
    }

    /**
     * Writes the refs as parallel per-part extras indexed the same way: chatRef, numericRef,
     * username, title and handle go to the channel, message, file id, name and mime lists, and
     * sizeBytes, clamped to at least 0, goes to part_sizes.
     */
    private void putTelegramRefs(Intent intent, ArrayList<ChatTarget2> refs) {
        if (intent == null || refs == null || refs.isEmpty()) return;
        ArrayList<String> channels = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        ArrayList<String> fileIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> mimes = new ArrayList<>();
        long[] sizes = new long[refs.size()];
        // A null ref still takes its slot, as empty strings and size 0, so the indices of later
        // parts stay aligned.
        for (int i = 0; i < refs.size(); i++) {
            ChatTarget2 ref = refs.get(i);
            channels.add(ref == null ? "" : ref.chatRef);
            messages.add(ref == null ? "" : ref.numericRef);
            fileIds.add(ref == null ? "" : ref.fileId);
            names.add(ref == null ? "" : ref.fileName);
            mimes.add(ref == null ? "" : ref.mimeType);
            sizes[i] = ref == null ? 0 : Math.max(0, ref.sizeBytes);
        }
        // The mtproto extras are not written here, so when read back they come from whatever the
        // intent already held.
        intent.putStringArrayListExtra("part_channels", channels);
        intent.putStringArrayListExtra("part_messages", messages);
        intent.putStringArrayListExtra("part_file_ids", fileIds);
        intent.putStringArrayListExtra("part_names", names);
        intent.putStringArrayListExtra("part_mimes", mimes);
        intent.putExtra("part_sizes", sizes);
    }

    /**
     * These static helpers forward straight to the instance methods with no checks; self must not
     * be null.
     */
    public static void invokeLoadNextEpisodeInfo(PlayerActivity self, MediaEntry next) {
        self.onNextEpisodeLoaded(next);
    }

    public static void runCommand3(PlayerActivity self) {
        self.startPlaybackIfAlive();
    }

    public static void dispatchVlcEvent(PlayerActivity self, MediaPlayer.Event event) {
        self.postVlcEvent(event);
    }

    public static void invokeRequestLibraryBotAndPlay(PlayerActivity self, ArrayList refs, String botUsername, String command, long itemId, String title) {
        self.requestLibraryBotInBackground(refs, botUsername, command, itemId, title);
    }

    /**
     * Vertical container with 12dp padding on every side except the bottom.
     */
    private LinearLayout rawDialogBody() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        body.setPadding(pad, pad, pad, 0);
        return body;
    }

    private LinearLayout.LayoutParams rawDialogFieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(12), 0, 0);
        return lp;
    }

    /**
     * A null value becomes empty text; the keyboard setup is left to TvStreamingSupport.
     */
    private EditText rawDialogInput(String value, String hint) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(value == null ? "" : value);
        input.setHint(hint);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.rgb(148, 160, 178));
        TvStreamingSupport.configureSoftKeyboard(this, input);
        return input;
    }

    private TextView rawDialogText(String text) {
        TextView view = new TextView(this);
        view.setText(text == null ? "" : text);
        view.setTextSize(15f);
        view.setTextColor(Color.rgb(230, 235, 242));
        return view;
    }

    /**
     * Rebuilds the refs from the parallel extras, taking the part count from part_channels only;
     * when it is missing the result is empty.
     */
    private ArrayList<ChatTarget2> readTelegramRefs() {
        ArrayList<String> channels = getIntent().getStringArrayListExtra("part_channels");
        ArrayList<String> messages = getIntent().getStringArrayListExtra("part_messages");
        ArrayList<String> fileIds = getIntent().getStringArrayListExtra("part_file_ids");
        ArrayList<String> names = getIntent().getStringArrayListExtra("part_names");
        ArrayList<String> mimes = getIntent().getStringArrayListExtra("part_mimes");
        ArrayList<String> mtprotoDocumentIds = getIntent().getStringArrayListExtra("part_mtproto_document_ids");
        ArrayList<String> mtprotoAccessHashes = getIntent().getStringArrayListExtra("part_mtproto_access_hashes");
        ArrayList<String> mtprotoFileReferences = getIntent().getStringArrayListExtra("part_mtproto_file_references");
        ArrayList<String> mtprotoChannelAccessHashes = getIntent().getStringArrayListExtra("part_mtproto_channel_access_hashes");
        long[] sizes = getIntent().getLongArrayExtra("part_sizes");
        int[] mtprotoDcIds = getIntent().getIntArrayExtra("part_mtproto_dc_ids");
        ArrayList<ChatTarget2> out = new ArrayList<>();
        int count = channels == null ? 0 : channels.size();
        for (int i = 0; i < count; i++) {
            ChatTarget2 ref;
            // Sizes and dc ids default to 0 when their array is missing or shorter than the
            // channel list.
            ref = new ChatTarget2(get(channels, i), get(messages, i), get(fileIds, i), get(names, i), get(mimes, i), sizes != null && i < sizes.length ? sizes[i] : 0, get(mtprotoDocumentIds, i), get(mtprotoAccessHashes, i), get(mtprotoFileReferences, i), mtprotoDcIds != null && i < mtprotoDcIds.length ? mtprotoDcIds[i] : 0, get(mtprotoChannelAccessHashes, i));
            // Refs without a destination are dropped with a warning, so the result can be shorter
            // than the extras and its indices need not match theirs.
            if (ref.hasDestination()) {
                out.add(ref);
            } else {
                Log.w("LorvalorPlayer", "Ignored empty Telegram ref index=" + i + " channel=" + safe(ref.chatRef) + " message=" + safe(ref.numericRef) + " fileId=" + safe(ref.fileId) + " file=" + safe(ref.fileName));
            }
        }
        return out;
    }

    /**
     * Reads at most max characters, where max is raised to at least 1024; for example a limit of
     * 100 still allows 1024, and a chunk crossing the limit is cut and reading stops.
     */
    private String readTextLimited(InputStream input, int maxChars) throws IOException {
        if (input == null) return "";
        StringBuilder out = new StringBuilder();
        // try-with-resources closes the reader and with it the given stream, even when the limit
        // ends reading early.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            char[] buffer = new char[8192];
            int max = Math.max(1024, maxChars);
            int read;
            while ((read = reader.read(buffer)) != -1) {
                int remaining = max - out.length();
                if (remaining <= 0) break;
                out.append(buffer, 0, Math.min(read, remaining));
                if (read > remaining) break;
            }
        }
        return out.toString();
    }

    /**
     * Stops the player and reopens the same source 2 seconds before the target, not below 0:
     * target 90,000 ms retries at 88,000, target 1,500 at 0.
     */
    private void recoverAviSeek(ArrayList<ChatTarget2> refs, String mediaUrl, String title, String mime) {
        if (player == null) return;
        aviSeekRecoveryUsed = true;
        // Without a remembered seek target the current position is used, clamped to be
        // non-negative.
        long targetMs = lastSeekTargetMs > 0 ? lastSeekTargetMs : Math.max(0, player.getCurrentPosition());
        long safeRetryMs = Math.max(0, targetMs - 2000L);
        LorvalorSupport.appendDebugLog(this, "player_avi_seek_recovery_start", playerStateLine("recover") + " targetMs=" + targetMs + " retryAtMs=" + safeRetryMs + " refs=" + (refs == null ? 0 : refs.size()) + " streamUrl=" + safeUrl(mediaUrl), null);
        showOverlay("Seek AVI instabile. Riparto da un punto sicuro...");
        try {
            // A failing stop is ignored so the reopen still happens.
            player.stop();
        } catch (Exception ignored) {
        }
        openPlaybackSourceAt(refs, mediaUrl, title, mime, "Modalita' compatibilita' AVI...", safeRetryMs);
    }

    /**
     * Treats a LibVLC end event as false and schedules a resume near the last seek target.
     * Example: duration 60,000 ms and seek target 59,500 give target 58,000, so the resume does
     * not land right on the end again.
     */
    private void recoverFalseVlcEndReached() {
        long now = System.currentTimeMillis();
        long positionMs = currentPlaybackPositionMs();
        long durationMs = currentPlaybackDurationMs();
        long targetMs = lastVlcSeekTargetMs > 0 ? lastVlcSeekTargetMs : positionMs;
        if (durationMs > 0) targetMs = Math.min(targetMs, Math.max(0, durationMs - 2000L));
        targetMs = Math.max(0, targetMs);
        LorvalorSupport.appendDebugLog(this, "player_vlc_end_reached_ignored", playerStateLine("false_end_reached") + " targetMs=" + targetMs + " lastSeekTargetMs=" + lastVlcSeekTargetMs + " sinceSeekMs=" + (lastVlcSeekWallMs <= 0 ? -1 : (now - lastVlcSeekWallMs)), null);
        MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_vlc_end_reached_ignored", "positionMs=" + positionMs + " durationMs=" + durationMs + " targetMs=" + targetMs + " sinceSeekMs=" + (lastVlcSeekWallMs <= 0 ? -1 : (now - lastVlcSeekWallMs)) + " url=" + MediaDatabaseUtils.sanitizeLogText(vlcActiveUrl), null);
        // ended is cleared and the keep-screen-on state refreshed before the debounce check, so
        // even a suppressed repeat keeps playback counted as running.
        ended = false;
        updateKeepScreenOn();
        // Reports within 1200 ms of the last handled one are logged but schedule nothing more.
        if (now - lastVlcFalseEndWallMs < 1200) return;
        lastVlcFalseEndWallMs = now;
        showOverlay("Riprendo dopo il seek...");
        // The resume task gets the clamped target and runs on the UI thread after 350 ms.
        progressHandler.postDelayed(new androidx.media3.exoplayer.audio.FalseVlcEndRecoveryTask(this, targetMs, 2), 350);
    }

    /**
     * Unlike the AVI recovery this reopens at the exact target and remembers the target and
     * wall-clock time of the attempt; seekMode is only logged.
     */
    private void recoverHeavySeek(ArrayList<ChatTarget2> refs, String mediaUrl, String title, String mime, int seekMode) {
        if (player == null) return;
        heavySeekRecoveryUsed = true;
        long targetMs = lastSeekTargetMs > 0 ? lastSeekTargetMs : Math.max(0, player.getCurrentPosition());
        lastHeavySeekRecoveryTargetMs = targetMs;
        lastHeavySeekRecoveryWallMs = System.currentTimeMillis();
        LorvalorSupport.appendDebugLog(this, "player_heavy_seek_recovery_start", playerStateLine("recover") + " seekId=" + seekMode + " targetMs=" + targetMs + " sourceBytes=" + telegramRefsSize(refs) + " streamUrl=" + safeUrl(mediaUrl), null);
        MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_heavy_seek_recovery_start", "seekId=" + seekMode + " targetMs=" + targetMs + " sourceBytes=" + telegramRefsSize(refs) + " title=" + safeTitle(title), null);
        showOverlay("Seek file grande lento. Riapro lo stream dal punto richiesto...");
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        openPlaybackSourceAt(refs, mediaUrl, title, mime, "Riprendo dal nuovo punto...", targetMs);
    }

    /**
     * Keeps only digits and '+', then shows the first three and last two characters: "+1 555 0100"
     * becomes "+15***00"; inputs of 5 characters or fewer become just "***".
     */
    private String redactPhone(String phone) {
        String raw = phone == null ? "" : phone.replaceAll("[^0-9+]", "");
        if (raw.length() <= 5) return "***";
        return raw.substring(0, Math.min(3, raw.length())) + "***" + raw.substring(Math.max(0, raw.length() - 2));
    }

    /**
     * Media shorter than 720,000 ms (12 minutes), or of unknown duration, gets no chapters;
     * markers are re-applied only when there was something to clear.
     */
    final void refreshPlayerChapters() {
        long durationMs = currentPlaybackDurationMs();
        if (durationMs == C.TIME_UNSET || durationMs < MIN_AUTO_CHAPTER_DURATION_MS) {
            if (!playerChapters.isEmpty() || playerChaptersDurationMs != 0) {
                playerChapters.clear();
                playerChaptersDurationMs = 0L;
                applyPlayerChapterMarkers();
            }
            return;
        }
        // Chapters are rebuilt only when the duration changed or the list is empty, but markers
        // are re-applied on every call.
        if (durationMs != playerChaptersDurationMs || playerChapters.isEmpty()) {
            buildAutomaticChapters(durationMs);
            LorvalorSupport.appendDebugLog(this, "player_chapters_ready", "count=" + playerChapters.size() + " durationMs=" + durationMs, null);
        }
        applyPlayerChapterMarkers();
    }

    /**
     * Joins the base facts and the live stream facts with a newline, showing just one of them when
     * the other is empty; it does nothing before the panel exists.
     */
    private void refreshPlayerFactsText() {
        TextView panel = playerFacts;
        if (panel == null) return;
        String facts = buildStreamFacts(false);
        String base = basePlayerFacts == null ? "" : basePlayerFacts;
        String out = TextUtils.isEmpty(facts) ? base : TextUtils.isEmpty(base) ? facts : base + "\n" + facts;
        panel.setText(out);
    }

    /**
     * Touches the TextView only on the main thread; from other threads the work is handed to the
     * UI thread through a PlayerCommand.
     */
    private void refreshPlayerFactsTextThreadSafe() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshPlayerFactsText();
        } else {
            runOnUiThread(new PlayerCommand(this, 17));
        }
    }

    /**
     * The view is detached before release so it does not keep a released player; player is set to
     * null, which makes the seek recoveries return early.
     */
    private void releaseExoPlayerOnly(boolean stopInternalStream) {
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        // The internal stream is stopped only on request, so a caller can keep it alive, for
        // example for LibVLC.
        if (stopInternalStream) stopActiveInternalStream();
    }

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

    private void requestLibraryBotAndPlay(MediaMeta access, ArrayList<ChatTarget2> refs, String title, String mimeType) {
        // Only one bot request per activity state; later calls are ignored until
        // botFallbackStarted is cleared.
        if (botFallbackStarted) {
            return;
        }
        if (access == null) {
            access = MediaMeta.EMPTY;
        }
        String botUsername = cleanBotUsername(access.botUsername);
        if (TextUtils.isEmpty(botUsername)) {
            showOverlay("Bot Librerie non configurato per questa sorgente.");
            return;
        }
        long resolvedItemId = access.sourceItemId;
        // A missing or non-positive itemId falls back to mediaId, and a negative mediaId becomes
        // 0, which yields no fallback command.
        long itemId = resolvedItemId <= 0L ? Math.max(0L, mediaId) : resolvedItemId;
        String fallbackCommand = itemId > 0L ? "/file tditem:" + itemId : "";
        // The command stored in the access wins. Without one, itemId 42 yields "/file tditem:42",
        // and itemId 0 yields an empty command and the error overlay.
        String command = firstNonEmpty(access.botCommand, fallbackCommand);
        if (TextUtils.isEmpty(command)) {
            showOverlay("Non riesco a costruire il comando per il Bot Librerie.\nAggiorna il DB media con associazioni libreria/bot.");
            return;
        }
        botFallbackStarted = true;
        showOverlay("Registro accesso al Bot Librerie...");
        // The request runs on a named worker thread, so PlayerTask3 must post UI work back itself.
        new Thread(new PlayerTask3(this, refs, botUsername, command, itemId, title), "lorvalor-library-bot-request").start();
    }

    private void requestRawMtprotoCode(String phoneNumber, Runnable onCodeSent, Runnable onFailure) {
        // Set before the worker starts; nothing in this method clears it, so the task callbacks
        // own that.
        rawMtprotoLoginInProgress = true;
        showOverlay("Invio codice MTProto...");
        new Thread(new PlayerTask(onFailure, onCodeSent, phoneNumber, this), "lorvalor-player-raw-login-code").start();
    }

    // Sends the user back to the Telegram login when the error looks like a lost or incomplete session.
    final boolean requestTelegramLoginRecovery(String title, Throwable error, boolean requireReady, ArrayList<ChatTarget2> refs) {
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
            boolean notReady = requireReady && !AppSession.INSTANCE.ready;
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

    private double requiredStreamMBps(PlaybackInfo stream, long durationMs) {
        long totalBytes;
        if (stream == null) {
            totalBytes = telegramRefsSize(currentCastRefs);
        } else {
            totalBytes = stream.getSizeBytes();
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

    private ResolvedPlaybackSource resolveEmbyTelegramSource(EmbyTelegramSourceInfo source, String title, String mimeType) throws IOException, JSONException {
        if (source == null) {
            return null;
        }
        ArrayList<String> endpoints = new ArrayList<>();
        String encodedItemId = Uri.encode(source.subtitle);
        String apiKey = source.artworkUrl;
        String encodedApiKey = Uri.encode(apiKey);
        String baseUrl = source.title;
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
            return new ResolvedPlaybackSource(candidateUri, resolvedTitle, resolvedMime);
        }
        // Null means no endpoint produced a usable Telegram link.
        return null;
    }

    final MediaMeta resolveLibraryBotAccess(ArrayList<ChatTarget2> refs) {
        LibraryRepository repository = this.repository;
        if (repository == null) {
            return MediaMeta.EMPTY;
        }
        try {
            MediaMeta access;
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
                return MediaMeta.EMPTY;
            }
            String command = access.botCommand;
            String botUsername = access.botUsername;
            String accessSource = access.matchSource;
            long libraryId = access.libraryId;
            long itemId = access.sourceItemId;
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
            return MediaMeta.EMPTY;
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

    final boolean retryHeavyMkvIntroAfterError(ArrayList<ChatTarget2> refs, String source, String title, String resumeKey, PlaybackException e) {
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
        // The retry PlayerTask3 runs 650 ms later on the main handler with the 90,000 ms target,
        // which releasePlayer does not remove from progressHandler.
        progressHandler.postDelayed(new PlayerTask3(this, refs, source, title, resumeKey, targetMs), 650L);
        return true;
    }

    /**
     * Returns true only when a retry was posted. Transient source errors get up to three attempts,
     * delayed 1500, 3000 and 4500 ms; any other error gets a single attempt after 900 ms, guarded
     * by retriedAfterError. Nothing is retried without a player or without either Telegram refs or
     * a stream URL.
     */
    final boolean retryPlaybackAfterError(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType,
            PlaybackException error) {
        ExoPlayer player = this.player;
        if (player == null) {
            return false;
        }
        // && binds tighter than ||, so this reads as "non-empty refs, or a non-empty stream URL".
        if (refs != null && !refs.isEmpty() || !TextUtils.isEmpty(streamUrl)) {
            boolean transientSourceError = isTransientSourcePlaybackError(error);
            long retryDelayMs;
            int retryAttempt;
            if (transientSourceError) {
                int retryCount = this.transientSourceErrorRetryCount;
                if (retryCount >= TRANSIENT_SOURCE_ERROR_MAX_RETRIES) {
                    MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER", "player_transient_source_retry_exhausted",
                            new StringBuilder("retries=").append(this.transientSourceErrorRetryCount)
                            .append(" maxRetries=").append(TRANSIENT_SOURCE_ERROR_MAX_RETRIES).append(" error=").append(safe(error != null ? error.getMessage() : ""))
                            .append(" cause=").append(safe(throwableChainText(error))).toString(), error);
                    return false;
                }
                retryAttempt = retryCount + 1;
                this.transientSourceErrorRetryCount = retryAttempt;
                // Delay grows linearly with the attempt: attempt 2 waits 2 × 1500 = 3000 ms.
                retryDelayMs = retryAttempt * TRANSIENT_SOURCE_ERROR_RETRY_BASE_DELAY_MS;
                lastTransientSourceErrorRetryMs = System.currentTimeMillis();
            } else {
                if (retriedAfterError) {
                    return false;
                }
                retriedAfterError = true;
                retryDelayMs = 900L;
                retryAttempt = 1;
            }
            // The retry always starts with the direct Telegram data-source flag cleared.
            if (currentPlaybackUsesDirectTelegramDataSource) {
                currentPlaybackUsesDirectTelegramDataSource = false;
            }
            // Position is captured now, before the delay, so the retry resumes where the error hit
            // and not where the player drifted; negative values become 0.
            long retryPositionMs = Math.max(0L, this.player.getCurrentPosition());
            LorvalorSupport.appendDebugLog(this, "player_retry_scheduled",
                    new StringBuilder().append(playerStateLine(safe(error == null ? "" : error.getMessage())))
                    .append(" retryPositionMs=").append(retryPositionMs).append(" telegramRefs=")
                    .append(refs != null ? refs.size() : 0).append(" directDataSourceRetry=true transientSource=")
                    .append(transientSourceError).append(" retryAttempt=").append(retryAttempt).append(" retryDelayMs=")
                    .append(retryDelayMs).append(" streamUrl=").append(safeUrl(streamUrl)).toString(), null);
            MediaDatabaseUtils.logWarnAndReport(this, "LORVALOR_PLAYER",
                    transientSourceError ? "player_transient_source_retry_scheduled" : "player_retry_scheduled",
                    new StringBuilder("positionMs=").append(retryPositionMs).append(" transientSource=")
                    .append(transientSourceError).append(" retryAttempt=").append(retryAttempt).append(" retryDelayMs=")
                    .append(retryDelayMs).append(" code=").append(safe(error == null ? "" : error.getErrorCodeName()))
                    .append(" cause=").append(safe(throwableChainText(error))).toString(), error);
            showOverlay(transientSourceError ? "Stream locale lento. Rigenero cache e ritento..."
                    : "Stream interrotto. Ritento dalla posizione corrente...");
            // Copied into a final local so the lambda can capture it.
            final int attempt = retryAttempt;
            progressHandler.postDelayed(() -> retryPlaybackAfterError(refs, streamUrl, title, mimeType,
                    retryPositionMs, transientSourceError, attempt), retryDelayMs);
            return true;
        }
        return false;
    }

    /**
     * Acts only on ACTION_UP in ExoPlayer mode, and only when the tap missed both the overlay and
     * the panel. If the info panel is open, the tap only closes it and returns before the
     * controller bar is restored.
     */
    private void revealExoControllerFromActivityTouch(MotionEvent event, boolean overlayTouched, boolean panelTouched) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_UP && !compatibilityModeActive) {
            View playerView = this.playerView;
            if (playerView != null && playerView.getVisibility() == View.VISIBLE && !overlayTouched && !panelTouched) {
                if (isPlayerInfoPanelVisible()) {
                    hidePlayerInfoPanel(true, "touch_video_restore_controls");
                    return;
                }
                restoreExoControllerBarFromTouch();
            }
        }
    }

    /**
     * Reads the first 12 bytes of the URI to detect an AVI RIFF header. An empty or unparsable URI
     * gives PlaybackWindow.EMPTY; a stream that cannot be opened or a read error keeps the local length
     * but reports no AVI and a RIFF length of 0.
     */
    private PlaybackWindow riffInfo(String uriText) {
        if (TextUtils.isEmpty(uriText)) {
            return PlaybackWindow.EMPTY;
        }
        Uri uri;
        try {
            uri = Uri.parse(uriText);
        } catch (Exception e) {
            return PlaybackWindow.EMPTY;
        }
        long localLength = localUriLength(uri);
        try (InputStream stream = openUriForProbe(uri)) {
            if (stream == null) {
                return new PlaybackWindow(false, localLength, 0L);
            }
            // RIFF header: "RIFF", little-endian chunk size, form type "AVI "
            byte[] header = new byte[12];
            int filled = 0;
            // read may return fewer bytes than asked, so it loops until 12 bytes arrive or the
            // stream ends.
            while (filled < 12) {
                int read = stream.read(header, filled, 12 - filled);
                if (read < 0) {
                    break;
                }
                filled += read;
            }
            boolean avi = filled >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                    && header[8] == 'A' && header[9] == 'V' && header[10] == 'I' && header[11] == ' ';
            // The RIFF size excludes the 8-byte tag and size field, so the total file length is
            // size + 8: a chunk size of 1000 gives 1008. It is reported only when the header is
            // AVI.
            long riffChunkSize = filled >= 8 ? littleEndianUInt(header, 4) : 0L;
            return new PlaybackWindow(avi, localLength, avi ? riffChunkSize + 8L : 0L);
        } catch (Exception e) {
            return new PlaybackWindow(false, localLength, 0L);
        }
    }

    /**
     * Does nothing when no Telegram refs are loaded. The refs are copied so the background thread
     * works on a snapshot while the field can still change, and the worker gets the application
     * context.
     */
    private void runStreamingBenchmark(AlertDialog dialog) {
        ArrayList<ChatTarget2> currentCastRefs = this.currentCastRefs;
        if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
            showOverlay("Benchmark streaming in corso...");
            ArrayList<ChatTarget2> refs = new ArrayList<>(this.currentCastRefs);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_STREAM", "stream_benchmark_requested",
                    "title=" + safeTitle(currentCastTitle) + " parts=" + refs.size() + " mime=" + safe(currentCastMime));
            PlayerCallback callback = new PlayerCallback(this, dialog, 18, false);
            Context applicationContext = getApplicationContext();
            new Thread(new UiTaskRunnable(applicationContext, refs, callback), "lorvalor-streaming-benchmark").start();
        }
    }

    /**
     * Substitutes "-" for null or empty text so log fields never come out blank.
     */
    final String safe(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    /**
     * Returns "" when the URI is null or the resolver throws; otherwise it returns whatever
     * getType gives.
     */
    private String safeContentType(Uri uri) {
        String contentType = "";
        if (uri != null) {
            try {
                contentType = getContentResolver().getType(uri);
            } catch (Exception e) {
                // content type stays empty when the provider cannot answer
            }
        }
        return contentType;
    }

    private String safeFileId(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            return "-";
        }
        // Ids longer than 10 characters keep only their first 6: a 12-character id logs as its
        // first six plus "...". Ids of 10 or fewer are shown whole.
        return fileId.length() > 10 ? fileId.substring(0, 6) + "..." : fileId;
    }

    /**
     * Gives "-" when there is no intent, no extras, no such key, or a null value; any other value
     * is passed through String.valueOf.
     */
    private String safeIntentExtra(String key) {
        Bundle extras;
        if (getIntent() == null) {
            extras = null;
        } else {
            extras = getIntent().getExtras();
        }
        String value = "-";
        if (extras != null && extras.containsKey(key)) {
            Object extra = extras.get(key);
            if (extra != null) {
                value = String.valueOf(extra);
            }
        }
        return value;
    }

    private String safeTitle(String title) {
        return TextUtils.isEmpty(title) ? "questo media" : title;
    }

    /**
     * Keeps only the scheme and host and replaces the path and query with "/...", so tokens in the
     * path or query stay out of logs. A missing host prints as "unknown".
     */
    private String safeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "-";
        }
        Uri uri = Uri.parse(url);
        String host;
        if (uri == null) {
            host = "";
        } else {
            host = uri.getHost();
        }
        return uri.getScheme() + "://" + (TextUtils.isEmpty(host) ? "unknown" : host) + "/...";
    }

    /**
     * Records the media id and cleaned bot username in the settings preferences; apply() writes
     * asynchronously and any failure is ignored.
     */
    private void savePendingLibraryBotGate(String botUsername) {
        try {
            getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putLong("pending_library_bot_media_id", mediaId)
                    .putString("pending_library_bot_username", cleanBotUsername(botUsername)).apply();
        } catch (Exception e) {
            // best effort
        }
    }

    /**
     * Saves only with a repository, an active engine and a positive media id. Non-forced saves are
     * skipped in the first 5 seconds.
     */
    final void saveProgress(boolean force) {
        if (repository != null && isPlaybackEngineActive() && mediaId > 0L) {
            long positionMs = Math.max(0L, currentPlaybackPositionMs());
            long durationMs = Math.max(0L, currentPlaybackDurationMs());
            if (!force && positionMs < 5000L) {
                return;
            }
            // When the duration is unknown (≤ 0) and the intent carried a resume position, that
            // position is saved as the duration: a duration of 0 with a resume of 120000 saves
            // 120000.
            long savedDurationMs = durationMs <= 0L && getIntent().hasExtra("resume_position_ms")
                    ? Math.max(durationMs, getIntent().getLongExtra("resume_position_ms", 0L)) : durationMs;
            try {
                repository.savePlaybackProgress(mediaId, positionMs, savedDurationMs, force);
            } catch (Exception e) {
                Log.w("LorvalorPlayer", "Progress save failed", e);
            }
        }
    }

    /**
     * Only in AVI mode, with a player, after a seek, and no more than 35 s after it. Any pending
     * recovery is cancelled first, so only one is ever queued.
     */
    final void scheduleAviSeekRecovery(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType) {
        if (aviCompatibilityMode && player != null && lastSeekWallMs > 0L) {
            if (System.currentTimeMillis() - lastSeekWallMs > AVI_SEEK_RECENT_WINDOW_MS) {
                return;
            }
            cancelAviSeekRecovery("reschedule");
            long delayMs;
            if (aviSeekRecoveryUsed) {
                delayMs = AVI_SEEK_FAILURE_NOTICE_DELAY_MS;
            } else {
                delayMs = AVI_SEEK_RECOVERY_DELAY_MS;
            }
            UiActionTask task = new UiActionTask(this, streamUrl, title, refs, mimeType, 15);
            aviSeekRecoveryRunnable = task;
            progressHandler.postDelayed(task, delayMs);
            LorvalorSupport.appendDebugLog(this, "player_avi_seek_recovery_scheduled",
                    playerStateLine("delayMs=" + delayMs) + " lastSeekTargetMs=" + lastSeekTargetMs + " alreadyRecovered="
                    + aviSeekRecoveryUsed, null);
        }
    }

    /**
     * Schedules nothing: for heavy Telegram sources outside AVI mode it only reports and logs that
     * recovery is disabled, together with the seek id, target and source size.
     */
    final void scheduleHeavySeekRecovery(ArrayList<ChatTarget2> refs, String streamUrl, String title, String mimeType) {
        if (!aviCompatibilityMode && player != null && lastSeekWallMs > 0L && isHeavyTelegramSource(refs)) {
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "player_heavy_seek_recovery_disabled",
                    "reason=exo_seek_forced_for_large_files seekId=" + activeSeekLogId + " targetMs=" + lastSeekTargetMs
                    + " sourceBytes=" + telegramRefsSize(refs) + " backend=" + safe(currentBackendReason));
            LorvalorSupport.appendDebugLog(this, "player_heavy_seek_recovery_disabled",
                    playerStateLine("exo_seek_forced_for_large_files") + " seekId=" + activeSeekLogId + " targetMs="
                    + lastSeekTargetMs, null);
        }
    }

    private void schedulePostPlaybackStorageCleanup() {
        if (postPlaybackCleanupRunning) {
            return;
        }
        // The flag is set before the thread starts, so a second call made before the worker begins
        // still returns early.
        postPlaybackCleanupRunning = true;
        Context applicationContext = getApplicationContext();
        new Thread(new ActivityState(this, applicationContext, 20), "lorvalor-player-storage-cleanup").start();
    }

    /**
     * Debounces commits: each call cancels the pending commit and posts a new one 220 ms later, so
     * a burst of key presses commits once, 220 ms after the last press. Nothing happens unless a
     * preview is active.
     */
    private void scheduleRemoteSeekPreviewCommit(String source) {
        if (!remoteSeekPreviewActive) {
            return;
        }
        Runnable remoteSeekCommitRunnable = this.remoteSeekCommitRunnable;
        if (remoteSeekCommitRunnable != null) {
            progressHandler.removeCallbacks(remoteSeekCommitRunnable);
        }
        // The commit source is taken by firstNonEmpty from the argument, the stored preview source
        // and "activity_dpad".
        String commitSource = firstNonEmpty(source, remoteSeekPreviewSource, "activity_dpad");
        PlayerTask2 commit = new PlayerTask2(1, commitSource, this);
        this.remoteSeekCommitRunnable = commit;
        progressHandler.postDelayed(commit, REMOTE_SEEK_COMMIT_DELAY_MS);
    }

    /**
     * Checks the VLC position 1.8 s after the seek, comparing it with the target and the position
     * from before the seek.
     */
    private void scheduleVlcSeekVerification(long positionBeforeMs, long targetMs, long durationMs, String source) {
        progressHandler.postDelayed(() -> verifyVlcSeekPosition(targetMs, positionBeforeMs, durationMs, source), 1800L);
    }

    /**
     * Takes no action while no engine is active or while the source is being debounced. Only
     * accepted commands refresh lastRemoteSeekCommandWallMs, so the 650 ms window counts from the
     * last seek that actually ran.
     */
    private void seekByConfiguredStep(int direction, String source) {
        if (!isPlaybackEngineActive()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (shouldDebounceRemoteSeek(source, now)) {
            LorvalorSupport.appendDebugLog(this, "player_dpad_seek_skipped",
                    playerStateLine(source) + " direction=" + direction + " debounceMs=650", null);
            return;
        }
        lastRemoteSeekCommandWallMs = now;
        long durationMs = currentPlaybackDurationMs();
        long fromMs = Math.max(0L, currentPlaybackPositionMs());
        // Example: with a step of 15 s going back from 10000 ms, 10000 − 15000 = −5000, which is
        // clamped to 0.
        long targetMs = Math.max(0L, Math.max(5, seekStepSeconds) * 1000L * (direction < 0 ? -1L : 1L) + fromMs);
        // Clamped only when the duration is known: going forward from 3590000 with a duration of
        // 3600000 lands at 3600000, not 3605000.
        if (durationMs > 0L && durationMs != C.TIME_UNSET) {
            targetMs = Math.min(durationMs, targetMs);
        }
        if (aviCompatibilityMode) {
            targetMs = approximateAviSeekTarget(targetMs);
        }
        // The VLC path records the seek inside seekVlcTo; the ExoPlayer path records it here
        // before calling seekTo.
        if (compatibilityModeActive) {
            seekVlcTo(targetMs, source);
        } else if (player != null) {
            noteSeekRequested(targetMs, source);
            player.seekTo(targetMs);
        }
        PlayerView playerView = this.playerView;
        if (playerView != null && !compatibilityModeActive) {
            playerView.showController();
        } else if (compatibilityModeActive) {
            showVlcControlsTemporarily();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(playerStateLine(source));
        builder.append(" direction=");
        builder.append(direction);
        builder.append(" stepSeconds=");
        builder.append(seekStepSeconds);
        builder.append(" fromMs=");
        builder.append(fromMs);
        builder.append(" toMs=");
        builder.append(targetMs);
        builder.append(" avi=");
        LorvalorSupport.appendDebugLog(this, "player_dpad_seek", builder.append(aviCompatibilityMode).toString(), null);
    }

    /**
     * Uses the ExoPlayer duration only and formats with Locale.US so the decimal mark is '.':
     * 30000 of 120000 gives "25.00". It returns "-" when the duration is unknown.
     */
    private String seekTargetPercent(long targetMs) {
        Player player = this.player;
        long durationMs;
        if (player == null) {
            durationMs = C.TIME_UNSET;
        } else {
            durationMs = player.getDuration();
        }
        if (durationMs > 0L && durationMs != C.TIME_UNSET) {
            return String.format(Locale.US, "%.2f", Double.valueOf(targetMs * 100.0 / durationMs));
        }
        return "-";
    }

    /**
     * Clamps the chapter start to the duration before seeking. If the VLC seek throws, an error
     * overlay is shown and the chapter overlay is skipped.
     */
    private void seekToChapter(ValueLabel chapter) {
        if (chapter != null && isPlaybackEngineActive()) {
            long durationMs = currentPlaybackDurationMs();
            long targetMs = clampSeekTarget(chapter.offsetMs, durationMs);
            MediaPlayer vlcPlayer;
            if (compatibilityModeActive && (vlcPlayer = this.vlcPlayer) != null) {
                try {
                    vlcPlayer.setTime(targetMs);
                    showVlcControlsTemporarily();
                } catch (Exception e) {
                    showOverlay("Seek capitolo non riuscito:\n" + safe(e.getMessage()));
                    return;
                }
            } else {
                Player player = this.player;
                if (player != null) {
                    player.seekTo(targetMs);
                    PlayerView playerView = this.playerView;
                    if (playerView != null) {
                        playerView.showController();
                    }
                }
            }
            showOverlay(chapter.label + "  \u00b7  " + formatClock(targetMs));
        }
    }

    /**
     * Clamps the target to 0 and the known duration, clears ended, and records the wall time and
     * target of this seek.
     */
    final void seekVlcTo(long requestedMs, String source) {
        if (vlcPlayer == null) {
            return;
        }
        long targetMs = Math.max(0L, requestedMs);
        long durationMs = currentPlaybackDurationMs();
        if (durationMs > 0L) {
            targetMs = Math.min(durationMs, targetMs);
        }
        ended = false;
        lastVlcSeekWallMs = System.currentTimeMillis();
        lastVlcSeekTargetMs = targetMs;
        noteSeekRequested(targetMs, source);
        // Position is read before the seek so the later check can tell whether playback actually
        // moved.
        long positionBeforeMs = Math.max(0L, currentPlaybackPositionMs());
        // The internal stream is primed for the target time before VLC is asked to seek.
        primeInternalStreamSeekForTime(targetMs, durationMs, source);
        try {
            // In LibVLC the second argument asks for a fast seek. The verification is scheduled
            // only if this call does not throw, and the controls are updated either way.
            vlcPlayer.setTime(targetMs, true);
            LorvalorSupport.appendDebugLog(this, "player_vlc_seek",
                    "source=" + source + " targetMs=" + targetMs + " durationMs=" + durationMs + " url="
                    + safeUrl(vlcActiveUrl), null);
            scheduleVlcSeekVerification(positionBeforeMs, targetMs, durationMs, source);
        } catch (Exception e) {
            LorvalorSupport.appendDebugLog(this, "player_vlc_seek_failed",
                    "source=" + source + " targetMs=" + targetMs + " error=" + safe(e.getMessage()), e);
        }
        updateVlcControls();
    }

    /**
     * Format.bitrate is in bits per second, so 8000000 gives 8.0 Mbps. The fallback is in
     * megabytes per second, and ×8 turns 1.5 MB/s into 12.0.
     */
    private double selectedBitrateMbps(Format format, double fallbackMegabytesPerSecond) {
        if (format != null) {
            int bitrate = format.bitrate;
            if (bitrate > 0) {
                return bitrate / 1E06;
            }
        }
        return fallbackMegabytesPerSecond * 8.0;
    }

    /**
     * Returns the first selected track of the given type across all groups, or null when there is
     * no player or no track is selected.
     */
    private Format selectedTrackFormat(int trackType) {
        Player player = this.player;
        if (player == null) {
            return null;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    /**
     * Looks up the ExoPlayer bottom bar lazily and caches it. With the info panel showing, only
     * the active engine's bar is hidden; the other stays visible.
     */
    final void setPlaybackControlBarsForInfo(boolean infoVisible) {
        if (this.exoBottomBar == null) {
            View playerView = this.playerView;
            if (playerView != null) {
                this.exoBottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            }
        }
        View exoBottomBar = this.exoBottomBar;
        if (exoBottomBar != null) {
            applyHandheldControllerLayoutForOrientation();
            this.exoBottomBar.setVisibility(infoVisible && !compatibilityModeActive ? View.GONE : View.VISIBLE);
        }
        View vlcBottomBar = this.vlcBottomBar;
        if (vlcBottomBar != null) {
            vlcBottomBar.setVisibility(infoVisible && compatibilityModeActive ? View.GONE : View.VISIBLE);
        }
    }

    final void setVlcControlsVisible(boolean vlcControlsVisible) {
        this.vlcControlsVisible = vlcControlsVisible;
        View vlcControls = this.vlcControls;
        if (vlcControls != null) {
            vlcControls.setVisibility(vlcControlsVisible ? View.VISIBLE : View.GONE);
        }
        // Hiding also cancels and clears the pending auto-hide task, so it cannot fire later.
        if (!vlcControlsVisible) {
            Runnable hideVlcControlsRunnable = this.hideVlcControlsRunnable;
            if (hideVlcControlsRunnable != null) {
                progressHandler.removeCallbacks(hideVlcControlsRunnable);
                this.hideVlcControlsRunnable = null;
            }
        }
    }

    /**
     * Newlines become spaces and null or empty text becomes "-". Text over the limit keeps
     * maxChars − 1 characters plus "...": with a limit of 10, 15 characters shrink to 9 plus
     * "...".
     */
    private String shortLine(String text, int maxChars) {
        String line = safe(text).replace('\n', ' ').trim();
        if (line.length() <= maxChars) {
            return line;
        }
        return line.substring(0, Math.max(0, maxChars - 1)) + "...";
    }

    /**
     * TDLIB is checked first and wins; MTPROTO or RAW maps to "Raw MTProto"; any other value
     * passes through, with "-" shown as "stream".
     */
    private String shortStreamMode(String mode) {
        String value = safe(mode);
        if (value.contains("TDLIB")) {
            return "TDLib";
        }
        if (!value.contains("MTPROTO") && !value.contains("RAW")) {
            return TextUtils.isEmpty(value) || "-".equals(value) ? "stream" : value;
        }
        return "Raw MTProto";
    }

    /**
     * Only D-pad, progress-bar and VLC-button seeks are debounced. With the last accepted command
     * at 1000 ms, a press at 1500 ms (500 < 650) is skipped.
     */
    private boolean shouldDebounceRemoteSeek(String source, long nowMs) {
        if (!"activity_dpad".equals(source) && !"progress_bar".equals(source) && !"vlc_button".equals(source)) {
            return false;
        }
        long lastRemoteSeekCommandWallMs = this.lastRemoteSeekCommandWallMs;
        return lastRemoteSeekCommandWallMs > 0L && nowMs - lastRemoteSeekCommandWallMs < REMOTE_SEEK_DEBOUNCE_MS;
    }

    private boolean shouldDeferExoStartForTelegramCore(ArrayList<ChatTarget2> refs, long sourceBytes, String mimeType) {
        // 40 GiB and above always waits for the Telegram core
        if (sourceBytes >= EXTREME_STREAM_BYTES) {
            return true;
        }
        // Below that size, the start also waits when a multi-part source is Matroska, judged by
        // the given MIME type or else the current cast MIME.
        return refs != null && refs.size() > 1 && isMatroskaValue(firstNonEmpty(mimeType, currentCastMime));
    }

    /**
     * Applies only to Matroska, judged by MIME, title or container, and only when mode is 2. Cue
     * seeking is then disabled if there are warnings or the source counts as large.
     */
    private boolean shouldDisableMatroskaCueSeeking(StreamDescriptor info) {
        if (info == null) {
            return false;
        }
        boolean modeTwo = info.backend == 2;
        // "Large" means a file size of at least 20000000000 bytes or a quality score of at least
        // 70: a 25000000000-byte file with a score of 40 counts as large.
        boolean largeSource = !(info.totalBytes < HEAVY_DIRECT_TELEGRAM_BYTES && info.requiredMbps < HIGH_BITRATE_MBPS);
        if (!isMatroskaValue(currentCastMime) && !isMatroskaValue(currentCastTitle) && !isMatroskaValue(info.title)
                || !modeTwo) {
            return false;
        }
        return info.tdlibUnsafeParts > 0 || largeSource;
    }

    /**
     * True only when background audio is enabled, the ExoPlayer exists, playback has not ended, the
     * activity is not finishing, and mediaType equals "track" ignoring case. The default empty
     * mediaType gives false, and LibVLC playback never qualifies because only player is checked.
     */
    private boolean shouldKeepAudioInBackground() {
      if (!backgroundAudioEnabled) {
        return false;
      }
      if (player == null || ended || isFinishing()) {
        return false;
      }
      return "track".equalsIgnoreCase(mediaType);
    }

    /**
     * labels and actions must be built in step so each label's position matches its action's
     * position; every caller appends them in pairs.
     */
    private void showChoiceDialog(
      String title,
      ArrayList<String> labels,
      ArrayList<Runnable> actions
    ) {
      new AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(labels.toArray(new String[0]), new DialogItemHandler(actions, 1))
        .show();
    }

    /**
     * Does nothing unless an engine is active. In LibVLC mode it shows position, duration and source
     * URL; otherwise it writes one line per track in every Media3 track group. A group of two audio
     * formats gives two "Audio: ..." lines.
     */
    private void showInfoDialog() {
      if (!isPlaybackEngineActive()) {
        return;
      }
      StringBuilder info = new StringBuilder();
      String streamFacts = buildStreamFacts(true);
      if (!TextUtils.isEmpty(streamFacts)) {
        info.append("Streaming:\n").append(streamFacts).append("\n\n");
      }
      if (compatibilityModeActive) {
        info.append("Player: LibVLC interno\n");
        info.append("Posizione: ").append(formatClock(currentPlaybackPositionMs())).append(" / ").append(formatClock(currentPlaybackDurationMs())).append("\n");
        info.append("Sorgente: ").append(safeUrl(vlcActiveUrl)).append('\n');
      } else if (player != null) {
        ListIterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().listIterator(0);
        while (groups.hasNext()) {
          Tracks.Group group = groups.next();
          // Any type other than audio, text and video falls back to Traccia.
          String kindLabel =
            group.getType() == C.TRACK_TYPE_AUDIO ? "Audio" :
              group.getType() == C.TRACK_TYPE_TEXT ? "Sottotitoli" :
                group.getType() == C.TRACK_TYPE_VIDEO ? "Video" : "Traccia";
          for (int i = 0; i < group.length; i++) {
            info.append(kindLabel).append(": ").append(formatLabel(group.getTrackFormat(i), group.getType())).append('\n');
          }
        }
      }
      AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
        .setTitle("Qualit\u00e0 / Info")
        .setMessage(info.length() == 0 ? "Nessuna informazione traccia disponibile." : info.toString());
      // A null label leaves AlertDialog without a neutral button, so Benchmark appears only when
      // Telegram refs exist. DialogShowListener is attached after creation and receives the dialog
      // itself.
      String neutralLabel = (currentCastRefs == null || currentCastRefs.isEmpty())
        ? null
        : "Benchmark";
      Dialog dialog = infoBuilder
        .setNeutralButton(neutralLabel, null)
        .setPositiveButton("OK", null)
        .create();
      dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));
      dialog.show();
    }

    final void showLibraryBotRequiredDialog(
      MediaMeta resolvedMeta,
      final ArrayList<ChatTarget2> refs,
      final String castTitle,
      final String castMime,
      List<Long> missingChecked,
      PlaybackException error
    ) {
      // A null meta becomes MediaMeta.EMPTY, so the bot name is read from meta.title without a null
      // check. An empty cleaned name ends with an overlay. A bot already accepted on this device
      // skips the dialog and requests the stream at once.
      MediaMeta meta = resolvedMeta == null ? MediaMeta.EMPTY : resolvedMeta;
      final String bot = cleanBotUsername(meta.botUsername);
      if (TextUtils.isEmpty(bot)) {
        showOverlay("Stream diretto non disponibile e Bot Librerie non configurato.");
        return;
      }
      if (isLibraryBotAccepted(bot)) {
        showOverlay("Uso il Bot Librerie @" + bot + " per lo stream...");
        requestLibraryBotAndPlay(meta, refs, castTitle, castMime);
        return;
      }
      if(libraryBotDialog != null && libraryBotDialog.isShowing()) return;
  
      // The pending gate is saved before the dialog is shown, so it is recorded even if the user
      // leaves without answering.
      savePendingLibraryBotGate(bot);
      String message = "Per fare stream accedi al bot @" + bot + ".";
      showOverlay(message);
      // The log reuses meta fields under other labels: originalTitle as command, startMs as
      // resolvedItem and durationMs as library. A null missingChecked or error is logged as 0 or
      // empty.
      LorvalorSupport.appendDebugLog(
        this,
        "player_library_bot_required",
        "mediaId=" + mediaId + " bot=@" + bot + " command=" + safe(meta.botCommand) + " resolvedItem=" + meta.sourceItemId + " library=" + meta.libraryId + " missingCount=" + (missingChecked == null ? 0 : missingChecked.size()) + " error=" + safe(error == null ? "" : error.getMessage()),
        null
      );
      try {
        final MediaMeta finalMeta = meta;
        libraryBotDialog = new AlertDialog.Builder(this)
          .setTitle("Bot Librerie richiesto")
          .setMessage("Per fare stream accedi al bot @" + bot + ".\n\nPremi OK per registrarti e ricevere i file in chat privata. Da questo dispositivo non ti verra' piu' richiesto per questo bot.")
          .setPositiveButton("OK", (dialog, which) -> acceptLibraryBotAndRequest(
            bot, finalMeta, refs, castTitle, castMime, dialog, which))
          .setNegativeButton("Chiudi app", new DialogClickListener2(this, 0))
          .create();
        libraryBotDialog.setOnDismissListener(new DismissListener(this, 3));
        libraryBotDialog.setOnCancelListener(new CancelDispatcher(this, 0));
        libraryBotDialog.show();
      } catch (Exception error4) {
        // Clearing the reference keeps the isShowing guard from blocking a later attempt, and the
        // overlay tells the user to reopen the content instead.
        libraryBotDialog = null;
        LorvalorSupport.appendDebugLog(this, "player_library_bot_dialog_failed", safe(error4.getMessage()), error4);
        showOverlay("Per fare stream accedi al bot @" + bot + ".\nRiapri il contenuto e conferma la registrazione.");
      }
    }

    /**
     * nextPanel wins when present; nextOverlay is used only when nextPanel is null, and with neither
     * nothing happens.
     */
    final void showNextPanel() {
      if (nextPanel != null) {
        nextPanel.setVisibility(View.VISIBLE);
      } else if (nextOverlay != null) {
        nextOverlay.setVisibility(View.VISIBLE);
      }
    }

    /**
     * overlay is used without a null check, so this must only run after the views are set up.
     * bringToFront keeps the text above the video surface, and every message is also written to the
     * debug log with the player state.
     */
    final void showOverlay(String text) {
      overlay.setText(text);
      overlay.setVisibility(View.VISIBLE);
      overlay.bringToFront();
      LorvalorSupport.appendDebugLog(this, "player_overlay", playerStateLine(safe(text)), null);
    }

    private void showPlaybackFailureDialog(
      PlaybackException error,
      final ArrayList<ChatTarget2> refs,
      final String castTitle,
      final String castMime,
      final String castUrl
    ) {
      String message = userFacingPlaybackError(error);
      AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Errore riproduzione")
        .setMessage(message)
        .setPositiveButton("Riprova", new InputDialogListener(this, refs, castTitle, castMime, castUrl))
        .setNegativeButton("Torna indietro", new DialogClickListener2(this, 1))
        .create();
      dialog.setOnShowListener(new DialogShowListener3(dialog, 1));
      dialog.show();
    }

    private void showPlayerChoiceDialog(
      final ArrayList<ChatTarget2> refs,
      final String castTitle,
      final String castMime
    ) {
      Dialog playerChoiceDialog = new AlertDialog.Builder(this)
        .setTitle("Player")
        .setMessage("Come vuoi aprire questo contenuto?")
        .setPositiveButton("Player interno", new DialogClickListener2(this, 2))
        .setNeutralButton("Compatibilita'", new DialogClickListener2(this, 3))
        .setNegativeButton("Indietro", new DialogClickListener2(this, 4))
        .create();
      // Back/cancel has its own CancelDispatcher, separate from the Indietro button's listener.
      playerChoiceDialog.setOnCancelListener(new CancelDispatcher(this, 1));
      playerChoiceDialog.show();
    }

    /**
     * Silently does nothing while the info panel does not exist.
     */
    private void showPlayerInfoPanel(boolean play, String title) {
      if (playerInfoPanel != null) {
        playerInfoPanel.showInfo(title, play);
      }
    }

    private void showPlayerMenu() {
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      labels.add("Lingua audio");
      actions.add(new PlayerCommand(this, 7));
      labels.add("Sottotitoli");
      actions.add(new PlayerCommand(this, 12));
      // Toggle labels reflect the state at the moment the menu is built; the menu has to be reopened
      // to see the new state.
      labels.add(isPlayerInfoPanelVisible() ? "Nascondi scheda contenuto" : "Mostra scheda contenuto");
      actions.add(new PlayerCommand(this, 13));
      labels.add("Capitoli");
      actions.add(new PlayerCommand(this, 15));
      labels.add("Informazioni stream");
      actions.add(new PlayerCommand(this, 19));
      labels.add(diagnosticsOverlayVisible ? "Nascondi diagnostica" : "Mostra diagnostica");
      actions.add(new PlayerCommand(this, 21));
      showChoiceDialog("Menu player", labels, actions);
    }

    private void showRawMtprotoCodeDialog(
      String phone,
      final Runnable afterLogin,
      final Runnable fallback
    ) {
      LinearLayout body = rawDialogBody();
      // The phone number is passed through redactPhone before it is displayed.
      body.addView(rawDialogText("Codice inviato a " + redactPhone(phone) + "."));
      final EditText input = rawDialogInput("", "Codice MTProto");
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      body.addView(input, rawDialogFieldLp());
      // All three buttons are created with null listeners. PlayerDialogShowListener receives the
      // code field and both callbacks once the dialog is shown, with mode 0 here and 1 in the 2FA
      // dialog.
      rawMtprotoDialog = new AlertDialog.Builder(this)
        .setTitle("Codice MTProto")
        .setView(body)
        .setPositiveButton("Conferma", null)
        .setNeutralButton("Continua con TDLib", null)
        .setNegativeButton("Annulla", null)
        .create();
      rawMtprotoDialog.setOnShowListener(new PlayerDialogShowListener(this, input, afterLogin, fallback, 0));
      rawMtprotoDialog.show();
    }

    private void showRawMtprotoError(String message, final Runnable fallback) {
      // Clearing the in-progress flag lets a later login attempt start again after this failure.
      rawMtprotoLoginInProgress = false;
      LinearLayout body = rawDialogBody();
      body.addView(rawDialogText(message + "\n\nPuoi riprovare dalle Impostazioni oppure continuare con TDLib come fallback."));
      rawMtprotoDialog = new AlertDialog.Builder(this)
        .setTitle("MTProto non connesso")
        .setView(body)
        .setPositiveButton("Continua con TDLib", new IndexedDialogClickListener(2, fallback))
        .setNegativeButton("Indietro", new DialogClickListener2(this, 5))
        .create();
      rawMtprotoDialog.show();
    }

    private void showRawMtprotoIntroDialog(
      final StreamDescriptor stream,
      final ArrayList<ChatTarget2> refs,
      String title,
      final Runnable afterLogin,
      final Runnable fallback
    ) {
      // The saved phone pre-fills the field. prefs is passed on to the show handler together with
      // the phone field and both callbacks.
      final SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
      String savedPhone = prefs.getString("telegram_phone", "");
      LinearLayout body = rawDialogBody();
      body.addView(rawDialogText(
        "Connettiti ad MTProto per fruire film in 4K.\n\n" +
          "File: " + safeTitle(title) + "\n" +
          "Flusso stimato: " + stream.requiredMbps + " Mbps\n" +
          "Parti raw pronte: " + stream.rawReadyParts + "/" + stream.parts +
          "\n\nTDLib resta disponibile come fallback, ma per questi file e' meglio preparare la sessione raw prima del play."
      ));
      final EditText phone = rawDialogInput(savedPhone, "Telefono Telegram, es. +39...");
      phone.setInputType(InputType.TYPE_CLASS_PHONE);
      body.addView(phone, rawDialogFieldLp());
      rawMtprotoDialog = new AlertDialog.Builder(this)
        .setTitle("MTProto 4K")
        .setView(body)
        .setPositiveButton("Invia codice", null)
        .setNeutralButton("Continua con TDLib", null)
        .setNegativeButton("Indietro", null)
        .create();
      rawMtprotoDialog.setOnShowListener(dialog -> onRawMtprotoIntroDialogShown(
        phone, prefs, afterLogin, fallback, dialog));
      rawMtprotoDialog.show();
    }

    private void showRawMtprotoPasswordDialog(final Runnable afterLogin, final Runnable fallback) {
      LinearLayout body = rawDialogBody();
      body.addView(rawDialogText("Questo account richiede la password 2FA Telegram anche per MTProto."));
      final EditText input = rawDialogInput("", "Password 2FA Telegram");
      // Masks the 2FA password as it is typed.
      input.setTransformationMethod(PasswordTransformationMethod.getInstance());
      body.addView(input, rawDialogFieldLp());
      rawMtprotoDialog = new AlertDialog.Builder(this)
        .setTitle("Password 2FA MTProto")
        .setView(body)
        .setPositiveButton("Conferma", null)
        .setNeutralButton("Continua con TDLib", null)
        .setNegativeButton("Annulla", null)
        .create();
      rawMtprotoDialog.setOnShowListener(new PlayerDialogShowListener(this, input, afterLogin, fallback, 1));
      rawMtprotoDialog.show();
    }

    /**
     * LibVLC mode has its own dialog. With no ExoPlayer nothing opens. The list is never empty
     * because the "off" entry always comes first, before the type-3 text tracks.
     */
    private void showSubtitleDialog() {
      if (compatibilityModeActive) {
        showVlcSubtitleDialog();
        return;
      }
      if (player == null) {
        return;
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      labels.add("Sottotitoli disattivati");
      actions.add(new PlayerCommand(this, 6));
      appendTrackOptions(C.TRACK_TYPE_TEXT, labels, actions);
      showChoiceDialog("Sottotitoli", labels, actions);
    }

    /**
     * In compatibility mode only audio is handled; other types only show an overlay. In
     * ExoPlayer mode an empty result gets a placeholder entry, so the dialog always has something to
     * show.
     */
    private void showTrackDialog(int trackType) {
      if (compatibilityModeActive) {
        if (trackType == C.TRACK_TYPE_AUDIO) {
          showVlcAudioDialog();
        } else {
          showOverlay("Traccia non gestita in modalita' compatibilita'.");
        }
        return;
      }
      if (player == null) {
        return;
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      appendTrackOptions(trackType, labels, actions);
      if (labels.isEmpty()) {
        labels.add("Nessuna traccia disponibile");
        actions.add(new NoTrackPlaceholder.Action(2));
      }
      showChoiceDialog(trackType == C.TRACK_TYPE_AUDIO ? "Lingua audio" : "Tracce", labels, actions);
    }

    private void showVlcAudioDialog() {
      if (vlcPlayer == null) {
        showOverlay("LibVLC non e' ancora pronto.");
        return;
      }
      MediaPlayer.TrackDescription[] tracks;
      try {
        tracks = vlcPlayer.getAudioTracks();
      } catch (Exception e) {
        showOverlay("Tracce audio LibVLC non leggibili:\n" + safe(e.getMessage()));
        return;
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      // Each track whose id equals the selected id gets a check mark. A track without a name falls
      // back to "Audio <id>", so an unnamed id 2 shows as "Audio 2". Null entries are skipped.
      int selected = vlcPlayer.getAudioTrack();
      if (tracks != null) {
        for (MediaPlayer.TrackDescription track : tracks) {
          if (track == null) {
            continue;
          }
          String prefix = track.id == selected ? "\u2713 " : "";
          labels.add(prefix + firstNonEmpty(track.name, "Audio " + track.id));
          actions.add(new PlayerIndexedTask(this, track.id, 1));
        }
      }
      if (labels.isEmpty()) {
        labels.add("Nessuna traccia audio disponibile");
        actions.add(new NoTrackPlaceholder.Action(1));
      }
      showChoiceDialog("Lingua audio", labels, actions);
    }

    /**
     * Each call restarts the 5-second hide timer by removing the previous runnable first. Calls at 0
     * s and 3 s therefore hide the controls at 8 s, not at 5 s.
     */
    private void showVlcControlsTemporarily() {
      if (!compatibilityModeActive || vlcControls == null) {
        return;
      }
      setVlcControlsVisible(true);
      updateVlcControls();
      if(hideVlcControlsRunnable != null) progressHandler.removeCallbacks(hideVlcControlsRunnable);
      hideVlcControlsRunnable = new PlayerTickRunnable(this, 2);
      progressHandler.postDelayed(hideVlcControlsRunnable, 5000L);
    }

    private void showVlcSubtitleDialog() {
      if (vlcPlayer == null) {
        showOverlay("LibVLC non e' ancora pronto.");
        return;
      }
      MediaPlayer.TrackDescription[] tracks;
      try {
        tracks = vlcPlayer.getSpuTracks();
      } catch (Exception e) {
        showOverlay("Sottotitoli LibVLC non leggibili:\n" + safe(e.getMessage()));
        return;
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      int selected = vlcPlayer.getSpuTrack();
      // The fixed "off" entry is checked when the selected SPU id is negative. Negative track ids
      // are skipped below, so this is the only "off" choice in the list.
      labels.add(selected < 0 ? "\u2713 Sottotitoli disattivati" : "Sottotitoli disattivati");
      actions.add(new PlayerCommand(this, 1));
      if (tracks != null) {
        for (MediaPlayer.TrackDescription track : tracks) {
          if (track == null || track.id < 0) {
            continue;
          }
          String prefix = track.id == selected ? "\u2713 " : "";
          labels.add(prefix + firstNonEmpty(track.name, "Sottotitolo " + track.id));
          actions.add(new PlayerIndexedTask(this, track.id, 0));
        }
      }
      showChoiceDialog("Sottotitoli", labels, actions);
    }

    /**
     * The snapshot is skipped, and the released flag cleared, when finishing, rotating, ended,
     * opened from an external intent, without a stream URL or Telegram refs, or with no active
     * engine.
     */
    private void snapshotBackgroundResumeIfNeeded() {
      if (isFinishing() || isChangingConfigurations() || ended || externalOpenIntent) {
        releasedForBackgroundResume = false;
        return;
      }
      if ((TextUtils.isEmpty(getIntent().getStringExtra("stream_url")) && readTelegramRefs().isEmpty()) || !isPlaybackEngineActive()) {
        releasedForBackgroundResume = false;
        return;
      }
      backgroundResumePositionMs = Math.max(0L, currentPlaybackPositionMs());
      backgroundResumeWasPlaying = isCurrentPlaybackPlaying();
      releasedForBackgroundResume = true;
      // Writing the position into the launch intent means rebuilding playback from the same intent
      // starts there. A negative position is stored as 0.
      getIntent().putExtra("resume_position_ms", backgroundResumePositionMs);
      LorvalorSupport.appendDebugLog(this, "player_background_resume_snapshot", "positionMs=" + backgroundResumePositionMs + " playing=" + backgroundResumeWasPlaying + " title=" + safeTitle(getIntent().getStringExtra("title")), null);
    }

    /**
     * Focus inside the info panel never triggers the preview. With ExoPlayer controls focused, the
     * activity takes the key only on the progress bar, or when the item is not seekable but its
     * duration is known. For example, a seekable item with focus on a play button returns false and
     * the controller gets the key. In LibVLC mode, focus inside visible VLC controls also returns
     * false.
     */
    private boolean shouldHandleActivityRemoteSeekPreview() {
      View focusedView = getCurrentFocus();
      if (isPlayerInfoPanelFocus(focusedView)) {
        return false;
      }
      if (!compatibilityModeActive && controllerVisible && isExoControllerFocus(focusedView)) {
        boolean progressFocused = focusedView == progressBarView
          || isDescendantOf(focusedView, androidx.media3.ui.R.id.exo_progress);
        boolean seekable = player != null && player.isCurrentMediaItemSeekable();
        boolean knownDuration = currentPlaybackDurationMs() > 0L;
        return progressFocused || (!seekable && knownDuration);
      }
      return !compatibilityModeActive
        || vlcControls == null
        || vlcControls.getVisibility() != View.VISIBLE
        || !isDescendantOf(focusedView, vlcControls);
    }

    final boolean shouldUseLibraryBotAfterPlaybackError(
      PlaybackException error,
      ArrayList<ChatTarget2> refs
    ) {
      // Missing error or refs, TDLib-unsafe parts, and codec or container errors all rule the bot
      // out. Timeouts and connection failures are excluded too, so only errors that look like a
      // Telegram access denial switch to the bot.
      if (error == null || refs == null || refs.isEmpty()) {
        return false;
      }
      if (currentBackendTdlibUnsafeParts > 0 || (currentBackendReason != null && currentBackendReason.startsWith("TDLIB_UNSAFE_PARTS"))) {
        return false;
      }
      if (isCodecOrContainerUnsupported(error)) {
        return false;
      }
      return error.errorCode != PlaybackException.ERROR_CODE_TIMEOUT
        && error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        && error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        && isLikelyTelegramAccessDenied(error);
    }

    private void showAdaptiveRawCacheGuardOverlay(
      long bufferedAheadMs,
      double requiredMbps,
      double rawMbps
    ) {
      // Buffered time is shown in whole seconds and clamped at 0: 12500 ms shows as 12 s, and -3000
      // ms as 0 s. The target shown is always 55 s.
      long bufferedAheadSeconds = Math.max(0L, bufferedAheadMs / 1000L);
      long targetSeconds = Math.max(1L, 55L);
      showOverlay("Precarico 4K adattivo...\nBuffer " + bufferedAheadSeconds + "s / " + targetSeconds
        + "s\nRete " + fmt1(rawMbps) + " MB/s, richiesti " + fmt1(requiredMbps) + " MB/s");
    }

    private void showCastOptions() {
      // While a DLNA cast is running with a pending stream and this screen has no refs or URI of its
      // own, the action stops the cast instead of starting one.
      if(TvStreamingSupport.dlnaDevice != null && TvStreamingSupport.pendingStream != null && (currentCastRefs == null || currentCastRefs.isEmpty()) && currentCastUri == null) {
        TvStreamingSupport.stopDlnaCast(this);
        return;
      }
      PlayerCommand whenReady = new PlayerCommand(this, 0);
      // Telegram refs take precedence; the URI path is used only when there are no refs. Both paths
      // get the same whenReady command.
      if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
        TvStreamingSupport.prepareCastTelegram(this, currentCastTitle, currentCastMime, currentCastRefs, whenReady);
        return;
      }
      if (currentCastUri != null) {
        TvStreamingSupport.prepareCastUri(this, currentCastTitle, currentCastMime, currentCastUri, whenReady);
        return;
      }
      showOverlay("Nessuno stream pronto da trasmettere.");
    }

    private void showChaptersDialog() {
      refreshPlayerChapters();
      // At least two chapters are required. The current chapter gets a check mark, and each entry
      // shows its label and start time.
      if (playerChapters.size() < 2) {
        showOverlay("Capitoli non disponibili: durata video non ancora letta.");
        return;
      }
      int currentIndex = currentChapterIndex();
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Runnable> actions = new ArrayList<>();
      for (int i = 0; i < playerChapters.size(); i++) {
        ValueLabel chapter = playerChapters.get(i);
        String prefix = i == currentIndex ? "\u2713 " : "";
        labels.add(prefix + chapter.label + "  \u00b7  " + formatClock(chapter.offsetMs));
        actions.add(new ActivityState(this, chapter, 22));
      }
      showChoiceDialog("Capitoli", labels, actions);
    }

    /**
     * Reposted on the handler; callers remove any pending instance before posting so only one tick
     * chain runs.
     */
    final Runnable progressTick = new PlayerTickRunnable(this, 0);

    /**
     * With a non-empty ref list the size is the sum of each ref's sizeBytes clamped at zero,
     * where null refs add nothing; for example values 100, -5 and a null give 100. With null or
     * empty refs it falls back to riffInfo(streamUrl).startMs.
     */
    private long sourceSize(ArrayList<ChatTarget2> refs, String streamUrl) {
        if (refs != null && !refs.isEmpty()) {
            long total = 0L;
            for (ChatTarget2 ref : refs) total += ref == null ? 0L : Math.max(0L, ref.sizeBytes);
            return total;
        }
        return riffInfo(streamUrl).fileLength;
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
            media.addOption(":network-caching=" + VLC_NETWORK_CACHING_MS);
            media.addOption(":file-caching=" + VLC_FILE_CACHING_MS);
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
        ArrayList<ChatTarget2> refs = readTelegramRefs();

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
        // Without a raw session the MTProto 4K login is offered first; TDLib stays the fallback.
        if (!rawMtprotoForceTdlibOnce && maybeShowRawMtprotoRequiredWizard(streamDescriptor, refs, title, null,
                () -> showRawMtprotoIntroDialog(streamDescriptor, refs, title, this::startPlayback, () -> {
                    rawMtprotoForceTdlibOnce = true;
                    startPlayback();
                }))) {
            return;
        }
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
        if (!refs.isEmpty() && !botMeta.botUsername.isEmpty()) {
            verifyTelegramAccessThenOpen(refs, streamUrl, title, messageId, botMeta);
        } else {
            openPlaybackSource(refs, streamUrl, title, messageId, "Apertura stream locale ExoPlayer...");
        }
    }

    /**
     * Rewrites the current intent's extras in place and reruns startPlayback, so the bot refs go
     * through the same flow as an original request.
     */
    private void startPlaybackFromLibraryBotRefs(ArrayList<ChatTarget2> botRefs, ArrayList<ChatTarget2> originalRefs, String title, long requestItemId) {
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
        if (requiredMbps < HIGH_BITRATE_MBPS && sourceBytes < EXTREME_STREAM_BYTES) {
            heavySource = 0;
        } else {
            heavySource = 1;
        }
        long megabytes = 128L;
        // Large Telegram sources get 128 MiB, reduced to 96 MiB when not heavy and to 48 MiB on
        // low-RAM devices. For example 25e9 bytes at 40 Mbps on a normal device gives 96 * 1048576
        // = 100663296.
        if (telegramPlayback && sourceBytes >= HEAVY_DIRECT_TELEGRAM_BYTES) {
            if (profile != null && profile.lowRam) {
                megabytes = 48L;
            } else if (heavySource == 0) {
                megabytes = 96L;
            }
            return (int) (megabytes * 1048576L);
        }
        // Mid-size Telegram sources from 4e9 bytes get 128 MiB, or 48 MiB on low-RAM devices;
        // smaller Telegram sources use the default.
        if (telegramPlayback && sourceBytes >= SMALL_DIRECT_TELEGRAM_DATASOURCE_BYTES) {
            return (int) ((profile != null && profile.lowRam ? 48L : megabytes) * 1048576L);
        }
        if (telegramPlayback) {
            return -1;
        }
        // From here only non-Telegram AVI playback remains. Heavy sources get 256 MiB when the
        // heap limit exceeds 512 MiB, and 192 MiB otherwise.
        long maxMemory = Runtime.getRuntime().maxMemory();
        long bufferBytes;
        if (profile != null && profile.lowRam) {
            bufferBytes = aviCompatibility ? 33554432L : 50331648L;
        } else if (heavySource != 0 && maxMemory > 536870912L) {
            bufferBytes = 268435456L;
        } else if (heavySource != 0) {
            bufferBytes = 201326592L;
        } else {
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
    private long telegramCoreDeferredStartDelayMs(ArrayList<ChatTarget2> refs, long sourceBytes) {
        if (sourceBytes < EXTREME_STREAM_BYTES && (refs == null || refs.size() < 8)) {
            return 4500L;
        }
        return 7000L;
    }

    /**
     * Always removed from nextHandler before being posted again, so at most one pending tick
     * exists.
     */
    private final Runnable countdownTick = new PlayerTickRunnable(this, 1);

    /**
     * Sums ref sizes, skipping null entries and clamping negatives to zero; a null list gives 0.
     * Example: sizes 100, -5 and 200 give 300.
     */
    private long telegramRefsSize(ArrayList<ChatTarget2> refs) {
        if (refs == null) return 0L;
        long out = 0L;
        for (ChatTarget2 r : refs) if (r != null) out += Math.max(0L, r.sizeBytes);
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
            // starting; the deferred ActivityTask later receives the same generation and handle.
            boolean deferForTelegramCore = shouldDeferExoStartForTelegramCore(null, handle.length, handle.mimeType);
            if (deferForTelegramCore) player.setPlayWhenReady(false);
            player.prepare();
            // The resume actually used may differ from the requested one, and a result of 0 means
            // no seek; both values are logged.
            long initialResume = playableInitialResumeMs(requestedResume, "local_http_prepared_start", handle.length, handle.mimeType);
            if (initialResume > 0L) player.seekTo(initialResume);
            if (deferForTelegramCore) {
                long deferredStartDelayMs = telegramCoreDeferredStartDelayMs(null, handle.length);
                progressHandler.postDelayed(new ActivityTask(this, generation, deferredStartDelayMs, handle, new ArrayList<ChatTarget2>()), deferredStartDelayMs);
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

    private boolean shouldBypassInternalForOpenDmlAvi(ArrayList<ChatTarget2> refs, String filePath, String remoteFileId) {
        return false;
    }

    private boolean shouldGuardTelegramMkvZeroStart(long startAt, String title) {
        return false;
    }

    private boolean shouldStartWithLibVlcForTdlibUnsafe(StreamDescriptor source) {
        return false;
    }

    /**
     * Starts the app session and logs the check, then starts three paths at once: a timeout posted
     * on the main thread after 700 ms, a watchdog thread and the access-check thread. All three
     * share the same AtomicBoolean and timeout runnable. That shared flag lets the threads see
     * each other's completion before onAccessCheckTimeout proceeds.
     */
    private void verifyTelegramAccessThenOpen(ArrayList<ChatTarget2> refs, String filePath, String remoteFileId, String resumeCode, MediaMeta item) {
        AppSession.instance.ensureStarted(getApplicationContext());
        MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER",
                "player_channel_access_check_start",
                "refs=" + (refs == null ? 0 : refs.size())
                + " mediaId=" + mediaId
                + " bot=@" + cleanBotUsername(item == null ? "" : item.botUsername)
                + " command=" + safe(item == null ? "" : item.botCommand));

        // Controllo di accesso al canale in background, con un timeout di 700ms
        // sul thread principale e un thread watchdog separato.
        AtomicBoolean finished = new AtomicBoolean(false);
        ActivityState timeout = new ActivityState(this, finished, 24);
        // Because the timeout is posted on progressHandler, it is discarded if onStop clears the
        // handler first.
        progressHandler.postDelayed(timeout, 700L);

        MultiArgTask openPlayback = new MultiArgTask(this, finished, timeout, refs, item, filePath, remoteFileId, resumeCode, 1);
        ActivityState watchdog = new ActivityState(this, openPlayback, 25);
        new Thread(watchdog, "lorvalor-channel-access-watchdog").start();

        PlaybackStartRunnable accessCheck = new PlaybackStartRunnable(this, refs, finished, timeout, openPlayback, filePath, remoteFileId, resumeCode, item);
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
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(44));
        b.setMinHeight(dp(40));
        b.setPadding(0, 0, 0, 0);
        b.setContentDescription(description != null ? description : text);
        b.setBackgroundResource(R.drawable.vlc_control_button);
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
        if (playerInfoPanel != null) playerInfoPanel.layoutInfo();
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
