/*
 * Keeps per-item detail data as JSON files in the app's no-backup directory, or in the files
 * directory when that is null, with one file per item id. write turns a StreamSession3 into JSON
 * through castToJson and toMediaJson, names the file with cacheFileFor, and then calls trimCache
 * so the directory stays within its count and byte limits. File names include databaseStamp, so
 * when the media database's length or modification time changes, the same item maps to a new name.
 * readFileText, parseCastMembers and parseMediaItems turn stored text and arrays back into
 * StringQuad and MediaEntry lists, using the same keys the writers use.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strutil.StringConcat;

public final class DetailPayloadCache {
    /**
     * Crossing either upper limit (900 files or 64 MiB) starts a trim, which then deletes down to
     * both lower marks (675 files and 48 MiB), so one trim frees room for several later writes
     * before the next one.
     */
    private static final int DB_MAX_FILES = 900;
    private static final long DB_MAX_TOTAL_BYTES = 64L * 1024L * 1024L;
    private static final int DB_TRIM_TO_MAX_FILES = 675;
    private static final long DB_TRIM_TO_TOTAL_BYTES = 48L * 1024L * 1024L;
    /**
     * JSON key under which write also stores the database stamp inside the file body.
     */
    private static final String EXTRA_DB = "db";
    public final Context appContext;
    public final File cacheDir;

    /**
     * mkdirs' result is not checked; if the directory cannot be made, later writes throw and are
     * logged by write's catch.
     */
    public DetailPayloadCache(MainActivity activity) {
        this.appContext = activity.getApplicationContext();
        File storage = appContext.getNoBackupFilesDir();
        File root = storage == null ? appContext.getFilesDir() : storage;
        this.cacheDir = new File(root, "detail-payload-cache");
        this.cacheDir.mkdirs();
    }

    public final void write(long itemId, StreamSession3 session) {
        // Ids of zero or below are never cached.
        if (itemId <= 0L) return;
        // A session with no title and all four lists empty is skipped, so no file is written with
        // only the stamp, id and time in it.
        if ((session.title == null || session.title.isEmpty())
                && session.items.isEmpty() && session.entries.isEmpty()
                && session.names.isEmpty() && session.urls.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(EXTRA_DB, databaseStamp());
            json.put("item_id", itemId);
            json.put("created_at", System.currentTimeMillis());
            // Session fields go to differently named keys: title becomes logo_url, items become
            // people (up to 32), entries become related (24), names become seasons (60),
            // totalBytes becomes first_season_id and urls become first_episodes (24).
            json.put("logo_url", session.title == null ? "" : session.title);
            json.put("people", castToJson(session.items));
            json.put("related", toMediaJson(session.entries, 24));
            json.put("seasons", toMediaJson(session.names, 60));
            json.put("first_season_id", session.totalBytes);
            json.put("first_episodes", toMediaJson(session.urls, 24));
            // An existing file for the same item and database stamp is overwritten.
            try (FileOutputStream out = new FileOutputStream(cacheFileFor(itemId))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Trimming runs after each successful write, so the new file counts toward the limits
            // and may itself be deleted, depending on the comparator order.
            trimCache();
        } catch (Exception e) {
            Log.w("LorvalorDetailCache", "Detail cache write failed for " + itemId, e);
        }
    }

    /**
     * Gives "missing" when there is no database file, otherwise its byte length and modification
     * time joined by ':'.
     */
    public final String databaseStamp() {
        File file = appContext.getDatabasePath("lorvalor_media.db");
        if (file == null || !file.isFile()) return "missing";
        return file.length() + ":" + file.lastModified();
    }

    // The file name is the SHA-1 of the database stamp and item id, so entries go stale when the database changes.
    public final File cacheFileFor(long itemId) {
        StringBuilder builder = new StringBuilder();
        String key = databaseStamp() + "|" + itemId;
        try {
            // SHA-1 gives 20 bytes, which become a 40-character hex name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Masking with 0xff makes a negative byte print as two hex digits, so byte -1
                // becomes "ff" and not a sign-extended value.
                hex.append(String.format("%02x", value & 0xff));
            }
            key = hex.toString();
        } catch (Exception e) {
            // If SHA-1 is unavailable, the name falls back to the key's decimal hashCode, which
            // may begin with '-'.
            key = String.valueOf(key.hashCode());
        }
        return new File(this.cacheDir, StringConcat.appendAndToString(builder, key, ".json"));
    }

    // Once the cache exceeds its limits, files are deleted in comparator order until it is back under the lower marks.
    public final void trimCache() {
        File[] files = this.cacheDir.listFiles();
        if (files == null || files.length == 0) return;
        long total = 0L;
        for (File file : files) {
            total += Math.max(0L, file.length());
        }
        // Nothing is deleted while both upper limits hold; for example, 900 files totalling 60 MiB
        // are left alone.
        if (files.length <= DB_MAX_FILES && total <= DB_MAX_TOTAL_BYTES) return;
        // The a_2(5) comparator sets the order of deletion, so it decides which entries are
        // dropped first.
        Arrays.sort(files, new androidx.media3.datasource.cache.a_2(5));
        int remainingCount = files.length;
        for (File file : files) {
            // Stops once both lower marks hold. For example, 1000 small files are over 900, so 325
            // are deleted and 675 remain. A file's length is subtracted even if delete fails.
            if (remainingCount <= DB_TRIM_TO_MAX_FILES && total <= DB_TRIM_TO_TOTAL_BYTES) break;
            total -= Math.max(0L, file.length());
            remainingCount--;
            file.delete();
        }
    }

    public static String readFileText(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), 786432L))) {
            byte[] chunk = new byte[32768];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    public static JSONArray castToJson(ArrayList<StringQuad> people) throws JSONException {
        JSONArray array = new JSONArray();
        if (people == null) return array;
        // Only the first 32 people are written; any more are dropped.
        for (int i = 0; i < Math.min(people.size(), 32); i++) {
            StringQuad person = people.get(i);
            JSONObject item = new JSONObject();
            item.put("name", person.name);
            item.put("role_type", person.roleType);
            item.put("role_name", person.roleName);
            item.put("profile_url", person.profileUrl);
            array.put(item);
        }
        return array;
    }

    public static JSONArray toMediaJson(ArrayList<MediaEntry> items, int limit) throws JSONException {
        JSONArray array = new JSONArray();
        if (items == null) return array;
        // A limit below 1 is raised to 1. For example, a limit of 0 with five items still writes
        // the first one.
        int count = Math.min(items.size(), Math.max(1, limit));
        for (int i = 0; i < count; i++) {
            MediaEntry item0 = items.get(i);
            JSONObject item = new JSONObject();
            item.put("id", item0.rowId);
            item.put("library_id", item0.libraryId);
            item.put("type", item0.type);
            item.put("title", item0.title);
            item.put("original_title", item0.subtitle);
            item.put("year", item0.releaseYear);
            item.put("path", item0.itemPath);
            item.put("file_name", item0.fileName);
            item.put("mime_type", item0.mimeType);
            item.put("channel_id", item0.channelId);
            item.put("message_id", item0.messageId);
            item.put("file_id", item0.fileId);
            item.put("stream_token", item0.multipartToken);
            item.put("size", item0.sizeBytes);
            item.put("overview", item0.overview);
            item.put("genres_json", item0.genresJson);
            item.put("people_json", item0.peopleJson);
            item.put("studios_json", item0.studiosJson);
            item.put("rating", item0.score);
            item.put("runtime", item0.durationMinutes);
            item.put("file_duration", item0.durationSeconds);
            item.put("season_number", item0.season);
            item.put("episode_number", item0.episode);
            item.put("poster_url", item0.poster);
            item.put("backdrop_url", item0.backdrop);
            item.put("logo_url", item0.logoUrl);
            item.put("library_name", item0.libraryName);
            item.put("library_type", item0.extra);
            item.put("watched", item0.watched);
            item.put("favorite", item0.favorite);
            item.put("position_ms", item0.positionMs);
            item.put("duration_ms", item0.durationMs);
            // The three counts are read back apart from the constructor arguments, in
            // parseMediaItems.
            item.put("version_count", item0.versionCount);
            item.put("episode_count", item0.childCount);
            item.put("season_count", item0.secondaryCount);
            array.put(item);
        }
        return array;
    }

    public static ArrayList<StringQuad> parseCastMembers(JSONArray array) {
        ArrayList<StringQuad> result = new ArrayList<>();
        if (array == null) return result;
        // Entries that are not JSON objects are skipped, and missing keys become empty strings.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            result.add(new StringQuad(
                    item.optString("name", ""),
                    item.optString("role_type", ""),
                    item.optString("role_name", ""),
                    item.optString("profile_url", "")));
        }
        return result;
    }

    public static ArrayList<MediaEntry> parseMediaItems(JSONArray array) {
        ArrayList<MediaEntry> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Arguments follow the MediaEntry constructor's order. Missing strings become "",
            // missing numbers 0, missing booleans false, and missing doubles NaN under org.json's
            // opt rules.
            MediaEntry entry0 = item == null ? null : new MediaEntry(
                    item.optLong("id"),
                    item.optLong("library_id"),
                    item.optString("type", ""),
                    item.optString("title", ""),
                    item.optString("original_title", ""),
                    item.optInt("year"),
                    item.optString("path", ""),
                    item.optString("file_name", ""),
                    item.optString("mime_type", ""),
                    item.optString("channel_id", ""),
                    item.optString("message_id", ""),
                    item.optString("file_id", ""),
                    item.optString("stream_token", ""),
                    item.optLong("size"),
                    item.optString("overview", ""),
                    item.optString("genres_json", ""),
                    item.optString("people_json", ""),
                    item.optString("studios_json", ""),
                    item.optDouble("rating"),
                    item.optInt("runtime"),
                    item.optDouble("file_duration"),
                    item.optInt("season_number"),
                    item.optInt("episode_number"),
                    item.optString("poster_url", ""),
                    item.optString("backdrop_url", ""),
                    item.optString("logo_url", ""),
                    item.optString("library_name", ""),
                    item.optString("library_type", ""),
                    item.optBoolean("watched"),
                    item.optBoolean("favorite"),
                    item.optLong("position_ms"),
                    item.optLong("duration_ms"));
            if (entry0 != null) {
                // The version count is at least 1, and a missing key gives 1. The episode and
                // season counts are at least 0, so a stored -3 becomes 0.
                entry0.versionCount = Math.max(1, item.optInt("version_count", 1));
                entry0.childCount = Math.max(0, item.optInt("episode_count", 0));
                entry0.secondaryCount = Math.max(0, item.optInt("season_count", 0));
            }
            if (entry0 != null) result.add(entry0);
        }
        return result;
    }
}
