package net.lorvalor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Issue 7 on the TDLib stand-in: MainActivity's login screens sign in to the sample account
 * (a wrong code reported, then code and 2-step password), AppSession lists its chats, and a file
 * part is read through the streaming path (TelegramStreamDownloader, AppSession.readStreamRange).
 */
@RunWith(RobolectricTestRunner.class)
public class TelegramSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logsInThroughTheLoginScreensAndListsTheChats() throws Exception {
        PlayerSample.install(app);
        // No saved session: TDLib asks for the phone, the code and the password.
        assertTrue(new File(app.getFilesDir(), "tdlib/db/stand-in-session").delete());
        JSONObject me = new JSONObject(new String(Files.readAllBytes(new File(PlayerSample.account(), "account.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("me");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSession session = AppSession.INSTANCE;
        session.closeClient(activity);
        SampleAccount.await(() -> activity.telegramAuthState == 1 && activity.telegramLoginPanel != null);

        activity.telegramPhoneField.setText(me.getString("phone_number"));
        activity.telegramLoginButton.performClick();
        SampleAccount.await(() -> activity.telegramAuthState == 2);

        activity.telegramSecretField.setText(me.getString("login_code") + "0");
        activity.telegramLoginButton.performClick();
        SampleAccount.await(() -> activity.telegramLoginPrompt.getText().toString().startsWith("Codice non valido"));
        assertEquals(2, session.authState);
        assertNotNull(activity.telegramSecretField.getError());

        activity.telegramSecretField.setText(me.getString("login_code"));
        activity.telegramLoginButton.performClick();
        SampleAccount.await(() -> activity.telegramAuthState == 3);
        assertTrue(activity.telegramLoginPrompt.getText().toString(),
                activity.telegramLoginPrompt.getText().toString().contains(me.getString("password_hint")));

        activity.telegramSecretField.setText(me.getString("password"));
        activity.telegramLoginButton.performClick();
        SampleAccount.await(() -> session.ready && activity.telegramLoginPanel == null);
        assertEquals(me.getString("phone_number"), activity.telegramSettings(activity).getString("telegram_phone", ""));
        // The account screen shows the remembered number; its editor saves another one.
        MainActivity.showAccountScreen(activity);
        TextView remembered = activity.homeColumn.findViewWithTag("telegram_phone");
        assertEquals(me.getString("phone_number"), remembered.getText().toString());
        remembered.performClick();
        LinearLayout editor = (LinearLayout) activity.homeColumn.getChildAt(activity.homeColumn.indexOfChild(remembered) + 1);
        ((EditText) editor.getChildAt(0)).setText("+15550100009");
        ((ViewGroup) editor.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("+15550100009", activity.telegramSettings(activity).getString("telegram_phone", ""));
        assertEquals("+15550100009", remembered.getText().toString());

        ArrayList<String> titles = new ArrayList<>();
        for (UserLabel channel : session.listChannels()) titles.add(channel.title);
        assertEquals(Arrays.asList("Lorvalor", "Lorvalor Stream Sample"), titles);
        session.preloadChats();
        assertTrue(session.knownChats.toString(), session.knownChats.containsAll(Arrays.asList(
                SampleAccount.CATALOGUE_CHANNEL, Long.parseLong(PlayerSample.MEDIA_CHANNEL), 800000001L, SampleAccount.SAVED_MESSAGES)));
    }

    @Test
    public void readsAFilePartThroughTheStreamingPath() throws Exception {
        PlayerSample.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerSample.signIn(activity);
        byte[] clip = Files.readAllBytes(new File(PlayerSample.account(), "media/sample_clip.mp4").toPath());

        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        ArrayList<ChatTarget2> parts = LibraryRepository.loadItemParts(db, PlayerSample.EPISODE_1);
        db.close();
        assertEquals(1, parts.size());

        TelegramStreamDownloader downloader = new TelegramStreamDownloader(activity, 1, parts);
        try {
            assertEquals(clip.length, downloader.totalSize);
            assertArrayEquals(clip, downloader.readRange(0L, clip.length, true, false));
        } finally {
            downloader.close();
        }

        ProbeResult file = AppSession.INSTANCE.resolveFile(parts.get(0));
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 1500), AppSession.INSTANCE.readStreamRange(file, 1000L, 500));
    }
}
