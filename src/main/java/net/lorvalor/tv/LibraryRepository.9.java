package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Serves music browse lists from the media database, preferring precomputed td_app_* tables and
 * falling back to live queries on the raw tables. It also records playback progress in the
 * user-state database.
 */
public final class LibraryRepository {
    /**
     * 600,000 ms is 10 minutes. It applies only to the fallback genre list in getGenres.
     */
    private static final long CACHE_TTL_MS = 600_000L;
    /**
     * Matches "Season 02" or "stagione 3" in any case. Leading zeros are dropped and group 1 holds
     * up to three digits.
     */
    public static final Pattern seasonPattern = Pattern.compile(
            "(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");

    public final Context context;
    /**
     * Holds ElapsedList values keyed by "libraryId|false". Every access synchronizes on the map
     * itself.
     */
    public final HashMap cache = new HashMap();

    public final ArrayList getArtistGenres(long libraryId, int offset, String artistId, int genreType) {
        String text;
        if (artistId == null) {
            text = "";
        } else {
            text = artistId.trim();
        }

        // A null or blank argument returns the unfiltered artist list.
        if (TextUtils.isEmpty(text)) {
            return queryMusicArtists(libraryId, offset, "", genreType);
        }
        String value = normalizeTitle(text);
        ArrayList list;

        String value2;
        // If normalization leaves nothing, the precomputed lookup is skipped and the live filter
        // gets the trimmed text.
        if (TextUtils.isEmpty(value)) {
            list = null;
        } else {
            list = loadArtists("td_app_music_artist_genres", libraryId,
                    " AND genre_key=? ", new String[]{value}, offset, genreType);
        }

        // A null result from the precomputed table falls through to the live query, and an empty
        // list does not.
        if (list != null) {
            return list;
        }
        else {
            SQLiteDatabase database = MediaDatabaseUtils.getExistingMediaDb(context);
            // With no media database the result is an empty list, never null.
            if (database == null) {
                return new ArrayList();
            }

            try {
                OptionSet optionSet = genreFilter(database, text);
                value2 = optionSet.label;
                String[] values = optionSet.values;
                return queryFastMusicArtists(libraryId, offset, genreType, value2, values);
            } finally {
                database.close();
            }
        }
    }

