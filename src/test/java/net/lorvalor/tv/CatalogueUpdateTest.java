package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The catalogue update: the catalogue channel's manifest says version 2; the catalogue imported at
 * version 1 gets the patch 1 -> 2, which adds the film 104, and a second check finds nothing new.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "net.lorvalor.tv.AppSession")
public class CatalogueUpdateTest {

    @Test
    public void anUpdateAddsTheNewEntry() throws Exception {
        MainActivity activity = SampleAccount.start();
        activity.getSharedPreferences("lorvalor_tv_settings", 0).edit()
                .putLong("telegram_db_channel_id", SampleAccount.CATALOGUE_CHANNEL)
                .putString("telegram_db_file_name", "lorvalor_media_index.db")
                .putLong("telegram_db_message_id", 2L << 20)
                .commit();
        assertEquals(1, MainActivity.catalogueVersion(activity));
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM media_items WHERE id = 104"));

        activity.checkRemoteDatabaseVersion(true);
        assertTrue(activity.dbStatusVisible);
        SampleAccount.await(() -> !activity.dbUpdateRunning);
        assertFalse(activity.dbStatusVisible);
        assertEquals("Catalogo aggiornato alla versione 2.", activity.statusLine.getText().toString());
        assertEquals(2, MainActivity.catalogueVersion(activity));
        assertEquals(1, count(activity, "SELECT COUNT(*) FROM media_items WHERE id = 104 AND title = 'Sample Film Three'"));
        assertEquals(7L << 20, count(activity, "SELECT CAST(message_id AS INTEGER) FROM media_item_parts WHERE item_id = 104"));
        assertEquals(9, count(activity, "SELECT COUNT(*) FROM media_items WHERE id <> 104"));

        activity.checkRemoteDatabaseVersion(true);
        SampleAccount.await(() -> !activity.dbUpdateRunning);
        assertEquals("Il catalogo e' gia' il piu' recente.", activity.statusLine.getText().toString());
    }

    static long count(MainActivity activity, String sql) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        } finally {
            db.close();
        }
    }
}
