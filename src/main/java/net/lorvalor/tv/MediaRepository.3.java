package net.lorvalor.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class MediaRepository {
    private static final String TAG = "LorvalorMediaRepo";

    public final HashMap cache = new HashMap<>();
    public final Context context;

    /* Künstler-Einträge tragen ihre ID kodiert als -400000000000 - id; sonst wird über den normalisierten Künstlernamen gesucht. */
        public final ArrayList<MediaEntry> getArtistAlbums(MediaEntry entry){
        // Artist entries encode their ID as -400000000000 - id, so this recovers it. For example,
        // entry.id -400000000042 gives artistId 42. Any id outside that encoded range gives a
        // value of 0 or less, and the lookup goes by name instead.
        long artistId = entry==null?0:-400000000000L-entry.id;
        Context c=context;
        // A null entry also lands here, with an empty title.
        if(entry==null||artistId<=0){
            String artist=normalizeTitle(entry==null?"":entry.title);
            // An empty normalized name would match nothing useful, so an empty list is returned
            // without touching the database.
            if(TextUtils.isEmpty(artist)) return new ArrayList<MediaEntry>();
            SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db==null) return new ArrayList<MediaEntry>(); try{
                boolean ha=tableExists(db,null,"music_artists");
                // ar.name is only part of the expression when the music_artists table exists.
                String artistExpr=ha?"COALESCE(NULLIF(a.artist_name,''), NULLIF(ar.name,''), '')":"COALESCE(NULLIF(a.artist_name,''), '')";
                // An album matches if its own artist or any of its tracks' artists equals the
                // normalized name. That is why the name is bound twice. Albums without a year sort
                // last (9999).
                return queryAlbums(" WHERE a.library_id=? AND (" + normalizedTitleSql(artistExpr) + "=? OR EXISTS (SELECT 1 FROM music_tracks ft WHERE ft.album_id=a.id AND " + normalizedTitleSql("COALESCE(NULLIF(ft.artist_name,''), '')") + "=? LIMIT 1)) ", new String[]{String.valueOf(entry.libraryId),artist,artist}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
            }finally{db.close();}
        }
        SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db!=null){ try{
            // The album-artist link table is preferred, so albums tied to several artists are
            // found. The handle is closed in finally before the single-column query below runs.
            if(tableExists(db,null,"music_album_artists")) return queryAlbums(" WHERE a.library_id=? AND EXISTS (SELECT 1 FROM music_album_artists aa WHERE aa.album_id=a.id AND aa.artist_id=?) ", new String[]{String.valueOf(entry.libraryId),String.valueOf(artistId)}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        }finally{db.close();}}
        // Used when the link table is missing or no database could be opened. It matches on the
        // album's single artist_id.
        return queryAlbums(" WHERE a.library_id=? AND a.artist_id=? ", new String[]{String.valueOf(entry.libraryId),String.valueOf(artistId)}, 500,0, " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title,a.title) COLLATE NOCASE ");
        }
/* Eindeutige positive IDs aus der ersten Ergebnisspalte, sofern td_app_media_cards existiert. */
    public final ArrayList<Long> queryItemIds(String sql, String[] args, int limit){ArrayList<Long> ids=new ArrayList<>(); SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(context); if(db==null)return ids; try{
        // The empty list is returned whenever td_app_media_cards is absent, whatever the passed
        // SQL reads.
        if(!tableExists(db,null,"td_app_media_cards")) return ids;
        // Stops after limit distinct IDs. IDs of 0 or below are dropped, and repeats keep their
        // first position. On an exception, IDs gathered so far are still returned.
        try(Cursor c=db.rawQuery(sql,args)){while(c.moveToNext() && ids.size()<limit){long id=c.getLong(0); if(id>0&&!ids.contains(id))ids.add(id);}}
    }catch(Exception e){Log.w(TAG,"optimized item ids failed",e);}finally{db.close();}
    return ids;}

    /* Zuletzt gehörte Musiktitel; bei zu wenigen Treffern erst aus Wiedergabestatus, dann aus zuletzt geänderten Titeln auffüllen. */
    public final ArrayList<MediaEntry> getRecentlyListenedTracks(){
        // The limit is fixed at 18.
        int limit=Math.max(1, 18);
        // First pass: music tracks with progress or marked watched, most recently touched first.
        ArrayList<MediaEntry> out=queryMediaItems(" WHERE COALESCE(l.type,'')='music' AND i.type='track' AND (pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1) ", new String[0], limit,0, " ORDER BY COALESCE(pp.updated_at, ws.updated_at, i.updated_at, i.created_at) DESC, i.id DESC ", true);
        if(out.size()<limit){
            // The LinkedHashMap deduplicates by ID and keeps first-pass order ahead of later
            // additions.
            LinkedHashMap<Long,MediaEntry> seen=new LinkedHashMap<>(); for(MediaEntry e:out) seen.put(e.id,e);
            Context c=context; int extra=Math.max(limit,limit*2); ArrayList<MediaEntry> listened=new ArrayList<>();
            SQLiteDatabase db=MediaDatabaseUtils.getExistingMediaDb(c); if(db!=null){try{
                if(tableExists(db,null,"music_tracks") && tableExists(db,null,"music_albums")){
                    // Watch and progress tables are checked separately. If neither exists in the
                    // attached user_state, this second pass is skipped.
                    boolean attached=attachUserState(db);
                    boolean hasWatch=attached && tableExists(db,"user_state","media_watch_state");
                    boolean hasProgress=attached && tableExists(db,"user_state","media_playback_progress");
                    if(hasWatch||hasProgress){
                        // Tracks without a media_items row are keyed as -t.id. The join must use
                        // the same COALESCE as the first select column, or state stored under the
                        // negative ID is never found.
                        String watchJoin=hasWatch?" LEFT JOIN user_state.media_watch_state ws ON ws.item_id=COALESCE(i.id, -t.id) AND COALESCE(ws.profile,'default')='default' ":"";
                        String progressJoin=hasProgress?" LEFT JOIN user_state.media_playback_progress pp ON pp.item_id=COALESCE(i.id, -t.id) AND COALESCE(pp.profile,'default')='default' ":"";
                        // The filter, the state columns and the ordering only reference joins that
                        // were actually added.
                        String where=hasWatch&&hasProgress?"(pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1)":hasProgress?"pp.item_id IS NOT NULL":"COALESCE(ws.watched,0)=1";
                        String watchedCol=hasWatch?"COALESCE(ws.watched,0)":"0";
                        String positionCol=hasProgress?"COALESCE(pp.position_ms,0)":"0";
                        String durationCol=hasProgress?"COALESCE(pp.duration_ms,0)":"0";
                        String order=hasWatch&&hasProgress?"COALESCE(pp.updated_at, ws.updated_at, i.updated_at, '')":hasProgress?"COALESCE(pp.updated_at, i.updated_at, '')":"COALESCE(ws.updated_at, i.updated_at, '')";
                        String cover = albumCoverSql(db,"p");
                        // Fetches up to twice the limit (36 for limit 18) to leave room for rows
                        // the first pass already returned. The select list order is what the
                        // MediaEntry constructor below reads by index.
                        try(Cursor cur=db.rawQuery("SELECT COALESCE(i.id, -t.id), t.library_id,        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        " + audioQualitySql(db) + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), " + cover + ",        COALESCE(l.name,''), COALESCE(l.type,''),        " + watchedCol + ", " + positionCol + ", " + durationCol + "   FROM music_tracks t   LEFT JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1 " + watchJoin + progressJoin + " WHERE " + where + " ORDER BY " + order + " DESC, t.id DESC  LIMIT ?", new String[]{String.valueOf(Math.max(1,extra))})){
                            // Column 16 (the album cover) fills two image arguments. Column 13 is
                            // read as a double for the duration.
                            while(cur.moveToNext()){listened.add(new MediaEntry(cur.getLong(0),cur.getLong(1),"track",cur.getString(2),cur.getString(3),cur.getInt(4),cur.getString(5),cur.getString(6),cur.getString(7),cur.getString(8),cur.getString(9),cur.getString(10),cur.getString(11),cur.getLong(12),"","","","" ,0,0,cur.getDouble(13),cur.getInt(14),cur.getInt(15),cur.getString(16),cur.getString(16),cur.getString(17),cur.getString(18),cur.getInt(19)!=0,cur.getLong(20),cur.getLong(21)));}}
                        fillMusicReferences(db,listened);
                    }
                }
            }catch(Exception e){Log.w(TAG,"recent listened music tracks query failed",e);}finally{db.close();}}
            // Second-pass entries are appended only if new, until the limit is reached.
            for(MediaEntry e:listened){ if(!seen.containsKey(e.id)) seen.put(e.id,e); if(seen.size()>=limit) break;}
            // Last resort: recently updated tracks, regardless of listening state.
            if(seen.size()<limit){
                ArrayList<MediaEntry> fallback=new ArrayList<>();
                SQLiteDatabase fallbackDb=MediaDatabaseUtils.getExistingMediaDb(c); if(fallbackDb!=null){try{
                    if(tableExists(fallbackDb,null,"music_tracks") && tableExists(fallbackDb,null,"music_albums")){
                        String cover = albumCoverSql(fallbackDb,"p");
                        // NULLIF makes empty updated_at strings fall through to the next timestamp
                        // instead of sorting as a value.
                        try(Cursor cur=fallbackDb.rawQuery("SELECT COALESCE(i.id, -t.id), t.library_id,        COALESCE(NULLIF(t.title,''), i.title, i.file_name, ''), COALESCE(t.artist_name,''),        COALESCE(a.year,0), COALESCE(i.path, t.path, ''), COALESCE(i.file_name, t.file_name, ''),        " + audioQualitySql(fallbackDb) + ",        COALESCE(i.file_channel_id, t.file_channel_id, ''),        COALESCE(i.file_message_id, t.file_message_id, ''),        COALESCE(i.file_id, t.file_id, ''),        CASE WHEN COALESCE(i.file_message_id,'') LIKE 'tdmulti:%' THEN substr(i.file_message_id, 9) ELSE '' END,        COALESCE(i.size, t.size, 0), COALESCE(i.duration, t.duration, 0),        COALESCE(t.disc_number,1), COALESCE(t.track_number,0), " + cover + ",        COALESCE(l.name,''), COALESCE(l.type,'')   FROM music_tracks t   LEFT JOIN music_albums a ON a.id=t.album_id   LEFT JOIN media_items i ON i.id=t.item_id   LEFT JOIN media_libraries l ON l.id=t.library_id   LEFT JOIN media_images p ON p.item_id=a.item_id AND p.type='poster' AND COALESCE(p.selected,1)=1  ORDER BY COALESCE(NULLIF(i.updated_at,''), NULLIF(t.updated_at,''), NULLIF(a.updated_at,''), i.created_at, '') DESC, t.id DESC  LIMIT ?", new String[]{String.valueOf(Math.max(1,extra))})){
                            // No user state here, so watched is false and position and duration
                            // are 0.
                            while(cur.moveToNext()){fallback.add(new MediaEntry(cur.getLong(0),cur.getLong(1),"track",cur.getString(2),cur.getString(3),cur.getInt(4),cur.getString(5),cur.getString(6),cur.getString(7),cur.getString(8),cur.getString(9),cur.getString(10),cur.getString(11),cur.getLong(12),"","","","" ,0,0,cur.getDouble(13),cur.getInt(14),cur.getInt(15),cur.getString(16),cur.getString(16),cur.getString(17),cur.getString(18),false,0,0));}}
                        fillMusicReferences(fallbackDb,fallback);
                    }
                }catch(Exception e){Log.w(TAG,"recent music fallback query failed",e);}finally{fallbackDb.close();}}
                for(MediaEntry e:fallback){ if(!seen.containsKey(e.id)) seen.put(e.id,e); if(seen.size()>=limit) break;}
            }
            // out is replaced only when the first pass was short. Otherwise the first-pass list is
            // returned unchanged.
            out=new ArrayList<>(seen.values());
        }
        return out;
        }

    /* Weiterschauen: angefangene Titel und die jeweils nächste ungesehene Folge, ohne Duplikate. */

    public final ArrayList<MediaEntry> getContinueWatching(int limit){String sql=" WHERE (COALESCE(pp.position_ms,0)>5000 AND COALESCE(ws.watched,0)=0) OR i.id IN ( SELECT n.id FROM media_items n " +
        " JOIN (" +
        "   SELECT e.library_id, e.series_key, MAX(COALESCE(e.season_number,0)*1000 + COALESCE(e.episode_number,0)) AS last_ep " +
        "   FROM media_items e JOIN user_state.media_watch_state w ON w.item_id=e.id AND COALESCE(w.profile,'default')='default' AND COALESCE(w.watched,0)=1 " +
        "   WHERE e.type='episode' AND COALESCE(e.series_key,'')!='' " +
        "   GROUP BY e.library_id, e.series_key" +
        " ) seen ON seen.library_id=n.library_id AND seen.series_key=n.series_key " +
        " LEFT JOIN user_state.media_watch_state nw ON nw.item_id=n.id AND COALESCE(nw.profile,'default')='default' " +
        " WHERE n.type='episode' " +
        "   AND (COALESCE(n.season_number,0)*1000 + COALESCE(n.episode_number,0)) > seen.last_ep " +
        "   AND COALESCE(nw.watched,0)=0 " +
        "   AND NOT EXISTS (" +
        "     SELECT 1 FROM media_items e2 " +
        "     LEFT JOIN user_state.media_watch_state w2 ON w2.item_id=e2.id AND COALESCE(w2.profile,'default')='default' " +
        "     WHERE e2.type='episode' AND e2.library_id=n.library_id AND e2.series_key=n.series_key " +
        "       AND COALESCE(w2.watched,0)=0 " +
        "       AND (COALESCE(e2.season_number,0)*1000 + COALESCE(e2.episode_number,0)) > seen.last_ep " +
        "       AND (COALESCE(e2.season_number,0)*1000 + COALESCE(e2.episode_number,0)) < (COALESCE(n.season_number,0)*1000 + COALESCE(n.episode_number,0))" +
        "   )) ";ArrayList<MediaEntry> raw=queryMediaItems(sql,new String[0],limit,0," ORDER BY COALESCE(pp.updated_at, i.updated_at, i.created_at) DESC, i.id DESC ",true);ArrayList<MediaEntry> out=new ArrayList<>();java.util.ArrayList<String> seen=new java.util.ArrayList<>();for(MediaEntry e:raw){MediaEntry t=e;
        /* Nah vor dem Ende einer Folge bereits die nächste Folge anbieten. */if("episode".equals(e.type)&&"episode".equals(e.type)){long dur=e.durationMs;if(dur<=0)dur=e.durationMinutes>0?e.durationMinutes*60000L:(e.durationSeconds>0?(long)(e.durationSeconds*1000.0):0L);long pos=Math.max(0,e.positionMs);if(dur>0&&pos>0&&(pos>=(long)(dur*0.88)||Math.max(0,dur-pos)<=300000L)){MediaEntry n=findNextEpisode(e.id);if(n!=null)t=n;}}String k=t.libraryId+"|"+t.type+"|"+t.title.toLowerCase(Locale.ROOT);if(!seen.contains(k)){seen.add(k);out.add(t);}if(out.size()>=limit)break;}return out;}
    /* Staffel einer Folge: über parent_id, dann über series_key und Staffelnummer, zuletzt über die Staffeln der Serie. */
    public final MediaEntry getEpisodeParent(MediaEntry ep){if(ep==null||!"episode".equals(ep.type))return null;ArrayList<MediaEntry> ds=queryMediaItems(" WHERE i.type='season' AND i.id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) ", new String[]{String.valueOf(ep.id)},1,0," ORDER BY i.id ",true);if(!ds.isEmpty()){MediaEntry s=ds.get(0);return withSeasonCount(s,findSeriesOfSeason(s));}String sk=getSeriesKey(ep.id);if(!TextUtils.isEmpty(sk)){ArrayList<MediaEntry> ss=queryMediaItems(" WHERE i.library_id=? AND i.type='season' AND COALESCE(i.series_key,'')=? AND COALESCE(i.season_number,0)=? ", new String[]{String.valueOf(ep.libraryId),sk,String.valueOf(Math.max(0,ep.seasonNumber))},1,0," ORDER BY COALESCE(i.season_number,0), i.id ",true);if(!ss.isEmpty()){MediaEntry s=ss.get(0);return withSeasonCount(s,findSeriesOfSeason(s));}}ArrayList<MediaEntry> parents=queryMediaItems(" WHERE i.library_id=? AND i.type='series' AND (i.id=(SELECT parent_id FROM media_items WHERE id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) LIMIT 1) OR COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1)) ", new String[]{String.valueOf(ep.libraryId),String.valueOf(ep.id),String.valueOf(ep.id)},1,0," ORDER BY i.id ",true);if(!parents.isEmpty()){ArrayList<MediaEntry> ss=buildSeasons(parents.get(0),new ArrayList<MediaEntry>());for(MediaEntry s:ss)if(Math.max(0,s.seasonNumber)==Math.max(0,ep.seasonNumber))return s;}return null;}
}
