/*
 * Sets up and describes video playback in an Android activity built on Media3 ExoPlayer. Chapter
 * start times are generated at even intervals from the stream duration and drawn on the
 * DefaultTimeBar as ad-group ticks. Controller buttons, the next-episode panel and the progress
 * bar are found inside the PlayerView and wired to shared click, long-click, key and focus
 * listeners, each carrying an action index. buildLoadControl and buildExtractorFactory choose
 * buffer sizes and extractor setup from file size, bitrate demand and RAM profile, and log each
 * choice. A diagnostics overlay joins one StreamMetrics snapshot with player state and the
 * backend-reason fields.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;

/**
 * Holds the player, the views looked up from the PlayerView, the chapter list and the details of
 * the last backend choice; view fields stay null until the matching bind method finds them.
 */
public class PlayerActivity extends Activity {
    /**
     * No automatic chapter may start within the last 90 seconds of the stream.
     */
    private static final int END_GRACE_MS = 90000;
    /**
     * Upper bound on generated chapters; automaticChapterIntervalMs also widens the interval so
     * that the duration divided by it stays below this count.
     */
    private static final int MAX_AUTO_CHAPTERS = 36;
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

    /**
     * Read under the activity's monitor in buildDiagnosticsOverlayText, so writers should hold the
     * same lock; null means no stream metrics, and the overlay then shows zeros and "-".
     */
    private StreamMetrics activeStreamMetrics;
    private ExoPlayer player;
    PlayerView playerView;
    View nextPanel;
    TextView nextOverlay;
    ProgressBar nextProgress;
    /**
     * Ordered by start time, with the first chapter at 0; either empty or holding at least two
     * entries after buildAutomaticChapters.
     */
    private final ArrayList<Chapter> playerChapters = new ArrayList<>();
    /**
     * Duration the current chapter list was built for.
     */
    private long playerChaptersDurationMs;
    String currentCastTitle = "";
    /**
     * Reason code that backendReasonLabel turns into a label; the counters below fill in the
     * numbers some labels show.
     */
    String currentBackendReason = "";
    private int currentBackendParts;
    private int currentBackendRawReadyParts;
    private int currentBackendRequiredMbps;
    int currentBackendTdlibUnsafeParts;
    private View exoBottomBar;
    private TextView playerTitle;
    private TextView playerFacts;
    private TextView playerFinishes;
    private PlayerInfoPanel playerInfoPanel;
    private View progressBarView;
    /**
     * Seek step used for the rewind and forward content descriptions and the time bar key
     * increment; both copy the value when they are bound.
     */
    private int seekStepSeconds = 15;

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
            markerTimesMs[index] = playerChapters.get(index + 1).startMs;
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
    private long automaticChapterIntervalMs(long durationMs) {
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
     * ControlClickListener or ControlLongClickListener instances. The integer passed to each
     * listener is what tells the shared listener class which action to run, so changing an index
     * changes the button's behaviour. Buttons missing from the layout are skipped.
     */
    private void bindControllerButtons() {
        View firstButton = playerView.findViewById(2131296616);
        View lastButton = playerView.findViewById(2131296631);
        View infoButton = playerView.findViewById(2131296619);
        View thirdButton = playerView.findViewById(2131296618);
        View secondButton = playerView.findViewById(2131296617);
        View extraButton = playerView.findViewById(2131296627);
        View rewindButton = playerView.findViewById(2131296629);
        View forwardButton = playerView.findViewById(2131296630);
        View nextButton = playerView.findViewById(androidx.media3.ui.R.id.exo_next);
        View previousButton = playerView.findViewById(androidx.media3.ui.R.id.exo_prev);
        // These view references are stored in fields for later updates, unlike the buttons, which
        // only need their listeners.
        exoBottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        playerTitle = (TextView) playerView.findViewById(2131296628);
        playerFacts = (TextView) playerView.findViewById(2131296624);
        playerFinishes = (TextView) playerView.findViewById(2131296625);
        if (firstButton != null) {
            firstButton.setOnClickListener(new ControlClickListener(this, 0));
        }
        if (lastButton != null) {
            lastButton.setOnClickListener(new ControlClickListener(this, 4));
        }
        // The info button is forced visible, focusable and clickable so it can be reached by focus
        // navigation as well as touch; long-press has its own action.
        if (infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setFocusable(true);
            infoButton.setClickable(true);
            infoButton.setContentDescription("Scheda contenuto");
            infoButton.setOnClickListener(new ControlClickListener(this, 5));
            infoButton.setOnLongClickListener(new ControlLongClickListener(this, 0));
        }
        if (thirdButton != null) {
            thirdButton.setOnClickListener(new ControlClickListener(this, 6));
            thirdButton.setOnLongClickListener(new ControlLongClickListener(this, 1));
        }
        if (secondButton != null) {
            secondButton.setOnClickListener(new ControlClickListener(this, 7));
        }
        if (extraButton != null) {
            extraButton.setOnClickListener(new ControlClickListener(this, 8));
            extraButton.setOnLongClickListener(new ControlLongClickListener(this, 2));
        }
        if (rewindButton != null) {
            rewindButton.setVisibility(View.VISIBLE);
            rewindButton.setFocusable(true);
            rewindButton.setClickable(true);
            // The description copies seekStepSeconds at bind time, for example "Indietro 15
            // secondi".
            rewindButton.setContentDescription("Indietro " + seekStepSeconds + " secondi");
            rewindButton.setOnClickListener(new ControlClickListener(this, 9));
        }
        if (forwardButton != null) {
            forwardButton.setVisibility(View.VISIBLE);
            forwardButton.setFocusable(true);
            forwardButton.setClickable(true);
            forwardButton.setContentDescription("Avanti " + seekStepSeconds + " secondi");
            forwardButton.setOnClickListener(new ControlClickListener(this, 1));
        }
        // Binds the progress bar between the seek buttons and the next/previous buttons; it
        // returns early if playerView is null.
        bindProgressBarFocus();
        if (nextButton != null) {
            nextButton.setOnClickListener(new ControlClickListener(this, 2));
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(new ControlClickListener(this, 3));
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
        this.nextPanel = playerView.findViewById(2131296620);
        nextOverlay = (TextView) this.playerView.findViewById(2131296622);
        nextProgress = (ProgressBar) this.playerView.findViewById(2131296621);
        View nextPanel = this.nextPanel;
        if (nextPanel != null) {
            nextPanel.setOnClickListener(new ControlClickListener(this, 10));
            this.nextPanel.setOnKeyListener(new PlayerKeyListener(0, this));
        }
    }

    /**
     * Does nothing while the info panel has not been created.
     */
    private void bindPlayerInfoData(PlayerInfoData data) {
        PlayerInfoPanel playerInfoPanel = this.playerInfoPanel;
        if (playerInfoPanel != null) {
            playerInfoPanel.bind(data);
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
            view.setOnFocusChangeListener(new ViewFocusListener(1, this));
            view.setOnKeyListener(new PlayerKeyListener(1, this));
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
            playerChapters.add(new Chapter(startMs, "Capitolo " + number));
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
        StreamMetrics metrics;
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
        double liveMBps = metrics == null ? 0.0 : metrics.liveMBps();
        double averageMBps = metrics == null ? 0.0 : metrics.averageMBps();
        long downloadedBytes = metrics == null ? 0L : metrics.downloadedBytes();
        int activeConnections = metrics == null ? 0 : metrics.activeConnections();
        int totalConnections = metrics == null ? 0 : metrics.totalConnections();
        String transport = metrics == null ? "-" : metrics.transportLabel();
        String dataDetail = metrics == null ? "" : metrics.dataDetail();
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
        builder.append(metrics == null ? "-" : shortStreamMode(metrics.streamMode()));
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
        boolean heavyTelegramDemand = requiredTelegramMBps >= 70 || fileSize >= 40L * 1024L * 1024L * 1024L;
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

}
