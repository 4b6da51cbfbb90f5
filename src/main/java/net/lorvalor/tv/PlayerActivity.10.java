/*
 * Opens and drives playback for a TV player screen, choosing between a Telegram-backed stream, a
 * plain stream URL and an external player. Any non-empty reference plan always goes through
 * openTelegramCoreStream. That method first tries a prepared token and otherwise starts a
 * background launch task. A direct data-source path feeds ExoPlayer through
 * CachingDataSourceFactory. Every Telegram open bumps playbackOpenGeneration, so each request
 * carries its own number. The rest parses incoming links into stream requests and builds status,
 * diagnostic and timeout values. A compatibility flag switches those readings to LibVLC.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends Activity {
    /**
     * URL reported in the LibVLC branch of playerStateLine; starts empty rather than null so
     * logging never prints "null".
     */
    private String vlcActiveUrl = "";
    private ExoPlayer player;
    /**
     * Written under synchronized(this) because a factory cache is published here while other
     * threads may read it; cleared to null when a direct open fails.
     */
    private PlaybackInfo activeStreamMetrics;
    private TextView playerFacts;
    private long mediaId;
    MediaEntry nextEpisode;
    /**
     * One-shot latch: once set, preloadNextEpisodeIfNeeded never starts another preload thread.
     */
    private boolean nextPreloadStarted;
    private boolean rawMtprotoForceTdlibOnce;
    int currentBackendTdlibUnsafeParts;
    String currentBackendReason = "";
    boolean aviCompatibilityMode;
    boolean compatibilityModeActive;
    String currentCastMime = "";
    /**
     * True only while the direct data-source path owns playback; the core-stream and plain-URL
     * paths reset it to false.
     */
    private boolean currentPlaybackUsesDirectTelegramDataSource;
    /**
     * Incremented before each Telegram open, so a later request always holds a larger number than
     * an earlier one.
     */
    private int playbackOpenGeneration;
    boolean nextStarted;
    boolean ended;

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
                showOverlay("Telegram non pronto.\n\n" + TelegramDirectClient.instance.statusText() + "\n\nApri Impostazioni, completa il login Telegram e riprova.");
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
                TvStreamingSupport.runOnUiThread(this, new androidx.core.app.a_2(this, 1));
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
        activity.runLoadPreviousEpisodeInfo(current);
    }

    public static void delegateShowCastOptions(PlayerActivity activity) {
        activity.runShowCastOptions();
    }

    public static void delegateEmbyExternalResolve(PlayerActivity activity, TrackMetadata embyRequest, Uri uri, Intent intent) {
        activity.runEmbyExternalResolve(embyRequest, uri, intent);
    }

    private TrackMetadata parseEmbyStreamRequest(Uri uri) {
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
        return new TrackMetadata(baseBuilder.toString(), itemId, token);
    }

    private PlaylistSpec parseExternalTelegramDownloadLink(Uri uri, String titleHint, String mimeHint) {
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
        return new PlaylistSpec(refs, externalChannel, baseTitle, mime);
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
        else if (entry.count > 0) parts.add(String.valueOf(entry.count));
        // Prefers durationMs, then durationMinutes converted at 60,000 ms per minute; nothing is
        // shown unless the result is positive.
        long durationMs = entry.durationMs > 0 ? entry.durationMs : (entry.durationMinutes > 0 ? entry.durationMinutes * 60_000L : (long) (entry.averageRating * 1000));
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
        boolean sevenZeroStream = totalBytes >= 40L * 1024L * 1024L * 1024L
                || (decision != null && decision.requiredMbps >= 70);
        if (rawMtproto && sevenZeroStream && isRawResolvedDecision(decision)) {
            return profile != null && profile.lowRam ? 150_000 : 180_000;
        }
        if (rawMtproto && sevenZeroStream) return 90_000;
        return 45_000;
    }

}
