package net.lorvalor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        byte[] clip = Files.readAllBytes(new File("stubs/account/media/sample_clip.mp4").toPath());

        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        ArrayList<ChatTarget2> parts = LibraryRepository.loadItemParts(db, SampleAccount.EPISODE_1);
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
