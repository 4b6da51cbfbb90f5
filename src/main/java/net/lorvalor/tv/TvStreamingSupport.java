/*
 * Keeps static helpers for a streaming client. It stores an MTProto session and API tokens
 * encrypted with Android Keystore AES-GCM keys, and it backs up and restores the user-state
 * database with password-derived AES-GCM keys. It also measures streaming throughput, collects
 * device and database diagnostics, and finds DLNA renderers and Cast/DIAL endpoints on the local
 * network. Static fields hold shared state: the current DLNA device and stream, a single progress
 * dialog, and rolling read counters guarded by stateLock. Cast preparation and stopping spawn
 * named worker threads, and UI updates go through runOnUiThread.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.lorvalor.tv.BackupIdentity;
import compat.KeyStoreCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funzioni statiche di supporto: sessione raw, statistiche crypto dello stream, benchmark,
 * diagnostica, backup cifrati dello stato app e trasmissione DLNA/Cast.
 */
public abstract class TvStreamingSupport {

    /**
     * Renderer currently receiving a DLNA cast; stopDlnaCast reads it and then clears it together
     * with pendingStream.
     */
    public static MediaMetadata4 dlnaDevice;

    /**
     * Stream being cast; stopDlnaCast clears it alongside dlnaDevice before the stop request runs
     * on a worker thread.
     */
    public static CastTarget pendingStream;

    public static InternalStreamHandle pendingSession;

    /**
     * The one progress dialog shared by showProgressDialog, dismissProgressDialog and
     * showInfoDialog; showing a new dialog dismisses the previous one first, and dismissal always
     * nulls this field.
     */
    public static AlertDialog progressDialog;

    /**
     * Lazily filled CPU crypto info; volatile so getCryptoDiagnostics can return it without taking
     * stateLock once it is set.
     */
    public static volatile CpuInfo cryptoDiagnostics;

    /**
     * Latest snapshot built by recordReadMetrics; written under stateLock and volatile so readers
     * see the newest report without locking; null after resetStreamCryptoStats.
     */
    public static volatile PerformanceReport streamCryptoStats;

    /**
     * Start of the current measurement window in elapsedRealtime milliseconds; 0 means no window
     * is open, and the next read opens one.
     */
    public static long windowStartMs;

    /**
     * Bytes read since windowStartMs; set back to 0 each time a log line is emitted.
     */
    public static long windowBytes;

    /**
     * Bytes read since the last resetStreamCryptoStats; unlike windowBytes, logging does not clear
     * it.
     */
    public static long totalBytes;

    /**
     * Elapsed-realtime time of the last emitted log line; 0 lets the first qualifying window log
     * at once.
     */
    public static long lastLogMs;

    /**
     * Guards the four counters above, the streamCryptoStats update and the lazy assignment of
     * cryptoDiagnostics.
     */
    public static final Object stateLock = new Object();

