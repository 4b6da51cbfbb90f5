/*
 * Reads and writes a SQLite media catalogue of video items, music albums, tracks, artists, genres
 * and years, plus per-item watch state, progress, favorites and playlists. Static helpers build
 * SQL fragments whose shape depends on which tables and columns exist, checked with tableExists
 * and hasColumn. Instance methods open the media database, run their query, map rows to MediaEntry
 * and close the database in a finally block. Many readers try a precomputed td_app_* table first
 * and fall back to the base tables. User state lives in a second database, attached as user_state
 * for reads and opened directly for writes, after which refresh, backup and sync hooks run.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;

public final class LibraryRepository {

    /**
     * Matches a word-form season label, ignoring case: "season" or "stagione", optional spaces,
     * any leading zeros, then one to three digits captured in group 1. For example "Stagione 03"
     * captures "3". The same expression is declared again as SEASON_PATTERN, which is the copy
     * parseSeasonNumber reads.
     */
    public static final Pattern seasonPattern =
            Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");

    /**
     * Matches the compact form: a leading "s" in either case, zeros skipped, and one to three
     * digits in group 1, so "S01" gives "1". A word boundary or the end of the text must follow
     * the digits, so "S01E02" does not match because a letter follows.
     */
    public static final Pattern seasonCodePattern =
            Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    /**
     * The application context taken in the constructor. Every database open, preference read and
     * sync or backup hook in the instance methods goes through it.
     */
    public final Context context;
    /**
     * Raw map used only by getGenres as a time-limited cache. Keys are "<libraryId>|false" strings
     * and values are ElapsedList snapshots of the full computed genre list. Every read and write
     * synchronizes on the map object itself.
     */
    public final HashMap cache = new HashMap<>();

    public LibraryRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the id of the first 'series' row in the library whose series_key equals the given
     * key, or 0. A non-positive library id or an empty key returns 0 without a query. Any query
     * error is also turned into 0, so callers cannot tell a missing series from a failed lookup.
     */
    public static long findSeriesId(long libraryId, SQLiteDatabase database, String seriesKey) {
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
        // Null and the empty string hash identically, so both map to the same id.
        if (s == null) s = "";
        // The hash is a 31-multiplier polynomial over the characters, started from a fixed seed.
        // Long arithmetic wraps silently on overflow, so the value depends only on the string and
        // is the same on every run.
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++)
            h = 31L * h + s.charAt(i);
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is remapped before the
        // absolute value is taken.
        if (h == Long.MIN_VALUE) h = Long.MAX_VALUE;
        // Reducing modulo 100000000000 keeps the magnitude below 10^11, and max(1, …) turns a zero
        // remainder into 1, so the result always lies in -99999999999..-1. loadArtists then stores
        // -400000000000 minus this value. For a hash of -123 that gives row id -399999999877,
        // which decodes back to -123 and so counts as having no real artist id.
        return -Math.max(1L, Math.abs(h) % 100000000000L);
    }

    /**
     * Checks sqlite_master of the main database, or of an attached schema when an alias is given;
     * tableExists(db, "user_state", "media_watch_state") queries user_state.sqlite_master. A blank
     * alias means the main schema. Any error, such as an alias that is not attached, yields false
     * rather than an exception.
     */
    public static boolean tableExists(SQLiteDatabase database, String alias, String table) {
        String prefix = alias == null || alias.trim().isEmpty() ? "" : alias + ".";
        try (Cursor c = database.rawQuery("SELECT 1 FROM " + prefix + "sqlite_master WHERE type='table' AND name=? LIMIT 1", new String[]{table})) {
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares literal text for a LIKE ... ESCAPE '\' pattern. Backslashes are doubled first, so
     * the backslashes added for % and _ are not doubled again: "50%_off" becomes "50\%\_off". Null
     * becomes empty. The result only works with that ESCAPE clause, which appendPathClause writes.
     */
    public static String escapeLike(String s) {
        return (s == null ? "" : s)
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Builds the comparison key for titles and artist names. Tabs and newlines become spaces;
     * asterisks, apostrophes and dots are dropped; hyphens and underscores become spaces;
     * whitespace runs collapse; then the text is trimmed and lower-cased with the root locale. For
     * example "Mr. Robot - S01" becomes "mr robot s01". Null gives the empty string, which callers
     * treat as no key.
     */
    public static String normalizeTitle(String title) {
        if (title == null) return "";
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
        // The REPLACE calls nest in the same order as in normalizeTitle; '''' is the SQL literal
        // for one apostrophe. Space runs are collapsed by two passes that each replace a double
        // space with one, so runs of up to four spaces end as one space and a run of five ends as
        // two. SQLite's LOWER folds only ASCII letters. Keys computed here and by normalizeTitle
        // therefore agree for ordinary names, which the artist comparisons in this file depend on.
        return Strings.TextFormat.concat("LOWER(TRIM(REPLACE(REPLACE(",
                Strings.TextFormat.concat("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(", column,
                        ", char(9), ' '), char(10), ' '), '*', ''), '''', ''), '.', ''), '-', ' '), '_', ' ')"),
                ", '  ', ' '), '  ', ' ')))");
    }

    /**
     * Keeps the first entry for each library|type|lower-cased title, in input order, until limit
     * entries are collected. The count check runs after an entry is added, so a limit of 0 or less
     * still returns the first entry. keys is a list, so each lookup is linear in the number of
     * entries kept.
     */
    public static ArrayList<MediaEntry> distinctLimit(ArrayList<MediaEntry> input, int limit) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();

        for (MediaEntry entry : input) {
            // A null title throws here. queryMediaItems and queryItemSummaries coalesce titles to
            // non-null text.
            String key = entry.libraryId + "|" + entry.type + "|" + entry.title.toLowerCase(Locale.ROOT);
            if (!keys.contains(key)) {
                keys.add(key);
                out.add(entry);
            }

            if (out.size() >= limit) break;
        }

        return out;
    }

    public static String trimAppSuffix(String title, String sourceName, String packageName) {
        String safeTitle = title == null ? "" : title.trim();
        if (!"app_package".equals(sourceName) || TextUtils.isEmpty(packageName)) return safeTitle;

        String compactPackage = packageName.replace("@", "").trim();
        if (TextUtils.isEmpty(compactPackage)) return safeTitle;

        String suffix = Strings.TextFormat.concat("(@", compactPackage, ")");
        return safeTitle.endsWith(suffix) ? safeTitle.substring(0, safeTitle.length() - suffix.length()).trim() : safeTitle;
    }

    /**
     * Looks up the library, series key, season and episode of an episode row and packs them into
     * an IndexedTitle. A non-positive item id, position or duration returns null before any query.
     * Null is also returned when the row is missing or is not an episode, when its series key is
     * empty, when its season or episode number is not positive, and on any query error.
     */
    public static IndexedTitle findEpisodeRef(SQLiteDatabase database, long itemId, long positionMs, long durationMs, long updatedAtMs) {
        if (itemId <= 0L || durationMs <= 0L || positionMs <= 0L) return null;

        try (Cursor c = database.rawQuery("SELECT library_id, COALESCE(series_key,''), COALESCE(season_number,0), COALESCE(episode_number,0) FROM media_items WHERE id=? AND type='episode' LIMIT 1",
                new String[]{String.valueOf(itemId)})) {
            if (!c.moveToFirst()) return null;

            String seriesKey = c.getString(1);
            int season = c.getInt(2);
            int episode = c.getInt(3);
            if (TextUtils.isEmpty(seriesKey) || season <= 0 || episode <= 0) return null;

            // IndexedTitle takes the season before the series key and the episode last.
            return new IndexedTitle(c.getLong(0), season, seriesKey, episode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the cover expression for album queries. The album item's own image comes first, then
     * music_albums.cover_url and cover_local_path when those columns exist, then ''. NULLIF turns
     * empty strings into NULL so COALESCE moves on to the next source. The album columns are
     * written against alias a, so the calling query must name music_albums a, and itemsAlias must
     * be the media_images alias joined on the album's item.
     */
    public static String albumCoverSql(SQLiteDatabase database, String itemsAlias) {
        String itemCover = imageUrlSql(database, itemsAlias);
        ArrayList<String> parts = new ArrayList<>();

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
        // Builds the URL expression for one media_images row under the given alias. It prefers
        // url_original, then remote_url, then local_path, skipping each when empty.
        String localFirst = Strings.TextFormat.finish(
                Strings.TextFormat.startBuilder("NULLIF(", alias, ".url_original,''), NULLIF(", alias, ".remote_url,''), NULLIF("),
                alias,
                ".local_path,'')");
        // Without all four channel and message columns no message reference can be built, so the
        // expression stays the plain COALESCE of stored values ending in ''.
        if (!hasColumn(database, "media_images", "filemanager_channel_id") ||
                !hasColumn(database, "media_images", "filemanager_message_id") ||
                !hasColumn(database, "media_images", "telegram_channel_id") ||
                !hasColumn(database, "media_images", "telegram_message_id")) {
            return Strings.TextFormat.concat("COALESCE(", localFirst, ", '')");
        }

        // Channel and message each come from the file-manager columns first and from the other
        // channel columns second. If either part is empty, no reference is built.
        String chatId = "COALESCE(NULLIF(" + alias + ".filemanager_channel_id,''), NULLIF(" + alias + ".telegram_channel_id,''), '')";
        String messageId = "COALESCE(NULLIF(" + alias + ".filemanager_message_id,''), NULLIF(" + alias + ".telegram_message_id,''), '')";
        // The file name part defaults to cover.jpg when the column is missing or empty.
        String desiredFileName = hasColumn(database, "media_images", "desired_file_name")
                ? Strings.TextFormat.concat("COALESCE(NULLIF(", alias, ".desired_file_name,''), 'cover.jpg')")
                : "'cover.jpg'";

        // Without a stored URL or path, build a tdimg://chat/message/file reference.
        StringBuilder builder = Strings.TextFormat.startBuilder("COALESCE(", localFirst, ", CASE WHEN ", chatId, "!='' AND ");
        Strings.TextFormat.appendAll(builder, messageId, "!='' THEN 'tdimg://' || ", chatId, " || '/' || ");
        return builder.append(messageId).append(" || '/' || ").append(desiredFileName).append(" ELSE '' END, '')").toString();
    }

    /**
     * Returns media_items.source_media_item_id for an item, or 0 in these cases: the id is not
     * positive, the column does not exist, the row is missing, the stored value is NULL or
     * negative, or the query fails. findLibraryBotAccessForMedia and findLibraryBotAccessForRefs
     * fall back to the item's own id on 0.
     */
    public static long getSourceItemId(SQLiteDatabase database, long itemId) {
        if (itemId <= 0L || !hasColumn(database, "media_items", "source_media_item_id")) return 0L;

        try (Cursor c = database.rawQuery("SELECT COALESCE(source_media_item_id,0) FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(itemId)})) {
            return c.moveToFirst() ? Math.max(0L, c.getLong(0)) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Derives the series root folder from the entry's path. When the last path segment names a
     * season, its parent folder is the root: "Shows/Lost/Stagione 01/" is normalized to
     * "Shows/Lost/Stagione 01" and returns "Shows/Lost". Otherwise the whole normalized path is
     * returned, so a series row whose path is already its root maps to itself. A null entry or an
     * empty path gives "".
     */
    public static String getSeriesTitle(MediaEntry entry) {
        if (entry == null) return "";

        String title = normalizePath(entry.itemPath);
        if (TextUtils.isEmpty(title)) return "";

        String lastSegment = lastPathSegment(title).toLowerCase(Locale.ROOT);
        if (parseSeasonNumber(lastSegment) >= 0) {
            return parentPath(title);
        }

        if ("episode".equals(entry.type)) {
            String seasonPath = getSeasonPath(entry);
            if (!TextUtils.isEmpty(seasonPath)) {
                return parentPath(seasonPath);
            }
        }

        return title;
    }

    /**
     * Returns the entry's normalized path when its last segment names a season ("Lost/S02" stays
     * "Lost/S02"), otherwise "". getSeasons and buildSeasons call it on episodes, so an episode
     * row whose stored path is its season folder yields that folder.
     */
    public static String getSeasonPath(MediaEntry entry) {
        if (entry == null) return "";

        String title = normalizePath(entry.itemPath);
        if (TextUtils.isEmpty(title)) return "";

        String lastSegment = lastPathSegment(title).toLowerCase(Locale.ROOT);
        if (parseSeasonNumber(lastSegment) >= 0) {
            return title;
        }

        return "";
    }

    /**
     * Builds the grouping key resolveItems uses to merge copies of one item. Episodes group by
     * library, season, episode and lower-cased title. Movies and videos group by library, type,
     * lower-cased title and year, so two files of "Dune" from 2021 in library 3 both give
     * "3|movie|dune|2021" and merge. Every other type includes the row id and so never merges.
     * Negative season or episode numbers count as 0.
     */
    public static String itemKey(MediaEntry entry) {
        String title = entry.title;
        long groupId = entry.libraryId;

        if ("episode".equals(entry.type)) {
            return groupId + "|episode|" +
                    Math.max(0, entry.season) + "|" +
                    Math.max(0, entry.episode) + "|" +
                    title.toLowerCase(Locale.ROOT);
        }

        if ("movie".equals(entry.type) || "video".equals(entry.type)) {
            return groupId + "|" + entry.type + "|" + title.toLowerCase(Locale.ROOT) + "|" + entry.releaseYear;
        }

        return groupId + "|" + entry.type + "|" + entry.rowId;
    }

    /**
     * Returns the text after the last forward or back slash. When there is no separator, or the
     * separator is the last character, the whole value comes back: "a/b.mkv" gives "b.mkv" but
     * "a/b/" gives "a/b/". An empty or null value gives "".
     */
    public static String fileNameOf(String value) {
        if (TextUtils.isEmpty(value)) return "";

        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        return slash >= 0 && slash + 1 < value.length() ? value.substring(slash + 1) : value;
    }

    /**
     * Builds an album filter fragment (label) and its bind values for queries that alias
     * music_albums as a. Three genre sources are used, each only when its table and column exist:
     * the album's genres_json, the media_metadata genres_json of the album item, and per-track
     * genre text.
     */
    public static OptionSet genreFilter(SQLiteDatabase database, String genre) {
        boolean metadataGenres = tableExists(database, null, "media_metadata") && hasColumn(database, "media_metadata", "genres_json");
        boolean albumGenres = tableExists(database, null, "music_albums") && hasColumn(database, "music_albums", "genres_json");
        boolean trackGenres = tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "genre");

        // The literal "Senza genere", matched ignoring case, asks for albums with no genre. Every
        // available source must be empty, so the conditions are joined with AND and need no bind
        // values.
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
            // With no genre source at all, 0=1 makes the filter match nothing instead of
            // everything.
            if (conditions.isEmpty()) return new OptionSet(" AND 0=1 ", new String[0], 0);

            return new OptionSet(" AND " + TextUtils.join(" AND ", conditions) + " ", new String[0], 0);
        }

        // Any other genre matches as a substring in any source, joined with OR, so "Rock" also
        // matches "Hard Rock" and "Rockabilly". One copy of the pattern is bound per condition, in
        // the order the conditions are added.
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

        // Both returned forms start with " AND ", so callers append the label directly after their
        // own WHERE conditions.
        return new OptionSet(" AND (" + TextUtils.join(" OR ", conditions) + ") ", args.toArray(new String[0]), 0);
    }

    /**
     * Filters albums by release year: the album's own year, or, when music_tracks has a year
     * column, the year of any of its tracks. Values are bound as strings and cast to INTEGER so
     * they compare with the integer column. The year is bound once per placeholder, so two values
     * are bound in the track case. A missing year counts as 0.
     */
    public static OptionSet yearFilter(SQLiteDatabase database, int year) {
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(year));
        if (tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "year")) {
            args.add(String.valueOf(year));
            return new OptionSet(" AND (COALESCE(a.year,0)=CAST(? AS INTEGER) OR EXISTS (SELECT 1 FROM music_tracks yt WHERE yt.album_id=a.id AND COALESCE(yt.year,0)=CAST(? AS INTEGER) LIMIT 1)) ",
                    args.toArray(new String[0]), 0);
        }
        return new OptionSet(" AND COALESCE(a.year,0)=CAST(? AS INTEGER) ", args.toArray(new String[0]), 0);
    }

    // Keeps the entry with the largest file (timestamp) per key and records how many entries shared that key.
    public static ArrayList<MediaEntry> resolveItems(ArrayList<MediaEntry> input) {
        // best holds the kept entry for each itemKey, and counts holds how many input entries
        // produced that key.
        LinkedHashMap<String, MediaEntry> best = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

        for (MediaEntry entry : input) {
            String key = itemKey(entry);
            // Worked example: three copies with the same key and sizes of 700, 1400 and 1400 bytes
            // keep the first 1400-byte copy, which ends with versionCount 3.
            int count = 1;
            if (counts.containsKey(key)) {
                count = 1 + counts.get(key);
            }
            counts.put(key, count);

            MediaEntry current = best.get(key);
            // On equal size the entry seen first is kept. The map keeps first-seen key order.
            if (current != null && entry.sizeBytes <= current.sizeBytes) continue;
            best.put(key, entry);
        }

        ArrayList<MediaEntry> out = new ArrayList<>(best.values());
        for (MediaEntry entry : out) {
            Integer count = counts.get(itemKey(entry));
            // This writes the copy count into status (the version count) of the input entries themselves.
            entry.versionCount = count == null ? 1 : Math.max(1, count);
        }
        return out;
    }

    /**
     * Builds the legacy genre filter used when no precomputed genre-album table exists. The
     * fragment starts with " WHERE a.library_id=? AND (" and expects aliases a (music_albums) and
     * m (media_metadata joined on a.item_id), which queryAlbums and countAlbumsByGenre provide.
     * The library id is always the first bind value.
     */
    public static OptionSet buildAlbumQuery(SQLiteDatabase database, String genre, String letter, long libraryId) {
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(libraryId));

        boolean metadataGenres = tableExists(database, null, "media_metadata") && hasColumn(database, "media_metadata", "genres_json");
        boolean albumGenres = tableExists(database, null, "music_albums") && hasColumn(database, "music_albums", "genres_json");
        boolean trackGenres = tableExists(database, null, "music_tracks") && hasColumn(database, "music_tracks", "genre");

        // The conditions are later joined with OR in both branches, so for "Senza genere" an album
        // qualifies when any one available source is empty.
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
            // JSON sources are matched against the quoted element, so "Rock" matches
            // ["Rock","Pop"] but not ["Hard Rock"], and NOCASE ignores case. Embedded double
            // quotes are doubled before the pattern is built.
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
            // Track genres are plain text, so they match either exactly or as a substring. This
            // condition binds two values: the genre and its %genre% pattern.
            if (trackGenres) {
                conditions.add("EXISTS (SELECT 1 FROM music_tracks gt WHERE gt.album_id=a.id AND (COALESCE(gt.genre,'')=? COLLATE NOCASE OR COALESCE(gt.genre,'') LIKE ? COLLATE NOCASE) LIMIT 1)");
                args.add(genre);
                args.add(pattern);
            }
        }
        // With no genre source the group becomes (0=1), so nothing matches.
        if (conditions.isEmpty()) conditions.add("0=1");

        StringBuilder builder = new StringBuilder(" WHERE a.library_id=? AND (");
        builder.append(TextUtils.join(" OR ", conditions));
        builder.append(") ");

        // Only the first character of the trimmed letter is used, as a case-insensitive prefix on
        // the sort title or title, so "Abc" keeps albums that start with "A".
        String safeLetter = letter == null ? "" : letter.trim();
        if (!TextUtils.isEmpty(safeLetter)) {
            builder.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
            args.add(safeLetter.substring(0, 1) + "%");
        }
        return new OptionSet(builder.toString(), args.toArray(new String[0]), 1);
    }

    /**
     * Returns a copy of one page of a list. The start is the offset clamped to 0..size, and the
     * page size is at least 1. With 10 items, offset 8 and limit 5 the page holds items 8 and 9;
     * an offset of 10 or more gives an empty page. Null or empty input gives a new empty list.
     */
    public static <T> ArrayList<T> subListPage(ArrayList<T> list, int limit, int offset) {
        if (list == null || list.isEmpty()) return new ArrayList<>();

        int start = Math.max(0, Math.min(offset, list.size()));
        int end = Math.min(list.size(), Math.max(1, limit) + start);
        return new ArrayList<>(list.subList(start, end));
    }

    /**
     * Returns the trimmed text after the last '/', or the whole trimmed path when there is none.
     * Only forward slashes count, so callers pass paths that have already gone through
     * normalizePath.
     */
    public static String lastPathSegment(String path) {
        if (TextUtils.isEmpty(path)) return "";

        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        return path.trim();
    }

    // Label such as "FLAC 24bit 96kHz · <quality> · Lorvalor" for a track row aliased t with image i.
    public static String audioQualitySql(SQLiteDatabase database) {
        TextUtils.isEmpty("t");
        TextUtils.isEmpty("i");
        // The format label falls back from the track's format to its codec, then to the mime type
        // of the row joined as i, then to the word Audio, so it is never empty. The bit-depth
        // subquery refers to t.id, so callers must alias music_tracks as t.
        String format = "COALESCE(NULLIF(t.format,''), NULLIF(t.codec,''), NULLIF(i.mime_type,''), 'Audio')";

        String bitDepthLabel = "''";
        // The quality text is appended only when the column exists, the value is not empty, and it
        // differs from the format ignoring case.
        String quality = hasColumn(database, "music_tracks", "audio_quality")
                ? Strings.TextFormat.concat("COALESCE(NULLIF(", "t", ".audio_quality,''),'')")
                : "''";

        String sampleRate;
        // Sample rates of at least 1000 Hz become kHz: 96000 gives "96kHz" directly, and 44100
        // gives "44.1kHz" through printf. Lower or missing rates give no sample-rate part.
        if (hasColumn(database, "music_tracks", "sample_rate")) {
            sampleRate = Strings.TextFormat.startBuilder("CASE WHEN COALESCE(", "t", ".sample_rate,0)>=1000 THEN CASE WHEN (COALESCE(", "t",
                    ".sample_rate,0) % 1000)=0 THEN CAST(COALESCE(").append("t")
                    .append(".sample_rate,0)/1000 AS INTEGER)||'kHz' ELSE printf('%.1fkHz', COALESCE(").append("t")
                    .append(".sample_rate,0)/1000.0) END ELSE '' END").toString();
        } else {
            sampleRate = "''";
        }

        // The bit depth comes from the track's default version with a positive depth, else from
        // any version with a positive depth, else 0, which produces no bit-depth part. For example
        // 24 becomes "24bit".
        if (tableExists(database, null, "music_track_versions") && hasColumn(database, "music_track_versions", "bit_depth")) {
            String bitDepth = "COALESCE((SELECT v.bit_depth FROM music_track_versions v WHERE v.track_id=t.id AND COALESCE(v.is_default,0)=1 AND COALESCE(v.bit_depth,0)>0 LIMIT 1), "
                    + "(SELECT v.bit_depth FROM music_track_versions v WHERE v.track_id=t.id AND COALESCE(v.bit_depth,0)>0 LIMIT 1), 0)";
            bitDepthLabel = "CASE WHEN " + bitDepth + ">0 THEN CAST(" + bitDepth + " AS INTEGER)||'bit' ELSE '' END";
        }

        // Each optional part gets a leading space only when it is non-empty, and TRIM removes any
        // leftover space at either end. Format FLAC, depth 24, rate 96000 and quality "Hi-Res"
        // give "FLAC 24bit 96kHz · Hi-Res", followed by the fixed trailing label.
        StringBuilder builder = Strings.TextFormat.startBuilder("TRIM(", format, " || CASE WHEN (", bitDepthLabel, ")<>'' THEN ' '||(");
        Strings.TextFormat.appendAll(builder, bitDepthLabel, ") ELSE '' END || CASE WHEN (", sampleRate, ")<>'' THEN ' '||(");
        Strings.TextFormat.appendAll(builder, sampleRate, ") ELSE '' END || CASE WHEN (", quality, ")<>'' AND lower(");
        Strings.TextFormat.appendAll(builder, quality, ")<>lower(", format, ") THEN ' \u00b7 '||(");
        return Strings.TextFormat.finish(builder, quality, ") ELSE '' END || ' \u00b7 Lorvalor')");
    }

    /**
     * Builds the path shown for an entry: the normalized item path, then " / ", then the file
     * name. The file name is not added when either part is empty, or when the path already ends in
     * it (as its last segment, after "/" or after " / "). For example "Lost/S01" and "e1.mkv" give
     * "Lost/S01 / e1.mkv".
     */
    public static String displayPath(MediaEntry entry) {
        String path = normalizePath(entry.itemPath);
        String subPath = entry.fileName;
        String child = subPath == null ? "" : subPath.trim();

        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(child) && !TextUtils.equals(lastPathSegment(path), child)
                && !path.endsWith("/" + child) && !path.endsWith(" / " + child)) {
            return combineTitle(path, child);
        }
        return path;
    }

    /**
     * Word-form season pattern read by parseSeasonNumber: "Season 2", "season02" and "Stagione 10"
     * give 2, 2 and 10.
     */
    public static final Pattern SEASON_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    /**
     * Compact pattern read by parseSeasonNumber when the word form is absent. "S3" and "s003" both
     * give 3, while "S01E02" gives nothing because a letter follows the digits.
     */
    public static final Pattern SEASON_CODE_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    /**
     * Base offset from which addGenre subtracts the absolute hash of "genre|<category>|<key>".
     */
    private static final long GENRE_TAB_OFFSET = -10000L;

    /**
     * Finds the bot username responsible for an item, first from username columns and then through
     * bot keys. In both steps the item's own value wins over its library's. A non-positive id
     * returns "", and every query error is swallowed so that the next step, or "", follows.
     */
    public static String getResponsibleBot(SQLiteDatabase db, long itemId)
    {
        if (itemId <= 0) return "";

        // Step one needs the username column on both tables. It returns only a non-empty result;
        // otherwise the key lookup below still runs.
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

        // Step two resolves the item's bot key, or the library's key when the item has none, to a
        // row of media_library_bots and returns that row's username, which may be empty.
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
                    return extractUsername(c.getString(0));
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    /**
     * Library-level version of getResponsibleBot: the library's username column first, then its
     * bot key resolved through media_library_bots. Returns "" for a non-positive id, when neither
     * step finds a name, or on query errors. selectBestLibrary and findLibraryBotAccessForRefs use
     * a non-empty result to prefer or accept a library.
     */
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

    /**
     * Merges rows that belong to the same series folder. Each row is first passed through
     * applyCleanTitle, then keyed by library id plus the ASCII-folded series root from
     * getSeriesTitle, or by title and subtitle when there is no path. For each key, a row replaces
     * the kept one if it has more children, or a higher score with at least as many children; rows
     * with childCount 10 and 24 keep the 24. The map keeps first-seen order, and limitList trims
     * to limit.
     */
    public static List dedupeItems(ArrayList rows, int limit)
    {
        LinkedHashMap out = new LinkedHashMap();
        for (Object o : rows) {
            MediaEntry item = (MediaEntry) o;
            if (item == null) continue;
            MediaEntry clean = applyCleanTitle(item);
            String title = getSeriesTitle(clean);
            if (TextUtils.isEmpty(title)) title = clean == null ? "" : (clean.title + " " + clean.subtitle);
            String key = (clean == null ? 0L : clean.libraryId) + "|" + foldToAsciiKey(title);
            MediaEntry old = (MediaEntry) out.get(key);
            if (old == null || (clean.childCount > old.childCount) || (clean.score > old.score && clean.childCount >= old.childCount)) {
                out.put(key, clean);
            }
        }
        return limitList(new ArrayList(out.values()), limit);
    }

    /**
     * Returns the library id of an item, clamped to 0 or more. It returns 0 when the row is
     * missing or the query fails; the item id itself is not checked.
     */
    public static long getLibraryId(SQLiteDatabase db, long itemId)
    {
        try (Cursor c = db.rawQuery("SELECT COALESCE(library_id,0) FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(itemId)})) {
            return c.moveToFirst() ? Math.max(0L, c.getLong(0)) : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Normalizes a stored path for comparison. It trims, turns backslashes into '/', then
     * repeatedly strips a trailing "/" or " /" and trims again: "Shows\Lost\ /" becomes
     * "Shows/Lost". Separators inside the path are kept, including the " / " form that
     * combineTitle writes.
     */
    public static String normalizePath(String value)
    {
        String out = value == null ? "" : value.trim().replace('\\', '/');
        while (out.endsWith("/") || out.endsWith(" /")) {
            int cut = out.endsWith(" /") ? 2 : 1;
            out = out.substring(0, out.length() - cut).trim();
        }
        return out;
    }

    /**
     * Adds per-library match counts for a channel id into out, keyed by library id, as
     * TimeRange(0, libraryId, total). All forms from chatIdVariants are bound as one IN list, so
     * "-1001234", "1234" and "1001234" count as one channel. With parts true it counts rows of
     * media_item_parts and is skipped when that table is missing. Otherwise it counts items whose
     * own file channel matches, leaving out the 'tdmulti' marker. Errors are swallowed.
     */
    public static void countLibrariesByChannel(SQLiteDatabase db, LinkedHashMap out, String channelIds, boolean parts)
    {
        if (TextUtils.isEmpty(channelIds)) return;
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
        String sql = parts
                ? "SELECT i.library_id, COUNT(*) FROM media_item_parts p JOIN media_items i ON i.id=p.item_id " +
                  "WHERE COALESCE(p.channel_id,'') IN (" + in + ") GROUP BY i.library_id"
                : "SELECT i.library_id, COUNT(*) FROM media_items i " +
                  "WHERE COALESCE(i.file_channel_id,'') IN (" + in + ") AND COALESCE(i.file_channel_id,'')!='tdmulti' GROUP BY i.library_id";
        try (Cursor c = db.rawQuery(sql, (String[]) args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                long libraryId = Math.max(0L, c.getLong(0));
                if (libraryId <= 0L) continue;
                int count = Math.max(1, c.getInt(1));
                // An earlier call, for the other mode or another channel, may already hold a count
                // for this library; the new total adds to it and replaces the entry.
                TimeRange old = (TimeRange) out.get(libraryId);
                int total = (old == null ? 0 : old.count) + count;
                out.put(libraryId, new TimeRange(0L, libraryId, total));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Static form for methods that already hold a database. Returns "" when the library is
     * missing, its type is NULL, or the query fails.
     */
    public static String getLibraryType(SQLiteDatabase db, long libraryId)
    {
        try (Cursor c = db.rawQuery("SELECT type FROM media_libraries WHERE id=? LIMIT 1", new String[]{String.valueOf(libraryId)})) {
            if (c.moveToFirst()) return c.getString(0) == null ? "" : c.getString(0);
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Returns a copy whose path slot holds the series root when the entry's path ends in a season
     * folder; otherwise it returns the same object. For path "Lost/Season 1" the copy carries
     * "Lost", so keys built from the path group all seasons of a series together.
     */
    public static MediaEntry applyCleanTitle(MediaEntry item)
    {
        String title = getSeriesTitle(item);
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(title, normalizePath(item.itemPath))) {
            return copyWithGroup(item, title);
        }
        return item;
    }

    /**
     * Adds a loose matching key for a file or title name to set. The name is lower-cased, and the
     * following are replaced with spaces: a 2-5 character extension, "part N/M", "pt N", "cd N",
     * 19xx and 20xx years, common quality and codec tags, sizes such as "4.7 gb", and channel
     * counts such as "6ch". Every other non-alphanumeric run then becomes one space.
     * "Dune.Part.Two.2024.2160p.HDR.mkv" becomes "dune part two". Empty results and keys already
     * present are skipped.
     */
    public static void addNormalizedName(String fileName, ArrayList set)
    {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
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
     * Returns the list itself when it already fits, so callers may get back the same instance they
     * passed. Otherwise it returns a new list of the first limit entries.
     */
    public static List limitList(ArrayList values, int limit)
    {
        if (values.size() <= limit) return values;
        return new ArrayList(values.subList(0, limit));
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss" with Locale.US digits. Text in this form sorts in time
     * order, which the ORDER BY updated_at clauses depend on.
     */
    public static String currentTimestamp()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Maps rows of the 24-column episode card layout into entries. The columns are: id, library,
     * type, title, original title, year, path, file name, mime type, channel, message, file id,
     * multipart token, size, duration, season, episode, poster, backdrop, library name, library
     * type, watched flag, position ms and duration ms. Overview, genres, people, studios, score
     * and minutes are left blank or zero, and a non-zero watched column becomes true. Entries are
     * appended to out; closing the cursor is left to the caller.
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

    /**
     * Adds the normalized form of a path to the list unless it is empty or already present.
     */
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
     * Returns the trimmed text before the last '/'. A slash at position 0, or no slash at all,
     * gives "": "/Lost" and "Lost" both give "", while "Shows/Lost/S1" gives "Shows/Lost".
     */
    public static String parentPath(String path)
    {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash).trim() : "";
    }

    /**
     * Accumulates one genre into target, keyed by the trimmed, lower-cased label, so "Rock" and
     * "rock " share an entry and the spelling seen first becomes the title. Each call adds max(1,
     * weight) to childCount: an album call with weight 1 and a track call with weight 12 for the
     * same genre leave 13.
     */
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
        item.childCount += Math.max(1, weight);
    }

    /**
     * Counts, per item id, how many times a (channel, message) reference resolves to an item, and
     * stores TimeRange(itemId, libraryId, count) in out. With parts true it searches
     * media_item_parts; otherwise it searches the item's own file channel and message, excluding
     * 'tdmulti'. Each query returns at most 20 rows, newest items first. selectBestItem calls it
     * in both modes, so an item found both ways gains 2.
     */
    public static void countItemsByMessage(SQLiteDatabase db, LinkedHashMap out, ChatTarget2 target, boolean parts)
    {
        if (parts && !tableExists(db, null, "media_item_parts")) return;
        String[] channels = chatIdVariants(target.chatRef);
        if (channels.length == 0 || TextUtils.isEmpty(target.numericRef)) return;
        StringBuilder in = new StringBuilder();
        ArrayList args = new ArrayList();
        for (String channel : channels) {
            if (TextUtils.isEmpty(channel)) continue;
            if (in.length() > 0) in.append(',');
            in.append('?');
            args.add(channel);
        }
        if (args.isEmpty()) return;
        // The message id is bound last, after one placeholder per channel variant, matching the
        // order of the ? marks in the SQL.
        args.add(target.numericRef.trim());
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
                out.put(id, new TimeRange(old.itemId, old.libraryId, old.count + 1));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Parses a genre-like list into distinct trimmed strings. JSON array text is read element by
     * element. Anything that is not a JSON array is split on commas, semicolons and slashes
     * instead, so "Rock; Pop/Jazz" gives Rock, Pop and Jazz. Empty items and exact duplicates are
     * dropped, and null or empty input gives an empty list.
     */
    public static ArrayList parseList(String value)
    {
        ArrayList out = new ArrayList();
        if (TextUtils.isEmpty(value)) return out;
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

    /**
     * Extracts short names from loosely structured text such as a people JSON list. Brackets,
     * braces, the "name" key and all quotes are removed; the rest is split on , ; or |, and for
     * each piece the text after its first colon is kept. [{"name":"Ann"},{"name":"Bo"}] becomes
     * ":Ann,:Bo" and yields Ann and Bo. Pieces that are all digits, empty, or longer than 42
     * characters are dropped; duplicates are kept.
     */
    public static ArrayList parseNames(String value)
    {
        ArrayList out = new ArrayList();
        if (value == null) return out;
        String clean = value.trim();
        if (clean.isEmpty()) return out;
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
     * Returns the season number named in a folder name or label, or -1 when there is none. The
     * word form is tried first, then the compact S form: "Season 02" gives 2, "s3" gives 3,
     * "Season 0" gives 0 and "Specials" gives -1. buildSeason and buildSeasonFolders name seasons
     * numbered 0 or less "Speciali".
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
     * Appends a parenthesized condition on i.path, plus its bind values. The condition is an
     * optional exact match of the normalized folder, then anything below that folder with either
     * separator style. For folder "Lost" with includeExactMatch, the values are "Lost", "Lost/%"
     * and "Lost / %". The folder text is LIKE-escaped, so % or _ in folder names match literally.
     * The parentheses always balance, so callers can join several clauses with OR.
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
     * Returns count comma-separated ? marks, so 3 gives "?,?,?"; 0 or less gives "".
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

    private static final String TAG = "LorvalorMediaRepo";
    public static final Pattern SEASON_NUMBER_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    public static final Pattern COMPACT_SEASON_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    /**
     * Attaches file references to music entries that still lack them, in two passes. Only entries
     * with a positive id, a non-empty mime type and no parts take part; when two entries share an
     * id, only the last one receives parts. Pass one reads media_item_parts in part order. Pass
     * two reads the item's single file from media_items for entries still without parts, and keeps
     * it only if it has a destination. Query errors are logged and that batch is skipped.
     */
    public static void fillMusicReferences(SQLiteDatabase db, ArrayList<MediaEntry> entries) {
        if (entries.isEmpty()) return;

        LinkedHashMap<Long, MediaEntry> byId = new LinkedHashMap<>();
        for (MediaEntry entry : entries) {
            if (entry == null || entry.rowId <= 0L || TextUtils.isEmpty(entry.mimeType) || !entry.parts.isEmpty()) continue;
            byId.put(entry.rowId, entry);
        }
        if (byId.isEmpty()) return;

        if (tableExists(db, null, "media_item_parts")) {
            boolean hasMtproto = hasColumn(db, "media_item_parts", "mtproto_document_id");
            boolean hasMsgCols = hasMtproto
                    && hasColumn(db, "media_item_parts", "mtproto_origin_peer_id")
                    && hasColumn(db, "media_item_parts", "mtproto_origin_message_id")
                    && hasColumn(db, "media_item_parts", "mtproto_file_reference_updated_at");
            ArrayList<Long> ids = new ArrayList<>(byId.keySet());
            // Ids are bound in batches of 400, which keeps each IN list under SQLite's
            // bound-parameter limit. For example, 950 ids run as 0-399, 400-799 and 800-949.
            for (int from = 0; from < ids.size(); from += 400) {
                int to = Math.min(ids.size(), from + 400);
                String placeholders = placeholders(to - from);
                String[] args = new String[Math.max(0, to - from)];
                for (int i = from; i < to; i++) args[i - from] = String.valueOf(ids.get(i));
                // Every projection variant yields the same 15 columns, with constant '' or 0
                // columns where mtproto columns are absent, so readFileRef can read fixed
                // positions 1 to 14 after the item id. When origin columns exist, the origin peer
                // and message take precedence over channel_id and message_id.
                String projection = hasMtproto
                        ? ", COALESCE(mtproto_document_id,''), COALESCE(mtproto_access_hash,''), COALESCE(mtproto_file_reference,''), COALESCE(mtproto_dc_id,0), COALESCE(mtproto_channel_access_hash,'')"
                          + (hasMsgCols
                            ? ", COALESCE(mtproto_origin_peer_id, channel_id, ''), COALESCE(mtproto_origin_message_id, message_id, ''), COALESCE(mtproto_file_reference_updated_at,0)"
                            : ", COALESCE(channel_id,''), COALESCE(message_id,''), 0")
                        : ", '' AS mtproto_document_id, '' AS mtproto_access_hash, '' AS mtproto_file_reference, 0 AS mtproto_dc_id, '' AS mtproto_channel_access_hash, COALESCE(channel_id,''), COALESCE(message_id,''), 0";
                String query = "SELECT item_id, COALESCE(channel_id,''), COALESCE(message_id,''), COALESCE(file_id,''), COALESCE(file_name,''), COALESCE(mime_type,''), COALESCE(size,0)" + projection +
                        " FROM media_item_parts WHERE item_id IN (" + placeholders + ") ORDER BY item_id, part_index";
                try (Cursor cursor = db.rawQuery(query, args)) {
                    while (cursor.moveToNext()) {
                        MediaEntry target = byId.get(cursor.getLong(0));
                        if (target != null) target.parts.add(readFileRef(cursor));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "music bulk media_item_parts failed", e);
                }
            }
        }

        // Pass two covers the entries that pass one left empty, which is every entry when
        // media_item_parts does not exist.
        LinkedHashMap<Long, MediaEntry> missing = new LinkedHashMap<>();
        for (Map.Entry<Long, MediaEntry> entry : byId.entrySet()) {
            if (entry.getValue() != null && entry.getValue().parts.isEmpty()) missing.put(entry.getKey(), entry.getValue());
        }
        if (missing.isEmpty()) return;
        boolean hasMtproto = hasColumn(db, "media_items", "mtproto_document_id");
        boolean hasMsgCols = hasMtproto
                && hasColumn(db, "media_items", "mtproto_origin_peer_id")
                && hasColumn(db, "media_items", "mtproto_origin_message_id")
                && hasColumn(db, "media_items", "mtproto_file_reference_updated_at");
        ArrayList<Long> ids = new ArrayList<>(missing.keySet());
        for (int from = 0; from < ids.size(); from += 400) {
            int to = Math.min(ids.size(), from + 400);
            String placeholders = placeholders(to - from);
            String[] args = new String[Math.max(0, to - from)];
            for (int i = from; i < to; i++) args[i - from] = String.valueOf(ids.get(i));
            String projection = hasMtproto
                    ? ", COALESCE(mtproto_document_id,''), COALESCE(mtproto_access_hash,''), COALESCE(mtproto_file_reference,''), COALESCE(mtproto_dc_id,0), COALESCE(mtproto_channel_access_hash,'')"
                      + (hasMsgCols
                        ? ", COALESCE(mtproto_origin_peer_id, file_channel_id, ''), COALESCE(mtproto_origin_message_id, file_message_id, ''), COALESCE(mtproto_file_reference_updated_at,0)"
                        : ", COALESCE(file_channel_id,''), COALESCE(file_message_id,''), 0")
                    : ", '' AS mtproto_document_id, '' AS mtproto_access_hash, '' AS mtproto_file_reference, 0 AS mtproto_dc_id, '' AS mtproto_channel_access_hash, COALESCE(file_channel_id,''), COALESCE(file_message_id,''), 0";
            String query = "SELECT id, COALESCE(file_channel_id,''), COALESCE(file_message_id,''), COALESCE(file_id,''), COALESCE(file_name,''), COALESCE(mime_type,''), COALESCE(size,0)" + projection +
                    " FROM media_items WHERE id IN (" + placeholders + ")";
            try (Cursor cursor = db.rawQuery(query, args)) {
                while (cursor.moveToNext()) {
                    MediaEntry target = missing.get(cursor.getLong(0));
                    if (target != null) {
                        ChatTarget2 ref = readFileRef(cursor);
                        if (ref.hasDestination()) target.parts.add(ref);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "music bulk media_items refs failed", e);
            }
        }
    }

    /**
     * Decodes a playlist row id back to the playlist id; it is the inverse of getPlaylists'
     * -500000000000 minus id, so row id -500000000007 gives 7. Ordinary positive item ids give
     * large negative values, which getPlaylistTracks rejects, and null gives 0.
     */
    public static long sortKeyOf(MediaEntry item) {
        return item == null ? 0L : (-500_000_000_000L - item.rowId);
    }

    public static TimeRange selectBestLibrary(SQLiteDatabase database, ArrayList<ChatTarget2> refs) {
        // Chooses the library that most of the given channel references point to. Null or empty
        // input returns TimeRange.EMPTY without touching the database.
        if (refs == null || refs.isEmpty()) return TimeRange.EMPTY;
        LinkedHashMap<String, TimeRange> computed = new LinkedHashMap<>();
        ArrayList<String> seenKeys = new ArrayList<>();

        // Each distinct trimmed channel id is counted once, through both part rows and item files;
        // null refs and refs without a channel are skipped.
        for (ChatTarget2 ref : refs) {
            if (ref == null || TextUtils.isEmpty(ref.chatRef)) continue;
            String channelId = ref.chatRef.trim();
            if (seenKeys.contains(channelId)) continue;
            seenKeys.add(channelId);
            countLibrariesByChannel(database, computed, channelId, true);
            countLibrariesByChannel(database, computed, channelId, false);
        }

        TimeRange bestLive = TimeRange.EMPTY;
        TimeRange bestSaved = TimeRange.EMPTY;

        // Higher count wins; on a tie the larger id wins.
        for (TimeRange current : computed.values()) {
            if (current == null || current.libraryId <= 0L) continue;
            // Higher count wins; on a tie the larger library id wins.
            if (bestLive.libraryId <= 0L || current.count > bestLive.count
                    || (current.count == bestLive.count && current.libraryId > bestLive.libraryId)) {
                bestLive = current;
            }

            // bestSaved considers only candidates whose library has a non-empty responsible bot.
            String responsibleBot = getLibraryResponsibleBot(database, current.libraryId);
            if (TextUtils.isEmpty(responsibleBot)) continue;
            if (bestSaved.libraryId <= 0L || current.count > bestSaved.count
                    || (current.count == bestSaved.count && current.libraryId > bestSaved.libraryId)) {
                bestSaved = current;
            }
        }

        // A candidate with a responsible bot is preferred over the overall best; EMPTY when no
        // candidate has a positive library id.
        return bestSaved.libraryId > 0L ? bestSaved : bestLive;
    }

    /**
     * Chooses the item that the given (channel, message) references point to most often, counting
     * matches through both part rows and item files. Refs missing either id are skipped, and
     * requestedRefs counts the rest.
     */
    public static TimeRange selectBestItem(SQLiteDatabase database, ArrayList<ChatTarget2> refs) {
        LinkedHashMap<String, TimeRange> computed = new LinkedHashMap<>();
        int requestedRefs = 0;
        for (ChatTarget2 ref : refs) {
            if (ref == null || TextUtils.isEmpty(ref.chatRef) || TextUtils.isEmpty(ref.numericRef)) continue;
            requestedRefs++;
            countItemsByMessage(database, computed, ref, true);
            countItemsByMessage(database, computed, ref, false);
        }

        TimeRange best = TimeRange.EMPTY;
        for (TimeRange current : computed.values()) {
            if (current == null || current.itemId <= 0L) continue;
            // Higher count wins; on a tie the larger item id wins.
            if (best.itemId <= 0L || current.count > best.count
                    || (current.count == best.count && current.itemId > best.itemId)) {
                best = current;
            }
        }
        if (best.itemId > 0L && (requestedRefs <= 1 || best.count >= requestedRefs)) {
            return best;
        }
        // EMPTY only when no candidate had a positive item id.
        if (best.itemId <= 0L) {
            return TimeRange.EMPTY;
        }
        return best;
    }

    /**
     * Builds the bot command that asks a library for files by message reference. Refs without both
     * ids are dropped. One remaining ref gives a tdref command with its chat and message; several
     * give a tdmulti command ending in "chat:msg" tokens joined by commas, such as "c1:5,c1:6". A
     * non-positive library id or no usable ref gives "". Strings.TextFormat.builderWithLong writes
     * the library id together with the prefix.
     */
    public static String buildFileLink(long libraryId, ArrayList<ChatTarget2> refs) {
        if (libraryId <= 0 || refs == null || refs.isEmpty()) return "";
        ArrayList<ChatTarget2> valid = new ArrayList<>();
        for (ChatTarget2 ref : refs) {
            if (ref != null && !TextUtils.isEmpty(ref.chatRef) && !TextUtils.isEmpty(ref.numericRef)) valid.add(ref);
        }
        if (valid.isEmpty()) return "";
        if (valid.size() == 1) {
            ChatTarget2 ref = valid.get(0);
            return Strings.TextFormat.builderWithLong(libraryId, "/file tdref:", ":").append(ref.chatRef).append(":").append(ref.numericRef).toString();
        }
        ArrayList<String> tokens = new ArrayList<>();
        for (ChatTarget2 ref : valid) tokens.add(ref.chatRef + ":" + ref.numericRef);
        return Strings.TextFormat.builderWithLong(libraryId, "/file tdmulti:", ":").append(TextUtils.join(",", tokens)).toString();
    }

    /**
     * Collects matching keys for an item from its title, subtitle, file name and path, and from
     * the last segments of its file name and path, each reduced by addNormalizedName. Duplicates
     * and empty keys are skipped, and null gives an empty list.
     */
    public static ArrayList<String> collectKeys(MediaEntry item) {
        ArrayList<String> out = new ArrayList<>();
        if (item == null) return out;
        addNormalizedName(item.title, out);
        addNormalizedName(item.subtitle, out);
        addNormalizedName(item.fileName, out);
        addNormalizedName(fileNameOf(item.fileName), out);
        addNormalizedName(item.itemPath, out);
        addNormalizedName(fileNameOf(item.itemPath), out);
        return out;
    }

    /**
     * Builds a season card. A season row, when given, supplies the id, title, subtitle, year and
     * metadata; otherwise the first episode supplies the id and the show supplies year and
     * metadata. Poster and backdrop come from the season row or the first episode, falling back to
     * the show. Without a season title the name is "Speciali" for number 0 or less, else "Stagione
     * N". groupKey goes in the path slot, and reviewCount, clamped at 0, becomes childCount.
     */
    public static MediaEntry buildSeason(MediaEntry show, MediaEntry season, MediaEntry first, int seasonNumber, String groupKey, int reviewCount) {
        MediaEntry ref = season != null ? season : first;
        String seasonName = season != null && !TextUtils.isEmpty(season.title) ? season.title : (seasonNumber <= 0 ? "Speciali" : Strings.TextFormat.concatInt(seasonNumber, "Stagione "));
        String poster = !TextUtils.isEmpty(ref.poster) ? ref.poster : show.poster;
        String thumb = !TextUtils.isEmpty(ref.backdrop) ? ref.backdrop : show.backdrop;
        MediaEntry e = new MediaEntry(season != null ? season.rowId : first.rowId, show.libraryId, "season", seasonName, season != null ? season.subtitle : "", season != null ? season.releaseYear : show.releaseYear,
                groupKey, seasonName,
                "", "", "", "", "", 0L, season != null ? season.overview : "", season != null ? season.genresJson : show.genresJson,
                season != null ? season.peopleJson : "", season != null ? season.studiosJson : show.studiosJson,
                season != null ? season.score : show.score, season != null ? season.durationMinutes : 0, 0.0,
                seasonNumber, 0, poster, thumb, show.libraryName, show.extra, false, 0L, 0L);
        e.childCount = Math.max(0, reviewCount);
        return e;
    }

    /**
     * Copies every constructor field of item, replacing only the path slot with groupKey. The
     * input entry is left unchanged.
     */
    public static MediaEntry copyWithGroup(MediaEntry item, String groupKey) {
        MediaEntry out = new MediaEntry(item.rowId, item.libraryId, item.type, item.title, item.subtitle, item.releaseYear, groupKey, item.fileName,
                item.mimeType, item.channelId, item.messageId, item.fileId, item.multipartToken, item.sizeBytes,
                item.overview, item.genresJson, item.peopleJson, item.studiosJson, item.score, item.durationMinutes, item.durationSeconds,
                item.season, item.episode, item.poster, item.backdrop, item.logoUrl, item.libraryName, item.extra,
                item.watched, item.favorite, item.positionMs, item.durationMs);
        // The counters and parts are set after construction, so they are copied separately; the
        // new parts list holds the same part objects.
        out.secondaryCount = item.secondaryCount; out.childCount = item.childCount;
        out.versionCount = item.versionCount; out.parts.addAll(item.parts);
        return out;
    }

    /**
     * Expands a chat id into the forms it may be stored under. "-1001234" gives -1001234, 1234 and
     * 1001234. "1001234" gives 1001234, -1001234 and 1234. A bare number of six or more digits
     * such as "123456" gives itself, -100123456 and 100123456. Shorter bare numbers and other text
     * give only the trimmed input, and null or blank input gives an empty array. The input form
     * always comes first, and addIfAbsent drops repeats.
     */
    public static String[] chatIdVariants(String chatId) {
        String base = chatId == null ? "" : chatId.trim();
        if (base.isEmpty()) return new String[]{};
        ArrayList<String> out = new ArrayList<>();
        addIfAbsent(base, out);
        if (base.startsWith("-100") && base.length() > 4 && base.substring(4).matches("\\d+")) {
            addIfAbsent(base.substring(4), out);
            addIfAbsent("100" + base.substring(4), out);
        } else if (base.startsWith("100") && base.length() > 3 && base.substring(3).matches("\\d+")) {
            addIfAbsent("-" + base, out);
            addIfAbsent(base.substring(3), out);
        } else if (base.matches("\\d{6,}")) {
            addIfAbsent("-100" + base, out);
            addIfAbsent("100" + base, out);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Builds a duplicate-detection key for related items from the type, the year (0 when unknown)
     * and an ASCII-folded label. The label is the subtitle, else the title, else the file name,
     * with quality and language tags and parenthesized 19xx or 20xx years removed. "Dune (2021)
     * 2160p" as a 2021 movie reduces to "dune" under type movie and year 2021. If nothing remains,
     * the key uses type and row id instead, so such items never collide.
     */
    public static String buildMatchKey(MediaEntry item) {
        if (item == null) return "";
        String label = !TextUtils.isEmpty(item.subtitle) ? item.subtitle : (!TextUtils.isEmpty(item.title) ? item.title : item.fileName);
        String normalized = foldToAsciiKey(label == null ? "" : label.replaceAll("(?i)\\b(2160p|1080p|720p|4k|uhd|hdr|dv|remux|bluray|bdrip|webrip|web-dl|x264|x265|h264|h265|hevc|dts|aac|ita|eng|multi)\\b", " ").replaceAll("\\((?:19|20)\\d{2}\\)", " "));
        if (TextUtils.isEmpty(normalized)) return Strings.TextFormat.builderOf(item.type, "|").append(item.rowId).toString();
        return Strings.TextFormat.builderOf(item.type, "|").append(item.releaseYear > 0 ? item.releaseYear : 0).append("|").append(normalized).toString();
    }

    /**
     * Reduces the backdrop, or the poster when there is no backdrop, to a key that ignores image
     * size. It lower-cases the URL, removes the size segment after /t/p/ and cuts any query
     * string. ".../t/p/w780/abc.jpg?x=1" and ".../t/p/original/abc.jpg" both give
     * ".../t/p/abc.jpg". No image gives "".
     */
    public static String imageKey(MediaEntry item) {
        if (item == null) return "";
        String value = !TextUtils.isEmpty(item.backdrop) ? item.backdrop : item.poster;
        if (TextUtils.isEmpty(value)) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("/t/p/[^/]+/", "/t/p/").replaceAll("\\?.*$", "").trim();
    }

    /**
     * Folds text to a plain ASCII key: NFD decomposition, removal of combining marks, root-locale
     * lower case, and every run of other characters turned into one space. "Café-Noir!" becomes
     * "cafe noir"; letters outside a-z that do not decompose, such as ß, become spaces.
     */
    public static String foldToAsciiKey(String value) {
        if (value == null) value = "";
        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        value = value.replaceAll("\\p{M}+", "");
        value = value.toLowerCase(Locale.ROOT);
        value = value.replaceAll("[^a-z0-9]+", " ");
        return value.trim();
    }

    /**
     * Joins a normalized show path and a child with " / ", the separator that normalizePath trims
     * and appendPathClause matches. An empty show gives "" and an empty child gives the show
     * alone.
     */
    public static String combineTitle(String show, String episode) {
        String showName = normalizePath(show);
        if (TextUtils.isEmpty(showName) || TextUtils.isEmpty(episode)) return showName;
        return showName + " / " + episode;
    }

    public static String extractUsername(String raw) {
        String value = raw == null ? "" : raw.trim();
        while (value.startsWith("@")) value = value.substring(1).trim();
        if (value.startsWith("https://t.me/")) value = value.substring("https://t.me/".length()).trim();
        else if (value.startsWith("http://t.me/")) value = value.substring("http://t.me/".length()).trim();
        int idx = value.indexOf('/');
        if (idx >= 0) value = value.substring(0, idx);
        return value.trim();
    }

    public static ChatTarget2 readFileRef(Cursor cursor) {
        return new ChatTarget2(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getLong(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getInt(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getLong(14)
        );
    }

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(1))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns a {@code COALESCE(column,'')} expression when the column exists in
     * {@code td_app_detail_payload}, otherwise the literal {@code ''}.
     */
    public static String payloadColumnSql(SQLiteDatabase db, String column) {
        if (!hasColumn(db, "td_app_detail_payload", column)) return "''";
        return Strings.TextFormat.concat("COALESCE(", column, ",'')");
    }

    public static int queryInt(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /* Loads the file parts of an item; falls back to the single file stored on the item itself. */
    public static ArrayList loadItemParts(SQLiteDatabase database, long itemId) {
        ArrayList list = new ArrayList<>();
        boolean partsHaveMtproto = tableExists(database, null, "media_item_parts")
                && hasColumn(database, "media_item_parts", "mtproto_document_id");
        boolean partsHaveOrigin = partsHaveMtproto && hasColumn(database, "media_item_parts", "mtproto_origin_peer_id")
                && hasColumn(database, "media_item_parts", "mtproto_origin_message_id")
                && hasColumn(database, "media_item_parts", "mtproto_file_reference_updated_at");
        try {
            Cursor cursor = database.rawQuery(new StringBuilder("SELECT COALESCE(channel_id,''), COALESCE(message_id,''), COALESCE(file_id,''), COALESCE(file_name,''), COALESCE(mime_type,''), COALESCE(size,0), ")
                    .append(partsHaveMtproto
                    ? "COALESCE(mtproto_document_id,''), COALESCE(mtproto_access_hash,''), COALESCE(mtproto_file_reference,''), COALESCE(mtproto_dc_id,0), COALESCE(mtproto_channel_access_hash,''), "
                    .concat(partsHaveOrigin
                    ? "COALESCE(mtproto_origin_peer_id, channel_id, ''), COALESCE(mtproto_origin_message_id, message_id, ''), COALESCE(mtproto_file_reference_updated_at,0) "
                    : "COALESCE(channel_id,''), COALESCE(message_id,''), 0 ")
                    : "'' AS mtproto_document_id, '' AS mtproto_access_hash, '' AS mtproto_file_reference, 0 AS mtproto_dc_id, '' AS mtproto_channel_access_hash, COALESCE(channel_id,''), COALESCE(message_id,''), 0 ")
                    .append("FROM media_item_parts WHERE item_id=? ORDER BY part_index").toString(),
                    new String[]{String.valueOf(itemId)});
            try {
                while (cursor.moveToNext()) {
                    list.add(new ChatTarget2(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7),
                            cursor.getString(8), cursor.getInt(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getLong(13)));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            list.clear();
        }
        if (!list.isEmpty()) {
            return list;
        }
        boolean itemHasMtproto = hasColumn(database, "media_items", "mtproto_document_id");
        boolean itemHasOrigin = itemHasMtproto && hasColumn(database, "media_items", "mtproto_origin_peer_id")
                && hasColumn(database, "media_items", "mtproto_origin_message_id")
                && hasColumn(database, "media_items", "mtproto_file_reference_updated_at");
        try {
            Cursor cursor = database.rawQuery(new StringBuilder()
                    .append("SELECT COALESCE(file_channel_id,''), COALESCE(file_message_id,''), COALESCE(file_id,''), COALESCE(file_name,''), COALESCE(mime_type,''), COALESCE(size,0), ")
                    .append(itemHasMtproto
                    ? new StringBuilder()
                    .append("COALESCE(mtproto_document_id,''), COALESCE(mtproto_access_hash,''), COALESCE(mtproto_file_reference,''), COALESCE(mtproto_dc_id,0), COALESCE(mtproto_channel_access_hash,''), ")
                    .append(itemHasOrigin
                    ? "COALESCE(mtproto_origin_peer_id, file_channel_id, ''), COALESCE(mtproto_origin_message_id, file_message_id, ''), COALESCE(mtproto_file_reference_updated_at,0) "
                    : "COALESCE(file_channel_id,''), COALESCE(file_message_id,''), 0 ").toString()
                    : "'' AS mtproto_document_id, '' AS mtproto_access_hash, '' AS mtproto_file_reference, 0 AS mtproto_dc_id, '' AS mtproto_channel_access_hash, COALESCE(file_channel_id,''), COALESCE(file_message_id,''), 0 ")
                    .append("FROM media_items WHERE id=? LIMIT 1").toString(), new String[]{String.valueOf(itemId)});
            try {
                if (cursor.moveToFirst()) {
                    ChatTarget2 part = new ChatTarget2(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8), cursor.getInt(9), cursor.getString(10),
                            cursor.getString(11), cursor.getString(12), cursor.getLong(13));
                    if (part.hasDestination()) {
                        list.add(part);
                    }
                }
            } finally {
                cursor.close();
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public final ArrayList randomTracks(MediaEntry entry, int limit) {
        ArrayList list = new ArrayList<>();
        long l;
        if (entry == null) {
            l = 0L;
        } else {
            // artist entries carry an encoded negative id
            l = -400000000000L - entry.rowId;
        }
        if (entry == null) {
            return list;
        }
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return list;
        }
        try {
            if (!tableExists(database, null, "music_albums") || !tableExists(database, null, "music_tracks")) {
                return list;
            }
            boolean z = tableExists(database, null, "music_artists");
            int i1 = tableExists(database, null, "music_album_artists") && tableExists(database, null, "music_track_artists") ? 1 : 0;
            String s = z ? "  LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            ArrayList list1 = new ArrayList();
            list1.add(String.valueOf(entry.libraryId));
            String s1;
            // l is positive only when entry.id is below -400000000000; for example, id -400000000042
            // gives artist id 42. Any other entry is matched by normalized artist name instead.
            if (l > 0L) {
                if (i1 != 0) {
                    s1 = "EXISTS (SELECT 1 FROM music_track_artists ta WHERE ta.track_id=t.id AND ta.artist_id=?)";
                    list1.add(String.valueOf(l));
                } else {
                    s1 = "a.artist_id=?";
                    list1.add(String.valueOf(l));
                }
            } else {
                String s2 = LibraryRepository.normalizeTitle(entry.title);
                if (TextUtils.isEmpty(s2)) {
                    return list;
                }
                s1 = normalizedTitleSql(z
                        ? "COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), NULLIF(ar.name,''), '')"
                        : "COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), '')") + "=?";
                list1.add(s2);
            }
            String s2 = albumCoverSql(database, "p");
            String s3 = "SELECT COALESCE(i.id, -t.id), t.library_id, COALESCE(i.type,'track'),        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        "
                    + audioQualitySql(database)
                    + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), "
                    + s2
                    + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_albums a   JOIN music_tracks t ON t.album_id=a.id "
                    + s
                    + "  LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  WHERE a.library_id=? AND "
                    + s1 + "  ORDER BY RANDOM() LIMIT ?";
            list1.add(String.valueOf(Math.max(1, limit)));
            Cursor cursor = database.rawQuery(s3, (String[]) list1.toArray(new String[0]));
            try {
                while (cursor.moveToNext()) {
                    MediaEntry h1 = new MediaEntry(cursor.getLong(0), cursor.getLong(1), "track", cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getLong(13), "", "", "", "", 0.0, 0, cursor.getDouble(14), cursor.getInt(15), cursor.getInt(16), cursor.getString(17), cursor.getString(17), cursor.getString(18), cursor.getString(19), false, 0L, 0L);
                    if (!TextUtils.isEmpty(h1.multipartToken)) {
                        h1.parts.addAll(loadItemParts(database, h1.rowId));
                    }
                    list.add(h1);
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                }
                throw e;
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "music artist random tracks query failed", e);
            return new ArrayList<>();
        } finally {
            database.close();
        }
        return list;
    }

    public final List relatedItems(MediaEntry entry, int limit) {
        if (entry != null) {
            long a = entry.rowId;
            if (a > 0L) {
                String p = entry.genresJson;
                boolean empty = TextUtils.isEmpty(p);
                String s = "";
                String s1;
                l1:
                {
                    if (!empty) {
                        try {
                            JSONArray array = new JSONArray(p);
                            for (int i1 = 0; i1 < array.length(); ++i1) {
                                Object o = array.opt(i1);
                                String s2;
                                if (o instanceof String) {
                                    s2 = (String) o;
                                } else if (o != null && array.optJSONObject(i1) != null) {
                                    s2 = array.optJSONObject(i1).optString("name", "");
                                } else {
                                    s2 = "";
                                }
                                if (s2 == null) {
                                    s1 = "";
                                } else {
                                    s1 = s2.trim();
                                }
                                if (!TextUtils.isEmpty(s1)) {
                                    break l1;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    s1 = "";
                }
                String s2 = "series".equals(entry.type) ? "series" : "movie";
                ArrayList list = new ArrayList();
                StringBuilder builder = new StringBuilder(" WHERE i.id<>? AND i.type=? ");
                list.add(String.valueOf(a));
                list.add(s2);
                boolean empty1 = TextUtils.isEmpty(s1);
                long b = entry.libraryId;
                if (!empty1) {
                    builder.append("AND (COALESCE(m.genres_json,'') LIKE ? OR i.library_id=?) ");
                    list.add("%" + s1 + "%");
                    list.add(String.valueOf(b));
                } else if (b > 0L) {
                    builder.append("AND i.library_id=? ");
                    list.add(String.valueOf(b));
                }
                StringBuilder builder1 = new StringBuilder(" ORDER BY ");
                int f = entry.releaseYear;
                String s3 = Strings.TextFormat.appendAndBuild(builder1, (f > 0 ? Strings.TextFormat.wrapNumber(f, "ABS(COALESCE(i.year,0)-", "), ") : s), "COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ");
                // Over-fetch because many rows are dropped below: for limit=5 this asks for max(20,
                // 17)=20 rows, and for limit=1 it asks for max(4, 13)=13.
                ArrayList list1 = queryItemSummaries(builder.toString(), (String[]) list.toArray(new String[0]), Math.max(Math.max(1, limit) * 4, Math.max(1, limit) + 12), 0, s3);
                int max = Math.max(1, limit);
                LinkedHashMap map = new LinkedHashMap<>();
                ArrayList list2 = new ArrayList<>();
                String s5 = LibraryRepository.buildMatchKey(entry);
                String s6 = LibraryRepository.imageKey(entry);
                for (MediaEntry h1 : (ArrayList<MediaEntry>) list1) {
                    if (h1 == null) continue;
                    if (h1.rowId == a) continue;
                    String s7 = LibraryRepository.buildMatchKey(h1);
                    String s8 = LibraryRepository.imageKey(h1);
                    if (TextUtils.isEmpty(s7)) continue;
                    if (s7.equals(s5)) continue;
                    if (map.containsKey(s7)) continue;
                    if ((TextUtils.isEmpty(s8)) || (!s8.equals(s6))) {
                        if ((TextUtils.isEmpty(s8)) || (!list2.contains(s8))) {
                            map.put(s7, h1);
                            if (!TextUtils.isEmpty(s8)) {
                                list2.add(s8);
                            }
                            if (map.size() >= max) break;
                        }
                    }
                }
                return LibraryRepository.limitList(new ArrayList<>(map.values()), max);
            }
        }
        return new ArrayList<>();
    }

    public final List homeLatest() {
        int threshold = 10;
        // Ranked ids from td_app_home_latest win when any of them still resolve to items. Up to 30
        // are read, and 10 are kept after resolveItems.
        ArrayList preferred = queryItemIds("SELECT item_id FROM td_app_home_latest ORDER BY rank LIMIT ?", new String[]{String.valueOf(Math.max(1, threshold * 3))}, Math.max(1, threshold * 3));
        if (!preferred.isEmpty()) {
            ArrayList warmed = getItemsOrdered(preferred, Math.max(threshold * 3, 10));
            if (!warmed.isEmpty()) {
                return limitList(LibraryRepository.resolveItems(warmed), threshold);
            }
        }
        String where = " WHERE (COALESCE(l.type,'')!='series' OR i.type='series') ";
        int limit = Math.max(threshold * 4, 10);
        String orderBy = " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ";
        ArrayList fallback = queryMediaItems(where, new String[0], limit, 0, orderBy, true);
        return limitList(LibraryRepository.resolveItems(fallback), threshold);
    }

    public static ArrayList findSeasonMatches(MediaEntry season) {
        ArrayList list = new ArrayList();
        String s = normalizePath(season.itemPath);
        int max = Math.max(0, season.season);
        if (!TextUtils.isEmpty(s)) {
            int i1 = parseSeasonNumber(lastPathSegment(s).toLowerCase(Locale.ROOT));
            if (i1 >= 0 && i1 == Math.max(0, max)) {
                addNormalizedPath(s, list);
            }
        }
        String s1 = LibraryRepository.getSeriesTitle(season);
        if (!TextUtils.isEmpty(s1)) {
            ArrayList list1 = new ArrayList();
            int max1 = Math.max(0, max);
            String s2 = String.valueOf(max1);
            String s3;
            if (max1 < 10) {
                s3 = Strings.TextFormat.prefixNumber(max1, "0");
            } else {
                s3 = s2;
            }
            addIfAbsent("Season " + s3, list1);
            addIfAbsent("Season " + s2, list1);
            addIfAbsent("Stagione " + s3, list1);
            addIfAbsent("Stagione " + s2, list1);
            addIfAbsent("S" + s3, list1);
            for (String s5 : (ArrayList<String>) list1) {
                addNormalizedPath(combineTitle(s1, s5), list);
            }
        }
        return list;
    }

    public final int countLibraryArtists(long libraryId) {
        int queryInt;
        int k = countRows(
                "td_app_music_artists",
                libraryId,
                "",
                new String[0]
        );
        if (k >= 0) {
            return k;
        }
        List items = new ArrayList();
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d != null) {
            try {
                if (tableExists(d, null, "music_artists")) {
                    String l = (!tableExists(d, null, "music_album_artists")
                            || !tableExists(d, null, "music_track_artists")
                            )
                            ? ""
                            : " AND (EXISTS (SELECT 1 FROM music_album_artists aa WHERE aa.artist_id=music_artists.id) OR EXISTS (SELECT 1 FROM music_track_artists ta WHERE ta.artist_id=music_artists.id)) ";
                    List args = new ArrayList();
                    args.add(String.valueOf(libraryId));
                    args.addAll(items);
                    queryInt = queryInt(
                            d,
                            "SELECT COUNT(DISTINCT COALESCE(NULLIF(normalized_name,''), "
                                    + normalizedTitleSql("COALESCE(name,'')")
                                    + ")) "
                                    + "FROM music_artists "
                                    + "WHERE library_id=? AND COALESCE(NULLIF(normalized_name,''), "
                                    + normalizedTitleSql("COALESCE(name,'')")
                                    + ")!='' "
                                    + l,
                            (String[]) args.toArray(new String[0])
                    );
                } else {
                    queryInt = 0;
                }
                return queryInt;
            } finally {
                d.close();
            }
        }
        return 0;
    }

    public final int countArtistsByGenre(long libraryId, String genreName) {
        String genre = genreName == null ? "" : genreName.trim();
        if (TextUtils.isEmpty(genre)) {
            return countLibraryArtists(libraryId);
        }
        int count = countRows("td_app_music_artist_genres", libraryId, " AND genre_key=? ", new String[]{normalizeTitle(genre)});
        if (count >= 0) return count;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            OptionSet option = genreFilter(d, genre);
            return countArtistsInAlbums(libraryId, option.label, option.values);
        } finally {
            d.close();
        }
    }

    public final int countArtistsInAlbums(long j, String filterClause, String[] filterArgs) {
        boolean z;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            if (!tableExists(d, null, "music_albums")) return 0;
            z = tableExists(d, null, "music_artists");
            String artistJoin = z ? "LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            String artistNameExpr = z ? "COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            String artistKeyExpr = z ? "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql(artistNameExpr) + ")" : normalizedTitleSql(artistNameExpr);
            ArrayList<String> args = new ArrayList<>();
            args.add(String.valueOf(j));
            Collections.addAll(args, filterArgs);
            return queryInt(d, "SELECT COUNT(*) FROM (SELECT " + artistKeyExpr + " AS artist_key FROM music_albums a " + artistJoin + "WHERE a.library_id=? AND " + artistKeyExpr + "!='' " + filterClause + " GROUP BY " + artistKeyExpr + ")", args.toArray(new String[0]));
        } finally {
            d.close();
        }
    }

    public final int countArtistsByYear(int year, long libraryId) {
        if (year <= 0) {
            return countLibraryArtists(libraryId);
        }
        int count = countRows("td_app_music_artist_years", libraryId, " AND year=CAST(? AS INTEGER) ", new String[]{String.valueOf(year)});
        if (count >= 0) return count;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            OptionSet option = yearFilter(d, year);
            return countArtistsInAlbums(libraryId, option.label, option.values);
        } finally {
            d.close();
        }
    }

    public final String getSeriesKey(long itemId) {
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return "";
        try {
            if (!hasColumn(d, "media_items", "series_key")) return "";
            Cursor c = d.rawQuery("SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(itemId)});
            try { return c.moveToFirst() && c.getString(0) != null ? c.getString(0).trim() : ""; } finally { c.close(); }
        } catch (Exception ignored) {
            return "";
        } finally {
            d.close();
        }
    }

    public final HashMap<Long, Integer> countTmdbItemsByLibrary() {
        HashMap<Long, Integer> out = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            db = MediaDatabaseUtils.getExistingMediaDb(context);
            if (db == null) return out;
            String sql = "SELECT l.id, COUNT(DISTINCT CASE "
                + "WHEN i.type IN ('movie','series') AND COALESCE(e.provider_id,'')<>'' "
                + "THEN i.type||':'||e.provider_id END) "
                + "FROM media_libraries l "
                + "LEFT JOIN media_items i ON i.library_id=l.id AND i.type IN ('movie','series') "
                + "LEFT JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' "
                + "WHERE COALESCE(l.enabled,1)=1 AND COALESCE(l.type,'')<>'music' "
                + "GROUP BY l.id";
            try (Cursor c = db.rawQuery(sql, null)) {
                while (c.moveToNext()) {
                    out.put(c.getLong(0), Math.max(0, c.getInt(1)));
                }
            }
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "Conteggio export Trakt per libreria non completato", e);
        } finally {
            if (db != null) db.close();
        }
        return out;
    }

    public final ArrayList<MediaEntry> getAlbumTracks(long albumId) {
        ArrayList<MediaEntry> list = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) {
            return list;
        }
        long startMs = SystemClock.elapsedRealtime();
        try {
            if (!tableExists(db, null, "music_albums") || !tableExists(db, null, "music_tracks")) {
                return list;
            }
            boolean userStateAttached = attachUserStateDb(db);
            boolean hasWatchState = userStateAttached && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgress = userStateAttached && tableExists(db, "user_state", "media_playback_progress");
            String watchJoin = hasWatchState
                    ? " LEFT JOIN user_state.media_watch_state ws ON ws.item_id=COALESCE(i.id, -t.id) AND COALESCE(ws.profile,'default')='default' "
                    : "";
            String progressJoin = hasProgress
                    ? " LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=COALESCE(i.id, -t.id) AND COALESCE(pp.profile,'default')='default' "
                    : "";
            String watchedSql = hasWatchState ? "COALESCE(ws.watched,0)" : "0";
            String positionSql = hasProgress ? "COALESCE(pp.position_ms,0)" : "0";
            String durationSql = hasProgress ? "COALESCE(pp.duration_ms,0)" : "0";
            // A negative id selects by album row id, otherwise by the album's media item id
            String albumFilter = albumId < 0L ? "a.id=?" : "a.item_id=?";
            String albumArg = String.valueOf(albumId < 0L ? -albumId : albumId);
            String posterSql = albumCoverSql(db, "p");
            String qualitySql = audioQualitySql(db);
            try (Cursor cursor = db.rawQuery(
                    "SELECT COALESCE(i.id, -t.id), t.library_id, COALESCE(i.type,'track'),        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        "
                            + qualitySql
                            + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), "
                            + posterSql + ",        COALESCE(l.name,''), COALESCE(l.type,''),        " + watchedSql
                            + ", " + positionSql + ", " + durationSql
                            + "   FROM music_albums a   JOIN music_tracks t ON t.album_id=a.id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                            + watchJoin + progressJoin + " WHERE " + albumFilter
                            + " ORDER BY COALESCE(t.disc_number,1), COALESCE(t.track_number,0), COALESCE(t.normalized_title,t.title) COLLATE NOCASE  LIMIT ?",
                    new String[]{albumArg, String.valueOf(Math.max(1, 1000))})) {
                while (cursor.moveToNext()) {
                    MediaEntry entry = new MediaEntry(cursor.getLong(0), cursor.getLong(1), "track", cursor.getString(3),
                            cursor.getString(4), cursor.getInt(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8), cursor.getString(9),
                            cursor.getString(10), cursor.getString(11), cursor.getString(12),
                            cursor.getLong(13), "", "", "", "", 0.0, 0, cursor.getDouble(14),
                            cursor.getInt(15), cursor.getInt(16), cursor.getString(17),
                            cursor.getString(17), cursor.getString(18), cursor.getString(19),
                            cursor.getInt(20) != 0, cursor.getLong(21), cursor.getLong(22));
                    list.add(entry);
                }
            }
            fillMusicReferences(db, list);
            long elapsedMs = SystemClock.elapsedRealtime() - startMs;
            int parts = 0;
            for (MediaEntry entry : list) {
                if (entry != null && !entry.parts.isEmpty()) {
                    parts++;
                }
            }
            Log.i("LorvalorMediaRepo", "music_album_tracks_query albumItemId=" + albumId
                    + " count=" + list.size() + " parts=" + parts + " elapsedMs=" + elapsedMs);
            return list;
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "music track query failed", e);
            return new ArrayList<>();
        } finally {
            db.close();
        }
    }

    public final long createMusicPlaylist(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return 0L;
        }
        Context context = this.context;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        long playlistId;
        try {
            MediaDatabaseUtils.ensureUserStateSchema(db);
            MusicSchema.ensurePlaylistTables(db);
            String now = currentTimestamp();
            db.execSQL("INSERT OR IGNORE INTO music_playlists(name, profile, created_at, updated_at) VALUES (?, 'default', ?, ?)",
                    new Object[]{trimmed, now, now});
            try (Cursor cursor = db.rawQuery(
                    "SELECT id FROM music_playlists WHERE name=? AND COALESCE(profile,'default')='default' LIMIT 1",
                    new String[]{trimmed})) {
                playlistId = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                if (playlistId > 0L) {
                    MainActivity.markUserStateBackupDirty(context, "playlist_created");
                }
            }
        } finally {
            db.close();
        }
        return playlistId;
    }

    public final ArrayList<MediaEntry> getPlaylistTracks(MediaEntry playlist, int limit) {
        long playlistId = sortKeyOf(playlist);
        if (playlistId <= 0L) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) {
            return new ArrayList<>();
        }
        ArrayList<MediaEntry> list;
        try {
            if (!attachUserStateDb(db) || !tableExists(db, "user_state", "music_playlist_tracks")) {
                return new ArrayList<>();
            }
            list = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT item_id FROM user_state.music_playlist_tracks WHERE playlist_id=? ORDER BY position, id LIMIT ?",
                    new String[]{String.valueOf(playlistId), String.valueOf(Math.max(1, limit))})) {
                while (cursor.moveToNext()) {
                    ArrayList<MediaEntry> found = queryMediaItems(" WHERE i.id=? ",
                            new String[]{String.valueOf(cursor.getLong(0))}, 1, 0, " ORDER BY i.id ", true);
                    MediaEntry track = found.isEmpty() ? null : found.get(0);
                    if (track != null) {
                        list.add(track);
                    }
                }
            }
        } finally {
            db.close();
        }
        return list;
    }

    public final String buildClearLogoSql(SQLiteDatabase db) {
        String value = imageUrlSql(db, "lg");
        String order = hasColumn(db, "media_images", "selected") ? "ORDER BY COALESCE(lg.selected,0) DESC, lg.id DESC " : "ORDER BY lg.id DESC ";
        String mediaSql = "COALESCE((SELECT " + value
            + " FROM media_images lg WHERE lg.item_id=i.id AND lower(COALESCE(lg.type,'')) IN ('logo','clearlogo','clear_logo','title','title_logo','titleimage','title_image') AND " + value + "!='' "
            + order + "LIMIT 1), '')";
        return imageUrlSql(db, "clearlogo",
                tableExists(db, null, "td_app_media_cards") && hasColumn(db, "td_app_media_cards", "main_logo")
                        ? "COALESCE((SELECT COALESCE(main_logo,'') FROM td_app_media_cards ac WHERE ac.item_id=i.id AND COALESCE(main_logo,'')!='' LIMIT 1), " + mediaSql + ")"
                        : mediaSql);
    }

    public final ThemeInfo getItemDetailPayload(long itemId) {
        ThemeInfo info = new ThemeInfo();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) {
            info.source = "db_unavailable";
            return info;
        }
        try {
            if (tableExists(db, null, "td_app_detail_payload")) {
                try (Cursor c = db.rawQuery(
                        "SELECT " + payloadColumnSql(db, "theme_audio_url") + ","
                        + payloadColumnSql(db, "theme_youtube_key") + ","
                        + payloadColumnSql(db, "theme_name") + ","
                        + payloadColumnSql(db, "trailer_youtube_key") + ","
                        + payloadColumnSql(db, "trailer_name")
                        + " FROM td_app_detail_payload WHERE item_id=? LIMIT 1",
                        new String[]{String.valueOf(itemId)})) {
                    if (c.moveToFirst()) {
                        info.themeAudio = c.getString(0) == null ? "" : c.getString(0).trim();
                        info.themeYoutube = c.getString(1) == null ? "" : c.getString(1).trim();
                        c.getString(2);
                        info.trailerYoutube = c.getString(3) == null ? "" : c.getString(3).trim();
                        c.getString(4);
                        info.source = "td_app_detail_payload";
                        return info;
                    }
                }
            }
            boolean hasTrailerTable = tableExists(db, null, "media_videos")
                    || tableExists(db, null, "media_trailers")
                    || tableExists(db, null, "media_item_videos");
            boolean hasThemeTable = tableExists(db, null, "media_themes")
                    || tableExists(db, null, "media_theme_audio")
                    || tableExists(db, null, "media_item_themes");
            info.source = "legacy_tables itemId=" + itemId + " trailerTables=" + hasTrailerTable + " themeTables=" + hasThemeTable;
        } catch (Exception e) {
            info.source = "diagnostic_failed:" + e.getMessage();
        } finally {
            db.close();
        }
        return info;
    }

    public final String getLogoUrl(long itemId) {
        if (itemId <= 0L) return "";
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return "";
        try {
            if (tableExists(db, null, "td_app_media_cards") && hasColumn(db, "td_app_media_cards", "main_logo")) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT COALESCE(main_logo,'') FROM td_app_media_cards WHERE item_id=? AND COALESCE(main_logo,'')!='' LIMIT 1",
                        new String[]{String.valueOf(itemId)})) {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                }
            }
            if (!tableExists(db, null, "media_images")) return "";
            String value = imageUrlSql(db, "img");
            String order = hasColumn(db, "media_images", "selected") ? " ORDER BY COALESCE(img.selected,0) DESC, img.id DESC " : " ORDER BY img.id DESC ";
            try (Cursor cursor = db.rawQuery(
                    "SELECT " + value + " FROM media_images img WHERE img.item_id=? AND lower(COALESCE(img.type,'')) IN ('logo','clearlogo','clear_logo','title','title_logo','titleimage','title_image') AND " + value + "!='' " + order + "LIMIT 1",
                    new String[]{String.valueOf(itemId)})) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "logo lookup failed itemId=" + itemId, e);
            return "";
        } finally {
            db.close();
        }
    }

    public final String getTmdbId(long itemId) {
        if (itemId <= 0L) return "";
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return "";
        try {
            if (tableExists(db, null, "td_app_detail_payload") && hasColumn(db, "td_app_detail_payload", "provider_id")) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT COALESCE(provider_id,'') FROM td_app_detail_payload WHERE item_id=? AND lower(COALESCE(provider,'')) LIKE 'tmdb%' AND COALESCE(provider_id,'')!='' LIMIT 1",
                        new String[]{String.valueOf(itemId)})) {
                    if (cursor.moveToFirst()) return cursor.getString(0);
                }
            }
            if (tableExists(db, null, "media_external_ids")) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT COALESCE(provider_id,'') FROM media_external_ids WHERE item_id=? AND lower(COALESCE(provider,'')) IN ('tmdb','tmdb-series') AND COALESCE(provider_id,'')!='' ORDER BY id DESC LIMIT 1",
                        new String[]{String.valueOf(itemId)})) {
                    if (cursor.moveToFirst()) return cursor.getString(0);
                }
            }
            if (tableExists(db, null, "media_metadata")) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT COALESCE(provider_id,'') FROM media_metadata WHERE item_id=? AND lower(COALESCE(provider,'')) LIKE 'tmdb%' AND COALESCE(provider_id,'')!='' ORDER BY id DESC LIMIT 1",
                        new String[]{String.valueOf(itemId)})) {
                    if (cursor.moveToFirst()) return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "tmdb id lookup failed itemId=" + itemId, e);
        } finally {
            db.close();
        }
        return "";
    }

    private static final String WATCH_JOIN = " LEFT JOIN user_state.media_watch_state ws ON ws.item_id=i.id AND COALESCE(ws.profile,'default')='default' ";
    private static final String PROGRESS_JOIN = " LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=i.id AND COALESCE(pp.profile,'default')='default' ";

    // Tries the prebuilt td_app episode cards first, then direct media_items queries,
    // then the older series key / page / parent lookups.
    public final List loadEpisodeCards(MediaEntry entry, int limit, int offset) {
        int safeLimit = Math.max(1, Math.min(200, limit));
        int safeOffset = Math.max(0, offset);
        List cards = new ArrayList();
        if (entry != null && "season".equals(entry.type)) {
            cards = getEpisodesVideoExperience(entry, safeLimit, safeOffset);
            if (cards.isEmpty()) {
                cards = getEpisodesFast(entry, safeLimit, safeOffset);
            }
        }
        if (!cards.isEmpty()) return cards;
        ArrayList old = getEpisodesFull(entry, Math.max(safeLimit * 2, safeLimit), Math.max(0, offset));
        return limitList(old, safeLimit);
    }

    private List getEpisodesVideoExperience(MediaEntry season, int limit, int offset) {
        long startedAt = SystemClock.elapsedRealtime();
        String seriesKey = getSeriesKey(season.rowId);
        if (TextUtils.isEmpty(seriesKey)) return new ArrayList();
        int safeLimit = Math.max(1, Math.min(220, limit * 2));
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return items;
        try {
            if (!tableExists(db, null, "td_app_episode_cards")
                    || !hasColumn(db, "td_app_episode_cards", "series_key")
                    || !hasColumn(db, "td_app_episode_cards", "season_number")
                    || !hasColumn(db, "td_app_episode_cards", "episode_number")
                    || !hasColumn(db, "td_app_episode_cards", "main_backdrop")) return new ArrayList();
            boolean hasUserState = attachUserStateDb(db);
            boolean hasWatchTable = hasUserState && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgressTable = hasUserState && tableExists(db, "user_state", "media_playback_progress");
            String posterSql = imageUrlSql(db, "poster", imageUrlSql(db, "p"));
            String cardBackdrop = imageUrlSql(db, "backdrop", imageUrlSql(db, "b"));
            String backdropSql = "COALESCE(NULLIF(ec.main_backdrop,''), " + cardBackdrop + ")";
            String watchJoin = hasWatchTable ? WATCH_JOIN : "";
            String progressJoin = hasProgressTable ? PROGRESS_JOIN : "";
            String watchExpr = hasWatchTable ? "COALESCE(ws.watched,0)" : "0";
            String positionExpr = hasProgressTable ? "COALESCE(pp.position_ms,0)" : "0";
            String durationExpr = hasProgressTable ? "COALESCE(pp.duration_ms,0)" : "0";
            String sql = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, ec.title, i.file_name, ''), "
                    + "COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                    + "COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                    + "COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                    + "CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                    + "COALESCE(i.size, 0), COALESCE(i.duration, ec.duration, 0), "
                    + "COALESCE(i.season_number, ec.season_number, 0), COALESCE(i.episode_number, ec.episode_number, 0), "
                    + posterSql + ", " + backdropSql + ", "
                    + "COALESCE(l.name,''), COALESCE(l.type,''), "
                    + watchExpr + ", " + positionExpr + ", " + durationExpr + " "
                    + "FROM td_app_episode_cards ec "
                    + "JOIN media_items i ON i.id=ec.item_id "
                    + "LEFT JOIN media_libraries l ON l.id=i.library_id "
                    + "LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + "LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 "
                    + watchJoin + progressJoin
                    + "WHERE ec.library_id=? AND COALESCE(ec.series_key,'')=? AND COALESCE(ec.season_number,0)=? "
                    + "ORDER BY COALESCE(ec.episode_number,0), COALESCE(ec.sort_title, ec.title) COLLATE NOCASE "
                    + "LIMIT ? OFFSET ?";
            Cursor c = db.rawQuery(sql, new String[]{
                    String.valueOf(season.libraryId),
                    seriesKey,
                    String.valueOf(seasonNumber),
                    String.valueOf(safeLimit),
                    String.valueOf(safeOffset)
            });
            try {
                readItems(items, c);
            } finally {
                c.close();
            }
            List cards = limitList(resolveItems(items), Math.max(1, limit));
            if (!cards.isEmpty()) Log.i(TAG, "td_app episodes ready season=" + season.displayTitle() + " rows=" + cards.size() + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            return cards;
        } catch (Exception e) {
            Log.w(TAG, "td_app episode cards failed season=" + season.displayTitle(), e);
            return new ArrayList();
        } finally {
            db.close();
        }
    }

    private List getEpisodesFast(MediaEntry season, int limit, int offset) {
        long startedAt = SystemClock.elapsedRealtime();
        String seriesKey = getSeriesKey(season.rowId);
        int safeLimit = Math.max(1, Math.min(220, limit * 2));
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return items;
        try {
            boolean hasUserState = attachUserStateDb(db);
            boolean hasWatchTable = hasUserState && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgressTable = hasUserState && tableExists(db, "user_state", "media_playback_progress");
            String posterSql = imageUrlSql(db, "p");
            String backdropSql = imageUrlSql(db, "b");
            String watchJoin = hasWatchTable ? WATCH_JOIN : "";
            String progressJoin = hasProgressTable ? PROGRESS_JOIN : "";
            String watchExpr = hasWatchTable ? "COALESCE(ws.watched,0)" : "0";
            String positionExpr = hasProgressTable ? "COALESCE(pp.position_ms,0)" : "0";
            String durationExpr = hasProgressTable ? "COALESCE(pp.duration_ms,0)" : "0";
            String sql = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, i.file_name, ''), "
                    + "COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                    + "COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                    + "COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                    + "CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                    + "COALESCE(i.size, 0), COALESCE(i.duration, 0), COALESCE(i.season_number, 0), COALESCE(i.episode_number, 0), "
                    + posterSql + ", " + backdropSql + ", "
                    + "COALESCE(l.name,''), COALESCE(l.type,''), "
                    + watchExpr + ", " + positionExpr + ", " + durationExpr + " "
                    + "FROM media_items i "
                    + "LEFT JOIN media_libraries l ON l.id=i.library_id "
                    + "LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + "LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 "
                    + watchJoin + progressJoin;
            String orderSql = " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?";
            String mode = "series_key";
            if (!TextUtils.isEmpty(seriesKey)) {
                Cursor c = db.rawQuery(sql
                                + "WHERE i.library_id=? AND i.type='episode' "
                                + "AND COALESCE(i.series_key,'')=? "
                                + "AND COALESCE(i.season_number,0)=?"
                                + orderSql,
                        new String[]{
                                String.valueOf(season.libraryId),
                                seriesKey,
                                String.valueOf(seasonNumber),
                                String.valueOf(safeLimit),
                                String.valueOf(safeOffset)
                        });
                try {
                    readItems(items, c);
                } finally {
                    c.close();
                }
            }
            if (items.isEmpty()) {
                ArrayList seasonParts = findSeasonMatches(season);
                if (!seasonParts.isEmpty()) {
                    ArrayList args = new ArrayList();
                    StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.path,'') IN (");
                    args.add(String.valueOf(season.libraryId));
                    for (int i = 0; i < seasonParts.size(); i++) {
                        if (i > 0) where.append(",");
                        where.append("?");
                        args.add((String) seasonParts.get(i));
                    }
                    where.append(") ");
                    args.add(String.valueOf(safeLimit));
                    args.add(String.valueOf(safeOffset));
                    Cursor c = db.rawQuery(
                            sql
                                    + where
                                    + " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?",
                            (String[]) args.toArray(new String[0]));
                    try {
                        readItems(items, c);
                    } finally {
                        c.close();
                    }
                    mode = "folder_exact";
                }
            }
            if (items.isEmpty()) {
                ArrayList parts = findSeasonMatches(season);
                if (!parts.isEmpty()) {
                    ArrayList args = new ArrayList();
                    StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
                    args.add(String.valueOf(season.libraryId));
                    for (int i = 0; i < parts.size(); i++) {
                        if (i > 0) where.append(" OR ");
                        String part = (String) parts.get(i);
                        appendPathClause(where, args, part, true);
                    }
                    where.append(") ");
                    args.add(String.valueOf(safeLimit));
                    args.add(String.valueOf(safeOffset));
                    Cursor c = db.rawQuery(
                            sql
                                    + where
                                    + " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?",
                            (String[]) args.toArray(new String[0]));
                    try {
                        readItems(items, c);
                    } finally {
                        c.close();
                    }
                    mode = "folder_like";
                }
            }
            List cards = limitList(resolveItems(items), Math.max(1, limit));
            Log.i(TAG, "episode cards fast season=" + season.displayTitle()
                    + " rows=" + cards.size() + " mode=" + mode + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            return cards;
        } catch (Exception e) {
            Log.w(TAG, "episode cards fast failed season=" + season.displayTitle(), e);
            return new ArrayList();
        } finally {
            db.close();
        }
    }

    private ArrayList getEpisodesFull(MediaEntry season, int limit, int offset) {
        if (season == null || !"season".equals(season.type)) return new ArrayList();
        int safeLimit = Math.max(1, limit);
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        String seriesKey = getSeriesKey(season.rowId);
        if (!TextUtils.isEmpty(seriesKey)) {
            ArrayList bySeries = queryMediaItems(
                    " WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')=? AND COALESCE(i.season_number,0)=? ",
                    new String[]{String.valueOf(season.libraryId), seriesKey, String.valueOf(seasonNumber)},
                    safeLimit,
                    safeOffset,
                    " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ",
                    false);
            if (!bySeries.isEmpty()) return resolveItems(bySeries);
        }
        ArrayList byPage = getEpisodesPage(season, safeLimit, safeOffset);
        if (!byPage.isEmpty()) return resolveItems(byPage);
        ArrayList byParent = queryMediaItems(
                " WHERE i.library_id=? AND i.type='episode' AND i.parent_id=? AND COALESCE(i.season_number,0)=? ",
                new String[]{String.valueOf(season.libraryId), String.valueOf(season.rowId), String.valueOf(seasonNumber)},
                safeLimit,
                safeOffset,
                " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ",
                false);
        if (!byParent.isEmpty()) return resolveItems(byParent);
        return items;
    }

    public final MediaEntry findSeriesOfSeason(MediaEntry item) {
        if (item == null || !"season".equals(item.type)) return null;
        ArrayList<MediaEntry> direct = queryMediaItems(" WHERE i.type='series' AND i.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) ", new String[]{"" + item.rowId}, 1, 0, " ORDER BY i.id ", true);
        if (!direct.isEmpty()) return applyCleanTitle(direct.get(0));
        String key = getSeriesKey(item.rowId);
        if (!TextUtils.isEmpty(key)) {
            // libraryId is compared with library_id, so the key match stays inside the season's own
            // library.
            ArrayList<MediaEntry> byKey = queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND COALESCE(i.series_key,'')=? ", new String[]{"" + item.libraryId, key}, 1, 0, " ORDER BY i.id ", true);
            if (!byKey.isEmpty()) return applyCleanTitle(byKey.get(0));
        }
        String seasonPath = normalizePath(item.itemPath);
        String parent = parentPath(seasonPath);
        if (!TextUtils.isEmpty(parent)) {
            ArrayList<MediaEntry> byParent = queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND (COALESCE(i.path,'')=? OR COALESCE(i.path,'') LIKE ?) ", new String[]{"" + item.libraryId, parent, parent + "%"}, 1, 0, " ORDER BY length(COALESCE(i.path,'')) ASC, i.id ", true);
            if (!byParent.isEmpty()) return applyCleanTitle(byParent.get(0));
        }
        return null;
    }

    public final void addPlaylistTrack(long playlistId, long itemId) {
        if (playlistId <= 0 || itemId <= 0) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        boolean committed = false;
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            LorvalorSupport.ensureSchema(db);
            String now = currentTimestamp();
            int nextPos = queryInt(db, "SELECT COALESCE(MAX(position),0)+1 FROM music_playlist_tracks WHERE playlist_id=?", new String[]{"" + playlistId});
            db.beginTransaction();
            db.execSQL("INSERT OR IGNORE INTO music_playlist_tracks(playlist_id, item_id, position, created_at) VALUES (?, ?, ?, ?)", new Object[]{playlistId, itemId, nextPos, now});
            db.execSQL("UPDATE music_playlists SET updated_at=? WHERE id=?", new Object[]{now, playlistId});
            db.setTransactionSuccessful();
            committed = true;
        } finally {
            // endTransaction also runs when an exception is thrown before beginTransaction. Its
            // own exception is swallowed when an earlier error is propagating, so the first error
            // wins; a failed commit is rethrown. The database is always closed.
            try { db.endTransaction(); } catch (RuntimeException e) { if (committed) throw e; } finally { db.close(); }
        }
        MainActivity.markUserStateBackupDirty(context, "playlist_track_added");
    }

    public final ArrayList<MediaEntry> getSeriesEpisodes(MediaEntry item) {
        if (item == null || !"series".equals(item.type)) return new ArrayList<MediaEntry>();
        ArrayList<MediaEntry> ep = listEpisodesMatching(item, true);
        if (!ep.isEmpty()) return resolveItems(ep);
        String key = getSeriesKey(item.rowId);
        if (!TextUtils.isEmpty(key)) {
            ep = queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND (COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)" + " OR i.parent_id IN (SELECT id FROM media_items WHERE parent_id=? AND type='season')) ", new String[]{"" + item.libraryId, "" + item.rowId, "" + item.rowId}, 5000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ", false);
            if (!ep.isEmpty()) return resolveItems(ep);
        }
        if (TextUtils.isEmpty(getSeriesKey(item.rowId))) {
            ep = queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND trim(CASE" + " WHEN instr(COALESCE(i.sort_title,''),' S')>0" + " THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1)" + " ELSE COALESCE(i.title,i.file_name,'') END)=? ", new String[]{"" + item.libraryId, item.title}, 5000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ", false);
            return resolveItems(ep);
        }
        return new ArrayList<MediaEntry>();
    }

    public final ArrayList<MediaEntry> getEpisodesPage(MediaEntry item, int limit, int offset) {
        ArrayList<String> rows = findSeasonMatches(item);
        if (rows.isEmpty()) return new ArrayList<MediaEntry>();
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
        args.add("" + item.libraryId);
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) where.append(" OR ");
            appendPathClause(where, args, rows.get(i), true);
        }
        where.append(") ");
        return queryMediaItems(where.toString(), args.toArray(new String[0]), Math.max(1, limit), Math.max(0, offset), " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title,i.file_name) COLLATE NOCASE ", false);
    }

    public final String imageUrlSql(SQLiteDatabase db, String type, String fallback) {
        String fallbackValue = TextUtils.isEmpty(fallback) ? "''" : fallback;
        if (!tableExists(db, (String) null, "td_app_image_variants") || !hasColumn(db, "td_app_image_variants", "item_id") || !hasColumn(db, "td_app_image_variants", "image_type")) return fallbackValue;
        boolean hasQuality = hasColumn(db, "td_app_image_variants", "low_url") && hasColumn(db, "td_app_image_variants", "high_url") && hasColumn(db, "td_app_image_variants", "original_url") && hasColumn(db, "td_app_image_variants", "local_path") && hasColumn(db, "td_app_image_variants", "sort_order");
        if (!hasQuality) return fallbackValue;
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String quality = prefs.getString("detail_tmdb_image_quality", "w780");
        String q = quality == null ? "" : quality.trim().toLowerCase(Locale.ROOT);
        String preferred = ("w500".equals(q) || "low".equals(q) || "bassa".equals(q)) ? "low_url" : "high_url";
        preferred = "COALESCE(NULLIF(v." + preferred + ",''), NULLIF(v." + ("low_url".equals(preferred) ? "high_url" : "low_url") + ",''), NULLIF(v.original_url,''), NULLIF(v.local_path,''), '')";
        String order = hasColumn(db, "td_app_image_variants", "selected") ? "ORDER BY COALESCE(v.selected,0) DESC, COALESCE(v.sort_order,0), v.id " : "ORDER BY COALESCE(v.sort_order,0), v.id ";
        StringBuilder sql = new StringBuilder();
        sql.append("COALESCE((SELECT ").append(preferred).append(" FROM td_app_image_variants v WHERE v.item_id=i.id AND lower(COALESCE(v.image_type,'')) IN ");
        String safe = type.trim().toLowerCase(Locale.ROOT);
        if ("poster".equals(safe)) {
            sql.append("('poster')");
        } else if ("backdrop".equals(safe)) {
            sql.append("('backdrop','thumb','thumbnail','still')");
        } else if ("logo".equals(safe) || "clearlogo".equals(safe)) {
            sql.append("('clearlogo','clear_logo','logo','title','title_logo','titleimage','title_image')");
        } else {
            sql.append("('" + safe.replace("'", "") + "')");
        }
        sql.append(" AND ").append(preferred).append("!='' ").append(order).append("LIMIT 1), ").append(fallbackValue).append(")");
        return sql.toString();
    }

    public final List<MediaEntry> getLibraryItems(int limit, long libraryId) {
        String type = getLibraryType(libraryId);
        if ("series".equals(type)) {
            ArrayList<MediaEntry> rows = queryItemSummaries(" WHERE i.library_id=? AND i.type='series' ", new String[]{"" + libraryId}, limit, 0, " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ");
            if (!rows.isEmpty()) return rows;
            return querySeries(limit, libraryId);
        }
        if ("music".equals(type)) return getAlbums("", " ORDER BY COALESCE(a.updated_at, a.created_at) DESC, a.id DESC ", limit, 0, libraryId);
        ArrayList<MediaEntry> rows = resolveItems(queryItemSummaries(" WHERE i.library_id=? AND i.type NOT IN ('series','season') ", new String[]{"" + libraryId}, Math.max(limit * 4, limit), 0, " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC "));
        return limitList(rows, limit);
    }

    public final ArrayList<UserEntry> getLibraries() {
        ArrayList<UserEntry> list = new ArrayList<UserEntry>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return list;
        boolean hasSource = hasColumn(db, "media_libraries", "source_type");
        boolean hasBot = hasColumn(db, "media_libraries", "responsible_bot_username");
        String sourceExpr = hasSource ? "COALESCE(source_type,'')" : "''";
        String botExpr = hasBot ? "COALESCE(responsible_bot_username,'')" : "''";
        String sql = "SELECT id, name, type, " + sourceExpr + ", " + botExpr + " FROM media_libraries WHERE COALESCE(enabled,1)=1 ORDER BY name COLLATE NOCASE";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                String sourceType = cursor.getString(3);
                String botUsername = cursor.getString(4);
                list.add(new UserEntry(cursor.getLong(0), trimAppSuffix(cursor.getString(1), sourceType, botUsername), cursor.getString(2), sourceType, botUsername));
            }
        } finally {
            db.close();
        }
        return list;
    }

    public final List<MediaEntry> getItemsByLetter(long libraryId, int limit, String letter, int offset) {
        String value = letter == null ? "" : letter.trim();
        if (value.isEmpty() || "#".equals(value)) return getItemsByGenre(limit, libraryId, "", offset, 0);
        String prefix = value.substring(0, 1);
        String first = prefix + "%";
        String type = getLibraryType(libraryId);
        if ("series".equals(type)) {
            ArrayList<MediaEntry> byPrefix = querySeriesByTitle(libraryId, limit, first, offset);
            if (!byPrefix.isEmpty()) return byPrefix;
            return dedupeItems(queryItemSummaries(" WHERE i.library_id=? AND i.type='series' AND COALESCE(i.sort_title, i.title, i.file_name) LIKE ? ", new String[]{"" + libraryId, first}, limit, offset, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "), limit);
        }
        if ("music".equals(type)) return getAlbums(prefix, " ORDER BY COALESCE(a.sort_title, a.title) COLLATE NOCASE ", limit, offset, libraryId);
        ArrayList<MediaEntry> rows = resolveItems(queryItemSummaries(" WHERE i.library_id=? AND i.type NOT IN ('series','season') AND COALESCE(i.sort_title, i.title, i.file_name) LIKE ? ", new String[]{"" + libraryId, first}, Math.max(limit * 4, limit), offset, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
        return limitList(rows, limit);
    }

    // Attaches the user state database to db under the alias user_state.
    public final boolean attachUserStateDb(SQLiteDatabase db) {
        try {
            SQLiteDatabase stateDb = MediaDatabaseUtils.openUserStateDb(context);
            stateDb.close();
            File stateFile = context.getDatabasePath("lorvalor_user_state.db");
            if (stateFile != null && stateFile.exists()) {
                db.execSQL("ATTACH DATABASE '" + stateFile.getAbsolutePath().replace("'", "''") + "' AS user_state");
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public final List<MediaEntry> getItemsByGenre(int limit, long libraryId, String genre, int offset, int sort) {
        String genreValue = genre == null ? "" : genre.trim();
        String genreWhere = TextUtils.isEmpty(genreValue) ? "" : " AND COALESCE(m.genres_json,'') LIKE ? ";
        String[] args = TextUtils.isEmpty(genreValue) ? new String[]{"" + libraryId} : new String[]{"" + libraryId, "%" + genreValue + "%"};
        String order;
        if (sort == 1) {
            order = " ORDER BY COALESCE(i.year,0) DESC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        } else if (sort == 2) {
            order = " ORDER BY COALESCE(i.year,9999) ASC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        } else {
            order = " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        }
        String type = getLibraryType(libraryId);
        if ("series".equals(type)) {
            ArrayList<MediaEntry> rows = queryItemSummaries(" WHERE i.library_id=? AND i.type='series' " + genreWhere, args, Math.max(limit * 3, limit), offset, order);
            if (!rows.isEmpty() || offset > 0) return dedupeItems(rows, limit);
            if (TextUtils.isEmpty(genreValue) && sort == 0) return querySeries(limit, libraryId);
            return rows;
        }
        if ("music".equals(type)) {
            String albumOrder = sort == 1 ? " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title, a.title) COLLATE NOCASE " : sort == 2 ? " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title, a.title) COLLATE NOCASE " : " ORDER BY COALESCE(a.sort_title, a.title) COLLATE NOCASE ";
            return getAlbums("", albumOrder, limit, offset, libraryId);
        }
        ArrayList<MediaEntry> rows = resolveItems(queryItemSummaries(" WHERE i.library_id=? AND i.type NOT IN ('series','season') " + genreWhere, args, Math.max(limit * 4, limit), offset, order));
        return limitList(rows, limit);
    }

    // Returns the episode ranked before the given one (season * 1000 + episode), trying the series key,
    // the season and its siblings, the season number and finally the row id.
    public final MediaEntry findPreviousEpisode(long currentId) {
        MediaEntry current = getItem(currentId);
        if (current == null || !"episode".equals(current.type)) return null;
        int currentSeason = Math.max(0, current.season);
        int currentEpisode = Math.max(0, current.episode);
        int currentRank = currentSeason * 1000 + currentEpisode;
        ArrayList<MediaEntry> rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND COALESCE(i.series_key,'')!=''" + " AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)" + " AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < CAST(? AS INTEGER) ", new String[]{"" + current.libraryId, "" + current.rowId, "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND (" + "  i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) " + "  OR i.parent_id IN (" + "      SELECT sibling.id FROM media_items current_season " + "      JOIN media_items sibling ON sibling.parent_id=current_season.parent_id " + "      WHERE current_season.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)" + "  )" + ") AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < ? ", new String[]{"" + current.libraryId, "" + current.rowId, "" + current.rowId, "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.season_number,0)<=? AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < ? ", new String[]{"" + current.libraryId, "" + Math.max(0, currentSeason), "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND i.id<?" + " AND (  COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) " + "  OR i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)) ", new String[]{"" + current.libraryId, "" + current.rowId, "" + current.rowId, "" + current.rowId}, 20, 0, " ORDER BY i.id DESC, COALESCE(i.size,0) DESC ", true));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public final ArrayList<MediaEntry> getAlbums(String letter, String orderClause, int limit, int offset, long libraryId) {
        ArrayList<MediaEntry> albums = new ArrayList<MediaEntry>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return albums;
        try {
            if (!tableExists(db, (String) null, "music_albums")) return albums;
            String coverSql = albumCoverSql(db, "p");
            boolean hasArtists = tableExists(db, (String) null, "music_artists");
            String artistSql = hasArtists ? "COALESCE(NULLIF(a.artist_name,''), ar.name, '')" : "COALESCE(a.artist_name,'')";
            String artistJoin = hasArtists ? "  LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            StringBuilder where = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            where.append(" WHERE 1=1 ");
            if (libraryId > 0) {
                where.append(" AND a.library_id=? ");
                args.add("" + libraryId);
            }
            String search = letter == null ? "" : letter.trim();
            if (!search.isEmpty()) {
                if (search.startsWith("%")) {
                    where.append(" AND (COALESCE(a.title,'') LIKE ? OR COALESCE(a.artist_name,'') LIKE ? ");
                    args.add(search);
                    args.add(search);
                    if (hasArtists) {
                        where.append("OR COALESCE(ar.name,'') LIKE ? ");
                        args.add(search);
                    }
                    where.append(") ");
                } else {
                    where.append(" AND COALESCE(a.sort_title, a.title) LIKE ? ");
                    args.add(search + "%");
                }
            }
            String sql = "SELECT a.id, a.library_id, COALESCE(a.item_id,0), COALESCE(a.title,''),        "
                    + artistSql + ", COALESCE(a.year,0), "
                    + "       COALESCE(a.track_count,0), COALESCE(a.duration,0), " + coverSql + ", "
                    + "       COALESCE(l.name,''), COALESCE(l.type,''), COALESCE(a.label,''), "
                    + "       COALESCE(a.tidal_url,''), COALESCE(a.source,'') "
                    + "  FROM music_albums a " + artistJoin + "  LEFT JOIN media_libraries l ON l.id=a.library_id "
                    + "  LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + where + orderClause + " LIMIT ? OFFSET ?";
            args.add(String.valueOf(Math.max(1, limit)));
            args.add(String.valueOf(Math.max(0, offset)));
            try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    long albumId = cursor.getLong(0);
                    long itemId = cursor.getLong(2);
                    String artist = cursor.getString(4);
                    String label = cursor.getString(11);
                    String source = cursor.getString(13);
                    ArrayList<String> meta = new ArrayList<String>();
                    if (!TextUtils.isEmpty(artist)) meta.add(artist);
                    if (!TextUtils.isEmpty(label)) meta.add(label);
                    if (!TextUtils.isEmpty(source)) meta.add(source);
                    // Albums without a media item get a negative id derived from the album row
                    MediaEntry album = new MediaEntry(itemId > 0 ? itemId : -albumId, cursor.getLong(1), "album", cursor.getString(3), artist, cursor.getInt(5), "", "", "", "", "", "", "", 0L, TextUtils.join(" · ", meta), "", "", "", 0.0, 0, cursor.getDouble(7), 0, 0, cursor.getString(8), cursor.getString(8), cursor.getString(9), cursor.getString(10), false, 0L, 0L);
                    // childCount carries the album's track count here.
                    album.childCount = cursor.getInt(6);
                    albums.add(album);
                }
            }
        } catch (Exception error) {
            Log.w("LorvalorMediaRepo", "music album query failed", error);
            return new ArrayList<MediaEntry>();
        } finally {
            db.close();
        }
        return albums;
    }

    public final ArrayList<MediaEntry> listEpisodesMatching(MediaEntry needle, boolean includeParts) {
        ArrayList<String> paths = new ArrayList<>();
        addNormalizedPath(getSeriesTitle(needle), paths);
        if (paths.isEmpty()) return new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
        // libraryId is bound as the library_id.
        args.add(String.valueOf(needle.libraryId));
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) where.append(" OR ");
            appendPathClause(where, args, paths.get(i), false);
        }
        where.append(") ");
        return queryMediaItems(where.toString(), args.toArray(new String[0]), 12000, 0,
                " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title,i.file_name) COLLATE NOCASE ", includeParts);
    }

    public final ArrayList<MediaEntry> queryAlbums(String where, String[] args, int limit, int offset, String order) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            if (!tableExists(db, null, "music_albums")) return out;
            String cover = albumCoverSql(db, "p");
            boolean artists = tableExists(db, null, "music_artists");
            String artist = artists ? "COALESCE(NULLIF(a.artist_name,''), ar.name, '')" : "COALESCE(a.artist_name,'')";
            String sql = "SELECT a.id, a.library_id, COALESCE(a.item_id,0), COALESCE(a.title,''), " + artist + ", COALESCE(a.year,0), "
                    + "COALESCE(a.track_count,0), COALESCE(a.duration,0), " + cover + ", COALESCE(l.name,''), COALESCE(l.type,''), "
                    + "COALESCE(a.label,''), COALESCE(a.source,'') FROM music_albums a "
                    + (artists ? "LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "")
                    + "LEFT JOIN media_libraries l ON l.id=a.library_id "
                    + "LEFT JOIN media_metadata m ON m.item_id=a.item_id "
                    + "LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + where + order + " LIMIT ? OFFSET ?";
            String[] queryArgs = new String[args.length + 2];
            System.arraycopy(args, 0, queryArgs, 0, args.length);
            queryArgs[args.length] = String.valueOf(Math.max(1, limit));
            queryArgs[args.length + 1] = String.valueOf(Math.max(0, offset));
            try (Cursor cursor = db.rawQuery(sql, queryArgs)) {
                while (cursor.moveToNext()) {
                    MediaEntry entry = new MediaEntry(cursor.getLong(2) > 0 ? cursor.getLong(2) : -cursor.getLong(0), cursor.getLong(1), "album", cursor.getString(3), cursor.getString(4), cursor.getInt(5), "", "", "", "", "", "", "", 0L, cursor.getString(4), "", "", "", 0.0, 0, cursor.getDouble(7), 0, 0, cursor.getString(8), cursor.getString(8), cursor.getString(9), cursor.getString(10), false, 0L, 0L);
                    // Column 6 is track_count, stored in childCount.
                    entry.childCount = cursor.getInt(6);
                    out.add(entry);
                }
            }
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList<MediaEntry> queryMediaItems(String whereSql, String[] args, int limit, int offset, String orderSql, boolean includeParts) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        boolean userAttached = attachUserStateDb(db);
        boolean hasWatch = userAttached && tableExists(db, "user_state", "media_watch_state");
        boolean hasProgress = userAttached && tableExists(db, "user_state", "media_playback_progress");
        boolean hasFavorites = userAttached && tableExists(db, "user_state", "media_favorites");
        boolean hasSeriesKey = hasColumn(db, "media_items", "series_key");
        boolean hasDetailPayload = tableExists(db, null, "td_app_detail_payload")
                && hasColumn(db, "td_app_detail_payload", "overview")
                && hasColumn(db, "td_app_detail_payload", "genres_json")
                && hasColumn(db, "td_app_detail_payload", "studios_json")
                && hasColumn(db, "td_app_detail_payload", "rating")
                && hasColumn(db, "td_app_detail_payload", "runtime");
        String favoriteDateSql = hasFavorites ? "COALESCE(fav.created_at, fav.updated_at)" : "i.updated_at";
        String watchJoin = hasWatch ? "  LEFT JOIN user_state.media_watch_state ws ON ws.item_id=i.id AND COALESCE(ws.profile,'default')='default' " : "";
        String progressJoin = hasProgress ? "  LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=i.id AND COALESCE(pp.profile,'default')='default' " : "";
        String favoriteJoin = hasFavorites ? "  LEFT JOIN user_state.media_favorites fav ON fav.item_id=i.id AND COALESCE(fav.profile,'default')='default' " : "";
        String watchedSql = hasWatch ? "COALESCE(ws.watched,0)" : "0";
        String favoriteSql = hasFavorites ? "CASE WHEN fav.id IS NULL THEN 0 ELSE 1 END" : "0";
        String positionSql = hasProgress ? "COALESCE(pp.position_ms,0)" : "0";
        String durationSql = hasProgress ? "COALESCE(pp.duration_ms,0)" : "0";
        String episodeCountsSql = hasSeriesKey
                ? "CASE WHEN i.type='series' THEN (SELECT COUNT(*) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'')) WHEN i.type='season' THEN (SELECT COUNT(*) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(e.season_number,0)=COALESCE(i.season_number,0)) ELSE 0 END"
                : "0";
        String seasonCountsSql = hasSeriesKey
                ? "CASE WHEN i.type='series' THEN (SELECT COUNT(DISTINCT COALESCE(e.season_number,0)) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'')) ELSE 0 END"
                : "0";
        String posterSql = imageUrlSql(db, "poster", imageUrlSql(db, "p"));
        String backdropSql = imageUrlSql(db, "backdrop", imageUrlSql(db, "b"));
        String clearLogoSql = buildClearLogoSql(db);
        if (hasSeriesKey) posterSql = "COALESCE(NULLIF(" + posterSql + ",''), (SELECT COALESCE(NULLIF(sp.url_original,''), NULLIF(sp.remote_url,''), NULLIF(sp.local_path,''), '') FROM media_images sp JOIN media_items si ON si.id=sp.item_id WHERE si.library_id=i.library_id AND COALESCE(si.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(i.series_key,'')!='' AND sp.type='poster' AND COALESCE(sp.selected,1)=1 ORDER BY sp.id LIMIT 1), '')";
        if (hasSeriesKey) backdropSql = "COALESCE(NULLIF(" + backdropSql + ",''), (SELECT COALESCE(NULLIF(sb.url_original,''), NULLIF(sb.remote_url,''), NULLIF(sb.local_path,''), '') FROM media_images sb JOIN media_items si ON si.id=sb.item_id WHERE si.library_id=i.library_id AND COALESCE(si.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(i.series_key,'')!='' AND sb.type='backdrop' AND COALESCE(sb.selected,1)=1 ORDER BY sb.id LIMIT 1), '')";
        String overviewSql = hasDetailPayload ? "COALESCE(NULLIF(d.overview,''), COALESCE(m.overview,''))" : "COALESCE(m.overview, '')";
        String genresSql = hasDetailPayload ? "COALESCE(NULLIF(d.genres_json,''), COALESCE(m.genres_json,''))" : "COALESCE(m.genres_json, '')";
        String studiosSql = hasDetailPayload ? "COALESCE(NULLIF(d.studios_json,''), COALESCE(m.studios_json,''))" : "COALESCE(m.studios_json, '')";
        String ratingSql = hasDetailPayload ? "COALESCE(NULLIF(d.rating,0), COALESCE(m.rating,0))" : "COALESCE(m.rating, 0)";
        String runtimeSql = hasDetailPayload ? "COALESCE(NULLIF(d.runtime,0), COALESCE(m.runtime,0))" : "COALESCE(m.runtime, 0)";
        // Drop predicates and sort terms that refer to user-state tables which are not available.
        if (!hasProgress && !hasWatch) {
            whereSql = whereSql.replace("AND (pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1) ", "AND 0=1 ");
        } else if (!hasProgress) {
            whereSql = whereSql.replace("pp.item_id IS NOT NULL OR ", "");
        } else if (!hasWatch) {
            whereSql = whereSql.replace(" OR COALESCE(ws.watched,0)=1", "");
        }
        if (!hasProgress) {
            whereSql = whereSql.replace("COALESCE(pp.position_ms,0)>30000 AND ", "");
            orderSql = orderSql.replace("COALESCE(pp.updated_at, i.updated_at, i.created_at)", "COALESCE(i.updated_at, i.created_at)")
                    .replace("COALESCE(pp.updated_at, ws.updated_at, i.updated_at, i.created_at)", "COALESCE(ws.updated_at, i.updated_at, i.created_at)");
        }
        if (!hasWatch) {
            whereSql = whereSql.replace("AND COALESCE(ws.watched,0)=0", "");
            orderSql = orderSql.replace("COALESCE(ws.updated_at, i.updated_at, i.created_at)", "COALESCE(i.updated_at, i.created_at)")
                    .replace("COALESCE(pp.updated_at, ws.updated_at, i.updated_at, i.created_at)", "COALESCE(pp.updated_at, i.updated_at, i.created_at)");
        }
        if (!hasFavorites) {
            whereSql = whereSql.replace(" WHERE fav.id IS NOT NULL ", " WHERE 0=1 ");
            favoriteDateSql = "i.updated_at";
        }
        if (!userAttached && whereSql.contains("user_state.")) {
            db.close();
            return out;
        }
        orderSql = orderSql.replace("__FAVORITE_DATE__", favoriteDateSql);
        String sql = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, i.file_name, ''), "
                + "       COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                + "       COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                + "       COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                + "       CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                + "       COALESCE(i.size, 0), "
                + "       " + overviewSql + ", " + genresSql + ", COALESCE(m.people_json, ''), "
                + "       " + studiosSql + ", " + ratingSql + ", "
                + runtimeSql + ", "
                + "       COALESCE(i.duration, 0), COALESCE(i.season_number, 0), COALESCE(i.episode_number, 0), "
                + "       " + posterSql + ", " + backdropSql + ", " + clearLogoSql + ", "
                + "       COALESCE(l.name,''), COALESCE(l.type,''), "
                + "       " + watchedSql + ", " + favoriteSql + ", "
                + "       " + positionSql + ", " + durationSql + ", "
                + "       " + episodeCountsSql + ", " + seasonCountsSql + " "
                + "  FROM media_items i "
                + "  LEFT JOIN media_libraries l ON l.id=i.library_id "
                + (hasDetailPayload ? "  LEFT JOIN td_app_detail_payload d ON d.item_id=i.id " : "")
                + "  LEFT JOIN media_metadata m ON m.item_id=i.id "
                + "  LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                + "  LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 "
                + watchJoin
                + progressJoin
                + favoriteJoin
                + whereSql
                + (whereSql.trim().isEmpty() ? " WHERE " : " AND ")
                + " i.type IN ('movie','series','season','episode','album','video','track','photo') "
                + orderSql
                + " LIMIT ? OFFSET ?";
        String[] queryArgs = new String[args.length + 2];
        System.arraycopy(args, 0, queryArgs, 0, args.length);
        queryArgs[args.length] = String.valueOf(limit);
        queryArgs[args.length + 1] = String.valueOf(offset);
        try (Cursor cursor = db.rawQuery(sql, queryArgs)) {
            while (cursor.moveToNext()) {
                MediaEntry entry = new MediaEntry(
                        cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                        cursor.getString(12), cursor.getLong(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17), cursor.getDouble(18), cursor.getInt(19),
                        cursor.getDouble(20), cursor.getInt(21), cursor.getInt(22), cursor.getString(23),
                        cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
                        cursor.getInt(28) != 0, cursor.getInt(29) != 0, cursor.getLong(30), cursor.getLong(31));
                if (includeParts && !"series".equals(entry.type)
                        && !"season".equals(entry.type)) entry.parts.addAll(loadItemParts(db, entry.rowId));
                // Columns 32 and 33 are the episode and season counts. They are stored in childCount
                // and secondaryCount.
                entry.childCount = cursor.getInt(32);
                entry.secondaryCount = cursor.getInt(33);
                out.add(entry);
            }
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList<MediaEntry> getAlbumsByGenre(String genre, String letter, int limit, int offset, long libraryId) {
        String clean = genre == null ? "" : genre.trim();
        if (libraryId <= 0 || TextUtils.isEmpty(clean)) return new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return new ArrayList<>();
        try {
            if (tableExists(db, null, "td_app_music_genre_albums")) {
                ArrayList<String> args = new ArrayList<>();
                args.add(String.valueOf(libraryId));
                args.add(normalizeTitle(clean));
                StringBuilder where = new StringBuilder(" WHERE a.library_id=? AND EXISTS (SELECT 1 FROM td_app_music_genre_albums ga WHERE ga.library_id=a.library_id AND ga.album_id=a.id AND ga.genre_key=? LIMIT 1) ");
                String safe = letter == null ? "" : letter.trim();
                if (!TextUtils.isEmpty(safe)) {
                    where.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
                    // Only the first character of the trimmed letter text is used, as a prefix, so
                    // "Abc" matches titles starting with "A", ignoring case.
                    args.add(safe.substring(0, 1) + "%");
                }
                return queryAlbums(where.toString(), args.toArray(new String[0]), limit, offset, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
            }
            OptionSet legacy = buildAlbumQuery(db, clean, letter, libraryId);
            return queryAlbums(legacy.label, legacy.values, limit, offset, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        } finally {
            db.close();
        }
    }

    public final ArrayList<MediaEntry> queryItemSummaries(String whereSql, String[] args, int limit, int offset, String orderSql) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        String posterSql = imageUrlSql(db, "poster", imageUrlSql(db, "p"));
        String backdropSql = imageUrlSql(db, "backdrop", imageUrlSql(db, "b"));
        String clearLogoSql = buildClearLogoSql(db);
        String where = whereSql == null ? "" : whereSql;
        boolean needsMetadata = where.contains("m.") || (orderSql != null && orderSql.contains("m."));
        boolean needsLibrary = needsMetadata || where.contains("l.") || (orderSql != null && orderSql.contains("l."));
        String selectFields = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, i.file_name, ''), "
                + "       COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                + "       COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                + "       COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                + "       CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                + "       COALESCE(i.size, 0), COALESCE(i.duration, 0), COALESCE(i.season_number, 0), COALESCE(i.episode_number, 0), "
                + "       " + posterSql + ", " + backdropSql + ", " + clearLogoSql + ", "
                + "       COALESCE(l.name,''), COALESCE(l.type,'') ";
        String joins = "  LEFT JOIN media_libraries l ON l.id=i.library_id "
                + (needsMetadata ? "  LEFT JOIN media_metadata m ON m.item_id=i.id " : "")
                + "  LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                + "  LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 ";
        String tail = (where.trim().isEmpty() ? " WHERE " : " AND ")
                + " i.type IN ('movie','series','season','episode','album','video','track','photo') ";
        // When neither filter nor order touches joined tables, page over media_items first and join afterwards.
        String sql = needsLibrary
                ? selectFields + "  FROM media_items i " + joins + where + tail + orderSql + " LIMIT ? OFFSET ?"
                : "WITH base AS (SELECT i.id, i.library_id, i.type, i.title, i.original_title, i.year, i.path, "
                + "       i.file_name, i.mime_type, i.file_channel_id, i.file_message_id, i.file_id, "
                + "       i.size, i.duration, i.season_number, i.episode_number "
                + "  FROM media_items i " + where + tail + orderSql + " LIMIT ? OFFSET ?) "
                + selectFields + "  FROM base i " + joins;
        String[] queryArgs = new String[args.length + 2];
        System.arraycopy(args, 0, queryArgs, 0, args.length);
        queryArgs[args.length] = String.valueOf(limit);
        queryArgs[args.length + 1] = String.valueOf(offset);
        try (Cursor cursor = db.rawQuery(sql, queryArgs)) {
            while (cursor.moveToNext()) {
                out.add(new MediaEntry(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getLong(13), "", "", "", "", 0.0, 0, cursor.getDouble(14), cursor.getInt(15), cursor.getInt(16),
                        cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20), cursor.getString(21),
                        false, false, 0L, 0L));
            }
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    private static final long CACHE_TTL_MS = 600_000L;

    public final ArrayList getArtistGenres(long libraryId, int limit, String genre, int offset) {
        String text;
        if (genre == null) {
            text = "";
        } else {
            text = genre.trim();
        }

        if (TextUtils.isEmpty(text)) {
            return queryMusicArtists(libraryId, limit, "", offset);
        }
        String value = normalizeTitle(text);
        ArrayList list;

        String value2;
        if (TextUtils.isEmpty(value)) {
            list = null;
        } else {
            list = loadArtists("td_app_music_artist_genres", libraryId,
                    " AND genre_key=? ", new String[]{value}, limit, offset);
        }

        if (list != null) {
            return list;
        }
        else {
            SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
            if (database == null) {
                return new ArrayList();
            }

            try {
                OptionSet optionSet = genreFilter(database, text);
                value2 = optionSet.label;
                String[] values = optionSet.values;
                return queryFastMusicArtists(libraryId, limit, offset, value2, values);
            } finally {
                database.close();
            }
        }
    }

    public final ArrayList getArtistYears(long libraryId, int year, int limit, int offset) {
        // A year of 0 or less means no year filter.
        if (year <= 0) {
            return queryMusicArtists(libraryId, limit, "", offset);
        }
        ArrayList value = null;
        if (year > 0) {
            value = loadArtists("td_app_music_artist_years", libraryId, " AND year=CAST(? AS INTEGER) ",
                    new String[]{String.valueOf(year)}, limit, offset);
        }
        String str = "";
        if (value != null) {
            return value;
        } else {
            SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
            if (database == null) {
                return new ArrayList();
            }

            try {
                OptionSet filter = yearFilter(database, year);
                String[] values = filter.values;
                str = filter.label;
                return queryFastMusicArtists(libraryId, limit, offset, str, values);
            } finally {
                database.close();
            }
        }
    }

    public final ArrayList getGenres(long libraryId, int limit, int offset) {
        ArrayList<MediaEntry> prebuilt = null;
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        boolean isPrebuilt = false;
        if (database != null) {
            try {
                if (tableExists(database, null, "td_app_music_genres")) {
                    String genreQuery = normalizeTitle("Senza genere");
                    String base = "SELECT genre_key, genre, album_count, track_count,"
                            + " COALESCE(image_url,''), COALESCE(library_name,''), COALESCE(library_type,'')"
                            + " FROM td_app_music_genres"
                            + " WHERE library_id=? ";
                    ArrayList<String> params = new ArrayList();
                    params.add(String.valueOf(libraryId));
                    params.add(genreQuery);
                    int count = queryInt(database,
                            "SELECT COUNT(*) FROM td_app_music_genres WHERE library_id=? "
                                    + " AND genre_key<>? ",
                            params.toArray(new String[0]));
                    if (count > 0) {
                        isPrebuilt = true;
                        ArrayList<String> pagedParams = new ArrayList(params);
                        // The page size and the start row bind to LIMIT and OFFSET in that order,
                        // with the size raised to at least 1 and the start to at least 0.
                        pagedParams.add(String.valueOf(Math.max(1, limit)));
                        pagedParams.add(String.valueOf(Math.max(0, offset)));
                        prebuilt = new ArrayList();
                        Cursor cursor = database.rawQuery(base
                                + " AND genre_key<>? "
                                + "ORDER BY genre COLLATE NOCASE LIMIT ? OFFSET ?",
                                pagedParams.toArray(new String[0]));
                        try {
                            while (cursor.moveToNext()) {
                                String genreKey = cursor.getString(0);
                                int albumCount = cursor.getInt(2);
                                int trackCount = cursor.getInt(3);
                                long itemId = -Math.abs(("genre|" + libraryId + "|" + genreKey).hashCode()) - 10000L;
                                String albumNote = albumCount + " album · " + trackCount + " brani";
                                MediaEntry entry = new MediaEntry(itemId, libraryId, "genre",
                                        cursor.getString(1), "", 0, "", "", "", "",
                                        "", "", "", 0L, albumNote, "", "", "", 0.0D, 0,
                                        0.0D, 0, 0, cursor.getString(4), cursor.getString(4),
                                        cursor.getString(5), cursor.getString(6), false, 0L, 0L);
                                // childCount and secondaryCount carry the album and track counts so
                                // callers can read them without parsing the subtitle.
                                entry.childCount = albumCount;
                                entry.secondaryCount = trackCount;
                                prebuilt.add(entry);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("LorvalorMediaRepo", "precomputed music genres query failed", e);
                isPrebuilt = false;
            } finally {
                database.close();
            }
        }
        if (isPrebuilt) {
            return prebuilt;
        } else {
            String cacheKey = libraryId + "|" + false;
            synchronized (cache) {
                ElapsedList cachedEntry = (ElapsedList) cache.get(cacheKey);
                if (cachedEntry != null
                        && SystemClock.elapsedRealtime() - cachedEntry.startTime < CACHE_TTL_MS) {
                    return subListPage(cachedEntry.items, limit, offset);
                }
            }

            LinkedHashMap genres = new LinkedHashMap();
            SQLiteDatabase musicDb = MediaDatabaseUtils.getExistingMediaDb(context);
            if (musicDb == null) {
                return new ArrayList();
            }
            try {
                if (!tableExists(musicDb, null, "music_albums")) {
                    return new ArrayList();
                }
                Cursor cursor;

                boolean hasMetadata = tableExists(musicDb, null, "media_metadata")
                        && hasColumn(musicDb, "media_metadata", "genres_json");
                boolean hasAlbumGenres = hasColumn(musicDb, "music_albums", "genres_json");
                boolean hasTrackGenres = tableExists(musicDb, null, "music_tracks")
                        && hasColumn(musicDb, "music_tracks", "genre");

                if (hasMetadata || hasAlbumGenres) {
                    String join = hasMetadata ? "LEFT JOIN media_metadata m ON m.item_id=a.item_id " : "";
                    String genreJsonExpr = "COALESCE(NULLIF("
                            + (hasMetadata ? "COALESCE(m.genres_json,'')" : "''")
                            + ",''), NULLIF("
                            + (hasAlbumGenres ? "COALESCE(a.genres_json,'')" : "''")
                            + ",''), '')";
                    cursor = musicDb.rawQuery(
                            "SELECT " + genreJsonExpr + ", a.library_id, COALESCE(l.name,''), COALESCE(l.type,''), ''"
                                    + " FROM music_albums a "
                                    + join
                                    + "LEFT JOIN media_libraries l ON l.id=a.library_id"
                                    + " WHERE a.library_id=? AND " + genreJsonExpr + "!=''"
                                    + " AND " + genreJsonExpr + "!='[]'"
                                    + " ORDER BY COALESCE(a.updated_at,a.created_at) DESC"
                                    + " LIMIT 5000",
                            new String[]{String.valueOf(libraryId)});
                    try {
                        while (cursor.moveToNext()) {
                            ArrayList<String> genreNames = parseList(cursor.getString(0));
                            for (String genreName : genreNames) {
                                long albId = cursor.getLong(1);
                                String lName = cursor.getString(2);
                                String lType = cursor.getString(3);
                                String image = cursor.getString(4);
                                addGenre(genres, genreName, albId, lName, lType, image, 1);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (hasTrackGenres) {
                    cursor = musicDb.rawQuery(
                            "SELECT COALESCE(t.genre,''), COUNT(*), t.library_id,"
                                    + " COALESCE(l.name,''), COALESCE(l.type,'')"
                                    + " FROM music_tracks t"
                                    + " LEFT JOIN media_libraries l ON l.id=t.library_id"
                                    + " WHERE t.library_id=?"
                                    + " AND COALESCE(t.genre,'')!=''"
                                    + " GROUP BY COALESCE(t.genre,'')"
                                    + " ORDER BY COUNT(*) DESC"
                                    + " LIMIT 5000",
                            new String[]{String.valueOf(libraryId)});
                    try {
                        while (cursor.moveToNext()) {
                            ArrayList<String> genreNames = parseList(cursor.getString(0));
                            for (String genreName : genreNames) {
                                long albId = cursor.getLong(2);
                                String lName = cursor.getString(3);
                                String lType = cursor.getString(4);
                                int tracks = cursor.getInt(1);
                                addGenre(genres, genreName, albId, lName, lType, "", tracks);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.w("LorvalorMediaRepo", "music genre query failed", e);
                return new ArrayList();
            } finally {
                musicDb.close();
            }
            ArrayList list = new ArrayList(genres.values());
            Collections.sort(list, new androidx.media3.datasource.cache.a_2(10));
            synchronized (cache) {
                cache.put(cacheKey, new ElapsedList(list));
            }
            return subListPage(list, limit, offset);
        }
    }

    public final ArrayList getPlaylists(int limit, int offset) {
        ArrayList playlists = loadPlaylists();
        ArrayList items = new ArrayList();
        // offset is the start index, clamped to 0..size, and limit is the page size, at least 1.
        // For example, with 10 playlists, offset 8 and limit 5 this gives indices 8 and 9.
        int to = Math.max(0, Math.min(offset, playlists.size()));
        int end = Math.min(playlists.size(), to + Math.max(1, limit));
        while (to < end) {
            TimedValue playlist = (TimedValue) playlists.get(to);
            MediaEntry entry = new MediaEntry(
                    -500000000000L - playlist.timestamp,
                    0,
                    "playlist",
                    playlist.text,
                    "",
                    0,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    playlist.code + " brani",
                    "",
                    "",
                    "",
                    0.0D,
                    0,
                    0.0D,
                    0,
                    0,
                    "",
                    "",
                    "Playlist",
                    "music",
                    false,
                    0L,
                    0L
            );
            entry.childCount = playlist.code;
            items.add(entry);
            to++;
        }
        return items;
    }

    public final void savePlaybackProgress(
            long videoId,
            long currentPosition,
            long duration,
            boolean useLocalItems
    ) {
        if (videoId <= 0L) {
            return;
        }
        Context context = this.context;
        SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(this.context);
        try {
            MediaDatabaseUtils.createUserStateTables(database);
            LorvalorSupport.ensureSchema(database);
            long maxDuration = Math.max(0L, duration);
            long position = 0L;
            if (!useLocalItems) {
                position = Math.max(0L, currentPosition);
            }
            String timestamp = currentTimestamp();
            long now = System.currentTimeMillis();
            database.beginTransaction();
            Object[] args = new Object[6];
            args[0] = videoId;
            args[1] = videoId;
            args[2] = position;
            args[3] = maxDuration;
            args[4] = timestamp;
            args[5] = now;
            database.execSQL(
                    "INSERT OR REPLACE INTO media_playback_progress(id, item_id, profile, position_ms, duration_ms, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_playback_progress WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', ?, ?, ?, 'local', ?)",
                    args);
            int watched = (useLocalItems || maxDuration > 0 && currentPosition >= ((double) maxDuration) * 0.9D/* 90% */) ? 1 : 0;
            database.execSQL(
                    "INSERT OR REPLACE INTO media_watch_state(id, item_id, profile, watched, updated_at, manual_priority, source, updated_at_ms) VALUES ((SELECT id FROM media_watch_state WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', ?, ?, 0, 'local', ?)",
                    new Object[]{
                            videoId,
                            videoId,
                            watched,
                            timestamp,
                            now
                    }
            );
            database.setTransactionSuccessful();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception ignored) {
            }
            database.close();
        }
        TvHomePublisher.scheduleRefresh(context, useLocalItems
                ? "content_finished"
                : "playback_progress");
        MainActivity.markUserStateBackupDirty(context, useLocalItems
                ? "content_finished"
                : "playback_progress");
        TraktSyncManager traktManager = TraktSyncManager.getInstance(context);
        if (traktManager.isConnected() && videoId > 0) {
            TraktProgressSyncTask task = new TraktProgressSyncTask(traktManager, videoId, duration, useLocalItems, currentPosition);
            traktManager.executor.execute(task);
        }
    }

    public final ArrayList loadPlaylists() {
        ArrayList items = new ArrayList();
        SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(this.context);
        try {
            MediaDatabaseUtils.createUserStateTables(database);
            LorvalorSupport.ensureSchema(database);
            Cursor cursor = database.rawQuery(
                    "SELECT p.id, p.name, COUNT(t.id) FROM music_playlists p LEFT JOIN music_playlist_tracks t ON t.playlist_id=p.id WHERE COALESCE(p.profile,'default')='default' GROUP BY p.id ORDER BY COALESCE(p.updated_at,p.created_at) DESC, p.name COLLATE NOCASE",
                    null
            );
            try {
                while (cursor.moveToNext()) {
                    items.add(
                            new TimedValue(
                                    cursor.getLong(0),
                                    cursor.getString(1),
                                    cursor.getInt(2)
                            )
                    );
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
        return items;
    }

    public final ArrayList getYears(long libraryId, int limit, int offset) {
        Context context = this.context;
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        ArrayList<MediaEntry> prebuilt = null;
        boolean isPrebuilt = false;
        if (database != null) {
            try {
                if (tableExists(database, null, "td_app_music_years")) {
                    int count = queryInt(database,
                            "SELECT COUNT(*) FROM td_app_music_years WHERE library_id=?",
                            new String[]{String.valueOf(libraryId)});
                    if (count > 0) {
                        prebuilt = new ArrayList();
                        isPrebuilt = true;
                        Cursor cursor = database.rawQuery(
                                "SELECT year, album_count, track_count, COALESCE(image_url,''), COALESCE(library_name,''), COALESCE(library_type,'')"
                                        + " FROM td_app_music_years WHERE library_id=? ORDER BY year DESC LIMIT ? OFFSET ?",
                                new String[]{String.valueOf(libraryId),
                                        String.valueOf(Math.max(1, limit)),
                                        String.valueOf(Math.max(0, offset))});
                        try {
                            while (cursor.moveToNext()) {
                                int year = cursor.getInt(0);
                                int albumCount = cursor.getInt(1);
                                int trackCount = cursor.getInt(2);
                                String description = albumCount + " album · " + trackCount + " brani";
                                MediaEntry entry = new MediaEntry(-600000000000L - year, libraryId,
                                        "year", String.valueOf(year), "", year, "", "", "", "", ""
                                        , "", "", 0L, description, "", "", "", 0.0D, 0, 0.0D, 0,
                                        0, cursor.getString(3), cursor.getString(3),
                                        cursor.getString(4), cursor.getString(5), false, 0L, 0L);
                                entry.childCount = albumCount;
                                entry.secondaryCount = trackCount;
                                prebuilt.add(entry);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("LorvalorMediaRepo", "precomputed music years query failed", e);
                isPrebuilt = false;
            } finally {
                database.close();
            }
        }

        if (isPrebuilt) {
            return prebuilt;
        } else {
            ArrayList arrayList = new ArrayList();
            SQLiteDatabase musicDb = MediaDatabaseUtils.getExistingMediaDb(context);
            if (musicDb == null) {
                return arrayList;
            }

            try {
                if (!tableExists(musicDb, null, "music_albums")) {
                    return arrayList;
                }
                String coverSQL = albumCoverSql(musicDb, "p");
                Cursor yearCursor = musicDb.rawQuery(
                        "SELECT COALESCE(a.year,0), COUNT(a.id), COALESCE(SUM(COALESCE(a.track_count,0)),0), COALESCE(l.name,''), COALESCE(l.type,''), " + coverSQL
                                + " FROM music_albums a"
                                + " LEFT JOIN media_libraries l ON l.id=a.library_id"
                                + " LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1"
                                + " WHERE a.library_id=? AND COALESCE(a.year,0)>0"
                                + " GROUP BY COALESCE(a.year,0)"
                                + " ORDER BY COALESCE(a.year,0) DESC"
                                + " LIMIT ? OFFSET ?",
                        new String[]{String.valueOf(libraryId), String
                                .valueOf(Math.max(1, limit)), String.valueOf(Math.max(0, offset))}
                );
                try {
                    while (yearCursor.moveToNext()) {
                        int year = yearCursor.getInt(0);
                        int albumCount = yearCursor.getInt(1);
                        int trackCount = yearCursor.getInt(2);
                        String description = albumCount + " album · " + trackCount + " brani";
                        String cover = yearCursor.getString(5);
                        MediaEntry entry = new MediaEntry(-600000000000L - year, libraryId, "year", String.valueOf(year), "", year, "", "", "", "", "", "", ""
                                , 0L, description, "", "", "", 0.0D, 0, 0.0D, 0, 0, cover, cover, yearCursor.getString(3), yearCursor.getString(4), false, 0L, 0L);
                        entry.childCount = albumCount;
                        entry.secondaryCount = trackCount;
                        arrayList.add(entry);
                    }
                } finally {
                    yearCursor.close();
                }
            } finally {
                musicDb.close();
            }
            return arrayList;
        }
    }

    public final ArrayList search(int limit, String query) {
        String trimmed;
        if (query == null) {
            trimmed = "";
        } else {
            trimmed = query.trim();
        }

        // Try the precomputed search index first, then fall back to LIKE queries.
        if (trimmed.length() >= 2) {
            int indexLimit = limit * 2;
            String[] indexArgs = new String[]{
                    "%" + trimmed.toLowerCase(Locale.ROOT) + "%",
                    String.valueOf(Math.max(1, indexLimit))};
            ArrayList ids = queryItemIds(
                    "SELECT item_id FROM td_app_search WHERE search_text LIKE ? ORDER BY sort_title COLLATE NOCASE LIMIT ?",
                    indexArgs, Math.max(1, indexLimit));
            if (!ids.isEmpty()) {
                ArrayList indexed = getItemsOrdered(ids, Math.max(indexLimit, limit));
                if (!indexed.isEmpty()) {
                    return distinctLimit(resolveItems(indexed), limit);
                }
            }
        }

        String pattern = "%" + trimmed + "%";
        String[] movieArgs = new String[]{pattern, pattern, pattern};
        ArrayList results = new ArrayList();
        results.addAll(queryItemSummaries(" WHERE i.type='movie' AND (COALESCE(i.title,'') LIKE ? " +
                        "OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.file_name,'') " +
                        "LIKE ?) ",
                movieArgs, limit, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) " +
                        "COLLATE NOCASE "));
        if (results.size() < limit) {
            results.addAll(
                    queryItemSummaries(" WHERE i.type='series' AND (COALESCE(i.title,'') " +
                                    "LIKE ? OR COALESCE(i.original_title,'') LIKE ?) ",
                            new String[]{pattern, pattern},
                            limit - results.size(),
                            0,
                            " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) " +
                                    "COLLATE NOCASE "
                    )
            );
        }

        if (results.size() < limit) {
            results.addAll(
                    querySeriesByTitle(-1L, limit - results.size(), pattern, 0)
            );
        }

        return distinctLimit(resolveItems(results), limit);
    }

    // Matches a season token such as "S01" or "s2" inside a name.
    public static final Pattern SEASON_TOKEN_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    public final void markWatched(long itemId, boolean watched) {
        if (itemId <= 0L) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(this.context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            LorvalorSupport.ensureSchema(db);
            String now = LibraryRepository.currentTimestamp();
            long updatedAtMs = System.currentTimeMillis();
            db.beginTransaction();
            boolean committed = false;
            try {
                db.execSQL("INSERT OR REPLACE INTO media_watch_state("
                        + "id, item_id, profile, watched, updated_at, manual_priority, source, updated_at_ms"
                        + ") VALUES ("
                        + "(SELECT id FROM media_watch_state WHERE item_id=? AND COALESCE(profile,'default')='default'), "
                        + "?, 'default', ?, ?, 1, 'manual', ?)",
                        new Object[]{itemId, itemId, watched ? 1 : 0, now, updatedAtMs});
                if (watched) {
                    db.execSQL("INSERT OR REPLACE INTO media_playback_progress("
                            + "id, item_id, profile, position_ms, duration_ms, updated_at, source, updated_at_ms"
                            + ") VALUES ("
                            + "(SELECT id FROM media_playback_progress WHERE item_id=? AND COALESCE(profile,'default')='default'), "
                            + "?, 'default', 0, 0, ?, 'manual', ?)",
                            new Object[]{itemId, itemId, now, updatedAtMs});
                }
                db.setTransactionSuccessful();
                committed = true;
            } finally {
                // An error while ending the transaction is swallowed when an earlier error is
                // propagating, and a failed commit is rethrown; db.close() in the outer finally
                // still runs.
                try { db.endTransaction(); } catch (RuntimeException e) { if (committed) throw e; }
            }
        } finally {
            db.close();
        }
        TvHomePublisher.scheduleRefresh(this.context, watched ? "marked_watched" : "marked_unwatched");
        MainActivity.markUserStateBackupDirty(this.context, watched ? "marked_watched" : "marked_unwatched");

        TraktSyncManager traktMgr = TraktSyncManager.getInstance(this.context);
        if (traktMgr.isConnected() && itemId > 0) {
            traktMgr.executor.execute(new TraktSyncTask(traktMgr, itemId, watched, 0));
        }
    }

    public final int countMusicYears(long libraryId) {
        int precomputed = countRows("td_app_music_years", libraryId, "", new String[0]);
        if (precomputed >= 0) return precomputed;
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
        if (db == null) return 0;
        try {
            if (!tableExists(db, null, "music_albums")) return 0;
            return queryInt(db, "SELECT COUNT(*) FROM (SELECT COALESCE(year,0) y FROM music_albums WHERE library_id=? AND COALESCE(year,0)>0 GROUP BY y)",
                    new String[]{String.valueOf(libraryId)});
        } finally {
            db.close();
        }
    }

    public final int countRows(String tableName, long libraryId, String sqlAppend, String[] args) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
        if (db == null) return -1;
        try {
            if (!tableExists(db, null, tableName)) return -1;
            java.util.ArrayList<String> sqlArgs = new java.util.ArrayList<String>();
            sqlArgs.add(String.valueOf(libraryId));
            java.util.Collections.addAll(sqlArgs, args);
            return queryInt(db, "SELECT COUNT(*) FROM " + tableName + " WHERE library_id=? " + sqlAppend,
                    sqlArgs.toArray(new String[0]));
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "precomputed music count failed", e);
            return -1;
        } finally {
            db.close();
        }
    }

    public final ArrayList<MediaEntry> getSeasons(MediaEntry series) {
        if (series == null || !"series".equals(series.type)) return new ArrayList<MediaEntry>();
        long startedAt = SystemClock.elapsedRealtime();
        long seriesRowId = series.rowId;
        String seriesKey = getSeriesKey(seriesRowId);
        ArrayList<MediaEntry> seasons = new ArrayList<MediaEntry>();
        // First try the precomputed per-season summary table.
        if (!TextUtils.isEmpty(seriesKey)) {
            SQLiteDatabase tdDb = MediaDatabaseUtils.getExistingMediaDb(this.context);
            if (tdDb != null) {
                ArrayList<long[]> summaries = new ArrayList<long[]>();
                try {
                    if (tableExists(tdDb, null, "td_app_season_summary")) {
                        Cursor tdCursor = tdDb.rawQuery("SELECT COALESCE(season_number,0), COALESCE(first_episode_id,0), COALESCE(episode_count,0) FROM td_app_season_summary WHERE library_id=? AND COALESCE(series_key,'')=? ORDER BY COALESCE(season_number,0)",
                                new String[]{String.valueOf(series.libraryId), seriesKey});
                        try {
                            while (tdCursor.moveToNext()) {
                                summaries.add(new long[]{tdCursor.getInt(0), tdCursor.getLong(1), tdCursor.getInt(2)});
                            }
                        } finally {
                            if (tdCursor != null) tdCursor.close();
                        }
                    }
                } catch (Exception e) {
                    Log.w("LorvalorMediaRepo", "td_app season summary failed " + series.logLabel(), e);
                    summaries.clear();
                } finally {
                    tdDb.close();
                }
                for (long[] row : summaries) {
                    int seasonNumber = (int) row[0];
                    long firstEpisodeId = row[1];
                    int episodeCount = (int) row[2];
                    if (firstEpisodeId <= 0L) continue;
                    ArrayList<MediaEntry> first = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(firstEpisodeId)}, 1, 0, " ORDER BY i.id ", false);
                    if (!first.isEmpty()) {
                        MediaEntry firstEpisode = first.get(0);
                        seasons.add(buildSeason(series, null, firstEpisode, seasonNumber, LibraryRepository.getSeasonPath(firstEpisode), episodeCount));
                    }
                }
            }
        }
        if (!seasons.isEmpty()) {
            Log.i("LorvalorMediaRepo", "td_app seasons ready " + series.logLabel() + " seasons=" + seasons.size() + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            return seasons;
        }

        // Then group the series' episodes by season number.
        long seasonDiscoveryStartedAt = System.currentTimeMillis();
        String fastSeriesKey = getSeriesKey(seriesRowId);
        if (!TextUtils.isEmpty(fastSeriesKey)) {
            SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
            if (db != null) {
                ArrayList<MediaEntry> fastSeasons = new ArrayList<MediaEntry>();
                try {
                    Cursor fastCursor = db.rawQuery(
                            "SELECT COALESCE(season_number,0), MIN(id), COUNT(*) FROM media_items WHERE library_id=? AND type='episode' AND COALESCE(series_key,'')=? GROUP BY COALESCE(season_number,0) ORDER BY COALESCE(season_number,0)",
                            new String[]{String.valueOf(series.libraryId), fastSeriesKey});
                    try {
                        while (fastCursor.moveToNext()) {
                            int seasonNumber = fastCursor.getInt(0);
                            long firstEpisodeId = fastCursor.getLong(1);
                            int count = fastCursor.getInt(2);
                            ArrayList<MediaEntry> first = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(firstEpisodeId)}, 1, 0, " ORDER BY i.id ", false);
                            MediaEntry firstEpisode = first.isEmpty() ? null : first.get(0);
                            if (firstEpisode != null) fastSeasons.add(buildSeason(series, null, firstEpisode, seasonNumber, LibraryRepository.getSeasonPath(firstEpisode), count));
                        }
                    } finally {
                        if (fastCursor != null) fastCursor.close();
                    }
                    seasons = fastSeasons;
                    if (!seasons.isEmpty()) {
                        Log.i("LorvalorMediaRepo", "series key seasons fast " + series.logLabel() + " seasons=" + seasons.size() + " elapsed=" + (System.currentTimeMillis() - seasonDiscoveryStartedAt) + "ms");
                        return seasons;
                    }
                } catch (Exception e) {
                    Log.w("LorvalorMediaRepo", "series key season summary failed " + series.logLabel() + ": " + e.getMessage());
                    seasons.clear();
                } finally {
                    db.close();
                }
            }
        }
        seasons = buildSeasonFolders(series, null);
        if (!seasons.isEmpty()) return seasons;
        seasons = buildSeasons(series, queryMediaItems(
                " WHERE i.parent_id=? AND i.type='season' ",
                new String[]{String.valueOf(seriesRowId)},
                500,
                0,
                " ORDER BY COALESCE(i.season_number,0), COALESCE(i.title,'') COLLATE NOCASE ",
                true));
        if (!seasons.isEmpty()) return seasons;
        if (!TextUtils.isEmpty(getSeriesKey(seriesRowId))) {
            ArrayList<MediaEntry> rows = queryMediaItems(
                    " WHERE i.library_id=? AND i.type='season' AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) ",
                    new String[]{String.valueOf(series.libraryId), String.valueOf(seriesRowId)},
                    500,
                    0,
                    " ORDER BY COALESCE(i.season_number,0), COALESCE(i.title,'') COLLATE NOCASE ",
                    true);
            seasons = buildSeasons(series, rows);
            if (!seasons.isEmpty()) return seasons;
            if (!rows.isEmpty()) {
                // Keep one season row per library, root and number, preferring the one with most episodes.
                LinkedHashMap<String, MediaEntry> unique = new LinkedHashMap<String, MediaEntry>();
                for (MediaEntry season : rows) {
                    String seasonSeriesTitle = LibraryRepository.getSeriesTitle(season);
                    String key = season.libraryId + "|" + seasonSeriesTitle + "|" + Math.max(0, season.season);
                    MediaEntry old = unique.get(key);
                    if (old == null || season.childCount > old.childCount) unique.put(key, season);
                }
                return new ArrayList<MediaEntry>(unique.values());
            }
        }
        return new ArrayList<MediaEntry>();
    }

    public final ArrayList<MediaEntry> buildSeasons(MediaEntry series, ArrayList<MediaEntry> knownSeasons) {
        ArrayList<MediaEntry> folderSeasons = buildSeasonFolders(series, knownSeasons);
        if (!folderSeasons.isEmpty()) return folderSeasons;
        ArrayList<MediaEntry> directEpisodes = listEpisodesMatching(series, false);
        List<MediaEntry> allCandidates = directEpisodes.isEmpty() && !TextUtils.isEmpty(getSeriesKey(series.rowId))
                ? queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) ", new String[]{String.valueOf(series.libraryId), String.valueOf(series.rowId)}, 12000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.path,'') COLLATE NOCASE ", false)
                : directEpisodes;
        if (allCandidates.isEmpty()) return new ArrayList<MediaEntry>();
        LinkedHashMap<Integer, MediaEntry> seasonMetadata = new LinkedHashMap<Integer, MediaEntry>();
        for (MediaEntry season : knownSeasons) {
            int number = Math.max(0, season.season);
            if (!seasonMetadata.containsKey(number)) seasonMetadata.put(number, season);
        }
        LinkedHashMap<Integer, ArrayList<MediaEntry>> buckets = new LinkedHashMap<Integer, ArrayList<MediaEntry>>();
        LinkedHashMap<Integer, LinkedHashMap<String, Integer>> posterVotes = new LinkedHashMap<Integer, LinkedHashMap<String, Integer>>();
        for (MediaEntry episode : allCandidates) {
            String folderPosterUrl;
            String seasonPath = LibraryRepository.getSeasonPath(episode);
            int number = -1;
            if (!TextUtils.isEmpty(seasonPath)) number = LibraryRepository.parseSeasonNumber(LibraryRepository.lastPathSegment(seasonPath));
            if (number < 0) number = Math.max(0, episode.season);
            ArrayList<MediaEntry> bucket = buckets.get(number);
            if (bucket == null) {
                bucket = new ArrayList<MediaEntry>();
                buckets.put(number, bucket);
            }
            bucket.add(episode);
            if (TextUtils.isEmpty(folderPosterUrl = LibraryRepository.getSeasonPath(episode))) continue;
            LinkedHashMap<String, Integer> votes = posterVotes.get(number);
            if (votes == null) {
                votes = new LinkedHashMap<String, Integer>();
                posterVotes.put(number, votes);
            }
            Integer previous = votes.get(folderPosterUrl);
            votes.put(folderPosterUrl, previous == null ? 1 : previous + 1);
        }
        ArrayList<Integer> orderedNumbers = new ArrayList<Integer>(buckets.keySet());
        Collections.sort(orderedNumbers);
        ArrayList<MediaEntry> seasons = new ArrayList<MediaEntry>();
        for (Integer seasonNumber : orderedNumbers) {
            ArrayList<MediaEntry> episodes = buckets.get(seasonNumber);
            if (episodes == null || episodes.isEmpty()) continue;
            MediaEntry seasonMeta = seasonMetadata.get(seasonNumber);
            MediaEntry first = episodes.get(0);
            String posterUrl = "";
            LinkedHashMap<String, Integer> votes = posterVotes.get(seasonNumber);
            if (votes != null && !votes.isEmpty()) {
                int bestVotes = -1;
                for (Map.Entry<String, Integer> group : votes.entrySet()) {
                    int votes2 = group.getValue() == null ? 0 : group.getValue();
                    if (votes2 <= bestVotes) continue;
                    bestVotes = votes2;
                    posterUrl = group.getKey();
                }
            }
            if (TextUtils.isEmpty(posterUrl)) {
                posterUrl = seasonMeta == null ? "" : seasonMeta.itemPath;
            }
            seasons.add(buildSeason(series, seasonMeta, first, seasonNumber, posterUrl, resolveItems(episodes).size()));
        }
        if (!seasons.isEmpty()) {
            Log.i("LorvalorMediaRepo", "series folder seasons " + series.logLabel() + " root=" + LibraryRepository.getSeriesTitle(series) + " seasons=" + seasons.size() + " episodes=" + allCandidates.size());
        }
        return seasons;
    }

    public final ArrayList<MediaEntry> buildSeasonFolders(MediaEntry series, ArrayList<MediaEntry> knownSeasons) {
        long startedAt = System.currentTimeMillis();
        ArrayList<FolderSummary> folderSummaries = new ArrayList<FolderSummary>();
        ArrayList<String> seriesPathPrefixes = new ArrayList<String>();
        LibraryRepository.addNormalizedPath(LibraryRepository.getSeriesTitle(series), seriesPathPrefixes);
        if (series != null && !seriesPathPrefixes.isEmpty()) {
            SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
            if (db != null) {
                ArrayList<String> args = new ArrayList<String>();
                StringBuilder where = new StringBuilder();
                where.append(" WHERE i.library_id=? AND i.type='episode' AND (");
                args.add(String.valueOf(series.libraryId));
                for (int i = 0; i < seriesPathPrefixes.size(); ++i) {
                    if (i > 0) where.append(" OR ");
                    LibraryRepository.appendPathClause(where, args, seriesPathPrefixes.get(i), false);
                }
                where.append(") ");
                String sql = "SELECT COALESCE(i.path,''), MIN(i.id), COUNT(*) FROM media_items i "
                        + where
                        + "GROUP BY COALESCE(i.path,'') ORDER BY COALESCE(i.path,'') COLLATE NOCASE";
                try {
                    Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
                    try {
                        while (cursor.moveToNext()) {
                            String path = LibraryRepository.normalizePath(cursor.getString(0));
                            String folderName = LibraryRepository.lastPathSegment(path);
                            int seasonNumber = LibraryRepository.parseSeasonNumber(folderName);
                            if (seasonNumber < 0) continue;
                            long firstEpisodeId = cursor.getLong(1);
                            int count = cursor.getInt(2);
                            folderSummaries.add(new FolderSummary(firstEpisodeId, seasonNumber, path, count));
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } catch (Exception e) {
                    Log.w("LorvalorMediaRepo", "season folder summary failed " + series.logLabel() + ": " + e.getMessage());
                    folderSummaries.clear();
                } finally {
                    db.close();
                }
            }
        }
        if (folderSummaries.isEmpty()) return new ArrayList<MediaEntry>();

        LinkedHashMap<Integer, MediaEntry> seasonMetadata = new LinkedHashMap<Integer, MediaEntry>();
        if (knownSeasons != null) {
            for (MediaEntry season : knownSeasons) {
                int number = Math.max(0, season.season);
                MediaEntry old = seasonMetadata.get(number);
                if (old == null || season.childCount > old.childCount) seasonMetadata.put(number, season);
            }
        }

        LinkedHashMap<Integer, ArrayList<FolderSummary>> folderBySeason = new LinkedHashMap<Integer, ArrayList<FolderSummary>>();
        for (FolderSummary folder : folderSummaries) {
            ArrayList<FolderSummary> list = folderBySeason.get(folder.seasonNumber);
            if (list == null) {
                list = new ArrayList<FolderSummary>();
                folderBySeason.put(folder.seasonNumber, list);
            }
            list.add(folder);
        }

        ArrayList<Integer> orderedNumbers = new ArrayList<Integer>(folderBySeason.keySet());
        Collections.sort(orderedNumbers);
        ArrayList<MediaEntry> seasons = new ArrayList<MediaEntry>();
        for (Integer seasonNumber : orderedNumbers) {
            ArrayList<FolderSummary> folders = folderBySeason.get(seasonNumber);
            if (folders == null || folders.isEmpty()) continue;
            // The folder with the most episodes represents the season.
            FolderSummary representative = folders.get(0);
            int totalEpisodes = 0;
            for (FolderSummary folder : folders) {
                totalEpisodes += Math.max(0, folder.episodeCount);
                if (folder.episodeCount > representative.episodeCount) representative = folder;
            }
            MediaEntry meta = seasonMetadata.get(seasonNumber);
            String title = meta != null && !TextUtils.isEmpty(meta.title)
                    ? meta.title
                    : (seasonNumber <= 0 ? "Speciali" : "Stagione " + seasonNumber);
            long firstEpisodeRowId = meta != null ? meta.rowId : representative.firstEpisodeId;
            MediaEntry season = new MediaEntry(
                    firstEpisodeRowId,
                    series.libraryId,
                    "season",
                    title,
                    meta == null ? "" : meta.subtitle,
                    meta == null ? series.releaseYear : meta.releaseYear,
                    representative.path,
                    title,
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    meta == null ? series.overview : meta.overview,
                    meta == null ? series.genresJson : meta.genresJson,
                    meta == null ? "" : meta.peopleJson,
                    meta == null ? series.studiosJson : meta.studiosJson,
                    meta == null ? series.score : meta.score,
                    meta == null ? 0 : meta.durationMinutes,
                    0.0,
                    seasonNumber,
                    0,
                    meta == null || TextUtils.isEmpty(meta.poster) ? series.poster : meta.poster,
                    meta == null || TextUtils.isEmpty(meta.backdrop) ? series.backdrop : meta.backdrop,
                    series.libraryName,
                    series.extra,
                    false,
                    0L,
                    0L);
            // The episode total is stored in childCount. getSeasons and the metadata merge below
            // compare this field when they keep the season with the most episodes.
            season.childCount = Math.max(0, totalEpisodes);
            seasons.add(season);
        }
        Log.i("LorvalorMediaRepo", "series season folders fast " + series.logLabel() + " root=" + LibraryRepository.getSeriesTitle(series) + " folders=" + folderSummaries.size() + " seasons=" + seasons.size() + " elapsed=" + (System.currentTimeMillis() - startedAt) + "ms");
        return seasons;
    }

    public static final Pattern SEASON_NAME_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");

    public ArrayList<MediaEntry> getItemsOrdered(ArrayList<Long> itemIds, int limit) {
        if (itemIds.isEmpty()) {
            return new ArrayList<MediaEntry>();
        }
        int maxRows = Math.max(1, Math.min(250, limit));
        int available = Math.min(itemIds.size(), maxRows);
        StringBuilder where = new StringBuilder();
        // Mantiene nel risultato l'ordine degli id richiesti
        StringBuilder order = new StringBuilder(" ORDER BY CASE i.id ");
        String[] args = new String[available];
        for (int i = 0; i < available; i++) {
            if (i > 0) {
                where.append(",");
            }
            long id = itemIds.get(i);
            where.append("?");
            order.append(" WHEN ").append(id).append(" THEN ").append(i);
            args[i] = String.valueOf(id);
        }
        order.append(" ELSE ").append(available).append(" END ");
        return queryItemSummaries(" WHERE i.id IN (" + where + ") ", args, available, 0, order.toString());
    }

    public void setFavorite(long itemId, boolean favorite) {
        if (itemId <= 0) {
            return;
        }
        SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(database);
            LorvalorSupport.ensureSchema(database);
            if (favorite) {
                String now = currentTimestamp();
                long nowMs = System.currentTimeMillis();
                if (hasColumn(database, "media_favorites", "created_at")) {
                    database.execSQL("INSERT OR REPLACE INTO media_favorites(id, item_id, profile, favorite, created_at, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', 1, ?, ?, 'local', ?)", new Object[]{itemId, itemId, now, now, nowMs});
                } else {
                    database.execSQL("INSERT OR REPLACE INTO media_favorites(id, item_id, profile, favorite, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', 1, ?, 'local', ?)", new Object[]{itemId, itemId, now, nowMs});
                }
            } else {
                database.execSQL("DELETE FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'", new Object[]{itemId});
            }
        } finally {
            database.close();
        }
        MainActivity.markUserStateBackupDirty(context, favorite ? "favorite_added" : "favorite_removed");
        // Sincronizza il preferito se il servizio è connesso
        TraktSyncManager traktSync = TraktSyncManager.getInstance(context);
        if (traktSync.isConnected() && itemId > 0) {
            traktSync.executor.execute(new TraktSyncTask(traktSync, itemId, favorite, 1));
        }
    }

    public boolean moveTrackInPlaylist(long playlistId, long itemId, int direction) {
        if (playlistId <= 0 || itemId <= 0 || direction == 0) {
            return false;
        }
        SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(context);
        boolean changed = false;
        boolean committed = false;
        try {
            MediaDatabaseUtils.createUserStateTables(database);
            LorvalorSupport.ensureSchema(database);
            Cursor current = database.rawQuery("SELECT id, position FROM music_playlist_tracks WHERE playlist_id=? AND item_id=? LIMIT 1", new String[]{String.valueOf(playlistId), String.valueOf(itemId)});
            long rowId;
            int position;
            try {
                if (!current.moveToFirst()) {
                    return false;
                }
                rowId = current.getLong(0);
                position = current.getInt(1);
            } finally {
                current.close();
            }
            Cursor neighbor = database.rawQuery(direction < 0
                    ? "SELECT id, position FROM music_playlist_tracks WHERE playlist_id=? AND (position<? OR (position=? AND id<?)) ORDER BY position DESC, id DESC LIMIT 1"
                    : "SELECT id, position FROM music_playlist_tracks WHERE playlist_id=? AND (position>? OR (position=? AND id>?)) ORDER BY position ASC, id ASC LIMIT 1", new String[]{String.valueOf(playlistId), String.valueOf(position), String.valueOf(position), String.valueOf(rowId)});
            long otherId;
            int otherPosition;
            try {
                if (!neighbor.moveToFirst()) {
                    return false;
                }
                otherId = neighbor.getLong(0);
                otherPosition = neighbor.getInt(1);
            } finally {
                neighbor.close();
            }
            // Scambia le posizioni dei due brani
            database.beginTransaction();
            changed = true;
            database.execSQL("UPDATE music_playlist_tracks SET position=? WHERE id=?", new Object[]{otherPosition, rowId});
            database.execSQL("UPDATE music_playlist_tracks SET position=? WHERE id=?", new Object[]{position, otherId});
            database.execSQL("UPDATE music_playlists SET updated_at=? WHERE id=?", new Object[]{currentTimestamp(), playlistId});
            database.setTransactionSuccessful();
            committed = true;
            MainActivity.markUserStateBackupDirty(context, "playlist_track_moved");
        } finally {
            if (changed) {
                // A failed commit is rethrown; any other error of endTransaction is swallowed.
                try { database.endTransaction(); } catch (RuntimeException e) { if (committed) throw e; }
            }
            database.close();
        }
        return true;
    }

    public MediaEntry getAlbumForTrack(long itemId) {
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return null;
        }
        try {
            if (!tableExists(database, null, "music_albums") || !tableExists(database, null, "music_tracks")) {
                return null;
            }
            boolean artistsTable = tableExists(database, null, "music_artists");
            String artistNameExpr = artistsTable ? "COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            String artistJoin = artistsTable ? " LEFT JOIN music_artists ar ON ar.id=a.artist_id " : " ";
            String coverExpr = albumCoverSql(database, "p");
            String where;
            String[] args;
            // Un id negativo indica direttamente la riga di music_tracks
            if (itemId < 0) {
                where = "t.id=?";
                args = new String[]{String.valueOf(-itemId)};
            } else {
                where = "(t.item_id=? OR i.id=?)";
                args = new String[]{String.valueOf(itemId), String.valueOf(itemId)};
            }
            Cursor cursor = database.rawQuery("SELECT COALESCE(a.item_id, -a.id), a.library_id, COALESCE(a.title,''), "
                    + artistNameExpr
                    + ", COALESCE(a.year,0), "
                    + "COALESCE(a.track_count,0), COALESCE(a.duration,0), "
                    + coverExpr
                    + ", COALESCE(l.name,''), COALESCE(l.type,'') "
                    + " FROM music_tracks t JOIN music_albums a ON a.id=t.album_id "
                    + artistJoin
                    + " LEFT JOIN media_items i ON i.id=t.item_id "
                    + " LEFT JOIN media_libraries l ON l.id=a.library_id "
                    + " LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + " WHERE " + where + " LIMIT 1", args);
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                MediaEntry item = new MediaEntry(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        "album",
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        "", "", "", "", "", "", "", 0L, cursor.getInt(5) + " brani",
                        "", "", "", 0.0, 0, cursor.getDouble(6), 0, 0,
                        cursor.getString(7), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), false, 0L, 0L
                );
                item.childCount = cursor.getInt(5);
                return item;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "music album for track failed", e);
            return null;
        } finally {
            database.close();
        }
    }

    public MediaEntry getItem(long itemId) {
        ArrayList<MediaEntry> result = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(itemId)}, 1, 0, " ORDER BY i.id ", true);
        return result.isEmpty() ? null : result.get(0);
    }

    public AlbumDetail getAlbumDetail(long itemId) {
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return null;
        }
        try {
            if (!tableExists(database, null, "music_albums")) {
                return null;
            }
            String where;
            String[] args;
            if (itemId < 0) {
                where = "a.id=?";
                args = new String[]{String.valueOf(-itemId)};
            } else {
                where = "a.item_id=?";
                args = new String[]{String.valueOf(itemId)};
            }
            boolean artistsTable = tableExists(database, null, "music_artists");
            Cursor cursor = database.rawQuery("SELECT a.id, a.library_id, COALESCE(a.item_id,0), COALESCE(a.title,''), "
                    + (artistsTable ? "COALESCE(NULLIF(a.artist_name,''), ar.name, '')" : "COALESCE(a.artist_name,'')")
                    + ", COALESCE(a.year,0), COALESCE(a.track_count,0), COALESCE(a.duration,0), COALESCE(a.label,''), COALESCE(a.tidal_url,''), COALESCE(a.source,'') FROM music_albums a "
                    + (artistsTable ? " LEFT JOIN music_artists ar ON ar.id=a.artist_id " : " ")
                    + "WHERE " + where + " LIMIT 1", args);
            try {
                if (cursor.moveToFirst()) {
                    return new AlbumDetail(cursor.getString(4), cursor.getInt(6), cursor.getDouble(7), cursor.getString(10));
                }
            } finally {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "music album detail failed", e);
            return null;
        } finally {
            database.close();
        }
    }

    public MediaEntry findArtistByName(long libraryId, String artistName) {
        String key = normalizeTitle(artistName);
        if (libraryId <= 0 || TextUtils.isEmpty(key)) {
            return null;
        }
        ArrayList<MediaEntry> cached = loadArtists("td_app_music_artists", libraryId, " AND artist_key=? ", new String[]{key}, 1, 0);
        if (cached != null && !cached.isEmpty()) {
            return cached.get(0);
        }
        // Ricerca a pagine tra gli artisti della libreria
        for (int offset = 0; offset < 8000; offset += 400) {
            List<MediaEntry> artists = queryMusicArtists(libraryId, 400, "", offset);
            for (MediaEntry artist : artists) {
                if (artist != null && TextUtils.equals(normalizeTitle(artist.displayTitle()), key)) {
                    return artist;
                }
            }
            if (artists.size() < 400) {
                break;
            }
        }
        return null;
    }

    public MediaEntry resolveItem(MediaEntry item) {
        if (item == null || item.rowId <= 0) {
            return item;
        }
        MediaEntry fresh = getItem(item.rowId);
        if (fresh == null || !TextUtils.equals(fresh.type, item.type)) {
            return item;
        }
        // Mantiene i contatori più alti tra la copia ricevuta e quella letta dal database
        fresh.secondaryCount = Math.max(item.secondaryCount, fresh.secondaryCount);
        fresh.childCount = Math.max(item.childCount, fresh.childCount);
        fresh.versionCount = Math.max(item.versionCount, fresh.versionCount);
        if ("series".equals(fresh.type)) {
            MediaEntry clean = applyCleanTitle(fresh);
            return clean == null ? fresh : clean;
        }
        if ("season".equals(fresh.type)) {
            return withSeasonCount(fresh, null);
        }
        return fresh;
    }

    public MediaMeta findLibraryBotAccessForMedia(long itemId) {
        if (itemId <= 0) {
            return MediaMeta.EMPTY;
        }
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return MediaMeta.EMPTY;
        }
        try {
            long libraryId = getLibraryId(database, itemId);
            String botUsername = getResponsibleBot(database, itemId);
            long sourceId = getSourceItemId(database, itemId);
            if (sourceId <= 0) {
                sourceId = itemId;
            }
            if (TextUtils.isEmpty(botUsername)) {
                return new MediaMeta("", sourceId, libraryId, "", "item");
            }
            return new MediaMeta(botUsername, sourceId, libraryId, "/file tditem:" + sourceId, "item");
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "library bot access unavailable for item " + itemId, e);
            return MediaMeta.EMPTY;
        } finally {
            database.close();
        }
    }

    public MediaMeta findLibraryBotAccessForRefs(ArrayList refs) {
        if (refs == null || refs.isEmpty()) {
            return MediaMeta.EMPTY;
        }
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return MediaMeta.EMPTY;
        }
        try {
            // Prima l'elemento, poi la libreria, infine il canale
            TimeRange item = selectBestItem(database, refs);
            if (item.itemId > 0) {
                String botUsername = getResponsibleBot(database, item.itemId);
                if (!TextUtils.isEmpty(botUsername)) {
                    long telegramId = getSourceItemId(database, item.itemId);
                    if (telegramId <= 0) {
                        telegramId = item.itemId;
                    }
                    return new MediaMeta(botUsername, telegramId, item.libraryId, "/file tditem:" + telegramId, "refs:item");
                }
            }
            if (item.libraryId > 0) {
                String botUsername = getLibraryResponsibleBot(database, item.libraryId);
                String command = buildFileLink(item.libraryId, refs);
                if (!TextUtils.isEmpty(botUsername) && !TextUtils.isEmpty(command)) {
                    return new MediaMeta(botUsername, 0L, item.libraryId, command, "refs:library");
                }
            }
            TimeRange channel = selectBestLibrary(database, refs);
            if (channel.libraryId > 0) {
                String botUsername = getLibraryResponsibleBot(database, channel.libraryId);
                String command = buildFileLink(channel.libraryId, refs);
                if (!TextUtils.isEmpty(botUsername) && !TextUtils.isEmpty(command)) {
                    return new MediaMeta(botUsername, 0L, channel.libraryId, command, "refs:channel");
                }
            }
            return MediaMeta.EMPTY;
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "library bot access unavailable for refs", e);
            return MediaMeta.EMPTY;
        } finally {
            database.close();
        }
    }

    public MediaEntry findNextEpisode(long itemId) {
        MediaEntry current = getItem(itemId);
        if (current == null || !"episode".equals(current.type)) {
            return null;
        }
        int currentScore = Math.max(0, current.season) * 1000 + Math.max(0, current.episode);
        ArrayList<MediaEntry> items = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')!='' AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > CAST(? AS INTEGER) ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.rowId), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        items = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND (  i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)   OR i.parent_id IN (      SELECT sibling.id FROM media_items current_season       JOIN media_items sibling ON sibling.parent_id=current_season.parent_id       WHERE current_season.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)  )) AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > ? ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.rowId), String.valueOf(current.rowId), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        items = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.season_number,0)>=? AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > ? ", new String[]{String.valueOf(current.libraryId), String.valueOf(Math.max(0, current.season)), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        items = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND i.id>? AND (  COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)   OR i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)) ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.rowId), String.valueOf(current.rowId), String.valueOf(current.rowId)}, 20, 0, " ORDER BY i.id ASC, COALESCE(i.size,0) DESC ", true));
        return items.isEmpty() ? null : items.get(0);
    }

    public String getLibraryType(long libraryId) {
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return "";
        }
        try {
            Cursor cursor = database.rawQuery("SELECT type FROM media_libraries WHERE id=? LIMIT 1", new String[]{String.valueOf(libraryId)});
            try {
                return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
            } finally {
                cursor.close();
            }
        } catch (Exception ignored) {
            return "";
        } finally {
            database.close();
        }
    }

    public MediaEntry withSeasonCount(MediaEntry season, MediaEntry fallback) {
        ArrayList<MediaEntry> episodes = getEpisodesPage(season, 5000, 0);
        if (episodes.isEmpty()) {
            return season;
        }
        String cleanPath = getSeasonPath(episodes.get(0));
        if (!TextUtils.isEmpty(cleanPath) && !TextUtils.equals(cleanPath, normalizePath(season.itemPath))) {
            MediaEntry copy = copyWithGroup(season, cleanPath);
            copy.childCount = Math.max(season.childCount, resolveItems(episodes).size());
            if (fallback != null) {
                copy.versionCount = fallback.versionCount;
            }
            return copy;
        }
        season.childCount = Math.max(season.childCount, resolveItems(episodes).size());
        return season;
    }

    /* Künstler-Einträge tragen ihre ID kodiert als -400000000000 - id; sonst wird über den normalisierten Künstlernamen gesucht. */
        public final ArrayList<MediaEntry> getArtistAlbums(MediaEntry entry){
        long artistId = entry==null?0:-400000000000L-entry.rowId;
        Context c=context;
        if(entry==null||artistId<=0){
            String artist=normalizeTitle(entry==null?"":entry.title);
            if(TextUtils.isEmpty(artist)) return new ArrayList<MediaEntry>();
            SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db==null) return new ArrayList<MediaEntry>(); try{
                boolean ha=tableExists(db,null,"music_artists");
                String artistExpr=ha?"COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), '')":"COALESCE(NULLIF(a.artist_name,''), '')";
                return queryAlbums(" WHERE a.library_id=? AND (" + normalizedTitleSql(artistExpr) + "=? OR EXISTS (SELECT 1 FROM music_tracks ft WHERE ft.album_id=a.id AND " + normalizedTitleSql("COALESCE(NULLIF(ft.artist_name,''), '')") + "=? LIMIT 1)) ", new String[]{String.valueOf(entry.libraryId),artist,artist}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
            }finally{db.close();}
        }
        SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db!=null){ try{
            if(tableExists(db,null,"music_album_artists")) return queryAlbums(" WHERE a.library_id=? AND EXISTS (SELECT 1 FROM music_album_artists aa WHERE aa.album_id=a.id AND aa.artist_id=?) ", new String[]{String.valueOf(entry.libraryId),String.valueOf(artistId)}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        }finally{db.close();}}
        return queryAlbums(" WHERE a.library_id=? AND a.artist_id=? ", new String[]{String.valueOf(entry.libraryId),String.valueOf(artistId)}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        }
    /* Eindeutige positive IDs aus der ersten Ergebnisspalte, sofern td_app_media_cards existiert. */
        public final ArrayList<Long> queryItemIds(String sql, String[] args, int limit){ArrayList<Long> ids=new ArrayList<>(); SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(context); if(db==null)return ids; try{
            if(!tableExists(db,null,"td_app_media_cards")) return ids;
            try(Cursor c=db.rawQuery(sql,args)){while(c.moveToNext() && ids.size()<limit){long id=c.getLong(0); if(id>0&&!ids.contains(id))ids.add(id);}}
        }catch(Exception e){Log.w(TAG,"optimized item ids failed",e);}finally{db.close();}
        return ids;}

    /* Zuletzt gehörte Musiktitel; bei zu wenigen Treffern erst aus Wiedergabestatus, dann aus zuletzt geänderten Titeln auffüllen. */
    public final ArrayList<MediaEntry> getRecentlyListenedTracks(){
        int limit=Math.max(1, 18);
        ArrayList<MediaEntry> out=queryMediaItems(" WHERE COALESCE(l.type,'')='music' AND i.type='track' AND (pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1) ", new String[0], limit,0, " ORDER BY COALESCE(pp.updated_at, ws.updated_at, i.updated_at, i.created_at) DESC, i.id DESC ", true);
        if(out.size()<limit){
            LinkedHashMap<Long,MediaEntry> seen=new LinkedHashMap<>(); for(MediaEntry e:out) seen.put(e.rowId,e);
            Context c=context; int extra=Math.max(limit,limit*2); ArrayList<MediaEntry> listened=new ArrayList<>();
            SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db!=null){try{
                if(tableExists(db,null,"music_tracks") && tableExists(db,null,"music_albums")){
                    boolean attached=attachUserStateDb(db);
                    boolean hasWatch=attached && tableExists(db,"user_state","media_watch_state");
                    boolean hasProgress=attached && tableExists(db,"user_state","media_playback_progress");
                    if(hasWatch||hasProgress){
                        String watchJoin=hasWatch?" LEFT JOIN user_state.media_watch_state ws ON ws.item_id=COALESCE(i.id, -t.id) AND COALESCE(ws.profile,'default')='default' ":"";
                        String progressJoin=hasProgress?" LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=COALESCE(i.id, -t.id) AND COALESCE(pp.profile,'default')='default' ":"";
                        String where=hasWatch&&hasProgress?"(pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1)":hasProgress?"pp.item_id IS NOT NULL":"COALESCE(ws.watched,0)=1";
                        String watchedCol=hasWatch?"COALESCE(ws.watched,0)":"0";
                        String positionCol=hasProgress?"COALESCE(pp.position_ms,0)":"0";
                        String durationCol=hasProgress?"COALESCE(pp.duration_ms,0)":"0";
                        String order=hasWatch&&hasProgress?"COALESCE(pp.updated_at, ws.updated_at, i.updated_at, '')":hasProgress?"COALESCE(pp.updated_at, i.updated_at, '')":"COALESCE(ws.updated_at, i.updated_at, '')";
                        String cover = albumCoverSql(db,"p");
                        try(Cursor cur=db.rawQuery("SELECT COALESCE(i.id, -t.id), t.library_id,        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        " + audioQualitySql(db) + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), " + cover + ",        COALESCE(l.name,''), COALESCE(l.type,''),        " + watchedCol + ", " + positionCol + ", " + durationCol + "   FROM music_tracks t   LEFT JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 " + watchJoin + progressJoin + " WHERE " + where + " ORDER BY " + order + " DESC, t.id DESC  LIMIT ?", new String[]{String.valueOf(Math.max(1,extra))})){
                            while(cur.moveToNext()){listened.add(new MediaEntry(cur.getLong(0),cur.getLong(1),"track",cur.getString(2),cur.getString(3),cur.getInt(4),cur.getString(5),cur.getString(6),cur.getString(7),cur.getString(8),cur.getString(9),cur.getString(10),cur.getString(11),cur.getLong(12),"","","","" ,0,0,cur.getDouble(13),cur.getInt(14),cur.getInt(15),cur.getString(16),cur.getString(16),cur.getString(17),cur.getString(18),cur.getInt(19)!=0,cur.getLong(20),cur.getLong(21)));}}
                        fillMusicReferences(db,listened);
                    }
                }
            }catch(Exception e){Log.w(TAG,"recent listened music tracks query failed",e);}finally{db.close();}}
            for(MediaEntry e:listened){ if(!seen.containsKey(e.rowId)) seen.put(e.rowId,e); if(seen.size()>=limit) break;}
            if(seen.size()<limit){
                ArrayList<MediaEntry> fallback=new ArrayList<>();
                SQLiteDatabase fallbackDb=MediaDatabaseUtils.getExistingMediaDb(c); if(fallbackDb!=null){try{
                    if(tableExists(fallbackDb,null,"music_tracks") && tableExists(fallbackDb,null,"music_albums")){
                        String cover = albumCoverSql(fallbackDb,"p");
                        try(Cursor cur=fallbackDb.rawQuery("SELECT COALESCE(i.id, -t.id), t.library_id,        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        " + audioQualitySql(fallbackDb) + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), " + cover + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_tracks t   LEFT JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  ORDER BY COALESCE(NULLIF(i.updated_at,''), NULLIF(t.updated_at,''), NULLIF(a.updated_at,''), i.created_at, '') DESC, t.id DESC  LIMIT ?", new String[]{String.valueOf(Math.max(1,extra))})){
                            while(cur.moveToNext()){fallback.add(new MediaEntry(cur.getLong(0),cur.getLong(1),"track",cur.getString(2),cur.getString(3),cur.getInt(4),cur.getString(5),cur.getString(6),cur.getString(7),cur.getString(8),cur.getString(9),cur.getString(10),cur.getString(11),cur.getLong(12),"","","","" ,0,0,cur.getDouble(13),cur.getInt(14),cur.getInt(15),cur.getString(16),cur.getString(16),cur.getString(17),cur.getString(18),false,0,0));}}
                        fillMusicReferences(fallbackDb,fallback);
                    }
                }catch(Exception e){Log.w(TAG,"recent music fallback query failed",e);}finally{fallbackDb.close();}}
                for(MediaEntry e:fallback){ if(!seen.containsKey(e.rowId)) seen.put(e.rowId,e); if(seen.size()>=limit) break;}
            }
            out=new ArrayList<>(seen.values());
        }
        return out;
        }

    /* Weiterschauen: angefangene Titel und die jeweils nächste ungesehene Folge, ohne Duplikate. */

    public final ArrayList<MediaEntry> getContinueWatching(int limit){String sql=" WHERE (COALESCE(pp.position_ms,0)>5000 AND COALESCE(ws.watched,0)=0) OR i.id IN ( SELECT n.id FROM media_items n " +
        " JOIN (" +
        "   SELECT e.library_id, e.series_key, MAX(COALESCE(e.season_number,0)*1000 + COALESCE(e.episode_number,0)) AS last_ep " +
        "   FROM media_items e JOIN user_state.media_watch_state w ON w.item_id=e.id AND COALESCE(w.profile,'default')='default' AND COALESCE(w.watched,0)=1 " +
        "   WHERE e.type='episode' AND COALESCE(e.series_key,'')!='' " +
        "   GROUP BY e.library_id, e.series_key" +
        " ) seen ON seen.library_id=n.library_id AND seen.series_key=n.series_key " +
        " LEFT JOIN user_state.media_watch_state nw ON nw.item_id=n.id AND COALESCE(nw.profile,'default')='default' " +
        " WHERE n.type='episode' " +
        "   AND (COALESCE(n.season_number,0)*1000 + COALESCE(n.episode_number,0)) > seen.last_ep " +
        "   AND COALESCE(nw.watched,0)=0 " +
        "   AND NOT EXISTS (" +
        "     SELECT 1 FROM media_items e2 " +
        "     LEFT JOIN user_state.media_watch_state w2 ON w2.item_id=e2.id AND COALESCE(w2.profile,'default')='default' " +
        "     WHERE e2.type='episode' AND e2.library_id=n.library_id AND e2.series_key=n.series_key " +
        "       AND COALESCE(w2.watched,0)=0 " +
        "       AND (COALESCE(e2.season_number,0)*1000 + COALESCE(e2.episode_number,0)) > seen.last_ep " +
        "       AND (COALESCE(e2.season_number,0)*1000 + COALESCE(e2.episode_number,0)) < (COALESCE(n.season_number,0)*1000 + COALESCE(n.episode_number,0))" +
        "   )) ";ArrayList<MediaEntry> raw=queryMediaItems(sql,new String[0],limit,0," ORDER BY COALESCE(pp.updated_at, i.updated_at, i.created_at) DESC, i.id DESC ",true);ArrayList<MediaEntry> out=new ArrayList<>();java.util.ArrayList<String> seen=new java.util.ArrayList<>();for(MediaEntry e:raw){MediaEntry t=e;
        /* Nah vor dem Ende einer Folge bereits die nächste Folge anbieten. */if("episode".equals(e.type)&&"episode".equals(e.type)){long dur=e.durationMs;if(dur<=0)dur=e.durationMinutes>0?e.durationMinutes*60000L:(e.durationSeconds>0?(long)(e.durationSeconds*1000.0):0L);long pos=Math.max(0,e.positionMs);if(dur>0&&pos>0&&(pos>=(long)(dur*0.88)||Math.max(0,dur-pos)<=300000L)){MediaEntry n=findNextEpisode(e.rowId);if(n!=null)t=n;}}String k=t.libraryId+"|"+t.type+"|"+t.title.toLowerCase(Locale.ROOT);if(!seen.contains(k)){seen.add(k);out.add(t);}if(out.size()>=limit)break;}return out;}
    /* Staffel einer Folge: über parent_id, dann über series_key und Staffelnummer, zuletzt über die Staffeln der Serie. */
    public final MediaEntry getEpisodeParent(MediaEntry ep){if(ep==null||!"episode".equals(ep.type))return null;ArrayList<MediaEntry> ds=queryMediaItems(" WHERE i.type='season' AND i.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) ", new String[]{String.valueOf(ep.rowId)},1,0," ORDER BY i.id ",true);if(!ds.isEmpty()){MediaEntry s=ds.get(0);return withSeasonCount(s,findSeriesOfSeason(s));}String sk=getSeriesKey(ep.rowId);if(!TextUtils.isEmpty(sk)){ArrayList<MediaEntry> ss=queryMediaItems(" WHERE i.library_id=? AND i.type='season' AND COALESCE(i.series_key,'')=? AND COALESCE(i.season_number,0)=? ", new String[]{String.valueOf(ep.libraryId),sk,String.valueOf(Math.max(0,ep.season))},1,0," ORDER BY COALESCE(i.season_number,0), i.id ",true);if(!ss.isEmpty()){MediaEntry s=ss.get(0);return withSeasonCount(s,findSeriesOfSeason(s));}}ArrayList<MediaEntry> parents=queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND (i.id=(SELECT parent_id FROM media_items WHERE id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) LIMIT 1) OR COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)) ", new String[]{String.valueOf(ep.libraryId),String.valueOf(ep.rowId),String.valueOf(ep.rowId)},1,0," ORDER BY i.id ",true);if(!parents.isEmpty()){ArrayList<MediaEntry> ss=buildSeasons(parents.get(0),new ArrayList<MediaEntry>());for(MediaEntry s:ss)if(Math.max(0,s.season)==Math.max(0,ep.season))return s;}return null;}

    public final ArrayList queryMusicArtists(long libraryFilter, int limit, String letter, int offset) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        String cleanLetter = letter == null ? "" : letter.trim();

        // Prima prova la tabella precalcolata td_app_music_artists.
        ArrayList<String> fastArgs = new ArrayList<>();
        String fastWhere = "";
        if (!TextUtils.isEmpty(cleanLetter)) {
            if ("#".equals(cleanLetter)) fastWhere = " AND (sort_label GLOB '[^A-Za-z]*' OR sort_label='') ";
            else {
                fastWhere = " AND sort_label LIKE ? ";
                fastArgs.add(cleanLetter.substring(0, 1).toUpperCase(Locale.ROOT) + "%");
            }
        }
        ArrayList<MediaEntry> loaded = loadArtists("td_app_music_artists", libraryFilter, fastWhere, fastArgs.toArray(new String[0]), limit, offset);
        if (loaded != null) return loaded;
        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> legacyArgs = new ArrayList<>();
        String rawLetterLike = "";
        String where = "";
        if (!TextUtils.isEmpty(cleanLetter)) {
            if ("#".equals(cleanLetter)) {
                rawLetterLike = " AND (COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), NULLIF(a.artist_name,''), '') GLOB '[^A-Za-z]*' OR COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), NULLIF(a.artist_name,''), '')='') ";
                where = " AND (COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), '') GLOB '[^A-Za-z]*' OR COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), '')='') ";
            } else {
                String prefix = cleanLetter.substring(0, 1).toUpperCase(Locale.ROOT) + "%";
                args.add(prefix);
                legacyArgs.add(prefix);
                rawLetterLike = " AND COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), NULLIF(a.artist_name,''), '') LIKE ? ";
                where = " AND COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), '') LIKE ? ";
            }
        }
        // Poi gli artisti ricavati dagli album; infine la tabella music_artists.
        ArrayList<MediaEntry> fastFallback = queryFastMusicArtists(libraryFilter, limit, offset, rawLetterLike, args.toArray(new String[0]));
        if (!fastFallback.isEmpty()) return fastFallback;
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            if (!tableExists(db, null, "music_artists")) return out;
            boolean hasAlbums = tableExists(db, null, "music_albums");
            boolean hasAlbumArtists = hasAlbums && tableExists(db, null, "music_album_artists") && tableExists(db, null, "music_track_artists");
            String artistKey = "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql("COALESCE(NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')") + ")";
            ArrayList<String> artistImageParts = new ArrayList<>();
            if (hasColumn(db, "music_artists", "picture_url")) artistImageParts.add("NULLIF(ar.picture_url,'')");
            if (hasColumn(db, "music_artists", "image_url")) artistImageParts.add("NULLIF(ar.image_url,'')");
            if (hasColumn(db, "music_artists", "photo_url")) artistImageParts.add("NULLIF(ar.photo_url,'')");
            artistImageParts.add("''");
            String artistImage = artistImageParts.size() == 1 ? artistImageParts.get(0) : "COALESCE(" + TextUtils.join(", ", artistImageParts) + ")";
            // Prima costruisco solo la pagina visibile degli artisti,
            // poi calcolo album/brani per quegli artisti.
            String sql = "WITH artist_page AS (" +
                    "SELECT MIN(ar.id) AS rep_id, ar.library_id AS library_id, " +
                    " COALESCE(NULLIF(MIN(NULLIF(ar.name,'')),''), NULLIF(MIN(NULLIF(ar.sort_name,'')),''), '') AS name, " +
                    " " + artistKey + " AS artist_key, " +
                    " MIN(COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), " + artistKey + ")) AS sort_label, " +
                    " MAX(" + artistImage + ") AS artist_image " +
                    " FROM music_artists ar " +
                    " WHERE ar.library_id=? AND " + artistKey + "!='' " +
                    (hasAlbumArtists ? " AND (EXISTS (SELECT 1 FROM music_album_artists aa WHERE aa.artist_id=ar.id) OR EXISTS (SELECT 1 FROM music_track_artists ta WHERE ta.artist_id=ar.id)) " : "") +
                    where +
                    " GROUP BY ar.library_id, " + artistKey +
                    " ORDER BY sort_label COLLATE NOCASE " +
                    " LIMIT ? OFFSET ?) " +
                    "SELECT ap.rep_id, ap.library_id, ap.name, " +
                    (hasAlbumArtists ? "COALESCE((SELECT COUNT(DISTINCT aa.album_id) FROM music_album_artists aa JOIN music_albums a ON a.id=aa.album_id WHERE a.library_id=ap.library_id AND aa.artist_id=ap.rep_id),0)" : (hasAlbums ? "COALESCE((SELECT COUNT(1) FROM music_albums a WHERE a.library_id=ap.library_id AND a.artist_id=ap.rep_id),0)" : "0")) + ", " +
                    (hasAlbumArtists ? "COALESCE((SELECT COUNT(DISTINCT t.id) FROM music_tracks t JOIN music_track_artists ta ON ta.track_id=t.id AND ta.artist_id=ap.rep_id WHERE t.library_id=ap.library_id),0)" : (hasAlbums ? "COALESCE((SELECT SUM(COALESCE(a.track_count,0)) FROM music_albums a WHERE a.library_id=ap.library_id AND a.artist_id=ap.rep_id),0)" : "0")) + ", " +
                    " COALESCE(NULLIF(ap.artist_image,''), NULLIF(" + (hasAlbums ? (hasAlbumArtists ? ("(SELECT " + albumCoverSql(db, "p") + "    FROM music_album_artists aa    JOIN music_albums a ON a.id=aa.album_id    LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1   WHERE a.library_id=ap.library_id AND aa.artist_id=ap.rep_id   ORDER BY aa.position ASC, COALESCE(a.year,9999) ASC, a.id ASC LIMIT 1)") : ("(SELECT " + albumCoverSql(db, "p") + "    FROM music_albums a    LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1   WHERE a.library_id=ap.library_id AND a.artist_id=ap.rep_id   ORDER BY COALESCE(a.year,9999) ASC, a.id ASC LIMIT 1)")) : "''") + ",''), ''), " +
                    " COALESCE(l.name,''), COALESCE(l.type,'') " +
                    " FROM artist_page ap " +
                    " LEFT JOIN media_libraries l ON l.id=ap.library_id " +
                    " ORDER BY ap.sort_label COLLATE NOCASE ";
            ArrayList<String> pageArgs = new ArrayList<>();
            pageArgs.add(String.valueOf(libraryFilter));
            pageArgs.addAll(legacyArgs);
            pageArgs.add(String.valueOf(Math.max(1, limit)));
            pageArgs.add(String.valueOf(Math.max(0, offset)));
            try (Cursor c = db.rawQuery(sql, pageArgs.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    MediaEntry e = new MediaEntry(-400000000000L - c.getLong(0), c.getLong(1), "artist", c.getString(2), "", 0, "", "", "", "", "", "", "", 0L,
                            c.getInt(3) + " album · " + c.getInt(4) + " brani", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(5), c.getString(5), c.getString(6), c.getString(7), false, 0L, 0L);
                    // childCount holds the album count and secondaryCount the track count.
                    e.childCount = c.getInt(3);
                    e.secondaryCount = c.getInt(4);
                    out.add(e);
                }
            }
        } catch (Exception ex) {
            Log.w("LorvalorMediaRepo", "music artists query failed", ex);
            out = new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList querySeries(int limit, long libraryFilter) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            String seriesKeySql = hasColumn(db, "media_items", "series_key")
                ? "COALESCE(NULLIF(i.series_key,''), lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END)))"
                : "lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END))";
            String sql = "WITH grouped AS ( SELECT MIN(i.id) episode_id, i.library_id, " + seriesKeySql + " series_key, " +
                "        lower(trim(CASE WHEN trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END) GLOB '* ([0-9][0-9][0-9][0-9])' THEN substr(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END),1,length(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END))-7) ELSE trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END) END)) canonical_title, " +
                "        trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END) title, " +
                "        MIN(COALESCE(i.year,0)) year, COUNT(*) episodes, COUNT(DISTINCT COALESCE(i.season_number,0)) seasons " +
                " FROM media_items i WHERE i.library_id=? AND i.type='episode' GROUP BY " + seriesKeySql + " ), " +
                " best AS ( SELECT g.* FROM grouped g WHERE NOT EXISTS ( " +
                "   SELECT 1 FROM grouped b WHERE b.canonical_title=g.canonical_title " +
                "   AND (b.episodes>g.episodes OR (b.episodes=g.episodes AND b.series_key<g.series_key)) )) " +
                "SELECT COALESCE(s.id, b.episode_id), COALESCE(s.title, b.title), COALESCE(s.year, b.year), " +
                "       b.episodes, b.seasons, COALESCE(l.name,''), COALESCE(l.type,''), " +
                "       COALESCE(NULLIF(p.local_path,''), NULLIF(p.url_original,''), NULLIF(p.remote_url,''), ''), " +
                "       COALESCE(NULLIF(bg.local_path,''), NULLIF(bg.url_original,''), NULLIF(bg.remote_url,''), '') " +
                "FROM best b " +
                "LEFT JOIN media_items s ON s.library_id=b.library_id AND s.type='series' AND COALESCE(s.series_key,'')=b.series_key " +
                "LEFT JOIN media_libraries l ON l.id=b.library_id " +
                "LEFT JOIN media_images p ON p.item_id=COALESCE(s.id,b.episode_id) AND p.type='poster' AND COALESCE(p.selected,1)=1 " +
                "LEFT JOIN media_images bg ON bg.item_id=COALESCE(s.id,b.episode_id) AND bg.type='backdrop' AND COALESCE(bg.selected,1)=1 " +
                "ORDER BY COALESCE(s.title,b.title) COLLATE NOCASE LIMIT ?";
            try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(libraryFilter), String.valueOf(limit)})) {
                while (c.moveToNext()) {
                    MediaEntry e = new MediaEntry(c.getLong(0), libraryFilter, "series", c.getString(1), "", c.getInt(2), "", "", "", "", "", "", "", 0L,
                        c.getInt(3) + " episodi", "", "", "", 0D, 0, 0D, 0, 0,
                        c.getString(7), c.getString(8), c.getString(5), c.getString(6), false, 0L, 0L);
                    // childCount holds the episode count and secondaryCount the distinct season count. A
                    // missing season number counts as season 0.
                    e.childCount = c.getInt(3);
                    e.secondaryCount = c.getInt(4);
                    out.add(e);
                }
            }
        } catch (Exception ignored) {
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList queryFastMusicArtists(long libraryFilter, int limit, int offset, String extraWhere, String[] args) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            if (!tableExists(db, null, "music_albums")) return out;
            boolean hasArtists = tableExists(db, null, "music_artists");
            String join = hasArtists ? "LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            String raw = hasArtists ? "COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            String sort = hasArtists ? "COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), NULLIF(a.artist_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            String key = hasArtists ? "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql(raw) + ")" : normalizedTitleSql(raw);
            String sql = "WITH artist_page AS (" +
                    "SELECT " + (hasArtists ? "MIN(COALESCE(ar.id, a.artist_id, 0))" : "MIN(COALESCE(a.artist_id, 0))") + " AS rep_id, " +
                    " a.library_id AS library_id, " +
                    " " + key + " AS artist_key, " +
                    " MIN(" + raw + ") AS name, " +
                    " MIN(" + sort + ") AS sort_label, " +
                    " COUNT(DISTINCT a.id) AS album_count, " +
                    " SUM(COALESCE(a.track_count,0)) AS track_count, " +
                    " MAX(" + albumCoverSql(db, "p") + ") AS image_url " +
                    " FROM music_albums a " + join +
                    " LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 " +
                    " WHERE a.library_id=? AND " + key + "!='' " + extraWhere +
                    " GROUP BY a.library_id, " + key +
                    " ORDER BY sort_label COLLATE NOCASE " +
                    " LIMIT ? OFFSET ?) " +
                    "SELECT ap.rep_id, ap.library_id, ap.artist_key, ap.name, ap.album_count, ap.track_count, " +
                    " COALESCE(ap.image_url,''), COALESCE(l.name,''), COALESCE(l.type,'') " +
                    " FROM artist_page ap " +
                    " LEFT JOIN media_libraries l ON l.id=ap.library_id " +
                    " ORDER BY ap.sort_label COLLATE NOCASE ";
            ArrayList<String> realArgs = new ArrayList<>();
            realArgs.add(String.valueOf(libraryFilter));
            if (args != null) Collections.addAll(realArgs, args);
            realArgs.add(String.valueOf(Math.max(1, limit)));
            realArgs.add(String.valueOf(Math.max(0, offset)));
            try (Cursor c = db.rawQuery(sql, realArgs.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    String artistKey = c.getString(2);
                    long repId = c.getLong(0);
                    // Senza id artista si usa un id derivato dalla chiave normalizzata.
                    if (repId <= 0) repId = hashKey(artistKey);
                    MediaEntry e = new MediaEntry(-400000000000L - repId, c.getLong(1), "artist", c.getString(3), "", 0, "", "", "", "", "", "", "", 0L,
                            c.getInt(4) + " album · " + c.getInt(5) + " brani", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(6), c.getString(6), c.getString(7), c.getString(8), false, 0L, 0L);
                    e.childCount = c.getInt(4);
                    e.secondaryCount = c.getInt(5);
                    out.add(e);
                }
            }
        } catch (Exception ex) {
            Log.w("LorvalorMediaRepo", "fast music artists query failed", ex);
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList querySeriesByTitle(long libraryFilter, int limit, String like, int offset) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            boolean hasSeriesKey = hasColumn(db, "media_items", "series_key");
            String seriesKey = hasSeriesKey
                    ? "COALESCE(NULLIF(i.series_key,''), lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END)))"
                    : "lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END))";
            String matchSeriesKey = hasSeriesKey
                    ? "COALESCE(NULLIF(si.series_key,''), lower(trim(CASE WHEN instr(COALESCE(si.sort_title,''),' S')>0 THEN substr(si.sort_title,1,instr(si.sort_title,' S')-1) ELSE COALESCE(si.title,si.file_name,'') END)))=g.series_key"
                    : "lower(trim(CASE WHEN instr(COALESCE(si.sort_title,''),' S')>0 THEN substr(si.sort_title,1,instr(si.sort_title,' S')-1) ELSE COALESCE(si.title,si.file_name,'') END))=g.series_key";
            String sql = "WITH grouped AS ( SELECT MIN(i.id) id, i.library_id, " + seriesKey + " series_key, " +
                "        trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END) title, MIN(COALESCE(i.year,0)) year, COUNT(*) episodes, COUNT(DISTINCT COALESCE(i.season_number,0)) seasons " +
                " FROM media_items i JOIN media_libraries l ON l.id=i.library_id " +
                " WHERE COALESCE(l.type,'')='series' AND i.type='episode' " + (libraryFilter > 0 ? " AND i.library_id=? " : "") +
                " GROUP BY i.library_id, " + seriesKey + ") " +
                "SELECT g.id, g.library_id, g.title, g.year, g.episodes, g.seasons, COALESCE(l.name,''), COALESCE(l.type,'')," +
                " COALESCE((SELECT COALESCE(NULLIF(sp.local_path,''), NULLIF(sp.url_original,''), NULLIF(sp.remote_url,''), '') FROM media_images sp JOIN media_items si ON si.id=sp.item_id " +
                "           WHERE si.library_id=g.library_id AND " + matchSeriesKey + " AND sp.type='poster' AND COALESCE(sp.selected,1)=1 ORDER BY sp.id LIMIT 1), '')," +
                " COALESCE((SELECT COALESCE(NULLIF(sb.local_path,''), NULLIF(sb.url_original,''), NULLIF(sb.remote_url,''), '') FROM media_images sb JOIN media_items si ON si.id=sb.item_id " +
                "           WHERE si.library_id=g.library_id AND " + matchSeriesKey + " AND sb.type='backdrop' AND COALESCE(sb.selected,1)=1 ORDER BY sb.id LIMIT 1), '')" +
                " FROM grouped g LEFT JOIN media_libraries l ON l.id=g.library_id" +
                " WHERE g.title LIKE ?" +
                " ORDER BY g.title COLLATE NOCASE LIMIT ? OFFSET ?";
            ArrayList<String> args = new ArrayList<>();
            if (libraryFilter > 0) args.add(String.valueOf(libraryFilter));
            args.add(like); args.add(String.valueOf(limit)); args.add(String.valueOf(offset));
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    MediaEntry e = new MediaEntry(c.getLong(0), c.getLong(1), "series", c.getString(2), "", c.getInt(3), "", "", "", "", "", "", "", 0L,
                            c.getInt(4) + " episodi", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(8), c.getString(9), c.getString(6), c.getString(7), false, 0L, 0L);
                    // childCount holds the episode count and secondaryCount the season count.
                    e.childCount = c.getInt(4);
                    e.secondaryCount = c.getInt(5);
                    out.add(e);
                }
            }
        } catch (Exception ignored) {
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    public final List<MediaEntry> searchVideos(long libraryId, String queryRaw) {
        String query = queryRaw == null ? "" : queryRaw.trim();
        ArrayList<MediaEntry> out = new ArrayList<>();
        if (libraryId<=0 || query.length()<2) return out;
        if ("music".equals(getLibraryType(libraryId))) return out;
        String needle = Strings.TextFormat.surround("%", query, "%");
        if ("series".equals(getLibraryType(libraryId))) {
            out.addAll(queryItemSummaries(" WHERE i.library_id=? AND i.type='series' AND (COALESCE(i.title,'') LIKE ? OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.path,'') LIKE ?) ", new String[]{String.valueOf(libraryId), needle, needle, needle}, 500, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
            return distinctLimit(resolveItems(out), 500);
        }
        out.addAll(queryItemSummaries(" WHERE i.library_id=? AND i.type='movie' AND (COALESCE(i.title,'') LIKE ? OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.file_name,'') LIKE ? OR COALESCE(i.path,'') LIKE ?) ", new String[]{String.valueOf(libraryId), needle, needle, needle, needle}, 500, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
        return limitList(resolveItems(out), 500);
    }
    public final int countLibraryItems(long libraryId, String tabRaw) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return 0;
        try {
            String type = getLibraryType(db, libraryId);
            String tab = tabRaw == null ? "" : tabRaw.trim();
            boolean hasGenre = !TextUtils.isEmpty(tab);
            String metaJoin = hasGenre ? " LEFT JOIN media_metadata m ON m.item_id=media_items.id " : "";
            String genreWhere = hasGenre ? " AND COALESCE(m.genres_json,'') LIKE ? " : "";
            if ("series".equals(type)) {
                int count = queryInt(db,
                        "SELECT COUNT(*) FROM media_items " + metaJoin + " WHERE library_id=? AND type='series' " + genreWhere,
                        hasGenre ? new String[]{String.valueOf(libraryId), "%"+tab+"%"} : new String[]{String.valueOf(libraryId)});
                if (count > 0 || !hasColumn(db, "media_items", "series_key")) return count;
                return queryInt(db,
                        "SELECT COUNT(*) FROM (SELECT COALESCE(NULLIF(series_key,''), lower(trim(COALESCE(sort_title,title,file_name,'')))) k FROM media_items " + metaJoin + " WHERE library_id=? AND type='episode' " + genreWhere + " GROUP BY k)",
                        hasGenre ? new String[]{String.valueOf(libraryId), "%"+tab+"%"} : new String[]{String.valueOf(libraryId)});
            }
            if ("music".equals(type) && tableExists(db, null, "music_albums")) {
                return queryInt(db, "SELECT COUNT(*) FROM music_albums WHERE library_id=?", new String[]{String.valueOf(libraryId)});
            }
            String movieGroupExpr = "lower(COALESCE(NULLIF(title,''), file_name, ''))";
            return queryInt(db,
                    "SELECT COUNT(*) FROM (SELECT " + movieGroupExpr + " title_key, COALESCE(year,0) year_key FROM media_items " + metaJoin + " WHERE library_id=? AND type NOT IN ('series','season') " + genreWhere + "GROUP BY title_key, year_key)",
                    hasGenre ? new String[]{String.valueOf(libraryId), "%"+tab+"%"} : new String[]{String.valueOf(libraryId)});
        } catch (Exception e) { return 0; } finally { db.close(); }
    }
    public final ArrayList<StringQuad> loadCredits(int limit, long itemId) {
        ArrayList<StringQuad> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            if (!tableExists(db, null, "media_item_people") || !tableExists(db, null, "media_people")) return out;
            String sql = "SELECT COALESCE(p.name,''), COALESCE(ip.role_type,''), COALESCE(ip.role_name,''), COALESCE(p.profile_path,'') "
                    + "FROM media_item_people ip JOIN media_people p ON p.id=ip.person_id WHERE ip.item_id=? "
                    + "ORDER BY CASE WHEN LOWER(COALESCE(ip.role_type,''))='actor' THEN 0 WHEN LOWER(COALESCE(ip.role_type,'')) IN ('director','creator') THEN 1 ELSE 2 END, COALESCE(ip.sort_order,9999), p.name COLLATE NOCASE LIMIT ?";
            try (Cursor c=db.rawQuery(sql,new String[]{String.valueOf(itemId),String.valueOf(Math.max(1,limit))})) { while(c.moveToNext()) out.add(new StringQuad(c.getString(0),c.getString(1),c.getString(2),c.getString(3))); }
        } catch (Exception ignored) { return new ArrayList<>(); }
        finally { db.close(); }
        return out;
    }
    public final ArrayList<MediaEntry> searchLibrary(int limit, long libraryId, String queryRaw) {
        String query = queryRaw == null ? "" : queryRaw.trim().toLowerCase(Locale.ROOT);
        ArrayList<MediaEntry> out = new ArrayList<>();
        if (libraryId<=0 || query.length()<2) return out;
        for (MediaEntry e : (ArrayList<MediaEntry>) queryMusicArtists(libraryId, Math.max(200,limit), "", 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        for (MediaEntry e : (ArrayList<MediaEntry>) getYears(libraryId, 5000, 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        for (MediaEntry e : (ArrayList<MediaEntry>) getGenres(libraryId, Math.max(200,limit), 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        String like = Strings.TextFormat.appendWrapped(new StringBuilder("%"), queryRaw == null ? "" : queryRaw.trim(), "%");
        int remaining = limit - out.size();
        if (remaining > 0) out.addAll(getAlbums(like, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title, a.title) COLLATE NOCASE ", remaining, 0, libraryId));
        remaining = limit - out.size();
        if (remaining > 0) {
            // Fill the rest with matching music tracks
            ArrayList<MediaEntry> tracks = new ArrayList<>();
            String trackQuery = queryRaw == null ? "" : queryRaw.trim();
            if (libraryId > 0 && trackQuery.length() >= 2 && remaining > 0) {
                SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
                if (db != null) {
                    try {
                        if (tableExists(db, null, "music_albums") && tableExists(db, null, "music_tracks")) {
                            String trackLike = "%" + trackQuery + "%";
                            String posterExpr = albumCoverSql(db, "p");
                            String sql = "SELECT COALESCE(i.id, -t.id), t.library_id, 'track',        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''),        COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), ''),        COALESCE(t.year, a.year, 0), COALESCE(i.path, t.path, ''),        COALESCE(i.file_name, t.file_name, ''),        "
                                    + audioQualitySql(db)
                                    + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), "
                                    + posterExpr
                                    + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_tracks t   JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  WHERE t.library_id=? AND (       COALESCE(t.title,'') LIKE ? OR COALESCE(t.artist_name,'') LIKE ?        OR COALESCE(a.title,'') LIKE ? OR COALESCE(a.artist_name,'') LIKE ?        OR COALESCE(i.file_name,'') LIKE ?)  ORDER BY COALESCE(a.sort_title,a.title) COLLATE NOCASE,           COALESCE(t.disc_number,1), COALESCE(t.track_number,0), COALESCE(t.normalized_title,t.title) COLLATE NOCASE  LIMIT ?";
                            String[] args = new String[]{String.valueOf(libraryId), trackLike, trackLike, trackLike, trackLike, trackLike, String.valueOf(Math.max(1, remaining))};
                            try (Cursor c = db.rawQuery(sql, args)) {
                                while (c.moveToNext()) {
                                    MediaEntry track = new MediaEntry(c.getLong(0), c.getLong(1), "track", c.getString(3), c.getString(4), c.getInt(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getLong(13), "", "", "", "", 0.0, 0, c.getDouble(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(17), c.getString(18), c.getString(19), false, 0L, 0L);
                                    // Tracks split across several messages carry their parts
                                    if (!TextUtils.isEmpty(track.multipartToken)) track.parts.addAll(loadItemParts(db, track.rowId));
                                    tracks.add(track);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("LorvalorMediaRepo", "music track search failed", e);
                        tracks = new ArrayList<>();
                    } finally { db.close(); }
                }
            }
            out.addAll(tracks);
        }
        return out;
    }
    public final int countAlbumsByGenre(long libraryId, String tabRaw, String queryRaw) {
        String tab = tabRaw == null ? "" : tabRaw.trim();
        if (libraryId <= 0 || TextUtils.isEmpty(tab)) return 0;
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return 0;
        try {
            if (tableExists(db, null, "td_app_music_genre_albums")) {
                String gk = normalizeTitle(tab);
                ArrayList<String> args = new ArrayList<>();
                args.add(String.valueOf(libraryId));
                args.add(gk);
                StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT a.id) FROM music_albums a JOIN td_app_music_genre_albums ga ON ga.library_id=a.library_id AND ga.album_id=a.id WHERE a.library_id=? AND ga.genre_key=? ");
                String q = queryRaw == null ? "" : queryRaw.trim();
                if (!TextUtils.isEmpty(q)) {
                    sql.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
                    args.add(q.substring(0,1) + "%");
                }
                return queryInt(db, sql.toString(), args.toArray(new String[0]));
            }
            OptionSet b = buildAlbumQuery(db, tab, queryRaw, libraryId);
            return queryInt(db, "SELECT COUNT(DISTINCT a.id) FROM music_albums a LEFT JOIN media_metadata m ON m.item_id=a.item_id ".concat(b.label), b.values);
        } finally { db.close(); }
    }
    public final ArrayList<MediaEntry> loadArtists(String idTable, long libraryId, String where, String[] values, int limit, int offset) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return null;
        try {
            if (!tableExists(db, null, idTable)) return null;
            ArrayList<String> countArgs = new ArrayList<>(); countArgs.add(String.valueOf(libraryId)); if (values != null) Collections.addAll(countArgs, values);
            if (queryInt(db, "SELECT COUNT(*) FROM " + idTable + " WHERE library_id=? " + where, countArgs.toArray(new String[0])) <= 0) return null;
            ArrayList<String> args = new ArrayList<>(countArgs); args.add(String.valueOf(Math.max(1, limit))); args.add(String.valueOf(Math.max(0, offset)));
            ArrayList<MediaEntry> out = new ArrayList<>();
            String sql = "SELECT artist_key, COALESCE(artist_id,0), COALESCE(name,''), COALESCE(album_count,0), COALESCE(track_count,0), COALESCE(image_url,''), COALESCE(library_name,''), COALESCE(library_type,'') FROM " + idTable + " WHERE library_id=? " + where + "ORDER BY sort_label COLLATE NOCASE LIMIT ? OFFSET ?";
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    String artistKey = c.getString(0);
                    long artistId = c.getLong(1);
                    if (artistId <= 0L) artistId = hashKey(artistKey);
                    // Artists get synthetic negative ids so they never collide with item ids
                    MediaEntry artist = new MediaEntry(-400000000000L - artistId, libraryId, "artist", c.getString(2), "", 0, "", "", "", "", "", "", "", 0L, c.getInt(3)+" album \u00b7 "+c.getInt(4)+" brani", "", "", "", 0.0, 0, 0.0, 0, 0, c.getString(5), c.getString(5), c.getString(6), c.getString(7), false, 0L, 0L);
                    // The album and track counts are kept in childCount and secondaryCount.
                    artist.childCount = c.getInt(3); artist.secondaryCount = c.getInt(4); out.add(artist);
                }
            }
            return out;
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "precomputed music artists query failed", e);
            return null;
        } finally { db.close(); }
    }
}
