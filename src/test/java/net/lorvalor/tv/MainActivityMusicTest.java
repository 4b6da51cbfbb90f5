/*
 * Drives MainActivity's music screen on the sample account, which setUp installs before it builds
 * the activity. The first test loads the music rows in the background and clicks the first track.
 * It then follows the recorded start intent into a MusicPlaybackService that the test builds
 * itself, and checks its player. The second test uses LibraryRepository to create, fill and
 * reorder a playlist, reopens the playlists screen through the menu and deletes the playlist
 * through its confirmation dialog. Two helpers read the user-state database directly, so the
 * assertions check stored rows.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.common.Player;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** MainActivity's music rows start the playback service on a sample track; playlists live in the user-state database. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, so the activity's setup already runs against the
        // sample data.
        SampleAccount.install(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void trackRowStartsThePlaybackService() throws Exception {
        // Loading runs off the main thread, so the test waits until both album tracks have arrived
        // before it reads them.
        MainActivity.loadMusicOnBackground(activity, new ArrayList<MediaEntry>(), false);
        SampleAccount.await(() -> activity.musicTracks.size() == 2);
        String firstTitle = activity.musicTracks.get(0).title;
        // Row text is "<position>. <title> · <subtitle>" with positions from 1. findText needs the
        // whole text to match, so the row comes back null if this format changes.
        TextView row = MusicPlayerActivityTest.findText(activity.musicRows,
                "1. " + firstTitle + " · " + activity.musicTracks.get(0).subtitle);
        assertNotNull(row);
        row.performClick();

        // Robolectric only records startService, so the intent is taken from the application's
        // queue and no service runs yet.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlaybackService.ACTION_PLAY_QUEUE, started.getAction());
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The service is built by hand from the recorded intent and given one start command, as
        // the system would do.
        ServiceController<MusicPlaybackService> service = Robolectric.buildService(MusicPlaybackService.class, started).create().startCommand(0, 1);
        try {
            // The player prepares asynchronously, so the count and title are read only once it
            // reports STATE_READY.
            SampleAccount.await(() -> service.get().player.getPlaybackState() == Player.STATE_READY);
            assertEquals(2, service.get().player.getMediaItemCount());
            assertEquals(firstTitle, String.valueOf(service.get().player.getCurrentMediaItem().mediaMetadata.title));
        } finally {
            // Destroyed in finally so the player is released even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void playlistIsCreatedFilledReorderedAndDeleted() throws Exception {
        LibraryRepository repository = new LibraryRepository(app);
        ArrayList<MediaEntry> tracks = repository.getAlbumTracks(SampleAccount.ALBUM_ITEM_ID);
        long first = tracks.get(0).rowId;
        long second = tracks.get(1).rowId;
        // The new row id is returned, and a positive id is the only success check made here.
        long playlistId = repository.createMusicPlaylist("Prova");
        assertTrue(playlistId > 0);
        repository.addPlaylistTrack(playlistId, first);
        repository.addPlaylistTrack(playlistId, second);
        // With item ids A then B added, playlistOrder gives "A,B", which shows that each track is
        // appended at the end.
        assertEquals(first + "," + second, playlistOrder(playlistId));
        // Moving B by -1 swaps it with the track before it, giving "B,A". The true result reports
        // that a move happened.
        assertTrue(repository.moveTrackInPlaylist(playlistId, second, -1));
        assertEquals(second + "," + first, playlistOrder(playlistId));

        // Menu › "Playlist musicali", Home, then "Playlist musicali" again: the list is on screen again.
        new MenuClickListener(activity, 3).onClick(null);
        // Menu index 3 loads the playlists in the background, and the wait ends once the one
        // playlist made above is listed.
        SampleAccount.await(() -> activity.musicPlaylists.size() == 1);
        new MenuClickListener(activity, 0).onClick(null);
        // Runs the pending main-looper work so the switch to Home completes before the playlists
        // entry is chosen again.
        shadowOf(Looper.getMainLooper()).idle();
        new MenuClickListener(activity, 3).onClick(null);
        // The label is the name followed by the track count in parentheses, and the search covers
        // the whole decor view.
        SampleAccount.await(() -> activity.musicRows.isShown()
                && MusicPlayerActivityTest.findText(activity.getWindow().getDecorView(), "Prova (2)") != null);
        // Opens the confirmation for the first listed playlist. Pressing the positive button below
        // is what triggers the deletion.
        MainActivity.confirmPlaylistDeletion(0, null, activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the database row and the in-memory list are awaited, because the deletion and the
        // refresh complete asynchronously.
        SampleAccount.await(() -> count("SELECT COUNT(*) FROM music_playlists") == 0 && activity.musicPlaylists.isEmpty());
        // The playlist's track rows must go with it, and any leftover row makes this count
        // nonzero.
        assertEquals(0, count("SELECT COUNT(*) FROM music_playlist_tracks"));
    }

    /**
     * Returns the stored item ids as a comma-separated list, ordered by position with the row id
     * breaking ties. An empty playlist gives "".
     */
    private String playlistOrder(long playlistId) {
        StringBuilder order = new StringBuilder();
        try (SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(app);
             Cursor cursor = db.rawQuery("SELECT item_id FROM music_playlist_tracks WHERE playlist_id=? ORDER BY position, id",
                     new String[]{String.valueOf(playlistId)})) {
            while (cursor.moveToNext()) order.append(order.length() > 0 ? "," : "").append(cursor.getLong(0));
        }
        return order.toString();
    }

    /**
     * Returns the first column of the first row, or -1 when there is no row. A COUNT(*) query
     * always returns one row.
     */
    private int count(String sql) {
        try (SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(app); Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
