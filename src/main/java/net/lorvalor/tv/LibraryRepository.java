package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public final class LibraryRepository {

    /**
     * Accepts "Season 02" or "stagione 2" in any case. 0* drops leading zeros, so the group holds
     * 1 to 3 digits, e.g. "Season 007" gives "7". Four digits do not match.
     */
    public static final Pattern seasonPattern =
            Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");

    /**
     * A word boundary must follow the digits, so "S03" gives "3" but "s01e02" does not match.
     */
    public static final Pattern seasonCodePattern =
            Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    public final Context context;
    public final HashMap cache = new HashMap<>();

    public LibraryRepository(Context context) {
        // The application context is held so the repository does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public static long findSeriesItemId(long libraryId, SQLiteDatabase database, String seriesKey) {
        // 0 means no match. NULL series keys never match because an empty key is rejected here.
        if (libraryId <= 0L || TextUtils.isEmpty(seriesKey)) return 0L;

        try (Cursor c = database.rawQuery("SELECT id FROM media_items WHERE library_id=? AND type='series' AND COALESCE(series_key,'')=? LIMIT 1",
                new String[]{String.valueOf(libraryId), seriesKey})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    // Stable negative id derived from the string, kept within 11 digits.
    public static long hashKey(String s) {
        if (s == null) s = "";
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++)
            h = 31L * h + s.charAt(i);
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is moved to MAX_VALUE before
        // the modulo. The result is always between -99999999999 and -1.
        if (h == Long.MIN_VALUE) h = Long.MAX_VALUE;
        // max(1) keeps a remainder of zero from producing id 0. Null hashes like the empty string.
        return -Math.max(1L, Math.abs(h) % 100000000000L);
    }

    public static boolean tableExists(SQLiteDatabase database, String alias, String table) {
        String prefix = alias == null || alias.trim().isEmpty() ? "" : alias + ".";
        // The alias is placed into the SQL text as-is, so it must be a plain schema name such as
        // an attached database. The table name is bound. Any error reads as absent.
        try (Cursor c = database.rawQuery("SELECT 1 FROM " + prefix + "sqlite_master WHERE type='table' AND name=? LIMIT 1", new String[]{table})) {
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    public static String escapeLike(String s) {
        return (s == null ? "" : s)
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    public static String normalizeTitle(String title) {
        if (title == null) return "";
        // '.' is removed before '-' and '_' become spaces, and the collapse runs last. For
        // example, "Dr. Who - S01_x" gives "dr who s01 x".
        return title.replace('\t', ' ')
                .replace('\n', ' ')
                .replace("*", "")
                .replace("'", "")
                .replace(".", "")
                .replace("-", " ")
                .replace("_", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    // SQL counterpart of normalizeTitle.
    public static String normalizedTitleSql(String column) {
        return Strings.TextFormat.concat("LOWER(TRIM(REPLACE(REPLACE(",
                Strings.TextFormat.concat("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(", column,
                        ", char(9), ' '), char(10), ' '), '*', ''), '''', ''), '.', ''), '-', ' '), '_', ' ')"),
                ", '  ', ' '), '  ', ' ')))");
    }

    public static ArrayList<MediaEntry> distinctLimit(ArrayList<MediaEntry> input, int limit) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();

        for (MediaEntry entry : input) {
            // The first entry per key wins. Titles must be non-null.
            String key = entry.groupId + "|" + entry.name + "|" + entry.title.toLowerCase(Locale.ROOT);
            if (!keys.contains(key)) {
                keys.add(key);
                out.add(entry);
            }

            // The check runs after the add, so a limit of 0 or less still returns one entry.
            if (out.size() >= limit) break;
        }

        return out;
    }

    public static String trimAppSuffix(String title, String sourceName, String packageName) {
        String safeTitle = title == null ? "" : title.trim();
        // Only titles from the "app_package" source are trimmed.
        if (!"app_package".equals(sourceName) || TextUtils.isEmpty(packageName)) return safeTitle;

        String compactPackage = packageName.replace("@", "").trim();
        if (TextUtils.isEmpty(compactPackage)) return safeTitle;

        String suffix = Strings.TextFormat.concat("(@", compactPackage, ")");
        // The match is case-sensitive. With package "@tv.app", "Radio (@tv.app)" gives "Radio".
        return safeTitle.endsWith(suffix) ? safeTitle.substring(0, safeTitle.length() - suffix.length()).trim() : safeTitle;
    }

    public static IndexedTitle findEpisodePosition(SQLiteDatabase database, long itemId, long contextId, long parentId, long ignoredId) {
        // Returns null when the row is missing or not an episode, when it lacks a series key or a
        // positive season and episode, or on any error.
        if (itemId <= 0L || parentId <= 0L || contextId <= 0L) return null;

        try (Cursor c = database.rawQuery("SELECT library_id, COALESCE(series_key,''), COALESCE(season_number,0), COALESCE(episode_number,0) FROM media_items WHERE id=? AND type='episode' LIMIT 1",
                new String[]{String.valueOf(itemId)})) {
            if (!c.moveToFirst()) return null;

            String seriesKey = c.getString(1);
            int season = c.getInt(2);
            int episode = c.getInt(3);
            if (TextUtils.isEmpty(seriesKey) || season <= 0 || episode <= 0) return null;

            return new IndexedTitle(c.getLong(0), season, seriesKey, episode);
        } catch (Exception e) {
            return null;
        }
    }

    public static String albumCoverSql(SQLiteDatabase database, String itemsAlias) {
        String itemCover = imageUrlSql(database, itemsAlias);
        ArrayList<String> parts = new ArrayList<>();

        // Precedence is item image, then album cover_url, then cover_local_path. NULLIF lets empty
        // strings fall through, and the final '' keeps the result non-null. The query must alias
        // music_albums as a.
        parts.add("NULLIF(" + itemCover + ",'')");
        if (hasColumn(database, "music_albums", "cover_url")) {
            parts.add("NULLIF(a.cover_url,'')");
        }
        if (hasColumn(database, "music_albums", "cover_local_path")) {
            parts.add("NULLIF(a.cover_local_path,'')");
        }
        parts.add("''");

        return "COALESCE(" + TextUtils.join(", ", parts) + ")";
    }

    public static String imageUrlSql(SQLiteDatabase database, String alias) {
        String localFirst = Strings.TextFormat.finish(
                Strings.TextFormat.startBuilder("NULLIF(", alias, ".url_original,''), NULLIF(", alias, ".remote_url,''), NULLIF("),
                alias,
                ".local_path,'')");
        // The tdimg fallback is used only when all four id columns exist. Otherwise only stored
        // values are tried.
        if (!hasColumn(database, "media_images", "filemanager_channel_id") ||
                !hasColumn(database, "media_images", "filemanager_message_id") ||
                !hasColumn(database, "media_images", "telegram_channel_id") ||
                !hasColumn(database, "media_images", "telegram_message_id")) {
            return Strings.TextFormat.concat("COALESCE(", localFirst, ", '')");
        }

        String chatId = "COALESCE(NULLIF(" + alias + ".filemanager_channel_id,''), NULLIF(" + alias + ".telegram_channel_id,''), '')";
        String messageId = "COALESCE(NULLIF(" + alias + ".filemanager_message_id,''), NULLIF(" + alias + ".telegram_message_id,''), '')";
        String desiredFileName = hasColumn(database, "media_images", "desired_file_name")
                ? Strings.TextFormat.concat("COALESCE(NULLIF(", alias, ".desired_file_name,''), 'cover.jpg')")
                : "'cover.jpg'";

        // Without a stored URL or path, build a tdimg://chat/message/file reference.
        StringBuilder builder = Strings.TextFormat.startBuilder("COALESCE(", localFirst, ", CASE WHEN ", chatId, "!='' AND ");
        Strings.TextFormat.appendAll(builder, messageId, "!='' THEN 'tdimg://' || ", chatId, " || '/' || ");
        return builder.append(messageId).append(" || '/' || ").append(desiredFileName).append(" ELSE '' END, '')").toString();
    }

    public static long getSourceItemId(SQLiteDatabase database, long itemId) {
        if (itemId <= 0L || !hasColumn(database, "media_items", "source_media_item_id")) return 0L;

        try (Cursor c = database.rawQuery("SELECT COALESCE(source_media_item_id,0) FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(itemId)})) {
            // Negative stored ids clamp to 0, which means no source.
            return c.moveToFirst() ? Math.max(0L, c.getLong(0)) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String getSeriesTitle(MediaEntry entry) {
        if (entry == null) return "";

        String title = normalizePath(entry.posterUrl);
        if (TextUtils.isEmpty(title)) return "";

        String lastSegment = lastPathSegment(title).toLowerCase(Locale.ROOT);
        // A last segment accepted by parseSeasonNumber is a season folder, so the series is its
        // parent.
        if (parseSeasonNumber(lastSegment) >= 0) {
            return parentPath(title);
        }

        if ("episode".equals(entry.name)) {
            String seasonPath = getSeasonPath(entry);
            if (!TextUtils.isEmpty(seasonPath)) {
                return parentPath(seasonPath);
            }
        }

        return title;
    }

    public static String getSeasonPath(MediaEntry entry) {
        if (entry == null) return "";

        String title = normalizePath(entry.posterUrl);
        if (TextUtils.isEmpty(title)) return "";

        String lastSegment = lastPathSegment(title).toLowerCase(Locale.ROOT);
        if (parseSeasonNumber(lastSegment) >= 0) {
            return title;
        }

        return "";
    }

    public static String itemKey(MediaEntry entry) {
        String title = entry.title;
        long groupId = entry.groupId;

        if ("episode".equals(entry.name)) {
            // Negative season or episode numbers group with 0.
            return groupId + "|episode|" +
                    Math.max(0, entry.season) + "|" +
                    Math.max(0, entry.episode) + "|" +
                    title.toLowerCase(Locale.ROOT);
        }

        if ("movie".equals(entry.name) || "video".equals(entry.name)) {
            // The count is part of the key, so the same title with a different count stays
            // separate.
            return groupId + "|" + entry.name + "|" + title.toLowerCase(Locale.ROOT) + "|" + entry.count;
        }

        // Other types are keyed by row, so they are never merged.
        return groupId + "|" + entry.name + "|" + entry.rowId;
    }

    public static String fileNameOf(String value) {
        if (TextUtils.isEmpty(value)) return "";

        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        // A trailing separator returns the whole value. Both '/' and '\' split.
        return slash >= 0 && slash + 1 < value.length() ? value.substring(slash + 1) : value;
    }

    public static OptionSet albumGenreFilter(SQLiteDatabase database, String genre) {
        boolean metadataGenres = tableExists(database, null, "media_metadata") && hasColumn(database, "media_metadata", "genres_json");
        boolean albumGenres = tableExists(database, null, "music_albums") && hasColumn(database, "music_albums", "genres_json");
        boolean trackGenres = tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "genre");

        // With this option, every available no-genre test must hold. Otherwise any matching source
        // is enough.
        if ("Senza genere".equalsIgnoreCase(genre)) {
            ArrayList<String> conditions = new ArrayList<>();
            if (albumGenres) {
                conditions.add("(a.genres_json IS NULL OR a.genres_json='' OR a.genres_json='[]')");
            }
            if (metadataGenres) {
                conditions.add("NOT EXISTS (SELECT 1 FROM media_metadata gm WHERE gm.item_id=a.item_id AND COALESCE(gm.genres_json,'')<>'' AND COALESCE(gm.genres_json,'')<>'[]' LIMIT 1)");
            }
            if (trackGenres) {
                conditions.add("NOT EXISTS (SELECT 1 FROM music_tracks gt WHERE gt.album_id=a.id AND COALESCE(gt.genre,'')<>'' LIMIT 1)");
            }
            // When no genre source exists, the clause matches no rows rather than all of them.
            if (conditions.isEmpty()) return new OptionSet(" AND 0=1 ", new String[0], 0);

            return new OptionSet(" AND " + TextUtils.join(" AND ", conditions) + " ", new String[0], 0);
        }

        // The genre goes into the pattern unescaped, so % or _ inside it act as wildcards.
        String pattern = Strings.TextFormat.concat("%", genre, "%");
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (albumGenres) {
            conditions.add("COALESCE(a.genres_json,'') LIKE ?");
            args.add(pattern);
        }
        if (metadataGenres) {
            conditions.add("EXISTS (SELECT 1 FROM media_metadata gm WHERE gm.item_id=a.item_id AND COALESCE(gm.genres_json,'') LIKE ? LIMIT 1)");
            args.add(pattern);
        }
        if (trackGenres) {
            conditions.add("EXISTS (SELECT 1 FROM music_tracks gt WHERE gt.album_id=a.id AND COALESCE(gt.genre,'') LIKE ? LIMIT 1)");
            args.add(pattern);
        }
        if (conditions.isEmpty()) return new OptionSet(" AND 0=1 ", new String[0], 0);

        return new OptionSet(" AND (" + TextUtils.join(" OR ", conditions) + ") ", args.toArray(new String[0]), 0);
    }

    public static OptionSet albumYearFilter(SQLiteDatabase database, int year) {
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(year));
        if (tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "year")) {
            args.add(String.valueOf(year));
            // Args are bound as text and a COALESCE expression has no column affinity, so the CAST
            // is what lets '1999' equal the integer year. Each placeholder takes its own copy of
            // the year.
            return new OptionSet(" AND (COALESCE(a.year,0)=CAST(? AS INTEGER) OR EXISTS (SELECT 1 FROM music_tracks yt WHERE yt.album_id=a.id AND COALESCE(yt.year,0)=CAST(? AS INTEGER) LIMIT 1)) ",
                    args.toArray(new String[0]), 0);
        }
        return new OptionSet(" AND COALESCE(a.year,0)=CAST(? AS INTEGER) ", args.toArray(new String[0]), 0);
    }

    // Keeps the entry with the highest rank per key and records how many entries shared that key.
    public static ArrayList<MediaEntry> keepBestPerKey(ArrayList<MediaEntry> input) {
        LinkedHashMap<String, MediaEntry> best = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

        for (MediaEntry entry : input) {
            String key = itemKey(entry);
            int count = 1;
            if (counts.containsKey(key)) {
                count = 1 + counts.get(key);
            }
            counts.put(key, count);

            MediaEntry current = best.get(key);
            // On equal rank the entry seen first is kept. The map keeps first-seen key order.
            if (current != null && entry.rank <= current.rank) continue;
            best.put(key, entry);
        }

        ArrayList<MediaEntry> out = new ArrayList<>(best.values());
        for (MediaEntry entry : out) {
            Integer count = counts.get(itemKey(entry));
            // This writes duplicateCount into the input entries themselves.
            entry.duplicateCount = count == null ? 1 : Math.max(1, count);
        }
        return out;
    }

    public static OptionSet albumGenreWhere(SQLiteDatabase database, String genre, String letter, long libraryId) {
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(libraryId));

        boolean metadataGenres = tableExists(database, null, "media_metadata") && hasColumn(database, "media_metadata", "genres_json");
        boolean albumGenres = tableExists(database, null, "music_albums") && hasColumn(database, "music_albums", "genres_json");
        boolean trackGenres = tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "genre");

        if ("Senza genere".equalsIgnoreCase(genre)) {
            if (albumGenres) {
                conditions.add("(a.genres_json IS NULL OR a.genres_json='' OR a.genres_json='[]')");
            }
            if (metadataGenres) {
                conditions.add("(m.genres_json IS NULL OR m.genres_json='' OR m.genres_json='[]')");
            }
            if (trackGenres) {
                conditions.add("NOT EXISTS (SELECT 1 FROM music_tracks gt WHERE gt.album_id=a.id AND COALESCE(gt.genre,'')<>'' LIMIT 1)");
            }
        } else {
            // The pattern matches a quoted JSON element, with inner quotes doubled. For example,
            // Rock becomes %"Rock"%, which does not match "Hard Rock".
            String jsonPattern = "%\"" + genre.replace("\"", "\"\"") + "\"%";
            String pattern = Strings.TextFormat.concat("%", genre, "%");
            if (albumGenres) {
                conditions.add("(COALESCE(a.genres_json,'') LIKE ? COLLATE NOCASE)");
                args.add(jsonPattern);
            }
            if (metadataGenres) {
                conditions.add("(COALESCE(m.genres_json,'') LIKE ? COLLATE NOCASE)");
                args.add(jsonPattern);
            }
            if (trackGenres) {
                conditions.add("EXISTS (SELECT 1 FROM music_tracks gt WHERE gt.album_id=a.id AND (COALESCE(gt.genre,'')=? COLLATE NOCASE OR COALESCE(gt.genre,'') LIKE ? COLLATE NOCASE) LIMIT 1)");
                args.add(genre);
                args.add(pattern);
            }
        }
        // Without any genre source the WHERE clause matches nothing.
        if (conditions.isEmpty()) conditions.add("0=1");

        // The library id must stay first in args because its placeholder comes first. Genre args
        // follow, and the letter arg comes last.
        StringBuilder builder = new StringBuilder(" WHERE a.library_id=? AND (");
        builder.append(TextUtils.join(" OR ", conditions));
        builder.append(") ");

        String safeLetter = letter == null ? "" : letter.trim();
        if (!TextUtils.isEmpty(safeLetter)) {
            builder.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
            // Only the first character is used, and % or _ here act as wildcards.
            args.add(safeLetter.substring(0, 1) + "%");
        }
        return new OptionSet(builder.toString(), args.toArray(new String[0]), 1);
    }

    public static <T> ArrayList<T> pageOf(ArrayList<T> list, int limit, int offset) {
        if (list == null || list.isEmpty()) return new ArrayList<>();

        // Offset is clamped to the list size and limit below 1 counts as 1. For example, size 10,
        // limit 4, offset 8 gives items 8 and 9. The result is a new list.
        int start = Math.max(0, Math.min(offset, list.size()));
        int end = Math.min(list.size(), Math.max(1, limit) + start);
        return new ArrayList<>(list.subList(start, end));
    }

    public static String lastPathSegment(String path) {
        if (TextUtils.isEmpty(path)) return "";

        // Only '/' splits here, and a trailing slash yields "".
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        return path.trim();
    }

    // Label such as "FLAC 24bit 96kHz · <quality> · Lorvalor" for a track row aliased t with image i.
    public static String trackQualitySql(SQLiteDatabase database) {
        TextUtils.isEmpty("t");
        TextUtils.isEmpty("i");
        // The enclosing query must alias the track as t and its image as i.
        String format = "COALESCE(NULLIF(t.format,''), NULLIF(t.codec,''), NULLIF(i.mime_type,''), 'Audio')";

        String bitDepthLabel = "''";
        String quality = hasColumn(database, "music_tracks", "audio_quality")
                ? Strings.TextFormat.concat("COALESCE(NULLIF(", "t", ".audio_quality,''),'')")
                : "''";

        String sampleRate;
        if (hasColumn(database, "music_tracks", "sample_rate")) {
            // 96000 gives "96kHz" and 44100 gives "44.1kHz". Rates below 1000 give no text.
            sampleRate = Strings.TextFormat.startBuilder("CASE WHEN COALESCE(", "t", ".sample_rate,0)>=1000 THEN CASE WHEN (COALESCE(", "t",
                    ".sample_rate,0) % 1000)=0 THEN CAST(COALESCE(").append("t")
                    .append(".sample_rate,0)/1000 AS INTEGER)||'kHz' ELSE printf('%.1fkHz', COALESCE(").append("t")
                    .append(".sample_rate,0)/1000.0) END ELSE '' END").toString();
        } else {
            sampleRate = "''";
        }

        if (tableExists(database, null, "music_track_versions") && hasColumn(database, "music_track_versions", "bit_depth")) {
            // Prefers the default version's positive bit depth, then any positive one. 0 drops the
            // label.
            String bitDepth = "COALESCE((SELECT v.bit_depth FROM music_track_versions v WHERE v.track_id=t.id AND COALESCE(v.is_default,0)=1 AND COALESCE(v.bit_depth,0)>0 LIMIT 1), "
                    + "(SELECT v.bit_depth FROM music_track_versions v WHERE v.track_id=t.id AND COALESCE(v.bit_depth,0)>0 LIMIT 1), 0)";
            bitDepthLabel = "CASE WHEN " + bitDepth + ">0 THEN CAST(" + bitDepth + " AS INTEGER)||'bit' ELSE '' END";
        }

        StringBuilder builder = Strings.TextFormat.startBuilder("TRIM(", format, " || CASE WHEN (", bitDepthLabel, ")<>'' THEN ' '||(");
        Strings.TextFormat.appendAll(builder, bitDepthLabel, ") ELSE '' END || CASE WHEN (", sampleRate, ")<>'' THEN ' '||(");
        Strings.TextFormat.appendAll(builder, sampleRate, ") ELSE '' END || CASE WHEN (", quality, ")<>'' AND lower(");
        // Quality is shown only when it differs from the format ignoring case, so "FLAC" is not
        // repeated.
        Strings.TextFormat.appendAll(builder, quality, ")<>lower(", format, ") THEN ' \u00b7 '||(");
        return Strings.TextFormat.finish(builder, quality, ") ELSE '' END || ' \u00b7 Lorvalor')");
    }

    public static String displayPath(MediaEntry entry) {
        String path = normalizePath(entry.posterUrl);
        String subPath = entry.subPath;
        String child = subPath == null ? "" : subPath.trim();

        // The child is appended unless the path already ends with it, joined by "/" or " / ". The
        // entry must be non-null.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(child) && !TextUtils.equals(lastPathSegment(path), child)
                && !path.endsWith("/" + child) && !path.endsWith(" / " + child)) {
            return combineTitle(path, child);
        }
        return path;
    }

}
