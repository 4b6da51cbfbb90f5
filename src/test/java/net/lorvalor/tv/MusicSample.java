package net.lorvalor.tv;

import android.content.Context;
import android.os.Looper;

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
     * finished login does, so the tracks stream from its media channel.
     */
    static void installCatalogue(Context context) throws IOException {
        File target = context.getDatabasePath("lorvalor_media.db");
        target.getParentFile().mkdirs();
        Files.copy(new File("stubs/account/catalog/lorvalor_media_index.db").toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File session = new File(context.getFilesDir(), "tdlib/db/stand-in-session");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), "700000001".getBytes(StandardCharsets.UTF_8));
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
