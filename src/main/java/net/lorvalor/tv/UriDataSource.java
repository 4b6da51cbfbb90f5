/*
 * Works out the URI's MIME type and length once at construction. On each writeRange it opens a
 * fresh stream from the source. http and https use HttpURLConnection with a Range header, and fall
 * back to skipping when the server replies 200. file and content URIs are opened locally and
 * skipped to start. Any other scheme gives an empty stream. In every case
 * LocalStreamServer.copyStream receives end - start, clamped at zero, as its byte count, together
 * with stats.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/** Trasmette il contenuto di un URI file, content o http(s). */
public final class UriDataSource extends StreamSession2 {
    public final Uri uri;

    public UriDataSource(Context context, String title, String mimeType, Uri uri) throws FileNotFoundException, IOException, MalformedURLException, ProtocolException {
        // Both probes are static and take uri directly, because this.uri is assigned only after
        // super returns.
        super(context, title, resolveUriMimeType(context, mimeType, uri), probeUriLength(context, uri));
        this.uri = uri;
    }

    /**
     * Order: a non-empty explicit mimeType, then the ContentResolver type for content URIs (any
     * exception there is ignored), then mimeTypeFor on the URI string, or on the empty string for
     * a null uri, and finally video/mp4.
     */
    private static String resolveUriMimeType(Context context, String mimeType, Uri uri) {
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        try {
            if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
                String type = context.getContentResolver().getType(uri);
                if (!TextUtils.isEmpty(type)) {
                    return type;
                }
            }
        } catch (Exception ignored) {
        }
        mimeType = LocalStreamServer.mimeTypeFor(uri == null ? "" : uri.toString());
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "video/mp4";
        }
        return mimeType;
    }

    /** Dimensione del contenuto, oppure -1 se non determinabile. */
    private static long probeUriLength(Context context, Uri uri) {
        long length = -1;
        if (uri == null) {
            return length;
        }
        try {
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme)) {
                // File.length returns 0 for a missing file, so a file URI yields 0 rather than -1.
                return new File(uri.getPath()).length();
            }
            if ("content".equalsIgnoreCase(scheme)) {
                AssetFileDescriptor openAssetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (openAssetFileDescriptor != null) {
                    // The descriptor's own length is returned as is, even when it is negative.
                    long descriptorLength = openAssetFileDescriptor.getLength();
                    openAssetFileDescriptor.close();
                    return descriptorLength;
                }
            }
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                // A HEAD request with 8-second timeouts. getContentLengthLong sends it and gives
                // -1 when no length header is present. Only a positive value replaces -1.
                // Unhandled schemes and any exception also fall back to -1.
                httpURLConnection.setRequestMethod("HEAD");
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                long contentLength = httpURLConnection.getContentLengthLong();
                httpURLConnection.disconnect();
                if (contentLength > 0) {
                    length = contentLength;
                }
            }
            return length;
        } catch (Exception e) {
            return length;
        }
    }

    @Override
    public final void writeRange(BufferedOutputStream out, long start, long end, long requestId, StreamStats stats) throws IOException {
        // A null uri gives an empty scheme, so it skips the HTTP branch and later reads an empty
        // stream.
        String scheme = this.uri == null ? "" : this.uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.uri.toString()).openConnection();
            httpURLConnection.setConnectTimeout(12000);
            httpURLConnection.setReadTimeout(45000);
            // end is exclusive and the header end is inclusive. start 100 with end 200 sends
            // bytes=100-199. start 100 with end Long.MAX_VALUE sends bytes=100-. start 0 with end
            // Long.MAX_VALUE sends no header. Math.max keeps the header end from falling below
            // start: start 50 with end 50 sends bytes=50-50.
            if (start > 0 || end != Long.MAX_VALUE) {
                String range = "bytes=" + start + "-";
                if (end != Long.MAX_VALUE) {
                    range = range + Math.max(start, end - 1);
                }
                httpURLConnection.setRequestProperty("Range", range);
            }
            try {
                InputStream inputStream = httpURLConnection.getInputStream();
                try {
                    // A 200 reply to a ranged request carries the body from offset zero.
                    if (start > 0 && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        skipBytes(inputStream, start);
                    }
                    LocalStreamServer.copyStream(inputStream, out, Math.max(0, end - start), stats);
                } catch (Throwable th) {
                    // On failure the stream is closed, any close error is attached as suppressed,
                    // and the original is rethrown. The finally block disconnects on every path,
                    // including success.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                httpURLConnection.disconnect();
            }
            return;
        }
        if (this.uri != null) {
            scheme = this.uri.getScheme();
        } else {
            scheme = "";
        }
        InputStream input;
        if ("file".equalsIgnoreCase(scheme)) {
            input = new FileInputStream(new File(this.uri.getPath()));
        } else if ("content".equalsIgnoreCase(scheme)) {
            input = this.context.getContentResolver().openInputStream(this.uri);
        } else {
            // An unknown scheme reads from an empty array, so nothing is copied and no error is
            // raised.
            input = new ByteArrayInputStream(new byte[0]);
        }
        // ContentResolver.openInputStream can return null, and that case is turned into an
        // IOException here.
        if (input == null) {
            throw new IOException("URI non leggibile");
        }
        try {
            // Local sources cannot honour ranges, so every request reads from byte 0 and discards
            // bytes up to start.
            skipBytes(input, start);
            LocalStreamServer.copyStream(input, out, Math.max(0, end - start), stats);
        } catch (Throwable th) {
            try {
                input.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        input.close();
    }

    /**
     * Reaching end of stream stops the loop quietly, so a start past the end leaves nothing to
     * copy. For example, count 10 with skip always returning 0 reads ten single bytes.
     */
    private static void skipBytes(InputStream input, long count) throws IOException {
        // Salta fino all'inizio richiesto; se skip non avanza legge un byte alla volta.
        long remaining = count;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            if (input.read() < 0) {
                break;
            }
            remaining -= 1;
        }
    }
}
