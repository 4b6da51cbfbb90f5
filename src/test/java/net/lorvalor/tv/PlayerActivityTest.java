package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.EmbyStandIn;

/**
 * The player on the sample catalogue: launched from MainActivity it streams the entry's Telegram
 * file through the local HTTP server into ExoPlayer, keeps the resume position, offers the next
 * episode, resolves Emby links through the Emby stand-in and shows its error on a wrong link.
 * net.lorvalor.tv is instrumented so that AppSession's System.loadLibrary calls are intercepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", instrumentedPackages = {"net.lorvalor.tv", "org.videolan.libvlc"})
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ActivityController<PlayerActivity> player;
    private EmbyStandIn emby;

    @Before
    public void setUp() throws Exception {
        SampleAccount.install(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleAccount.signIn(main);
    }

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        if (emby != null) emby.stop();
    }

    @Test
    public void playsCatalogueEntryFromMainActivity() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        Player exo = activity.playerView.getPlayer();
        String uri = exo.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(uri, uri.startsWith("http://127.0.0.1:"));
        assertEquals(60_000L, exo.getDuration());
    }

    @Test
    public void storesResumePositionOnExitAndResumesFromIt() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        Player exo = activity.playerView.getPlayer();
        exo.seekTo(20_000L);
        SampleAccount.await(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getCurrentPosition() >= 20_000L);
        player.pause().stop().destroy();
        player = null;

        MediaEntry again = new LibraryRepository(app).getItem(SampleAccount.EPISODE_1);
        assertTrue("saved " + again.positionMs, again.positionMs >= 20_000L);
        PlayerActivity resumed = launch(SampleAccount.EPISODE_1);
        assertTrue(resumed.getIntent().getLongExtra("resume_position_ms", 0L) >= 20_000L);
        SampleAccount.await(() -> resumed.playerView.getPlayer().getCurrentPosition() >= 19_000L);
    }

    @Test
    public void offersTheNextEpisodeOfTheSeries() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        SampleAccount.await(() -> activity.nextEpisode != null);
        assertEquals(SampleAccount.EPISODE_2, activity.nextEpisode.rowId);

        activity.playerView.getPlayer().seekTo(52_000L);
        SampleAccount.await(() -> activity.nextPanel.getVisibility() == View.VISIBLE);
        String text = activity.nextOverlay.getText().toString();
        assertTrue(text, text.contains("S1:E2"));

        // The countdown ends by opening the player on the next episode.
        SampleAccount.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SampleAccount.EPISODE_2, next.getLongExtra("media_id", 0L));
    }

    @Test
    public void resolvesAnEmbyLinkToItsTelegramSource() throws Exception {
        emby = new EmbyStandIn(new java.io.File("stubs/emby/library.json")).start(0);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(emby.streamLink("5002"))).setClass(app, PlayerActivity.class);
        player = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        PlayerActivity activity = player.get();
        SampleAccount.await(() -> activity.playerView.getPlayer() != null
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(emby.requests().get(0), emby.requests().get(0).startsWith("/emby/Items/5002/PlaybackInfo"));
        assertEquals(SampleAccount.MEDIA_CHANNEL, activity.getIntent().getStringArrayListExtra("part_channels").get(0));
        assertEquals("5", activity.getIntent().getStringArrayListExtra("part_messages").get(0));
    }

    @Test
    public void showsThePlayerErrorOnAWrongLink() throws Exception {
        emby = new EmbyStandIn(new java.io.File("stubs/emby/library.json")).start(0);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(emby.streamLink("9999"))).setClass(app, PlayerActivity.class);
        player = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore riproduzione", shadowOf(dialog).getTitle().toString());
        assertTrue(emby.requests().contains("/emby/Items/9999?Fields=Path,MediaSources&api_key=" + emby.apiKey()));
    }

    /** MainActivity's launch of a catalogue entry, then the player it starts, until ExoPlayer is ready. */
    private PlayerActivity launch(long itemId) throws Exception {
        MediaEntry entry = new LibraryRepository(app).getItem(itemId);
        assertNotNull(entry);
        MainActivity.launchStream(main, -1L, entry, 0, null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SampleAccount.MEDIA_CHANNEL, intent.getStringArrayListExtra("part_channels").get(0));
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = player.get();
        SampleAccount.await(() -> activity.playerView.getPlayer() != null
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
        return activity;
    }
}
