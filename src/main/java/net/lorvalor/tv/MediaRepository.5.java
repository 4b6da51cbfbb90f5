package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MediaRepository {
    public final Context context;

    public final List<MediaEntry> searchVideos(long libraryId, String queryRaw) {
        String query = queryRaw == null ? "" : queryRaw.trim();
        ArrayList<MediaEntry> out = new ArrayList<>();
        // Queries shorter than 2 characters after trimming return nothing, as do invalid library
        // ids.
        if (libraryId<=0 || query.length()<2) return out;
        // Music libraries are never searched here.
        if ("music".equals(getLibraryType(libraryId))) return out;
        String needle = Strings.TextFormat.surround("%", query, "%");
        if ("series".equals(getLibraryType(libraryId))) {
            out.addAll(queryItemSummaries(" WHERE i.library_id=? AND i.type='series' AND (COALESCE(i.title,'') LIKE ? OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.path,'') LIKE ?) ", new String[]{String.valueOf(libraryId), needle, needle, needle}, 500, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
            return distinctLimit(distinctItems(out), 500);
        }
        out.addAll(queryItemSummaries(" WHERE i.library_id=? AND i.type='movie' AND (COALESCE(i.title,'') LIKE ? OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.file_name,'') LIKE ? OR COALESCE(i.path,'') LIKE ?) ", new String[]{String.valueOf(libraryId), needle, needle, needle, needle}, 500, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "));
        return limitList(distinctItems(out), 500);
    }
    public final int countLibraryItems(long libraryId, String tabRaw) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return 0;
        try {
            String type = queryLibraryType(db, libraryId);
            String tab = tabRaw == null ? "" : tabRaw.trim();
            // The genre tab matches as a substring of genres_json, so "Drama" also matches
            // "Docudrama".
            boolean hasGenre = !TextUtils.isEmpty(tab);
            String metaJoin = hasGenre ? " LEFT JOIN media_metadata m ON m.item_id=media_items.id " : "";
            String genreWhere = hasGenre ? " AND COALESCE(m.genres_json,'') LIKE ? " : "";
            if ("series".equals(type)) {
                int count = queryInt(db,
                        "SELECT COUNT(*) FROM media_items " + metaJoin + " WHERE library_id=? AND type='series' " + genreWhere,
                        hasGenre ? new String[]{String.valueOf(libraryId), "%"+tab+"%"} : new String[]{String.valueOf(libraryId)});
                // Libraries with no series rows but a series_key column are counted from their
                // episodes instead. Each group is keyed by series_key, or by the lowercased,
                // trimmed title when the key is empty.
                if (count > 0 || !hasColumn(db, "media_items", "series_key")) return count;
                return queryInt(db,
                        "SELECT COUNT(*) FROM (SELECT COALESCE(NULLIF(series_key,''), lower(trim(COALESCE(sort_title,title,file_name,'')))) k FROM media_items " + metaJoin + " WHERE library_id=? AND type='episode' " + genreWhere + " GROUP BY k)",
                        hasGenre ? new String[]{String.valueOf(libraryId), "%"+tab+"%"} : new String[]{String.valueOf(libraryId)});
            }
            if ("music".equals(type) && tableExists(db, null, "music_albums")) {
                return queryInt(db, "SELECT COUNT(*) FROM music_albums WHERE library_id=?", new String[]{String.valueOf(libraryId)});
            }
            String movieGroupExpr = "lower(COALESCE(NULLIF(title,''), file_name, ''))";
            // Movies are counted once per lowercased title and year, so two files of "Alien" from
            // 1979 count as 1. A missing year groups as 0.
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
            // Actors sort first, then directors and creators, then everyone else. Within each
            // group, rows without sort_order go last (9999), then by name.
            String sql = "SELECT COALESCE(p.name,''), COALESCE(ip.role_type,''), COALESCE(ip.role_name,''), COALESCE(p.profile_path,'') "
                    + "FROM media_item_people ip JOIN media_people p ON p.id=ip.person_id WHERE ip.item_id=? "
                    + "ORDER BY CASE WHEN LOWER(COALESCE(ip.role_type,''))='actor' THEN 0 WHEN LOWER(COALESCE(ip.role_type,'')) IN ('director','creator') THEN 1 ELSE 2 END, COALESCE(ip.sort_order,9999), p.name COLLATE NOCASE LIMIT ?";
            // The limit is at least 1, so zero or negative values still return one row.
            try (Cursor c=db.rawQuery(sql,new String[]{String.valueOf(itemId),String.valueOf(Math.max(1,limit))})) { while(c.moveToNext()) out.add(new StringQuad(c.getString(0),c.getString(1),c.getString(2),c.getString(3))); }
        } catch (Exception ignored) { return new ArrayList<>(); }
        finally { db.close(); }
        return out;
    }
    public final ArrayList<MediaEntry> searchLibrary(int limit, long libraryId, String queryRaw) {
        String query = queryRaw == null ? "" : queryRaw.trim().toLowerCase(Locale.ROOT);
        ArrayList<MediaEntry> out = new ArrayList<>();
        if (libraryId<=0 || query.length()<2) return out;
        // Results fill in this order: artists, years, genres, albums, then tracks. Each stage
        // returns as soon as limit is reached. At least 200 artists are fetched before filtering
        // in memory, so a small limit still scans enough candidates.
        for (MediaEntry e : (ArrayList<MediaEntry>) queryMusicArtists(libraryId, Math.max(200,limit), "", 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        for (MediaEntry e : (ArrayList<MediaEntry>) getYears(libraryId, 5000, 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        for (MediaEntry e : (ArrayList<MediaEntry>) getGenres(libraryId, Math.max(200,limit), 0)) {
            if (e != null && e.title.toLowerCase(Locale.ROOT).contains(query)) { out.add(e); if (out.size()>=limit) return out; }
        }
        // SQL matching uses the trimmed query without lowercasing, because SQLite LIKE already
        // ignores case for ASCII.
        String like = Strings.TextFormat.appendWrapped(new StringBuilder("%"), queryRaw == null ? "" : queryRaw.trim(), "%");
        int remaining = limit - out.size();
        if (remaining > 0) out.addAll(getAlbums(like, " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title, a.title) COLLATE NOCASE ", remaining, 0, libraryId));
        remaining = limit - out.size();
        if (remaining > 0) {
            // Fill the rest with matching music tracks
            ArrayList<MediaEntry> tracks = new ArrayList<>();
            String trackQuery = queryRaw == null ? "" : queryRaw.trim();
            // The 2-character minimum is checked again on the untouched trimmed query, since this
            // block does not rely on the lowercased one.
            if (libraryId > 0 && trackQuery.length() >= 2 && remaining > 0) {
                SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
                if (db != null) {
                    try {
                        if (tableExists(db, null, "music_albums") && tableExists(db, null, "music_tracks")) {
                            String trackLike = "%" + trackQuery + "%";
                            String posterExpr = posterColumnExpression(db, "p");
                            // Tracks without a linked media item use the negated track id, so they
                            // never collide with item ids. For a "tdmulti:" message id, substr
                            // from 9 drops the 8-character prefix: "tdmulti:abc" gives "abc",
                            // which becomes the multipart key.
                            String sql = "SELECT COALESCE(i.id, -t.id), t.library_id, 'track',        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''),        COALESCE(NULLIF(t.artist_name,''), NULLIF(a.artist_name,''), ''),        COALESCE(t.year, a.year, 0), COALESCE(i.path, t.path, ''),        COALESCE(i.file_name, t.file_name, ''),        "
                                    + itemColumnExpression(db)
                                    + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), "
                                    + posterExpr
                                    + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_tracks t   JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  WHERE t.library_id=? AND (       COALESCE(t.title,'') LIKE ? OR COALESCE(t.artist_name,'') LIKE ?        OR COALESCE(a.title,'') LIKE ? OR COALESCE(a.artist_name,'') LIKE ?        OR COALESCE(i.file_name,'') LIKE ?)  ORDER BY COALESCE(a.sort_title,a.title) COLLATE NOCASE,           COALESCE(t.disc_number,1), COALESCE(t.track_number,0), COALESCE(t.normalized_title,t.title) COLLATE NOCASE  LIMIT ?";
                            String[] args = new String[]{String.valueOf(libraryId), trackLike, trackLike, trackLike, trackLike, trackLike, String.valueOf(Math.max(1, remaining))};
                            try (Cursor c = db.rawQuery(sql, args)) {
                                while (c.moveToNext()) {
                                    MediaEntry track = new MediaEntry(c.getLong(0), c.getLong(1), "track", c.getString(3), c.getString(4), c.getInt(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getLong(13), "", "", "", "", 0.0, 0, c.getDouble(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(17), c.getString(18), c.getString(19), false, 0L, 0L);
                                    // Tracks split across several messages carry their parts
                                    if (!TextUtils.isEmpty(track.multipartKey)) track.parts.addAll(loadMultipartParts(db, track.rowId));
                                    tracks.add(track);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("LorvalorMediaRepo", "music track search failed", e);
                        // On failure all partly read tracks are dropped, but the artists, years,
                        // genres and albums already found are kept.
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
            // The precomputed genre table is used when it exists. Otherwise the count is built
            // from the metadata join.
            if (tableExists(db, null, "td_app_music_genre_albums")) {
                String gk = normalizeTitle(tab);
                ArrayList<String> args = new ArrayList<>();
                args.add(String.valueOf(libraryId));
                args.add(gk);
                StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT a.id) FROM music_albums a JOIN td_app_music_genre_albums ga ON ga.library_id=a.library_id AND ga.album_id=a.id WHERE a.library_id=? AND ga.genre_key=? ");
                String q = queryRaw == null ? "" : queryRaw.trim();
                if (!TextUtils.isEmpty(q)) {
                    sql.append(" AND COALESCE(a.sort_title,a.title) LIKE ? COLLATE NOCASE ");
                    // Only the first character of the query is used, as a prefix: "beatles"
                    // filters with "b%".
                    args.add(q.substring(0,1) + "%");
                }
                return queryInt(db, sql.toString(), args.toArray(new String[0]));
            }
            QueryBuild b = buildAlbumQuery(db, tab, queryRaw, libraryId);
            return queryInt(db, "SELECT COUNT(DISTINCT a.id) FROM music_albums a LEFT JOIN media_metadata m ON m.item_id=a.item_id ".concat(b.label), b.values);
        } finally { db.close(); }
    }
    public final ArrayList<MediaEntry> loadArtists(String idTable, long libraryId, String where, String[] values, int limit, int offset) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        // Returns null, not an empty list, when the database or table is missing, when no rows
        // match, or when the query fails. An empty list means only that the page lies past the
        // last row.
        if (db == null) return null;
        try {
            if (!tableExists(db, null, idTable)) return null;
            ArrayList<String> countArgs = new ArrayList<>(); countArgs.add(String.valueOf(libraryId)); if (values != null) Collections.addAll(countArgs, values);
            if (queryInt(db, "SELECT COUNT(*) FROM " + idTable + " WHERE library_id=? " + where, countArgs.toArray(new String[0])) <= 0) return null;
            // Limit is at least 1 and offset at least 0.
            ArrayList<String> args = new ArrayList<>(countArgs); args.add(String.valueOf(Math.max(1, limit))); args.add(String.valueOf(Math.max(0, offset)));
            ArrayList<MediaEntry> out = new ArrayList<>();
            // The where fragment is followed directly by ORDER BY, so it must end in whitespace.
            // Its placeholders must match values in order, after library_id.
            String sql = "SELECT artist_key, COALESCE(artist_id,0), COALESCE(name,''), COALESCE(album_count,0), COALESCE(track_count,0), COALESCE(image_url,''), COALESCE(library_name,''), COALESCE(library_type,'') FROM " + idTable + " WHERE library_id=? " + where + "ORDER BY sort_label COLLATE NOCASE LIMIT ? OFFSET ?";
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    String artistKey = c.getString(0);
                    long artistId = c.getLong(1);
                    // A missing or zero artist_id is replaced by a hash of artist_key, so every
                    // artist still gets a distinct id.
                    if (artistId <= 0L) artistId = hashKey(artistKey);
                    // Artists get synthetic negative ids so they never collide with item ids
                    MediaEntry artist = new MediaEntry(-400000000000L - artistId, libraryId, "artist", c.getString(2), "", 0, "", "", "", "", "", "", "", 0L, c.getInt(3)+" album \u00b7 "+c.getInt(4)+" brani", "", "", "", 0.0, 0, 0.0, 0, 0, c.getString(5), c.getString(5), c.getString(6), c.getString(7), false, 0L, 0L);
                    // The album and track counts are kept in failures and attempts.
                    artist.failures = c.getInt(3); artist.attempts = c.getInt(4); out.add(artist);
                }
            }
            return out;
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "precomputed music artists query failed", e);
            return null;
        } finally { db.close(); }
    }
}
