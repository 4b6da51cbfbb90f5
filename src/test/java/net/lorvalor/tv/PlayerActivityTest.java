/*
 * Tests PlayerActivity on the sample catalogue after setUp installs the sample account, builds
 * MainActivity and signs in. Most tests start the player as MainActivity does: launchIntent calls
 * launchStream and captures the started intent, and launch builds PlayerActivity from that intent
 * and waits until its player is ready. The other tests build the activity from a view intent
 * pointing at an EmbyStandIn server, or click through the series screen and its dialogs. The
 * player controller and the EmbyStandIn server are kept in fields so that tearDown stops them even
 * after a failed assertion.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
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
    /** Sample Film One, on the media channel's message 1, which carries a raw MTProto reference. */
    private static final long FILM_ONE = 101L;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    // Set by launch and by the tests that build the activity directly. It is set back to null when
    // a test finishes the activity itself, so tearDown does not finish it twice.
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
        // Pause, stop, destroy walks the activity through a normal exit.
        if (player != null) player.pause().stop().destroy();
        if (emby != null) emby.stop();
    }

    @Test
    public void playsCatalogueEntryFromMainActivity() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        Player exo = activity.playerView.getPlayer();
        String uri = exo.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(uri, uri.startsWith("http://127.0.0.1:"));
        // The player must read a duration of 60 seconds from the stream.
        assertEquals(60_000L, exo.getDuration());
    }

    @Test
    public void storesResumePositionOnExitAndResumesFromIt() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        Player exo = activity.playerView.getPlayer();
        exo.seekTo(20_000L);
        // Waits until the seek has landed and playback is ready again, so the position at exit is
        // at least 20 000 ms.
        SampleAccount.await(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getCurrentPosition() >= 20_000L);
        // Finishing the activity here is what stores the position. player is nulled so tearDown
        // skips it.
        player.pause().stop().destroy();
        player = null;

        MediaEntry again = new LibraryRepository(app).getItem(SampleAccount.EPISODE_1);
        assertTrue("saved " + again.positionMs, again.positionMs >= 20_000L);
        PlayerActivity resumed = launch(SampleAccount.EPISODE_1);
        // The saved position reaches the new player as resume_position_ms. The 19 000 ms check
        // leaves a second of slack for where the player settles.
        assertTrue(resumed.getIntent().getLongExtra("resume_position_ms", 0L) >= 20_000L);
        SampleAccount.await(() -> resumed.playerView.getPlayer().getCurrentPosition() >= 19_000L);
    }

    @Test
    public void offersTheNextEpisodeOfTheSeries() throws Exception {
        PlayerActivity activity = launch(SampleAccount.EPISODE_1);
        // The next episode is set only after the player has started, so the test waits for it.
        SampleAccount.await(() -> activity.nextEpisode != null);
        assertEquals(SampleAccount.EPISODE_2, activity.nextEpisode.rowId);

        // Seeking to 52 s of the 60 s episode is expected to bring up the next-episode panel.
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
    public void seasonRowPlayAndResumeStartThePlayerAtTheSavedPosition() throws Exception {
        // Stores a position of 1 000 ms out of 2 000 ms, so both the ▶ button and the Riprendi
        // menu entry must pass 1 000 ms on.
        new LibraryRepository(app).savePlaybackProgress(SampleAccount.EPISODE_1, 1_000L, 2_000L, false);
        ViewGroup row = seasonRow("Sample Series S01E01 (2022)");
        withText(row, "▶").performClick();
        assertEquals(1_000L, startedPlayer(SampleAccount.EPISODE_1).getLongExtra("resume_position_ms", 0L));

        // "⋯" opens the row's menu, and menuItem picks an entry by its label.
        withText(row, "⋯").performClick();
        menuItem("Riprendi");
        assertEquals(1_000L, startedPlayer(SampleAccount.EPISODE_1).getLongExtra("resume_position_ms", 0L));
    }

    @Test
    public void previousEpisodeOfTheSecondPlaysTheFirst() throws Exception {
        withText(seasonRow("Sample Series S01E02 (2022)"), "⋯").performClick();
        menuItem("Episodio precedente");
        startedPlayer(SampleAccount.EPISODE_1);
    }

    /** In external mode the player hands a chooser a loopback URL that serves the episode's file. */
    @Test
    public void externalPlayerGetsAChooserWithTheFileStream() throws Exception {
        // commit rather than apply, so the mode is on disk before the activity reads it.
        app.getSharedPreferences("lorvalor_tv_settings", 0).edit().putString("player_mode", "external").commit();
        player = Robolectric.buildActivity(PlayerActivity.class, launchIntent(SampleAccount.EPISODE_1)).setup();
        // The chooser is started on the application, so the application's queue is checked, not
        // the activity's.
        SampleAccount.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Reads the whole stream from the loopback URL and compares it byte for byte with the
        // sample file.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/account/media/sample_clip.mp4").toPath()), in.readAllBytes());
        }
    }

    /**
     * A file too big for TDLib's reads, with its raw MTProto reference in the catalogue, asks for
     * the MTProto 4K login (phone, code, 2FA password, through the raw bridge stand-in); the play
     * that follows streams through the raw backend.
     */
    @Test
    public void mtproto4kLoginThenPlaysThroughTheRawBackend() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The stream server singletons would keep an earlier test's context, where no raw session is saved.
        HttpRangeServer.instance = null;
        // CandidatePick is reset for the same reason as HttpRangeServer.
        CandidatePick.instance = null;
        // Opens the catalogue database directly to add the raw reference columns, which the sample
        // schema does not have, and to fill them for FILM_ONE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("lorvalor_media.db").getPath(), null, 0);
        for (String column : new String[] {"document_id", "access_hash", "file_reference", "dc_id", "channel_access_hash"}) {
            db.execSQL("ALTER TABLE media_item_parts ADD COLUMN mtproto_" + column);
        }
        // The large size and the filled reference are the two conditions this test sets up for the
        // raw path.
        db.execSQL("UPDATE media_item_parts SET size=?, mtproto_document_id=?, mtproto_access_hash=?, mtproto_file_reference=?,"
                + " mtproto_dc_id=? WHERE item_id=?", new Object[] {2500000000L, "5100000000000001", "7300000000000001", "0a1b2c3d4e5f", 2, FILM_ONE});
        // Closed before the activity starts, so the player reads the updated rows.
        db.close();
        player = Robolectric.buildActivity(PlayerActivity.class, launchIntent(FILM_ONE)).setup();
        PlayerActivity activity = player.get();
        // The three dialogs arrive in this order, and each one is waited for by its title before
        // it is answered.
        answerRawDialog("MTProto 4K", "+15550100001");
        answerRawDialog("Codice MTProto", "12345");
        answerRawDialog("Password 2FA MTProto", "lorvalor-sample");
        SampleAccount.await(() -> "Sessione MTProto 4K salvata con 2FA.".equals(ShadowToast.getTextOfLatestToast()));

        SampleAccount.await(() -> activity.playerView.getPlayer() != null
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
        // The reason string records why the raw backend was chosen over TDLib.
        assertEquals("RAW_BACKEND_SELECTED_FOR_TDLIB_UNSAFE_PARTS", activity.currentBackendReason);
        // The backend-selection log line must also carry RAW_REFERENCE_RESOLVED, which shows the
        // reference from the database was used.
        assertTrue(ShadowLog.getLogsForTag("LORVALOR_DOWNLOADER").stream()
                .anyMatch(log -> log.msg.startsWith("stream_backend_selected") && log.msg.contains("RAW_REFERENCE_RESOLVED")));
    }

    @Test
    public void resolvesAnEmbyLinkToItsTelegramSource() throws Exception {
        // Port 0 lets the system choose a free port. streamLink then builds a link to item 5002 on
        // that port.
        emby = new EmbyStandIn(new java.io.File("stubs/emby/library.json")).start(0);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(emby.streamLink("5002"))).setClass(app, PlayerActivity.class);
        player = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        PlayerActivity activity = player.get();
        SampleAccount.await(() -> activity.playerView.getPlayer() != null
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
        // The first request the player sends for the item is its PlaybackInfo call.
        assertTrue(emby.requests().get(0), emby.requests().get(0).startsWith("/emby/Items/5002/PlaybackInfo"));
        // The resolved source is written into the activity's own intent extras: message 5 in the
        // sample media channel.
        assertEquals(SampleAccount.MEDIA_CHANNEL, activity.getIntent().getStringArrayListExtra("part_channels").get(0));
        assertEquals("5", activity.getIntent().getStringArrayListExtra("part_messages").get(0));
    }

    @Test
    public void showsThePlayerErrorOnAWrongLink() throws Exception {
        emby = new EmbyStandIn(new java.io.File("stubs/emby/library.json")).start(0);
        // Item 9999 is not in the library, so resolution fails and the player shows its error
        // dialog.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(emby.streamLink("9999"))).setClass(app, PlayerActivity.class);
        player = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore riproduzione", shadowOf(dialog).getTitle().toString());
        // The failed lookup must have asked for the Path and MediaSources fields with the server's
        // API key.
        assertTrue(emby.requests().contains("/emby/Items/9999?Fields=Path,MediaSources&api_key=" + emby.apiKey()));
    }

    /** Home › the series card: its episode row titled title. */
    private ViewGroup seasonRow(String title) throws Exception {
        // Waits for Home to list the series card, opens it, then waits for the episode row.
        SampleAccount.await(() -> withText(main.appRoot, "Sample Series") != null);
        withText(main.appRoot, "Sample Series").performClick();
        SampleAccount.await(() -> withText(main.listLayout, title) != null);
        // The matched title sits two levels below the row, so two getParent calls reach the row
        // that holds the ▶ and ⋯ buttons.
        return (ViewGroup) withText(main.listLayout, title).getParent().getParent();
    }

    /** Waits for the raw MTProto login dialog of that title, types the answer and presses its first button. */
    private void answerRawDialog(String title, String answer) throws Exception {
        // Matching on the title keeps an earlier dialog that is still showing from being answered
        // by mistake.
        SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog.getWindow().getDecorView()).setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first view under view tagged with an entry of that title, or a text view showing text. */
    private static View withText(View view, String text) {
        // A null view gives null, so callers can pass a layout that has not been built yet.
        if (view == null) return null;
        // A view tagged with a MediaEntry matches on the entry's title before its own text is
        // checked.
        if (view.getTag() instanceof MediaEntry && text.equals(((MediaEntry) view.getTag()).title)) return view;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText field(View view) {
        // Stops descending as soon as the view itself is an EditText. Otherwise it searches the
        // children depth-first and returns the first field found.
        for (int i = 0; !(view instanceof EditText) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private void menuItem(String label) {
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Items are matched by their exact label, and indexOf turns the label into the position
        // clickOnItem expects.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(label));
    }

    /** Waits for MainActivity to start the player on itemId; gives its intent. */
    private Intent startedPlayer(long itemId) throws Exception {
        // Peeks and then gets, so the wait does not use up the intent it is waiting for.
        SampleAccount.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(itemId, intent.getLongExtra("media_id", 0L));
        return intent;
    }

    /** MainActivity's launch of a catalogue entry: the intent it starts the player with. */
    private Intent launchIntent(long itemId) throws Exception {
        MediaEntry entry = new LibraryRepository(app).getItem(itemId);
        assertNotNull(entry);
        MainActivity.launchStream(main, -1L, entry, 0, null);
        Intent intent = startedPlayer(itemId);
        // Each launch here must name the sample account's media channel as the first part channel.
        assertEquals(SampleAccount.MEDIA_CHANNEL, intent.getStringArrayListExtra("part_channels").get(0));
        return intent;
    }

    /** MainActivity's launch of a catalogue entry, then the player it starts, until ExoPlayer is ready. */
    private PlayerActivity launch(long itemId) throws Exception {
        // The captured intent builds a real PlayerActivity, and the wait ends when its player
        // reports STATE_READY.
        player = Robolectric.buildActivity(PlayerActivity.class, launchIntent(itemId)).setup();
        PlayerActivity activity = player.get();
        SampleAccount.await(() -> activity.playerView.getPlayer() != null
                && activity.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
        return activity;
    }
}
