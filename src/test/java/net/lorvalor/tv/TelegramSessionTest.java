/*
 * Checks, under Robolectric, that the sample account's media can be read through two streaming
 * routes and that a shared link opens the player once. The first test installs the sample account,
 * signs in through MainActivity, loads one library item's parts from the media database, and
 * compares bytes from TelegramStreamDownloader and AppSession.readStreamRange with the clip file
 * on disk. The second starts MainActivity with a VIEW intent carrying a t.me link, then checks
 * which activity it starts and how often the link was logged.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file part of the sample account read through the streaming path (TelegramStreamDownloader,
 * AppSession.readStreamRange) on the TDLib stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TelegramSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsAFilePartThroughTheStreamingPath() throws Exception {
        SampleAccount.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleAccount.signIn(activity);
        // The clip on disk is the reference that both reads below are compared against.
        byte[] clip = Files.readAllBytes(new File("stubs/account/media/sample_clip.mp4").toPath());

        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        ArrayList<ChatTarget2> parts = LibraryRepository.loadItemParts(db, SampleAccount.EPISODE_1);
        db.close();
        // Exactly one part is expected, so the downloader's total size must equal this one clip's
        // length.
        assertEquals(1, parts.size());

        TelegramStreamDownloader downloader = new TelegramStreamDownloader(activity, 1, parts);
        try {
            assertEquals(clip.length, downloader.totalSize);
            assertArrayEquals(clip, downloader.readRange(0L, clip.length, true, false));
        } finally {
            // Closed in finally so the downloader is released even when an assertion above fails.
            downloader.close();
        }

        ProbeResult file = AppSession.INSTANCE.resolveFile(parts.get(0));
        // Reading 500 bytes from offset 1000 must give clip bytes 1000 to 1499, since
        // copyOfRange's end index is exclusive.
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 1500), AppSession.INSTANCE.readStreamRange(file, 1000L, 500));
    }

    /** A t.me link that starts the app is resolved once and its file played once. */
    @Test
    public void aSharedLinkAtTheStartPlaysItsFileOnce() throws Exception {
        SampleAccount.install(app);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/c/1000000002/1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        SampleAccount.signIn(activity);
        Intent[] started = new Intent[1];
        // The started intent is polled for with await; the one-element array lets the lambda hand
        // it back out.
        SampleAccount.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("net.lorvalor.tv.PlayerActivity", started[0].getComponent().getClassName());
        assertEquals("1", started[0].getStringExtra("message_id"));
        // Exactly one LORVALOR_TDLIB log entry starting with telegram_share_link_received shows
        // the link was received a single time.
        assertEquals(1, ShadowLog.getLogsForTag("LORVALOR_TDLIB").stream()
                .filter(log -> log.msg.startsWith("telegram_share_link_received")).count());
    }
}
