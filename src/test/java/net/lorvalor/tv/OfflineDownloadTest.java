package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Offline downloads from the downloads surface (currentSurface 7): the sample film downloaded
 * through the TDLib stand-in into the app's storage, a canceled download, offline playback.
 * AppSession is instrumented so that its System.loadLibrary calls for TDLib's native libraries
 * (which the stand-in does not need) do nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.lorvalor.tv.AppSession")
public class OfflineDownloadTest {
    /** The sample film "Sample Clip": stubs/account/media/sample_clip.mp4 in the media channel. */
    private static final long FILM_ID = 101L;
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaEntry film;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SampleAccount.install(app);
        film = new LibraryRepository(app).getItem(FILM_ID);
        // TDLib signed in to the sample account and the film's file found, before a test holds
        // TDLib back.
        AppSession.INSTANCE.ensureStarted(app);
        AppSession.INSTANCE.resolveFile((ChatTarget2) film.parts.get(0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.openDownloads(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The queue's worker outlives the test: wait until it has finished.
        OfflineDownloader.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void downloadCompletesIntoAppStorageWithProgressShown() throws Exception {
        synchronized (tdlibAccount()) {
            MainActivity.downloadMediaEntry(activity, film, null);
            await(() -> label() != null && label().getText().toString().startsWith("Download 0% · "));
        }
        await(() -> label().getText().toString().startsWith("Scaricato · "));
        DownloadRecord record = activity.localDownloadManager.find(FILM_ID);
        assertEquals(100, record.progress);
        assertEquals("Scaricato · " + OfflineDownloader.formatSize(record.totalBytes), label().getText().toString());
        File file = new File(record.localPath);
        assertEquals(new File(app.getFilesDir(), "offline_media"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/account/media/sample_clip.mp4").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void canceledDownloadLeavesNoFile() throws Exception {
        synchronized (tdlibAccount()) {
            // The download has opened its partial file and waits on TDLib.
            MainActivity.downloadMediaEntry(activity, film, null);
            await(() -> button("Annulla") != null && label().getText().toString().startsWith("Download ")
                    && new File(activity.localDownloadManager.find(FILM_ID).localPath).isFile());
            File partial = new File(activity.localDownloadManager.find(FILM_ID).localPath);
            button("Annulla").performClick();
            await(() -> !partial.exists());
        }
        OfflineDownloader.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        assertEquals("canceled", activity.localDownloadManager.find(FILM_ID).status);
        File[] files = new File(app.getFilesDir(), "offline_media").listFiles();
        assertEquals(0, files == null ? 0 : files.length);
        await(() -> "Annullato".contentEquals(label().getText()) && button("Annulla") == null);
    }

    @Test
    public void downloadedEntryPlaysWithoutTelegram() throws Exception {
        // Queued from the film's details page.
        MainActivity.showMediaEntryDetails(activity, film, null);
        await(() -> detailsButton("Scarica") != null);
        detailsButton("Scarica").performClick();
        await(() -> activity.localDownloadManager.find(FILM_ID) != null);
        MainActivity.openDownloads(activity);
        await(() -> button("Riproduci") != null);
        File file = new File(activity.localDownloadManager.find(FILM_ID).localPath);
        shadowOf(activity).clearNextStartedActivities();
        button("Riproduci").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FILM_ID, intent.getLongExtra("media_id", 0L));
        assertEquals(Uri.fromFile(file).toString(), intent.getStringExtra("stream_url"));
        assertTrue(file.isFile());
        // No Telegram part: the player opens the local file and never asks TDLib.
        assertNull(intent.getStringArrayListExtra("part_channels"));
    }

    /** The status label of the film's row on the downloads surface. */
    private TextView label() {
        return (TextView) activity.appRoot.findViewWithTag("download_status:" + FILM_ID);
    }

    private Button button(String text) {
        TextView label = label();
        if (label == null) return null;
        ViewGroup row = (ViewGroup) label.getParent().getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
        }
        return null;
    }

    /** The button of the details page showing text. */
    private Button detailsButton(String text) {
        return activity.detailsContent == null ? null : buttonUnder(activity.detailsContent, text);
    }

    private static Button buttonUnder(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = buttonUnder(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The TDLib stand-in's account: while a test holds its lock, TDLib answers nothing. */
    private static Object tdlibAccount() throws Exception {
        Method open = Class.forName("org.drinkless.tdlib.LocalAccount").getDeclaredMethod("open");
        open.setAccessible(true);
        return open.invoke(null);
    }
}
