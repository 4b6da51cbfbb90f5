package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads media-library data from the existing media database and playlist data from the user-state
 * database. Each method opens and closes its own connection.
 */
public final class LibraryRepository {
    public final Context context;

    public final HashMap<Long, Integer> countTmdbItemsByLibrary() {
        HashMap<Long, Integer> out = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            db = MediaDatabaseUtils.getExistingMediaDb(context);
            if (db == null) return out;
            // COUNT DISTINCT on type:provider_id counts a TMDB id once per library even when
            // several items share it. A movie and a series with the same id count separately. The
            // LEFT JOINs keep libraries with no match, giving 0. A NULL enabled counts as enabled,
            // and music libraries are left out.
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
            // Libraries read before the failure stay in the returned map.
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
            // Without the attached user-state tables the joins are left out and watched, position
            // and duration become literal 0, so the query still runs.
            boolean userStateAttached = attachUserStateDb(db);
            boolean hasWatchState = userStateAttached && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgress = userStateAttached && tableExists(db, "user_state", "media_playback_progress");
            // Tracks with no media item are keyed by their negated track id, so track row 7 stores
            // its state under item_id -7. Only the 'default' profile is read, and a NULL profile
            // counts as default.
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
            // The album id is sent unsigned, so -42 matches a.id=42 and 42 matches a.item_id=42.
            String albumArg = String.valueOf(albumId < 0L ? -albumId : albumId);
            String posterSql = posterColumnSql(db, "p");
            String qualitySql = audioQualitySql(db);
            // Every column index read below depends on this order: qualitySql and posterSql must
            // each expand to exactly one expression, or every index after 8 and 17 shifts.
            // substr(...,9) drops the 8-character 'tdmulti:' prefix, so 'tdmulti:abc' gives 'abc'.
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
                    // Column 17 fills two fields. Duration is read as a double, and the type is
                    // always "track" whatever column 2 holds.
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
                if (entry != null && !entry.videoFileIds.isEmpty()) {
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
            // This also runs on the early return when the music tables are absent.
            db.close();
        }
    }

    public final long createMusicPlaylist(String name) {
        // A null or blank name creates nothing and returns 0. Database errors are not caught here
        // and reach the caller.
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
            String now = nowTimestamp();
            // If a constraint makes the insert a no-op, the name lookup below still finds the
            // existing row. A repeated name can then return an existing id, and the backup is
            // still marked dirty.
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
        long playlistId = playlistIdOf(playlist);
        if (playlistId <= 0L) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) {
            return new ArrayList<>();
        }
        ArrayList<MediaEntry> list;
        try {
            // Tracks come from the user-state playlist table and are resolved one at a time
            // against the media db.
            if (!attachUserStateDb(db) || !tableExists(db, "user_state", "music_playlist_tracks")) {
                return new ArrayList<>();
            }
            list = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT item_id FROM user_state.music_playlist_tracks WHERE playlist_id=? ORDER BY position, id LIMIT ?",
                    new String[]{String.valueOf(playlistId), String.valueOf(Math.max(1, limit))})) {
                while (cursor.moveToNext()) {
                    ArrayList<MediaEntry> found = queryItems(" WHERE i.id=? ",
                            new String[]{String.valueOf(cursor.getLong(0))}, 1, 0, " ORDER BY i.id ", true);
                    MediaEntry track = found.isEmpty() ? null : found.get(0);
                    // Playlist rows whose item no longer exists in the media db are skipped, so
                    // the list can be shorter than the limit.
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
        String value = imageColumnSql(db, "lg");
        String order = hasColumn(db, "media_images", "selected") ? "ORDER BY COALESCE(lg.selected,0) DESC, lg.id DESC " : "ORDER BY lg.id DESC ";
        String mediaSql = "COALESCE((SELECT " + value
            + " FROM media_images lg WHERE lg.item_id=i.id AND lower(COALESCE(lg.type,'')) IN ('logo','clearlogo','clear_logo','title','title_logo','titleimage','title_image') AND " + value + "!='' "
            + order + "LIMIT 1), '')";
        // A non-empty main_logo from td_app_media_cards wins. Otherwise the newest logo-type image
        // is used, with selected images first when that column exists. Type names are matched
        // case-insensitively.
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
                    // The first payload row ends the lookup.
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
            // With no payload row the theme and trailer fields stay at their defaults, and source
            // only records which older tables exist.
            boolean hasTrailerTable = tableExists(db, null, "media_videos")
                    || tableExists(db, null, "media_trailers")
                    || tableExists(db, null, "media_item_videos");
            boolean hasThemeTable = tableExists(db, null, "media_themes")
                    || tableExists(db, null, "media_theme_audio")
                    || tableExists(db, null, "media_item_themes");
            info.source = "legacy_tables itemId=" + itemId + " trailerTables=" + hasTrailerTable + " themeTables=" + hasThemeTable;
        } catch (Exception e) {
            // Failures are reported through source instead of being thrown.
            info.source = "diagnostic_failed:" + e.getMessage();
        } finally {
            db.close();
        }
        return info;
    }

    public final String getLogoUrl(long itemId) {
        // Ids of zero or less return "" without opening the database.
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
            // Same order as buildClearLogoSql: card main_logo first, then the newest logo-type
            // image, with selected images first.
            if (!tableExists(db, null, "media_images")) return "";
            String value = imageColumnSql(db, "img");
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
            // Sources are tried in order: the detail payload, then media_external_ids ('tmdb' or
            // 'tmdb-series'), then media_metadata. The newest non-empty match in each source is
            // taken.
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
            // Errors are logged and the method falls through to "".
            Log.w("LorvalorMediaRepo", "tmdb id lookup failed itemId=" + itemId, e);
        } finally {
            db.close();
        }
        return "";
    }
}