    public final ArrayList getArtistYears(long libraryId, int itemId, int offset, int genreType) {
        // An itemId of 0 or less means no year filter.
        if (itemId <= 0) {
            return queryMusicArtists(libraryId, offset, "", genreType);
        }
        ArrayList value = null;
        if (itemId > 0) {
            // The year is bound as text and cast back to INTEGER in SQL, so it compares
            // numerically.
            value = loadArtists("td_app_music_artist_years", libraryId, " AND year=CAST(? AS INTEGER) ",
                    new String[]{String.valueOf(itemId)}, offset, genreType);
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
                OptionSet filter = yearFilter(database, itemId);
                String[] values = filter.values;
                str = filter.label;
                return queryFastMusicArtists(libraryId, offset, genreType, str, values);
            } finally {
                database.close();
            }
        }
    }

    public final ArrayList getGenres(long libraryId, int offset, int albumId) {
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
                    // The normalized "Senza genere" key is excluded from both the count and the
                    // page. A library whose only precomputed row is that placeholder falls back to
                    // the live scan.
                    params.add(genreQuery);
                    int count = queryInt(database,
                            "SELECT COUNT(*) FROM td_app_music_genres WHERE library_id=? "
                                    + " AND genre_key<>? ",
                            params.toArray(new String[0]));
                    if (count > 0) {
                        isPrebuilt = true;
                        ArrayList<String> pagedParams = new ArrayList(params);
                        // The parameter named offset is the page size and albumId is the start
                        // row: they bind to LIMIT and OFFSET in that order, with the size raised
                        // to at least 1 and the start to at least 0.
                        pagedParams.add(String.valueOf(Math.max(1, offset)));
                        pagedParams.add(String.valueOf(Math.max(0, albumId)));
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
                                // The synthetic id is always at or below -10000, so it never
                                // matches a positive row id. Even for Integer.MIN_VALUE, where
                                // Math.abs overflows and the int stays negative, the result is
                                // -2147493648.
                                long itemId = -Math.abs(("genre|" + libraryId + "|" + genreKey).hashCode()) - 10000L;
                                String albumNote = albumCount + " album · " + trackCount + " brani";
                                MediaEntry entry = new MediaEntry(itemId, libraryId, "genre",
                                        cursor.getString(1), "", 0, "", "", "", "",
                                        "", "", "", 0L, albumNote, "", "", "", 0.0D, 0,
                                        0.0D, 0, 0, cursor.getString(4), cursor.getString(4),
                                        cursor.getString(5), cursor.getString(6), false, 0L, 0L);
                                // failures and attempts carry the album and track counts so
                                // callers can read them without parsing the subtitle.
                                entry.failures = albumCount;
                                entry.attempts = trackCount;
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
            // The fallback result is cached as the full unpaged list under "libraryId|false" for
            // CACHE_TTL_MS. Every page is then sliced from the same sorted list.
            String cacheKey = libraryId + "|" + false;
            synchronized (cache) {
                ElapsedList cachedEntry = (ElapsedList) cache.get(cacheKey);
                if (cachedEntry != null
                        && SystemClock.elapsedRealtime() - cachedEntry.startTime < CACHE_TTL_MS) {
                    return subListPage(cachedEntry.items, offset, albumId);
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
                    // NULLIF turns '' into NULL so COALESCE moves on. Metadata genres_json wins,
                    // then the album's own genres_json, and otherwise the result is ''. The WHERE
                    // clause repeats the expression to skip both '' and '[]'.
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
                                // Column 1 is the album's library_id, and this query always
                                // supplies an empty image.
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
                            // One grouped genre string may split into several names. Each name is
                            // credited with that group's full track count, merged into the same
                            // map as the album counts.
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
                // On failure nothing is cached, so the next call retries the scan.
                Log.w("LorvalorMediaRepo", "music genre query failed", e);
                return new ArrayList();
            } finally {
                musicDb.close();
            }
            ArrayList list = new ArrayList(genres.values());
            // The sort runs before caching, which keeps page boundaries stable across calls.
            Collections.sort(list, new androidx.media3.datasource.cache.a_2(10));
            synchronized (cache) {
                cache.put(cacheKey, new ElapsedList(list));
            }
            return subListPage(list, offset, albumId);
        }
    }

    public final ArrayList getPlaylists(int offset, int albumId) {
        ArrayList playlists = loadPlaylists();
        ArrayList items = new ArrayList();
        // albumId is the start index, clamped to 0..size, and offset is the page size, at least 1.
        // For example, with 10 playlists, albumId 8 and offset 5 this gives indices 8 and 9.
        int to = Math.max(0, Math.min(albumId, playlists.size()));
        int end = Math.min(playlists.size(), to + Math.max(1, offset));
        while (to < end) {
            TimedValue playlist = (TimedValue) playlists.get(to);
            // Playlist ids use the -500000000000 base, separate from years (-600000000000 minus
            // the year) and genres (-10000 and below).
            MediaEntry entry = new MediaEntry(
                    -500000000000L - playlist.size,
                    0,
                    "playlist",
                    playlist.name,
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
                    playlist.index + " brani",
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
            entry.failures = playlist.index;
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
        // Ids of 0 or less are ignored and nothing is written.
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
            // A finished item stores position 0, so the next playback starts from the beginning
            // rather than near the end.
            if (!useLocalItems) {
                position = Math.max(0L, currentPosition);
            }
            String timestamp = currentTimestamp();
            long now = System.currentTimeMillis();
            // Both the progress row and the watch-state row commit together or not at all.
            database.beginTransaction();
            Object[] args = new Object[6];
            args[0] = videoId;
            args[1] = videoId;
            args[2] = position;
            args[3] = maxDuration;
            args[4] = timestamp;
            args[5] = now;
            // The subselect reuses the existing row id for this item's default profile, so REPLACE
            // overwrites that row instead of adding one. When no row exists, id is NULL and SQLite
            // assigns a new one.
            database.execSQL(
                    "INSERT OR REPLACE INTO media_playback_progress(id, item_id, profile, position_ms, duration_ms, updated_at, source, updated_at_ms) VALUES ((SELECT id FROM media_playback_progress WHERE item_id=? AND COALESCE(profile,'default')='default'), ?, 'default', ?, ?, ?, 'local', ?)",
                    args);
            // A finished item is always watched. Otherwise the raw currentPosition must reach 90%
            // of the duration: for 3,600,000 ms that means 3,240,000 ms. A duration of 0 or less
            // never counts as watched.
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
            // endTransaction can throw if setup failed before beginTransaction. It is swallowed so
            // close still runs and the original exception is the one that propagates.
            try {
                database.endTransaction();
            } catch (Exception ignored) {
            }
            database.close();
        }
        // Publishing, backup marking and Trakt sync run only after a successful write and after
        // the database is closed.
        TvHomePublisher.schedulePublish(context, useLocalItems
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
            // Only the default profile is read. The LEFT JOIN keeps empty playlists with a count
            // of 0. The newest come first, with ties broken by name ignoring case.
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

    public final ArrayList getYears(long libraryId, int offset, int albumId) {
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
                                        String.valueOf(Math.max(1, offset)),
                                        String.valueOf(Math.max(0, albumId))});
                        try {
                            while (cursor.moveToNext()) {
                                int year = cursor.getInt(0);
                                int albumCount = cursor.getInt(1);
                                int trackCount = cursor.getInt(2);
                                String description = albumCount + " album · " + trackCount + " brani";
                                // Year entries use the -600000000000 base minus the year, e.g.
                                // 1999 gives -600000001999.
                                MediaEntry entry = new MediaEntry(-600000000000L - year, libraryId,
                                        "year", String.valueOf(year), "", year, "", "", "", "", ""
                                        , "", "", 0L, description, "", "", "", 0.0D, 0, 0.0D, 0,
                                        0, cursor.getString(3), cursor.getString(3),
                                        cursor.getString(4), cursor.getString(5), false, 0L, 0L);
                                entry.failures = albumCount;
                                entry.attempts = trackCount;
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
            // Unlike genres, the live year list is not cached, and its query errors propagate to
            // the caller after the database is closed.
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
                                .valueOf(Math.max(1, offset)), String.valueOf(Math.max(0, albumId))}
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
                        entry.failures = albumCount;
                        entry.attempts = trackCount;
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
            // Twice the limit is fetched so enough distinct items remain after deduplication.
            int indexLimit = limit * 2;
            String[] indexArgs = new String[]{
                    "%" + trimmed.toLowerCase(Locale.ROOT) + "%",
                    String.valueOf(Math.max(1, indexLimit))};
            ArrayList ids = queryItemIds(
                    "SELECT item_id FROM td_app_search WHERE search_text LIKE ? ORDER BY sort_title COLLATE NOCASE LIMIT ?",
                    indexArgs, Math.max(1, indexLimit));
            if (!ids.isEmpty()) {
                ArrayList indexed = loadItemSummaries(ids, Math.max(indexLimit, limit));
                if (!indexed.isEmpty()) {
                    return distinctLimit(dedupeItems(indexed), limit);
                }
            }
        }

        // For an empty query the pattern is "%%", which matches every title.
        String pattern = "%" + trimmed + "%";
        String[] movieArgs = new String[]{pattern, pattern, pattern};
        ArrayList results = new ArrayList();
        results.addAll(queryItemSummaries(" WHERE i.type='movie' AND (COALESCE(i.title,'') LIKE ? " +
                        "OR COALESCE(i.original_title,'') LIKE ? OR COALESCE(i.file_name,'') " +
                        "LIKE ?) ",
                movieArgs, limit, 0, " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) " +
                        "COLLATE NOCASE "));
        // Movies fill the list first. Series and then series titles only get the slots still left.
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

        // The sources can return the same item, so results are deduplicated before trimming to the
        // limit.
        return distinctLimit(dedupeItems(results), limit);
    }
}
