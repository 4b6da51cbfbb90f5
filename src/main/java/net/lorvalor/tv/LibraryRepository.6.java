package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class LibraryRepository {
    private static final String TAG = "LorvalorMediaRepo";
    /**
     * A null profile counts as 'default', so rows written without a profile still join.
     */
    private static final String WATCH_JOIN = " LEFT JOIN user_state.media_watch_state ws ON ws.item_id=i.id AND COALESCE(ws.profile,'default')='default' ";
    private static final String PROGRESS_JOIN = " LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=i.id AND COALESCE(pp.profile,'default')='default' ";
    /**
     * Matches "season" or "stagione" case-insensitively followed by up to three digits, with
     * leading zeros skipped. For example, "Season 002" captures "2".
     */
    public static final Pattern seasonPattern = Pattern.compile("(?i)(?:^|\\b)(?:season|stagione)\\s*0*(\\d{1,3})(?:\\b|$)");

    public final HashMap cache = new HashMap();
    public final Context context;

    // Tries the prebuilt td_app episode cards first, then direct media_items queries,
    // then the older series key / page / parent lookups.
    public final List loadEpisodeCards(MediaEntry entry, int limit, int offset) {
        // Clamps the page size to 1..200 and the offset to 0 or more before any query.
        int safeLimit = Math.max(1, Math.min(200, limit));
        int safeOffset = Math.max(0, offset);
        List cards = new ArrayList();
        // Only season entries use the two fast paths. Other entries, including null, go straight
        // to getEpisodesFull, which returns an empty list for them.
        if (entry != null && "season".equals(entry.type)) {
            cards = getEpisodesVideoExperience(entry, safeLimit, safeOffset);
            if (cards.isEmpty()) {
                cards = getEpisodesFast(entry, safeLimit, safeOffset);
            }
        }
        if (!cards.isEmpty()) return cards;
        // Fetches twice the clamped limit, so a limit of 50 asks for 100 rows, so that
        // deduplication can still fill the page. The result is then cut back to the limit.
        // safeLimit is at most 200, so the doubling cannot overflow.
        ArrayList old = getEpisodesFull(entry, Math.max(safeLimit * 2, safeLimit), Math.max(0, offset));
        return limitList(old, safeLimit);
    }

    private List getEpisodesVideoExperience(MediaEntry season, int limit, int offset) {
        long startedAt = SystemClock.elapsedRealtime();
        String seriesKey = getSeriesKey(season.rowId);
        // Without a series key the card table cannot be filtered, so this path yields nothing.
        if (TextUtils.isEmpty(seriesKey)) return new ArrayList();
        // Over-fetches for deduplication but caps at 220, so a limit of 200 reads 220 rows, not
        // 400. The offset counts raw rows before deduplication.
        int safeLimit = Math.max(1, Math.min(220, limit * 2));
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return items;
        try {
            // Databases without the card table or these columns return an empty list so the caller
            // can fall back to media_items queries.
            if (!tableExists(db, null, "td_app_episode_cards")
                    || !hasColumn(db, "td_app_episode_cards", "series_key")
                    || !hasColumn(db, "td_app_episode_cards", "season_number")
                    || !hasColumn(db, "td_app_episode_cards", "episode_number")
                    || !hasColumn(db, "td_app_episode_cards", "main_backdrop")) return new ArrayList();
            // Watch and progress joins are added only when user_state attaches and the table
            // exists. Otherwise every card reads as unwatched with zero progress.
            boolean hasUserState = attachUserStateDb(db);
            boolean hasWatchTable = hasUserState && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgressTable = hasUserState && tableExists(db, "user_state", "media_playback_progress");
            String posterSql = cardImageSql(db, "poster", imageUrlSql(db, "p"));
            String cardBackdrop = cardImageSql(db, "backdrop", imageUrlSql(db, "b"));
            // An empty main_backdrop is treated like NULL, so the selected backdrop image is used
            // instead.
            String backdropSql = "COALESCE(NULLIF(ec.main_backdrop,''), " + cardBackdrop + ")";
            String watchJoin = hasWatchTable ? WATCH_JOIN : "";
            String progressJoin = hasProgressTable ? PROGRESS_JOIN : "";
            String watchExpr = hasWatchTable ? "COALESCE(ws.watched,0)" : "0";
            String positionExpr = hasProgressTable ? "COALESCE(pp.position_ms,0)" : "0";
            String durationExpr = hasProgressTable ? "COALESCE(pp.duration_ms,0)" : "0";
            // Column order here must match what readItems reads by position, which is why missing
            // watch or progress tables are replaced by literal 0 columns rather than dropped. The
            // CASE strips the 8-character 'tdmulti:' prefix, so 'tdmulti:abc' yields 'abc'; other
            // values yield ''.
            String sql = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, ec.title, i.file_name, ''), "
                    + "COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                    + "COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                    + "COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                    + "CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                    + "COALESCE(i.size, 0), COALESCE(i.duration, ec.duration, 0), "
                    + "COALESCE(i.season_number, ec.season_number, 0), COALESCE(i.episode_number, ec.episode_number, 0), "
                    + posterSql + ", " + backdropSql + ", "
                    + "COALESCE(l.name,''), COALESCE(l.type,''), "
                    + watchExpr + ", " + positionExpr + ", " + durationExpr + " "
                    + "FROM td_app_episode_cards ec "
                    + "JOIN media_items i ON i.id=ec.item_id "
                    + "LEFT JOIN media_libraries l ON l.id=i.library_id "
                    + "LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + "LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 "
                    + watchJoin + progressJoin
                    + "WHERE ec.library_id=? AND COALESCE(ec.series_key,'')=? AND COALESCE(ec.season_number,0)=? "
                    + "ORDER BY COALESCE(ec.episode_number,0), COALESCE(ec.sort_title, ec.title) COLLATE NOCASE "
                    + "LIMIT ? OFFSET ?";
            Cursor c = db.rawQuery(sql, new String[]{
                    String.valueOf(season.groupId),
                    seriesKey,
                    String.valueOf(seasonNumber),
                    String.valueOf(safeLimit),
                    String.valueOf(safeOffset)
            });
            try {
                readItems(items, c);
            } finally {
                c.close();
            }
            // Duplicates are removed before trimming to the caller's limit, which is at least 1.
            List cards = limitList(dedupeItems(items), Math.max(1, limit));
            if (!cards.isEmpty()) Log.i(TAG, "td_app episodes ready season=" + season.displayTitle() + " rows=" + cards.size() + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            return cards;
        } catch (Exception e) {
            Log.w(TAG, "td_app episode cards failed season=" + season.displayTitle(), e);
            return new ArrayList();
        } finally {
            // The database handle is opened per call and closed here on every exit path, including
            // the schema-check return.
            db.close();
        }
    }

    private List getEpisodesFast(MediaEntry season, int limit, int offset) {
        long startedAt = SystemClock.elapsedRealtime();
        // The series key may be empty here. In that case the series query is skipped and only the
        // folder lookups run.
        String seriesKey = getSeriesKey(season.rowId);
        int safeLimit = Math.max(1, Math.min(220, limit * 2));
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return items;
        try {
            boolean hasUserState = attachUserStateDb(db);
            boolean hasWatchTable = hasUserState && tableExists(db, "user_state", "media_watch_state");
            boolean hasProgressTable = hasUserState && tableExists(db, "user_state", "media_playback_progress");
            String posterSql = imageUrlSql(db, "p");
            String backdropSql = imageUrlSql(db, "b");
            String watchJoin = hasWatchTable ? WATCH_JOIN : "";
            String progressJoin = hasProgressTable ? PROGRESS_JOIN : "";
            String watchExpr = hasWatchTable ? "COALESCE(ws.watched,0)" : "0";
            String positionExpr = hasProgressTable ? "COALESCE(pp.position_ms,0)" : "0";
            String durationExpr = hasProgressTable ? "COALESCE(pp.duration_ms,0)" : "0";
            String sql = "SELECT i.id, i.library_id, i.type, COALESCE(i.title, i.file_name, ''), "
                    + "COALESCE(i.original_title, ''), COALESCE(i.year, 0), COALESCE(i.path, ''), "
                    + "COALESCE(i.file_name, ''), COALESCE(i.mime_type, ''), "
                    + "COALESCE(i.file_channel_id, ''), COALESCE(i.file_message_id, ''), COALESCE(i.file_id, ''), "
                    + "CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END, "
                    + "COALESCE(i.size, 0), COALESCE(i.duration, 0), COALESCE(i.season_number, 0), COALESCE(i.episode_number, 0), "
                    + posterSql + ", " + backdropSql + ", "
                    + "COALESCE(l.name,''), COALESCE(l.type,''), "
                    + watchExpr + ", " + positionExpr + ", " + durationExpr + " "
                    + "FROM media_items i "
                    + "LEFT JOIN media_libraries l ON l.id=i.library_id "
                    + "LEFT JOIN media_images p ON p.item_id=i.id AND p.type='poster' AND COALESCE(p.selected,1)=1 "
                    + "LEFT JOIN media_images b ON b.item_id=i.id AND b.type='backdrop' AND COALESCE(b.selected,1)=1 "
                    + watchJoin + progressJoin;
            String orderSql = " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?";
            // mode is used only in the log line. It names the last lookup that ran, not
            // necessarily the one that produced rows.
            String mode = "series_key";
            if (!TextUtils.isEmpty(seriesKey)) {
                Cursor c = db.rawQuery(sql
                                + "WHERE i.library_id=? AND i.type='episode' "
                                + "AND COALESCE(i.series_key,'')=? "
                                + "AND COALESCE(i.season_number,0)=?"
                                + orderSql,
                        new String[]{
                                String.valueOf(season.groupId),
                                seriesKey,
                                String.valueOf(seasonNumber),
                                String.valueOf(safeLimit),
                                String.valueOf(safeOffset)
                        });
                try {
                    readItems(items, c);
                } finally {
                    c.close();
                }
            }
            // First fallback: episodes whose path equals one of the season's matched folder paths.
            // There is one placeholder per path, bound after the library id and before LIMIT and
            // OFFSET.
            if (items.isEmpty()) {
                ArrayList seasonParts = findSeasonMatches(season);
                if (!seasonParts.isEmpty()) {
                    ArrayList args = new ArrayList();
                    StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.path,'') IN (");
                    args.add(String.valueOf(season.groupId));
                    for (int i = 0; i < seasonParts.size(); i++) {
                        if (i > 0) where.append(",");
                        where.append("?");
                        args.add((String) seasonParts.get(i));
                    }
                    where.append(") ");
                    args.add(String.valueOf(safeLimit));
                    args.add(String.valueOf(safeOffset));
                    Cursor c = db.rawQuery(
                            sql
                                    + where
                                    + " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?",
                            (String[]) args.toArray(new String[0]));
                    try {
                        readItems(items, c);
                    } finally {
                        c.close();
                    }
                    mode = "folder_exact";
                }
            }
            // Second fallback, reached only when exact path matching found nothing.
            // appendPathClause adds one OR'd condition per matched part.
            if (items.isEmpty()) {
                ArrayList parts = findSeasonMatches(season);
                if (!parts.isEmpty()) {
                    ArrayList args = new ArrayList();
                    StringBuilder where = new StringBuilder(" WHERE i.library_id=? AND i.type='episode' AND (");
                    args.add(String.valueOf(season.groupId));
                    for (int i = 0; i < parts.size(); i++) {
                        if (i > 0) where.append(" OR ");
                        String part = (String) parts.get(i);
                        appendPathClause(where, args, part, true);
                    }
                    where.append(") ");
                    args.add(String.valueOf(safeLimit));
                    args.add(String.valueOf(safeOffset));
                    Cursor c = db.rawQuery(
                            sql
                                    + where
                                    + " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE LIMIT ? OFFSET ?",
                            (String[]) args.toArray(new String[0]));
                    try {
                        readItems(items, c);
                    } finally {
                        c.close();
                    }
                    mode = "folder_like";
                }
            }
            List cards = limitList(dedupeItems(items), Math.max(1, limit));
            Log.i(TAG, "episode cards fast season=" + season.displayTitle()
                    + " rows=" + cards.size() + " mode=" + mode + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
            return cards;
        } catch (Exception e) {
            Log.w(TAG, "episode cards fast failed season=" + season.displayTitle(), e);
            return new ArrayList();
        } finally {
            db.close();
        }
    }

    private ArrayList getEpisodesFull(MediaEntry season, int limit, int offset) {
        // Accepts null and non-season entries and returns an empty list for them.
        if (season == null || !"season".equals(season.type)) return new ArrayList();
        int safeLimit = Math.max(1, limit);
        int safeOffset = Math.max(0, offset);
        int seasonNumber = Math.max(0, season.season);
        ArrayList items = new ArrayList();
        String seriesKey = getSeriesKey(season.rowId);
        if (!TextUtils.isEmpty(seriesKey)) {
            ArrayList bySeries = queryMediaItems(
                    " WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')=? AND COALESCE(i.season_number,0)=? ",
                    new String[]{String.valueOf(season.groupId), seriesKey, String.valueOf(seasonNumber)},
                    safeLimit,
                    safeOffset,
                    " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ",
                    false);
            // Strategies run in order: series key, then episode page, then parent id. The first
            // one with rows wins, and only its rows are deduplicated.
            if (!bySeries.isEmpty()) return dedupeItems(bySeries);
        }
        ArrayList byPage = getEpisodesPage(season, safeLimit, safeOffset);
        if (!byPage.isEmpty()) return dedupeItems(byPage);
        ArrayList byParent = queryMediaItems(
                " WHERE i.library_id=? AND i.type='episode' AND i.parent_id=? AND COALESCE(i.season_number,0)=? ",
                new String[]{String.valueOf(season.groupId), String.valueOf(season.rowId), String.valueOf(seasonNumber)},
                safeLimit,
                safeOffset,
                " ORDER BY COALESCE(i.episode_number,0), COALESCE(i.sort_title,i.title) COLLATE NOCASE ",
                false);
        if (!byParent.isEmpty()) return dedupeItems(byParent);
        // items is never filled, so this always returns an empty list.
        return items;
    }
}
