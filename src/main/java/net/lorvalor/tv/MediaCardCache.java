/*
 * Stores lists of MediaEntry on disk as one JSON file per scope, and reads them back. The file
 * name is a SHA-1 hex digest of the database stamp (the size and modified time of
 * lorvalor_media.db) joined with the scope. As a result, cacheFile, load, save and remove resolve
 * the same path only while the database stays unchanged. save writes at most 180 items and then
 * calls trim, which evicts the least recently modified files. load refreshes a file's modified
 * time, so reads count as use and protect the file from eviction.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disk cache of media card lists, with one JSON file per scope. Each file is tied to the current
 * state of lorvalor_media.db, so a change to that database makes older files unreachable by name.
 */
public final class MediaCardCache {

    public final Context context;
    /**
     * Created by the constructor with mkdirs. Every cache file sits directly inside it, and clear
     * and trim list only this one level.
     */
    public final File directory;

    public MediaCardCache(MainActivity activity) {
        this.context = activity.getApplicationContext();
        // Prefers the no-backup files directory, which the platform leaves out of automatic
        // backup. Falls back to the regular files directory when that call returns null.
        File baseDir = context.getNoBackupFilesDir();
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        directory = new File(baseDir, "media-card-cache");
        // The mkdirs result is ignored. If it fails, listFiles returns null, which clear and trim
        // check for, and save catches the write exception.
        directory.mkdirs();
    }

