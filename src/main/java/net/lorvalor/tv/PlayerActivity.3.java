/*
 * Plays a stream through one of two back ends, a Media3 PlayerView or a LibVLC video layout, and
 * builds every view in code: buildUi stacks the video surfaces, a centered message overlay, a
 * diagnostics box, a custom VLC control bar and a bottom info panel. Playback input is prepared by
 * buildMediaSourceFactory, which sets HTTP limits and may add custom extractors, and by
 * buildPlaybackMediaItem, which tags each item with its episode key and the cast MIME type.
 * buildStreamFacts turns the shared activeStreamMetrics snapshot into network, buffer and
 * decryption text, and it logs a metrics line at most every five seconds. Static helpers let
 * listener classes call into the activity.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import org.videolan.libvlc.util.VLCVideoLayout;

public class PlayerActivity extends Activity {

    /**
     * Latest stream statistics; buildStreamFacts reads this reference inside a synchronized block
     * on the activity and returns an empty string while it is null.
     */
    private PlaybackInfo activeStreamMetrics;
    /**
     * Only reported in the extractor policy log line written by buildMediaSourceFactory.
     */
    int currentBackendTdlibUnsafeParts;
    private TextView diagnosticsOverlay;
    /**
     * Wall-clock time of the last metrics log line. It starts at 0, so the first buildStreamFacts
     * call always logs.
     */
    private long lastStreamMetricsLogMs;
    TextView overlay;
    private PlayerInfoPanel playerInfoPanel;
    PlayerView playerView;
    private View vlcBottomBar;
    FrameLayout vlcControls;
    private TextView vlcDurationText;
    private TextView vlcModeText;
    private TextView vlcPlayPauseButton;
    TextView vlcPositionText;
    private SeekBar vlcSeekBar;
    private VLCVideoLayout vlcVideoLayout;
    String currentCastTitle = "";
    /**
     * When non-empty, it is set as the MIME type of every MediaItem built by
     * buildPlaybackMediaItem.
     */
    String currentCastMime = "";
    /**
     * Free-text reason that is only written into the extractor policy log.
     */
    String currentBackendReason = "";
    /**
     * Step used in the VLC rewind and forward button descriptions. Those labels are built once, so
     * changing this value later does not update them.
     */
    private int seekStepSeconds = 15;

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
     * PlayerInfoPanel can fill and lay them out. The bar starts hidden (GONE) and is focusable and
     * clickable, so D-pad focus, OK and key events reach the panel's listeners once it is shown.
     */
    private void buildPlayerInfoPanel(FrameLayout root) {
        playerInfoPanel = new PlayerInfoPanel(this, createPlayerInfoHost());
        LinearLayout infoBar = new LinearLayout(this);
        infoBar.setOrientation(LinearLayout.HORIZONTAL);
        infoBar.setGravity(Gravity.CENTER_VERTICAL);
        infoBar.setPadding(playerInfoPanel.dp(44), playerInfoPanel.dp(10), playerInfoPanel.dp(44), playerInfoPanel.dp(10));
        infoBar.setFocusable(true);
        infoBar.setClickable(true);
        infoBar.setVisibility(View.GONE);
        infoBar.setBackground(playerInfoPanel.createBackground(false));
        infoBar.setOnFocusChangeListener(new FocusChangeListener(2, playerInfoPanel));
        infoBar.setOnClickListener(new androidx.mediarouter.app.d_2(1, playerInfoPanel));
        infoBar.setOnKeyListener(new PlayerKeyListener(2, playerInfoPanel));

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
        mainInfoColumn.addView(playerInfoPanel.titleView, new LinearLayout.LayoutParams(-1, -2));
        playerInfoPanel.subtitleView = new TextView(this);
        playerInfoPanel.subtitleView.setTextColor(Color.rgb(204, 228, 238));
        playerInfoPanel.subtitleView.setTextSize(12.5f);
        playerInfoPanel.subtitleView.setMaxLines(1);
        playerInfoPanel.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        playerInfoPanel.subtitleView.setPadding(0, playerInfoPanel.dp(2), 0, playerInfoPanel.dp(4));
        mainInfoColumn.addView(playerInfoPanel.subtitleView, new LinearLayout.LayoutParams(-1, -2));
        playerInfoPanel.detailView = new TextView(this);
        playerInfoPanel.detailView.setTextColor(Color.rgb(238, 244, 247));
        playerInfoPanel.detailView.setTextSize(12.8f);
        playerInfoPanel.detailView.setLineSpacing(playerInfoPanel.dp(1), 1.0f);
        playerInfoPanel.detailView.setMaxLines(2);
        playerInfoPanel.detailView.setEllipsize(TextUtils.TruncateAt.END);
        // A height of 0 with weight 1 makes the detail text take whatever vertical space the
        // title, subtitle and badge leave over.
        mainInfoColumn.addView(playerInfoPanel.detailView, new LinearLayout.LayoutParams(-1, 0, 1f));
        playerInfoPanel.badgeView = new TextView(this);
        playerInfoPanel.badgeView.setTextColor(Color.rgb(124, 230, 236));
        playerInfoPanel.badgeView.setTextSize(11.5f);
        playerInfoPanel.badgeView.setTypeface(Typeface.DEFAULT_BOLD);
        playerInfoPanel.badgeView.setPadding(0, playerInfoPanel.dp(4), 0, 0);
        playerInfoPanel.badgeView.setText("Su torna ai controlli · OK chiude");
        mainInfoColumn.addView(playerInfoPanel.badgeView, new LinearLayout.LayoutParams(-1, -2));
        // A width of 0 with weight 1 gives the text column all the horizontal space left after the
        // poster.
        infoBar.addView(mainInfoColumn, new LinearLayout.LayoutParams(0, -1, 1f));
        playerInfoPanel.infoBar = infoBar;

        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(-1, playerInfoPanel.dp(126), Gravity.BOTTOM);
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
            CpuFeatures cpu = CryptoDiagnostics.cpuFeatures(this);
            String cryptoText;
            // Without CPU features the decryption block is omitted entirely rather than shown half
            // empty.
            if (cpu == null) {
                cryptoText = "";
            } else {
                CryptoReading reading = CryptoDiagnostics.lastReading;
                String decryptPath;
                // With no measured reading yet, the decrypt path is inferred from the CPU's AES
                // flag and the source says real reads are pending.
                if (reading == null) {
                    decryptPath = cpu.hasAesHardware ? "hardware_aes_expected" : "software_fallback";
                } else {
                    decryptPath = reading.decryptPath;
                }
                String source = reading == null ? "in attesa letture reali" : reading.source;
                String mode = reading == null ? stream.getTitle() : reading.mode;
                double throughput = reading == null ? 0.0 : reading.throughputMbps;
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
                    diag.append(CryptoDiagnostics.formatMbps(throughput)).append(" MB/s");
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
            CpuFeatures logCpu = CryptoDiagnostics.cpuFeatures(this);
            String cryptoLog;
            if (logCpu == null) {
                cryptoLog = "";
            } else {
                CryptoReading logReading = CryptoDiagnostics.lastReading;
                double logThroughput = logReading == null ? 0.0 : logReading.throughputMbps;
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
                                : logReading.decryptPath)
                        .append(" throughput=").append(CryptoDiagnostics.formatMbps(logThroughput))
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
        vlcVideoLayout.setOnClickListener(new ControlClickListener(this, 17));
        root.addView(vlcVideoLayout, new FrameLayout.LayoutParams(-1, -1));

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
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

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
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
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
        FrameLayout.LayoutParams diagLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        diagLp.setMargins(dp(24), dp(84), dp(24), dp(112));
        root.addView(diagnosticsOverlay, diagLp);

        vlcControls = buildVlcControlsOverlay();
        // The VLC controls start hidden. Added as a full-screen layer, they sit above the video
        // and diagnostics but below the info bar.
        vlcControls.setVisibility(View.GONE);
        root.addView(vlcControls, new FrameLayout.LayoutParams(-1, -1));

        buildPlayerInfoPanel(root);
        // Null binds the info panel's initial empty state before any media is known.
        bindPlayerInfoData(null);
    }

    /**
     * Builds the LibVLC control layer: a title header at the top and a 118 dp bottom bar holding a
     * seek bar, position and duration text, play and seek buttons, and info and back-to-ExoPlayer
     * actions. Each button hands its action to a ControlClickListener bound to this activity.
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
        header.addView(title, new LinearLayout.LayoutParams(-1, -2));
        header.addView(vlcModeText, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.START);
        headerLp.setMargins(dp(30), dp(22), dp(30), 0);
        panel.addView(header, headerLp);

        FrameLayout bottomBar = new FrameLayout(this);
        vlcBottomBar = bottomBar;
        bottomBar.setBackgroundColor(Color.argb(210, 7, 16, 24));
        bottomBar.setPadding(dp(24), dp(8), dp(24), dp(8));
        panel.addView(bottomBar, new FrameLayout.LayoutParams(-1, dp(118), Gravity.BOTTOM));

        vlcSeekBar = new SeekBar(this);
        // The seek bar works in 0–1000 steps, independent of the media duration; SeekBarListener
        // receives its changes.
        vlcSeekBar.setMax(1000);
        vlcSeekBar.setProgress(0);
        vlcSeekBar.setFocusable(true);
        vlcSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        FrameLayout.LayoutParams seekLp = new FrameLayout.LayoutParams(-1, dp(42), Gravity.TOP);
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
        FrameLayout.LayoutParams timesLp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        timesLp.setMargins(dp(34), 0, 0, dp(14));
        bottomBar.addView(times, timesLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        View rewind = vlcButton("↶", "Indietro " + seekStepSeconds + " secondi");
        // The play/pause button is kept in a field so that its glyph can be updated later.
        vlcPlayPauseButton = vlcButton("Ⅱ", "Play pausa");
        View forward = vlcButton("↷", "Avanti " + seekStepSeconds + " secondi");
        rewind.setOnClickListener(new ControlClickListener(this, 12));
        vlcPlayPauseButton.setOnClickListener(new ControlClickListener(this, 13));
        forward.setOnClickListener(new ControlClickListener(this, 14));
        buttons.addView(rewind, vlcButtonLp());
        buttons.addView(vlcPlayPauseButton, vlcButtonLp());
        buttons.addView(forward, vlcButtonLp());
        FrameLayout.LayoutParams buttonsLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonsLp.setMargins(0, 0, 0, dp(12));
        bottomBar.addView(buttons, buttonsLp);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        View info = vlcButton("ⓘ", "Informazioni");
        View reset = vlcButton("↩", "Torna a ExoPlayer");
        info.setOnClickListener(new ControlClickListener(this, 15));
        // The info button also handles a long press, through a separate listener.
        info.setOnLongClickListener(new ControlLongClickListener(this, 3));
        reset.setOnClickListener(new ControlClickListener(this, 16));
        actions.addView(info, vlcSmallButtonLp());
        actions.addView(reset, vlcSmallButtonLp());
        FrameLayout.LayoutParams actionsLp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        actionsLp.setMargins(0, 0, dp(34), dp(12));
        bottomBar.addView(actions, actionsLp);
        return panel;
    }

    /**
     * Lets listener classes outside the activity ask it to refresh its player facts text.
     */
    public static void runRefreshPlayerFacts(PlayerActivity activity) {
        activity.refreshPlayerFactsText();
    }

    /**
     * Static entry point that runs the activity's player-menu action for callers holding only the
     * activity reference.
     */
    public static void invokeShowPlayerMenu(PlayerActivity activity) {
        activity._lambda$showPlayerMenu$63();
    }

    /**
     * Forwards a dialog button press to the activity along with the dialog and the index of the
     * button pressed.
     */
    public static void invokeLibraryBotRequiredDialog(PlayerActivity activity, DialogInterface dialog, int which) {
        activity._lambda$showLibraryBotRequiredDialog$86(dialog, which);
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
    private boolean canOpenExternal(ArrayList<FileRef> queue, String localUri) {
        return (queue != null && !queue.isEmpty())
                || !TextUtils.isEmpty(localUri);
    }
}
