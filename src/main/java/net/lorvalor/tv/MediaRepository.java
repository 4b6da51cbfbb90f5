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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class MediaRepository {
    // Matches a season token such as "S01" or "s2" inside a name.
    public static final Pattern SEASON_TOKEN_PATTERN = Pattern.compile("(?i)(?:^|\\b)s0*(\\d{1,3})(?:\\b|$)");
    public final HashMap cache = new HashMap<>();
    public final Context context;

    public final void markWatched(long itemId, boolean watched) {
        // Ids of 0 or below are ignored, and nothing is written or published.
        if (itemId <= 0L) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(this.context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            LorvalorSupport.ensureSchema(db);
            String now = MediaRepository.currentTimestamp();
            long updatedAtMs = System.currentTimeMillis();
            db.beginTransaction();
            try {
                // The subselect reuses the id of the existing 'default' row (a missing profile
                // counts as 'default'), so REPLACE overwrites that row in place instead of adding
                // a second one; when no row matches, the id is NULL.
                db.execSQL("INSERT OR REPLACE INTO media_watch_state("
                        + "id, item_id, profile, watched, updated_at, manual_priority, source, updated_at_ms"
                        + ") VALUES ("
                        + "(SELECT id FROM media_watch_state WHERE item_id=? AND COALESCE(profile,'default')='default'), "
                        + "?, 'default', ?, ?, 1, 'manual', ?)",
                        new Object[]{itemId, itemId, watched ? 1 : 0, now, updatedAtMs});
                if (watched) {
                    // Marking as watched also resets the stored progress to 0/0, so the item no
                    // longer shows as partially played. Unwatching leaves the progress untouched.
                    db.execSQL("INSERT OR REPLACE INTO media_playback_progress("
                            + "id, item_id, profile, position_ms, duration_ms, updated_at, source, updated_at_ms"
                            + ") VALUES ("
                            + "(SELECT id FROM media_playback_progress WHERE item_id=? AND COALESCE(profile,'default')='default'), "
                            + "?, 'default', 0, 0, ?, 'manual', ?)",
                            new Object[]{itemId, itemId, now, updatedAtMs});
                }
                db.setTransactionSuccessful();
            } finally {
                // Errors while ending the transaction are swallowed so that db.close() in the
                // outer finally still runs.
                try { db.endTransaction(); } catch (Exception ignored) {}
            }
        } finally {
            db.close();
        }
        // Publishing, the backup flag and Trakt sync only run when both writes succeed, because an
        // exception from execSQL leaves before this point.
        TvHomePublisher.schedulePublish(this.context, watched ? "marked_watched" : "marked_unwatched");
        MainActivity.markUserStateBackupDirty(this.context, watched ? "marked_watched" : "marked_unwatched");

        TraktSyncManager traktMgr = TraktSyncManager.getInstance(this.context);
        if (traktMgr.isConnected() && itemId > 0) {
            traktMgr.executor.execute(new TraktSyncTask(traktMgr, itemId, watched, 0));
        }
    }

    public final int countMusicYears(long libraryId) {
        int precomputed = countRows("td_app_music_years", libraryId, "", new String[0]);
        // Any value of 0 or more is trusted, even 0. The scan of music_albums only runs when the
        // precomputed table is absent or failed.
        if (precomputed >= 0) return precomputed;
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
        if (db == null) return 0;
        try {
            if (!tableExists(db, null, "music_albums")) return 0;
            // Counts distinct positive years. Albums from 1999, 1999 and 2004 plus one with no
            // year give 2.
            return queryInt(db, "SELECT COUNT(*) FROM (SELECT COALESCE(year,0) y FROM music_albums WHERE library_id=? AND COALESCE(year,0)>0 GROUP BY y)",
                    new String[]{String.valueOf(libraryId)});
        } finally {
            db.close();
        }
    }

    public final int countRows(String tableName, long libraryId, String sqlAppend, String[] args) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
        // Returns -1, not 0, when the database, table or query is unavailable. This lets callers
        // tell "no precomputed data" apart from a real zero count.
        if (db == null) return -1;
        try {
            if (!tableExists(db, null, tableName)) return -1;
            java.util.ArrayList<String> sqlArgs = new java.util.ArrayList<String>();
            sqlArgs.add(String.valueOf(libraryId));
            java.util.Collections.addAll(sqlArgs, args);
            // tableName and sqlAppend go straight into the SQL text. Only libraryId and args are
            // bound, in that order, so placeholders in sqlAppend must line up with args.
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
        // Only entries whose name is "series" have seasons. Any other entry, or null, gets an
        // empty list.
        if (series == null || !"series".equals(series.name)) return new ArrayList<MediaEntry>();
        long startedAt = SystemClock.elapsedRealtime();
        long seriesRowId = series.rowId;
        // Season discovery tries each source in turn and returns the first non-empty result: the
        // summary table, episodes grouped by season_number, season-named folders, season rows
        // under the series, then season rows sharing the series key.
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
                                new String[]{String.valueOf(series.groupId), seriesKey});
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
                    // A failure drops every summary row read so far, so a partial list is never
                    // returned and the next source is tried.
                    summaries.clear();
                } finally {
                    tdDb.close();
                }
                // The summary database is already closed here. Seasons whose first episode id is 0
                // or no longer resolves to an item are left out.
                for (long[] row : summaries) {
                    int seasonNumber = (int) row[0];
                    long firstEpisodeId = row[1];
                    int episodeCount = (int) row[2];
                    if (firstEpisodeId <= 0L) continue;
                    ArrayList<MediaEntry> first = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(firstEpisodeId)}, 1, 0, " ORDER BY i.id ", false);
                    if (!first.isEmpty()) {
                        MediaEntry firstEpisode = first.get(0);
                        seasons.add(buildSeason(series, null, firstEpisode, seasonNumber, MediaRepository.getSeasonPath(firstEpisode), episodeCount));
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
                            new String[]{String.valueOf(series.groupId), fastSeriesKey});
                    try {
                        while (fastCursor.moveToNext()) {
                            int seasonNumber = fastCursor.getInt(0);
                            long firstEpisodeId = fastCursor.getLong(1);
                            int count = fastCursor.getInt(2);
                            ArrayList<MediaEntry> first = queryMediaItems(" WHERE i.id=? ", new String[]{String.valueOf(firstEpisodeId)}, 1, 0, " ORDER BY i.id ", false);
                            MediaEntry firstEpisode = first.isEmpty() ? null : first.get(0);
                            if (firstEpisode != null) fastSeasons.add(buildSeason(series, null, firstEpisode, seasonNumber, MediaRepository.getSeasonPath(firstEpisode), count));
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
                    new String[]{String.valueOf(series.groupId), String.valueOf(seriesRowId)},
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
                    String seasonSeriesTitle = MediaRepository.getSeriesTitle(season);
                    String key = season.groupId + "|" + seasonSeriesTitle + "|" + Math.max(0, season.season);
                    MediaEntry old = unique.get(key);
                    // Strict > keeps the first row when counts tie. Negative season numbers share
                    // the key of season 0.
                    if (old == null || season.failures > old.failures) unique.put(key, season);
                }
                return new ArrayList<MediaEntry>(unique.values());
            }
        }
        return new ArrayList<MediaEntry>();
    }

    public final ArrayList<MediaEntry> buildSeasons(MediaEntry series, ArrayList<MediaEntry> knownSeasons) {
        ArrayList<MediaEntry> folderSeasons = buildSeasonFolders(series, knownSeasons);
        if (!folderSeasons.isEmpty()) return folderSeasons;
        // The series-key query, capped at 12000 episodes, only runs when no episodes match the
        // series directly.
        ArrayList<MediaEntry> directEpisodes = listEpisodesMatching(series, false);
        List<MediaEntry> allCandidates = directEpisodes.isEmpty() && !TextUtils.isEmpty(getSeriesKey(series.rowId))
                ? queryMediaItems(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) ", new String[]{String.valueOf(series.groupId), String.valueOf(series.rowId)}, 12000, 0, " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.path,'') COLLATE NOCASE ", false)
                : directEpisodes;
        if (allCandidates.isEmpty()) return new ArrayList<MediaEntry>();
        LinkedHashMap<Integer, MediaEntry> seasonMetadata = new LinkedHashMap<Integer, MediaEntry>();
        // knownSeasons must not be null here. The first row for each number wins, unlike
        // buildSeasonFolders, which prefers the row with more episodes.
        for (MediaEntry season : knownSeasons) {
            int number = Math.max(0, season.season);
            if (!seasonMetadata.containsKey(number)) seasonMetadata.put(number, season);
        }
        LinkedHashMap<Integer, ArrayList<MediaEntry>> buckets = new LinkedHashMap<Integer, ArrayList<MediaEntry>>();
        LinkedHashMap<Integer, LinkedHashMap<String, Integer>> posterVotes = new LinkedHashMap<Integer, LinkedHashMap<String, Integer>>();
        for (MediaEntry episode : allCandidates) {
            String folderPosterUrl;
            String seasonPath = MediaRepository.getSeasonPath(episode);
            int number = -1;
            // The folder name decides the season. episode.season, clamped to 0, is used only when
            // the last path segment does not parse.
            if (!TextUtils.isEmpty(seasonPath)) number = MediaRepository.parseSeasonNumber(MediaRepository.lastPathSegment(seasonPath));
            if (number < 0) number = Math.max(0, episode.season);
            ArrayList<MediaEntry> bucket = buckets.get(number);
            if (bucket == null) {
                bucket = new ArrayList<MediaEntry>();
                buckets.put(number, bucket);
            }
            bucket.add(episode);
            // Votes count how many episodes share each season path, per season.
            if (TextUtils.isEmpty(folderPosterUrl = MediaRepository.getSeasonPath(episode))) continue;
            LinkedHashMap<String, Integer> votes = posterVotes.get(number);
            if (votes == null) {
                votes = new LinkedHashMap<String, Integer>();
                posterVotes.put(number, votes);
            }
            Integer previous = votes.get(folderPosterUrl);
            votes.put(folderPosterUrl, previous == null ? 1 : previous + 1);
        }
        ArrayList<Integer> orderedNumbers = new ArrayList<Integer>(buckets.keySet());
        // Numbers are sorted ascending, so season 0 (specials) comes first whatever order the
        // episodes arrived in.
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
                    // Strict < keeps the earliest path seen when vote counts tie.
                    if (votes2 <= bestVotes) continue;
                    bestVotes = votes2;
                    posterUrl = group.getKey();
                }
            }
            // When no episode has a season path, the poster falls back to the known season row, or
            // "" if there is none.
            if (TextUtils.isEmpty(posterUrl)) {
                posterUrl = seasonMeta == null ? "" : seasonMeta.posterUrl;
            }
            // Duplicate episodes are counted once, so the count can be lower than the bucket size.
            seasons.add(buildSeason(series, seasonMeta, first, seasonNumber, posterUrl, distinctEpisodes(episodes).size()));
        }
        if (!seasons.isEmpty()) {
            Log.i("LorvalorMediaRepo", "series folder seasons " + series.logLabel() + " root=" + MediaRepository.getSeriesTitle(series) + " seasons=" + seasons.size() + " episodes=" + allCandidates.size());
        }
        return seasons;
    }

    public final ArrayList<MediaEntry> buildSeasonFolders(MediaEntry series, ArrayList<MediaEntry> knownSeasons) {
        long startedAt = System.currentTimeMillis();
        ArrayList<FolderSummary> folderSummaries = new ArrayList<FolderSummary>();
        ArrayList<String> seriesPathPrefixes = new ArrayList<String>();
        MediaRepository.addNormalizedPath(MediaRepository.getSeriesTitle(series), seriesPathPrefixes);
        // Episodes are matched by path prefix under the series title. With no prefix, the lookup
        // is skipped and an empty list is returned.
        if (series != null && !seriesPathPrefixes.isEmpty()) {
            SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(this.context);
            if (db != null) {
                ArrayList<String> args = new ArrayList<String>();
                StringBuilder where = new StringBuilder();
                where.append(" WHERE i.library_id=? AND i.type='episode' AND (");
                args.add(String.valueOf(series.groupId));
                for (int i = 0; i < seriesPathPrefixes.size(); ++i) {
                    if (i > 0) where.append(" OR ");
                    MediaRepository.appendPathClause(where, args, seriesPathPrefixes.get(i), false);
                }
                where.append(") ");
                String sql = "SELECT COALESCE(i.path,''), MIN(i.id), COUNT(*) FROM media_items i "
                        + where
                        + "GROUP BY COALESCE(i.path,'') ORDER BY COALESCE(i.path,'') COLLATE NOCASE";
                try {
                    Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
                    try {
                        while (cursor.moveToNext()) {
                            String path = MediaRepository.normalizePath(cursor.getString(0));
                            String folderName = MediaRepository.lastPathSegment(path);
                            int seasonNumber = MediaRepository.parseSeasonNumber(folderName);
                            // Only folders whose last segment parses as a season number count.
                            // Episodes in other folders are ignored.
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
                    // On failure the result is empty rather than partial, so callers fall through
                    // to their next source.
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
                // With duplicate numbers, the row with more episodes supplies the title, artwork
                // and id.
                if (old == null || season.failures > old.failures) seasonMetadata.put(number, season);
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
            // Several folders can carry the same number, for example two "Season 1" folders. Their
            // episode counts are added together, and the one with the most episodes, the first on
            // a tie, supplies the path.
            int totalEpisodes = 0;
            for (FolderSummary folder : folders) {
                totalEpisodes += Math.max(0, folder.episodeCount);
                if (folder.episodeCount > representative.episodeCount) representative = folder;
            }
            MediaEntry meta = seasonMetadata.get(seasonNumber);
            String title = meta != null && !TextUtils.isEmpty(meta.title)
                    ? meta.title
                    : (seasonNumber <= 0 ? "Speciali" : "Stagione " + seasonNumber);
            // Uses the known season row's id when there is one. Otherwise it uses the lowest
            // episode id in the representative folder.
            long firstEpisodeRowId = meta != null ? meta.rowId : representative.firstEpisodeId;
            MediaEntry season = new MediaEntry(
                    firstEpisodeRowId,
                    series.groupId,
                    "season",
                    title,
                    meta == null ? "" : meta.subtitle,
                    meta == null ? series.count : meta.count,
                    representative.path,
                    title,
                    "",
                    "",
                    "",
                    "",
                    "",
                    0L,
                    meta == null ? series.studio : meta.studio,
                    meta == null ? series.year : meta.year,
                    meta == null ? "" : meta.country,
                    meta == null ? series.network : meta.network,
                    meta == null ? series.score : meta.score,
                    meta == null ? 0 : meta.durationMinutes,
                    0.0,
                    seasonNumber,
                    0,
                    meta == null || TextUtils.isEmpty(meta.poster) ? series.poster : meta.poster,
                    meta == null || TextUtils.isEmpty(meta.thumbnail) ? series.thumbnail : meta.thumbnail,
                    series.path,
                    series.extra,
                    false,
                    0L,
                    0L);
            // The episode total is stored in failures. getSeasons and the metadata merge below
            // compare this field when they keep the season with the most episodes.
            season.failures = Math.max(0, totalEpisodes);
            seasons.add(season);
        }
        Log.i("LorvalorMediaRepo", "series season folders fast " + series.logLabel() + " root=" + MediaRepository.getSeriesTitle(series) + " folders=" + folderSummaries.size() + " seasons=" + seasons.size() + " elapsed=" + (System.currentTimeMillis() - startedAt) + "ms");
        return seasons;
    }

}
