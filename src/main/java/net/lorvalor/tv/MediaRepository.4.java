package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

// Media library queries: music artist, series and series-by-title listings.
public final class MediaRepository {
    public final Context context;

    public final ArrayList queryMusicArtists(long libraryFilter, int limit, String letter, int offset) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        String cleanLetter = letter == null ? "" : letter.trim();

        // Prima prova la tabella precalcolata td_app_music_artists.
        ArrayList<String> fastArgs = new ArrayList<>();
        String fastWhere = "";
        if (!TextUtils.isEmpty(cleanLetter)) {
            // "#" selects names that do not start with an ASCII letter, plus empty names.
            if ("#".equals(cleanLetter)) fastWhere = " AND (sort_label GLOB '[^A-Za-z]*' OR sort_label='') ";
            else {
                fastWhere = " AND sort_label LIKE ? ";
                // Only the first character is used. It is upper-cased with Locale.ROOT so the
                // result does not depend on the device locale, and SQLite LIKE matches ASCII
                // letters regardless of case.
                fastArgs.add(cleanLetter.substring(0, 1).toUpperCase(Locale.ROOT) + "%");
            }
        }
        // A non-null result, even an empty list, is final. Only null moves on to the album-derived
        // query and then to music_artists.
        ArrayList<MediaEntry> loaded = loadArtists("td_app_music_artists", libraryFilter, fastWhere, fastArgs.toArray(new String[0]), limit, offset);
        if (loaded != null) return loaded;
        // args feeds the album-derived query and legacyArgs the music_artists query. Both get the
        // same prefix, so each list lines up with its own placeholders.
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
        // An empty list here means either no match or a failed query, and both fall through to the
        // music_artists table.
        if (!fastFallback.isEmpty()) return fastFallback;
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            if (!tableExists(db, null, "music_artists")) return out;
            boolean hasAlbums = tableExists(db, null, "music_albums");
            // Both link tables are required. When present, only artists linked to at least one
            // album or track are listed, and the counts come from the links.
            boolean hasAlbumArtists = hasAlbums && tableExists(db, null, "music_album_artists") && tableExists(db, null, "music_track_artists");
            // Artists are grouped by normalized_name, or by the normalized name when that is
            // empty. Rows whose key stays empty are never listed.
            String artistKey = "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql("COALESCE(NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')") + ")";
            ArrayList<String> artistImageParts = new ArrayList<>();
            if (hasColumn(db, "music_artists", "picture_url")) artistImageParts.add("NULLIF(ar.picture_url,'')");
            if (hasColumn(db, "music_artists", "image_url")) artistImageParts.add("NULLIF(ar.image_url,'')");
            if (hasColumn(db, "music_artists", "photo_url")) artistImageParts.add("NULLIF(ar.photo_url,'')");
            artistImageParts.add("''");
            // SQLite COALESCE needs at least two arguments, so with no image column only the
            // literal '' is used.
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
            // Bind order follows the placeholders: library id, optional letter prefix, limit,
            // offset. A limit below 1 becomes 1 and a negative offset becomes 0, so an unbounded
            // page is never requested.
            ArrayList<String> pageArgs = new ArrayList<>();
            pageArgs.add(String.valueOf(libraryFilter));
            pageArgs.addAll(legacyArgs);
            pageArgs.add(String.valueOf(Math.max(1, limit)));
            pageArgs.add(String.valueOf(Math.max(0, offset)));
            // Album and track counts and the fallback cover are taken only for rep_id, the
            // smallest id in each group. The artist's own image wins; otherwise the cover comes
            // from the first album by position, then earliest year (a missing year counts as
            // 9999), then id.
            try (Cursor c = db.rawQuery(sql, pageArgs.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    // Artist ids are shifted below -400000000000, so rep_id 12 becomes
                    // -400000000012.
                    MediaEntry e = new MediaEntry(-400000000000L - c.getLong(0), c.getLong(1), "artist", c.getString(2), "", 0, "", "", "", "", "", "", "", 0L,
                            c.getInt(3) + " album · " + c.getInt(4) + " brani", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(5), c.getString(5), c.getString(6), c.getString(7), false, 0L, 0L);
                    // failures holds the album count and attempts the track count.
                    e.failures = c.getInt(3);
                    e.attempts = c.getInt(4);
                    out.add(e);
                }
            }
        } catch (Exception ex) {
            Log.w("LorvalorMediaRepo", "music artists query failed", ex);
            // A failure part way through discards rows already read and returns an empty list.
            out = new ArrayList<>();
        } finally {
            // finally closes the handle on every path, including the early returns inside try.
            db.close();
        }
        return out;
    }

    public final ArrayList querySeries(int limit, long libraryFilter) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            // Series key: a non-empty series_key column wins. Otherwise it is the sort_title
            // before its first " S", lowercased and trimmed, so "Lost S01E02" gives "lost". With
            // no " S" in sort_title, title and then file_name are used.
            String seriesKeySql = hasColumn(db, "media_items", "series_key")
                ? "COALESCE(NULLIF(i.series_key,''), lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END)))"
                : "lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END))";
            // Episodes are grouped by series key. canonical_title also drops a trailing " (YYYY)",
            // which is 7 characters, so "Doctor Who (2005)" and "Doctor Who" both become "doctor
            // who". The best CTE then keeps, for each canonical title, only the group with the
            // most episodes; on a tie the smaller series key wins.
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
            // Bind order is library id, then limit.
            try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(libraryFilter), String.valueOf(limit)})) {
                while (c.moveToNext()) {
                    // Id, title and year come from a matching 'series' item when one exists,
                    // otherwise from the group's lowest episode id. Poster and backdrop follow the
                    // same id.
                    MediaEntry e = new MediaEntry(c.getLong(0), libraryFilter, "series", c.getString(1), "", c.getInt(2), "", "", "", "", "", "", "", 0L,
                        c.getInt(3) + " episodi", "", "", "", 0D, 0, 0D, 0, 0,
                        c.getString(7), c.getString(8), c.getString(5), c.getString(6), false, 0L, 0L);
                    // failures holds the episode count and attempts the distinct season count. A
                    // missing season number counts as season 0.
                    e.failures = c.getInt(3);
                    e.attempts = c.getInt(4);
                    out.add(e);
                }
            }
        } catch (Exception ignored) {
            // Any failure yields an empty list without logging.
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

    /**
     * extraWhere is appended verbatim after the library filter, and args fill its placeholders in
     * order. It may refer to aliases a and ar, but ar exists only when music_artists does;
     * otherwise the query fails and an empty list is returned.
     */
    public final ArrayList queryFastMusicArtists(long libraryFilter, int limit, int offset, String extraWhere, String[] args) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            // Without music_albums there is nothing to derive artists from.
            if (!tableExists(db, null, "music_albums")) return out;
            boolean hasArtists = tableExists(db, null, "music_artists");
            String join = hasArtists ? "LEFT JOIN music_artists ar ON ar.id=a.artist_id " : "";
            String raw = hasArtists ? "COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), NULLIF(ar.sort_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            String sort = hasArtists ? "COALESCE(NULLIF(ar.sort_name,''), NULLIF(ar.name,''), NULLIF(a.artist_name,''), '')" : "COALESCE(NULLIF(a.artist_name,''), '')";
            // With music_artists present, a non-empty normalized_name is the grouping key;
            // otherwise the normalized name is used. The album's own artist_name wins for the
            // display name, while the linked artist's sort_name wins for ordering.
            String key = hasArtists ? "COALESCE(NULLIF(ar.normalized_name,''), " + normalizedTitleSql(raw) + ")" : normalizedTitleSql(raw);
            // Album count counts distinct albums, track count sums the albums' track_count, and
            // MAX keeps one cover among the artist's albums.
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
            // A null args binds nothing extra.
            if (args != null) Collections.addAll(realArgs, args);
            realArgs.add(String.valueOf(Math.max(1, limit)));
            realArgs.add(String.valueOf(Math.max(0, offset)));
            try (Cursor c = db.rawQuery(sql, realArgs.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    String artistKey = c.getString(2);
                    // rep_id is 0 when no album in the group carries an artist id.
                    long repId = c.getLong(0);
                    // Senza id artista si usa un id derivato dalla chiave normalizzata.
                    if (repId <= 0) repId = hashKey(artistKey);
                    // A hashed id gets the same negative offset as a real one.
                    MediaEntry e = new MediaEntry(-400000000000L - repId, c.getLong(1), "artist", c.getString(3), "", 0, "", "", "", "", "", "", "", 0L,
                            c.getInt(4) + " album · " + c.getInt(5) + " brani", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(6), c.getString(6), c.getString(7), c.getString(8), false, 0L, 0L);
                    e.failures = c.getInt(4);
                    e.attempts = c.getInt(5);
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

    /**
     * like is bound as given, so the caller supplies any % wildcards. A libraryFilter of 0 or less
     * searches every library whose type is 'series'.
     */
    public final ArrayList querySeriesByTitle(long libraryFilter, int limit, String like, int offset) {
        ArrayList<MediaEntry> out = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return out;
        try {
            boolean hasSeriesKey = hasColumn(db, "media_items", "series_key");
            String seriesKey = hasSeriesKey
                    ? "COALESCE(NULLIF(i.series_key,''), lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END)))"
                    : "lower(trim(CASE WHEN instr(COALESCE(i.sort_title,''),' S')>0 THEN substr(i.sort_title,1,instr(i.sort_title,' S')-1) ELSE COALESCE(i.title,i.file_name,'') END))";
            // Posters and backdrops are looked up on any item in the same library with the same
            // series key, lowest image id first. An image on the series item or on any episode
            // therefore qualifies.
            String matchSeriesKey = hasSeriesKey
                    ? "COALESCE(NULLIF(si.series_key,''), lower(trim(CASE WHEN instr(COALESCE(si.sort_title,''),' S')>0 THEN substr(si.sort_title,1,instr(si.sort_title,' S')-1) ELSE COALESCE(si.title,si.file_name,'') END)))=g.series_key"
                    : "lower(trim(CASE WHEN instr(COALESCE(si.sort_title,''),' S')>0 THEN substr(si.sort_title,1,instr(si.sort_title,' S')-1) ELSE COALESCE(si.title,si.file_name,'') END))=g.series_key";
            // Grouping is by library and series key. Unlike querySeries, no merge by canonical
            // title is made.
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
            // Bind order is optional library id, pattern, limit, offset. Limit and offset are
            // bound as passed.
            if (libraryFilter > 0) args.add(String.valueOf(libraryFilter));
            args.add(like); args.add(String.valueOf(limit)); args.add(String.valueOf(offset));
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    MediaEntry e = new MediaEntry(c.getLong(0), c.getLong(1), "series", c.getString(2), "", c.getInt(3), "", "", "", "", "", "", "", 0L,
                            c.getInt(4) + " episodi", "", "", "", 0D, 0, 0D, 0, 0,
                            c.getString(8), c.getString(9), c.getString(6), c.getString(7), false, 0L, 0L);
                    // failures holds the episode count and attempts the season count.
                    e.failures = c.getInt(4);
                    e.attempts = c.getInt(5);
                    out.add(e);
                }
            }
        } catch (Exception ignored) {
            // Any failure yields an empty list without logging.
            return new ArrayList<>();
        } finally {
            db.close();
        }
        return out;
    }

}
