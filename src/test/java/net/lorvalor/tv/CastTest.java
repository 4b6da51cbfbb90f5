/*
 * Runs three casting paths against the sample account. The first starts MusicPlaybackService on a
 * sample album track, binds the now-playing screen to it and casts to a DlnaRendererStandIn. It
 * then drives pause, play and stop, and checks the actions the renderer records and the stream it
 * fetches. The second scans with no renderer running. The third starts this TV's RemoteBridge,
 * sends the sample film to it over loopback and follows the open intent into PlayerActivity. setUp
 * loads the film entry for every test, and tearDown closes whatever a test started.
 */
package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DlnaRendererStandIn;

/**
 * The playing track cast from the now-playing screen to the DLNA stand-in renderer on 127.0.0.1, the
 * search with no renderer, and a title sent to this TV's RemoteBridge on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /** Sample catalogue film "Sample Film Two", message 3 of the media channel (media/sample_clip.mp4). */
    private static final long FILM = 103L;

    private MainActivity activity;
    private MediaEntry film;
    /**
     * Set only by the cast test; tearDown checks for null because the other tests leave it unset.
     */
    private DlnaRendererStandIn renderer;
    private ServiceController<MusicPlaybackService> service;

    @Before
    public void setUp() throws Exception {
        activity = SampleAccount.start();
        film = MainActivity.readEntry(activity, FILM);
        assertEquals("Sample Film Two", film.title);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (renderer != null) renderer.close();
        // remoteBridge is static, so it is stopped and cleared here to keep a bridge from one test
        // out of the next.
        if (MainActivity.remoteBridge != null) MainActivity.remoteBridge.stop();
        MainActivity.remoteBridge = null;
    }

    @Test
    public void castFromNowPlayingPlaysTheTrackOnTheRendererAndControlsIt() throws Exception {
        renderer = new DlnaRendererStandIn("Stand-in TV", 1900);
        Application app = RuntimeEnvironment.getApplication();
        MediaEntry track = new LibraryRepository(app).getAlbumTracks(SampleAccount.ALBUM_ITEM_ID).get(0);
        // startId 1 here; the toggle intents below are delivered with startIds 2 and 3.
        service = Robolectric.buildService(MusicPlaybackService.class, MusicPlaybackService.playIntent(app, track, "")).create().startCommand(0, 1);
        await(() -> service.get().player.isPlaying());
        // Without this binding, the player screen's controller would have no service to connect
        // to, and its buttons would not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        View screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get().getWindow().getDecorView();
        MusicPlayerActivityTest.findText(screen, "▭≋").performClick();
        // The device chooser follows the "Trasmetti" progress dialogs once the search is over.
        await(() -> latestDialog() != null && button(latestDialog().getWindow().getDecorView(), renderer.friendlyName) != null);
        assertEquals("Trasmetti", String.valueOf(shadowOf(latestDialog()).getTitle()));
        button(latestDialog().getWindow().getDecorView(), renderer.friendlyName).performClick();
        await(() -> app.getSharedPreferences("lorvalor_tv_settings", 0).getBoolean("music_dlna_active", false));
        // playOnDlna stops whatever the renderer played before.
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play"), renderer.actions);
        String url = TvStreamingSupport.pendingStream.url;
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertEquals(url, renderer.currentUri);
        // The renderer fetches the local stream URL, so the byte count must equal the whole sample
        // MP3 for the file to have been served in full.
        await(() -> renderer.bytesFetched.get() == new File("stubs/account/media/sample_tone.mp3").length());
        assertEquals(200, renderer.fetchStatus);

        // Pause and play from the screen's toggle (after "|‹") reach the renderer through the music service.
        View previous = MusicPlayerActivityTest.findText(screen, "|‹");
        // The play/pause toggle is the sibling right after the "|‹" button in the same row.
        View toggle = ((ViewGroup) previous.getParent()).getChildAt(((ViewGroup) previous.getParent()).indexOfChild(previous) + 1);
        // Clearing first makes getNextStartedService return the intent sent by this click, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        toggle.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> "PAUSED_PLAYBACK".equals(renderer.transportState));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        toggle.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // The first cast recorded Stop, SetAVTransportURI and Play at indexes 0 to 2, so a last
        // Play above index 2 is the resume after the pause.
        await(() -> "PLAYING".equals(renderer.transportState) && renderer.actions.lastIndexOf("Play") > 2);
        TvStreamingSupport.stopDlnaCast(activity);
        await(() -> "STOPPED".equals(renderer.transportState));
        assertTrue(renderer.actions.toString(), renderer.actions.containsAll(Arrays.asList("Pause", "Stop")));
        assertEquals("", renderer.fetchError);
    }

    @Test
    public void searchWithNoRendererSaysNoneWasFound() throws Exception {
        MainActivity.scanDlnaRenderers(activity);
        await(() -> latestDialog() != null && "Renderer DLNA".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertEquals("Nessun renderer DLNA trovato.", String.valueOf(shadowOf(latestDialog()).getMessage()));
    }

    @Test
    public void titleSentToTheRemoteBridgeOpensHere() throws Exception {
        MainActivity.startRemoteBridge(activity);
        RemoteBridge bridge = MainActivity.remoteBridge;
        // start only launches the two ServerTask threads, so the test waits until both sockets
        // exist and are bound before it sends anything.
        await(() -> bridge.discoverySocket != null && bridge.discoverySocket.isBound()
                && bridge.serverSocket != null && bridge.serverSocket.isBound());
        MainActivity.chooseTvForEntry(activity, film);
        await(() -> latestDialog() != null && "Invia alla TV".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        // Item 0 is the first TV in the list, here this device answering on loopback.
        shadowOf(latestDialog()).clickOnItem(0);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Aperto su "));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(": Sample Film Two"));
        // handleClient starts the open intent from the application context, so the intent is read
        // from the application's shadow, not the activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FILM, open.getLongExtra("debug_open_media_id", 0L));
        // The opened film plays here.
        activity.onNewIntent(open);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(FILM, play.getLongExtra(PlayerActivity.EXTRA_MEDIA_ID, 0L));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches the view tree depth-first and returns the first Button whose text contains the
     * given text, or null. A partial match is enough, so a renderer's friendly name is found
     * inside a longer label.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().contains(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