    /**
     * Deletes every entry in the directory, whatever its scope or stamp. A null listing does
     * nothing.
     */
    public final void clear() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Removes only the file that matches the scope under the current database stamp. Files written
     * under an earlier stamp have other names and are left for trim to evict.
     */
    public final void remove(String scope) {
        File file = cacheFile(scope);
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Every failure path returns an empty list, never null: a missing or empty file, a stamp
     * mismatch, expiry or any parse error. A stamp mismatch or a parse error also deletes the
     * file. An expired file is kept, so a later call with allowExpired true can still read it.
     */
    public final ArrayList<MediaEntry> load(String scope, boolean allowExpired) {
        File file = cacheFile(scope);
        if (!file.isFile() || file.length() <= 0L) {
            return new ArrayList<MediaEntry>();
        }
        try {
            JSONObject root = new JSONObject(readText(file));
            // The stored stamp is checked again even though the name already matched. A file whose
            // recorded stamp differs from the current one is discarded.
            if (!databaseStamp().equals(root.optString("db", ""))) {
                file.delete();
                return new ArrayList<MediaEntry>();
            }
            long createdAt = root.optLong("created_at", 0L);
            // Expiry is seven days: 7*24*60*60*1000 = 604,800,000 ms. A missing or non-positive
            // created_at counts as expired. allowExpired true skips both checks.
            if (!allowExpired && (createdAt <= 0L || System.currentTimeMillis() - createdAt > 7L * 24L * 60L * 60L * 1000L)) {
                return new ArrayList<MediaEntry>();
            }
            JSONArray array = root.optJSONArray("items");
            ArrayList<MediaEntry> items = new ArrayList<MediaEntry>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject yields null for entries that are not objects, and parseItem
                    // returns null for those. Such entries are skipped without failing the whole
                    // list.
                    MediaEntry item = parseItem(array.optJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            // Touching the modified time marks the file as recently used. trim deletes the
            // oldest-modified files first, so files that are still read survive longer.
            file.setLastModified(System.currentTimeMillis());
            return items;
        } catch (Exception ex) {
            Log.w("LorvalorCardCache", "Card cache read failed for " + scope, ex);
            file.delete();
            return new ArrayList<MediaEntry>();
        }
    }

    /**
     * A null or empty list writes nothing. An existing file for the scope is neither replaced nor
     * removed.
     */
    public final void save(String scope, List<MediaEntry> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("db", databaseStamp());
            root.put("scope", scope);
            root.put("created_at", System.currentTimeMillis());
            JSONArray array = new JSONArray();
            // Only the first 180 items are stored. For example, a 250-item list keeps items 0 to
            // 179.
            int max = Math.min(items.size(), 180);
            for (int i = 0; i < max; i++) {
                array.put(toJson(items.get(i)));
            }
            root.put("items", array);
            File file = cacheFile(scope);
            // Overwrites any existing file for this scope and stamp in place.
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            // trim runs after each successful write, so the new file counts toward the limits at
            // once.
            trim();
        } catch (Exception ex) {
            Log.w("LorvalorCardCache", "Card cache write failed for " + scope, ex);
        }
    }

    /**
     * The name is stamp|scope hashed with SHA-1 into 40 lowercase hex characters. Each byte is
     * masked to 0..255 before formatting. If the digest is unavailable, the decimal
     * String.hashCode of the same key is used instead, and that value can carry a minus sign.
     */
    public final File cacheFile(String scope) {
        String key = databaseStamp() + "|" + scope;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                builder.append(String.format("%02x", item & 0xFF));
            }
            key = builder.toString();
        } catch (Exception ignored) {
            key = String.valueOf(key.hashCode());
        }
        return new File(directory, key + ".json");
    }

    /**
     * Returns length:lastModified of the database file, or the literal missing when the file is
     * absent. Any change to the file's size or modified time changes every cache file name.
     */
    public final String databaseStamp() {
        File dbFile = context.getDatabasePath("lorvalor_media.db");
        if (!dbFile.isFile()) {
            return "missing";
        }
        return dbFile.length() + ":" + dbFile.lastModified();
    }

    /**
     * Does nothing while there are at most 180 files and 24 MiB in total. Once either limit is
     * exceeded, it deletes the oldest-modified files until the count is at most 180 and the total
     * is at most 18 MiB. Example: 181 files totalling 10 MiB drop just the oldest file, since
     * after one deletion the count is 180 and 10 MiB is under 18.
     */
    public final void trim() {
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        long total = 0L;
        for (File file : files) {
            total += Math.max(0L, file.length());
        }
        if (files.length <= 180 && total <= 24L * 1024L * 1024L) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });
        int count = files.length;
        for (File file : files) {
            if (count <= 180 && total <= 18L * 1024L * 1024L) {
                break;
            }
            total -= Math.max(0L, file.length());
            count--;
            file.delete();
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. The starting buffer matches the
     * file length, capped at 512 KiB, and grows beyond that as needed.
     */
    public static String readText(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(file.length(), 512L * 1024L))) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * The keys must match those parseItem reads back. Several differ from the MediaEntry member
     * names: subtitle is stored as original_title, multipartToken as stream_token and extra as
     * library_type. Both methods must change together.
     */
    public static JSONObject toJson(MediaEntry item) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", item.rowId);
        object.put("library_id", item.libraryId);
        object.put("type", item.type);
        object.put("title", item.title);
        object.put("original_title", item.subtitle);
        object.put("year", item.releaseYear);
        object.put("path", item.itemPath);
        object.put("file_name", item.fileName);
        object.put("mime_type", item.mimeType);
        object.put("channel_id", item.channelId);
        object.put("message_id", item.messageId);
        object.put("file_id", item.fileId);
        object.put("stream_token", item.multipartToken);
        object.put("size", item.sizeBytes);
        object.put("overview", item.overview);
        object.put("genres_json", item.genresJson);
        object.put("people_json", item.peopleJson);
        object.put("studios_json", item.studiosJson);
        object.put("rating", item.score);
        object.put("runtime", item.durationMinutes);
        object.put("file_duration", item.durationSeconds);
        object.put("season_number", item.season);
        object.put("episode_number", item.episode);
        object.put("poster_url", item.poster);
        object.put("backdrop_url", item.backdrop);
        object.put("logo_url", item.logoUrl);
        object.put("library_name", item.libraryName);
        object.put("library_type", item.extra);
        object.put("watched", item.watched);
        object.put("favorite", item.favorite);
        object.put("position_ms", item.positionMs);
        object.put("duration_ms", item.durationMs);
        object.put("version_count", item.versionCount);
        object.put("episode_count", item.childCount);
        object.put("season_count", item.secondaryCount);
        return object;
    }

    /**
     * Missing keys default to empty strings, zero or false. A missing rating or file_duration
     * becomes NaN, because optDouble without a fallback returns NaN.
     */
    public static MediaEntry parseItem(JSONObject object) {
        if (object == null) {
            return null;
        }
        MediaEntry item = new MediaEntry(
                object.optLong("id"),
                object.optLong("library_id"),
                object.optString("type", ""),
                object.optString("title", ""),
                object.optString("original_title", ""),
                object.optInt("year"),
                object.optString("path", ""),
                object.optString("file_name", ""),
                object.optString("mime_type", ""),
                object.optString("channel_id", ""),
                object.optString("message_id", ""),
                object.optString("file_id", ""),
                object.optString("stream_token", ""),
                object.optLong("size"),
                object.optString("overview", ""),
                object.optString("genres_json", ""),
                object.optString("people_json", ""),
                object.optString("studios_json", ""),
                object.optDouble("rating"),
                object.optInt("runtime"),
                object.optDouble("file_duration"),
                object.optInt("season_number"),
                object.optInt("episode_number"),
                object.optString("poster_url", ""),
                object.optString("backdrop_url", ""),
                object.optString("logo_url", ""),
                object.optString("library_name", ""),
                object.optString("library_type", ""),
                object.optBoolean("watched"),
                object.optBoolean("favorite"),
                object.optLong("position_ms"),
                object.optLong("duration_ms")
        );
        // Counts are clamped after construction. version_count is at least 1 and defaults to 1.
        // Episode and season counts are at least 0, so a negative stored value becomes 0.
        item.versionCount = Math.max(1, object.optInt("version_count", 1));
        item.childCount = Math.max(0, object.optInt("episode_count", 0));
        item.secondaryCount = Math.max(0, object.optInt("season_count", 0));
        return item;
    }
}
