/*
 * Exercises MusicPlaybackService by sending it intents through one ServiceController per test and
 * then reading its player's state. setUp installs the sample account and loads the album's two
 * tracks. command creates the service on the first intent and delivers later intents to the same
 * instance. tearDown destroys that instance. One test plays a single track and checks the
 * foreground notification and the stored now-playing title. The other builds a queue by hand and
 * steps through the next, previous, repeat and shuffle actions.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.media3.common.Player;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/** MusicPlaybackService plays a sample catalogue track, moves in its queue, shuffles, repeats and shows the track. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The sample album's tracks in repository order. setUp asserts there are exactly two.
     */
    private ArrayList<MediaEntry> tracks;
    /**
     * Null until the first command of a test, and shared by all later commands so they reach the
     * same service.
     */
    private ServiceController<MusicPlaybackService> controller;

    @Before
    public void setUp() throws Exception {
        SampleAccount.install(app);
        tracks = new LibraryRepository(app).getAlbumTracks(SampleAccount.ALBUM_ITEM_ID);
        assertEquals(2, tracks.size());
    }

    @After
    public void tearDown() {
        // Only a test that sent a command has a controller to destroy.
        if (controller != null) controller.destroy();
    }

    /**
     * The first call creates the service and delivers the intent with start id 1. Every later call
     * delivers to that instance with start id 2, so the returned object is the same throughout a
     * test.
     */
    private MusicPlaybackService command(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(MusicPlaybackService.class, intent).create().startCommand(0, 1);
        } else {
            controller.withIntent(intent).startCommand(0, 2);
        }
        return controller.get();
    }

    /**
     * An explicit intent to the service that carries only an action, as the transport commands
     * need.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), MusicPlaybackService.class).setAction(action);
    }

    @Test
    public void playsTheTrackAndShowsItInTheNotification() throws Exception {
        MediaEntry track = tracks.get(0);
        MusicPlaybackService service = command(MusicPlaybackService.playIntent(app, track, ""));
        SampleAccount.await(() -> service.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(service.player.getPlayWhenReady());
        String title = String.valueOf(service.player.getCurrentMediaItem().mediaMetadata.title);
        // startsWith rather than equals, because the title of the media item may extend the
        // track's own title.
        assertTrue(title.startsWith(track.title));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification title, and below it the stored music_now_title setting, must both equal
        // the player's current item title.
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, app.getSharedPreferences("lorvalor_tv_settings", 0).getString("music_now_title", ""));
    }

    @Test
    public void queueMovesShufflesAndRepeats() throws Exception {
        ArrayList<AudioItem> queue = new ArrayList<>();
        // A track with no file first: the player drops it and still starts at the asked track.
        queue.add(new AudioItem(1L, "No file", "", 0L, "", "", "", "", new ArrayList<ChatTarget2>()));
        for (MediaEntry track : tracks) {
            // Copies the track's parts. A track with none gets one reference built from its
            // channel, message and file ids, so each real track has a source.
            ArrayList<ChatTarget2> refs = new ArrayList<ChatTarget2>(track.parts);
            if (refs.isEmpty()) refs.add(new ChatTarget2(track.channelId, track.messageId, track.fileId, "", "", 0L));
            queue.add(new AudioItem(track.rowId, track.title, track.subtitle, MusicPlaybackService.durationMsFor(track),
                    MusicPlaybackService.qualityFor(track), "", track.messageId, track.poster, refs));
        }
        // Start index 1 asks for the first real track, because the item with no file sits at index
        // 0.
        MusicPlaybackService service = command(MusicPlaybackService.playQueueIntent(app, queue, 1));
        SampleAccount.await(() -> service.player.getPlaybackState() == Player.STATE_READY);
        // A count of 2 and an index of 0 show that the item with no file was dropped and the
        // remaining indices shifted down by one.
        assertEquals(2, service.player.getMediaItemCount());
        assertEquals(0, service.player.getCurrentMediaItemIndex());
        assertEquals(tracks.get(0).title, String.valueOf(service.player.getCurrentMediaItem().mediaMetadata.title));

        command(action(MusicPlaybackService.ACTION_NEXT));
        assertEquals(1, service.player.getCurrentMediaItemIndex());
        assertEquals(tracks.get(1).title, String.valueOf(service.player.getCurrentMediaItem().mediaMetadata.title));
        // On the last item with repeat off there is no next item.
        assertFalse(service.player.hasNextMediaItem());
        command(action(MusicPlaybackService.ACTION_PREVIOUS));
        assertEquals(0, service.player.getCurrentMediaItemIndex());

        // Repeat: off -> all, so the last track wraps to the first.
        command(action(MusicPlaybackService.ACTION_NEXT));
        command(action(MusicPlaybackService.ACTION_REPEAT));
        assertEquals(Player.REPEAT_MODE_ALL, service.player.getRepeatMode());
        // Only repeat-all gives the last item a next item, wrapping back to index 0.
        assertTrue(service.player.hasNextMediaItem());
        command(action(MusicPlaybackService.ACTION_NEXT));
        assertEquals(0, service.player.getCurrentMediaItemIndex());

        // Shuffle is written to the music_shuffle_mode setting as well as applied to the player.
        command(action(MusicPlaybackService.ACTION_SHUFFLE));
        assertTrue(service.player.getShuffleModeEnabled());
        assertTrue(app.getSharedPreferences("lorvalor_tv_settings", 0).getBoolean("music_shuffle_mode", false));
        // A second press turns shuffle off again, because the action toggles it.
        command(action(MusicPlaybackService.ACTION_SHUFFLE));
        assertFalse(service.player.getShuffleModeEnabled());
    }
}
