package net.lorvalor.tv;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' setup: the sample catalogue in place and the TDLib stand-in signed in to the sample
 * Telegram account (stubs/account, whose video media/sample_clip.mp4 plays a minute, every frame a
 * key frame), and waiting on background work.
 */
final class SampleAccount {
    static final long SAVED_MESSAGES = 700000001L;
    static final long CATALOGUE_CHANNEL = -1001000000001L;
    static final String MEDIA_CHANNEL = "-1001000000002";
    /** Sample catalogue items (stubs/account/catalog/lorvalor_media_index.db). */
    static final long EPISODE_1 = 112L;
    static final long EPISODE_2 = 113L;
    static final long ALBUM_ITEM_ID = 120L;

    /**
     * Puts the sample catalogue where MediaDatabaseUtils.getExistingMediaDb reads it and leaves the
     * stand-in's session signed in, as a finished login does (with the Telegram API pair in the
     * settings); a client an earlier test left unready is restarted on them.
     */
    static void install(Context context) throws IOException, InterruptedException {
        File target = context.getDatabasePath("lorvalor_media.db");
        target.getParentFile().mkdirs();
        Files.copy(new File("stubs/account/catalog/lorvalor_media_index.db").toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File session = new File(context.getFilesDir(), "tdlib/db/stand-in-session");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), "700000001".getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("telegram_api_id", "12345")
                .putString("telegram_api_hash", "0123456789abcdef0123456789abcdef").commit();
        if (AppSession.INSTANCE.client != null && !AppSession.INSTANCE.isReady()) {
            restart(Robolectric.buildActivity(MainActivity.class).get(), AppSession.INSTANCE::isReady);
        }
    }

    /** install, then MainActivity started, TDLib ready and the activity past its ready step. */
    static MainActivity start() throws Exception {
        install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity);
        await(() -> activity.telegramAuthState == 4);
        return activity;
    }

    /** (Re)starts TDLib on this test's files and waits until it is ready. */
    static void signIn(MainActivity activity) throws InterruptedException {
        restart(activity, AppSession.INSTANCE::isReady);
        assertTrue(AppSession.INSTANCE.statusText(), AppSession.INSTANCE.isReady());
    }

    /**
     * Restarts TDLib on this test's files until the state holds (at most 60 s virtual): a reconnect
     * that an earlier test scheduled may restart it on that test's files, and is restarted again.
     */
    static void restart(MainActivity activity, BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 600 && (i == 0 || !state.getAsBoolean()); i++) {
            if (i % 200 == 0) AppSession.INSTANCE.closeClient(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** Runs the main looper in 100 ms steps of virtual time, 25 ms apart, until the condition holds (at most 120 s virtual), then runs what the last step posted. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The titles on the home rows: the cards' entries and the rows' texts. */
    static ArrayList<String> homeTitles(MainActivity activity) {
        ArrayList<String> titles = new ArrayList<>();
        for (LinearLayout row : activity.cardRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                Object tag = row.getChildAt(i).getTag();
                if (tag instanceof MediaEntry) titles.add(((MediaEntry) tag).title);
                if (row.getChildAt(i) instanceof TextView) titles.add(((TextView) row.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private SampleAccount() {
    }
}
