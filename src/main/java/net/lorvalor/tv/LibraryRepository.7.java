package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class LibraryRepository {
    public final Context context;
    public final HashMap cache = new HashMap<>();

    public final MediaEntry findSeriesOfSeason(MediaEntry item) {
        if (item == null || !"season".equals(item.name)) return null;
        // item.name holds the row type here. The direct parent link is tried first, then the
        // series key, then the folder layout.
        ArrayList<MediaEntry> direct = queryMediaItems(" WHERE i.type='series' AND i.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) ", new String[]{"" + item.rowId}, 1, 0, " ORDER BY i.id ", true);
        if (!direct.isEmpty()) return applyCleanTitle(direct.get(0));
        String key = getSeriesKey(item.rowId);
        if (!TextUtils.isEmpty(key)) {
            // groupId is compared with library_id, so the key match stays inside the season's own
            // library.
            ArrayList<MediaEntry> byKey = queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND COALESCE(i.series_key,'')=? ", new String[]{"" + item.groupId, key}, 1, 0, " ORDER BY i.id ", true);
            if (!byKey.isEmpty()) return applyCleanTitle(byKey.get(0));
        }
        // Folder fallback: takes the parent of the season's path and picks the shortest series
        // path equal to it or starting with it, so the parent folder itself wins over deeper
        // matches.
        String seasonPath = normalizePath(item.posterUrl);
        String parent = parentPath(seasonPath);
        if (!TextUtils.isEmpty(parent)) {
            ArrayList<MediaEntry> byParent = queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND (COALESCE(i.path,'')=? OR COALESCE(i.path,'') LIKE ?) ", new String[]{"" + item.groupId, parent, parent + "%"}, 1, 0, " ORDER BY length(COALESCE(i.path,'')) ASC, i.id ", true);
            if (!byParent.isEmpty()) return applyCleanTitle(byParent.get(0));
        }
        return null;
    }

    public final void addPlaylistTrack(long playlistId, long itemId) {
        // Non-positive ids do nothing and do not mark the backup dirty.
        if (playlistId <= 0 || itemId <= 0) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            LorvalorSupport.ensureSchema(db);
            String now = nowTimestamp();
            // An empty playlist yields position 1. The position is computed before the transaction
            // begins.
            int nextPos = queryInt(db, "SELECT COALESCE(MAX(position),0)+1 FROM music_playlist_tracks WHERE playlist_id=?", new String[]{"" + playlistId});
            db.beginTransaction();
            // A row the table's constraints reject is skipped silently, but the playlist's
            // updated_at is still set.
            db.execSQL("INSERT OR IGNORE INTO music_playlist_tracks(playlist_id, item_id, position, created_at) VALUES (?, ?, ?, ?)", new Object[]{playlistId, itemId, nextPos, now});
            db.execSQL("UPDATE music_playlists SET updated_at=? WHERE id=?", new Object[]{now, playlistId});
            db.setTransactionSuccessful();
        } finally {
            // endTransaction also runs when an exception is thrown before beginTransaction. Its
            // own exception is swallowed so the first error is the one that propagates, and the
            // database is always closed.
            try { db.endTransaction(); } catch (Exception ignored) {}
            db.close();
        }
        // Reached only if the transaction block finished without throwing.
        MainActivity.markUserStateBackupDirty(context, "playlist_track_added");
    }

    public final ArrayList<MediaEntry> getSeriesEpisodes(MediaEntry item) {
        if (item == null || !"series".equals(item.name)) return new ArrayList<MediaEntry>();
        ArrayList<MediaEntry> ep = listEpisodesMatching(item, true);
        if (!ep.isEmpty()) return resolveItems(ep);
        String key = getSeriesKey(item.rowId);
        if (!TextUtils.isEmpty(key)) {
            // Second tier: episodes with the series' key, or whose parent is a season of this
            // series. At most 5000 rows are returned.
            ep = queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND (COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)" + " OR i.parent_id IN (SELECT id FROM media_items WHERE parent_id=? AND type='season')) ", new String[]{"" + item.groupId, "" + item.rowId, "" + item.rowId}, 5000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ", false);
            if (!ep.isEmpty()) return resolveItems(ep);
        }
        // The title match runs only when the series has no key. If a key exists but matched
        // nothing, the result is empty.
        if (TextUtils.isEmpty(getSeriesKey(item.rowId))) {
            // The series name is cut from sort_title before its first " S", e.g. "Show S01E02"
            // gives "Show". Without " S" the title or file name is compared whole.
            ep = queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND trim(CASE" + " WHEN instr(COALESCE(i.sort_title,''),' S')>0" + " THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1)" + " ELSE COALESCE(i.title,i.file_name,'') END)=? ", new String[]{"" + item.groupId, item.title}, 5000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ", false);
            return resolveItems(ep);
        }
        return new ArrayList<MediaEntry>();
    }

    public final ArrayList<MediaEntry> getEpisodesPage(MediaEntry item, int limit, int offset) {
        ArrayList<String> rows = findSeasonMatches(item);
        // No season match means no episodes. The OR list below would otherwise be empty and
        // produce invalid SQL.
        if (rows.isEmpty()) return new ArrayList<MediaEntry>();
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
        args.add("" + item.groupId);
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) where.append(" OR ");
            appendPathClause(where, args, rows.get(i), true);
        }
        where.append(") ");
        // Limit is raised to at least 1 and offset to at least 0. Rows are ordered by episode
        // number only, because the path clauses already restrict them to the matched seasons.
        return queryMediaItems(where.toString(), args.toArray(new String[0]), Math.max(1, limit), Math.max(0, offset), " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title,i.file_name) COLLATE NOCASE ", false);
    }

    /**
     * Returns an SQL expression for a query that aliases media_items as i. If the variants table
     * or any needed column is missing, only the fallback is returned. An empty fallback becomes
     * the literal ''.
     */
    public final String imageUrlSql(SQLiteDatabase db, String type, String fallback) {
        String fallbackValue = TextUtils.isEmpty(fallback) ? "''" : fallback;
        if (!tableExists(db, (String) null, "td_app_image_variants") || !hasColumn(db, "td_app_image_variants", "item_id") || !hasColumn(db, "td_app_image_variants", "image_type")) return fallbackValue;
        boolean hasQuality = hasColumn(db, "td_app_image_variants", "low_url") && hasColumn(db, "td_app_image_variants", "high_url") && hasColumn(db, "td_app_image_variants", "original_url") && hasColumn(db, "td_app_image_variants", "local_path") && hasColumn(db, "td_app_image_variants", "sort_order");
        if (!hasQuality) return fallbackValue;
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String quality = prefs.getString("detail_tmdb_image_quality", "w780");
        String q = quality == null ? "" : quality.trim().toLowerCase(Locale.ROOT);
        // w500, low or bassa prefer the low URL first. Any other value, including the default
        // w780, prefers the high one. Both fall back to the original URL, then the local path.
        String preferred = ("w500".equals(q) || "low".equals(q) || "bassa".equals(q)) ? "low_url" : "high_url";
        preferred = "COALESCE(NULLIF(v." + preferred + ",''), NULLIF(v." + ("low_url".equals(preferred) ? "high_url" : "low_url") + ",''), NULLIF(v.original_url,''), NULLIF(v.local_path,''), '')";
        // When the selected column exists, selected variants come before sort order.
        String order = hasColumn(db, "td_app_image_variants", "selected") ? "ORDER BY COALESCE(v.selected,0) DESC, COALESCE(v.sort_order,0), v.id " : "ORDER BY COALESCE(v.sort_order,0), v.id ";
        StringBuilder sql = new StringBuilder();
        sql.append("COALESCE((SELECT ").append(preferred).append(" FROM td_app_image_variants v WHERE v.item_id=i.id AND lower(COALESCE(v.image_type,'')) IN ");
        // type must not be null.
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
            // A series library with no series rows falls back to querySeries.
            if (!rows.isEmpty()) return rows;
            return querySeries(limit, libraryId);
        }
        if ("music".equals(type)) return getAlbums("", " ORDER BY COALESCE(a.updated_at, a.created_at) DESC, a.id DESC ", limit, 0, libraryId);
        // Fetches four times the limit because resolveItems can reduce the rows, then trims to
        // limit. If limit * 4 overflows to a negative number, Math.max keeps limit.
        ArrayList<MediaEntry> rows = resolveItems(queryItemSummaries(" WHERE i.library_id=? AND i.type NOT IN ('series','season') ", new String[]{"" + libraryId}, Math.max(limit * 4, limit), 0, " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC "));
        return limitList(rows, limit);
    }

    public final ArrayList<UserEntry> getLibraries() {
        ArrayList<UserEntry> list = new ArrayList<UserEntry>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return list;
        // Older schemas may lack these columns, so empty strings stand in for them.
        boolean hasSource = hasColumn(db, "media_libraries", "source_type");
        boolean hasBot = hasColumn(db, "media_libraries", "responsible_bot_username");
        String sourceExpr = hasSource ? "COALESCE(source_type,'')" : "''";
        String botExpr = hasBot ? "COALESCE(responsible_bot_username,'')" : "''";
        // A null enabled flag counts as enabled.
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
        // Only the first character is used. An empty value or "#" lists everything unfiltered.
        if (value.isEmpty() || "#".equals(value)) return getItemsByGenre(limit, libraryId, "", offset, 0);
        String prefix = value.substring(0, 1);
        String first = prefix + "%";
        String type = getLibraryType(libraryId);
        if ("series".equals(type)) {
            ArrayList<MediaEntry> byPrefix = querySeriesByTitle(libraryId, limit, first, offset);
            if (!byPrefix.isEmpty()) return byPrefix;
            // Fallback when querySeriesByTitle finds nothing: the same prefix matched against sort
            // title, title or file name.
            return dedupeItems(queryItemSummaries(" WHERE i.library_id=? AND i.type='series' AND COALESCE(i.sort_title, i.title, i.file_name) LIKE ? ", new String[]{"" + libraryId, first}, limit, offset, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "), limit);
        }
        if ("music".equals(type)) return getAlbums(prefix, " ORDER BY COALESCE(a.sort_title, a.title) COLLATE NOCASE ", limit, offset, libraryId);
        ArrayList<MediaEntry> rows = resolveItems(queryItemSummaries(" WHERE i.library_id=? AND i.type NOT IN ('series','season') AND COALESCE(i.sort_title, i.title, i.file_name) LIKE ? ", new String[]{"" + libraryId, first}, Math.max(limit * 4, limit), offset, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
        return limitList(rows, limit);
    }

    // Attaches the user state database to db under the alias user_state.
    public final boolean attachUserStateDb(SQLiteDatabase db) {
        // Any failure returns false, including an alias already attached. ATTACH takes the path as
        // a literal, so single quotes are doubled.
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
        // The genre is matched as a substring of the stored JSON text.
        String genreWhere = TextUtils.isEmpty(genreValue) ? "" : " AND COALESCE(m.genres_json,'') LIKE ? ";
        String[] args = TextUtils.isEmpty(genreValue) ? new String[]{"" + libraryId} : new String[]{"" + libraryId, "%" + genreValue + "%"};
        String order;
        if (sort == 1) {
            order = " ORDER BY COALESCE(i.year,0) DESC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        } else if (sort == 2) {
            // Oldest-first treats a missing year as 9999 and newest-first treats it as 0, so
            // undated items sort last either way.
            order = " ORDER BY COALESCE(i.year,9999) ASC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        } else {
            order = " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ";
        }
        String type = getLibraryType(libraryId);
        if ("series".equals(type)) {
            ArrayList<MediaEntry> rows = queryItemSummaries(" WHERE i.library_id=? AND i.type='series' " + genreWhere, args, Math.max(limit * 3, limit), offset, order);
            // An empty later page is returned as is. Only an empty first page with no genre and
            // the default sort falls back to querySeries.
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
    public final MediaEntry getNextEpisode(long currentId) {
        MediaEntry current = getItem(currentId);
        if (current == null || !"episode".equals(current.name)) return null;
        int currentSeason = Math.max(0, current.season);
        int currentEpisode = Math.max(0, current.episode);
        // Rank packs season and episode into one number, e.g. season 2 episode 5 gives 2005.
        // Negative values count as 0, and the order holds only while episode numbers stay below
        // 1000.
        int currentRank = currentSeason * 1000 + currentEpisode;
        // First try: episodes that share the current episode's non-empty series key and rank
        // strictly lower. The highest rank wins, and size breaks ties between copies of the same
        // episode.
        ArrayList<MediaEntry> rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND COALESCE(i.series_key,'')!=''" + " AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)" + " AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < ? ", new String[]{"" + current.groupId, "" + current.rowId, "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        // Second try: episodes in the same season, or in any season under the same parent as the
        // current season.
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND (" + "  i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) " + "  OR i.parent_id IN (" + "      SELECT sibling.id FROM media_items current_season " + "      JOIN media_items sibling ON sibling.parent_id=current_season.parent_id " + "      WHERE current_season.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)" + "  )" + ") AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < ? ", new String[]{"" + current.groupId, "" + current.rowId, "" + current.rowId, "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        // Third try: any episode in the library with a lower rank and a season no later than the
        // current one. This tier is not limited to the same series.
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.season_number,0)<=? AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) < ? ", new String[]{"" + current.groupId, "" + Math.max(0, currentSeason), "" + currentRank}, 20, 0, " ORDER BY COALESCE(i.season_number,0) DESC, COALESCE(i.episode_number,0) DESC, COALESCE(i.size,0) DESC ", true));
        if (!rows.isEmpty()) return rows.get(0);
        // Last try: ignores numbering and takes the highest lower row id that shares the series
        // key or the season. An empty key matches every episode that has no key.
        rows = resolveItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode'" + " AND i.id<?" + " AND (  COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) " + "  OR i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)) ", new String[]{"" + current.groupId, "" + current.rowId, "" + current.rowId, "" + current.rowId}, 20, 0, " ORDER BY i.id DESC, COALESCE(i.size,0) DESC ", true));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * libraryId <= 0 covers all libraries. A letter starting with % is a free search pattern over
     * title and artist; otherwise it is a title prefix.
     */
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
                    // failures carries the album's track count here.
                    album.failures = cursor.getInt(6);
                    albums.add(album);
                }
            }
        } catch (Exception error) {
            // Any query error is logged and yields an empty list, not a partial one.
            Log.w("LorvalorMediaRepo", "music album query failed", error);
            return new ArrayList<MediaEntry>();
        } finally {
            db.close();
        }
        return albums;
    }

}
