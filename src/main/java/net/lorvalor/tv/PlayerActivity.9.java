/*
 * Prepares and tracks playback in an ExoPlayer activity. Before a start, it checks whether an
 * incoming view intent must first be resolved on a background thread, and whether a stream
 * decision or a device, codec and network check calls for a prudent start. Each step is logged to
 * both the local debug log and the reporting logger. The prechecks return true when they have
 * taken over the start, usually by posting a continuation on progressHandler after a short delay,
 * so a caller must stop its own start path on true. noteSeekRequested shares the lastSeek and
 * heavy-recovery fields with the recovery logic, small helpers derive MIME types, labels, phone
 * numbers and download URLs from text, and the static relay methods forward callbacks to matching
 * instance methods.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.Locale;

public class PlayerActivity extends Activity {

    private ExoPlayer player;
    /**
     * Bound to the main looper, so every continuation posted here runs on the UI thread after the
     * current call has returned.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true by every seek request in noteSeekRequested.
     */
    boolean waitingForSeekFirstFrame;
    private boolean externalOpenIntent;
    private boolean rawMtprotoLoginInProgress;
    /**
     * Set to true the first time the capability check warns; while it stays true,
     * maybeWarnPlaybackCapability returns false at once, so the prudent-start path is taken only
     * once.
     */
    private boolean capabilityForcePlayOnce;
    /**
     * lastHeavySeekRecoveryTargetMs starts at Long.MIN_VALUE, meaning no recovery recorded.
     * noteSeekRequested tests for that value before subtracting, so the distance is never computed
     * from it.
     */
    private java.util.ArrayList<ChatTarget2> currentCastRefs = new java.util.ArrayList<>(); private android.net.Uri currentCastUri; String currentCastTitle = "", currentCastMime = ""; long lastSeekWallMs, lastSeekTargetMs; private long lastHeavySeekRecoveryTargetMs = Long.MIN_VALUE;
    /**
     * seekLogId grows by one per seek request, and activeSeekLogId keeps the latest value so that
     * log lines of one seek share the same seekId.
     */
    private long lastHeavySeekRecoveryWallMs; private boolean heavySeekRecoveryUsed; private int seekLogId; int activeSeekLogId;
    /**
     * While this dialog is showing, the raw precheck returns true without showing anything again.
     */
    private AlertDialog rawMtprotoDialog;

    /**
     * Returns true only for ACTION_VIEW intents that carry data which parseEmbyStreamRequest
     * accepts. Resolution then goes on in the thread started here, so the caller must not start
     * playback on true; on false nothing has been shown or started.
     */
    private boolean maybeResolveEmbyExternalBeforePlayback() {
        Intent incomingIntent = getIntent();
        if (incomingIntent == null || !Intent.ACTION_VIEW.equals(incomingIntent.getAction()) || incomingIntent.getData() == null) return false;
        Uri rawUri = incomingIntent.getData();
        TrackMetadata appEnv = parseEmbyStreamRequest(rawUri);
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
        // This state test comes before the in-progress checks, so in state 3 the method returns
        // false even while a login is flagged.
        if (RawMtprotoPreconnect.INSTANCE.state == 3) return false;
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
            progressHandler.postDelayed(new ActionRunnable2(this, onContinueTdlib, 23), 450L);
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
        progressHandler.postDelayed(new ActionRunnable2(this, onContinueTdlib, 23), 450L);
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
        // Size is the sum of each ref's sequenceId, with null refs and negative values counted as
        // 0. For example, refs of 20 GiB and 16 GiB total 36 GiB, which passes the 35 GiB
        // threshold, so fourK becomes true without any keyword.
        if (refs != null) for (ChatTarget2 ref : refs) sizeBytes += ref == null ? 0L : Math.max(0L, ref.sequenceId);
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
            for (ChatTarget2 ref : refs) if (ref != null && !TextUtils.isEmpty(ref.handle)) return ref.handle;
            for (ChatTarget2 ref : refs) if (ref != null && !TextUtils.isEmpty(ref.title)) { String m = mimeFromUri(Uri.parse(ref.title)); if (!TextUtils.isEmpty(m)) return m; }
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

    final String nextEpisodeLabel(EpisodeEntry entry) {
        if (entry == null) return "";
        String prefix = "";
        // The prefix appears only when both numbers are positive; for example, season 2, episode 5
        // gives "S2:E5 · " before the title.
        if (entry.seasonNumber > 0 && entry.episodeNumber > 0) {
            prefix = "S" + entry.seasonNumber + ":E" + entry.episodeNumber + " \u00b7 ";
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
                && Math.abs(lastHeavySeekRecoveryTargetMs - target) <= 3000L
                && now - lastHeavySeekRecoveryWallMs < 60000L;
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
        playerActivity.onLibraryBotRequiredDialogCallback(dialogInterface);
    }

    public static void relayRawMtprotoCodeRequest(int i, Runnable OnCancel, Runnable onSubmit, String str, PlayerActivity playerActivity) {
        // The arguments are passed on in a different order than they arrive: the code, the string,
        // then the cancel and submit callbacks.
        playerActivity.onRawMtprotoCodeRequestResult(i, str, OnCancel, onSubmit);
    }

     public static void relayControllerButtonClick(PlayerActivity playerActivity, View view) {
        playerActivity.onControllerButtonClick(view);
     }

    public static void relayRawMtprotoPasswordDialog(PlayerActivity playerActivity, Runnable OnCancel, View layout) {
        playerActivity.onRawMtprotoPasswordDialogClick(OnCancel, layout);
    }

    public static void relayTelegramCoreStream(PlayerActivity playerActivity, int playerState, String playerType, Exception mLibrary, ArrayList cacheSources) {
        // The raw ArrayList is passed on unchanged as the cache-source list.
        playerActivity.onTelegramCoreStreamResult(playerState, playerType, mLibrary, cacheSources);
    }

}
