package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The catalogue update: the catalogue the app imported by itself at its first start (version 1)
 * remembers its channel, whose manifest says version 2; Settings' "Aggiorna il catalogo ora" gets
 * the patch 1 -> 2, which adds the film 104 (on the home after it), and a second check finds
 * nothing new.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "net.lorvalor.tv.AppSession")
public class CatalogueUpdateTest {

    @Test
    public void anUpdateAddsTheNewEntry() throws Exception {
        // Signed in without a catalogue: the start imports it from the account's channels.
        SampleAccount.start().getDatabasePath("lorvalor_media.db").delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleAccount.await(() -> activity.statusLine.getText().toString().startsWith("Catalogo importato"));
        assertEquals(1, MainActivity.catalogueVersion(activity));
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM media_items WHERE id = 104"));

        activity.showSettingsSurface();
        View update = SettingsTest.button(activity.rowsColumn, "Aggiorna il catalogo ora");
        update.performClick();
        assertTrue(activity.dbStatusVisible);
        SampleAccount.await(() -> !activity.dbUpdateRunning);
        assertFalse(activity.dbStatusVisible);
        assertEquals("Catalogo aggiornato alla versione 2.", activity.updateStatusText.getText().toString());
        assertEquals(2, MainActivity.catalogueVersion(activity));
        assertEquals(1, count(activity, "SELECT COUNT(*) FROM media_items WHERE id = 104 AND title = 'Sample Film Three'"));
        assertEquals(7L << 20, count(activity, "SELECT CAST(message_id AS INTEGER) FROM media_item_parts WHERE item_id = 104"));
        assertEquals(9, count(activity, "SELECT COUNT(*) FROM media_items WHERE id <> 104"));

        update.performClick();
        SampleAccount.await(() -> !activity.dbUpdateRunning);
        assertEquals("Il catalogo e' gia' il piu' recente.", activity.updateStatusText.getText().toString());

        MainActivity.showHomeScreen(activity);
        SampleAccount.await(() -> SampleAccount.homeTitles(activity).contains("Sample Film Three"));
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
