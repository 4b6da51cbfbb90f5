/*
 * Runs music playback as a foreground media-session service, either locally through an ExoPlayer
 * or on a remembered DLNA renderer, and drives both from intent actions handled in onStartCommand.
 * When the lorvalor_tv_settings prefs mark a DLNA session active, routeDlnaCommandIfNeeded claims
 * play, queue, transport and stop actions and runs them one at a time on a single-thread executor;
 * otherwise the same actions go to the local player on the main thread. Queues reach the service
 * through a static pending list that playQueueIntent fills and the start command drains under the
 * class lock, so playQueueIntent must run before the returned intent is delivered. Items with
 * Telegram refs play through a lorvalor-telegram URI, are warmed on a separate thread and fall
 * back to their HTTP stream URL on a player error. Title, position, playing flag, notices and DLNA
 * device data are mirrored into shared preferences as they change, and the notification is rebuilt
 * from the same fields.
 */
package net.lorvalor.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import app.bridge.ActivityHosts;
import compat.NotificationApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A MediaSessionService whose onGetSession hands every controller the one session built in
 * onCreate, so external controllers and the intent actions below act on the same player.
 */
public class MusicPlaybackService extends MediaSessionService {
    /**
     * Intent actions dispatched by onStartCommand; when a DLNA session is active,
     * routeDlnaCommandIfNeeded gets each of them first and may consume it before the local
     * branches are reached.
     */
    static final String ACTION_PLAY = "net.lorvalor.tv.action.PLAY_MUSIC";
    static final String ACTION_PLAY_QUEUE = "net.lorvalor.tv.action.PLAY_MUSIC_QUEUE";
    static final String ACTION_TOGGLE = "net.lorvalor.tv.action.TOGGLE_MUSIC";
    static final String ACTION_NEXT = "net.lorvalor.tv.action.NEXT_MUSIC";
    static final String ACTION_PREVIOUS = "net.lorvalor.tv.action.PREVIOUS_MUSIC";
    static final String ACTION_STOP = "net.lorvalor.tv.action.STOP_MUSIC";
    static final String ACTION_DISCONNECT_DLNA = "net.lorvalor.tv.action.DISCONNECT_DLNA_MUSIC";
    static final String ACTION_REFRESH_DLNA = "net.lorvalor.tv.action.REFRESH_DLNA_MUSIC";
    static final String ACTION_SEEK = "net.lorvalor.tv.action.SEEK_MUSIC";
    static final String ACTION_SHUFFLE = "net.lorvalor.tv.action.SHUFFLE_MUSIC";
    static final String ACTION_REPEAT = "net.lorvalor.tv.action.REPEAT_MUSIC";
    /**
     * Read with a default of 0 and clamped to at least 0 by both the local and the DLNA seek
     * paths.
     */
    static final String EXTRA_SEEK_POSITION_MS = "seek_position_ms";

    /**
     * Extra keys written by playIntent and read back by playFromIntent and queueEntryFromIntent; a
     * missing string extra becomes "" and a missing duration becomes 0.
     */
    static final String EXTRA_ARTIST = "artist";
    static final String EXTRA_DURATION_MS = "duration_ms";
    static final String EXTRA_QUALITY = "quality";
    static final String EXTRA_POSTER_URL = "poster_url";
    /**
     * DLNA session keys; isDlnaActive treats a session as live only when KEY_DLNA_ACTIVE is true
     * and KEY_DLNA_CONTROL_URL is non-empty, so either one alone is not enough.
     */
    static final String KEY_DLNA_ACTIVE = "music_dlna_active";
    static final String KEY_DLNA_CONTROL_URL = "music_dlna_control_url";
    static final String KEY_DLNA_STREAM_TOKEN = "music_dlna_stream_token";
    static final String KEY_DLNA_DEVICE_NAME = "music_dlna_device_name";
    static final String KEY_DLNA_DEVICE_DETAILS = "music_dlna_device_details";
    static final String KEY_DLNA_DEVICE_TYPE = "music_dlna_device_type";
    static final String KEY_DLNA_LOCATION = "music_dlna_location";
    static final String KEY_REPEAT_MODE = "music_repeat_mode";
    static final String KEY_SHUFFLE_MODE = "music_shuffle_mode";
    static final String KEY_DLNA_LAST_ERROR = "music_dlna_last_error";
    /**
     * Now-playing snapshot keys; every writer in this class also stamps KEY_NOW_UPDATED_MS with
     * wall-clock time so readers can tell how fresh the snapshot is.
     */
    static final String KEY_NOW_ACTIVE = "music_now_active";
    static final String KEY_NOW_ARTIST = "music_now_artist";
    static final String KEY_NOW_DURATION_MS = "music_now_duration_ms";
    static final String KEY_NOW_ITEM_ID = "music_now_item_id";
    static final String KEY_NOW_MESSAGE_ID = "music_now_message_id";
    static final String KEY_NOW_NOTICE = "music_now_notice";
    static final String KEY_NOW_PLAYING = "music_now_playing";
    static final String KEY_NOW_POSITION_MS = "music_now_position_ms";
    static final String KEY_NOW_POSTER = "music_now_poster";
    static final String KEY_NOW_QUALITY = "music_now_quality";
    static final String KEY_NOW_REFS = "music_now_refs";
    static final String KEY_NOW_STREAM_URL = "music_now_stream_url";
    static final String KEY_NOW_TITLE = "music_now_title";
    static final String KEY_NOW_UPDATED_MS = "music_now_updated_ms";

    private static final String TAG = "LorvalorMusicService";
    private static final String NOTIFICATION_CHANNEL_ID = "lorvalor_music_playback_v2";
    /**
     * startForeground and NotificationManager.notify both use this id, so each rebuilt
     * notification replaces the foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 4601;
    /**
     * Hands a queue from playQueueIntent to the service instance without putting the items into
     * the intent; every access holds the MusicPlaybackService class lock, which the static
     * synchronized playQueueIntent also takes.
     */
    private static final ArrayList<AudioItem> pendingQueue = new ArrayList<>();
    private static int pendingQueueStartIndex = 0;

    /**
     * Maps a media id to the AudioItem that produced a media source for it; looked up by error
     * handling, saveNowPlaying and warmup, and cleared whenever a new single item or queue starts.
     */
    private final Map<String, AudioItem> activeQueueEntries = new HashMap<>();
    /**
     * The full queue as handed in, including items that got no playable source; serviceQueueIndex
     * indexes this list, which also serves as the DLNA queue.
     */
    private final ArrayList<AudioItem> serviceQueue = new ArrayList<>();
    ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * The LocalStreamServer registration for the track now on the DLNA device; its token is also
     * persisted so it can be unregistered after a service restart when this field is null.
     */
    private CastTarget activeDlnaHandle;
    /**
     * One thread, so DLNA commands queued through enqueueDlnaCommand run strictly in submission
     * order and never overlap; the methods named Locked expect to be reached this way.
     */
    private final ExecutorService dlnaExecutor = Executors.newSingleThreadExecutor(MusicPlaybackService::newDlnaThread);
    /**
     * Separate single thread so Telegram warmups never delay DLNA commands and run one after
     * another.
     */
    private final ExecutorService telegramWarmupExecutor = Executors.newSingleThreadExecutor(MusicPlaybackService::newTelegramWarmupThread);
    /**
     * Bound to the main looper: used to post local player pauses and notification updates from
     * worker threads, and to schedule the DLNA status ticker.
     */
    public final android.os.Handler dlnaStatusHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The runnable that startDlnaStatusPolling schedules and onDestroy cancels.
     */
    private final Runnable dlnaStatusTicker = new ActivityHosts.DelayedRunnable(10, this);
    /**
     * Reset to 0 on every successful DLNA status query; the user-visible error notice appears only
     * from the second consecutive failure.
     */
    private int dlnaConsecutiveStatusFailures = 0;
    /**
     * Timing markers reset by markPlaybackRequest for each new local play request;
     * bufferingStartedAtMs of 0 means no buffering stall is being timed.
     */
    long activePlayRequestAtMs = 0;
    long bufferingStartedAtMs = 0;
    boolean firstPlayLogged = false;
    /**
     * Volatile because it is bumped on the requesting thread and read on the warmup thread; a
     * warmup posts its notice only if the generation it captured is still current, so a warmup for
     * a track already replaced stays silent.
     */
    private volatile long telegramWarmupGeneration = 0;
    /**
     * Text for the notification title and body; buildNotification falls back to "Lorvalor Music"
     * when either is empty.
     */
    String currentNotificationTitle = "Lorvalor Music";
    private String currentNotificationSubtitle = "Lorvalor Music";
    /**
     * Position of the current track in serviceQueue, kept in step by saveNowPlaying for local
     * playback and set directly by the DLNA paths.
     */
    private int serviceQueueIndex = 0;
    /**
     * Estimated DLNA position is dlnaBasePositionMs plus wall-clock time since
     * dlnaPositionStartedAtMs while playing; see currentDlnaPositionMs.
     */
    private long dlnaPositionStartedAtMs = 0;
    private long dlnaBasePositionMs = 0;
    /**
     * Elapsed-realtime of the last accepted DLNA toggle; 0 until the first one, which disables the
     * debounce for that first press.
     */
    private long lastDlnaToggleCommandAtMs = 0;

