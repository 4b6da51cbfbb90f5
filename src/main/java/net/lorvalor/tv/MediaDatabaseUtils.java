package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens the two databases of the app and writes the key=value log lines. The catalogue
 * (lorvalor_media.db, schema in assets/catalog_schema.sql) arrives from Telegram and is only read;
 * the user state (lorvalor_user_state.db) is created here.
 */
public final class MediaDatabaseUtils {

    /**
     * Cast ports probed by DeviceProbeTask: 8008 and 8009 (Cast HTTP and control), 8443 (Cast
     * setup) and 6466 (Android TV remote).
     */
    public static final int[] serverPorts = {8008, 8009, 8443, 6466};

    /**
     * Null when the catalogue has not been downloaded yet. Every call opens a new read-only
     * connection, which the caller closes.
     */
    public static SQLiteDatabase getExistingMediaDb(Context context) {
        File file = context.getDatabasePath("lorvalor_media.db");
        if (!file.isFile()) return null;
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    public static SQLiteDatabase openCatalogDb(Context context) {
        return getExistingMediaDb(context);
    }

    /**
     * Creates the file and its tables when missing. The caller closes the connection.
     */
    public static SQLiteDatabase openUserStateDb(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("lorvalor_user_state.db", Context.MODE_PRIVATE, null);
        createUserStateTables(db);
        return db;
    }

    /**
     * Rows are per item and profile; a null profile counts as 'default'. Timestamps are text
     * (updated_at, created_at) plus epoch milliseconds (updated_at_ms).
     */
    public static void createUserStateTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS media_watch_state (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, profile TEXT DEFAULT 'default', watched INTEGER NOT NULL DEFAULT 0, updated_at TEXT, manual_priority INTEGER NOT NULL DEFAULT 0, source TEXT DEFAULT 'local', updated_at_ms INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS media_playback_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, profile TEXT DEFAULT 'default', position_ms INTEGER NOT NULL DEFAULT 0, duration_ms INTEGER NOT NULL DEFAULT 0, updated_at TEXT, source TEXT DEFAULT 'local', updated_at_ms INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS media_favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, profile TEXT DEFAULT 'default', favorite INTEGER NOT NULL DEFAULT 1, created_at TEXT, updated_at TEXT, source TEXT DEFAULT 'local', updated_at_ms INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS local_downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, profile TEXT NOT NULL DEFAULT 'default', title TEXT, media_type TEXT, library_name TEXT, poster_url TEXT, local_path TEXT, mime_type TEXT, status TEXT, progress INTEGER NOT NULL DEFAULT 0, downloaded_bytes INTEGER NOT NULL DEFAULT 0, total_bytes INTEGER NOT NULL DEFAULT 0, error TEXT, created_at TEXT, updated_at TEXT, UNIQUE(profile, item_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS tv_home_publication_state (channel_key TEXT PRIMARY KEY, channel_id INTEGER NOT NULL DEFAULT 0, last_signature TEXT, last_status TEXT, last_message TEXT, updated_at TEXT)");
        MusicSchema.ensurePlaylistTables(db);
    }

    public static void prepareUserStateDb(SQLiteDatabase db) {
        createUserStateTables(db);
    }

    /**
     * The tables plus the Trakt tables and the columns LorvalorSupport.ensureSchema adds.
     */
    public static void ensureUserStateSchema(SQLiteDatabase db) {
        createUserStateTables(db);
        LorvalorSupport.ensureSchema(db);
    }

    // Logcat only.
    public static void logInfo(Context context, String tag, String event, String details) {
        Log.i(tag, event + " " + details);
    }

    // Logcat and the debug log that the user can send.
    public static void logInfoAndReport(Context context, String tag, String event, String details) {
        logInfo(context, tag, event, details);
        LorvalorSupport.appendDebugLog(context, event, details, null);
    }

    public static void logWarnAndReport(Context context, String tag, String event, String details, Throwable error) {
        Log.w(tag, event + " " + details, error);
        LorvalorSupport.appendDebugLog(context, event, details, error);
    }

    public static void logEvent(Context context, String tag, String event, String details) {
        logInfoAndReport(context, tag, event, details);
    }

    public static void logEventError(Context context, String tag, String event, String details, Throwable error) {
        logWarnAndReport(context, tag, event, details, error);
    }

    /**
     * One token of a space-separated key=value line: blank gives "-", whitespace runs become "_"
     * and text past 160 characters is cut with "...".
     */
    public static String sanitizeLogText(String value) {
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", "_");
        if (clean.isEmpty()) return "-";
        return clean.length() > 160 ? clean.substring(0, 160) + "..." : clean;
    }

    public static String sanitizeForLog(String value) {
        return sanitizeLogText(value);
    }

    public static String sanitizeLogValue(String value) {
        return sanitizeLogText(value);
    }

    /**
     * Long ids keep their first 8 and last 6 characters, e.g. a remote file id logs as
     * "BQACAgQA...AAbCdE".
     */
    public static String abbreviateMiddle(String value) {
        if (TextUtils.isEmpty(value)) return "-";
        return value.length() > 16 ? value.substring(0, 8) + "..." + value.substring(value.length() - 6) : value;
    }

    // Links and chat references keep only their ends.
    public static String maskForLog(String value) {
        return abbreviateMiddle(sanitizeLogText(value));
    }

    /**
     * The app ships no built-in Telegram API hash: the result is empty, so the API id and hash come
     * from the settings telegram_api_id and telegram_api_hash.
     */
    public static String xorDecodeChars() {
        return "";
    }

    /**
     * First IPv4 address of an interface that is up and not loopback; with siteLocalOnly only
     * private (site-local) addresses count. Empty when none.
     */
    public static String getLocalIpAddress(boolean siteLocalOnly) {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && (!siteLocalOnly || address.isSiteLocalAddress())) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("LorvalorNet", "local address lookup failed", e);
        }
        return "";
    }

