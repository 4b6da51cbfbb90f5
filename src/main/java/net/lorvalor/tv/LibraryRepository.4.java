package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class LibraryRepository {
    /**
     * Matches a case-insensitive "s" plus 1–3 digits as a whole token. Leading zeros sit outside
     * the group, so "S01" captures "1" and "s007" captures "7".
     */
    public static final Pattern seasonCodePattern = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");
    public final Context context;
    public final HashMap cache = new HashMap();

    /* Loads the file parts of an item; falls back to the single file stored on the item itself. */
    public static ArrayList loadItemParts(SQLiteDatabase database, long itemId) {
        ArrayList list = new ArrayList<>();
        // If media_item_parts is missing, the query below throws and the catch leaves the list
        // empty, which sends control to the single-file fallback.
        boolean partsHaveMtproto = tableExists(database, null, "media_item_parts")
                && hasColumn(database, "media_item_parts", "mtproto_document_id");
        boolean partsHaveOrigin = partsHaveMtproto && hasColumn(database, "media_item_parts", "mtproto_origin_peer_id")
                && hasColumn(database, "media_item_parts", "mtproto_origin_message_id")
                && hasColumn(database, "media_item_parts", "mtproto_file_reference_updated_at");
        try {
            // Every branch selects the same fourteen columns in the same order, padding absent
            // mtproto fields with '' or 0, so the cursor indices read below stay valid on older
            // schemas. Without origin columns, the origin falls back to channel_id and message_id
            // with an update time of 0.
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
                    list.add(new MediaPart(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getString(7),
                            cursor.getString(8), cursor.getInt(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getLong(13)));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Drop rows read before the failure so a partial part list is never returned; the
            // fallback then supplies at most one file.
            list.clear();
        }
        // Rows from media_item_parts are returned without an isValid check; only the fallback row
        // is filtered.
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
                    MediaPart part = new MediaPart(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8), cursor.getInt(9), cursor.getString(10),
                            cursor.getString(11), cursor.getString(12), cursor.getLong(13));
                    if (part.isValid()) {
                        list.add(part);
                    }
                }
            } finally {
                cursor.close();
            }
            // Empty when the item row is missing or its file fails isValid.
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public final ArrayList randomTracks(MediaEntry h, int i) {
        ArrayList list = new ArrayList<>();
        long l;
        if (h == null) {
            l = 0L;
        } else {
            // artist entries carry an encoded negative id
            l = -400000000000L - h.id;
        }
        if (h == null) {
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
            // The track-artist link is used only when both link tables exist; otherwise the
            // album's own artist_id is compared.
            int i1 = tableExists(database, null, "music_album_artists") && tableExists(database, null, "music_track_artists") ? 1 : 0;
            String s = z ? "  LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            ArrayList list1 = new ArrayList();
            list1.add(String.valueOf(h.libraryId));
            String s1;
            // l is positive only when h.id is below -400000000000; for example, id -400000000042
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
                String s2 = LibraryRepository.normalizeTitle(h.title);
                if (TextUtils.isEmpty(s2)) {
                    return list;
                }
                // Name matching compares normalized text, preferring the track artist, then the
                // album artist, then the joined artist row when that table exists.
                s1 = normalizedTitleSql(z
                        ? "COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), NULLIF(ar.name,''), '')"
                        : "COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), '')") + "=?";
                list1.add(s2);
            }
            String s2 = albumCoverSql(database, "p");
            // Placeholder order is library id, then the artist id or normalized name, then the
            // limit; list1 is built in that order. Tracks with no media item get -t.id as their
            // id. The multi-part id is file_message_id without its "tdmulti:" prefix: substr from
            // position 9 skips those 8 characters.
            String s3 = "SELECT COALESCE(i.id, -t.id), t.library_id, COALESCE(i.type,'track'),        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        "
                    + audioQualitySql(database)
                    + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), "
                    + s2
                    + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_albums a   JOIN music_tracks t ON t.album_id=a.id "
                    + s
                    + "  LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  WHERE a.library_id=? AND "
                    + s1 + "  ORDER BY RANDOM() LIMIT ?";
            // A limit of zero or less still asks for one row.
            list1.add(String.valueOf(Math.max(1, i)));
            Cursor cursor = database.rawQuery(s3, (String[]) list1.toArray(new String[0]));
            try {
                while (cursor.moveToNext()) {
                    MediaEntry h1 = new MediaEntry(cursor.getLong(0), cursor.getLong(1), "track", cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getLong(13), "", "", "", "", 0.0, 0, cursor.getDouble(14), cursor.getInt(15), cursor.getInt(16), cursor.getString(17), cursor.getString(17), cursor.getString(18), cursor.getString(19), false, 0L, 0L);
                    // Parts are loaded only for multi-part tracks, and before the finally block
                    // closes the database they read from.
                    if (!TextUtils.isEmpty(h1.multiPartId)) {
                        h1.parts.addAll(loadItemParts(database, h1.id));
                    }
                    list.add(h1);
                }
            } catch (Throwable e) {
                // Close the cursor, then rethrow so the outer catch logs and returns an empty
                // list; a failure while closing is kept as suppressed.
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

    public final List relatedItems(MediaEntry h, int i) {
        if (h != null) {
            long a = h.id;
            if (a > 0L) {
                String p = h.genresJson;
                boolean empty = TextUtils.isEmpty(p);
                String s = "";
                String s1;
                // The first element that yields a non-blank name breaks out with s1 set. If no
                // element does, or the JSON fails to parse, s1 stays empty. Elements may be plain
                // strings or objects with a "name".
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
                // Any type other than "series" looks for movies.
                String s2 = "series".equals(h.type) ? "series" : "movie";
                ArrayList list = new ArrayList();
                StringBuilder builder = new StringBuilder(" WHERE i.id<>? AND i.type=? ");
                list.add(String.valueOf(a));
                list.add(s2);
                boolean empty1 = TextUtils.isEmpty(s1);
                long b = h.libraryId;
                if (!empty1) {
                    // The genre is a substring match on the stored JSON, and items in the same
                    // library pass even without it.
                    builder.append("AND (COALESCE(m.genres_json,'') LIKE ? OR i.library_id=?) ");
                    list.add("%" + s1 + "%");
                    list.add(String.valueOf(b));
                } else if (b > 0L) {
                    builder.append("AND i.library_id=? ");
                    list.add(String.valueOf(b));
                }
                StringBuilder builder1 = new StringBuilder(" ORDER BY ");
                int f = h.year;
                // When the year is known, items closest to it sort first. Ties, and all items when
                // the year is 0, go newest first.
                String s3 = Strings.TextFormat.appendAndBuild(builder1, (f > 0 ? Strings.TextFormat.wrapNumber(f, "ABS(COALESCE(i.year,0)-", "), ") : s), "COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ");
                // Over-fetch because many rows are dropped below: for i=5 this asks for max(20,
                // 17)=20 rows, and for i=1 it asks for max(4, 13)=13.
                ArrayList list1 = queryItemSummaries(builder.toString(), (String[]) list.toArray(new String[0]), Math.max(Math.max(1, i) * 4, Math.max(1, i) + 12), 0, s3);
                int max = Math.max(1, i);
                LinkedHashMap map = new LinkedHashMap<>();
                ArrayList list2 = new ArrayList<>();
                String s5 = LibraryRepository.buildMatchKey(h);
                String s6 = LibraryRepository.imageKey(h);
                // Keep the first row per match key, skipping the source itself by id and by key,
                // and rows with no key.
                for (MediaEntry h1 : (ArrayList<MediaEntry>) list1) {
                    if (h1 == null) continue;
                    if (h1.id == a) continue;
                    String s7 = LibraryRepository.buildMatchKey(h1);
                    String s8 = LibraryRepository.imageKey(h1);
                    if (TextUtils.isEmpty(s7)) continue;
                    if (s7.equals(s5)) continue;
                    if (map.containsKey(s7)) continue;
                    // Skip items sharing the source's image key or one already taken; an empty
                    // image key never blocks an item.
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
        // are read, and 10 are kept after prepareItems.
        ArrayList preferred = queryItemIds("SELECT item_id FROM td_app_home_latest ORDER BY rank LIMIT ?", new String[]{String.valueOf(Math.max(1, threshold * 3))}, Math.max(1, threshold * 3));
        if (!preferred.isEmpty()) {
            ArrayList warmed = getItemsOrdered(preferred, Math.max(threshold * 3, 10));
            if (!warmed.isEmpty()) {
                return limitList(LibraryRepository.prepareItems(warmed), threshold);
            }
        }
        // In a series library only the series rows themselves qualify, so episodes do not fill the
        // list.
        String where = " WHERE (COALESCE(l.type,'')!='series' OR i.type='series') ";
        int limit = Math.max(threshold * 4, 10);
        String orderBy = " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ";
        ArrayList fallback = queryMediaItems(where, new String[0], limit, 0, orderBy, true);
        return limitList(LibraryRepository.prepareItems(fallback), threshold);
    }

    /**
     * h must not be null; its path and series title are read without a check.
     */
    public static ArrayList findSeasonMatches(MediaEntry h) {
        ArrayList list = new ArrayList();
        String s = normalizePath(h.path);
        // Negative season numbers count as 0.
        int max = Math.max(0, h.seasonNumber);
        if (!TextUtils.isEmpty(s)) {
            int i1 = parseSeasonNumber(lastPathSegment(s).toLowerCase(Locale.ROOT));
            // The item's own path counts only when its last segment parses to the same season; a
            // negative parse result is rejected.
            if (i1 >= 0 && i1 == Math.max(0, max)) {
                addNormalizedPath(s, list);
            }
        }
        String s1 = LibraryRepository.getSeriesTitle(h);
        if (!TextUtils.isEmpty(s1)) {
            ArrayList list1 = new ArrayList();
            int max1 = Math.max(0, max);
            String s2 = String.valueOf(max1);
            String s3;
            // From season 10 on, s3 and s2 are the same string, so addIfAbsent leaves three names
            // instead of five.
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

    public final int countLibraryArtists(long j) {
        int queryInt;
        int k = countRows(
                "td_app_music_artists",
                j,
                "",
                new String[0]
        );
        // A negative count means the precomputed table could not answer, so count from
        // music_artists instead.
        if (k >= 0) {
            return k;
        }
        List items = new ArrayList();
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d != null) {
            try {
                if (tableExists(d, null, "music_artists")) {
                    // When both link tables exist, only artists linked to an album or a track are
                    // counted.
                    String l = (!tableExists(d, null, "music_album_artists")
                            || !tableExists(d, null, "music_track_artists")
                            )
                            ? ""
                            : " AND (EXISTS (SELECT 1 FROM music_album_artists aa WHERE aa.artist_id=music_artists.id) OR EXISTS (SELECT 1 FROM music_track_artists ta WHERE ta.artist_id=music_artists.id)) ";
                    List args = new ArrayList();
                    args.add(String.valueOf(j));
                    args.addAll(items);
                    // Artists are counted once per normalized name, using normalized_name when
                    // set; nameless artists are left out.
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
                    // No music_artists table means no artists; a missing database also gives 0.
                    queryInt = 0;
                }
                return queryInt;
            } finally {
                d.close();
            }
        }
        return 0;
    }

    public final int countArtistsByGenre(long j, String str) {
        String genre = str == null ? "" : str.trim();
        // A blank or null genre counts all artists of the library.
        if (TextUtils.isEmpty(genre)) {
            return countLibraryArtists(j);
        }
        int i = countRows("td_app_music_artist_genres", j, " AND genre_key=? ", new String[]{normalizeTitle(genre)});
        if (i >= 0) return i;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            // d only builds the filter; countArtistsInAlbums opens and closes its own handle.
            OptionSet option = genreFilter(d, genre);
            String str1 = option.label; String[] strArr = option.values;
            return countArtistsInAlbums(j, str1, strArr);
        } finally {
            d.close();
        }
    }

    /**
     * filterClause follows the non-empty key test directly, so it must start with a connector such
     * as AND. Its placeholders take filterArgs in order, after the library id.
     */
    public final int countArtistsInAlbums(long j, String filterClause, String[] filterArgs) {
        boolean z;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            if (!tableExists(d, null, "music_albums")) return 0;
            z = tableExists(d, null, "music_artists");
            String artistJoin = z ? "LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            String artistNameExpr = z ? "COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            // Each artist is keyed by the joined row's normalized_name when present, else by the
            // normalized album artist name; GROUP BY counts each key once.
            String artistKeyExpr = z ? "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql(artistNameExpr) + ")" : normalizedTitleSql(artistNameExpr);
            ArrayList<String> args = new ArrayList<>();
            args.add(String.valueOf(j));
            Collections.addAll(args, filterArgs);
            return queryInt(d, "SELECT COUNT(*) FROM (SELECT " + artistKeyExpr + " AS artist_key FROM music_albums a " + artistJoin + "WHERE a.library_id=? AND " + artistKeyExpr + "!='' " + filterClause + " GROUP BY " + artistKeyExpr + ")", args.toArray(new String[0]));
        } finally {
            d.close();
        }
    }

    public final int countArtistsByYear(int i, long j) {
        int i1 = i;
        // A year of zero or less counts all artists of the library.
        if (i1 <= 0) {
            return countLibraryArtists(j);
        }
        String year = String.valueOf(i1);
        int i2 = countRows("td_app_music_artist_years", j, " AND year=CAST(? AS INTEGER) ", new String[]{year});
        if (i2 >= 0) return i2;
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return 0;
        try {
            OptionSet option = yearFilter(d, i1);
            String str = option.label;
            String[] strArr = option.values;
            return countArtistsInAlbums(j, str, strArr);
        } finally {
            d.close();
        }
    }

    /**
     * Returns the trimmed series_key, or "" when the database, column or row is missing or the
     * query fails.
     */
    public final String getSeriesKey(long j) {
        SQLiteDatabase d = MediaDatabaseUtils.getExistingMediaDb(context);
        if (d == null) return "";
        try {
            if (!hasColumn(d, "media_items", "series_key")) return "";
            Cursor c = d.rawQuery("SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1", new String[]{String.valueOf(j)});
            try { return c.moveToFirst() && c.getString(0) != null ? c.getString(0).trim() : ""; } finally { c.close(); }
        } catch (Exception ignored) {
            return "";
        } finally {
            d.close();
        }
    }
}
