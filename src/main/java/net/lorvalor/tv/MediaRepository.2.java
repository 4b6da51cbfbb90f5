package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class MediaRepository {
    /**
     * Group 1 holds the season number with leading zeros dropped, so "Stagione 02" gives "2". Case
     * is ignored, and at most three digits may follow, so "season 1234" does not match.
     */
    public static final Pattern SEASON_NAME_PATTERN = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");
    /**
     * Same rule for the short form: "S01" gives "1" and "s7" gives "7". A run such as "s1234" has
     * no word boundary after three digits, so it does not match.
     */
    public static final Pattern SEASON_CODE_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");
    public final HashMap cache = new HashMap<>();
    public final Context context;

    public ArrayList<MediaItem> getItemsOrdered(ArrayList<Long> itemIds, int limit) {
        if (itemIds.isEmpty()) {
            return new ArrayList<MediaItem>();
        }
        // The limit is clamped to 1..250, so 0 becomes 1 and 1000 becomes 250. Ids beyond that
        // count are ignored.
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
            // Ids are longs, so they go into the CASE text directly. When an id repeats, SQLite
            // takes the first matching WHEN, so that row sorts by its earliest index.
            order.append(" WHEN ").append(id).append(" THEN ").append(i);
            args[i] = String.valueOf(id);
        }
        // Rows that match no WHEN rank after every requested id.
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
                // Two statement forms are kept because created_at may be missing from the table.
                if (hasColumn(database, "media_favorites", "created_at")) {
                    // The subquery reuses the id of the existing row for this item and the default
                    // profile, so the replace overwrites that row instead of adding another. A
                    // NULL profile counts as the default one.
                    database.execSQL("INSERT OR REPLACE INTO media_favorites(id, item_id, profile, favorite, created_at, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', 1, ?, ?, 'local', ?)", new Object[]{itemId, itemId, now, now, nowMs});
                } else {
                    database.execSQL("INSERT OR REPLACE INTO media_favorites(id, item_id, profile, favorite, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', 1, ?, 'local', ?)", new Object[]{itemId, itemId, now, nowMs});
                }
            } else {
                // The delete uses the same profile rule as the insert, so it removes exactly the
                // row the insert would replace.
                database.execSQL("DELETE FROM media_favorites WHERE item_id=? AND COALESCE(profile,'default')='default'", new Object[]{itemId});
            }
        } finally {
            database.close();
        }
        // This runs only after the write has succeeded and the database is closed. If the write
        // throws, nothing is marked and no sync is queued.
        MainActivity.markUserStateBackupDirty(context, favorite ? "favorite_added" : "favorite_removed");
        // Sincronizza il preferito se il servizio è connesso
        TraktSyncManager traktSync = TraktSyncManager.getInstance(context);
        if (traktSync.isConnected() && itemId > 0) {
            traktSync.executor.execute(new TraktSyncTask(traktSync, itemId, favorite, 1));
        }
    }

    public boolean moveTrackInPlaylist(long playlistId, long itemId, int direction) {
        // Only the sign of direction matters: negative moves the track up, positive moves it down.
        if (playlistId <= 0 || itemId <= 0 || direction == 0) {
            return false;
        }
        SQLiteDatabase database = MediaDatabaseUtils.openUserStateDb(context);
        boolean changed = false;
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
            // Ordering by (position, id) gives a strict order even when two tracks share a
            // position. The neighbour is the next row in that order, in the requested direction.
            Cursor neighbor = database.rawQuery(direction < 0
                    ? "SELECT id, position FROM music_playlist_tracks WHERE playlist_id=? AND (position<? OR (position=? AND id<?)) ORDER BY position DESC, id DESC LIMIT 1"
                    : "SELECT id, position FROM music_playlist_tracks WHERE playlist_id=? AND (position>? OR (position=? AND id>?)) ORDER BY position ASC, id ASC LIMIT 1", new String[]{String.valueOf(playlistId), String.valueOf(position), String.valueOf(position), String.valueOf(rowId)});
            long otherId;
            int otherPosition;
            try {
                // At either end of the list there is no neighbour, so nothing changes.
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
            // Set right after the transaction begins, so the finally block ends a transaction only
            // when one was started. The early returns above only close the database.
            changed = true;
            database.execSQL("UPDATE music_playlist_tracks SET position=? WHERE id=?", new Object[]{otherPosition, rowId});
            database.execSQL("UPDATE music_playlist_tracks SET position=? WHERE id=?", new Object[]{position, otherId});
            database.execSQL("UPDATE music_playlists SET updated_at=? WHERE id=?", new Object[]{currentTimestamp(), playlistId});
            // If any update above throws, this is skipped, and endTransaction then rolls all three
            // updates back.
            database.setTransactionSuccessful();
            MainActivity.markUserStateBackupDirty(context, "playlist_track_moved");
        } finally {
            if (changed) {
                try { database.endTransaction(); } catch (Exception ignored) {}
            }
            database.close();
        }
        return true;
    }


    public MediaItem getAlbumForTrack(long itemId) {
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return null;
        }
        try {
            if (!tableExists(database, null, "music_albums") || !tableExists(database, null, "music_tracks")) {
                return null;
            }
            boolean artistsTable = tableExists(database, null, "music_artists");
            // NULLIF turns empty names into NULL so COALESCE moves on to the next source.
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
            // Albums without a media item come back with id -a.id. getAlbumDetail reads a negative
            // id as an album row id, so these albums can still be opened.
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
                MediaItem item = new MediaItem(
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
                // The count is kept as a number as well as in the "N brani" label.
                item.itemCount = cursor.getInt(5);
                return item;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Any query failure yields null, and the database is still closed in finally.
            Log.w("LorvalorMediaRepo", "music album for track failed", e);
            return null;
        } finally {
            database.close();
        }
    }

    public MediaItem getItem(long itemId) {
        ArrayList<MediaItem> result = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(itemId)}, 1, 0, " ORDER BY i.id ", true);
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
            // A negative id means minus the music_albums row id. This matches the ids built in
            // getAlbumForTrack.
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

    public MediaItem findArtistByName(long libraryId, String artistName) {
        String key = normalizeTitle(artistName);
        if (libraryId <= 0 || TextUtils.isEmpty(key)) {
            return null;
        }
        // The cached artist table is checked first. The paged scan below runs only when that
        // lookup has no match.
        ArrayList<MediaItem> cached = loadArtists("td_app_music_artists", libraryId, " AND artist_key=? ", new String[]{key}, 1, 0);
        if (cached != null && !cached.isEmpty()) {
            return cached.get(0);
        }
        // Ricerca a pagine tra gli artisti della libreria
        for (int offset = 0; offset < 8000; offset += 400) {
            List<MediaItem> artists = queryMusicArtists(libraryId, 400, "", offset);
            for (MediaItem artist : artists) {
                if (artist != null && TextUtils.equals(normalizeTitle(artist.displayName()), key)) {
                    return artist;
                }
            }
            if (artists.size() < 400) {
                break;
            }
        }
        return null;
    }

    public MediaItem resolveItem(MediaItem item) {
        if (item == null || item.id <= 0) {
            return item;
        }
        MediaItem fresh = getItem(item.id);
        // If the row is gone or its type has changed, the caller's copy is returned unchanged.
        if (fresh == null || !TextUtils.equals(fresh.type, item.type)) {
            return item;
        }
        // Mantiene i contatori più alti tra la copia ricevuta e quella letta dal database
        fresh.childCount = Math.max(item.childCount, fresh.childCount);
        fresh.itemCount = Math.max(item.itemCount, fresh.itemCount);
        fresh.markedCount = Math.max(item.markedCount, fresh.markedCount);
        if ("series".equals(fresh.type)) {
            MediaItem clean = applyCleanTitle(fresh);
            return clean == null ? fresh : clean;
        }
        if ("season".equals(fresh.type)) {
            return withSeasonCount(fresh, null);
        }
        return fresh;
    }

    public MediaMeta getItemRef(long itemId) {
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
            // When no source id is stored, the local item id is used for the command.
            if (sourceId <= 0) {
                sourceId = itemId;
            }
            // Without a responsible bot there is no command to send, so the command is left empty.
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

    public MediaMeta getRefTarget(ArrayList refs) {
        if (refs == null || refs.isEmpty()) {
            return MediaMeta.EMPTY;
        }
        SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
        if (database == null) {
            return MediaMeta.EMPTY;
        }
        try {
            // Prima l'elemento, poi la libreria, infine il canale
            MediaMatch item = selectBestCandidate(database, refs);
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
            MediaMatch channel = selectBestMatch(database, refs);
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

    public MediaItem findNextEpisode(long itemId) {
        MediaItem current = getItem(itemId);
        if (current == null || !"episode".equals(current.type)) {
            return null;
        }
        // The score packs season and episode into one number: S2E5 gives 2005. Negative numbers
        // count as 0, and episode numbers of 1000 or more would run into the next season.
        int currentScore = Math.max(0, current.seasonNumber) * 1000 + Math.max(0, current.episodeNumber);
        // First try: same non-empty series_key. Ties are broken by larger file size.
        ArrayList<MediaItem> items = distinctItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')!='' AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > ? ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.id), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        // Second try: the same season parent, or any season that shares a parent with the current
        // season.
        items = distinctItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND (  i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)   OR i.parent_id IN (      SELECT sibling.id FROM media_items current_season       JOIN media_items sibling ON sibling.parent_id=current_season.parent_id       WHERE current_season.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)  )) AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > ? ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.id), String.valueOf(current.id), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        // Third try: any episode in the library from this season onward, scored the same way.
        items = distinctItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.season_number,0)>=? AND (COALESCE(i.season_number,0)*1000 + COALESCE(i.episode_number,0)) > ? ", new String[]{String.valueOf(current.libraryId), String.valueOf(Math.max(0, current.seasonNumber)), String.valueOf(currentScore)}, 20, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.size,0) DESC ", true));
        if (!items.isEmpty()) {
            return items.get(0);
        }
        // Last try: the next id within the same series_key or parent, for episodes whose numbers
        // are missing.
        items = distinctItems(queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND i.id>? AND (  COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)   OR i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1)) ", new String[]{String.valueOf(current.libraryId), String.valueOf(current.id), String.valueOf(current.id), String.valueOf(current.id)}, 20, 0, " ORDER BY i.id ASC, COALESCE(i.size,0) DESC ", true));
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
                // A missing row, a NULL type or any error all give an empty string.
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

    public MediaItem withSeasonCount(MediaItem season, MediaItem fallback) {
        // At most 5000 episodes are read to count the season.
        ArrayList<MediaItem> episodes = getEpisodesPage(season, 5000, 0);
        if (episodes.isEmpty()) {
            return season;
        }
        // The season path is taken from its first episode. If it differs, a copy is returned and
        // the original season is left unchanged.
        String cleanPath = getSeasonPath(episodes.get(0));
        if (!TextUtils.isEmpty(cleanPath) && !TextUtils.equals(cleanPath, normalizePath(season.path))) {
            MediaItem copy = copyWithGroup(season, cleanPath);
            copy.itemCount = Math.max(season.itemCount, distinctItems(episodes).size());
            // The marked count is taken from fallback only on this copy path.
            if (fallback != null) {
                copy.markedCount = fallback.markedCount;
            }
            return copy;
        }
        season.itemCount = Math.max(season.itemCount, distinctItems(episodes).size());
        return season;
    }
}
