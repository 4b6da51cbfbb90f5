package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class LibraryRepository {
    public final Context context;
    public static final Pattern seasonPattern = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    public static final Pattern seasonCodePattern = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");

    public final ArrayList<MediaEntry> listEpisodesMatching(MediaEntry needle, boolean includeParts) {
        ArrayList<String> paths = new ArrayList<>();
        addNormalizedPath(getSeriesTitle(needle), paths);
        // Without a normalized path for the series title, no query is run.
        if (paths.isEmpty()) return new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
        // groupId is bound as the library_id.
        args.add(String.valueOf(needle.groupId));
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) where.append(" OR ");
            appendPathClause(where, args, paths.get(i), false);
        }
        where.append(") ");
        // Results are capped at 12000 rows. Missing season and episode numbers sort as 0, ahead of
        // numbered ones.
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
            // Without the artists table, only the album's own artist_name is used. With it, an
            // empty artist_name falls back to the joined artist's name.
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
            // Unlike the other queries, album paging is clamped: limit is at least 1 and offset at
            // least 0.
            queryArgs[args.length] = String.valueOf(Math.max(1, limit));
            queryArgs[args.length + 1] = String.valueOf(Math.max(0, offset));
            try (Cursor cursor = db.rawQuery(sql, queryArgs)) {
                while (cursor.moveToNext()) {
                    // When item_id is 0 or missing, the id is the negated album id, so album 7
                    // becomes -7 and such entries always have an id of 0 or less. Artist fills two
                    // arguments and the cover fills both image arguments.
                    MediaEntry entry = new MediaEntry(cursor.getLong(2) > 0 ? cursor.getLong(2) : -cursor.getLong(0), cursor.getLong(1), "album", cursor.getString(3), cursor.getString(4), cursor.getInt(5), "", "", "", "", "", "", "", 0L, cursor.getString(4), "", "", "", 0.0, 0, cursor.getDouble(7), 0, 0, cursor.getString(8), cursor.getString(8), cursor.getString(9), cursor.getString(10), false, 0L, 0L);
                    // Column 6 is track_count, stored in failures.
                    entry.failures = cursor.getInt(6);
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
        // The detail payload is used only if all five columns exist. Its values win unless they
        // are empty or zero, in which case media_metadata is used.
        boolean hasDetailPayload = tableExists(db, null, "td_app_detail_payload")
                && hasColumn(db, "td_app_detail_payload", "overview")
                && hasColumn(db, "td_app_detail_payload", "genres_json")
                && hasColumn(db, "td_app_detail_payload", "studios_json")
                && hasColumn(db, "td_app_detail_payload", "rating")
                && hasColumn(db, "td_app_detail_payload", "runtime");
        String favoriteDateSql = hasFavorites ? "COALESCE(fav.created_at, fav.updated_at)" : "i.updated_at";
        // Only the 'default' profile is read. Rows with a null profile count as default.
        String watchJoin = hasWatch ? "  LEFT JOIN user_state.media_watch_state ws ON ws.item_id=i.id AND COALESCE(ws.profile,'default')='default' " : "";
        String progressJoin = hasProgress ? "  LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=i.id AND COALESCE(pp.profile,'default')='default' " : "";
        String favoriteJoin = hasFavorites ? "  LEFT JOIN user_state.media_favorites fav ON fav.item_id=i.id AND COALESCE(fav.profile,'default')='default' " : "";
        String watchedSql = hasWatch ? "COALESCE(ws.watched,0)" : "0";
        String favoriteSql = hasFavorites ? "CASE WHEN fav.id IS NULL THEN 0 ELSE 1 END" : "0";
        String positionSql = hasProgress ? "COALESCE(pp.position_ms,0)" : "0";
        String durationSql = hasProgress ? "COALESCE(pp.duration_ms,0)" : "0";
        // Episodes are counted within the same library and series_key, treating a null key as ''.
        // Seasons are narrowed further by season_number, where null counts as 0.
        String episodeCountsSql = hasSeriesKey
                ? "CASE WHEN i.type='series' THEN (SELECT COUNT(*) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'')) WHEN i.type='season' THEN (SELECT COUNT(*) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(e.season_number,0)=COALESCE(i.season_number,0)) ELSE 0 END"
                : "0";
        String seasonCountsSql = hasSeriesKey
                ? "CASE WHEN i.type='series' THEN (SELECT COUNT(DISTINCT COALESCE(e.season_number,0)) FROM media_items e WHERE e.library_id=i.library_id AND e.type='episode' AND COALESCE(e.series_key,'')=COALESCE(i.series_key,'')) ELSE 0 END"
                : "0";
        String posterSql = imageUrlSql(db, "poster", imageSourceSql(db, "p"));
        String backdropSql = imageUrlSql(db, "backdrop", imageSourceSql(db, "b"));
        String clearLogoSql = buildClearLogoSql(db);
        // If the item has no selected poster of its own, the first selected poster (lowest id) of
        // any item in the same library sharing its non-empty series_key is used.
        if (hasSeriesKey) posterSql = "COALESCE(NULLIF(" + posterSql + ",''), (SELECT COALESCE(NULLIF(sp.url_original,''), NULLIF(sp.remote_url,''), NULLIF(sp.local_path,''), '') FROM media_images sp JOIN media_items si ON si.id=sp.item_id WHERE si.library_id=i.library_id AND COALESCE(si.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(i.series_key,'')!='' AND sp.type='poster' AND COALESCE(sp.selected,1)=1 ORDER BY sp.id LIMIT 1), '')";
        if (hasSeriesKey) backdropSql = "COALESCE(NULLIF(" + backdropSql + ",''), (SELECT COALESCE(NULLIF(sb.url_original,''), NULLIF(sb.remote_url,''), NULLIF(sb.local_path,''), '') FROM media_images sb JOIN media_items si ON si.id=sb.item_id WHERE si.library_id=i.library_id AND COALESCE(si.series_key,'')=COALESCE(i.series_key,'') AND COALESCE(i.series_key,'')!='' AND sb.type='backdrop' AND COALESCE(sb.selected,1)=1 ORDER BY sb.id LIMIT 1), '')";
        String overviewSql = hasDetailPayload ? "COALESCE(NULLIF(d.overview,''), COALESCE(m.overview,''))" : "COALESCE(m.overview, '')";
        String genresSql = hasDetailPayload ? "COALESCE(NULLIF(d.genres_json,''), COALESCE(m.genres_json,''))" : "COALESCE(m.genres_json, '')";
        String studiosSql = hasDetailPayload ? "COALESCE(NULLIF(d.studios_json,''), COALESCE(m.studios_json,''))" : "COALESCE(m.studios_json, '')";
        String ratingSql = hasDetailPayload ? "COALESCE(NULLIF(d.rating,0), COALESCE(m.rating,0))" : "COALESCE(m.rating, 0)";
        String runtimeSql = hasDetailPayload ? "COALESCE(NULLIF(d.runtime,0), COALESCE(m.runtime,0))" : "COALESCE(m.runtime, 0)";
        // Drop predicates and sort terms that refer to user-state tables which are not available.
        if (!hasProgress && !hasWatch) {
            // Without either table, the "in progress or watched" filter becomes 0=1, so the query
            // returns no rows instead of failing on unknown aliases.
            whereSql = whereSql.replace("AND (pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1) ", "AND 0=1 ");
        } else if (!hasProgress) {
            whereSql = whereSql.replace("pp.item_id IS NOT NULL OR ", "");
        } else if (!hasWatch) {
            whereSql = whereSql.replace(" OR COALESCE(ws.watched,0)=1", "");
        }
        if (!hasProgress) {
            whereSql = whereSql.replace("COALESCE(pp.position_ms,0)>30000 AND ", "");
            // When both progress and watch tables are missing, this replace runs first and turns
            // the combined pp/ws sort key into the ws form, which the watch block below then
            // reduces to COALESCE(i.updated_at, i.created_at). The second replace there never
            // matches in that case.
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
        // Only explicit "user_state." references are caught here. Such a filter can't run without
        // the attached database, so an empty list is returned.
        if (!userAttached && whereSql.contains("user_state.")) {
            db.close();
            return out;
        }
        // Callers put the __FAVORITE_DATE__ placeholder in the order text. It must be replaced
        // after the favorites check, so that it falls back to i.updated_at when favorites are
        // missing.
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
        // LIMIT and OFFSET are bound last, so args must cover only the placeholders in whereSql
        // and orderSql.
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
                // Parts are loaded through the same open connection, before it is closed, and
                // never for series or season rows.
                if (includeParts && !"series".equals(entry.type)
                        && !"season".equals(entry.type)) entry.items.addAll(loadItemParts(db, entry.rowId));
                // Columns 32 and 33 are the episode and season counts. They are stored in failures
                // and attempts.
                entry.failures = cursor.getInt(32);
                entry.attempts = cursor.getInt(33);
                out.add(entry);
            }
        } finally {
            db.close();
        }
        return out;
    }

    public final ArrayList<MediaEntry> getAlbumsByGenre(String genre, String client, int limit, int offset, long libraryId) {
        String clean = genre == null ? "" : genre.trim();
        // A blank genre or a library id of 0 or less returns an empty list without opening the
        // database.
        if (libraryId <= 0 || TextUtils.isEmpty(clean)) return new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return new ArrayList<>();
        try {
            if (tableExists(db, null, "td_app_music_genre_albums")) {
                ArrayList<String> args = new ArrayList<>();
                args.add(String.valueOf(libraryId));
                // genre_key is compared with the normalizeTitle form of the trimmed genre.
                args.add(normalizeTitle(clean));
                StringBuilder where = new StringBuilder(" WHERE a.library_id=? AND EXISTS (SELECT 1 FROM td_app_music_genre_albums ga WHERE ga.library_id=a.library_id AND ga.album_id=a.id AND ga.genre_key=? LIMIT 1) ");
                String safe = client == null ? "" : client.trim();
                if (!TextUtils.isEmpty(safe)) {
                    where.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
                    // Only the first character of the trimmed client text is used, as a prefix, so
                    // "Abc" matches titles starting with "A", ignoring case.
                    args.add(safe.substring(0, 1) + "%");
                }
                return queryAlbums(where.toString(), args.toArray(new String[0]), limit, offset, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
            }
            SqlFilter legacy = buildAlbumQuery(db, clean, client, libraryId);
            return queryAlbums(legacy.where, legacy.args, limit, offset, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        } finally {
            db.close();
        }
    }

    public final ArrayList<MediaEntry> queryItemSummaries(String whereSql, String[] args, int limit, int offset, String orderSql) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        String posterSql = imageUrlSql(db, "poster", imageSourceSql(db, "p"));
        String backdropSql = imageUrlSql(db, "backdrop", imageSourceSql(db, "b"));
        String clearLogoSql = buildClearLogoSql(db);
        String where = whereSql == null ? "" : whereSql;
        // Detection is textual. Any "m." or "l." in the filter or order text selects the fully
        // joined query. Needing metadata always forces the library join as well.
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
            // Any query error yields an empty list. The finally block still closes the database.
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

}
