/*
 * Turns an incoming view intent into the player's current source (a direct URI, or a list of
 * Telegram message parts carried as parallel intent extras) and keeps the extras consistent so
 * later code can read them back. When the main player struggles it falls back to LibVLC, or
 * reopens the source near the last seek target; for LibVLC, a seek target is also mapped to a byte
 * offset in the internal stream. Shared state such as the cast URI, refs, title, mime and the seek
 * timestamps is written here and read by the recovery paths. It also builds chapter markers for
 * long media, the facts panel text and small dialog widgets.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import org.videolan.libvlc.MediaPlayer;

// This file is one part of the PlayerActivity class. It covers external open intents,
// Telegram part references, seek recovery, chapter markers and the player facts text.
// Members used here that are declared in other parts:
//   void applyPlayerChapterMarkers()
//   void buildAutomaticChapters(long playerChaptersDurationMs)
//   String buildStreamFacts(boolean z)
//   String cleanExternalTitle(String s)
//   long currentPlaybackDurationMs()
//   long currentPlaybackPositionMs()
//   int dp(int i)
//   String firstNonEmpty(String... ss)
//   String get(ArrayList<String> list, int i)
//   boolean isExternalTelegramDownloadIntent()
//   void onNextEpisodeInfoLoaded(MediaEntry nextEpisode)
//   void onPlaybackCapabilityWarning()
//   void playAfterLibraryBotRequest(ArrayList list, String s, String s1, long l, String s2)
//   void onLibVlcEvent(MediaPlayer.Event event)
//   String mimeFromRefs(ArrayList<ChatTarget2> list)
//   String mimeFromUri(Uri uri)
//   void openPlaybackSourceAt(ArrayList<ChatTarget2> list, String s, String s1, String s2, String s3, long l)
//   PlaylistSpec parseExternalTelegramDownloadLink(Uri uri, String s, String s1)
//   void persistReadPermissionIfPossible(Intent intent, Uri uri)
//   String playerStateLine(String s)
//   Uri resolveStrmTarget(Uri uri, String s, String s1)
//   String safe(String s)
//   String safeContentType(Uri uri)
//   String safeTitle(String s)
//   String safeUrl(String s)
//   void setVlcControlsVisible(boolean vlcControlsVisible)
//   void showOverlay(String s)
//   void startLibVlcWithUrl(String vlcActiveUrl, long l, String s)
//   void stopActiveInternalStream()
//   long telegramRefsSize(ArrayList<ChatTarget2> list)
//   String titleFromUri(Uri uri)
//   void updateKeepScreenOn()
//   void updateVlcControls()
public class PlayerActivity extends Activity {
    PlayerView playerView;
    boolean ended;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    private long playerChaptersDurationMs;
    /**
     * Rebuilt only when the duration changes or the list is empty, and cleared for short or
     * unknown durations.
     */
    private final ArrayList<PlayerChapter> playerChapters = new ArrayList<>();
    private TextView playerFacts;

    private ExoPlayer player;
    private Uri currentCastUri;
    /**
     * Non-null by initialisation; prepareVlcUrlAndStart copies it before handing it to a
     * background thread.
     */
    private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>();
    String currentCastTitle = "";
    String currentCastMime = "";
    private String basePlayerFacts = "";
    private boolean externalOpenIntent;
    /**
     * Read under synchronized(this) together with activeStreamMetrics, so both are seen as one
     * snapshot.
     */
    private InternalStreamHandle activeInternalStreamHandle;
    private PlaybackInfo activeStreamMetrics;
    private String vlcActiveUrl = "";
    boolean compatibilityModeActive;
    private boolean aviSeekRecoveryUsed;
    /**
     * A value of 0 or less means no seek is remembered, and the recoveries fall back to the
     * player's current position.
     */
    long lastSeekTargetMs;
    /**
     * Wall-clock time of the last false end handled, used to debounce repeated reports within 1200
     * ms.
     */
    private long lastVlcFalseEndWallMs;
    private long lastVlcSeekTargetMs;
    private long lastVlcSeekWallMs;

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
        PlaylistSpec externalDownload = parseExternalTelegramDownloadLink(target, cleanTitle, type);
        // A parsed download link switches the source to Telegram parts; the intent extras are
        // rewritten so later reads of getIntent() see a Telegram source and no stream URL.
        if (externalDownload != null) {
            currentCastUri = null;
            currentCastMime = externalDownload.mimeType;
            currentCastTitle = externalDownload.title;
            intent.putExtra("title", currentCastTitle);
            intent.putExtra("stream_url", "");
            intent.putExtra("media_type", currentCastMime.startsWith("audio/") ? "external_telegram_audio" : "external_telegram_video");
            intent.putExtra("channel_id", externalDownload.source);
            // The message id comes from the first part only, or is empty when there are no parts
            // or the first is null.
            intent.putExtra("message_id", !externalDownload.headers.isEmpty() && externalDownload.headers.get(0) != null ? externalDownload.headers.get(0).numericRef : "");
            intent.putExtra("file_id", "");
            intent.putExtra("external_telegram_download_link", true);
            putTelegramRefs(intent, externalDownload.headers);
            LorvalorSupport.appendDebugLog(this, "external_telegram_download_link", "uri=" + safeUrl(target.toString()) + " channel=" + safe(externalDownload.source) + " parts=" + externalDownload.headers.size() + " mime=" + safe(currentCastMime) + " title=" + safeTitle(currentCastTitle), null);
            MediaDatabaseUtils.logInfoAndReport(this, "LORVALOR_PLAYER", "external_telegram_download_link", "channel=" + MediaDatabaseUtils.sanitizeLogText(externalDownload.source) + " parts=" + externalDownload.headers.size() + " mime=" + MediaDatabaseUtils.sanitizeLogText(currentCastMime) + " title=" + safeTitle(currentCastTitle));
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
     * sequenceId, clamped to at least 0, goes to part_sizes.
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
            fileIds.add(ref == null ? "" : ref.username);
            names.add(ref == null ? "" : ref.title);
            mimes.add(ref == null ? "" : ref.handle);
            sizes[i] = ref == null ? 0 : Math.max(0, ref.sequenceId);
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
        self.onNextEpisodeInfoLoaded(next);
    }

    public static void invokeMaybeWarnPlaybackCapability(PlayerActivity self) {
        self.onPlaybackCapabilityWarning();
    }

    public static void invokeStartLibVlcWithUrlCallback(PlayerActivity self, MediaPlayer.Event event) {
        self.onLibVlcEvent(event);
    }

    public static void invokeRequestLibraryBotAndPlay(PlayerActivity self, ArrayList refs, String title, String mime, long totalBytes, String host) {
        self.playAfterLibraryBotRequest(refs, title, mime, totalBytes, host);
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
                Log.w("LorvalorPlayer", "Ignored empty Telegram ref index=" + i + " channel=" + safe(ref.chatRef) + " message=" + safe(ref.numericRef) + " fileId=" + safe(ref.username) + " file=" + safe(ref.title));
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

    private boolean heavySeekRecoveryUsed;
    private long lastHeavySeekRecoveryWallMs;
    /**
     * Long.MIN_VALUE stands for no heavy-seek recovery attempted yet.
     */
    private long lastHeavySeekRecoveryTargetMs = Long.MIN_VALUE;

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
        progressHandler.postDelayed(new androidx.media3.exoplayer.audio.c_2(this, targetMs, 2), 350);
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
        if (durationMs == C.TIME_UNSET || durationMs < 720000L) {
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

}
