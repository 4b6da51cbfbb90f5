/*
 * Drives the Trakt section of a television-configured MainActivity's settings surface against a
 * local Trakt server run by TraktStandIn, whose state the tests read back as JSON. setUp writes
 * the server's sample account with a shorter polling interval, points the app's preferences at the
 * server's URL and credentials, rebuilds the TraktSyncManager singleton and opens the settings
 * surface. tearDown stops the server. Each test reaches the login through startLogin, approves or
 * denies the shown user code on the server, and then uses await until the UI or the manager
 * changes. Helpers read the home's Preferiti row, the account lines, watched state on the server
 * and in the local user-state database, and the server's scrobbles.
 */
package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidKeyStoreStandIn;
import standin.TraktStandIn;

/** Trakt from the settings surface, against the Trakt stand-in on 127.0.0.1: login, limits, sync, scrobble, refusal, disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TraktTest {
    /**
     * Started fresh in setUp for each test and stopped in tearDown, so server state never carries
     * over between tests.
     */
    private TraktStandIn trakt;
    /**
     * Kept so a test can drive the activity through its lifecycle, as the foreground sync test
     * does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Obtained only after the singleton is cleared, so it is bound to this test's activity.
     */
    private TraktSyncManager manager;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built and before the client secret is encrypted below.
        AndroidKeyStoreStandIn.install();
        // The stand-in's sample data, polled every second (the app still waits 3 s between polls).
        File data = File.createTempFile("trakt-account", ".json");
        String json = new String(Files.readAllBytes(new File("stubs/trakt/account.json").toPath()), StandardCharsets.UTF_8);
        // The replace matches only the exact text "interval": 5 with one space; if the sample file
        // is formatted differently, the interval stays unchanged.
        Files.write(data.toPath(), json.replace("\"interval\": 5", "\"interval\": 1").getBytes(StandardCharsets.UTF_8));
        // The returned running server supplies the baseUrl, clientId and clientSecret written into
        // the preferences below.
        trakt = new TraktStandIn(data).start(0);
        SampleAccount.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The app's own credentials setting; auto sync off so that each sync here is the one asked for.
        activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("trakt_api_base_url", trakt.baseUrl())
                .putString("trakt_client_id", trakt.clientId())
                .putString("trakt_client_secret_cipher", TvStreamingSupport.encryptToken(trakt.clientSecret()))
                .putBoolean("trakt_auto_sync_enabled", false).commit();
        TraktSyncManager.instance = null; // the singleton would keep an earlier test's context
        manager = TraktSyncManager.getInstance(activity);
        // Every test starts on the settings surface, where the Trakt buttons, status text and
        // account layout live.
        activity.showSettingsSurface();
    }

    @After
    public void tearDown() {
        trakt.stop();
    }

    @Test
    public void loginShowsCodeAndQrThenAccountAndLimitsAndDisconnectClears() throws Exception {
        startLogin();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // approve returns whether the server knew the code; the app's poll then completes the
        // login.
        assertTrue(trakt.approve(trakt.lastUserCode()));
        // The panel's own refresh may show the account before the login's poll closes the dialog.
        await(() -> activity.traktStatusText.getText().toString().equals("Trakt collegato: Sample Viewer")
                && !dialog.isShowing());
        assertTrue(manager.isConnected());

        // Once connected, the secondary button becomes the limits refresh; pressing it fills the
        // account layout with the plan line.
        assertEquals("Aggiorna limiti", activity.traktSecondaryButton.getText().toString());
        activity.traktSecondaryButton.performClick();
        await(() -> accountLines().contains("Piano: Free / non VIP - Collection 100, liste 2, elementi per lista 100, watchlist 100, preferiti 50."));

        assertEquals("Scollega", activity.traktTertiaryButton.getText().toString());
        // Disconnecting must drop the connection, empty the account lines and put the primary
        // button back to its connect label.
        activity.traktTertiaryButton.performClick();
        await(() -> activity.traktStatusText.getText().toString().startsWith("Account Trakt non collegato."));
        assertFalse(manager.isConnected());
        assertEquals("", accountLines());
        assertEquals("Collega account Trakt", activity.traktPrimaryButton.getText().toString());
    }

    @Test
    public void aRefusedCodeShowsItsError() throws Exception {
        LinearLayout dialogView = startLogin();
        assertTrue(trakt.deny(trakt.lastUserCode()));
        // Child 3 of the login dialog's layout is its status text, so this index depends on the
        // dialog's child order.
        TextView status = (TextView) dialogView.getChildAt(3);
        await(() -> status.getText().toString().startsWith("Errore: "));
        assertEquals("Errore: Codice Trakt rifiutato: l'autorizzazione e' stata negata.", status.getText().toString());
        assertFalse(manager.isConnected());
    }

    @Test
    public void syncExportsAndImportsWatchedAndAScrobbleReachesTrakt() throws Exception {
        new LibraryRepository(activity).markWatched(101L, true); // Sample Film One, tmdb 900001
        startLogin();
        trakt.approve(trakt.lastUserCode());
        // The primary button reading Sincronizza ora marks the login as finished.
        await(() -> "Sincronizza ora".contentEquals(activity.traktPrimaryButton.getText()));
        // Before the sync, each side has one watched film the other lacks: film one only locally,
        // film two only on the server.
        assertFalse(watchedOnTrakt(900001L));
        assertFalse(watchedLocally(103L));

        activity.traktPrimaryButton.performClick();
        // Both conditions are needed: the flag dropping alone would also pass after a failed sync.
        await(() -> !manager.syncRunning.get() && "success".equals(manager.getJobState().status));
        assertTrue(watchedOnTrakt(900001L));
        assertTrue(watchedLocally(103L)); // Sample Film Two, watched on the stand-in (tmdb 900002)

        // Half of Sample Series S01E01 played: queued by the progress task, sent by the sync it asks for.
        activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_auto_sync_enabled", true).commit();
        // The 50.0 progress asserted below matches 1_800_000 out of 3_600_000.
        manager.executor.execute(new TraktProgressSyncTask(manager, 112L, 3_600_000L, false, 1_800_000L));
        // Waits both for the server to record a scrobble and for the sync that the task asks for
        // to end.
        await(() -> scrobbles().length() > 0 && !manager.syncRunning.get());
        JSONObject scrobble = scrobbles().getJSONObject(0);
        assertEquals("pause", scrobble.getString("action"));
        assertEquals(50.0, scrobble.getDouble("progress"), 0.01);
        assertEquals(900010L, scrobble.getJSONObject("show").getJSONObject("ids").getLong("tmdb"));
        assertEquals(1, scrobble.getJSONObject("episode").getInt("number"));

        // Sample Film Two, watched on Trakt, played again to half: its plays stay in Trakt's history.
        int plays = playsOnTrakt(900002L);
        manager.executor.execute(new TraktProgressSyncTask(manager, 103L, 3_600_000L, false, 1_800_000L));
        // A second scrobble shows this task reached the server as well.
        await(() -> scrobbles().length() > 1 && !manager.syncRunning.get());
        // Using >= lets the play count stay the same or grow, but fails if the sync removed plays.
        assertTrue(playsOnTrakt(900002L) >= plays);
    }

    /** With auto sync on, MainActivity back in the foreground runs one sync; the favourite it imports joins the home's Preferiti row. */
    @Test
    public void theForegroundRunsOneSyncAndTheHomeRowsShowIt() throws Exception {
        new LibraryRepository(activity).setFavorite(101L, true); // Sample Film One: the home shows its Preferiti row
        startLogin();
        trakt.approve(trakt.lastUserCode());
        await(() -> "Sincronizza ora".contentEquals(activity.traktPrimaryButton.getText()));
        activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_auto_sync_enabled", true).commit();
        // Showing the home builds the rowSections and cardRows that favouriteTitles reads.
        MainActivity.showHomeScreen(activity);
        // Before the lifecycle below, only the favourite set locally is on the row.
        await(() -> favouriteTitles().equals("[Sample Film One]"));

        // Taking the activity to the background and back to the foreground is what should start
        // the automatic sync.
        controller.pause().stop().restart().start().resume();
        // Checked right after resume returns, before any wait, so the sync must already have been
        // started by the lifecycle calls.
        assertTrue(manager.syncRunning.get());
        await(() -> favouriteTitles().contains("Sample Series")); // Sample Series is a favourite on the stand-in
        assertEquals("success", manager.getJobState().status);
        assertFalse(manager.syncRunning.get());
    }

    /** "Credenziali app Trakt": the Client ID form saves it; the secret's form saves it encrypted at the second press only. */
    @Test
    public void credentialsFormSavesTheIdAndTheSecretAtTheSecondPress() throws Exception {
        ((ViewGroup) activity.traktPrimaryButton.getParent()).getChildAt(3).performClick();
        // Child 0 of the dialog box is the Client ID form and child 1 the secret form; in each
        // form, child 1 is the input, child 2 a row whose child 2 is the save button, and child 4
        // the status text.
        LinearLayout box = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        LinearLayout id = (LinearLayout) box.getChildAt(0);
        LinearLayout secret = (LinearLayout) box.getChildAt(1);
        ((EditText) id.getChildAt(1)).setText("sample-client");
        ((ViewGroup) id.getChildAt(2)).getChildAt(2).performClick();
        await(() -> "Client ID salvato.".contentEquals(((TextView) id.getChildAt(4)).getText()));
        ((EditText) secret.getChildAt(1)).setText("sample-secret");
        Button send = (Button) ((ViewGroup) secret.getChildAt(2)).getChildAt(2);
        // After the first press the stored secret is still the server's one from setUp; only the
        // second press replaces it.
        send.performClick();
        assertEquals(trakt.clientSecret(), TraktConfig.fromPreferences(activity).clientSecret);
        send.performClick();
        await(() -> "Credenziali Trakt salvate.".contentEquals(((TextView) secret.getChildAt(4)).getText()));
        // Read back through TraktConfig, so the encrypted secret must decrypt to the typed value.
        TraktConfig config = TraktConfig.fromPreferences(activity);
        assertEquals("sample-client", config.clientId);
        assertEquals("sample-secret", config.clientSecret);
    }

    /** The primary button of the Trakt section opens the login dialog; it shows the stand-in's code and a QR. */
    private LinearLayout startLogin() throws Exception {
        // Waits for the connect label so that the click starts a login and not another action of
        // the primary button.
        await(() -> "Collega account Trakt".contentEquals(activity.traktPrimaryButton.getText()));
        activity.traktPrimaryButton.performClick();
        LinearLayout box = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        TextView code = (TextView) box.getChildAt(0);
        // The code view is awaited until visible before its text is compared with the server's
        // last issued user code.
        await(() -> code.getVisibility() == View.VISIBLE);
        assertEquals(trakt.lastUserCode(), code.getText().toString());
        // A drawable on child 2 is taken as the QR image being shown.
        assertNotNull(((ImageView) box.getChildAt(2)).getDrawable());
        return box;
    }

    /** The titles on the home's Preferiti row. */
    private String favouriteTitles() {
        ArrayList<String> titles = new ArrayList<>();
        int row = 0;
        while (row < activity.rowSections.size() && (activity.rowSections.get(row) == null || !"preferiti".equals(activity.rowSections.get(row).id))) row++;
        for (int i = 0; row < activity.cardRows.size() && i < activity.cardRows.get(row).getChildCount(); i++) {
            Object tag = activity.cardRows.get(row).getChildAt(i).getTag();
            // Only cards tagged with a MediaEntry whose rowId is not 0 count, so other children of
            // the row are left out.
            if (tag instanceof MediaEntry && ((MediaEntry) tag).rowId != 0L) titles.add(((MediaEntry) tag).title);
        }
        // ArrayList.toString yields the form [Sample Film One] that the tests compare against.
        return titles.toString();
    }

    private String accountLines() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < activity.traktAccountLayout.getChildCount(); i++) {
            text.append(((TextView) activity.traktAccountLayout.getChildAt(i)).getText()).append('\n');
        }
        // trim drops the final newline; with no children the result is the empty string, which the
        // disconnect check expects.
        return text.toString().trim();
    }

    private boolean watchedOnTrakt(long tmdb) throws Exception {
        return playsOnTrakt(tmdb) > 0;
    }

    /**
     * Scans the server's current watched movies and returns the plays of the one with this tmdb
     * id, or 0 when it is absent.
     */
    private int playsOnTrakt(long tmdb) throws Exception {
        JSONArray movies = trakt.state().getJSONObject("watched").getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            if (movie.getJSONObject("movie").getJSONObject("ids").getLong("tmdb") == tmdb) return movie.getInt("plays");
        }
        return 0;
    }

    private boolean watchedLocally(long itemId) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        try (Cursor cursor = db.rawQuery("SELECT watched FROM media_watch_state WHERE item_id=?", new String[]{String.valueOf(itemId)})) {
            // A missing row counts as not watched; only a stored 1 counts as watched.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            // The user-state database is opened for each call and closed here after the cursor.
            db.close();
        }
    }

    private JSONArray scrobbles() {
        try {
            return trakt.state().getJSONArray("scrobbles");
        } catch (Exception e) {
            // Wrapping state()'s checked failure in an unchecked AssertionError lets await
            // conditions call this without handling it.
            throw new AssertionError(e);
        }
    }
}
