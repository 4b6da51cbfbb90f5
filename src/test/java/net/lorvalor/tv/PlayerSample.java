package net.lorvalor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helpers for the player tests: the sample account with its video stretched to a minute (so
 * that a resume position and the last seconds of an episode exist), the sample catalogue in place,
 * TDLib signed in, and waiting on background work in virtual time.
 */
final class PlayerSample {
    /** Sample catalogue items (stubs/account/catalog/lorvalor_media_index.db). */
    static final long EPISODE_1 = 112L;
    static final long EPISODE_2 = 113L;
    static final String MEDIA_CHANNEL = "-1001000000002";

    private static File account;

    /**
     * A copy of stubs/account whose media/sample_clip.mp4 plays 60 s instead of 2 s (same frames,
     * same byte count, so the catalogue's part sizes still hold), used by the TDLib stand-in. Its
     * one key frame would then stand for a minute: the player seeks to the closest key frame
     * (SeekParameters.CLOSEST_SYNC), so every frame is made a key frame, as a long video has them
     * every few seconds; otherwise a resume seek lands on 0 whenever the clip is prepared first.
     */
    static synchronized File account() throws IOException {
        if (account == null) {
            Path copy = Files.createTempDirectory("lorvalor-player-account");
            Path source = new File("stubs/account").toPath();
            try (Stream<Path> files = Files.walk(source)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    Path target = copy.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path clip = copy.resolve("media/sample_clip.mp4");
            Files.write(clip, stretch(Files.readAllBytes(clip), 30));
            account = copy.toFile();
        }
        return account;
    }

    /** The catalogue where MediaDatabaseUtils reads it, and the stand-in account signed in. */
    static void install(Context context) throws IOException {
        System.setProperty("tdlib.account.dir", account().getPath());
        File catalogue = context.getDatabasePath("lorvalor_media.db");
        catalogue.getParentFile().mkdirs();
        Files.copy(new File(account(), "catalog/lorvalor_media_index.db").toPath(), catalogue.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File session = new File(context.getFilesDir(), "tdlib/db/stand-in-session");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), "700000001".getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("telegram_api_id", "12345")
                .putString("telegram_api_hash", "0123456789abcdef0123456789abcdef").commit();
    }

    /** (Re)starts TDLib on this test's files and waits until it is ready. */
    static void signIn(MainActivity activity) throws InterruptedException {
        AppSession.INSTANCE.closeClient(activity);
        await(() -> AppSession.INSTANCE.ready);
    }

    /** Runs the main looper in 100 ms steps of virtual time until the condition holds (at most 60 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Multiplies the durations and sample times of a one-track MP4 in place; no sync table (stss): all samples sync. */
    static byte[] stretch(byte[] mp4, int factor) {
        scale(ByteBuffer.wrap(mp4), 0, mp4.length, factor);
        return mp4;
    }

    private static void scale(ByteBuffer b, int start, int end, int factor) {
        for (int off = start; off + 8 <= end; ) {
            int size = b.getInt(off);
            String type = new String(b.array(), off + 4, 4, StandardCharsets.US_ASCII);
            switch (type) {
                case "moov": case "trak": case "mdia": case "minf": case "stbl": case "edts":
                    scale(b, off + 8, off + size, factor);
                    break;
                case "mvhd": case "mdhd":
                    b.putInt(off + 24, b.getInt(off + 24) * factor);
                    break;
                case "tkhd":
                    b.putInt(off + 28, b.getInt(off + 28) * factor);
                    break;
                case "stss":
                    b.put(off + 4, (byte) 'f').put(off + 5, (byte) 'r').put(off + 6, (byte) 'e').put(off + 7, (byte) 'e');
                    break;
                case "elst":
                    b.putInt(off + 16, b.getInt(off + 16) * factor);
                    b.putInt(off + 20, b.getInt(off + 20) * factor);
                    break;
                case "stts": case "ctts":
                    for (int i = 0; i < b.getInt(off + 12); i++) {
                        b.putInt(off + 20 + 8 * i, b.getInt(off + 20 + 8 * i) * factor);
                    }
                    break;
                default:
                    break;
            }
            off += size;
        }
    }

    private PlayerSample() {
    }
}
