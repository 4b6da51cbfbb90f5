/*
 * Checks the diagnostics features of the main activity against real data. The report's library and
 * item counts are compared with counts read straight from the media database, and the cache
 * pruning is checked against a file written into the stream cache folder. The crypto and streaming
 * benchmarks are judged by the lines they log or the JSON they return. Background work is awaited
 * by polling a condition, or by idling the main looper, before any assertion.
 */
package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The diagnostics report, the storage cleanup and the benchmarks, on this machine's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DiagnosticsTest {

    @Test
    public void theReportShowsTheSampleCatalogueCounts() throws Exception {
        SampleAccount.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long libraries;
        long items;
        // The counts come from the database itself, so the test holds for whatever the sample
        // catalogue contains; try-with-resources closes the handle before the activity is asked
        // for its report.
        try (SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity)) {
            libraries = DatabaseUtils.queryNumEntries(db, "media_libraries");
            items = DatabaseUtils.queryNumEntries(db, "media_items");
        }
        TextView text = new TextView(activity);
        // The same view is passed for both text targets, so everything the report writes lands in
        // one place to inspect.
        MainActivity.showDiagnostics(activity, text, text);
        await(() -> text.getText().toString().contains("Elementi: "));
        // The trailing space keeps a count from matching a longer number: with 3 libraries,
        // "Librerie: 3 " does not match "Librerie: 30 ".
        assertTrue(text.getText().toString().contains("Librerie: " + libraries + " "));
        assertTrue(text.getText().toString().contains("Elementi: " + items + " "));
    }

    @Test
    public void cachePruningFreesTheCacheFolder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File cache = new File(activity.getCacheDir(), "lorvalor-stream-cache");
        cache.mkdirs();
        Files.write(new File(cache, "piece-0.bin").toPath(), new byte[4096]);
        activity.showSettingsSurface();
        MainActivity.pruneCache(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cache.listFiles().length);
        // One file of 4096 bytes is 4096 / 1024 = 4.00 KB, so the summary must count exactly that
        // one file.
        assertEquals("Spazio liberato: 1 file, 4.00 KB.", activity.diagnosticsText.getText().toString());
    }

    @Test
    public void theCryptoBenchmarkOfTheStartShowsItsFigures() throws Exception {
        // The diagnostics run once per process; this start asks for them again with the benchmark.
        CpuCryptoDiagnostics.initialized = false;
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("net.lorvalor.tv", MainActivity.class.getName())
                .putExtra("crypto_benchmark", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        File log = LorvalorSupport.getDebugLogFile(activity);
        await(() -> read(log).contains("tdlib_crypto_benchmark"));
        // (?s) lets .* cross line breaks, so both figure groups may sit anywhere after the event
        // name; elapsed time and speed vary by machine, so only their shape is checked, with the
        // speed given to two decimals.
        assertTrue(read(log).matches("(?s).*tdlib_crypto_benchmark.*lowLevelCbcSmall=\\{cipher=AES/CBC/NoPadding bytes=16384 runs=4096 "
                + "elapsedMs=\\d+ mbps=\\d+\\.\\d\\d\\}.*evpCtr=\\{cipher=AES/CTR/NoPadding bytes=1048576 runs=96 elapsedMs=\\d+ mbps=\\d+\\.\\d\\d\\}.*"));
    }

    @Test
    public void theStreamingBenchmarkMeasuresTheSampleVideo() throws Exception {
        MainActivity activity = SampleAccount.start();
        // The sample video: message 1 of the sample account's media channel.
        ArrayList<ChatTarget2> parts = new ArrayList<>();
        parts.add(new ChatTarget2("-1001000000002", "1048576", "", "sample_clip.mp4", "video/mp4",
                new File("stubs/account/media/sample_clip.mp4").length()));
        JSONObject result = new JSONObject(TvStreamingSupport.runStreamBenchmark(activity, parts, 0, false, 1));
        // The reported file size must equal the size given for the part, which is the local file's
        // length.
        assertEquals(new File("stubs/account/media/sample_clip.mp4").length(), result.getLong("fileSize"));
        assertTrue(result.getLong("bytesRead") > 0);
        assertTrue(result.getDouble("avgMBps") > 0);
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
