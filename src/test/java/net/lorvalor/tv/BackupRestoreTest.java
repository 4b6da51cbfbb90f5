/*
 * Writes a favourite and a progress row straight into the user-state database, flags the state
 * dirty and runs a backup, then checks that the flag is cleared and that the document and caption
 * in Saved Messages carry the account's user id. A second backup follows after the progress moves
 * from 61000 to 90000 ms. The database file is then deleted and importBackup restores it. Each
 * backup and the restore runs in the background, so every step waits for appBackupRunning to drop
 * before it checks anything.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.drinkless.tdlib.TdApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The user-state backup: a due backup reaches the sample account's Saved Messages encrypted, and a
 * restore on a fresh user-state database brings the favourites and the progress of the newest
 * backup back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "net.lorvalor.tv.AppSession")
public class BackupRestoreTest {

    @Test
    public void aBackupReachesTelegramAndARestoreBringsTheUserStateBack() throws Exception {
        MainActivity activity = SampleAccount.start();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        db.execSQL("INSERT INTO media_favorites(item_id, profile, favorite) VALUES (101, 'default', 1)");
        db.execSQL("INSERT INTO media_playback_progress(item_id, profile, position_ms, duration_ms) VALUES (103, 'default', 61000, 120000)");
        db.close();
        MainActivity.markUserStateBackupDirty(activity, "test");

        // The automatic backup (MainActivityTicker) runs because the state is dirty.
        activity.backupAppToTelegram(null, null, true);
        SampleAccount.await(() -> !activity.appBackupRunning);
        Context context = activity;
        // The default of true means a missing key also fails the check, so the backup must
        // actually write false.
        assertFalse(context.getSharedPreferences("lorvalor_tv_settings", 0).getBoolean("user_state_backup_dirty", true));
        ArrayList<TdApi.Message> saved = AppSession.INSTANCE.fetchHistory(20, SampleAccount.SAVED_MESSAGES);
        TdApi.MessageDocument backup = (TdApi.MessageDocument) saved.get(0).content;
        // 700000001 is the sample account's Telegram user id, which also appears in the caption
        // checked below.
        assertTrue(backup.document.fileName.startsWith("backup_user_700000001_"));
        assertTrue(backup.caption.text.startsWith("lorvalor-tv-user-backup-v2\n"));
        assertTrue(backup.caption.text.contains("telegram_user_id: 700000001\n"));

        // A later backup with more progress: the restore takes the newest one.
        db = MediaDatabaseUtils.openUserStateDb(activity);
        // The new value has to differ from the first backup's 61000, so the final check can tell
        // which backup the restore used.
        db.execSQL("UPDATE media_playback_progress SET position_ms = 90000 WHERE item_id = 103");
        db.close();
        MainActivity.markUserStateBackupDirty(activity, "test");
        activity.backupAppToTelegram(null, null, true);
        SampleAccount.await(() -> !activity.appBackupRunning);
        assertEquals(2, AppSession.INSTANCE.fetchHistory(20, SampleAccount.SAVED_MESSAGES).size());

        // A fresh user-state database, then the restore.
        activity.deleteDatabase("lorvalor_user_state.db");
        // The test expects the reopened database to come back with an empty media_favorites table,
        // not a missing one.
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM media_favorites"));
        MainActivity.importBackup(activity);
        SampleAccount.await(() -> !activity.appBackupRunning);
        assertEquals(1, count(activity, "SELECT COUNT(*) FROM media_favorites WHERE item_id = 101 AND favorite = 1"));
        // 90000 comes only from the second backup; 61000 here would mean the older backup had been
        // restored.
        assertEquals(90000, count(activity, "SELECT position_ms FROM media_playback_progress WHERE item_id = 103"));
    }

    /**
     * Returns the first column of the first row as an int, or -1 when there is no row, so it
     * serves both COUNT queries and single-value reads. It closes the cursor before the database.
     */
    static int count(Context context, String sql) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            db.close();
        }
    }
}
