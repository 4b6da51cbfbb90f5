package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class LibraryRepository {

    private static final String TAG = "LorvalorMediaRepo";
    /**
     * Leading zeros are dropped from the captured number: "Stagione 02" captures "2", and
     * "Season3" matches as well.
     */
    public static final Pattern SEASON_NUMBER_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    /**
     * Needs a word boundary after the digits, so "S03" gives 3 but "S01E02" does not match.
     */
    public static final Pattern COMPACT_SEASON_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");
    public final HashMap cache = new HashMap<>();
    public final Context context;

    public static void fillMusicReferences(SQLiteDatabase db, ArrayList<MediaEntry> entries) {
        if (entries.isEmpty()) return;

        LinkedHashMap<Long, MediaEntry> byId = new LinkedHashMap<>();
        for (MediaEntry entry : entries) {
            // Only entries with a positive id, a mime type and no parts yet are filled; entries
            // that already hold parts are left as they are.
            if (entry == null || entry.id <= 0L || TextUtils.isEmpty(entry.mimeType) || !entry.parts.isEmpty()) continue;
            byId.put(entry.id, entry);
        }
        if (byId.isEmpty()) return;

        if (tableExists(db, null, "media_item_parts")) {
            boolean hasMtproto = hasColumn(db, "media_item_parts", "mtproto_document_id");
            boolean hasMsgCols = hasMtproto
                    && hasColumn(db, "media_item_parts", "mtproto_origin_peer_id")
                    && hasColumn(db, "media_item_parts", "mtproto_origin_message_id")
                    && hasColumn(db, "media_item_parts", "mtproto_file_reference_updated_at");
            ArrayList<Long> ids = new ArrayList<>(byId.keySet());
            // Ids are bound in batches of 400 to stay well under SQLite's limit on host parameters
            // per statement; 1,000 ids run as 400, 400 and 200.
            for (int from = 0; from < ids.size(); from += 400) {
                int to = Math.min(ids.size(), from + 400);
                String placeholders = placeholders(to - from);
                String[] args = new String[Math.max(0, to - from)];
                for (int i = from; i < to; i++) args[i - from] = String.valueOf(ids.get(i));
                // Always yields 15 columns whatever the schema, so readFileRef's fixed indexes
                // hold; absent mtproto columns become '' or 0, and origin peer and message fall
                // back to channel_id and message_id.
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

        // Only entries still without parts after media_item_parts are looked up in media_items.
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
                        // Unlike the media_item_parts pass, rows here are kept only when the
                        // reference is valid.
                        if (ref.isValid()) target.parts.add(ref);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "music bulk media_items refs failed", e);
            }
        }
    }

    public static long sortKeyOf(MediaEntry item) {
        // Null gives 0; otherwise a larger id gives a smaller key, so ascending keys list newer
        // ids first. Id 7 gives -500000000007.
        return item == null ? 0L : (-500_000_000_000L - item.id);
    }

    public static TimeRange selectBestCandidate(SQLiteDatabase database, ArrayList<ChatTarget2> refs) {
        if (refs == null || refs.isEmpty()) return TimeRange.EMPTY;
        LinkedHashMap<String, TimeRange> computed = new LinkedHashMap<>();
        ArrayList<String> seenKeys = new ArrayList<>();

        for (ChatTarget2 ref : refs) {
            if (ref == null || TextUtils.isEmpty(ref.channelId)) continue;
            String channelId = ref.channelId.trim();
            // Channels are deduplicated after trimming, so each is counted once in each mode.
            if (seenKeys.contains(channelId)) continue;
            seenKeys.add(channelId);
            countLibrariesByChannel(database, computed, channelId, true);
            countLibrariesByChannel(database, computed, channelId, false);
        }

        TimeRange bestLive = TimeRange.EMPTY;
        TimeRange bestSaved = TimeRange.EMPTY;

        // Higher count wins; on a tie the larger id wins.
        for (TimeRange current : computed.values()) {
            if (current == null || current.max <= 0L) continue;
            // Higher count wins; on a tie the larger max wins.
            if (bestLive.max <= 0L || current.count > bestLive.count
                    || (current.count == bestLive.count && current.max > bestLive.max)) {
                bestLive = current;
            }

            // bestSaved considers only candidates whose max has a non-empty responsible bot.
            String responsibleBot = getLibraryResponsibleBot(database, current.max);
            if (TextUtils.isEmpty(responsibleBot)) continue;
            if (bestSaved.max <= 0L || current.count > bestSaved.count
                    || (current.count == bestSaved.count && current.max > bestSaved.max)) {
                bestSaved = current;
            }
        }

        // A candidate with a responsible bot is preferred over the overall best; EMPTY when no
        // candidate has a positive max.
        return bestSaved.max > 0L ? bestSaved : bestLive;
    }

    public static TimeRange selectBestMatch(SQLiteDatabase database, ArrayList<ChatTarget2> refs) {
        LinkedHashMap<String, TimeRange> computed = new LinkedHashMap<>();
        int requestedRefs = 0;
        for (ChatTarget2 ref : refs) {
            if (ref == null || TextUtils.isEmpty(ref.channelId) || TextUtils.isEmpty(ref.messageId)) continue;
            requestedRefs++;
            countItemsByMessage(database, computed, ref, true);
            countItemsByMessage(database, computed, ref, false);
        }

        TimeRange best = TimeRange.EMPTY;
        for (TimeRange current : computed.values()) {
            if (current == null || current.min <= 0L) continue;
            // Higher count wins; on a tie the larger min wins.
            if (best.min <= 0L || current.count > best.count
                    || (current.count == best.count && current.min > best.min)) {
                best = current;
            }
        }
        if (best.min > 0L && (requestedRefs <= 1 || best.count >= requestedRefs)) {
            return best;
        }
        // EMPTY only when no candidate had a positive min.
        if (best.min <= 0L) {
            return TimeRange.EMPTY;
        }
        return best;
    }

    public static String buildFileLink(long libraryId, ArrayList<ChatTarget2> refs) {
        // A non-positive library id, no refs or no ref with both channel and message id gives "".
        if (libraryId <= 0 || refs == null || refs.isEmpty()) return "";
        ArrayList<ChatTarget2> valid = new ArrayList<>();
        for (ChatTarget2 ref : refs) {
            if (ref != null && !TextUtils.isEmpty(ref.channelId) && !TextUtils.isEmpty(ref.messageId)) valid.add(ref);
        }
        if (valid.isEmpty()) return "";
        if (valid.size() == 1) {
            ChatTarget2 ref = valid.get(0);
            return Strings.TextFormat.builderWithLong(libraryId, "/file tdref:", ":").append(ref.channelId).append(":").append(ref.messageId).toString();
        }
        ArrayList<String> tokens = new ArrayList<>();
        // Tokens keep input order and are joined with commas, e.g. "-1001:5,-1001:6".
        for (ChatTarget2 ref : valid) tokens.add(ref.channelId + ":" + ref.messageId);
        return Strings.TextFormat.builderWithLong(libraryId, "/file tdmulti:", ":").append(TextUtils.join(",", tokens)).toString();
    }

    public static ArrayList<String> collectKeys(MediaEntry item) {
        ArrayList<String> out = new ArrayList<>();
        if (item == null) return out;
        addNormalizedName(item.title, out);
        addNormalizedName(item.originalTitle, out);
        addNormalizedName(item.sourceName, out);
        addNormalizedName(fileNameOf(item.sourceName), out);
        addNormalizedName(item.groupKey, out);
        addNormalizedName(fileNameOf(item.groupKey), out);
        return out;
    }

    public static MediaEntry buildSeason(MediaEntry show, MediaEntry season, MediaEntry first, int seasonNumber, String groupKey, int reviewCount) {
        // When season is null, first supplies the id and images, so first must be non-null then;
        // show must always be non-null.
        MediaEntry ref = season != null ? season : first;
        // Without a season title, a season number of 0 or less is named "Speciali".
        String seasonName = season != null && !TextUtils.isEmpty(season.title) ? season.title : (seasonNumber <= 0 ? "Speciali" : Strings.TextFormat.concatInt(seasonNumber, "Stagione "));
        String poster = !TextUtils.isEmpty(ref.posterUrl) ? ref.posterUrl : show.posterUrl;
        String thumb = !TextUtils.isEmpty(ref.thumbUrl) ? ref.thumbUrl : show.thumbUrl;
        MediaEntry e = new MediaEntry(season != null ? season.id : first.id, show.libraryId, "season", seasonName, season != null ? season.originalTitle : "", season != null ? season.year : show.year,
                groupKey, seasonName,
                "", "", "", "", "", 0L, season != null ? season.overview : "", season != null ? season.genres : show.genres,
                season != null ? season.airDate : "", season != null ? season.status : show.status,
                season != null ? season.rating : show.rating, season != null ? season.voteCount : 0, 0.0,
                seasonNumber, 0, poster, thumb, show.tmdbId, show.imdbId, false, 0L, 0L);
        // Negative review counts are stored as 0.
        e.reviewCount = Math.max(0, reviewCount);
        return e;
    }

    public static MediaEntry copyWithGroup(MediaEntry item, String groupKey) {
        MediaEntry out = new MediaEntry(item.id, item.libraryId, item.type, item.title, item.originalTitle, item.year, groupKey, item.sourceName,
                item.fileChannelId, item.fileMessageId, item.fileId, item.fileName, item.mimeType, item.size,
                item.overview, item.genres, item.airDate, item.status, item.rating, item.voteCount, item.popularity,
                item.seasonNumber, item.episodeNumber, item.posterUrl, item.thumbUrl, item.collectionName, item.tmdbId, item.imdbId,
                item.favorite, item.watched, item.addedAt, item.updatedAt);
        out.sortIndex = item.sortIndex; out.reviewCount = item.reviewCount;
        // The new entry gets its own parts list, but the part objects are shared with item.
        out.watchState = item.watchState; out.parts.addAll(item.parts);
        return out;
    }

    /**
     * Variants begin with the trimmed input. "-1001234567" adds "1234567" and "1001234567";
     * "1001234567" adds "-1001234567" and "1234567"; a bare id of six or more digits adds "-100"
     * and "100" forms. Shorter or non-numeric ids yield only themselves, and null or blank yields
     * an empty array.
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

    public static String buildMatchKey(MediaEntry item) {
        if (item == null) return "";
        String label = !TextUtils.isEmpty(item.originalTitle) ? item.originalTitle : (!TextUtils.isEmpty(item.title) ? item.title : item.sourceName);
        // Release tags and bracketed years are removed as whole words before normalizing: "Dune
        // (2021) 2160p HDR" leaves "dune".
        String normalized = normalizeTitle2(label == null ? "" : label.replaceAll("(?i)\\b(2160p|1080p|720p|4k|uhd|hdr|dv|remux|bluray|bdrip|webrip|web-dl|x264|x265|h264|h265|hevc|dts|aac|ita|eng|multi)\\b", " ").replaceAll("\\((?:19|20)\\d{2}\\)", " "));
        // With nothing left after normalizing, the id is used so untitled items never share a key.
        if (TextUtils.isEmpty(normalized)) return Strings.TextFormat.builderOf(item.type, "|").append(item.id).toString();
        return Strings.TextFormat.builderOf(item.type, "|").append(item.year > 0 ? item.year : 0).append("|").append(normalized).toString();
    }

    public static String imageKey(MediaEntry item) {
        if (item == null) return "";
        String value = !TextUtils.isEmpty(item.thumbUrl) ? item.thumbUrl : item.posterUrl;
        if (TextUtils.isEmpty(value)) return "";
        // Drops the size segment after "/t/p/" and any query string, so ".../t/p/w500/a.jpg?x=1"
        // and ".../t/p/original/a.jpg" both give ".../t/p/a.jpg".
        return value.toLowerCase(Locale.ROOT).replaceAll("/t/p/[^/]+/", "/t/p/").replaceAll("\\?.*$", "").trim();
    }

    public static String normalizeTitle2(String value) {
        if (value == null) value = "";
        // Decomposing and stripping marks turns "Amélie" into "amelie"; letters outside a to z are
        // then removed, so a title written only in another script normalizes to "".
        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        value = value.replaceAll("\\p{M}+", "");
        value = value.toLowerCase(Locale.ROOT);
        value = value.replaceAll("[^a-z0-9]+", " ");
        return value.trim();
    }

    public static String combineTitle(String show, String episode) {
        String showName = normalizePath(show);
        // Returns the show name alone when either part is empty.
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

    /**
     * Column order is a contract with both queries in fillMusicReferences: index 0 is the owning
     * item id and is skipped, 1 to 14 map in order to the constructor, with 10 read as an int and
     * 14 as a long.
     */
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
        // The table name is concatenated rather than bound, so only fixed table names are passed
        // here.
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
    public static String coalescedColumn(SQLiteDatabase db, String column) {
        if (!hasColumn(db, "td_app_detail_payload", column)) return "''";
        return Strings.TextFormat.concat("COALESCE(", column, ",'')");
    }

    public static int queryInt(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // No row gives 0; query errors propagate, unlike hasColumn.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
