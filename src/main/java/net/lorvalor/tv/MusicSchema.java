package net.lorvalor.tv;

import android.database.sqlite.SQLiteDatabase;

/**
 * Music playlists of the user-state database. A playlist name is unique per profile and a track
 * appears once per playlist, so the INSERT OR IGNORE of the callers skips repeats.
 */
public final class MusicSchema {

    public static void ensurePlaylistTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS music_playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, profile TEXT DEFAULT 'default', created_at TEXT, updated_at TEXT, UNIQUE(profile, name))");
        db.execSQL("CREATE TABLE IF NOT EXISTS music_playlist_tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER NOT NULL, item_id INTEGER NOT NULL, position INTEGER NOT NULL DEFAULT 0, created_at TEXT, UNIQUE(playlist_id, item_id))");
    }
}
