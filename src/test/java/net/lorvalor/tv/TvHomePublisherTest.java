/*
 * Checks what TvHomePublisher writes into the TV provider for the sample catalogue, and that a
 * Watch Next program's intent opens and plays its film. The test registers TvProviderStandIn under
 * TvContract.AUTHORITY, saves playback progress for one film, and waits on the publisher's
 * executor. It then forces a refresh and compares the returned summary with counts worked out from
 * the repository. Next it queries the preview channels, their programs ordered by weight, and the
 * Watch Next row. Finally it parses the program's intent URI and launches MainActivity with it to
 * check which player intent follows.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.provider.BaseColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.TvProviderStandIn;

/**
 * TV home: the channels and programs TvHomePublisher writes into the TV provider (its stand-in)
 * for the sample catalogue, and the intent of a program, which opens its entry in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TvHomePublisherTest {
    /** The sample film "Sample Clip". */
    private static final long FILM_ID = 101L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void publishesChannelsAndProgramsThatOpenTheirEntry() throws Exception {
        SampleAccount.install(app);
        // Registered before any write, so the publisher's inserts land in this provider.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        LibraryRepository repository = new LibraryRepository(app);
        // A minute of the film watched puts it in "Continua a guardare" and schedules a refresh.
        repository.savePlaybackProgress(FILM_ID, 60000L, 600000L, false);
        // Blocks, for at most 30 seconds, until an empty task submitted to the publisher's
        // executor has run, so work queued there before it gets its turn first.
        TvHomePublisher.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        ArrayList<String> latest = new ArrayList<>();
        // Builds the expected latest-by-library titles: the first item of each library that
        // getLibraryItems(1, id) returns, while libraries with no items add nothing.
        for (UserEntry library : repository.getLibraries()) {
            List<MediaEntry> last = repository.getLibraryItems(1, library.id);
            if (!last.isEmpty()) latest.add(last.get(0).displayTitle());
        }
        assertFalse(latest.isEmpty());
        // The card count is one continue-watching card plus one per library title; for example,
        // three libraries with items give 1 + 3 = 4 cards.
        assertEquals("Home TV aggiornata (test): 2 canali, " + (1 + latest.size()) + " card.",
                TvHomePublisher.refreshTrakt(app, "test"));

        ContentResolver resolver = app.getContentResolver();
        HashMap<String, Long> channels = new HashMap<>();
        try (Cursor cursor = resolver.query(TvContract.Channels.CONTENT_URI, new String[]{BaseColumns._ID,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, TvContract.Channels.COLUMN_TYPE}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Every channel must be a preview channel; each is mapped from its internal
                // provider id to its row id.
                assertEquals(TvContract.Channels.TYPE_PREVIEW, cursor.getString(2));
                channels.put(cursor.getString(1), cursor.getLong(0));
            }
        }
        assertEquals(2, channels.size());
        String filmTitle = repository.getItem(FILM_ID).displayTitle();
        // The continue channel holds exactly the one film with saved progress.
        assertEquals(Collections.singletonList(filmTitle), programTitles(resolver, channels.get("lorvalor_continue_watch")));
        // The latest channel's titles must match the repository list in the same order.
        assertEquals(latest, programTitles(resolver, channels.get("lorvalor_latest_by_library")));

        String intentUri;
        try (Cursor cursor = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI, new String[]{
                TvContract.WatchNextPrograms.COLUMN_TITLE, TvContract.WatchNextPrograms.COLUMN_INTENT_URI,
                TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS}, null, null, null)) {
            // A single Watch Next program is expected, at the 60000 ms position saved above.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(filmTitle, cursor.getString(0));
            assertEquals(60000L, cursor.getLong(2));
            intentUri = cursor.getString(1);
        }
        // URI_INTENT_SCHEME parses the intent: URI form stored in the program's intent column.
        Intent open = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The target travels as the debug_open_media_id extra; the default 0, returned when the
        // extra is missing, fails the check.
        assertEquals(FILM_ID, open.getLongExtra("debug_open_media_id", 0L));

        // The program opens MainActivity, which plays the film.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity can still take it after the
        // wait.
        SampleAccount.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FILM_ID, started.getLongExtra("media_id", 0L));
    }

    /** The titles of a channel's preview programs, in the launcher's order (weight). */
    private static List<String> programTitles(ContentResolver resolver, long channelId) {
        ArrayList<String> titles = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContract.PreviewPrograms.CONTENT_URI,
                new String[]{TvContract.PreviewPrograms.COLUMN_TITLE},
                TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + "=?", new String[]{String.valueOf(channelId)},
                TvContract.PreviewPrograms.COLUMN_WEIGHT + " DESC")) {
            while (cursor.moveToNext()) titles.add(cursor.getString(0));
        }
        // A channel id with no programs yields an empty list.
        return titles;
    }
}