    /**
     * Builds the device-bound backup identity from a persisted random user UUID, the SHA-256 hex
     * of the stored license id, the SHA-256 hex of a device id, and the Telegram account key and
     * username. The device id is the system ANDROID_ID, or a random UUID when that is empty, and
     * it is saved on first use so later calls produce the same hash. restoreBackup uses this
     * identity only as its fallback key, and because a device hash is included, deriveBackupKey
     * takes its non-Telegram seed for it.
     */
    public static BackupIdentity buildUserCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String uuid = prefs.getString("tv_user_uuid", "");
        // Generated once and persisted with apply, so both identity builders agree on the same
        // UUID afterwards.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("tv_user_uuid", uuid).apply();
        }

        String licenseId = prefs.getString("tv_license_id", "");
        String deviceId = prefs.getString("tv_device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
            prefs.edit().putString("tv_device_id", deviceId).apply();
        }

        Account account = AppSession.instance.getAccountInfo();
        // Missing account fields become empty strings, so the identity never carries nulls into
        // the key seed.
        String telegramId = TextUtils.isEmpty(account.key) ? "" : account.key;
        String telegramUsername = TextUtils.isEmpty(account.username) ? "" : account.username;

        return new BackupIdentity(
                uuid,
                sha256Hex(licenseId),
                sha256Hex(deviceId),
                telegramId,
                telegramUsername
        );
    }

    /**
     * Returns 0 for null, missing paths and directories, so callers can sum the lengths of
     * optional files without checking them first.
     */
    public static long safeFileLength(File file) {
        return file != null && file.isFile() ? Math.max(0L, file.length()) : 0L;
    }

    /**
     * Reads the stored session bytes: a value prefixed "v2:" is decrypted with the Keystore key,
     * and any other value is read as plain Base64. Every failure, including a missing key or a
     * failed GCM tag check, yields an empty array, which hasRawSession treats as no session.
     */
    public static byte[] loadRawSession(Context context) {
        SharedPreferences prefs = getRawPrefs(context);
        if (prefs == null) {
            return new byte[0];
        }

        String encoded = prefs.getString("raw_session_v1", "");
        if (TextUtils.isEmpty(encoded)) {
            return new byte[0];
        }

        try {
            // The preference key keeps its v1 name, while saveRawSession writes the "v2:"
            // encrypted form into it.
            if (encoded.startsWith("v2:")) {
                return decryptRawSession(encoded.substring(3));
            }

            return Base64.decode(encoded, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * Records the outcome of the last connection attempt with a wall-clock timestamp and a
     * one-line detail of at most 160 characters.
     */
    public static void saveConnectResult(Context context, String detail, boolean success) {
        SharedPreferences prefs = getRawPrefs(context);
        if (prefs == null) {
            return;
        }

        prefs
                .edit()
                .putBoolean("last_connect_ok", success)
                .putLong("last_connect_at", System.currentTimeMillis())
                .putString("last_connect_detail", truncateDetail(detail))
                .apply();
    }

    /**
     * Updates the stored reason why the raw path is disabled. A reason that mentions
     * FILE_REFERENCE clears both the reason and the disable deadline. Any other reason clears only
     * the deadline and stores a speed message with the reason appended, truncated to 160
     * characters.
     */
    public static void saveRawDisabledReason(Context context, String reason) {
        SharedPreferences prefs = getRawPrefs(context);
        if (prefs == null) {
            return;
        }

        if (!TextUtils.isEmpty(reason) && reason.contains("FILE_REFERENCE")) {
            prefs
                    .edit()
                    .remove("raw_disabled_until")
                    .remove("raw_disabled_reason")
                    .apply();
            return;
        }
        // formatTwoDecimals(0.0) gives "0.00", so the stored text reads "raw lento persistente:
        // 0.00 MB/s" followed by the reason when one is given.
        String speedReason = "raw lento persistente: " + formatTwoDecimals(0.0d) + " MB/s"
                + (TextUtils.isEmpty(reason) ? "" : " " + reason);

        prefs
                .edit()
                .remove("raw_disabled_until")
                .putString("raw_disabled_reason", truncateDetail(speedReason))
                .apply();
    }

    /**
     * Opens Telegram-backed files in an external player. It returns early when the activity is
     * finishing and shows a toast when there are no file references. Otherwise it shows progress
     * on the UI thread and does the preparation on a named worker thread.
     */
    public static void openExternalPlayer(
            Activity activity,
            String title,
            String mime,
            ArrayList<ChatTarget2> files
    ) {
        if (activity.isFinishing()) {
            return;
        }

        if (files == null || files.isEmpty()) {
            showToast(activity, "Nessun riferimento Telegram disponibile per il player esterno.");
            return;
        }

        // Progress UI is posted before the worker starts, so it appears before any slow
        // preparation.
        runOnUiThread(activity, new androidx.core.app.CastProgressTask(activity, 1));

        new Thread(
                new androidx.media3.exoplayer.source.preload.b_2(activity, title, mime, files, 2),
                "lorvalor-external-prepare-telegram"
        ).start();
    }

    /**
     * Opens the stream URI through a system chooser, defaulting the MIME type to video/mp4 and
     * passing the title as EXTRA_TITLE when one is present. If no activity can handle it or the
     * launch throws, the error goes to the debug log and an info dialog is shown instead of a
     * crash.
     */
    public static void launchExternalPlayer(
            Activity activity,
            String uri,
            String mime,
            String title
    ) {
        try {
            Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
            vlcIntent.setDataAndType(Uri.parse(uri), TextUtils.isEmpty(mime) ? "video/mp4" : mime);
            if (!TextUtils.isEmpty(title)) {
                vlcIntent.putExtra(Intent.EXTRA_TITLE, title);
            }
            // NEW_TASK lets the chosen player start in its own task.
            vlcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(vlcIntent, "Apri stream Lorvalor"));
        } catch (Exception exception) {
            String message = exception.getMessage();
            LorvalorSupport.appendDebugLog(activity, "cast_external_failed", message == null ? "" : message, exception);
            showInfoDialog(activity, "Nessun player esterno compatibile trovato.");
        }
    }

    /**
     * Passes the cast target's title, URI and MIME type on to launchExternalPlayer.
     */
    public static void openStreamFromInfo(Activity activity, CastTarget target) {
        String title = target.title;
        launchExternalPlayer(activity, target.uri, target.mimeType, title);
    }

    /**
     * Goes through the application context, so the preferences are never tied to an activity; a
     * null context gives null, which every caller in this class checks.
     */
    public static SharedPreferences getRawPrefs(Context context) {
        return context == null ? null : context.getApplicationContext().getSharedPreferences("lorvalor_raw_mtproto", Context.MODE_PRIVATE);
    }

    /**
     * Feeds one read into the rolling throughput stats. Each call adds the bytes to the window and
     * the total, then rebuilds streamCryptoStats with the per-read speed and the window average.
     * It emits a log line at most every 2 s. Calls with no context, no bytes or no CPU info are
     * ignored, and logging runs after the lock is released so I/O does not hold up other readers.
     */
    public static void recordReadMetrics(
            Context context,
            String clientType,
            String method,
            int bytesRead,
            long readMs
    ) {
        if (context == null || bytesRead <= 0) {
            return;
        }

        CpuInfo crypto = getCryptoDiagnostics(context);
        if (crypto == null) {
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        String safeClientType = TextUtils.isEmpty(clientType) ? "tdlib-read" : clientType;
        String safeMethod = TextUtils.isEmpty(method) ? "TDLIB" : method;
        // Tracing the two expressions: with AES hardware the mode is "hardware_aes_expected" and
        // the warning ends up empty; without it the mode is "software_fallback" and the warning is
        // "cpu_without_aes_hardware".
        String cryptoMode = crypto.hasAesHardware ? "hardware_aes_expected" : "software_fallback";
        String warning = crypto.hasAesHardware && "software_fallback".equals(cryptoMode)
                ? "aes_hardware_available_but_software_fallback"
                : !crypto.hasAesHardware
                        ? "cpu_without_aes_hardware"
                        : "";
        // readMs is floored at 1 to avoid dividing by zero; for example, 1,048,576 bytes in 0 ms
        // is treated as 1 ms, giving 1000 MiB/s.
        double instantaneousSpeed = megabytesPerSecond(bytesRead, Math.max(1L, readMs));

        String statsToLog = null;
        synchronized (stateLock) {
            // The first read after a reset opens the window at the current time, so its elapsed
            // time starts at the 1 ms floor.
            if (windowStartMs <= 0L) {
                windowStartMs = nowMs;
            }

            windowBytes += bytesRead;
            totalBytes += bytesRead;

            // Example: 300 KiB read over 800 ms since the window opened, 3 s after the last log,
            // passes all three checks below, while 200 KiB would fail the byte check and keep
            // accumulating.
            long elapsedMs = Math.max(1L, nowMs - windowStartMs);
            double averageSpeed = megabytesPerSecond(windowBytes, elapsedMs);
            PerformanceReport stats = new PerformanceReport(
                    crypto,
                    cryptoMode,
                    warning,
                    safeClientType,
                    safeMethod,
                    instantaneousSpeed,
                    averageSpeed,
                    totalBytes
            );
            streamCryptoStats = stats;
            // Log al massimo ogni 2 s, e solo dopo almeno 256 KiB e 750 ms di finestra.
            boolean timeToReport = lastLogMs <= 0L || nowMs - lastLogMs >= 2000L;
            boolean enoughBytes = windowBytes >= 256 * 1024;
            boolean enoughTime = elapsedMs >= 750L;

            if (timeToReport && enoughBytes && enoughTime) {
                // The description is built from the window values before the next lines reset
                // them.
                statsToLog = stats.describe(windowBytes, elapsedMs);
                lastLogMs = nowMs;
                windowBytes = 0L;
                windowStartMs = nowMs;
            }
        }

        if (!TextUtils.isEmpty(statsToLog)) {
            Log.i("LORVALOR_STREAM_CRYPTO", statsToLog);
            LorvalorSupport.appendDebugLog(
                    context.getApplicationContext(),
                    "stream_crypto_runtime",
                    "tag=LORVALOR_STREAM_CRYPTO " + statsToLog,
                    null
            );
        }
    }

    /**
     * Clears the counters, the log clock and the last snapshot under the lock, so the next read
     * starts a fresh window and total; the reason is sanitized before it is logged.
     */
    public static void resetStreamCryptoStats(String reason) {
        synchronized (stateLock) {
            windowStartMs = 0L;
            windowBytes = 0L;
            totalBytes = 0L;
            lastLogMs = 0L;
            streamCryptoStats = null;
        }

        Log.i("LORVALOR_STREAM_CRYPTO", "reset reason=" + MediaDatabaseUtils.sanitizeLogText(reason));
    }

    /**
     * Formats with Locale.US so the decimal separator is a dot that Double.parseDouble accepts;
     * for example, 3.14159 becomes 3.142.
     */
    public static double roundToThreeDecimals(double value) {
        return Double.parseDouble(String.format(Locale.US, "%.3f", value));
    }

    /**
     * Runs measureStreamThroughput with temporary streaming flags: raw mode forced on and not
     * force-disabled, the requested TDLib fallback, and an in-flight limit derived from the worker
     * count. The previous flag state is captured first and restored in finally, even when the
     * benchmark throws.
     */
    public static String runStreamBenchmark(
            Context context,
            ArrayList<ChatTarget2> files,
            int requestedWorkers,
            boolean forceTdlibFallback,
            int testWindowMb
    ) throws InterruptedException, TimeoutException, JSONException {
        Context appContext = context == null ? null : context.getApplicationContext();
        SharedPreferences flags = appContext == null
                ? null
                : appContext.getSharedPreferences("lorvalor_streaming_flags", Context.MODE_PRIVATE);

        // Stato dei flag prima del benchmark, ripristinato alla fine.
        StreamingFlagsSnapshot previousFlags;
        // Without preferences, the snapshot marks every key as absent and holds the same defaults
        // the getters use below.
        if (flags == null) {
            previousFlags = new StreamingFlagsSnapshot(false, false, false, false, true, false, false, 2);
        } else {
            // Records whether each key existed as well as its value, so the restore can tell an
            // explicit setting from a default.
            previousFlags = new StreamingFlagsSnapshot(
                    flags.contains("raw_mtproto_enabled"),
                    flags.contains("raw_mtproto_force_disabled"),
                    flags.contains("raw_mtproto_force_tdlib_fallback"),
                    flags.contains("raw_mtproto_max_inflight"),
                    flags.getBoolean("raw_mtproto_enabled", true),
                    flags.getBoolean("raw_mtproto_force_disabled", false),
                    flags.getBoolean("raw_mtproto_force_tdlib_fallback", false),
                    flags.getInt("raw_mtproto_max_inflight", 2)
            );
        }

        int workers = requestedWorkers;
        // A zero or negative request picks a count from the total file size: up to 4 GB gives 1
        // worker, up to 20 GB gives 4, and anything larger, or an unknown size of 0, gives 2. For
        // example, two parts of 3 GB each sum to 6 GB and get 4 workers.
        if (workers <= 0) {
            long estimatedBytes = 0L;
            for (ChatTarget2 file : files) {
                estimatedBytes += file == null ? 0L : Math.max(0L, file.sizeBytes);
            }

            if (estimatedBytes > 0L && estimatedBytes <= 4L * 1000L * 1000L * 1000L) {
                workers = 1;
            } else if (estimatedBytes > 0L && estimatedBytes <= 20L * 1000L * 1000L * 1000L) {
                workers = 4;
            } else {
                workers = 2;
            }
        }

        if (flags != null) {
            // commit is used instead of apply so the flags are written before the downloader is
            // built; the in-flight value is clamped to the range 1..4.
            flags
                    .edit()
                    .putBoolean("raw_mtproto_enabled", true)
                    .putBoolean("raw_mtproto_force_disabled", false)
                    .putBoolean("raw_mtproto_force_tdlib_fallback", forceTdlibFallback)
                    .putInt("raw_mtproto_max_inflight", Math.max(1, Math.min(4, workers)))
                    .commit();
        }

        try {
            return measureStreamThroughput(appContext, files, workers, forceTdlibFallback, testWindowMb);
        } finally {
            previousFlags.restore(flags);
        }
    }

    /**
     * Null-safe wrapper that posts the action to the activity's UI thread; a null activity drops
     * the action silently.
     */
    public static void runOnUiThread(Activity activity, Runnable action) {
        if (activity != null) {
            activity.runOnUiThread(new ActivityState(activity, action, 1));
        }
    }

    /**
     * Benchmarks one stream in three steps. A first 1 MiB read at offset 0 gives the time to first
     * byte, and sequential 1 MiB reads then run through a test window. Unless the benchmark is in
     * linear mode, a seek to the middle and five more seeks follow. The results, including the
     * cache hit ratio and the downloader mode, are returned as indented JSON and also logged on
     * one line, with throughput in MiB per second.
     */
    public static String measureStreamThroughput(
            Context context,
            ArrayList<ChatTarget2> files,
            int workers,
            boolean forceTdlibFallback,
            int testWindowMb
    ) throws InterruptedException, TimeoutException, JSONException {
        long startedAt = System.currentTimeMillis();
        StreamScheduler scheduler = null;
        TelegramStreamDownloader ownedDownloader = null;
        StreamCache ownedCache = null;
        try {
            TelegramStreamDownloader downloader = new TelegramStreamDownloader(context, workers, files);
            ownedDownloader = downloader;
            long fileSize = downloader.totalSize;
            String sessionName = "benchmark_" + System.currentTimeMillis();
            String mode = downloader.currentMode();
            // Files of at least 40 GiB in safe-range fallback mode use 1 MiB pieces; everything
            // else uses 512 KiB.
            int pieceSize = (fileSize >= 40L * 1024L * 1024L * 1024L && mode.contains("TDLIB_SAFE_RANGE_FALLBACK"))
                    ? 1048576
                    : 524288;
            StreamCache cache = ownedCache = new StreamCache(
                    context,
                    sessionName,
                    pieceSize,
                    67108864L,
                    536870912L
            );
            // Once the scheduler exists, closing it is the only cleanup in finally; before that
            // point, the cache and the downloader are closed individually.
            scheduler = new StreamScheduler(context, downloader, cache);
            scheduler.start();

            byte[] buffer = new byte[1048576];
            long firstByteStartedAt = System.currentTimeMillis();
            int firstRead = scheduler.read(0L, buffer, 1048576, false, true, true, "playback");
            long firstByteMs = System.currentTimeMillis() - firstByteStartedAt;

            // A negative first read counts as 0 bytes instead of subtracting from the total.
            long bytesRead = Math.max(0, firstRead);
            // A positive testWindowMb selects linear mode, which does only sequential reads over
            // that many MiB and skips the seek phase.
            boolean linearOnly = testWindowMb > 0;
            // Example: testWindowMb 0 with a 100 MiB file gives a 32 MiB window, testWindowMb 8
            // gives 8 MiB, and a 5 MiB file caps either one at 5 MiB.
            long testWindowBytes = Math.min(
                    fileSize,
                    (linearOnly ? Math.max(1L, testWindowMb) : 32L) * 1048576L
            );

            long minReadMs = Long.MAX_VALUE;
            long maxReadMs = 0L;
            // Starts at 1 MiB because offset 0 was already read, so a 32 MiB window gives 31 more
            // reads. The first empty or failed read ends the loop, and only the reads here and in
            // the seek list feed the min/max timings.
            for (long offset = 1048576L; offset < testWindowBytes; offset += 1048576L) {
                long readStartedAt = System.currentTimeMillis();
                int read = scheduler.read(offset, buffer, 1048576, false, true, true, "playback");
                long readMs = System.currentTimeMillis() - readStartedAt;
                if (read <= 0) {
                    break;
                }

                bytesRead += read;
                minReadMs = Math.min(minReadMs, readMs);
                maxReadMs = Math.max(maxReadMs, readMs);
            }

            long seekResumeMs = -1L;
            if (!linearOnly) {
                // The target is the file's midpoint but never inside the last 1 MiB, so the full
                // buffer can be read; a file under 1 MiB clamps the target to 0.
                long seekTarget = Math.max(
                        0L,
                        Math.min(
                                fileSize - 1048576,
                                fileSize / 2L
                        )
                );
                scheduler.seekTo(seekTarget);
                long seekStartedAt = System.currentTimeMillis();
                int seekRead = scheduler.read(
                        seekTarget,
                        buffer,
                        1048576,
                        false,
                        true,
                        true,
                        "playback"
                );
                // Times only the read after seekTo, so the figure covers resuming at the new
                // position.
                seekResumeMs = System.currentTimeMillis() - seekStartedAt;
                bytesRead += Math.max(0, seekRead);
            }

            // Fixed positions at 10%, 30%, 60%, 80% and 20% of the file, each clamped the same way
            // as the midpoint seek.
            long[] seekTargets = new long[]{
                    fileSize / 10L,
                    fileSize * 3L / 10L,
                    fileSize * 6L / 10L,
                    fileSize * 8L / 10L,
                    fileSize * 2L / 10L
            };
            // In linear mode the loop exits on its first pass, so no seek reads happen.
            for (long target : seekTargets) {
                if (linearOnly) {
                    break;
                }

                long normalized = Math.max(
                        0L,
                        Math.min(
                                fileSize - 1048576,
                                target
                        )
                );
                scheduler.seekTo(normalized);
                long readStartedAt = System.currentTimeMillis();
                int read = scheduler.read(
                        normalized,
                        buffer,
                        1048576,
                        false,
                        true,
                        true,
                        "playback"
                );
                long readMs = System.currentTimeMillis() - readStartedAt;
                if (read > 0) {
                    bytesRead += read;
                    minReadMs = Math.min(minReadMs, readMs);
                    maxReadMs = Math.max(maxReadMs, readMs);
                }
            }

            long durationMs = Math.max(1L, System.currentTimeMillis() - startedAt);
            double avgMBps = megabytesPerSecond(bytesRead, durationMs);
            // Every timed read asks for 1 MiB, so 1 divided by its seconds gives MiB/s for that
            // read: minMBps uses the slowest read and p95MBps the fastest. For example, a slowest
            // read of 250 ms gives 4.0 and a fastest of 50 ms gives 20.0; with no timed reads,
            // both are 0.
            double minMBps = maxReadMs <= 0L ? 0.0d : 1.0d / (Math.max(1L, maxReadMs) / 1000.0d);
            double p95MBps = minReadMs != Long.MAX_VALUE ? 1.0d / (Math.max(1L, minReadMs) / 1000.0d) : 0.0d;
            CacheStats stats = cache.stats();

            JSONObject result = new JSONObject();
            result.put("fileName", downloader.fileName);
            result.put("fileSize", fileSize);
            result.put("durationMs", durationMs);
            result.put("avgMBps", roundToThreeDecimals(avgMBps));
            result.put("minMBps", roundToThreeDecimals(minMBps));
            result.put("p95MBps", roundToThreeDecimals(p95MBps));
            result.put("firstByteMs", firstByteMs);
            // Fields this benchmark does not measure are written as JSON null, so the set of keys
            // stays the same.
            result.put("firstFrameMs", JSONObject.NULL);
            result.put("seekResumeMs", linearOnly ? JSONObject.NULL : Long.valueOf(seekResumeMs));
            result.put("rebufferCount", JSONObject.NULL);
            result.put("cacheHitRatio", roundToThreeDecimals(stats.hitRatio));
            result.put("workers", downloader.workerCount);
            result.put("requestedWorkers", workers);
            result.put("forceTdlib", forceTdlibFallback);
            result.put("linearOnly", linearOnly);
            result.put("linearMiB", linearOnly ? Integer.valueOf(testWindowMb) : JSONObject.NULL);
            result.put("mode", downloader.currentMode());
            result.put("bytesRead", bytesRead);

            String output = result.toString(2);
            // Newlines are replaced so the logged report fits on one line, while the returned
            // string keeps its two-space indentation.
            MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_benchmark_done", output.replace('\n', ' '));
            return output;
        } finally {
            if (scheduler == null) {
                if (ownedCache != null) {
                    ownedCache.close();
                }

                if (ownedDownloader != null) {
                    ownedDownloader.close();
                }
            } else {
                scheduler.close();
            }
        }
    }

    /**
     * Turns line breaks into spaces, trims, and keeps the first 160 characters; null becomes an
     * empty string.
     */
    public static String truncateDetail(String value) {
        String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return safe.length() > 160 ? safe.substring(0, 160) : safe;
    }

    /**
     * Encrypts the session with the Keystore key and stores it with a "v2:" prefix using commit,
     * so the return value reports whether the write succeeded. It returns false without writing
     * when the preferences are missing, the session is empty or encryption fails.
     */
    public static boolean saveRawSession(Context context, byte[] sessionBytes) {
        SharedPreferences prefs = getRawPrefs(context);
        if (prefs == null || sessionBytes.length == 0) {
            return false;
        }

        String encoded;
        try {
            encoded = "v2:" + encodeRawSession(sessionBytes);
        } catch (Exception exception) {
            return false;
        }

        return prefs
                .edit()
                .putString("raw_session_v1", encoded)
                .commit();
    }

    /**
     * Runs a single-value query and returns the first column of the first row; any error, null
     * cursor or empty result gives 0, and the cursor is always closed.
     */
    public static long queryLong(SQLiteDatabase database, String sql) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Exception ignored) {
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows a dialog with a spinner and a message, built in code with sizes converted from dp. Any
     * previous progress dialog is dismissed first, so only one exists at a time, and nothing
     * happens when the activity is finishing.
     */
    public static void showProgressDialog(Activity activity, String title, String message) {
        if (activity.isFinishing()) {
            return;
        }

        dismissProgressDialog();

        ProgressBar progressBar = new ProgressBar(activity);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(16f);
        messageView.setPadding(dpToPx(activity, 18), 0, 0, 0);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dpToPx(activity, 22);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(activity, 42), dpToPx(activity, 42)));
        layout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog is kept in the static field so dismissProgressDialog or showInfoDialog can
        // close it later.
        progressDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .create();
        progressDialog.show();
    }

    /**
     * Finds cast targets in two phases, then shows them on the UI thread. First, an SSDP multicast
     * search of about 4.5 s collects DLNA renderers that expose a control URL. Second, a parallel
     * probe looks for Cast/DIAL endpoints on either a configured host or every other address of
     * the local /24, within a 2.4 s total budget. The method blocks for the whole time, so it has
     * to be called from a background thread.
     */
    public static void discoverCastDevices(Activity activity, CastTarget target, Runnable notifyDone) {
        runOnUiThread(activity, new androidx.core.app.CastProgressTask(activity, 3));

        ArrayList<MediaMetadata4> devices = new ArrayList<>();
        HashSet<String> seenLocations = new HashSet<>();

        // Evaluates to 4500 ms, the SSDP listening time.
        long discoverTimeout = Math.max(1800, 4500);
        long networkDeadline = System.currentTimeMillis() + discoverTimeout;
        // When a physical network is found, it becomes the app's default network, so later
        // connections to the renderers use the same network.
        Network physicalNetwork = LorvalorSupport.findBestNetwork(activity);
        if (physicalNetwork != null) {
            LorvalorSupport.defaultNetwork = physicalNetwork;
        }

        // Searches for several renderer device and service types plus ssdp:all, so renderers that
        // answer only some of these types still respond.
        String[] searchTargets = {
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
            "urn:schemas-upnp-org:device:MediaRenderer:2",
            "urn:schemas-upnp-org:service:AVTransport:2",
            "urn:schemas-upnp-org:device:MediaRenderer:3",
            "urn:schemas-upnp-org:service:RenderingControl:1",
            "ssdp:all"
        };

        // A failure to get the multicast lock is ignored: discovery still runs, though multicast
        // replies may not arrive.
        WifiManager.MulticastLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createMulticastLock("LorvalorTV:DLNA");
                // The lock is not reference counted, so the single release in finally fully
                // releases it.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception exception) {
            wifiLock = null;
        }

        // Ricerca SSDP: le risposte multicast arrivano solo con il lock attivo.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            LorvalorSupport.bindSsdpSocket(activity, physicalNetwork, socket);

            // Address reuse is set before bind, and binding to port 0 lets the system pick a free
            // local port for the replies.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(0));
            socket.setBroadcast(true);
            // The 500 ms receive timeout keeps the loop coming back often enough to check the
            // deadline and resend searches.
            socket.setSoTimeout(500);

            InetAddress group = InetAddress.getByName("239.255.255.250");
            LorvalorSupport.sendSsdpSearch(socket, group, searchTargets);

            byte[] receiveBuffer = new byte[8192];
            // The first resend comes 1.2 s after the initial search and later ones every 1.4 s, so
            // a 4.5 s window sends the search about four times.
            long nextSearchAt = System.currentTimeMillis() + 1200L;
            while (System.currentTimeMillis() < networkDeadline) {
                if (System.currentTimeMillis() >= nextSearchAt) {
                    LorvalorSupport.sendSsdpSearch(socket, group, searchTargets);
                    nextSearchAt = System.currentTimeMillis() + 1400L;
                }

                DatagramPacket responsePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                try {
                    socket.receive(responsePacket);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }

                String text = new String(responsePacket.getData(), responsePacket.getOffset(), responsePacket.getLength(), StandardCharsets.UTF_8);
                String location = LorvalorSupport.parseLocationHeader(text);
                // HashSet.add returns false for a location already seen, so each device
                // description is fetched only once.
                if (TextUtils.isEmpty(location) || !seenLocations.add(location)) {
                    continue;
                }

                MediaMetadata4 parsed = LorvalorSupport.fetchDlnaDevice(location, physicalNetwork);
                // Entries without a control URL cannot receive commands and are dropped.
                if (parsed != null && !TextUtils.isEmpty(parsed.controlUrl)) {
                    devices.add(parsed);
                    LorvalorSupport.appendDebugLog(
                            activity,
                            "dlna_device_found",
                            parsed.fullTitle() + " location=" + parsed.location + " control=" + parsed.controlUrl,
                            null
                    );
                }
            }
        } catch (Exception exception) {
            Log.w("LorvalorDlnaCast", "discover failed", exception);
            String message = exception.getMessage();
            LorvalorSupport.appendDebugLog(activity, "dlna_discover_failed", message == null ? "" : message, exception);
        } finally {
            // Released in finally, so a failed search never leaves multicast reception on.
            if (wifiLock != null) {
                try {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        devices.sort(new androidx.media3.datasource.cache.a_2(6));

        // Evaluates to 2400 ms; the deadline is set after SSDP ends, so the probe phase gets its
        // own budget.
        long castProbeDeadline = System.currentTimeMillis() + Math.max(1200, 2400);
        String localIp = MediaDatabaseUtils.getLocalIpAddress(true);
        // If the first lookup finds no address, the code falls back to the first site-local IPv4
        // address of the active network, then to the second lookup mode, and finally to an empty
        // string.
        if (TextUtils.isEmpty(localIp)) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
                LinkProperties linkProperties = activeNetwork == null ? null : connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            localIp = address.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            if (TextUtils.isEmpty(localIp)) {
                localIp = MediaDatabaseUtils.getLocalIpAddress(false);
                localIp = TextUtils.isEmpty(localIp) ? "" : localIp;
            }
        }

        EndpointGroup report = new EndpointGroup(
                localIp
        );
        String probeHost = LorvalorSupport.castDiscoveryHost();
        // A configured probe host is enough to go ahead even without a local IPv4 address.
        if (TextUtils.isEmpty(localIp) && probeHost.isEmpty()) {
            report.note = "Nessun indirizzo IPv4 Wi-Fi/LAN rilevato.";
        } else {
            // Candidati: tutti gli host della stessa /24 dell'indirizzo locale.
            String[] octets = localIp == null ? new String[0] : localIp.split("\\.");
            List<String> candidates;
            // A configured host replaces the subnet scan with that single candidate.
            if (!probeHost.isEmpty()) {
                candidates = Collections.singletonList(probeHost);
            } else if (octets.length != 4) {
                candidates = Collections.emptyList();
            } else {
                // Example: a local address a.b.c.d gives candidates a.b.c.1 through a.b.c.254, and
                // the device's own address is skipped when tasks are submitted.
                String prefix = octets[0] + "." + octets[1] + "." + octets[2] + ".";
                ArrayList<String> subnetHosts = new ArrayList<>(254);
                for (int host = 1; host <= 254; host++) {
                    subnetHosts.add(prefix + host);
                }
                candidates = subnetHosts;
            }

            if (candidates.isEmpty()) {
                report.note = "Subnet non rilevata per " + localIp + ".";
            } else {
                // 28 threads probe the candidates at the same time, and results are then collected
                // in submission order.
                ExecutorService executor = Executors.newFixedThreadPool(28);
                ArrayList<Future<CastGroup>> futures = new ArrayList<>();
                for (String candidate : candidates) {
                    if (candidate.equals(localIp)) {
                        continue;
                    }
                    futures.add(executor.submit(new DeviceProbeTask(2, candidate)));
                }

                HashSet<String> seen = new HashSet<>();
                for (Future<CastGroup> future : futures) {
                    // All futures share one deadline, and each wait lasts at least 40 ms, so a
                    // probe that has finished is still picked up when the budget is nearly spent;
                    // collection stops once the budget is gone.
                    long remaining = castProbeDeadline - System.currentTimeMillis();
                    if (remaining <= 0L) {
                        break;
                    }
                    try {
                        CastGroup endpoint = future.get(
                                Math.max(40L, remaining),
                                TimeUnit.MILLISECONDS
                        );
                        // Endpoints are deduplicated by title, so two addresses reporting the same
                        // title give one entry.
                        if (endpoint != null && seen.add(endpoint.title)) {
                            report.endpoints.add(endpoint);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // shutdownNow interrupts probes that are still running after the deadline.
                executor.shutdownNow();
                Collections.sort(report.endpoints, new androidx.media3.datasource.cache.a_2(3));
                report.note = report.endpoints.isEmpty()
                        ? "Nessun endpoint Google Cast/DIAL raggiungibile nella stessa /24."
                        : "Endpoint Cast/DIAL raggiungibili via IP: " + report.endpoints.size() + ".";
            }
        }

        // With more than one renderer, devices are sorted again by a key built from the last used
        // location, on top of the earlier sort.
        if (devices.size() > 1) {
            SharedPreferences prefs = activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
            String preferredLocation = prefs.getString("last_cast_device_location", "");
            Collections.sort(
                    devices,
                    Comparator.comparing(new TitleMatchMapper(preferredLocation))
            );
        }

        // Hands the report, renderers, target and callback to the UI thread in one task.
        runOnUiThread(activity, new UiActionTask(activity, report, devices, target, notifyDone, 1));
    }

    /**
     * Same flow as openExternalPlayer, but for casting: it checks the activity, shows a toast when
     * there are no files, shows progress on the UI thread, and prepares on a named worker thread
     * that also receives notifyDone.
     */
    public static void prepareCastTelegram(Activity activity, String title, String mime, ArrayList<ChatTarget2> files, Runnable notifyDone) {
        if (activity.isFinishing()) {
            return;
        }

        if (files == null || files.isEmpty()) {
            showToast(activity, "Nessun riferimento Telegram disponibile per la trasmissione.");
            return;
        }

        runOnUiThread(activity, new androidx.core.app.CastProgressTask(activity, 4));

        new Thread(
                new UiActionTask(activity, title, mime, files, notifyDone, 2),
                "lorvalor-cast-prepare-telegram"
        ).start();
    }

    /**
     * URI variant of prepareCastTelegram: a null URI shows a toast; otherwise progress is shown
     * and the URI is prepared on a worker thread.
     */
    public static void prepareCastUri(Activity activity, String title, String mime, Uri uri, Runnable notifyDone) {
        if (activity.isFinishing()) {
            return;
        }

        if (uri == null) {
            showToast(activity, "Nessuno stream disponibile per la trasmissione.");
            return;
        }

        runOnUiThread(activity, new androidx.core.app.CastProgressTask(activity, 4));

        new Thread(
                new UiActionTask(activity, title, mime, uri, notifyDone, 0),
                "lorvalor-cast-prepare-uri"
        ).start();
    }

    /**
     * Sums file lengths recursively: a plain file returns its own length and a missing path
     * returns 0. A directory whose listFiles returns null adds 0.
     */
    public static long directorySize(File directory) {
        if (directory == null || !directory.exists()) {
            return 0L;
        }

        if (directory.isFile()) {
            return Math.max(0L, directory.length());
        }

        long size = 0L;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                size += directorySize(child);
            }
        }

        return size;
    }

    /**
     * Returns MiB per second, or 0 when either input is not positive; for example, 2,097,152 bytes
     * over 500 ms is 2 MiB / 0.5 s = 4.0.
     */
    public static double megabytesPerSecond(long bytes, long elapsedMs) {
        if (bytes <= 0L || elapsedMs <= 0L) {
            return 0d;
        }

        return (bytes / 1024d / 1024d) / (elapsedMs / 1000d);
    }

    /**
     * Clears the casting state at once and stops the renderer in the background. The device,
     * stream and stream token are read before the fields and preferences are cleared, so the
     * worker thread still knows what to stop while the UI already shows nothing playing.
     */
    public static void stopDlnaCast(Activity activity) {
        MediaMetadata4 oldDevice = dlnaDevice;
        CastTarget oldStream = pendingStream;
        String streamToken = activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE)
                .getString("music_dlna_stream_token", "");

        dlnaDevice = null;
        pendingStream = null;
        activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("music_dlna_active", false)
                .putString("music_dlna_stream_token", "")
                .putBoolean("music_now_playing", false)
                .putLong("music_now_updated_ms", System.currentTimeMillis())
                .apply();

        new Thread(
                new androidx.media3.exoplayer.source.preload.b_2(oldDevice, activity, oldStream, streamToken, 4),
                "lorvalor-cast-stop"
        ).start();
    }

    /**
     * Shows a long toast, skipped for a null or finishing activity.
     */
    public static void showToast(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a usable hardware keyboard, the soft keyboard is suppressed on focus and a focus
     * listener is attached; otherwise focus brings up the soft keyboard as usual.
     */
    public static void configureSoftKeyboard(Activity activity, EditText editText) {
        if (hasHardwareKeyboard(activity)) {
            editText.setShowSoftInputOnFocus(false);
            editText.setOnFocusChangeListener(new FocusListener2(activity, editText, 1));
        } else {
            editText.setShowSoftInputOnFocus(true);
        }
    }

    /**
     * Builds a diagnostics report covering the device model and ABIs, heap and RAM, free space,
     * and the sizes of app directories, caches and databases. When the media database exists, it
     * also adds row counts and the three libraries with the most items. The database is opened
     * read-only, and a failure while opening or querying it is stored as databaseError while the
     * sizes gathered so far are kept.
     */
    public static DiagnosticsReport collectDiagnostics(MainActivity activity) {
        Context context = activity.getApplicationContext();
        DiagnosticsReport report = new DiagnosticsReport();
        if (context == null) {
            return report;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        int memoryClassMb = 0;
        int largeMemoryClassMb = 0;
        if (activityManager != null) {
            try {
                activityManager.getMemoryInfo(memoryInfo);
                memoryClassMb = activityManager.getMemoryClass();
                largeMemoryClassMb = activityManager.getLargeMemoryClass();
            } catch (Exception ignored) {
                largeMemoryClassMb = 0;
            }
        }

        File filesDir = context.getFilesDir();
        File noBackupDir = context.getNoBackupFilesDir();
        File cacheDir = context.getCacheDir();
        File appDataDir = filesDir == null ? null : filesDir.getParentFile();
        // Blank or missing build strings are shown as "-".
        String manufacturer = Build.MANUFACTURER == null || Build.MANUFACTURER.trim().isEmpty()
                ? "-"
                : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null || Build.MODEL.trim().isEmpty()
                ? "-"
                : Build.MODEL.trim();
        report.device = manufacturer + " " + model + " Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT;
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (supportedAbis == null || supportedAbis.length == 0) {
            report.abis = "-";
        } else {
            StringBuilder builder = new StringBuilder();
            for (String abi : supportedAbis) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(abi);
            }
            report.abis = builder.toString();
        }
        // Example: a heap limit of 268,435,456 bytes is shown as "heap 256.00 MB".
        report.memory = "heap " + formatBytes(Runtime.getRuntime().maxMemory())
                + ", RAM libera " + formatBytes(memoryInfo.availMem)
                + ", class " + memoryClassMb + "/" + largeMemoryClassMb + " MB";
        report.storage = filesDir != null
                ? "liberi " + formatBytes(filesDir.getUsableSpace()) + " su dati app"
                : "-";
        report.usableBytes = filesDir != null ? Math.max(0L, filesDir.getUsableSpace()) : 0L;
        report.appDataBytes = directorySize(appDataDir);
        directorySize(filesDir);
        report.cacheBytes = directorySize(cacheDir);
        directorySize(noBackupDir);
        report.tdlibDbBytes = directorySize(new File(filesDir, "tdlib/db"));
        report.tempBytes = directorySize(new File(filesDir, "tdlib/files/temp"));
        report.documentsBytes = directorySize(new File(filesDir, "tdlib/files/documents"));
        directorySize(new File(filesDir, "apk_updates"));
        report.imageCacheBytes = directorySize(new File(noBackupDir, "persistent-image-cache"));
        report.mediaImageCacheBytes = directorySize(new File(noBackupDir, "media-card-cache"));
        report.mosaicCacheBytes = directorySize(new File(noBackupDir, "library-mosaic-cache"));
        report.detailCacheBytes = directorySize(new File(noBackupDir, "detail-payload-cache"));
        // Counts each database together with its -wal, -shm and -journal files.
        report.mediaDbBytes = databaseFilesSize(context, "lorvalor_media.db");
        report.userStateDbBytes = databaseFilesSize(context, "lorvalor_user_state.db");

        File databaseFile = context.getDatabasePath("lorvalor_media.db");
        // Without a media database file, the report returns with sizes only and the counts left
        // unset.
        if (databaseFile == null || !databaseFile.isFile()) {
            return report;
        }

        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                    databaseFile.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY
            );

            report.libraryCount = queryLong(database, "SELECT COUNT(*) FROM media_libraries");
            // COALESCE makes libraries with a null enabled column count as enabled.
            report.enabledLibraryCount = queryLong(database, "SELECT COUNT(*) FROM media_libraries WHERE COALESCE(enabled,1)=1");
            report.musicLibraryCount = queryLong(database, "SELECT COUNT(*) FROM media_libraries WHERE lower(COALESCE(type,''))='music'");
            report.mediaItemCount = queryLong(database, "SELECT COUNT(*) FROM media_items");
            // A music item matches either by its library's type or by its own type, and each
            // matching row is counted once.
            report.musicItemCount = queryLong(database, "SELECT COUNT(*) FROM media_items WHERE library_id IN (SELECT id FROM media_libraries WHERE lower(COALESCE(type,''))='music') OR lower(COALESCE(type,'')) IN ('music','track','album','artist')");
            report.partCount = queryLong(database, "SELECT COUNT(*) FROM media_item_parts");
            report.imageCount = queryLong(database, "SELECT COUNT(*) FROM media_images");

            Cursor cursor = null;
            try {
                // LEFT JOIN keeps libraries that have no items, which then show 0 items and a size
                // of 0 through COALESCE; only the top three by item count are listed.
                cursor = database.rawQuery(
                        "SELECT COALESCE(ml.name,'-'), COUNT(mi.id), COALESCE(SUM(mi.size),0) FROM media_libraries ml LEFT JOIN media_items mi ON mi.library_id=ml.id GROUP BY ml.id ORDER BY COUNT(mi.id) DESC LIMIT 3",
                        null
                );
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    long items = cursor.getLong(1);
                    long size = cursor.getLong(2);
                    report.topLibraries.add(name + " (" + items + " elementi, " + formatBytes(size) + ")");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            report.databaseError = exception.getMessage();
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return report;
    }

    /**
     * Returns the cached CPU info, computing it once under stateLock with double-checked locking
     * on the volatile field. A null context gives null, and if the application context is null,
     * the field stays null so the next call tries again.
     */
    public static CpuInfo getCryptoDiagnostics(Context context) {
        if (context == null) {
            return null;
        }

        CpuInfo existing = cryptoDiagnostics;
        if (existing != null) {
            return existing;
        }

        synchronized (stateLock) {
            if (cryptoDiagnostics == null) {
                Context applicationContext = context.getApplicationContext();
                cryptoDiagnostics = applicationContext == null
                        ? null
                        : CpuCryptoDiagnostics.collectCpuInfo(applicationContext.getApplicationContext());
            }

            return cryptoDiagnostics;
        }
    }

    /**
     * Adds the sizes of the database and its -wal, -shm and -journal side files; any that are
     * missing add 0.
     */
    public static long databaseFilesSize(Context context, String dbName) {
        long size = safeFileLength(context.getDatabasePath(dbName));
        size += safeFileLength(context.getDatabasePath(dbName.concat("-wal")));
        size += safeFileLength(context.getDatabasePath(dbName.concat("-shm")));
        size += safeFileLength(context.getDatabasePath(dbName.concat("-journal")));
        return size;
    }

    /**
     * Reverses encryptToken: the input is "Base64(IV).Base64(ciphertext)" and is decrypted with
     * the Keystore token key and a 128-bit GCM tag. Empty input gives an empty string, and a
     * missing dot throws IllegalArgumentException. A wrong key or altered data fails in doFinal.
     */
    public static String decryptToken(String encrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }

        // A limit of 2 splits on the first dot only.
        String[] parts = encrypted.split("\\.", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Formato token cifrato non valido");
        }

        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] data = Base64.decode(parts[1], Base64.NO_WRAP);
        SecretKey key = getTokenKey();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * Restores a backup into a new cache file, trying two keys. The first attempt uses the
     * account-bound identity with no additional data, which matches what createEncryptedBackup
     * writes. On any failure, the second uses the device-bound identity with additional data taken
     * from expectedSha256, and if that also fails, the first error is rethrown.
     */
    public static File restoreBackup(MainActivity activity, File encryptedFile, String expectedSha256) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String additionalData = "";
        // 35 bytes is the header alone (7 magic bytes, a 16-byte salt and a 12-byte IV), so a file
        // must be longer than that to hold any data.
        if (!encryptedFile.exists() || encryptedFile.length() <= 35) {
            throw new IOException("Backup cifrato mancante o vuoto.");
        }

        try {
            return decryptBackupFile(activity, encryptedFile, buildAccountCredentials(activity), "");
        } catch (Exception firstError) {
            // Formato precedente: chiave legata al dispositivo e AAD dalle righe iniziali dei metadati.
            if (!TextUtils.isEmpty(expectedSha256)) {
                // Collects lines from the start up to, but not including, the first one that
                // begins with "file:" or "size_encrypted:" (case-insensitive), joined with
                // newlines; for example, "a\nb\nfile: x" gives "a\nb".
                StringBuilder builder = new StringBuilder();
                String[] lines = expectedSha256.split("\\r?\\n");
                for (String line : lines) {
                    if (line == null) {
                        continue;
                    }
                    String lowerLine = line.trim().toLowerCase(Locale.ROOT);
                    if (lowerLine.startsWith("file:")
                            || lowerLine.startsWith("size_encrypted:")) {
                        break;
                    }
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    builder.append(line);
                }
                additionalData = builder.toString();
            }

            try {
                return decryptBackupFile(activity, encryptedFile, buildUserCredentials(activity), additionalData);
            } catch (Exception ignored) {
                // The first error is the one reported, because the account-bound format is tried
                // first.
                throw firstError;
            }
        }
    }

    /**
     * Decrypts a backup in the TDTVB1 layout into a new timestamped file under the cache. The
     * header is read in order (magic, 16-byte salt, 12-byte IV), the key is derived from the
     * identity and salt, and any non-empty expectedSha256 text is fed to GCM as additional data.
     * Data is streamed in 256 KiB blocks, and on any failure, including a tag mismatch in doFinal,
     * the partial output file is deleted and the exception rethrown.
     */
    public static File decryptBackupFile(MainActivity activity, File encryptedFile, BackupIdentity identity, String expectedSha256) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File outputDir = new File(activity.getCacheDir(), "app-state-backups");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IOException("Impossibile creare cache backup app.");
        }

        File restoredFile = new File(outputDir, "restored_user_state_" + System.currentTimeMillis() + ".db");
        Cipher cipher;
        byte[] buffer;
        byte[] output;
        // The magic "TDTVB1\n" is 7 bytes in UTF-8.
        int headerSize = "TDTVB1\n".getBytes("UTF-8").length;
        byte[] magic = new byte[headerSize];
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];

        try {
            try (FileInputStream input = new FileInputStream(encryptedFile);
                 FileOutputStream output1 = new FileOutputStream(restoredFile, false)) {
                // A short read or different magic is rejected before any key is derived.
                if (input.read(magic) != magic.length
                        || !"TDTVB1\n".equals(new String(magic, "UTF-8"))) {
                    throw new IOException("Formato backup cifrato non riconosciuto.");
                }

                if (input.read(salt) != salt.length || input.read(iv) != iv.length) {
                    throw new IOException("Header backup cifrato incompleto.");
                }

                SecretKeySpec key = deriveBackupKey(identity, salt);
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                // The additional data is supplied before any ciphertext reaches update, and it has
                // to match the text used when encrypting or doFinal fails.
                if (!TextUtils.isEmpty(expectedSha256)) {
                    cipher.updateAAD(expectedSha256.getBytes("UTF-8"));
                }

                buffer = new byte[262144];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    output = cipher.update(buffer, 0, read);
                    if (output != null && output.length > 0) {
                        output1.write(output);
                    }
                }

                output = cipher.doFinal();
                if (output != null && output.length > 0) {
                    output1.write(output);
                }

                // Syncs to disk before returning, so the restored file is complete when callers
                // open it.
                output1.getFD().sync();
            }
        } catch (Exception exception) {
            restoredFile.delete();
            throw exception;
        }

        return restoredFile;
    }

    /**
     * Parses the format written by encodeRawSession: one byte of IV length, the IV, then the
     * ciphertext with its tag. Data under 14 bytes, or with an IV length of 0 or past the end,
     * returns an empty array instead of throwing.
     */
    public static byte[] decryptRawSession(String encoded) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        if (data.length < 14) {
            return new byte[0];
        }

        // Formato: [lunghezza IV][IV][dati cifrati]
        int ivLength = data[0] & 0xff;
        if (ivLength <= 0 || ivLength >= data.length) {
            return new byte[0];
        }

        byte[] iv = new byte[ivLength];
        // Example: 45 decoded bytes with an IV length of 12 leave 45 - 1 - 12 = 32 bytes of
        // ciphertext.
        byte[] encrypted = new byte[data.length - 1 - ivLength];
        System.arraycopy(data, 1, iv, 0, ivLength);
        System.arraycopy(data, 1 + ivLength, encrypted, 0, encrypted.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getRawSessionKey(), new GCMParameterSpec(128, iv));
        return cipher.doFinal(encrypted);
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256, 120,000 iterations and the given salt. An
     * identity with a Telegram user id and no device hash uses a seed built only from that id, so
     * the key follows the account; any other identity uses the UUID, license hash and device hash.
     * The same identity and salt always give the same key, which is what lets a restore reproduce
     * it.
     */
    public static SecretKeySpec deriveBackupKey(BackupIdentity identity, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String key = identity.telegramUserId;
        String deviceHash = identity.deviceHash;
        String seed;
        if (!TextUtils.isEmpty(key) && TextUtils.isEmpty(deviceHash)) {
            seed = "telegram:" + key + "|lorvalor-tv-user-backup-v3";
        } else {
            seed = (String) identity.userUuid + "|" + (String) identity.licenseHash + "|" + deviceHash + "|lorvalor-tv-user-backup";
        }
        PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, 120000, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] encoded = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Dismisses and forgets the shared dialog; errors while dismissing are ignored, and the field
     * is cleared in every case.
     */
    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel; for example, 42 dp at density
     * 1.33 gives 55.86 + 0.5 = 56.36, so 56.
     */
    public static int dpToPx(Activity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the saved API hash, trimmed. When none is saved, it uses
     * MediaDatabaseUtils.xorDecodeChars() if that is exactly 32 hex digits, and otherwise returns
     * an empty string.
     */
    public static String getTelegramApiHash(Context context) {
        SharedPreferences prefs = context == null
                ? null
                : context.getApplicationContext().getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String stored = prefs == null ? "" : prefs.getString("telegram_api_hash", "");
        String value = stored == null ? "" : stored.trim();
        if (TextUtils.isEmpty(value) && MediaDatabaseUtils.xorDecodeChars().matches("[0-9a-fA-F]{32}")) {
            value = MediaDatabaseUtils.xorDecodeChars();
        }
        return value;
    }

    /**
     * Returns the saved API id when it parses as a positive integer. Otherwise it returns the
     * built-in id, but only when the built-in hash passes the same 32-hex-digit check; if not, it
     * returns 0.
     */
    public static int getTelegramApiId(Context context) {
        SharedPreferences prefs = context == null
                ? null
                : context.getApplicationContext().getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String stored = prefs == null ? "" : prefs.getString("telegram_api_id", "");
        int apiId;
        try {
            apiId = Integer.parseInt(stored == null ? "" : stored.trim());
        } catch (Exception ignored) {
            apiId = 0;
        }
        if (apiId <= 0 && MediaDatabaseUtils.xorDecodeChars().matches("[0-9a-fA-F]{32}")) {
            // api_id predefinito dell'app
            apiId = 1234567;
        }
        return apiId;
    }

    /**
     * Encrypts a token with the Keystore token key. The cipher picks a fresh IV, which is returned
     * with the data as "Base64(IV).Base64(ciphertext)" for decryptToken, and empty input returns
     * an empty string.
     */
    public static String encryptToken(String rawValue) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }

        SecretKey key = getTokenKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(rawValue.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP)
                + "."
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Encrypts a database file into a new ".enc" file under the cache, keyed to the account
     * identity. A random 16-byte salt and 12-byte IV are written after the "TDTVB1\n" magic, no
     * additional data is used, and the data is streamed in 256 KiB blocks. The file name carries
     * the Telegram user id when known, or a legacy prefix otherwise, plus a random UUID that is
     * also returned.
     */
    public static BackupResult createEncryptedBackup(MainActivity activity, File databaseFile) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!databaseFile.exists() || databaseFile.length() == 0L) {
            throw new IllegalStateException("Database stato app mancante.");
        }

        BackupIdentity identity = buildAccountCredentials(activity);
        String fileName = UUID.randomUUID().toString();
        File outputDir = new File(activity.getCacheDir(), "app-state-backups");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IllegalStateException("Impossibile creare cache backup app.");
        }

        String key = identity.telegramUserId;
        String owner = TextUtils.isEmpty(key) ? "backup_legacy" : "backup_user_".concat(key);
        File backupFile = new File(outputDir, owner + "_" + fileName + ".enc");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] iv = new byte[12];
        // Each backup gets a fresh random IV, and with a new salt each time, the derived key also
        // differs.
        new SecureRandom().nextBytes(iv);
        SecretKeySpec cipherKey = deriveBackupKey(identity, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new GCMParameterSpec(128, iv));

        // Formato file: magic, salt, IV, dati cifrati.
        try (FileInputStream input = new FileInputStream(databaseFile); FileOutputStream output = new FileOutputStream(backupFile, false)) {
            output.write("TDTVB1\n".getBytes("UTF-8"));
            output.write(salt);
            output.write(iv);
            byte[] buffer = new byte[262144];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }

                byte[] encrypted = cipher.update(buffer, 0, read);
                if (encrypted != null && encrypted.length > 0) {
                    output.write(encrypted);
                }
            }

            // doFinal appends the 16-byte GCM tag that decryptBackupFile checks.
            byte[] encrypted = cipher.doFinal();
            if (encrypted != null && encrypted.length > 0) {
                output.write(encrypted);
            }

            output.getFD().sync();
        }

        // Reports the plaintext database length, not the size of the encrypted file.
        return new BackupResult(
                backupFile,
                identity,
                fileName,
                databaseFile.length()
        );
    }

    /**
     * Encrypts the session with the Keystore key and packs [IV length byte][IV][ciphertext+tag]
     * into Base64. The IV comes from the cipher because the key requires randomized encryption,
     * and an IV whose length does not fit in one length byte is rejected.
     */
    public static String encodeRawSession(byte[] sessionBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = getRawSessionKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(sessionBytes);
        if (iv == null || iv.length <= 0 || iv.length > 255) {
            throw new IllegalStateException("iv non valido");
        }

        byte[] output = new byte[iv.length + 1 + encrypted.length];
        output[0] = (byte) iv.length;
        System.arraycopy(iv, 0, output, 1, iv.length);
        System.arraycopy(encrypted, 0, output, iv.length + 1, encrypted.length);
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    /**
     * Shows a titled message dialog with an OK button after closing any progress dialog; skipped
     * when the activity is null or finishing.
     */
    public static void showInfoDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dismissProgressDialog();
        new AlertDialog.Builder(activity)
                .setTitle("Trasmetti")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Negative values print as 0.00, and Locale.US gives a dot as the separator.
     */
    public static String formatTwoDecimals(double value) {
        return String.format(Locale.US, "%.2f", Math.max(0.0d, value));
    }

    /**
     * Formats as day/month hour:minute in the device locale. A non-positive timestamp shows "-",
     * and a formatting error returns the raw number.
     */
    public static String formatDateTime(long timestamp) {
        if (timestamp <= 0L) {
            return "-";
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "dd/MM HH:mm",
                    Locale.getDefault()
            );
            return format.format(new Date(timestamp));
        } catch (Exception ignored) {
            return String.valueOf(timestamp);
        }
    }

    /**
     * Loads the session key from AndroidKeyStore, generating an AES-GCM key under the alias on
     * first use. The key stays inside the keystore, so a session saved under it cannot be read
     * once the key is gone, and loadRawSession then returns empty.
     */
    public static SecretKey getRawSessionKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (!keyStore.containsAlias("lorvalor_raw_mtproto_session_v1")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    "lorvalor_raw_mtproto_session_v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();

            generator.init(spec);
            generator.generateKey();
        }

        return (SecretKey) keyStore.getKey("lorvalor_raw_mtproto_session_v1", null);
    }

    /**
     * Returns the token key, creating an AES-GCM keystore key when the alias holds no secret key
     * entry. On API 28 and later, the builder is passed to KeyStoreCompat before the key is
     * generated.
     */
    public static SecretKey getTokenKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        KeyStore.Entry entry = keyStore.getEntry("lorvalor_trakt_tokens_v1", null);
        // Any other result, including no entry at all, leads to generating a new key under the
        // alias.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                "lorvalor_trakt_tokens_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            KeyStoreCompat.configureApi28(builder);
        }

        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * True only when the configuration reports a physical keyboard and does not mark it hidden;
     * for example, a device reporting KEYBOARD_NOKEYS gives false.
     */
    public static boolean hasHardwareKeyboard(Activity activity) {
        if (activity.getResources() == null) {
            return false;
        }

        Configuration config = activity.getResources().getConfiguration();
        boolean keyboardPresent = config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.keyboard != Configuration.KEYBOARD_UNDEFINED;
        boolean keyboardAvailable = config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
        return keyboardPresent && keyboardAvailable;
    }

    /**
     * Decrypts the whole stored session just to test whether one exists, so any decryption failure
     * also reports false.
     */
    public static boolean hasRawSession(Context context) {
        return loadRawSession(context).length > 0;
    }

    /**
     * Returns the lowercase 64-character hex of the UTF-8 SHA-256 digest. Empty input or a hashing
     * error gives "", so an unset license id hashes to "".
     */
    public static String sha256Hex(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hashed) {
                builder.append(String.format(Locale.US, "%02x", b));
            }

            return builder.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches TB; for example, 1536
     * gives "1.50 KB" and 5,368,709,120 gives "5.00 GB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }

        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unitIndex = -1;
        do {
            value /= 1024d;
            unitIndex++;
        } while (value >= 1024d && unitIndex < units.length - 1);

        return String.format(Locale.US, "%.2f %s", value, units[unitIndex]);
    }

    /**
     * Builds the account-bound identity used for new backups and for the first restore attempt. It
     * reuses the persisted user UUID and hashes the license id, but it reads no device identifier.
     * With a Telegram account key, the owner becomes "telegram-" plus the key and deriveBackupKey
     * then seeds from the key alone; without one, the owner is the UUID.
     */
    public static BackupIdentity buildAccountCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "lorvalor_tv_settings",
                Context.MODE_PRIVATE
        );
        String uuid = prefs.getString("tv_user_uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("tv_user_uuid", uuid).apply();
        }

        String licenseId = prefs.getString("tv_license_id", "");
        Account account = AppSession.instance.getAccountInfo();
        String key = account.key;
        if (TextUtils.isEmpty(key)) {
            key = "";
        }
        // Con un account Telegram l'identità del backup segue l'account, non l'installazione.
        String owner = !TextUtils.isEmpty(key) ? "telegram-".concat(key) : uuid;
        String username = TextUtils.isEmpty(account.username) ? "" : account.username;
        return new BackupIdentity(
                owner,
                sha256Hex(licenseId),
                "",
                key,
                username
        );
    }
}
