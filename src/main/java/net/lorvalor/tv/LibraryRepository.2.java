package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class LibraryRepository
{
    public static final Pattern SEASON_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    public static final Pattern SEASON_CODE_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    private static final long GENRE_TAB_OFFSET = -10000L;

    public final HashMap cache = new HashMap();
    public final Context context;

    /**
     * Returns the item's own bot username if set, otherwise its library's; NULLIF makes empty
     * strings fall through COALESCE. If that yields nothing, the bot_key join is tried. Each query
     * runs only when its columns exist. Any failure or a non-positive id gives "".
     */
    public static String getResponsibleBot(SQLiteDatabase db, long itemId)
    {
        if (itemId <= 0) return "";

        if (hasColumn(db, "media_libraries", "responsible_bot_username")
                && hasColumn(db, "media_items", "responsible_bot_username")) {
            try (Cursor c = db.rawQuery(
                    "SELECT COALESCE(NULLIF(i.responsible_bot_username,''), NULLIF(l.responsible_bot_username,''), '') "
                            + "FROM media_items i JOIN media_libraries l ON l.id=i.library_id WHERE i.id=? LIMIT 1",
                    new String[]{String.valueOf(itemId)})) {
                if (c.moveToFirst()) {
                    String u = extractUsername(c.getString(0));
                    if (!TextUtils.isEmpty(u)) return u;
                }
            } catch (Exception ignored) {
            }
        }

        if (tableExists(db, null, "media_library_bots")
                && hasColumn(db, "media_libraries", "responsible_bot_key")
                && hasColumn(db, "media_items", "responsible_bot_key")) {
            try (Cursor c = db.rawQuery(
                    "SELECT COALESCE(NULLIF(b.username,''), '') "
                            + "FROM media_items i JOIN media_libraries l ON l.id=i.library_id "
                            + "LEFT JOIN media_library_bots b "
                            + "  ON b.bot_key=COALESCE(NULLIF(i.responsible_bot_key,''), l.responsible_bot_key) "
                            + "WHERE i.id=? LIMIT 1",
                    new String[]{String.valueOf(itemId)})) {
                if (c.moveToFirst()) {
                    // Returned even when empty, because this is the last source tried.
                    return extractUsername(c.getString(0));
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }
    
    public static String getLibraryResponsibleBot(SQLiteDatabase db, long libraryId)
    {
        if (libraryId <= 0) return "";

        if (hasColumn(db, "media_libraries", "responsible_bot_username")) {
            try (Cursor c = db.rawQuery(
                    "SELECT COALESCE(NULLIF(responsible_bot_username,''), '') "
                            + "FROM media_libraries WHERE id=? LIMIT 1",
                    new String[]{String.valueOf(libraryId)})) {
                if (c.moveToFirst()) {
                    String u = extractUsername(c.getString(0));
                    if (!TextUtils.isEmpty(u)) return u;
                }
            } catch (Exception ignored) {
            }
        }

        if (tableExists(db, null, "media_library_bots")
                && hasColumn(db, "media_libraries", "responsible_bot_key")) {
            try (Cursor c = db.rawQuery(
                    "SELECT COALESCE(NULLIF(b.username,''), '') FROM media_libraries l "
                            + "LEFT JOIN media_library_bots b ON b.bot_key=l.responsible_bot_key "
                            + "WHERE l.id=? LIMIT 1",
                    new String[]{String.valueOf(libraryId)})) {
                if (c.moveToFirst()) {
                    return extractUsername(c.getString(0));
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }
    
    public static List dedupeItems(ArrayList rows, int limit)
    {
        LinkedHashMap out = new LinkedHashMap();
        for (Object o : rows) {
            MediaEntry item = (MediaEntry) o;
            if (item == null) continue;
            MediaEntry clean = applyCleanTitle(item);
            String title = getSeriesTitle(clean);
            if (TextUtils.isEmpty(title)) title = clean == null ? "" : (clean.title + " " + clean.subtitle);
            // The library id is part of the key, so equal titles in different libraries stay
            // separate.
            String key = (clean == null ? 0L : clean.libraryId) + "|" + normalizeTitle2(title);
            MediaEntry old = (MediaEntry) out.get(key);
            // A higher hitCount always replaces the kept entry; a higher score replaces it only
            // when hitCount is not lower; full ties keep the first row seen. Replacing keeps the
            // key's original position in the LinkedHashMap.
            if (old == null || (clean.hitCount > old.hitCount) || (clean.score > old.score && clean.hitCount >= old.hitCount)) {
                out.put(key, clean);
            }
        }
        return limitList(new ArrayList(out.values()), limit);
    }

    /**
     * A missing row, a NULL or negative library id, or a query failure all give 0.
     */
    public static long getLibraryId(SQLiteDatabase db, long itemId)
    {
        try (Cursor c = db.rawQuery("SELECT COALESCE(library_id,0) FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(itemId)})) {
            return c.moveToFirst() ? Math.max(0L, c.getLong(0)) : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public static String normalizePath(String value)
    {
        String out = value == null ? "" : value.trim().replace('\\', '/');
        // Strips trailing "/" and " /" repeatedly, e.g. " a\b / /" becomes "a/b". A lone "/"
        // becomes "".
        while (out.endsWith("/") || out.endsWith(" /")) {
            int cut = out.endsWith(" /") ? 2 : 1;
            out = out.substring(0, out.length() - cut).trim();
        }
        return out;
    }
    
    public static void countLibrariesByChannel(SQLiteDatabase db, LinkedHashMap out, String channelIds, boolean parts)
    {
        if (TextUtils.isEmpty(channelIds)) return;
        // The parts table may not exist, and then nothing is counted.
        if (parts && !tableExists(db, null, "media_item_parts")) return;
        String[] channels = chatIdVariants(channelIds);
        if (channels.length == 0) return;
        StringBuilder in = new StringBuilder();
        ArrayList args = new ArrayList();
        for (String channel : channels) {
            if (TextUtils.isEmpty(channel)) continue;
            if (in.length() > 0) in.append(',');
            in.append('?');
            args.add(channel);
        }
        if (args.isEmpty()) return;
        // Only the media_items query excludes the 'tdmulti' channel value.
        String sql = parts
                ? "SELECT i.library_id, COUNT(*) FROM media_item_parts p JOIN media_items i ON i.id=p.item_id " +
                  "WHERE COALESCE(p.channel_id,'') IN (" + in + ") GROUP BY i.library_id"
                : "SELECT i.library_id, COUNT(*) FROM media_items i " +
                  "WHERE COALESCE(i.file_channel_id,'') IN (" + in + ") AND COALESCE(i.file_channel_id,'')!='tdmulti' GROUP BY i.library_id";
        try (Cursor c = db.rawQuery(sql, (String[]) args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                long libraryId = Math.max(0L, c.getLong(0));
                if (libraryId <= 0L) continue;
                // A non-empty group counts at least 1.
                int count = Math.max(1, c.getInt(1));
                TimeRange old = (TimeRange) out.get(libraryId);
                // Adds onto any existing total, so calling once without parts and once with parts
                // sums both counts per library.
                int total = (old == null ? 0 : old.count) + count;
                out.put(libraryId, new TimeRange(0L, libraryId, total));
            }
        } catch (Exception ignored) {}
    }
    
    public static String getLibraryType(SQLiteDatabase db, long libraryId)
    {
        try (Cursor c = db.rawQuery("SELECT type FROM media_libraries WHERE id=? LIMIT 1", new String[]{String.valueOf(libraryId)})) {
            if (c.moveToFirst()) return c.getString(0) == null ? "" : c.getString(0);
        } catch (Exception ignored) {}
        return "";
    }
    
    public static MediaEntry applyCleanTitle(MediaEntry item)
    {
        String title = getSeriesTitle(item);
        // Regroups only when the series title differs from the folder path. Otherwise the same
        // instance is returned.
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(title, normalizePath(item.folderPath))) {
            return copyWithGroup(item, title);
        }
        return item;
    }

    public static void addNormalizedName(String fileName, ArrayList set)
    {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // The extension goes first, before dots are collapsed. Example:
        // "Movie.Name.2019.1080p.x265.mkv" ends as "movie name".
        name = name.replaceAll("\\.[a-z0-9]{2,5}$", " ");
        name = name.replaceAll("\\bpart\\s*\\d+\\s*/\\s*\\d+\\b", " ");
        name = name.replaceAll("\\bpt\\s*\\d+\\b", " ");
        name = name.replaceAll("\\bcd\\s*\\d+\\b", " ");
        name = name.replaceAll("\\b(19|20)\\d{2}\\b", " ");
        name = name.replaceAll("\\b(2160p|1080p|720p|480p|4k|hdr|hdr10|dv|x264|x265|h264|h265|hevc|aac|ac3|eac3|dts|truehd|bluray|blu-ray|web[- ]?dl|webrip|bdrip|dvdrip)\\b", " ");
        name = name.replaceAll("\\b\\d+[,.]?\\d*\\s*(gb|mb)\\b", " ");
        name = name.replaceAll("\\b\\d+ch\\b", " ");
        name = name.replaceAll("[^a-z0-9]+", " ").trim();
        if (!TextUtils.isEmpty(name) && !set.contains(name)) set.add(name);
    }

    /**
     * Returns the same list when it is already short enough, otherwise a copy. A negative limit
     * throws.
     */
    public static List limitList(ArrayList values, int limit)
    {
        if (values.size() <= limit) return values;
        return new ArrayList(values.subList(0, limit));
    }
    
    /**
     * Uses the device's default time zone. Locale.US keeps the digits ASCII.
     */
    public static String currentTimestamp()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The cursor must supply columns 0 to 23 in this constructor's order. The six fields between
     * columns 13 and 14 are filled with fixed defaults.
     */
    public static void readItems(ArrayList out, Cursor c)
    {
        while (c.moveToNext()) {
            MediaEntry item = new MediaEntry(
                    c.getLong(0),
                    c.getLong(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getInt(5),
                    c.getString(6),
                    c.getString(7),
                    c.getString(8),
                    c.getString(9),
                    c.getString(10),
                    c.getString(11),
                    c.getString(12),
                    c.getLong(13),
                    "",
                    "",
                    "",
                    "",
                    0.0,
                    0,
                    c.getDouble(14),
                    c.getInt(15),
                    c.getInt(16),
                    c.getString(17),
                    c.getString(18),
                    c.getString(19),
                    c.getString(20),
                    c.getInt(21) != 0,
                    c.getLong(22),
                    c.getLong(23)
            );
            out.add(item);
        }
    }

    public static void addNormalizedPath(String path, ArrayList set)
    {
        String item = normalizePath(path);

        if (TextUtils.isEmpty(item)) {
            return;
        }

        if (!set.contains(item)) {
            set.add(item);
        }
    }

    /**
     * Returns "" when there is no slash or the only slash is first, so "/a" has no parent.
     */
    public static String parentPath(String path)
    {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash).trim() : "";
    }

    public static void addGenre(LinkedHashMap target, String rawLabel, long categoryId, String kind, String sectionTitle, String folderKey, int weight)
    {
        if (TextUtils.isEmpty(rawLabel)) return;
        String key = rawLabel.trim().toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(key)) return;
        MediaEntry item = (MediaEntry) target.get(key);
        if (item == null) {
            // Synthetic negative id so genre entries never collide with real item ids
            item = new MediaEntry(GENRE_TAB_OFFSET - Math.abs(("genre|" + categoryId + "|" + key).hashCode()), categoryId, "genre", rawLabel.trim(), "", 0, "", "", "", "", "", "", "", 0L, "Genere musicale", "", "", "", 0.0, 0, 0.0, 0, 0, folderKey, folderKey, kind, sectionTitle, false, 0L, 0L);
            target.put(key, item);
        }
        // Weight counts as at least 1, so zero or negative weights still register a hit.
        item.hitCount += Math.max(1, weight);
    }

    public static void countItemsByMessage(SQLiteDatabase db, LinkedHashMap out, ChatTarget2 target, boolean parts)
    {
        if (parts && !tableExists(db, null, "media_item_parts")) return;
        String[] channels = chatIdVariants(target.channelId);
        if (channels.length == 0 || TextUtils.isEmpty(target.messageId)) return;
        StringBuilder in = new StringBuilder();
        ArrayList args = new ArrayList();
        for (String channel : channels) {
            if (TextUtils.isEmpty(channel)) continue;
            if (in.length() > 0) in.append(',');
            in.append('?');
            args.add(channel);
        }
        if (args.isEmpty()) return;
        // The message id must be added after the channel ids to line up with the placeholder order
        // in the SQL.
        args.add(target.messageId.trim());
        String sql = parts
                ? "SELECT i.id, i.library_id FROM media_item_parts p JOIN media_items i ON i.id=p.item_id " +
                  "WHERE COALESCE(p.channel_id,'') IN (" + in + ") AND COALESCE(p.message_id,'')=? ORDER BY i.updated_at DESC, i.id DESC LIMIT 20"
                : "SELECT i.id, i.library_id FROM media_items i " +
                  "WHERE COALESCE(i.file_channel_id,'') IN (" + in + ") AND COALESCE(i.file_message_id,'')=? AND COALESCE(i.file_channel_id,'')!='tdmulti' ORDER BY i.updated_at DESC, i.id DESC LIMIT 20";
        try (Cursor c = db.rawQuery(sql, (String[]) args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                if (id <= 0L) continue;
                TimeRange old = (TimeRange) out.get(id);
                if (old == null) {
                    old = new TimeRange(id, Math.max(0L, c.getLong(1)), 0);
                }
                // In parts mode, an item matched by several parts gains one per part. Only the 20
                // most recently updated rows are counted per call.
                out.put(id, new TimeRange(old.itemId, old.libraryId, old.count + 1));
            }
        } catch (Exception ignored) {}
    }
    
    public static ArrayList parseList(String value)
    {
        ArrayList out = new ArrayList();
        if (TextUtils.isEmpty(value)) return out;
        // Input is read as a JSON array first. Anything that fails to parse is split on commas,
        // semicolons or slashes. Either way, blanks and duplicates are dropped and first-seen
        // order is kept.
        try {
            JSONArray arr = new JSONArray(value);
            for (int i = 0; i < arr.length(); i++) {
                String item = arr.optString(i, "").trim();
                if (!item.isEmpty() && !out.contains(item)) out.add(item);
            }
        } catch (Exception ignored) {
            String[] parts = value.split("[,;/]");
            for (String part : parts) {
                String item = part.trim();
                if (!item.isEmpty() && !out.contains(item)) out.add(item);
            }
        }
        return out;
    }
    
    public static void addIfAbsent(String v, ArrayList list){
        if(!TextUtils.isEmpty(v) && !list.contains(v)) list.add(v);
    }

    public static ArrayList parseNames(String value)
    {
        ArrayList out = new ArrayList();
        if (value == null) return out;
        String clean = value.trim();
        if (clean.isEmpty()) return out;
        // Example: [{"id":3,"name":"Rock"}] becomes "id:3" and ":Rock". The text after the first
        // colon is kept, so "3" is dropped as all digits and "Rock" is added. Values over 42
        // characters are skipped.
        clean = clean.replace("[", "").replace("]", "");
        clean = clean.replace("{", "").replace("}", "");
        clean = clean.replace("\"name\"", "");
        clean = clean.replace("'", "");
        clean = clean.replace("\"", "");
        String[] parts = clean.split("[,;|]");
        for (String p : parts) {
            String v = p == null ? "" : p.trim();
            if (v.contains(":")) {
                String[] kv = v.split(":", 2);
                if (kv.length > 1) v = kv[1].trim();
            }
            if (v.matches("\\d+")) continue;
            if (v.isEmpty() || v.length() > 42) continue;
            out.add(v);
        }
        return out;
    }

    /**
     * Tries "season"/"stagione" words first, then an "sNN" code, dropping leading zeros: "Stagione
     * 03" gives 3. A code directly followed by letters, as in "S02E05", does not match. Returns -1
     * when nothing matches.
     */
    public static int parseSeasonNumber(String value)
    {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return -1;

        Matcher matcher = SEASON_PATTERN.matcher(text);
        if (!matcher.find()) {
            matcher = SEASON_CODE_PATTERN.matcher(text);
            if (!matcher.find()) return -1;
        }

        try { return Integer.parseInt(matcher.group(1)); } catch (Exception ignored) { return -1; }
    }

    /**
     * Emits one parenthesized group, so the caller can join it with AND. It matches subpaths under
     * both "/" and " / " separators, the two forms normalizePath trims. Two or three args are
     * appended in placeholder order, and the LIKE patterns use backslash as their escape
     * character.
     */
    public static void appendPathClause(StringBuilder where, ArrayList args, String path, boolean includeExactMatch)
    {
        String dir = normalizePath(path);
        if (includeExactMatch) {
            where.append("(COALESCE(")
                    .append("i.path")
                    .append(",'')=? OR ");
            args.add(dir);
        } else {
            where.append("(");
        }
        where.append("COALESCE(").append("i.path").append(",'') LIKE ? ESCAPE '\\' OR ");
        args.add(escapeLike(dir + "/") + "%");
        where.append("COALESCE(").append("i.path").append(",'') LIKE ? ESCAPE '\\')");
        args.add(escapeLike(dir + " / ") + "%");
    }

    /**
     * A count of zero gives "".
     */
    public static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }
}
