/*
 * Runs the account flows on the sample account: login by phone, code and password, the catalogue
 * import when no local database exists, the library bot's package, playing a file the bot
 * delivers, and log out. AppSession.INSTANCE lives across tests, so each test first restarts or
 * signs in TDLib on its own files through SampleAccount helpers or start(). The log-out test signs
 * back in before it ends. Waits go through SampleAccount.await on virtual time, and the app's
 * status texts are matched exactly or by prefix.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.lorvalor.tv.SampleAccount.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Player;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the TDLib stand-in's sample account (stubs/account): the login screens, the catalogue imported
 * from the catalogue channel, the library bot's package, a file the bot delivers, log out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TelegramLoginTest {
    private Context app;

    @Before
    public void apiCredentials() {
        // Runs before each test, so every MainActivity started here finds the API id and hash
        // already stored.
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("telegram_api_id", "12345")
                .putString("telegram_api_hash", "0123456789abcdef0123456789abcdef").commit();
    }

    @Test
    public void phoneCodeAndPasswordThroughTheLoginPanelReachReadyAndListTheChats() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Restarts TDLib until the login panel exists and authState is 1, the state in which the
        // phone field below is used.
        SampleAccount.restart(activity, () -> activity.telegramLoginPanel != null && AppSession.INSTANCE.authState == 1);
        // The number is typed with spaces, yet the stored telegram_phone is checked as
        // "+15550100001", so the login removes the spaces before saving.
        activity.telegramPhoneField.setText("+1 555 010 0001");
        activity.telegramLoginButton.performClick();
        await(() -> activity.telegramAuthState == 2 && activity.telegramLoginButton.isEnabled());
        // 54321 is refused. The prompt starts with the invalid-code text, authState stays 2 and
        // the field shows an error, so a wrong code keeps the login on the code step.
        activity.telegramSecretField.setText("54321");
        activity.telegramLoginButton.performClick();
        await(() -> activity.telegramLoginPrompt.getText().toString().startsWith("Codice non valido"));
        assertEquals(2, AppSession.INSTANCE.authState);
        assertEquals(View.VISIBLE, activity.telegramSecretField.getVisibility());
        assertNotNull(activity.telegramSecretField.getError());
        // With 12345 the login moves to state 3, where the prompt shows the password hint.
        activity.telegramSecretField.setText("12345");
        activity.telegramLoginButton.performClick();
        await(() -> activity.telegramAuthState == 3);
        assertTrue(activity.telegramLoginPrompt.getText().toString().contains("Suggerimento: sample"));
        activity.telegramSecretField.setText("lorvalor-sample");
        activity.telegramLoginButton.performClick();
        // The password step ends only when the session is ready and the login panel has been
        // removed.
        await(() -> AppSession.INSTANCE.ready && activity.telegramLoginPanel == null);
        assertEquals("Telegram pronto", AppSession.INSTANCE.statusText());
        assertEquals("+15550100001", app.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE)
                .getString("telegram_phone", ""));

        // The account screen shows the remembered number; its editor saves another one.
        MainActivity.showAccountScreen(activity);
        // The account screen tags the remembered number's view "telegram_phone".
        TextView remembered = activity.homeColumn.findViewWithTag("telegram_phone");
        assertEquals("+15550100001", remembered.getText().toString());
        remembered.performClick();
        // Clicking the number puts an editor right after it in homeColumn. Child 0 is the
        // EditText, and child 1 is a group whose first child saves.
        LinearLayout editor = (LinearLayout) activity.homeColumn.getChildAt(activity.homeColumn.indexOfChild(remembered) + 1);
        ((EditText) editor.getChildAt(0)).setText("+15550100009");
        ((ViewGroup) editor.getChildAt(1)).getChildAt(0).performClick();
        // One save both writes the preference and updates the remembered view's text, with no need
        // to reopen the screen.
        assertEquals("+15550100009", activity.telegramSettings(activity).getString("telegram_phone", ""));
        assertEquals("+15550100009", remembered.getText().toString());

        ArrayList<String> channels = new ArrayList<>();
        for (UserLabel channel : AppSession.INSTANCE.listChannels()) channels.add(channel.title);
        assertTrue(channels.toString(), channels.containsAll(Arrays.asList("Lorvalor", "Lorvalor Stream Sample")));
        // preloadChats fills knownChats, which must then hold both sample channels, the chat
        // 800000001 and Saved Messages.
        AppSession.INSTANCE.preloadChats();
        assertTrue(AppSession.INSTANCE.knownChats.containsAll(Arrays.asList(SampleAccount.CATALOGUE_CHANNEL,
                Long.parseLong(SampleAccount.MEDIA_CHANNEL), 800000001L, SampleAccount.SAVED_MESSAGES)));
    }

    @Test
    public void signedInWithoutCatalogueImportsItFromTheChannelAndShowsTheHomeRows() throws Exception {
        signedIn();
        // signedIn writes only the session, so with no database present start() has to take the
        // import path.
        assertTrue(!app.getDatabasePath("lorvalor_media.db").exists());
        MainActivity activity = start();
        await(() -> activity.statusLine.getText().toString().startsWith("Catalogo importato"));
        assertEquals("Catalogo importato: lorvalor_media_index.db", activity.statusLine.getText().toString());
        assertTrue(app.getDatabasePath("lorvalor_media.db").isFile());
        // Shifting right by 20 bits divides by 1048576, so the stored id must lie between 2097152
        // and 3145727. Any low bits pass the check.
        assertEquals(2L, app.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE)
                .getLong("telegram_db_message_id", 0L) >> 20);
        // The home rows are rebuilt from the imported catalogue, which is why the wait is on their
        // titles.
        await(() -> SampleAccount.homeTitles(activity).contains("Sample Film One"));
        assertTrue(SampleAccount.homeTitles(activity).toString(), SampleAccount.homeTitles(activity).contains("Sample Series"));
    }

    @Test
    public void aLibraryBotPackageAddsItsEntries() throws Exception {
        MainActivity activity = SampleAccount.start();
        // The item is absent before the import, so finding it afterwards shows that it comes from
        // the bot's package.
        assertNull(new LibraryRepository(app).getItem(900001L));
        importBotPackage(activity);
        MediaEntry entry = new LibraryRepository(app).getItem(900001L);
        assertNotNull(entry);
        assertEquals("Sample Clip", entry.title);
        await(() -> SampleAccount.homeTitles(activity).toString().contains("Libreria del bot"));
    }

    @Test
    public void aFileTheBotDeliversPlays() throws Exception {
        MainActivity activity = SampleAccount.start();
        importBotPackage(activity);
        MediaEntry entry = new LibraryRepository(app).getItem(900001L);
        MainActivity.launchStream(activity, -1L, entry, 0, null);
        // The stream is not started directly: launchStream starts an activity, whose intent is
        // taken and checked to target PlayerActivity before it is built.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        try {
            PlayerActivity playing = player.get();
            // First stream through this bot: the player asks to sign up with it.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && "Bot Librerie richiesto".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the sign-up is confirmed, the player must reach STATE_READY. A positive
            // duration then shows the delivered file's media was read.
            await(() -> playing.playerView.getPlayer() != null
                    && playing.playerView.getPlayer().getPlaybackState() == Player.STATE_READY);
            assertTrue(playing.playerView.getPlayer().getDuration() > 0L);
        } finally {
            // The player is paused, stopped and destroyed even when an assertion fails.
            player.pause().stop().destroy();
        }
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        MainActivity activity = SampleAccount.start();
        MainActivity.showAccountScreen(activity);
        findButton(activity.homeColumn, "Esci dall'account").performClick();
        await(() -> activity.telegramLoginPanel != null && AppSession.INSTANCE.authState == 1);
        assertTrue(!AppSession.INSTANCE.ready);
        // Logging out deletes the session file, which is why signedIn() has to write it again
        // below.
        assertTrue(!new File(app.getFilesDir(), "tdlib/db/stand-in-session").exists());
        assertEquals(View.VISIBLE, activity.telegramPhoneField.getVisibility());
        assertEquals("Invia codice", activity.telegramLoginButton.getText().toString());
        // TDLib outlives the test: later test classes expect it signed in, as the other tests leave it.
        signedIn();
        // Restarts TDLib on the rewritten session and asserts it is ready.
        SampleAccount.signIn(activity);
    }

    /** The stand-in's session of the sample account, as a finished login leaves it. */
    private void signedIn() throws Exception {
        File session = new File(app.getFilesDir(), "tdlib/db/stand-in-session");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), "700000001".getBytes(StandardCharsets.UTF_8));
    }

    /** MainActivity on this test's files; TDLib, left running by an earlier test, first restarts on them. */
    private MainActivity start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // controller.get() gives the activity before setup, used here only to restart TDLib. The
        // wait ends once the restarted client reports an auth state or readiness, and only then
        // does the activity run its lifecycle.
        SampleAccount.restart(controller.get(), () -> AppSession.INSTANCE.authState != 0 || AppSession.INSTANCE.ready);
        return controller.setup().visible().get();
    }

    /** The account screen's library bot, its import confirmed; waits until the home rows are rebuilt. */
    private void importBotPackage(MainActivity activity) throws Exception {
        MainActivity.showAccountScreen(activity);
        // A one-element array lets the await lambda store the button it finds.
        Button[] bot = new Button[1];
        await(() -> (bot[0] = findButton(activity.homeColumn, "Lorvalor Library")) != null);
        bot[0].performClick();
        // Idles the looper so the confirmation dialog the click opens is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status view is kept before waiting, because the import leaves the account surface.
        // The report is then read from that same view.
        TextView report = activity.telegramAccountStatus;
        await(() -> activity.currentSurface != MainActivity.SURFACE_TELEGRAM_ACCOUNT);
        assertEquals("Libreria del bot (@lorvalor_library_bot): 1 file, 1 cartelle importate", report.getText().toString());
        assertTrue(activity.messageLog.toString(), activity.messageLog.toString().contains("Pacchetti dei bot"));
    }

    /**
     * Same depth-first walk as SettingsTest.button, but it matches a text prefix. It returns the
     * first match in child order, or null.
     */
    private static Button findButton(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(prefix)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
