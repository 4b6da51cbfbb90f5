package net.lorvalor.tv;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the music tests: the sample catalogue in place, and waiting on background work. */
final class MusicSample {
    /** Item id of the sample album (stubs/account/catalog/lorvalor_media_index.db). */
    static final long ALBUM_ITEM_ID = 120L;

    /**
     * Puts the sample catalogue where MediaDatabaseUtils.getExistingMediaDb reads it, and leaves the
     * TDLib stand-in signed in to the sample account (stubs/account/account.json, me.id) as a
     * finished login does (with the Telegram API pair in the settings), so the tracks stream from
     * its media channel.
     */
    static void installCatalogue(Context context) throws IOException, InterruptedException {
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
        // A client an earlier test left unready (e.g. started without these settings) is restarted on
        // them, and waited for: while it restarts, TDLib reports itself closed.
        if (AppSession.INSTANCE.client != null && !AppSession.INSTANCE.isReady()) {
            AppSession.INSTANCE.closeClient(Robolectric.buildActivity(MainActivity.class).get());
            for (int i = 0; i < 200 && !AppSession.INSTANCE.isReady(); i++) Thread.sleep(50);
        }
    }

    /** Runs the main looper in 50 ms steps of virtual time until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