    /**
     * Daemon threads, so a pending DLNA or warmup task does not keep the JVM from exiting.
     */
    private static Thread newDlnaThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "lorvalor-music-dlna");
        thread.setDaemon(true);
        return thread;
    }

    private static Thread newTelegramWarmupThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "lorvalor-music-telegram-warmup");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Package-level access to the same thread factories, so threads created elsewhere carry the
     * same names and daemon flag.
     */
    static Thread newControlThread(Runnable runnable) {
        return newDlnaThread(runnable);
    }

    static Thread newWorkerThread(Runnable runnable) {
        return newTelegramWarmupThread(runnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlaybackProfile playbackProfile = PlaybackProfile.detect(this);
        // Buffers are half the device profile's sizes with floors. Example: a profile of
        // 20000/50000 ms gives min max(8000,10000)=10000 and max max(35000,25000)=35000; playback
        // starts once 800 ms are buffered, or 1800 ms after a rebuffer. Low-RAM devices keep 20 s
        // of back buffer instead of 45 s, retained from the previous key frame.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        Math.max(8000, playbackProfile.minBufferMs / 2),
                        Math.max(35000, playbackProfile.maxBufferMs / 2),
                        800,
                        1800)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(playbackProfile.lowRam ? 20000 : 45000, true)
                .build();
        // Enables decoder fallback and extension renderers so formats the platform codecs reject
        // can still try another decoder, and forces asynchronous codec queueing.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .forceEnableMediaCodecAsynchronousQueueing();
        // Plain URIs go through the HTTP data source factory; Telegram items bypass it because
        // mediaSourceFor builds their sources directly. The true flag on the audio attributes lets
        // the player manage audio focus, and becoming-noisy handling pauses when headphones are
        // unplugged.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(buildMusicDataSourceFactory()))
                .setLoadControl(loadControl)
                .setSeekParameters(SeekParameters.CLOSEST_SYNC)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        player.addListener(new PlaybackEventListener(this));
        // Restores the modes from the same keys that the ACTION_REPEAT and ACTION_SHUFFLE branches
        // write, so they survive a service restart.
        player.setRepeatMode(getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE)
                .getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF));
        player.setShuffleModeEnabled(getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE)
                .getBoolean(KEY_SHUFFLE_MODE, false));
        mediaSession = new MediaSession.Builder(this, player).setId("lorvalor_music").build();
        // A DLNA session remembered in prefs is kept rather than cleared; polling resumes without
        // sending anything new to the device.
        if (isDlnaActive()) {
            LorvalorSupport.appendDebugLog(this, "music_dlna_session_resume", "keeping remembered DLNA session after service start", null);
            startDlnaStatusPolling();
        }
    }

    /**
     * Called with player state changes. The buffering start is recorded only once per stall
     * because of the <=0 guard, and READY after a stall logs its length: buffering seen at 1000 ms
     * and READY at 3400 ms logs elapsedMs=2400. The notice is cleared only if the player is
     * actually playing.
     */
    final void logPlaybackState(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) {
            if (bufferingStartedAtMs <= 0) {
                bufferingStartedAtMs = SystemClock.elapsedRealtime();
                setPlaybackNotice("Buffering audio: attendo dati dallo stream.");
            }
            return;
        }
        if (playbackState == Player.STATE_READY && bufferingStartedAtMs > 0) {
            long elapsed = SystemClock.elapsedRealtime() - bufferingStartedAtMs;
            LorvalorSupport.appendDebugLog(
                    this,
                    "music_buffering_done",
                    "elapsedMs=" + elapsed + " positionMs=" + (player == null ? 0L : Math.max(0, player.getCurrentPosition())) + " title=" + currentNotificationTitle,
                    null
            );
            bufferingStartedAtMs = 0;
            if (player != null && player.isPlaying()) {
                clearPlaybackNotice();
            }
        } else if (playbackState == Player.STATE_READY && player != null && !player.isPlaying()) {
            setPlaybackNotice("Pronto: in pausa, premi Play per ripartire.");
        }
    }

    final void clearPlaybackNotice() {
        setPlaybackNotice("");
    }

    /**
     * Null is stored as ""; apply() writes asynchronously, so a reader immediately after may still
     * see the previous notice.
     */
    final void setPlaybackNotice(String notice) {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_NOW_NOTICE, notice == null ? "" : notice)
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
    }

    /**
     * Marks nothing as active or playing but keeps the last local position so a later reader can
     * resume from it.
     */
    final void clearNowPlaying() {
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_NOW_ACTIVE, false)
                .putBoolean(KEY_NOW_PLAYING, false)
                .putLong(KEY_NOW_POSITION_MS, player != null ? Math.max(0L, player.getCurrentPosition()) : 0L)
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
    }

    /**
     * Logs the failing item with its URI, ref count and position. When the failing source was a
     * Telegram URI and the item also has a stream URL, the track is restarted over HTTP at the
     * same position and the error is not shown; otherwise the cleaned error becomes the
     * notification subtitle.
     */
    final void handlePlaybackError(PlaybackException error) {
        MediaItem mediaItem = player == null ? null : player.getCurrentMediaItem();
        AudioItem queueEntry = mediaItem == null ? null : activeQueueEntries.get(mediaItem.mediaId);
        long position = player == null ? 0L : Math.max(0L, player.getCurrentPosition());
        String uri = mediaItem != null && mediaItem.localConfiguration != null && mediaItem.localConfiguration.uri != null
                ? String.valueOf(mediaItem.localConfiguration.uri)
                : "";
        String details = "title=" + (queueEntry == null ? "" : queueEntry.title)
                + " mediaId=" + (mediaItem == null ? "" : mediaItem.mediaId)
                + " uri=" + uri
                + " refs=" + (queueEntry != null && queueEntry.telegramRefs != null ? queueEntry.telegramRefs.size() : 0)
                + " streamUrl=" + (queueEntry != null ? queueEntry.streamUrl : "")
                + " positionMs=" + position
                + " error=" + cleanError(error);
        Log.w(TAG, "Music playback error " + details, error);
        LorvalorSupport.appendDebugLog(this, "music_player_error", details, error);
        // Each condition is needed: without a queue entry there is no stream URL to use, and a
        // non-Telegram URI already was the HTTP stream, so retrying it would loop.
        if (queueEntry != null && isTelegramUri(uri) && !TextUtils.isEmpty(queueEntry.streamUrl)
                && switchCurrentTrackToHttpFallback(queueEntry, position)) {
            return;
        }
        currentNotificationSubtitle = TextUtils.isEmpty(cleanError(error)) ? "Errore riproduzione" : cleanError(error);
        saveNowPlaying(mediaItem);
        updateForegroundNotification();
    }

    /**
     * Matches the scheme that mediaSourceFor gives to items with Telegram refs.
     */
    private boolean isTelegramUri(String uri) {
        return uri != null && uri.startsWith("lorvalor-telegram://");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass runs first so the session service sees the intent; its result is returned
        // only for actions none of the branches below recognise.
        int result = super.onStartCommand(intent, flags, startId);
        // DLNA routing comes before every local branch, so while a session is active the local
        // player never receives these actions.
        if (routeDlnaCommandIfNeeded(intent)) {
            return START_STICKY;
        }
        // Started by rememberDlnaSession through startForegroundService on O and later, so
        // ensureForeground must run here; it reuses the last saved title before polling and an
        // immediate status query.
        if (intent != null && ACTION_REFRESH_DLNA.equals(intent.getAction())) {
            SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
            ensureForeground(prefs.getString(KEY_NOW_TITLE, currentNotificationTitle), notificationPlaying());
            startDlnaStatusPolling();
            refreshDlnaTransportState("refresh_intent");
            return START_STICKY;
        }
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Foreground is entered before the possibly blocking warmup in playFromIntent.
            ensureForeground(safe(intent.getStringExtra("title")), true);
            playFromIntent(intent);
            return START_STICKY;
        }
        if (intent != null && ACTION_PLAY_QUEUE.equals(intent.getAction())) {
            ensureForeground(firstPendingQueueTitle(), true);
            playPendingQueue();
            return START_STICKY;
        }
        // Toggles the local player and immediately re-saves the snapshot and notification so the
        // play/pause button reflects the new state.
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            if (player != null) {
                LorvalorSupport.appendDebugLog(this, "music_command", "action=toggle local playing=" + player.isPlaying(), null);
                if (player.isPlaying()) player.pause(); else player.play();
                saveNowPlaying(player.getCurrentMediaItem());
                updateForegroundNotification();
            }
            return START_STICKY;
        }
        // Only advances when the player reports a next item, which follows the player's own
        // shuffle and repeat order; otherwise the command is logged as ignored.
        if (intent != null && ACTION_NEXT.equals(intent.getAction()) && player != null && player.hasNextMediaItem()) {
            LorvalorSupport.appendDebugLog(this, "music_command", "action=next local index=" + player.getCurrentMediaItemIndex(), null);
            player.seekToNextMediaItem();
            player.play();
            saveNowPlaying(player.getCurrentMediaItem());
            updateForegroundNotification();
            return START_STICKY;
        } else if (intent != null && ACTION_NEXT.equals(intent.getAction())) {
            logIgnoredCommand("next", "no_next_local");
            return START_STICKY;
        }
        if (intent != null && ACTION_PREVIOUS.equals(intent.getAction())) {
            if (player == null) {
                logIgnoredCommand("previous", "player_null");
                return START_STICKY;
            }
            LorvalorSupport.appendDebugLog(this, "music_command", "action=previous local index=" + player.getCurrentMediaItemIndex(), null);
            // Past 3000 ms the current track restarts instead of going back. Example: at 5000 ms
            // it seeks to 0; at 2000 ms with an earlier item it moves to that item; on the first
            // item it always restarts.
            if (player.getCurrentPosition() > 3000 || !player.hasPreviousMediaItem()) {
                player.seekTo(0);
            } else {
                player.seekToPreviousMediaItem();
            }
            player.play();
            saveNowPlaying(player.getCurrentMediaItem());
            updateForegroundNotification();
            return START_STICKY;
        }
        if (intent != null && ACTION_REPEAT.equals(intent.getAction())) {
            if (player == null) return START_STICKY;
            // Cycles OFF to ALL to ONE and back to OFF, persisting the new mode so onCreate
            // restores it.
            int next = player.getRepeatMode() == Player.REPEAT_MODE_OFF
                    ? Player.REPEAT_MODE_ALL
                    : player.getRepeatMode() == Player.REPEAT_MODE_ALL
                    ? Player.REPEAT_MODE_ONE
                    : Player.REPEAT_MODE_OFF;
            player.setRepeatMode(next);
            getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit().putInt(KEY_REPEAT_MODE, next).apply();
            LorvalorSupport.appendDebugLog(this, "music_command", "action=repeat local mode=" + next, null);
            setPlaybackNotice(repeatNotice(next));
            return START_STICKY;
        }
        if (intent != null && ACTION_SHUFFLE.equals(intent.getAction())) {
            if (player == null) return START_STICKY;
            // Flips the player's shuffle flag and persists it; the queue order itself is left to
            // the player.
            boolean next = !player.getShuffleModeEnabled();
            player.setShuffleModeEnabled(next);
            getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit().putBoolean(KEY_SHUFFLE_MODE, next).apply();
            LorvalorSupport.appendDebugLog(this, "music_command", "action=shuffle local enabled=" + next + " queueSize=" + player.getMediaItemCount(), null);
            setPlaybackNotice(next ? "Shuffle attivo sulla coda musica." : "Shuffle disattivato.");
            return START_STICKY;
        }
        if (intent != null && ACTION_SEEK.equals(intent.getAction())) {
            if (player == null) return START_STICKY;
            // Negative requests become 0 and requests past a known duration are clamped. Example:
            // 500000 with duration 240000 seeks to 240000; with the duration still unknown the
            // request is used unchanged.
            long requestedPosition = Math.max(0, intent.getLongExtra(EXTRA_SEEK_POSITION_MS, 0));
            long duration = player.getDuration();
            long targetPosition = isValidDuration(duration) ? Math.min(requestedPosition, duration) : requestedPosition;
            LorvalorSupport.appendDebugLog(this, "music_command", "action=seek local targetMs=" + targetPosition + " durationMs=" + (!isValidDuration(duration) ? 0 : duration) + " currentMs=" + Math.max(0, player.getCurrentPosition()), null);
            player.seekTo(targetPosition);
            saveNowPlaying(player.getCurrentMediaItem());
            updateForegroundNotification();
            return START_STICKY;
        }
        // Stops the player, marks the snapshot inactive, removes the notification and stops the
        // service; START_NOT_STICKY keeps the system from recreating it afterwards.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (player != null) {
                player.stop();
            }
            getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                    .putBoolean(KEY_NOW_ACTIVE, false)
                    .putBoolean(KEY_NOW_PLAYING, false)
                    .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                    .apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        return result;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onDestroy() {
        // Captured before release, since the player is gone by the time the final snapshot is
        // written.
        boolean wasPlaying = player != null && player.isPlaying();
        dlnaStatusHandler.removeCallbacks(dlnaStatusTicker);
        // Stopping the device is attempted once and its failure only logged; clearDlnaState then
        // drops the stream token and DLNA flags regardless.
        if (isDlnaActive()) {
            try {
                MediaMetadata4 device = dlnaDeviceFromPrefs();
                if (device != null) {
                    LorvalorSupport.stopDlna(device);
                }
            } catch (Exception error) {
                Log.w(TAG, "DLNA stop on service destroy failed", error);
            }
            clearDlnaState(true);
        }
        // shutdownNow interrupts any running DLNA command or warmup and discards queued ones.
        dlnaExecutor.shutdownNow();
        telegramWarmupExecutor.shutdownNow();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Written after clearDlnaState, so KEY_NOW_ACTIVE ends up as whether local playback was
        // running, overriding the false that clearDlnaState just wrote.
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_NOW_ACTIVE, wasPlaying)
                .putBoolean(KEY_NOW_PLAYING, false)
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
        super.onDestroy();
    }

    /**
     * Replaces the whole queue with the one item from the intent. If the item has neither Telegram
     * refs nor a stream URL, only a notice is set and the player keeps what it had; otherwise the
     * request is marked, the start is warmed, and the single source is prepared and played.
     */
    private void playFromIntent(Intent intent) {
        if (player == null) return;
        String title = safe(intent.getStringExtra("title"));
        String streamUrl = safe(intent.getStringExtra("stream_url"));
        String messageId = safe(intent.getStringExtra("message_id"));
        String posterUrl = safe(intent.getStringExtra(EXTRA_POSTER_URL));
        ArrayList<ChatTarget2> refs = readTelegramRefs(intent);
        AudioItem item = new AudioItem(
                intent.getLongExtra("media_id", 0L),
                title,
                safe(intent.getStringExtra(EXTRA_ARTIST)),
                intent.getLongExtra(EXTRA_DURATION_MS, 0L),
                safe(intent.getStringExtra(EXTRA_QUALITY)),
                streamUrl, messageId, posterUrl, refs
        );
        try {
            serviceQueue.clear();
            serviceQueue.add(item);
            serviceQueueIndex = 0;
            activeQueueEntries.clear();
            MediaSource source = mediaSourceFor(item);
            if (source == null) {
                Log.w(TAG, "Music playback ignored: no Telegram refs and no stream URL for " + title);
                setPlaybackNotice("Brano senza stream disponibile.");
                return;
            }
            markPlaybackRequest("single", title, 1);
            // The true flag makes warmTelegramEntry wait up to 650 ms on this thread for the
            // warmup before the source is prepared.
            warmTelegramStart(item, "single_start", true);
            player.setMediaSource(source);
            player.prepare();
            player.play();
            saveNowPlaying(player.getCurrentMediaItem());
            updateForegroundNotification();
            Log.i(TAG, "Music playback started title=" + title + " refs=" + refs.size());
        } catch (Exception error) {
            Log.w(TAG, "Music playback failed title=" + title, error);
        }
    }

    /**
     * Drains the pending queue under the class lock, so a queue is consumed exactly once even if
     * more intents arrive. Items without a source are dropped from the player's list but kept in
     * serviceQueue, and the start index is remapped for the player. Example: queue [A(no source),
     * B, C] with startIndex 2 gives sources [B, C] and a player start index of 1, which is C.
     */
    private void playPendingQueue() {
        ArrayList<AudioItem> queue;
        int startIndex;
        synchronized (MusicPlaybackService.class) {
            queue = new ArrayList<>(pendingQueue);
            startIndex = pendingQueueStartIndex;
            pendingQueue.clear();
            pendingQueueStartIndex = 0;
        }
        if (queue.isEmpty() || player == null) {
            return;
        }
        ArrayList<MediaSource> sources = new ArrayList<>();
        activeQueueEntries.clear();
        int sourceStartIndex = 0;
        for (int i = 0; i < queue.size(); i++) {
            MediaSource source = mediaSourceFor(queue.get(i));
            if (source != null) {
                // Counts only playable items before the requested start, which is the start's
                // position in sources.
                if (i < startIndex) sourceStartIndex++;
                sources.add(source);
            }
        }
        if (sources.isEmpty()) {
            setPlaybackNotice("Coda senza stream riproducibili.");
            return;
        }
        serviceQueue.clear();
        serviceQueue.addAll(queue);
        // The assignment inside the call also sets serviceQueueIndex to the start index clamped
        // into the full queue, before the warmups below read it.
        markPlaybackRequest("queue", queue.get(Math.max(0, Math.min(serviceQueueIndex = Math.max(0, Math.min(startIndex, queue.size() - 1)), queue.size() - 1))).title, sources.size());
        warmTelegramStart(queue.get(Math.max(0, Math.min(serviceQueueIndex, queue.size() - 1))), "queue_start", true);
        warmNextTelegramEntry(serviceQueueIndex, "queue_next");
        // The start index is mapped to its position among the playable sources, because items
        // without Telegram refs or a stream URL were dropped from the list.
        player.setMediaSources(sources, Math.max(0, Math.min(sourceStartIndex, sources.size() - 1)), 0L);
        player.prepare();
        player.play();
        saveNowPlaying(player.getCurrentMediaItem());
        updateForegroundNotification();
        Log.i(TAG, "Music queue started count=" + sources.size());
    }

    private MediaSource mediaSourceFor(AudioItem item) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(item.title)
                .setArtist(item.artist)
                .setArtworkUri(TextUtils.isEmpty(item.posterUrl) ? null : Uri.parse(item.posterUrl))
                .build();
        String playbackUri = item.streamUrl;
        if (!item.telegramRefs.isEmpty()) {
            playbackUri = "lorvalor-telegram://music/" + item.messageId;
        }
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(item.mediaId)
                .setUri(Uri.parse(playbackUri))
                .setMediaMetadata(metadata)
                .setTag(item.title)
                .build();
        if (!item.telegramRefs.isEmpty()) {
            activeQueueEntries.put(mediaItem.mediaId, item);
            return new ProgressiveMediaSource.Factory(new CachingDataSourceFactory(this, item.telegramRefs, false))
                    .createMediaSource(mediaItem);
        }
        if (!TextUtils.isEmpty(item.streamUrl)) {
            activeQueueEntries.put(mediaItem.mediaId, item);
            return new ProgressiveMediaSource.Factory(buildMusicDataSourceFactory()).createMediaSource(mediaItem);
        }
        return null;
    }

    /**
     * A fresh factory per call: 15 s connect and 35 s read timeouts, and redirects between http
     * and https are followed. DefaultDataSource also serves non-HTTP URIs such as file and
     * content.
     */
    private DefaultDataSource.Factory buildMusicDataSourceFactory() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("LorvalorTV-Music/Media3")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(35_000)
                .setAllowCrossProtocolRedirects(true);
        return new DefaultDataSource.Factory(this, httpFactory);
    }

    /**
     * Writes the full now-playing snapshot for the given item. Empty metadata fields fall back to
     * the queue entry, the item id comes from the entry's media id when there is one, and
     * serviceQueueIndex is moved to the first serviceQueue item with that media id. An unknown
     * player duration falls back to the entry's duration, or 0 without an entry.
     */
    final void saveNowPlaying(MediaItem mediaItem) {
        if (mediaItem == null) return;
        String title = safe(mediaItem.mediaMetadata.title == null ? null : mediaItem.mediaMetadata.title.toString());
        String artist = safe(mediaItem.mediaMetadata.artist == null ? null : mediaItem.mediaMetadata.artist.toString());
        String poster = safe(mediaItem.mediaMetadata.artworkUri == null ? null : mediaItem.mediaMetadata.artworkUri.toString());
        AudioItem queueEntry = activeQueueEntries.get(mediaItem.mediaId);
        long itemId = 0L;
        // Media ids that are not numbers leave the id at 0, which is what gets stored.
        try {
            itemId = Long.parseLong(mediaItem.mediaId);
        } catch (Exception ignored) {
        }
        if (queueEntry != null) {
            for (int i = 0; i < serviceQueue.size(); i++) {
                AudioItem candidate = serviceQueue.get(i);
                if (candidate != null && TextUtils.equals(candidate.mediaId, queueEntry.mediaId)) {
                    serviceQueueIndex = i;
                    break;
                }
            }
            if (TextUtils.isEmpty(title)) {
                title = queueEntry.title;
            }
            if (TextUtils.isEmpty(artist)) {
                artist = queueEntry.artist;
            }
            if (TextUtils.isEmpty(poster)) {
                poster = queueEntry.posterUrl;
            }
            itemId = 0L;
            try {
                itemId = Long.parseLong(queueEntry.mediaId);
            } catch (Exception ignored) {
            }
        }
        long duration = player == null ? 0 : player.getDuration();
        if (!isValidDuration(duration)) {
            duration = queueEntry == null ? 0 : queueEntry.durationMs;
        }
        long position = player == null ? 0 : Math.max(0, player.getCurrentPosition());
        // Without a queue entry the quality shown is the default label, the same one qualityFor
        // uses for an empty mime.
        String quality = queueEntry == null ? "FLAC · Lorvalor" : queueEntry.quality;
        if (!TextUtils.isEmpty(title)) {
            currentNotificationTitle = title;
        }
        currentNotificationSubtitle = TextUtils.isEmpty(artist) ? "Lorvalor Music" : artist;
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putString(KEY_NOW_TITLE, title)
                .putString(KEY_NOW_ARTIST, artist)
                .putString(KEY_NOW_POSTER, poster)
                .putString(KEY_NOW_QUALITY, quality)
                .putLong(KEY_NOW_DURATION_MS, duration)
                .putLong(KEY_NOW_POSITION_MS, position)
                .putLong(KEY_NOW_ITEM_ID, Math.max(0, itemId))
                .putString(KEY_NOW_STREAM_URL, queueEntry == null ? "" : queueEntry.streamUrl)
                .putString(KEY_NOW_MESSAGE_ID, queueEntry == null ? "" : queueEntry.messageId)
                .putString(KEY_NOW_REFS, queueEntry == null ? "" : serializeTelegramRefs(queueEntry.telegramRefs))
                .putBoolean(KEY_NOW_ACTIVE, true)
                .putBoolean(KEY_NOW_PLAYING, player != null && player.isPlaying())
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
    }

    /**
     * The channel is created before startForeground because on O and later a notification on a
     * missing channel is not shown.
     */
    private void ensureForeground(String title, boolean playing) {
        String safeTitle = TextUtils.isEmpty(title) ? "Lorvalor Music" : title;
        currentNotificationTitle = safeTitle;
        ensureNotificationChannel();
        Notification notification = buildNotification(safeTitle, playing);
        startForeground(NOTIFICATION_ID, notification);
    }

    final void updateForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Reads the current title field rather than a saved one, so callers set
            // currentNotificationTitle and currentNotificationSubtitle before calling this.
            manager.notify(NOTIFICATION_ID, buildNotification(currentNotificationTitle, notificationPlaying()));
        }
    }

    /**
     * DLNA commands finish on the executor thread; this keeps notification rebuilds on the main
     * thread, running inline when already there.
     */
    private void updateForegroundNotificationOnMain() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateForegroundNotification();
            return;
        }
        dlnaStatusHandler.post(this::updateForegroundNotification);
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, so repeated calls do not recreate or
        // reset it.
        if (manager == null || NotificationApi.getChannel(manager) != null) return;
        NotificationChannel channel = NotificationApi.createDefaultChannel();
        NotificationApi.applyChannelDefaults(channel);
        androidx.media3.common.audio.d_2.u(channel);
        NotificationApi.setChannelVisibility(channel);
        manager.createNotificationChannel(channel);
    }

    /**
     * Request codes 10 to 13 are distinct so the content and three action PendingIntents do not
     * overwrite one another under FLAG_UPDATE_CURRENT. The middle action shows pause or play from
     * the playing flag, and the notification is ongoing only while playing, so it can be dismissed
     * when paused. All three actions appear in the compact view.
     */
    private Notification buildNotification(String title, boolean playing) {
        Intent openIntent = new Intent(this, MusicPlayerActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 10, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder rawBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationApi.createBuilder(this)
                : new Notification.Builder(this);
        NotificationApi.configureBuilder(rawBuilder
                .setSmallIcon(R.drawable.music_notification_icon)
                .setContentTitle(TextUtils.isEmpty(title) ? "Lorvalor Music" : title)
                .setContentText(TextUtils.isEmpty(currentNotificationSubtitle) ? "Lorvalor Music" : currentNotificationSubtitle)
                .setContentIntent(content)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(0xFF071018))
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(R.drawable.music_previous, "Precedente", servicePendingIntent(11, ACTION_PREVIOUS)).build())
                .addAction(new Notification.Action.Builder(playing ? R.drawable.music_pause : R.drawable.music_play, playing ? "Pausa" : "Play", servicePendingIntent(12, ACTION_TOGGLE)).build())
                .addAction(new Notification.Action.Builder(R.drawable.music_next, "Successivo", servicePendingIntent(13, ACTION_NEXT)).build())
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        return rawBuilder.build();
    }

    /**
     * Each action is a start-service intent back into onStartCommand, so notification buttons
     * follow the same DLNA-or-local routing as any other caller.
     */
    private PendingIntent servicePendingIntent(int requestCode, String action) {
        Intent intent = new Intent(this, MusicPlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads the pending queue under the class lock without draining it, so the queue is still
     * there for playPendingQueue.
     */
    private String firstPendingQueueTitle() {
        synchronized (MusicPlaybackService.class) {
            if (pendingQueue.isEmpty()) return "Lorvalor Music";
            String title = pendingQueue.get(0).title;
            return TextUtils.isEmpty(title) ? "Lorvalor Music" : title;
        }
    }

    /**
     * Builds an ACTION_PLAY intent from a catalogue entry. It puts no part_* lists, so unless the
     * caller adds them, readTelegramRefs builds at most one ref from channel_id, message_id and
     * file_id.
     */
    public static Intent playIntent(Context context, MediaEntry entry, String streamUrl) {
        Intent intent = new Intent(context, MusicPlaybackService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra("media_id", entry.rowId);
        intent.putExtra("media_type", entry.type);
        intent.putExtra("title", entry.displayTitle());
        intent.putExtra("stream_url", streamUrl);
        intent.putExtra("channel_id", entry.channelId);
        intent.putExtra("message_id", entry.messageId);
        intent.putExtra("file_id", entry.fileId);
        intent.putExtra(EXTRA_POSTER_URL, entry.poster);
        intent.putExtra(EXTRA_ARTIST, entry.subtitle);
        intent.putExtra(EXTRA_DURATION_MS, durationMsFor(entry));
        intent.putExtra(EXTRA_QUALITY, qualityFor(entry));
        return intent;
    }

    /**
     * Static synchronized, so it holds the same class lock the service takes when draining the
     * pending queue.
     */
    public static synchronized Intent playQueueIntent(Context context, List<AudioItem> queue) {
        return playQueueIntent(context, queue, 0);
    }

    /**
     * The returned intent carries only the action; the items stay in the static pending list. A
     * second call before the service handles the first replaces the earlier queue, and a negative
     * start index becomes 0.
     */
    public static synchronized Intent playQueueIntent(Context context, List<AudioItem> queue, int startIndex) {
        pendingQueue.clear();
        if (queue != null) {
            pendingQueue.addAll(queue);
        }
        pendingQueueStartIndex = Math.max(0, startIndex);
        Intent intent = new Intent(context, MusicPlaybackService.class);
        intent.setAction(ACTION_PLAY_QUEUE);
        return intent;
    }

    /**
     * Stores the device and the stream token so the service can keep controlling the renderer,
     * then starts the service with ACTION_REFRESH_DLNA; a null context, device or handle stores
     * nothing. A failure to start the service is only logged, leaving the prefs written.
     */
    public static void rememberDlnaSession(Context context, MediaMetadata4 device, CastTarget handle, boolean playing) {
        if (context == null || device == null || handle == null) return;
        context.getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_DLNA_ACTIVE, true)
                .putString(KEY_DLNA_DEVICE_NAME, device.title)
                .putString(KEY_DLNA_DEVICE_DETAILS, device.artist)
                .putString(KEY_DLNA_DEVICE_TYPE, device.subtitle)
                .putString(KEY_DLNA_LOCATION, device.location)
                .putString(KEY_DLNA_CONTROL_URL, device.controlUrl)
                .putString(KEY_DLNA_STREAM_TOKEN, handle.token)
                .putString(KEY_DLNA_LAST_ERROR, "")
                .putString(KEY_NOW_NOTICE, "DLNA connesso: sincronizzo stato e comandi.")
                .putBoolean(KEY_NOW_ACTIVE, true)
                .putBoolean(KEY_NOW_PLAYING, playing)
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
        Intent intent = new Intent(context, MusicPlaybackService.class);
        intent.setAction(ACTION_REFRESH_DLNA);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationApi.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception error) {
            Log.w(TAG, "Unable to refresh remembered DLNA session", error);
        }
    }

    /**
     * Reads prefs on each call rather than caching, so a session cleared by clearDlnaState is seen
     * immediately.
     */
    public final boolean isDlnaActive() {
        return getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean(KEY_DLNA_ACTIVE, false)
                && !TextUtils.isEmpty(getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString(KEY_DLNA_CONTROL_URL, ""));
    }

    /**
     * While DLNA is active the local player is paused, so the persisted flag from the device
     * status is used instead.
     */
    private boolean notificationPlaying() {
        if (isDlnaActive()) {
            return getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean(KEY_NOW_PLAYING, false);
        }
        return player != null && player.isPlaying();
    }

    /**
     * Returns true when the action was consumed. Disconnect is honoured even without an active
     * session; every other action is claimed only while DLNA is active. Work that talks to the
     * device is queued on the DLNA executor; repeat only updates prefs, and the toggle debounce
     * runs on the calling thread.
     */
    private boolean routeDlnaCommandIfNeeded(Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) return false;
        String action = intent.getAction();
        if (ACTION_DISCONNECT_DLNA.equals(action)) {
            disconnectDlna("manual");
            return true;
        }
        if (!isDlnaActive()) return false;
        if (ACTION_PLAY.equals(action)) {
            // The item is built here on the calling thread, since the intent is not carried into
            // the queued command.
            AudioItem item = queueEntryFromIntent(intent);
            enqueueDlnaCommand("play_index", () -> {
                serviceQueue.clear();
                serviceQueue.add(item);
                serviceQueueIndex = 0;
                playDlnaQueueIndexLocked(0, "play_intent");
            });
            return true;
        }
        if (ACTION_PLAY_QUEUE.equals(action)) {
            ArrayList<AudioItem> queue;
            int startIndex;
            // Drained immediately, even though playback runs later on the executor, so the same
            // queue cannot also reach the local player.
            synchronized (MusicPlaybackService.class) {
                queue = new ArrayList<>(pendingQueue);
                startIndex = pendingQueueStartIndex;
                pendingQueue.clear();
                pendingQueueStartIndex = 0;
            }
            if (!queue.isEmpty()) {
                enqueueDlnaCommand("play_index", () -> {
                    serviceQueue.clear();
                    serviceQueue.addAll(queue);
                    serviceQueueIndex = Math.max(0, Math.min(startIndex, serviceQueue.size() - 1));
                    playDlnaQueueIndexLocked(serviceQueueIndex, "queue_intent");
                });
            }
            return true;
        }
        if (ACTION_TOGGLE.equals(action)) {
            if (shouldIgnoreRapidDlnaToggle()) return true;
            toggleDlnaPlayback();
            return true;
        }
        if (ACTION_NEXT.equals(action)) {
            enqueueDlnaCommand("next", this::playNextDlnaQueueItem);
            return true;
        }
        if (ACTION_PREVIOUS.equals(action)) {
            enqueueDlnaCommand("previous", this::playPreviousDlnaQueueItem);
            return true;
        }
        if (ACTION_SEEK.equals(action)) {
            long position = Math.max(0, intent.getLongExtra(EXTRA_SEEK_POSITION_MS, 0));
            enqueueDlnaCommand("seek", () -> seekDlnaNow(position));
            return true;
        }
        if (ACTION_SHUFFLE.equals(action)) {
            enqueueDlnaCommand("shuffle", this::shuffleDlnaQueueLocked);
            return true;
        }
        if (ACTION_REPEAT.equals(action)) {
            // DLNA repeat only alternates OFF and ALL. Example: a stored ONE becomes OFF. Only ALL
            // changes behaviour, through the wrap in maybeAdvanceDlnaQueueAfterStoppedLocked.
            int next = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF) == Player.REPEAT_MODE_OFF
                    ? Player.REPEAT_MODE_ALL
                    : Player.REPEAT_MODE_OFF;
            getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                    .putInt(KEY_REPEAT_MODE, next)
                    .putString(KEY_NOW_NOTICE, repeatNotice(next))
                    .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                    .apply();
            LorvalorSupport.appendDebugLog(this, "music_dlna_command", "action=repeat mode=" + next + " note=queue_repeat_state_only", null);
            return true;
        }
        if (ACTION_STOP.equals(action)) {
            stopDlnaPlayback(false);
            return true;
        }
        return false;
    }

    /**
     * Same extra keys and defaults as playFromIntent, so a DLNA play and a local play of one
     * intent describe the same item.
     */
    private AudioItem queueEntryFromIntent(Intent intent) {
        return new AudioItem(
                intent.getLongExtra("media_id", 0L),
                safe(intent.getStringExtra("title")),
                safe(intent.getStringExtra(EXTRA_ARTIST)),
                intent.getLongExtra(EXTRA_DURATION_MS, 0L),
                safe(intent.getStringExtra(EXTRA_QUALITY)),
                safe(intent.getStringExtra("stream_url")),
                safe(intent.getStringExtra("message_id")),
                safe(intent.getStringExtra(EXTRA_POSTER_URL)),
                readTelegramRefs(intent)
        );
    }

    /**
     * The part lists are parallel and indexed by the channel list. A shorter or missing list
     * yields "" or 0 for that slot. Refs that fail hasDestination are skipped.
     */
    private ArrayList<ChatTarget2> readTelegramRefs(Intent intent) {
        ArrayList<ChatTarget2> refs = new ArrayList<>();
        ArrayList<String> channels = intent.getStringArrayListExtra("part_channels");
        ArrayList<String> messages = intent.getStringArrayListExtra("part_messages");
        ArrayList<String> fileIds = intent.getStringArrayListExtra("part_file_ids");
        ArrayList<String> names = intent.getStringArrayListExtra("part_names");
        ArrayList<String> mimes = intent.getStringArrayListExtra("part_mimes");
        ArrayList<String> documentIds = intent.getStringArrayListExtra("part_mtproto_document_ids");
        ArrayList<String> accessHashes = intent.getStringArrayListExtra("part_mtproto_access_hashes");
        ArrayList<String> fileReferences = intent.getStringArrayListExtra("part_mtproto_file_references");
        ArrayList<String> channelAccessHashes = intent.getStringArrayListExtra("part_mtproto_channel_access_hashes");
        long[] sizes = intent.getLongArrayExtra("part_sizes");
        int[] dcIds = intent.getIntArrayExtra("part_mtproto_dc_ids");
        // The channel list sets the count, so extra entries in the other lists are ignored.
        int count = channels == null ? 0 : channels.size();
        for (int i = 0; i < count; i++) {
            ChatTarget2 ref = new ChatTarget2(
                    valueAt(channels, i),
                    valueAt(messages, i),
                    valueAt(fileIds, i),
                    valueAt(names, i),
                    valueAt(mimes, i),
                    sizes != null && i < sizes.length ? sizes[i] : 0L,
                    valueAt(documentIds, i),
                    valueAt(accessHashes, i),
                    valueAt(fileReferences, i),
                    dcIds != null && i < dcIds.length ? dcIds[i] : 0,
                    valueAt(channelAccessHashes, i)
            );
            if (ref.hasDestination()) {
                refs.add(ref);
            } else {
                Log.w(TAG, "Ignored empty music Telegram ref index=" + i + " channel=" + safe(ref.chatRef)
                        + " message=" + safe(ref.numericRef) + " fileId=" + safe(ref.fileId) + " file=" + safe(ref.fileName));
            }
        }
        // With no usable part refs, one ref is built from the single-file extras when a file id
        // exists or both channel and message ids do. Example: channel "123" and message "45"
        // without a file id still give one ref; a channel id alone gives none.
        if (refs.isEmpty()) {
            String channelId = safe(intent.getStringExtra("channel_id"));
            String messageId = safe(intent.getStringExtra("message_id"));
            String fileId = safe(intent.getStringExtra("file_id"));
            if (!TextUtils.isEmpty(fileId) || !TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(messageId)) {
                refs.add(new ChatTarget2(channelId, messageId, fileId, "", "", 0L));
            }
        }
        return refs;
    }

    /**
     * Out-of-range or null entries read as "", never as null.
     */
    private String valueAt(ArrayList<String> values, int index) {
        return values != null && index >= 0 && index < values.size() ? safe(values.get(index)) : "";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The runnable is wrapped by runDlnaCommand, so an exception is logged and shown as a DLNA
     * error rather than escaping on the executor thread.
     */
    private void enqueueDlnaCommand(String comment, Runnable runnable) {
        dlnaExecutor.execute(() -> runDlnaCommand(comment, runnable));
    }

    /**
     * Logs start and finish with elapsed time; an exception skips the finish log and goes to
     * declareDlnaError with the cleaned message.
     */
    private void runDlnaCommand(String action, Runnable runnable) {
        long started = SystemClock.elapsedRealtime();
        try {
            LorvalorSupport.appendDebugLog(this, "music_dlna_command", "start action=" + action, null);
            runnable.run();
            LorvalorSupport.appendDebugLog(this, "music_dlna_command", "done action=" + action + " elapsedMs=" + (SystemClock.elapsedRealtime() - started), null);
        } catch (Exception error) {
            Log.w(TAG, "DLNA command failed action=" + action, error);
            declareDlnaError("Errore DLNA: " + cleanError(error));
        }
    }

    /**
     * The queued body of enqueueDlnaCommand, for a task object that holds the service.
     */
    static void runDlnaCommandFromTask(MusicPlaybackService service, String action, Runnable runnable) {
        service.runDlnaCommand(action, runnable);
    }

    /**
     * The queued body of refreshDlnaTransportState, for a task object that holds the service.
     */
    static void refreshDlnaTransportFromTask(MusicPlaybackService service, String reason) {
        service.refreshDlnaTransportStateLocked(reason);
    }

    /**
     * The queued body of warmTelegramEntry, for a task object that holds the service.
     */
    static void warmTelegramEntryFromTask(MusicPlaybackService service, ArrayList refs, String reason, String title, long enqueuedAt, boolean isCurrentStart, long warmupGeneration) {
        service.runTelegramWarmup(refs, reason, title, enqueuedAt, isCurrentStart, warmupGeneration);
    }

    // Local player commands of the task objects that hold the service (RoutedCommandTask,
    // SeekCommandTask); they run on the main thread, where the player lives.
    static void resumePlayback(MusicPlaybackService service) {
        if (service.player != null) service.player.play();
    }

    static void pausePlayback(MusicPlaybackService service) {
        if (service.player != null) service.player.pause();
    }

    static void stopPlayback(MusicPlaybackService service) {
        if (service.player != null) service.player.stop();
    }

    /**
     * At the end of the playlist nothing happens.
     */
    static void skipToNext(MusicPlaybackService service) {
        if (service.player != null && service.player.hasNextMediaItem()) service.player.seekToNextMediaItem();
    }

    /**
     * Past the player's previous-seek window this restarts the track, as ACTION_PREVIOUS does.
     */
    static void skipToPrevious(MusicPlaybackService service) {
        if (service.player != null) service.player.seekToPrevious();
    }

    static void seekTo(MusicPlaybackService service, long positionMs) {
        if (service.player != null) service.player.seekTo(Math.max(0L, positionMs));
    }

    /**
     * Clamped at 0 but not at the duration. Example: at 4000 ms a delta of -10000 seeks to 0.
     */
    static void seekBy(MusicPlaybackService service, long deltaMs) {
        if (service.player != null) service.player.seekTo(Math.max(0L, service.player.getCurrentPosition() + deltaMs));
    }

    static void updateNotification(MusicPlaybackService service) {
        service.updateForegroundNotification();
    }

    /**
     * Sends one serviceQueue item to the renderer. Order matters: the new stream is registered and
     * played first, and the previous stream is unregistered only after the device accepted the new
     * one, so a failed play leaves the old stream and index untouched. The position estimate then
     * restarts at 0, the snapshot is saved, and an immediate status query follows.
     */
    private void playDlnaQueueIndexLocked(int index, String reason) {
        if (index < 0 || index >= serviceQueue.size()) {
            logIgnoredCommand("dlna_play_index", "bad_index_" + index);
            return;
        }
        AudioItem item = serviceQueue.get(index);
        MediaMetadata4 device = dlnaDeviceFromPrefs();
        if (device == null) {
            declareDlnaError("Dispositivo DLNA non disponibile.");
            return;
        }
        String title = item.title;
        ensureForeground(title, true);
        // Posted to the main thread because the player was created there and must be used from
        // that thread.
        pauseLocalPlayerForDlna();
        CastTarget previousHandle = activeDlnaHandle;
        // The persisted token covers the case where activeDlnaHandle is null after a restart but
        // an old registration is still live.
        String previousToken = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString(KEY_DLNA_STREAM_TOKEN, "");
        try {
            long started = SystemClock.elapsedRealtime();
            setPlaybackNotice("Invio brano al dispositivo DLNA...");
            CastTarget handle = prepareDlnaHandle(item);
            LorvalorSupport.playOnDlna(device, handle.url, title, audioMimeFor(item));
            try {
                if (previousHandle != null && !TextUtils.equals(previousHandle.token, handle.token)) {
                    LocalStreamServer.getInstance(this).unregister(previousHandle.token);
                } else if (!TextUtils.isEmpty(previousToken) && !TextUtils.equals(previousToken, handle.token)) {
                    LocalStreamServer.getInstance(this).unregister(previousToken);
                }
                activeDlnaHandle = handle;
                serviceQueueIndex = index;
                dlnaBasePositionMs = 0;
                dlnaPositionStartedAtMs = System.currentTimeMillis();
                saveDlnaNowPlaying(item, handle, true, 0);
                updateForegroundNotificationOnMain();
                startDlnaStatusPolling();
                refreshDlnaTransportStateLocked("after_play");
                LorvalorSupport.appendDebugLog(this, "music_dlna_play", "reason=" + reason + " index=" + index + " elapsedMs=" + (SystemClock.elapsedRealtime() - started) + " title=" + title + " device=" + device.title, null);
            } catch (Exception error) {
                Log.w(TAG, "DLNA music play failed", error);
                declareDlnaError("Errore DLNA: " + cleanError(error));
            }
        } catch (Exception error) {
            Log.w(TAG, "DLNA music play failed", error);
            declareDlnaError("Errore DLNA: " + cleanError(error));
        }
    }

    private void pauseLocalPlayerForDlna() {
        dlnaStatusHandler.post(this::pauseLocalPlayer);
    }

    private void pauseLocalPlayer() {
        if (player == null) return;
        try {
            player.pause();
        } catch (Exception error) {
            cleanError(error);
        }
    }

    private void seekDlna(long positionMs) {
        enqueueDlnaCommand("seek", () -> seekDlnaToPosition(positionMs));
    }

    private void toggleDlnaPlayback() {
        enqueueDlnaCommand("toggle", this::toggleDlnaPlaybackLocked);
    }

    /**
     * Stops at the last item even with repeat ALL; wrapping happens only in automatic advance.
     */
    private void playNextDlnaQueueItem() {
        if (serviceQueueIndex + 1 < serviceQueue.size()) {
            playDlnaQueueIndexLocked(serviceQueueIndex + 1, "next");
        } else {
            logIgnoredCommand("next", "no_next_dlna");
        }
    }

    /**
     * On the first item it seeks to the start instead.
     */
    private void playPreviousDlnaQueueItem() {
        if (serviceQueueIndex > 0) {
            playDlnaQueueIndexLocked(serviceQueueIndex - 1, "previous");
        } else {
            seekDlnaLocked(0L);
        }
    }

    /**
     * Chooses Pause or Play from the persisted playing flag, not from a device query. On pause the
     * estimated position becomes the new base; on play the clock restarts from that base. Example:
     * paused with base 30000 ms, play at time T makes the estimate 30000 plus the time since T. A
     * status query then corrects both from the device.
     */
    private void toggleDlnaPlaybackLocked() {
        MediaMetadata4 device = dlnaDeviceFromPrefs();
        if (device == null) {
            declareDlnaError("Dispositivo DLNA non disponibile.");
            return;
        }
        boolean currentlyPlaying = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean(KEY_NOW_PLAYING, false);
        String desiredState = currentlyPlaying ? "Pausa inviata al dispositivo DLNA..." : "Play inviato al dispositivo DLNA...";
        try {
            setPlaybackNotice(desiredState);
            String controlUrl = device.controlUrl;
            if (currentlyPlaying) {
                if (!TextUtils.isEmpty(controlUrl)) {
                    LorvalorSupport.sendSoapAction(controlUrl, "Pause", "<InstanceID>0</InstanceID>");
                }
                dlnaBasePositionMs = currentDlnaPositionMs();
                saveDlnaTransportState(false, dlnaBasePositionMs);
            } else {
                if (!TextUtils.isEmpty(controlUrl)) {
                    LorvalorSupport.sendSoapAction(controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                }
                dlnaPositionStartedAtMs = System.currentTimeMillis();
                saveDlnaTransportState(true, dlnaBasePositionMs);
            }
            refreshDlnaTransportStateLocked("after_toggle");
            updateForegroundNotificationOnMain();
        } catch (Exception error) {
            declareDlnaError("Errore DLNA: " + cleanError(error));
        }
    }

    private void seekDlnaNow(long positionMs) {
        seekDlnaLocked(positionMs);
    }

    private void seekDlnaToPosition(long positionMs) {
        seekDlnaLocked(positionMs);
    }

    /**
     * The position estimate is reset to the requested position and the state saved as playing. A
     * device that throws UnsupportedOperationException gets only a notice, without changing the
     * notification subtitle.
     */
    private void seekDlnaLocked(long positionMs) {
        MediaMetadata4 device = dlnaDeviceFromPrefs();
        if (device == null) {
            declareDlnaError("Dispositivo DLNA non disponibile.");
            return;
        }
        try {
            setPlaybackNotice("Seek DLNA in corso...");
            LorvalorSupport.seekDlna(device, positionMs);
            dlnaBasePositionMs = Math.max(0, positionMs);
            dlnaPositionStartedAtMs = System.currentTimeMillis();
            saveDlnaTransportState(true, dlnaBasePositionMs);
            refreshDlnaTransportStateLocked("after_seek");
            updateForegroundNotificationOnMain();
        } catch (UnsupportedOperationException error) {
            setDlnaLastError("Questo dispositivo DLNA non supporta il seek su questo brano.");
        } catch (Exception error) {
            declareDlnaError("Errore seek DLNA: " + cleanError(error));
        }
    }

    /**
     * Public entry point; the query always runs queued on the DLNA executor, never on the caller's
     * thread.
     */
    public final void refreshDlnaTransportState(String reason) {
        enqueueDlnaCommand("status_" + reason, () -> refreshDlnaTransportStateLocked(reason));
    }

    /**
     * PLAYING and TRANSITIONING both count as playing. A position or duration reported as 0 falls
     * back to the local estimate and the saved duration. The auto-advance check runs before the
     * new flag is stored because it needs the previous playing flag. A failure never clears the
     * session; the error notice appears from the second failure in a row.
     */
    private void refreshDlnaTransportStateLocked(String reason) {
        MediaMetadata4 device = dlnaDeviceFromPrefs();
        if (device == null) return;
        try {
            PlaybackState state = LorvalorSupport.queryDlnaTransportInfo(device);
            dlnaConsecutiveStatusFailures = 0;
            boolean currentlyPlaying = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean(KEY_NOW_PLAYING, false);
            boolean playing = "PLAYING".equalsIgnoreCase(state.state) || "TRANSITIONING".equalsIgnoreCase(state.state);
            long statePosition = state.positionMs > 0 ? state.positionMs : currentDlnaPositionMs();
            long stateDuration = state.durationMs > 0 ? state.durationMs : getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getLong(KEY_NOW_DURATION_MS, 0);
            if (maybeAdvanceDlnaQueueAfterStoppedLocked(state, currentlyPlaying, statePosition, stateDuration, reason)) {
                return;
            }
            dlnaBasePositionMs = statePosition;
            dlnaPositionStartedAtMs = System.currentTimeMillis();
            SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(KEY_NOW_PLAYING, playing)
                    .putLong(KEY_NOW_POSITION_MS, Math.max(0, statePosition))
                    .putLong(KEY_NOW_DURATION_MS, Math.max(0, stateDuration))
                    .putString(KEY_NOW_NOTICE, playing ? "" : dlnaNoticeForStatus(state))
                    .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                    .apply();
            LorvalorSupport.appendDebugLog(this, "music_dlna_status", "reason=" + reason + " " + state.describe(), null);
        } catch (Exception error) {
            dlnaConsecutiveStatusFailures += 1;
            LorvalorSupport.appendDebugLog(this, "music_dlna_status_failed", "reason=" + reason + " failures=" + dlnaConsecutiveStatusFailures + " error=" + cleanError(error), error);
            if (dlnaConsecutiveStatusFailures >= 2) {
                setDlnaLastError("DLNA non raggiungibile, tengo la connessione attiva: " + cleanError(error));
            }
        }
    }

    /**
     * Advances only when the device reports STOPPED or NO_MEDIA_PRESENT, the last known state was
     * playing, and the queue is not empty. Returns true when another track was started, which
     * tells the caller to skip writing the stale status.
     */
    private boolean maybeAdvanceDlnaQueueAfterStoppedLocked(PlaybackState state, boolean wasPlaying, long positionMs, long durationMs, String reason) {
        if (state == null
                || (!"STOPPED".equalsIgnoreCase(state.state) && !"NO_MEDIA_PRESENT".equalsIgnoreCase(state.state))
                || !wasPlaying
                || serviceQueue.isEmpty()) {
            return false;
        }
        // The larger of reported and estimated position is used. Example: duration 200000 gives a
        // threshold of 197500, so a stop at 198000 advances and a stop at 150000 does not. With an
        // unknown duration any qualifying stop advances.
        long realPosition = Math.max(positionMs, currentDlnaPositionMs());
        long realDuration = Math.max(0, durationMs);
        // With a known duration, only advance when the stop happened near the end of the track.
        if (realDuration > 0 && realPosition < Math.max(0, realDuration - 2500)) {
            return false;
        }
        // REPEAT_MODE_ONE replays the same index. ALL wraps from the last index to 0. OFF past the
        // end yields -1.
        int repeatMode = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF);
        int nextIndex = serviceQueueIndex + 1;
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            nextIndex = serviceQueueIndex;
        } else if (nextIndex >= serviceQueue.size()) {
            nextIndex = repeatMode == Player.REPEAT_MODE_ALL ? 0 : -1;
        }
        if (nextIndex < 0 || nextIndex >= serviceQueue.size()) {
            LorvalorSupport.appendDebugLog(this, "music_dlna_auto_next", "reason=end_of_queue status=" + state.describe() + " index=" + serviceQueueIndex + " queueSize=" + serviceQueue.size(), null);
            return false;
        }
        LorvalorSupport.appendDebugLog(this, "music_dlna_auto_next", "reason=" + reason + " from=" + serviceQueueIndex + " to=" + nextIndex + " positionMs=" + realPosition + " durationMs=" + realDuration + " status=" + state.describe(), null);
        setPlaybackNotice("DLNA: passo al prossimo brano...");
        playDlnaQueueIndexLocked(nextIndex, "auto_next_" + reason);
        return true;
    }

    /**
     * Keeps the current track first and shuffles the rest behind it, then resets the index to 0.
     * Example: [A,B,C,D] at index 2 becomes C followed by A, B, D in random order. The shuffle
     * flag is always set true; this path never restores the earlier order.
     */
    private void shuffleDlnaQueueLocked() {
        if (serviceQueue.size() <= 1) {
            logIgnoredCommand("shuffle", "queue_too_small_dlna");
            setPlaybackNotice("Shuffle non disponibile: coda troppo corta.");
            return;
        }
        AudioItem current = serviceQueue.get(Math.max(0, Math.min(serviceQueueIndex, serviceQueue.size() - 1)));
        ArrayList<AudioItem> rest = new ArrayList<>(serviceQueue);
        // Removes the first element equal to the current one, so the current track is not
        // duplicated in the rest.
        rest.remove(current);
        Collections.shuffle(rest);
        serviceQueue.clear();
        serviceQueue.add(current);
        serviceQueue.addAll(rest);
        serviceQueueIndex = 0;
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_SHUFFLE_MODE, true)
                .putString(KEY_NOW_NOTICE, "Shuffle DLNA attivo: prossimi brani mescolati.")
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
        LorvalorSupport.appendDebugLog(this, "music_dlna_command", "action=shuffle queueSize=" + serviceQueue.size() + " current=" + current.title, null);
    }

    private void startDlnaStatusPolling() {
        // Removing first keeps repeated calls from stacking several tickers; nothing is scheduled
        // when DLNA is inactive.
        dlnaStatusHandler.removeCallbacks(dlnaStatusTicker);
        if (isDlnaActive()) {
            dlnaStatusHandler.postDelayed(dlnaStatusTicker, 1000);
        }
    }

    /**
     * Returns the base alone when paused or before any start. Example: base 60000 with the clock
     * started 5000 ms ago while playing gives 65000.
     */
    private long currentDlnaPositionMs() {
        boolean playing = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean(KEY_NOW_PLAYING, false);
        if (!playing || dlnaPositionStartedAtMs <= 0) return Math.max(0, dlnaBasePositionMs);
        return Math.max(0, dlnaBasePositionMs + (System.currentTimeMillis() - dlnaPositionStartedAtMs));
    }

    /**
     * Persists the track and the DLNA token together and clears the last error. The notification
     * subtitle becomes the device label from dlnaQualityLabel; null item or handle writes nothing.
     */
    private void saveDlnaNowPlaying(AudioItem item, CastTarget handle, boolean playing, long positionMs) {
        if (item == null || handle == null) return;
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putString(KEY_NOW_TITLE, item.title)
                .putString(KEY_NOW_ARTIST, item.artist)
                .putString(KEY_NOW_POSTER, item.posterUrl)
                .putString(KEY_NOW_QUALITY, dlnaQualityLabel(item))
                .putLong(KEY_NOW_DURATION_MS, Math.max(0, item.durationMs))
                .putLong(KEY_NOW_POSITION_MS, Math.max(0, positionMs))
                .putLong(KEY_NOW_ITEM_ID, parseLong(item.mediaId))
                .putString(KEY_NOW_STREAM_URL, item.streamUrl)
                .putString(KEY_NOW_MESSAGE_ID, item.messageId)
                .putString(KEY_NOW_REFS, serializeTelegramRefs(item.telegramRefs))
                .putBoolean(KEY_NOW_ACTIVE, true)
                .putBoolean(KEY_NOW_PLAYING, playing)
                .putBoolean(KEY_DLNA_ACTIVE, true)
                .putString(KEY_DLNA_STREAM_TOKEN, handle.token)
                .putString(KEY_DLNA_LAST_ERROR, "")
                .putString(KEY_NOW_NOTICE, playing ? "" : "DLNA pronto, attendo stato dispositivo.")
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
        currentNotificationTitle = TextUtils.isEmpty(item.title) ? "Lorvalor Music" : item.title;
        currentNotificationSubtitle = dlnaQualityLabel(item);
    }

    /**
     * Updates only transport fields; a paused state also sets the pause notice.
     */
    private void saveDlnaTransportState(boolean playing, long positionMs) {
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_NOW_ACTIVE, true)
                .putBoolean(KEY_NOW_PLAYING, playing)
                .putLong(KEY_NOW_POSITION_MS, Math.max(0, positionMs))
                .putString(KEY_NOW_NOTICE, playing ? "" : "Riproduzione in pausa.")
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
    }

    /**
     * Maps AVTransport state strings to notices, case-insensitively; unknown states are shown raw
     * after "DLNA: ", and an empty state gives no notice.
     */
    private String dlnaNoticeForStatus(PlaybackState state) {
        if (state == null) return "";
        if ("PAUSED_PLAYBACK".equalsIgnoreCase(state.state) || "PAUSED_RECORDING".equalsIgnoreCase(state.state)) {
            return "DLNA in pausa sul dispositivo.";
        }
        if ("STOPPED".equalsIgnoreCase(state.state) || "NO_MEDIA_PRESENT".equalsIgnoreCase(state.state)) {
            return "DLNA fermo sul dispositivo.";
        }
        if ("TRANSITIONING".equalsIgnoreCase(state.state)) {
            return "DLNA sta caricando il brano.";
        }
        return TextUtils.isEmpty(state.state) ? "" : "DLNA: " + state.state;
    }

    /**
     * Each lookup also updates LorvalorSupport.defaultNetwork when a network is found. A missing
     * control URL yields null, which callers report as an unavailable device.
     */
    private MediaMetadata4 dlnaDeviceFromPrefs() {
        Network network = LorvalorSupport.findBestNetwork(this);
        if (network != null) {
            LorvalorSupport.defaultNetwork = network;
        }
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        String controlUrl = prefs.getString(KEY_DLNA_CONTROL_URL, "");
        if (TextUtils.isEmpty(controlUrl)) return null;
        return new MediaMetadata4(
                prefs.getString(KEY_DLNA_DEVICE_NAME, "DLNA"),
                prefs.getString(KEY_DLNA_DEVICE_DETAILS, ""),
                prefs.getString(KEY_DLNA_DEVICE_TYPE, ""),
                prefs.getString(KEY_DLNA_LOCATION, ""),
                controlUrl
        );
    }

    /**
     * The same text goes to the last-error key and the visible notice; null is stored as "".
     */
    private void setDlnaLastError(String error) {
        getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putString(KEY_DLNA_LAST_ERROR, TextUtils.isEmpty(error) ? "" : error)
                .putString(KEY_NOW_NOTICE, TextUtils.isEmpty(error) ? "" : error)
                .putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis())
                .apply();
        LorvalorSupport.appendDebugLog(this, "music_dlna_notice", TextUtils.isEmpty(error) ? "" : error, null);
    }

    /**
     * Like setDlnaLastError but also puts the message into the notification subtitle, rebuilt on
     * the main thread.
     */
    private void declareDlnaError(String error) {
        setDlnaLastError(error);
        currentNotificationSubtitle = TextUtils.isEmpty(error) ? "Errore DLNA" : error;
        updateForegroundNotificationOnMain();
    }

    /**
     * The stop is only queued, so this log line is written before the device is actually stopped.
     */
    private void disconnectDlna(String reason) {
        stopDlnaPlayback(true);
        LorvalorSupport.appendDebugLog(this, "music_dlna_disconnect", reason == null ? "" : reason, null);
    }

    private void stopDlnaPlayback(boolean disconnect) {
        enqueueDlnaCommand("stop", () -> stopDlnaPlaybackNow(disconnect));
    }

    /**
     * A failing device stop is only logged; the state is still saved as paused at the estimated
     * position, and a disconnect also clears the DLNA session and token.
     */
    private void stopDlnaPlaybackNow(boolean disconnect) {
        MediaMetadata4 device = dlnaDeviceFromPrefs();
        try {
            setPlaybackNotice(disconnect ? "Disconnessione DLNA..." : "Stop DLNA in corso...");
            if (device != null) {
                LorvalorSupport.stopDlna(device);
            }
        } catch (Exception error) {
            Log.w(TAG, "DLNA music stop failed", error);
        }
        saveDlnaTransportState(false, currentDlnaPositionMs());
        if (disconnect) {
            clearDlnaState(true);
        }
        updateForegroundNotificationOnMain();
    }

    /**
     * Unregisters the stored stream token, ignoring errors, and drops the DLNA flags. With
     * clearNowPlaying the snapshot is marked inactive with no notice; without it the snapshot
     * stays active but not playing, with a disconnected notice.
     */
    private void clearDlnaState(boolean clearNowPlaying) {
        String oldToken = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString(KEY_DLNA_STREAM_TOKEN, "");
        if (!TextUtils.isEmpty(oldToken)) {
            try {
                LocalStreamServer.getInstance(this).unregister(oldToken);
            } catch (Exception ignored) {
            }
        }
        activeDlnaHandle = null;
        SharedPreferences.Editor editor = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).edit()
                .putBoolean(KEY_DLNA_ACTIVE, false)
                .putString(KEY_DLNA_STREAM_TOKEN, "");
        if (clearNowPlaying) {
            editor.putBoolean(KEY_NOW_ACTIVE, false)
                    .putBoolean(KEY_NOW_PLAYING, false)
                    .putString(KEY_NOW_NOTICE, "");
        } else {
            editor.putBoolean(KEY_NOW_PLAYING, false)
                    .putString(KEY_NOW_NOTICE, "DLNA disconnesso.");
        }
        editor.putLong(KEY_NOW_UPDATED_MS, System.currentTimeMillis()).apply();
    }

    /**
     * Telegram refs take priority over the stream URL, matching mediaSourceFor; with neither the
     * IllegalStateException is reported as a DLNA error by playDlnaQueueIndexLocked.
     */
    private CastTarget prepareDlnaHandle(AudioItem item) throws IOException, InterruptedException, TimeoutException {
        if (item != null && item.telegramRefs != null && !item.telegramRefs.isEmpty()) {
            return LocalStreamServer.getInstance(this).registerTelegramStream(item.telegramRefs, item.title, audioMimeFor(item));
        }
        if (item != null && !TextUtils.isEmpty(item.streamUrl)) {
            return LocalStreamServer.getInstance(this).registerUriStream(Uri.parse(item.streamUrl), item.title, audioMimeFor(item));
        }
        throw new IllegalStateException("Nessuno stream audio disponibile per DLNA.");
    }

    /**
     * Guesses the mime from title and quality text, checked in this order. Example: quality "FLAC
     * · Lorvalor" gives audio/flac. Any other text gives audio/mpeg.
     */
    private String audioMimeFor(AudioItem item) {
        String hint = (item == null ? "" : item.title) + " " + (item == null ? "" : item.quality);
        hint = hint.toLowerCase(Locale.ROOT);
        // Title text is searched too, so flac anywhere wins over the later checks. Example: title
        // "Live (AAC)" with quality "FLAC" still gives audio/flac.
        if (hint.contains("flac")) return "audio/flac";
        if (hint.contains("m4a") || hint.contains("aac")) return "audio/aac";
        if (hint.contains("ogg") || hint.contains("opus")) return "audio/ogg";
        if (hint.contains("wav")) return "audio/wav";
        return "audio/mpeg";
    }

    /**
     * Example: device name "Kitchen" and quality "MP3" give "DLNA · Kitchen · MP3"; with no stored
     * device name, "DLNA · MP3".
     */
    private String dlnaQualityLabel(AudioItem item) {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        String deviceName = prefs.getString(KEY_DLNA_DEVICE_NAME, "");
        String base = item == null || TextUtils.isEmpty(item.quality) ? "Lorvalor Music" : item.quality;
        return TextUtils.isEmpty(deviceName) ? "DLNA · " + base : "DLNA · " + deviceName + " · " + base;
    }

    /**
     * Prefers the direct cause's message, then that cause's simple class name. Example: an
     * exception wrapping a SocketTimeoutException with no message gives "SocketTimeoutException".
     */
    private String cleanError(Throwable error) {
        if (error == null) return "";
        Throwable cause = error.getCause() == null ? error : error.getCause();
        String message = cause.getMessage();
        return TextUtils.isEmpty(message) ? cause.getClass().getSimpleName() : message;
    }

    /**
     * Drops a toggle within 1200 ms of the last accepted one. Ignored presses do not move the
     * timestamp. Example: accepted at 10000, ignored at 10800, accepted at 11300. A negative delta
     * is never treated as rapid.
     */
    private boolean shouldIgnoreRapidDlnaToggle() {
        long now = SystemClock.elapsedRealtime();
        long deltaMs = now - lastDlnaToggleCommandAtMs;
        if (lastDlnaToggleCommandAtMs > 0 && deltaMs >= 0 && deltaMs < 1200) {
            LorvalorSupport.appendDebugLog(this, "music_dlna_command_ignored", "action=toggle reason=rapid_repeat elapsedMs=" + deltaMs, null);
            return true;
        }
        lastDlnaToggleCommandAtMs = now;
        return false;
    }

    private void logIgnoredCommand(String action, String reason) {
        LorvalorSupport.appendDebugLog(this, "music_command_ignored", "action=" + action + " reason=" + reason + " queueIndex=" + serviceQueueIndex + " queueSize=" + serviceQueue.size(), null);
    }

    private String repeatNotice(int repeatMode) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return "Ripeti brano attivo.";
        if (repeatMode == Player.REPEAT_MODE_ALL) return "Ripeti coda attivo.";
        return "Ripeti disattivato.";
    }

    /**
     * Resets the buffering and first-play markers so timings logged afterwards belong to this
     * request.
     */
    private void markPlaybackRequest(String source, String title, int queueSize) {
        activePlayRequestAtMs = SystemClock.elapsedRealtime();
        bufferingStartedAtMs = 0;
        firstPlayLogged = false;
        setPlaybackNotice("Preparo audio: apro stream e buffer iniziale.");
        LorvalorSupport.appendDebugLog(this, "music_play_request", "reason=" + source + " queueSize=" + queueSize + " title=" + title, null);
    }

    /**
     * setMediaSource replaces the player's whole playlist with this single HTTP item, starting at
     * the failed position. The entry is re-registered under its media id so saveNowPlaying and
     * later errors still find it; any exception here is logged and reported as false so the caller
     * shows the error.
     */
    private boolean switchCurrentTrackToHttpFallback(AudioItem item, long startPositionMs) {
        if (player == null || item == null) return false;
        final String title = item.title;
        final String streamUrl = item.streamUrl;
        final String mediaId = item.mediaId;
        final String artist = item.artist;
        if (TextUtils.isEmpty(streamUrl)) return false;
        try {
            MediaSource source = httpMediaSourceFor(item);
            activeQueueEntries.put(mediaId, item);
            player.setMediaSource(source, Math.max(0, startPositionMs));
            player.prepare();
            player.play();
            currentNotificationSubtitle = TextUtils.isEmpty(artist) ? "Server stream" : artist;
            updateForegroundNotification();
            LorvalorSupport.appendDebugLog(this, "music_player_http_fallback", "title=" + title + " mediaId=" + mediaId + " positionMs=" + Math.max(0, startPositionMs) + " streamUrl=" + streamUrl, null);
            return true;
        } catch (Exception error) {
            Log.w(TAG, "Music HTTP fallback failed title=" + title, error);
            LorvalorSupport.appendDebugLog(this, "music_player_http_fallback_failed", "title=" + title + " mediaId=" + mediaId + " streamUrl=" + streamUrl, error);
            return false;
        }
    }

    /**
     * Same metadata as mediaSourceFor, but always uses the stream URL, even for items that have
     * Telegram refs.
     */
    private MediaSource httpMediaSourceFor(AudioItem item) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(item.title)
                .setArtist(item.artist)
                .setArtworkUri(TextUtils.isEmpty(item.posterUrl) ? null : Uri.parse(item.posterUrl))
                .build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(item.mediaId)
                .setUri(Uri.parse(item.streamUrl))
                .setMediaMetadata(metadata)
                .setTag(item.title)
                .build();
        return new ProgressiveMediaSource.Factory(buildMusicDataSourceFactory()).createMediaSource(mediaItem);
    }

    /**
     * Re-warms the new current item as a current start, which bumps the warmup generation and
     * silences older warmups, without waiting; then warms the item after serviceQueueIndex.
     */
    final void warmTelegramAfterTransition(MediaItem mediaItem, int reason) {
        AudioItem item = mediaItem == null ? null : activeQueueEntries.get(mediaItem.mediaId);
        if (item != null) {
            warmTelegramEntry(item, "transition_" + reason, false, true);
        }
        warmNextTelegramEntry(serviceQueueIndex, "transition_next");
    }

    /**
     * No wrap-around: at the last index nothing is warmed.
     */
    private void warmNextTelegramEntry(int currentIndex, String reason) {
        int nextIndex = currentIndex + 1;
        if (nextIndex < 0 || nextIndex >= serviceQueue.size()) return;
        AudioItem nextItem = serviceQueue.get(nextIndex);
        warmTelegramEntry(nextItem, reason, false, false);
    }

    private void warmTelegramStart(AudioItem item, String reason, boolean notifyOnFailure) {
        warmTelegramEntry(item, reason, notifyOnFailure, true);
    }

    /**
     * Queues a warmup of the item's first Telegram ref; items without refs are skipped. A current
     * start bumps the generation first. When asked to wait, the calling thread blocks up to 650
     * ms; a timeout leaves the warmup running and only changes the notice.
     */
    private void warmTelegramEntry(AudioItem item, String reason, boolean waitBrieflyForStart, boolean isCurrentStart) {
        if (item == null || item.telegramRefs == null || item.telegramRefs.isEmpty()) return;
        final ArrayList<ChatTarget2> refs = new ArrayList<>(item.telegramRefs);
        if (refs.isEmpty()) return;
        final String startReason = TextUtils.isEmpty(reason) ? "music_start" : reason;
        final String title = item.title;
        final long enqueuedAt = SystemClock.elapsedRealtime();
        if (isCurrentStart) {
            telegramWarmupGeneration += 1;
            setPlaybackNotice("Preparo stream Telegram: apro connessione e buffer iniziale.");
        }
        final long warmupGeneration = telegramWarmupGeneration;
        final Future<?> future = telegramWarmupExecutor.submit(() -> runTelegramWarmup(
                refs,
                startReason,
                title,
                enqueuedAt,
                isCurrentStart,
                warmupGeneration
        ));
        if (!waitBrieflyForStart) return;
        try {
            future.get(650, TimeUnit.MILLISECONDS);
        } catch (TimeoutException pendingError) {
            LorvalorSupport.appendDebugLog(this, "music_telegram_warmup_pending", "reason=" + startReason + " title=" + title + " refs=" + refs.size() + " waitedMs=650", null);
            if (isCurrentStart) {
                setPlaybackNotice("Preparo stream Telegram: attendo i primi dati.");
            }
        } catch (Exception waitError) {
            LorvalorSupport.appendDebugLog(this, "music_telegram_warmup_wait_failed", "reason=" + startReason + " title=" + title + " refs=" + refs.size() + " error=" + safe(waitError.getMessage()), waitError);
        }
    }

    /**
     * Starts the shared session, resolves only the first ref and primes from offset 0. The logged
     * scheduledWaitMs is time spent queued behind earlier warmups. Success and failure notices are
     * posted only if no newer current start has happened since.
     */
    private void runTelegramWarmup(ArrayList<ChatTarget2> refs, String reason, String title, long enqueuedAt, boolean isCurrentStart, long warmupGeneration) {
        long started = SystemClock.elapsedRealtime();
        try {
            AppSession client = AppSession.instance;
            client.ensureStarted(getApplicationContext());
            ProbeResult file = client.resolveFile(refs.get(0));
            client.primeBackgroundWindow(file, 0L, "music_" + reason);
            long elapsed = SystemClock.elapsedRealtime() - started;
            LorvalorSupport.appendDebugLog(this, "music_telegram_warmup_done",
                    "reason=" + reason + " title=" + title + " refs=" + refs.size() + " tdFileId=" + file.fileId
                            + " fileSize=" + file.sizeBytes + " scheduledWaitMs=" + (started - enqueuedAt) + " elapsedMs=" + elapsed, null);
            if (isCurrentStart && warmupGeneration == telegramWarmupGeneration) {
                setPlaybackNotice("Stream Telegram pronto: avvio appena il player ha buffer.");
            }
        } catch (Exception error) {
            LorvalorSupport.appendDebugLog(this, "music_telegram_warmup_failed",
                    "reason=" + reason + " title=" + title + " refs=" + refs.size() + " elapsedMs="
                            + (SystemClock.elapsedRealtime() - started) + " error=" + safe(error.getMessage()), error);
            if (isCurrentStart && warmupGeneration == telegramWarmupGeneration) {
                setPlaybackNotice("Attendo Telegram: " + safe(error.getMessage()));
            }
        }
    }

    /**
     * Milliseconds win over seconds. Example: durationMs 0 and durationSeconds 183.4 give 183400;
     * neither set gives 0.
     */
    static long durationMsFor(MediaEntry entry) {
        if (entry == null) return 0L;
        if (entry.durationMs > 0L) return entry.durationMs;
        if (entry.durationSeconds > 0) return Math.max(0L, Math.round(entry.durationSeconds * 1000.0d));
        return 0L;
    }

    /**
     * Empty mimes default to the FLAC label. Other unknown mimes are shown upper-cased before the
     * suffix, as in "AUDIO/OGG".
     */
    static String qualityFor(MediaEntry entry) {
        String mime = entry == null ? "" : entry.mimeType;
        if (TextUtils.isEmpty(mime)) return "FLAC · Lorvalor";
        String normalized = mime.toLowerCase();
        if (normalized.contains("flac")) return "FLAC · Lorvalor";
        if (normalized.contains("mpeg") || normalized.contains("mp3")) return "MP3 · Lorvalor";
        if (normalized.contains("aac") || normalized.contains("mp4")) return "AAC · Lorvalor";
        return mime.toUpperCase() + " · Lorvalor";
    }

    /**
     * Rejects 0 and C.TIME_UNSET, which the player reports before it knows the duration.
     */
    private boolean isValidDuration(long duration) {
        return duration > 0L && duration != C.TIME_UNSET;
    }

    /**
     * Trims first; null, empty or non-numeric text yields 0 instead of throwing.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Uri.encode escapes tabs and newlines, so field and line separators cannot appear inside a
     * value.
     */
    private static StringBuilder appendEncoded(StringBuilder builder, String value) {
        builder.append(Uri.encode(value == null ? "" : value));
        return builder;
    }

    /**
     * An out-of-range index or null part decodes to "", which lets shorter lines supply empty
     * trailing fields.
     */
    private static String decode(String[] parts, int index) {
        String value = "";
        if (parts != null && index >= 0 && index < parts.length) {
            String part = parts[index];
            if (part != null) {
                value = Uri.decode(part);
            }
        }
        return value;
    }

    /**
     * One line per ref, 11 tab-separated fields in constructor order; null refs are skipped and
     * negative size or dc id is written as 0. Example line shape: chat, message, file id, name,
     * mime, size, document id, access hash, file reference, dc id, channel access hash.
     * deserializeTelegramRefs reads the same order.
     */
    public static String serializeTelegramRefs(ArrayList<ChatTarget2> refs) {
        if (refs == null || refs.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (ChatTarget2 ref : refs) {
            if (ref == null) continue;
            if (builder.length() > 0) builder.append('\n');
            appendEncoded(builder, ref.chatRef).append('\t');
            appendEncoded(builder, ref.numericRef).append('\t');
            appendEncoded(builder, ref.fileId).append('\t');
            appendEncoded(builder, ref.fileName).append('\t');
            appendEncoded(builder, ref.mimeType).append('\t');
            builder.append(Math.max(0L, ref.sizeBytes)).append('\t');
            appendEncoded(builder, ref.mtprotoDocumentId).append('\t');
            appendEncoded(builder, ref.mtprotoAccessHash).append('\t');
            appendEncoded(builder, ref.mtprotoFileReference).append('\t');
            builder.append(Math.max(0, ref.mtprotoDcId)).append('\t');
            appendEncoded(builder, ref.mtprotoChannelAccessHash);
        }
        return builder.toString();
    }

    /**
     * Lines with fewer than 6 fields are skipped. Lines with 6 to 10 fields are accepted, with the
     * missing fields empty or 0. Refs that fail hasDestination are dropped.
     */
    public static ArrayList<ChatTarget2> deserializeTelegramRefs(String encoded) {
        ArrayList<ChatTarget2> refs = new ArrayList<>();
        if (TextUtils.isEmpty(encoded)) return refs;
        for (String line : encoded.split("\\n")) {
            if (TextUtils.isEmpty(line)) continue;
            // The -1 limit keeps trailing empty fields, so a line ending in empty values still
            // counts its full field number.
            String[] parts = line.split("\\t", -1);
            if (parts.length < 6) continue;
            ChatTarget2 ref = new ChatTarget2(
                    decode(parts, 0),
                    decode(parts, 1),
                    decode(parts, 2),
                    decode(parts, 3),
                    decode(parts, 4),
                    parseLong(parts[5]),
                    decode(parts, 6),
                    decode(parts, 7),
                    decode(parts, 8),
                    parts.length > 9 ? (int) parseLong(parts[9]) : 0,
                    decode(parts, 10)
            );
            if (ref.hasDestination()) refs.add(ref);
        }
        return refs;
    }

}