    public static int classifyPrivateIp(String address) {
        return LocalStreamServer.classifyLanAddress(address);
    }

    /**
     * Opens the player on entry with the extras PlayerActivity reads: one list entry per Telegram
     * part, the first part also as channel_id/message_id/file_id, and the saved position unless the
     * entry is watched. The callers are players, so the intent targets the caller's own class.
     */
    public static void startPlayerIntent(Activity activity, MediaEntry entry) {
        ArrayList<String> channels = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        ArrayList<String> fileIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> mimes = new ArrayList<>();
        ArrayList<Long> sizes = new ArrayList<>();
        for (Object item : entry.parts) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 ref = (ChatTarget2) item;
            channels.add(ref.chatRef);
            messages.add(ref.numericRef);
            fileIds.add(ref.fileId);
            names.add(ref.fileName);
            mimes.add(ref.mimeType);
            sizes.add(ref.sizeBytes);
        }
        long[] partSizes = new long[sizes.size()];
        for (int i = 0; i < partSizes.length; i++) partSizes[i] = sizes.get(i);
        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtra("media_id", entry.rowId);
        intent.putExtra("title", entry.displayTitle());
        intent.putExtra("media_type", entry.type);
        intent.putExtra("stream_url", "");
        intent.putExtra("channel_id", channels.isEmpty() ? "" : channels.get(0));
        intent.putExtra("message_id", messages.isEmpty() ? "" : messages.get(0));
        intent.putExtra("file_id", fileIds.isEmpty() ? "" : fileIds.get(0));
        intent.putExtra("resume_position_ms", entry.watched ? 0L : entry.positionMs);
        intent.putExtra("media_duration_ms", entry.durationMs > 0L ? entry.durationMs : (long) (entry.durationSeconds * 1000.0));
        intent.putStringArrayListExtra("part_channels", channels);
        intent.putStringArrayListExtra("part_messages", messages);
        intent.putStringArrayListExtra("part_file_ids", fileIds);
        intent.putStringArrayListExtra("part_names", names);
        intent.putStringArrayListExtra("part_mimes", mimes);
        intent.putExtra("part_sizes", partSizes);
        activity.startActivity(intent);
    }
}
