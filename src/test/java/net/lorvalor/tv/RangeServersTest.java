package net.lorvalor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Both streaming servers answer a byte range of the sample video (message 1 of the
 * sample account's media channel, or an HTTP stream of it) with 206 and exactly those bytes, and an
 * unsatisfiable range with 416. Requests go to 127.0.0.1 only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class RangeServersTest {
    private static final File CLIP = new File("stubs/account/media/sample_clip.mp4");

    /** The sample video as one part, the way the catalogue's media_item_parts row gives it. */
    private static ArrayList<ChatTarget2> parts() {
        ArrayList<ChatTarget2> parts = new ArrayList<>();
        parts.add(new ChatTarget2(SampleAccount.MEDIA_CHANNEL, "1048576", "", "Sample Clip (2024).mp4", "video/mp4",
                CLIP.length()));
        return parts;
    }

    @Test
    public void httpRangeServerAnswersRangesOfTheSampleVideo() throws Exception {
        MainActivity activity = SampleAccount.start();
        // The player's path: CandidatePick.openStream -> HttpRangeServer.registerStream(…, true).
        InternalStreamHandle handle = CandidatePick.getInstance(activity).openStream(parts(), "Sample Clip (2024).mp4", "video/mp4");
        try {
            checkRanges(handle.url);
        } finally {
            CandidatePick.getInstance(activity).release(handle);
        }
    }

    @Test
    public void localStreamServerAnswersRangesOfTheSampleVideo() throws Exception {
        // lorvalor.stream.host=127.0.0.1 (set for every run in pom.xml) keeps the server on loopback.
        MainActivity activity = SampleAccount.start();
        // The cast path (UiActionTask case 2): registerTelegramStream on the shared server.
        LocalStreamServer server = LocalStreamServer.getInstance(activity);
        CastTarget target = server.registerTelegramStream(parts(), "Sample Clip (2024).mp4", "video/mp4");
        try {
            assertTrue(target.url, target.url.startsWith("http://127.0.0.1:"));
            checkRanges(target.url);
        } finally {
            server.unregister(target.token);
        }
    }

    @Test
    public void localStreamServerAnswersRangesOfAStreamFromAServerWithoutRanges() throws Exception {
        // A plain HTTP server that answers every GET with the whole file and 200.
        byte[] clip = Files.readAllBytes(CLIP.toPath());
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/clip.mp4", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(clip.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, clip.length);
                exchange.getResponseBody().write(clip);
            }
            exchange.close();
        });
        origin.start();
        MainActivity activity = SampleAccount.start();
        LocalStreamServer server = LocalStreamServer.getInstance(activity);
        // The music path for an entry with a stream URL: registerUriStream.
        CastTarget target = server.registerUriStream(Uri.parse("http://127.0.0.1:" + origin.getAddress().getPort() + "/clip.mp4"),
                "Sample Clip (2024).mp4", "video/mp4");
        try {
            checkRanges(target.url);
        } finally {
            server.unregister(target.token);
            origin.stop(0);
        }
    }

    /** bytes=1000-1999 gives 206 with those bytes of the file; a range past its end gives 416. */
    private static void checkRanges(String url) throws Exception {
        byte[] clip = Files.readAllBytes(CLIP.toPath());
        HttpURLConnection partial = open(url, "bytes=1000-1999");
        assertEquals(206, partial.getResponseCode());
        assertEquals("bytes 1000-1999/" + clip.length, partial.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 2000), readAll(partial.getInputStream()));
        partial.disconnect();
        HttpURLConnection beyond = open(url, "bytes=" + (clip.length + 1000) + "-");
        assertEquals(416, beyond.getResponseCode());
        assertEquals("bytes */" + clip.length, beyond.getHeaderField("Content-Range"));
        beyond.disconnect();
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", range);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
