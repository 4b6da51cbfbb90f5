/*
 * Copies repository entries into TvContract preview channels through the content resolver, and
 * copies resumable entries into Watch Next as well. refreshTrakt does the work on the calling
 * thread: it reads the lorvalor_tv_settings preferences, gathers entries and passes them to the
 * two publish methods. scheduleRefresh instead queues a task on the single-thread executor,
 * guarded by the running flag. Each publish method rewrites its channel only when a SHA-256
 * signature of the entries differs from the one saved in the user-state database.
 */
package net.lorvalor.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Publishes playback shortcuts on the Android TV launcher: a channel with resumable videos
 * (also mirrored into Watch Next) and a channel with the latest item of each Lorvalor library.
 */
public abstract class TvHomePublisher {
    /**
     * A single worker thread, so tasks queued here never run at the same time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * scheduleRefresh sets this with compareAndSet, so only one caller can move it from false to
     * true. While it stays true, later calls queue nothing. This class only ever sets it.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Returns without recording anything when the context is null or the API level is below O.
     * When the integration is disabled it records the disabled status and returns. Otherwise it
     * queues a TraktBackgroundTask with mode 2.
     */
    public static void scheduleRefresh(Context context, String reason) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final Context appContext = context.getApplicationContext();
        if (!appContext.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE)
                .getBoolean("tv_home_enabled", true)) {
            saveStatus(appContext, "disabilitato", "Integrazione Home Android TV disattivata.");
            return;
        }
        if (!running.compareAndSet(false, true)) return;
        executor.execute(new TraktBackgroundTask(appContext, reason, 2));
    }

    /**
     * Refreshes synchronously and returns the same message it stores through saveStatus, so the
     * caller can show the outcome directly.
     */
    public static String refreshTrakt(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            saveStatus(appContext, "non_supportato", "Launcher Android TV non supportato da questa versione Android.");
            return "Launcher Android TV non supportato da questa versione Android.";
        }
        SharedPreferences settings = appContext.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        if (!settings.getBoolean("tv_home_enabled", true)) {
            String msg = "Integrazione Home Android TV disattivata.";
            saveStatus(appContext, "disabilitato", msg);
            return msg;
        }
        // Clamps the card count to the range 1 to 30, with a default of 8. A stored 50 becomes 30,
        // and a stored 0 becomes 1.
        int maxCards = Math.max(1, Math.min(30, settings.getInt("tv_home_max_cards", 8)));
        LibraryRepository repository = new LibraryRepository(appContext);
        try {
            int totalCards = 0;
            int activeChannels = 0;
            // When the continue channel is disabled, the channel and every Watch Next row from
            // this app are removed. activeChannels counts enabled channels even when publishing
            // added 0 cards.
            if (settings.getBoolean("tv_home_continue_enabled", true)) {
                ArrayList<MediaEntry> continueItems = repository.getContinueWatching(maxCards);
                totalCards += publishContinueWatch(appContext, maxCards, continueItems);
                activeChannels++;
            } else {
                clearChannel(appContext, "lorvalor_continue_watch");
                clearWatchNext(appContext);
            }
            if (settings.getBoolean("tv_home_latest_enabled", true)) {
                List<UserEntry> libraries = repository.getLibraries();
                ArrayList<MediaEntry> latestItems = new ArrayList<>();
                // Keeps only the first entry the repository returns for each library. Libraries
                // with no items add nothing.
                for (UserEntry library : libraries) {
                    List<MediaEntry> last = repository.getLibraryItems(1, library.id);
                    if (!last.isEmpty()) latestItems.add(last.get(0));
                }
                totalCards += publishLatestByLibrary(appContext, maxCards, latestItems);
                activeChannels++;
            } else {
                clearChannel(appContext, "lorvalor_latest_by_library");
            }
            String msg = "Home TV aggiornata (" + reason + "): " + activeChannels + " canali, " + totalCards + " card.";
            saveStatus(appContext, "ok", msg);
            return msg;
        } catch (Throwable t) {
            String msg = "Errore Home Android TV: " + (TextUtils.isEmpty(t.getMessage()) ? t.getClass().getSimpleName() : t.getMessage());
            Log.w("LorvalorTvHome", msg, t);
            saveStatus(appContext, "errore", msg);
            return msg;
        }
    }

    /**
     * Before any refresh the defaults are "-" and an empty message. The date suffix appears only
     * when a positive timestamp was saved, and the message line only when it is non-empty.
     */
    public static String getPublicationStatus(MainActivity app) {
        SharedPreferences settings = app.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String status = settings.getString("tv_home_last_status", "-");
        String message = settings.getString("tv_home_last_message", "");
        long updated = settings.getLong("tv_home_last_updated_ms", 0L);
        StringBuilder out = new StringBuilder();
        out.append(Strings.TextFormat.statusLine(status, updated > 0 ? " · " + DateFormat.format("dd/MM HH:mm", updated) : ""));
        if (!TextUtils.isEmpty(message)) out.append(Strings.TextFormat.concat("\n", message));
        return out.toString();
    }

    /**
     * Returns 0 when no channel can be obtained. An unchanged signature skips all provider writes
     * and reports min(maxCards, entries.size()), so 12 entries with maxCards 8 report 8. Otherwise
     * the channel's programs and this app's Watch Next rows are wiped and rebuilt.
     */
    public static int publishContinueWatch(Context context, int maxCards, ArrayList<MediaEntry> entries) {
        long channelId = getOrCreateChannel(context, "lorvalor_continue_watch", "Continua a guardare",
                "Film ed episodi avviati su Lorvalor.");
        if (channelId <= 0) return 0;
        String signature = computeSignature(entries, maxCards, true);
        String lastSignature = getLastSignature(context, "lorvalor_continue_watch");
        if (signature.equals(lastSignature)) return Math.min(maxCards, entries.size());
        clearPrograms(context, channelId);
        clearWatchNext(context);
        int count = 0;
        for (MediaEntry entry : entries) {
            // Stops at the first null instead of skipping it. computeSignature also breaks on null
            // and covers at most maxCards entries, so the signature describes exactly what gets
            // published.
            if (entry == null || count >= maxCards) break;
            insertPreviewProgram(context, channelId, entry, "lorvalor_continue_" + entry.rowId, count, entry.libraryName, true);
            // Only entries with a positive rowId get a Watch Next row, so Watch Next can hold
            // fewer rows than the channel.
            if (entry.rowId > 0) insertWatchNextProgram(context, entry, count);
            count++;
        }
        // The signature is saved only after every insert succeeds. If an insert throws, the old
        // signature stays, so the next run sees a mismatch and rebuilds.
        savePublicationState(context, "lorvalor_continue_watch", channelId, signature, "ok", "" + count + " elementi");
        return count;
    }

    /**
     * Follows the same rebuild flow as publishContinueWatch but writes no Watch Next rows. Its
     * signature ignores playback fields, so playback progress alone never republishes this
     * channel.
     */
    public static int publishLatestByLibrary(Context context, int maxCards, ArrayList<MediaEntry> entries) {
        long channelId = getOrCreateChannel(context, "lorvalor_latest_by_library", "Ultimi inseriti",
                "Ultimo contenuto aggiunto per ogni libreria Lorvalor.");
        if (channelId <= 0) return 0;
        String signature = computeSignature(entries, maxCards, false);
        String lastSignature = getLastSignature(context, "lorvalor_latest_by_library");
        if (signature.equals(lastSignature)) return Math.min(maxCards, entries.size());
        clearPrograms(context, channelId);
        int count = 0;
        for (MediaEntry entry : entries) {
            if (entry == null || count >= maxCards) break;
            // When the library name is empty, the description falls back to a fixed label. The
            // internal id combines libraryId and rowId.
            String descriptionFallback = firstNonEmpty(entry.libraryName, "Libreria");
            insertPreviewProgram(context, channelId, entry, "lorvalor_latest_" + entry.libraryId + "_" + entry.rowId, count,
                    descriptionFallback, false);
            count++;
        }
        savePublicationState(context, "lorvalor_latest_by_library", channelId, signature, "ok", "" + count + " elementi");
        return count;
    }

    /**
     * Backdates the engagement time by one second per position, so earlier list entries rank as
     * more recent: position 2 gets now minus 2000 ms. A negative saved position is clamped to 0.
     */
    private static void insertWatchNextProgram(Context context, MediaEntry entry, int position) {
        ContentValues values = new ContentValues();
        values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, previewType(entry));
        values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
        values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, entry.displayTitle());
        values.put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(entry, entry.libraryName, true));
        values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "lorvalor_watch_next_" + entry.rowId);
        values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, createOpenIntent(context, entry.rowId).toUri(Intent.URI_INTENT_SCHEME));
        values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                System.currentTimeMillis() - (long) position * 1000L);
        values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, Math.max(0L, entry.positionMs));
        long duration = getDurationMillis(entry);
        if (duration > 0L) values.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, duration);
        String poster = resolvePosterUri(entry.poster);
        if (!TextUtils.isEmpty(poster)) values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, poster);
        context.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, values);
    }

    /**
     * The weight is 1000 minus position, floored at 0, which keeps list order: position 0 gets
     * 1000 and position 3 gets 997. The playback position is written only when showProgress is set
     * and the position is positive.
     */
    public static void insertPreviewProgram(Context context, long channelId, MediaEntry entry, String internalId,
                                            int position, String extraText, boolean showProgress) {
        ContentValues values = new ContentValues();
        values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, previewType(entry));
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, entry.displayTitle());
        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(entry, extraText, showProgress));
        values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalId);
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, createOpenIntent(context, entry.rowId).toUri(Intent.URI_INTENT_SCHEME));
        values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, Math.max(0, 1000 - position));
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        if (entry.releaseYear > 0) values.put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE, String.valueOf(entry.releaseYear));
        long duration = getDurationMillis(entry);
        if (duration > 0L) values.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, duration);
        if (showProgress && entry.positionMs > 0L) {
            values.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, entry.positionMs);
        }
        String poster = resolvePosterUri(entry.poster);
        if (!TextUtils.isEmpty(poster)) values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, poster);
        context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
    }

    /**
     * Any type other than episode or series, null included, is published as a movie.
     */
    private static int previewType(MediaEntry entry) {
        if ("episode".equals(entry.type)) return TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        if ("series".equals(entry.type)) return TvContract.PreviewPrograms.TYPE_TV_SERIES;
        return TvContract.PreviewPrograms.TYPE_MOVIE;
    }

    /**
     * Uses the first positive source in this order: milliseconds, then minutes, then seconds. So
     * 95 minutes gives 5,700,000 ms and 1.5 seconds gives 1500 ms. Returning 0 means unknown, and
     * callers then omit the column.
     */
    public static long getDurationMillis(MediaEntry entry) {
        if (entry.durationMs > 0L) return entry.durationMs;
        if (entry.durationMinutes > 0) return entry.durationMinutes * 60000L;
        if (entry.durationSeconds > 0.0) return (long) (entry.durationSeconds * 1000.0);
        return 0L;
    }

    /**
     * Joins the present parts with " · ". For example, extra text Serie with no year and 40
     * percent progress gives "Serie · 40% visto".
     */
    public static String buildDescription(MediaEntry entry, String extraText, boolean showProgress) {
        ArrayList<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(extraText)) parts.add(extraText);
        if (entry.releaseYear > 0) parts.add(String.valueOf(entry.releaseYear));
        if (showProgress && entry.progressPercent() > 0) parts.add(entry.progressPercent() + "% visto");
        return TextUtils.join(" · ", parts);
    }

    /**
     * Reuses a channel whose internal provider id matches. Otherwise it inserts a new one, and a
     * null insert result yields 0, which the publish methods treat as no channel.
     */
    public static long getOrCreateChannel(Context context, String providerId, String name, String description) {
        long existing = findChannelId(context, providerId);
        if (existing > 0) return existing;
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
        values.put(TvContract.Channels.COLUMN_DESCRIPTION, description);
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, providerId);
        // The channel link opens the app without a media id.
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                createOpenIntent(context, 0L).toUri(Intent.URI_INTENT_SCHEME));
        Uri uri = context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
        long id = uri == null ? 0L : ContentUris.parseId(uri);
        // Browsable status is requested only for a new channel with a positive id. A failure is
        // logged and the id is still returned.
        if (id > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                TvContract.requestChannelBrowsable(context, id);
            } catch (Throwable t) {
                Log.w("LorvalorTvHome", "requestChannelBrowsable failed", t);
            }
        }
        return id;
    }

    /**
     * Scans every channel row returned, and a row whose provider id is null never matches. It
     * returns 0 when nothing matches, the cursor is null or the query throws, which leads
     * getOrCreateChannel to insert a new channel.
     */
    public static long findChannelId(Context context, String providerId) {
        try (Cursor cursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI,
                new String[]{BaseColumns._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID},
                null, null, null)) {
            if (cursor == null) return 0;
            while (cursor.moveToNext()) {
                if (providerId.equals(cursor.getString(1))) return cursor.getLong(0);
            }
        } catch (Throwable t) {
            Log.w("LorvalorTvHome", "findChannelId failed", t);
        }
        return 0;
    }

    /**
     * Failures are only logged, so the caller goes on inserting new programs.
     */
    public static void clearPrograms(Context context, long channelId) {
        try {
            context.getContentResolver().delete(TvContract.PreviewPrograms.CONTENT_URI,
                    TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + "=?",
                    new String[]{String.valueOf(channelId)});
        } catch (Throwable t) {
            Log.w("LorvalorTvHome", "clearProgramsForChannel failed", t);
        }
    }

    /**
     * Deletes only rows whose provider id starts with "lorvalor_watch_next_". Ids are collected
     * first and deleted after the cursor closes.
     */
    public static void clearWatchNext(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI,
                new String[]{BaseColumns._ID, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID},
                null, null, null)) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String providerId = cursor.getString(1);
                if (providerId != null && providerId.startsWith("lorvalor_watch_next_")) {
                    uris.add(ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, cursor.getLong(0)));
                }
            }
        } catch (Throwable t) {
            Log.w("LorvalorTvHome", "clearWatchNext query failed", t);
        }
        // Each row is deleted on its own and per-row failures are ignored, so one failing delete
        // does not stop the rest. If the query failed part way, the ids collected before the
        // failure are still deleted.
        for (Uri uri : uris) {
            try {
                resolver.delete(uri, null, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * NEW_TASK lets the intent start outside an activity task, and CLEAR_TOP reuses a running
     * MainActivity. An id of 0 just opens the app, with no extra added.
     */
    public static Intent createOpenIntent(Context context, long itemId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (itemId > 0L) intent.putExtra("debug_open_media_id", itemId);
        return intent;
    }

    /**
     * Always resets the stored state to channel 0 with an empty signature. A computed signature is
     * never empty, so re-enabling the channel forces a full republish.
     */
    public static void clearChannel(Context context, String providerId) {
        long id = findChannelId(context, providerId);
        if (id > 0) {
            clearPrograms(context, id);
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id), null, null);
        }
        savePublicationState(context, providerId, 0L, "", "pulito", "");
    }

    /**
     * Creates the tables if needed and returns an empty string when no row exists or the stored
     * value is empty.
     */
    public static String getLastSignature(Context context, String providerId) {
        try (SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(context)) {
            MediaDatabaseUtils.createUserStateTables(database);
            try (Cursor cursor = database.rawQuery("SELECT channel_id,last_signature,last_status,last_message FROM tv_home_publication_state WHERE channel_key=?", new String[]{providerId})) {
                if (cursor.moveToFirst()) return firstNonEmpty(cursor.getString(1), "");
            }
        }
        return "";
    }

    /**
     * A null message is stored as empty, and updated_at comes from SQLite's datetime('now').
     */
    public static void savePublicationState(Context context, String providerId, long channelId, String signature, String status, String message) {
        try (SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(context)) {
            MediaDatabaseUtils.createUserStateTables(database);
            database.execSQL("INSERT OR REPLACE INTO tv_home_publication_state(channel_key,channel_id,last_signature,last_status,last_message,updated_at) VALUES (?,?,?,?,?,datetime('now'))",
                    new Object[]{providerId, channelId, signature, status, message == null ? "" : message});
        }
    }

    public static void saveStatus(Context context, String status, String message) {
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("tv_home_last_status", status)
                .putString("tv_home_last_message", message == null ? "" : message)
                .putLong("tv_home_last_updated_ms", System.currentTimeMillis()).apply();
    }

    /**
     * Leaves http, https, content and file URIs unchanged. Any other value is treated as a local
     * path and becomes a file URI only if the file exists. A null or empty input gives an empty
     * string, which callers skip.
     */
    public static String resolvePosterUri(String posterPath) {
        if (TextUtils.isEmpty(posterPath)) return "";
        if (posterPath.startsWith("http://") || posterPath.startsWith("https://")
                || posterPath.startsWith("content://") || posterPath.startsWith("file://")) return posterPath;
        File file = new File(posterPath);
        return file.exists() ? Uri.fromFile(file).toString() : posterPath;
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    /**
     * Fingerprints what a channel would show: maxCards, the progress flag, and the fields of up to
     * maxCards entries before the first null. Position and duration are included only with
     * includeProgress, so changing maxCards alone also forces a republish.
     */
    public static String computeSignature(ArrayList<MediaEntry> entries, int maxCards, boolean includeProgress) {
        StringBuilder source = new StringBuilder();
        source.append(maxCards).append('|').append(includeProgress).append('|');
        int count = 0;
        for (MediaEntry entry : entries) {
            if (entry == null || count++ >= maxCards) break;
            source.append(entry.rowId).append(':').append(entry.displayTitle()).append(':')
                    .append(entry.releaseYear).append(':').append(entry.poster).append(':')
                    .append(entry.libraryName).append(':').append(entry.type).append(':')
                    .append(includeProgress ? entry.positionMs : 0L).append(':')
                    .append(includeProgress ? entry.durationMs : 0L).append('|');
        }
        String text = source.toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // Each byte, negative ones included, becomes two lowercase hex digits, giving 64
            // characters in total.
            for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value));
            return hex.toString();
        } catch (Exception ignored) {
            // If SHA-256 is unavailable, the decimal hashCode of the text is used, which is still
            // never empty.
            return String.valueOf((text == null ? "" : text).hashCode());
        }
    }
}
