/*
 * Resolves each file reference into a ProbeResult handle through the shared AppSession, then
 * serves byte ranges by mapping a global position onto the handle that holds it. writeRange works
 * one chunk at a time: it finds the segment, reads up to one chunk from that handle with
 * helper.readRange, rechecks that the request is still current when avi is set, and then writes
 * and advances. Construction also picks a MIME type that prefers AVI.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

/** Trasmette più file Telegram in sequenza come un unico flusso. */
public final class TelegramAviDataSource extends StreamSession2 {
    public final ArrayList<ProbeResult> handles = new ArrayList();
    public final AppSession helper = AppSession.instance;

    /**
     * length holds a byte length, and writeRange uses it as the upper bound. super gets the
     * sum of the FileRef sizes. The sum of the resolved handle sizes replaces it when positive:
     * handles of 700 and 300 bytes give 1000.
     */
    public TelegramAviDataSource(Context context, String title, String mimeType, ArrayList<ChatTarget2> fileRefs) throws IOException, InterruptedException, TimeoutException {
        // super runs before the empty check, so resolveAviMimeType and totalSize must accept a
        // null or empty list, and both do. The IOException comes only after ensureStarted has run.
        super(context, title, resolveAviMimeType(mimeType, fileRefs), totalSize(fileRefs));
        helper.ensureStarted(context);
        if (fileRefs == null || fileRefs.isEmpty()) {
            throw new IOException("Nessun riferimento Telegram da trasmettere");
        }
        // Handles keep the order of fileRefs, and that order fixes where each file's bytes appear
        // in the combined stream.
        Iterator<ChatTarget2> it = fileRefs.iterator();
        while (it.hasNext()) {
            this.handles.add(helper.resolveFile(it.next()));
        }
        long total = 0;
        Iterator<ProbeResult> it2 = this.handles.iterator();
        while (it2.hasNext()) {
            // Negative handle sizes count as zero, so they add nothing to the total.
            total += Math.max(0, (it2.next()).sizeBytes);
        }
        long length = this.length;
        if (total > 0) {
            length = total;
        }
        this.length = length;
    }

    /**
     * Priority: if isAviMedia accepts any reference's file name, AVI wins even over an explicit
     * mimeType. Otherwise the non-empty explicit mimeType is used, then the first non-empty
     * reference mimeType, then the first file name that mimeTypeFor can type, and finally
     * video/mp4.
     */
    private static String resolveAviMimeType(String mimeType, ArrayList<ChatTarget2> fileRefs) {
        Iterator<ChatTarget2> it;
        if (fileRefs != null) {
            it = fileRefs.iterator();
            while (it.hasNext()) {
                ChatTarget2 inputFileRef = it.next();
                if (!TextUtils.isEmpty(inputFileRef.fileName) && LocalStreamServer.isAviMedia("", inputFileRef.fileName)) {
                    return "video/x-msvideo";
                }
            }
        }
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        if (fileRefs != null) {
            it = fileRefs.iterator();
            while (it.hasNext()) {
                ChatTarget2 inputFileRef2 = it.next();
                if (!TextUtils.isEmpty(inputFileRef2.mimeType)) {
                    return inputFileRef2.mimeType;
                }
            }
            it = fileRefs.iterator();
            while (it.hasNext()) {
                ChatTarget2 inputFileRef3 = it.next();
                if (!TextUtils.isEmpty(inputFileRef3.fileName)) {
                    String guessed = LocalStreamServer.mimeTypeFor(inputFileRef3.fileName);
                    if (!TextUtils.isEmpty(guessed)) {
                        return guessed;
                    }
                }
            }
        }
        return "video/mp4";
    }

    /**
     * A null list gives 0, and negative sizes are treated as 0.
     */
    private static long totalSize(ArrayList<ChatTarget2> fileRefs) {
        long total = 0;
        if (fileRefs != null) {
            for (ChatTarget2 inputFileRef : fileRefs) {
                total += Math.max(0, inputFileRef.sizeBytes);
            }
        }
        return total;
    }

    @Override
    public final void writeRange(BufferedOutputStream out, long start, long end, long requestId, StreamStats stats) throws IOException {
        // A negative start is clamped to 0. limit is min(end, length) when length is positive,
        // otherwise end. For example, length 1000 with end Long.MAX_VALUE gives limit 1000.
        long pos = Math.max(0, start);
        long length = this.length;
        long limit = Math.min(end, length > 0 ? length : end);
        while (pos < limit) {
            boolean current;
            if (this.avi) {
                // With range support, a newer request replaces requestId, and this writer stops
                // before reading any more.
                synchronized (this.lock) {
                    current = this.requestId == requestId;
                }
            } else {
                // Without avi there is no cancellation check, so the loop runs until limit, an
                // empty read, or an exception.
                current = true;
            }
            if (!current) {
                LorvalorSupport.appendDebugLog(this.context, "local_stream_avi_write_cancelled", "requestId=" + requestId + " pos=" + pos + " end=" + limit + " title=" + this.title, null);
                return;
            }
            // Individua il file che contiene la posizione corrente e l'offset a cui inizia.
            SegmentPosition segment;
            // Worked example with handles of 700 and 300 bytes and pos 850: i=0 gives segmentEnd
            // 700, which is not above 850. i=1 gives segmentEnd 1000, so the segment is (1, 700).
            // A pos past every end still lands on the last handle. An empty handle list gives
            // index -1.
            long segmentStart = 0;
            int i = 0;
            while (true) {
                if (i >= this.handles.size()) {
                    segment = new SegmentPosition(-1, 0L);
                    break;
                }
                long segmentEnd = Math.max(0, (this.handles.get(i)).sizeBytes) + segmentStart;
                if (pos < segmentEnd || i == this.handles.size() - 1) {
                    segment = new SegmentPosition(i, segmentStart);
                    break;
                }
                i++;
                segmentStart = segmentEnd;
            }
            int index = segment.index;
            if (index < 0 || index >= this.handles.size()) {
                return;
            }
            ProbeResult handle = this.handles.get(index);
            // offset is relative to the chosen handle. In the example above it is 850 - 700 = 150.
            long offset = pos - segment.offset;
            // The chunk is capped at 1 MiB for AVI and 256 KiB otherwise, and also by the bytes
            // left in the handle and in the range. In the example, min(262144, 300-150, 1000-850)
            // = 150. When pos is past the last handle's size, the value is 0 and the write ends.
            // The cap keeps the int cast in range.
            int chunkSize = (int) Math.min(this.avi ? 1048576 : 262144, Math.min(Math.max(0, handle.sizeBytes - offset), limit - pos));
            if (chunkSize <= 0) {
                return;
            }
            byte[] readRange = this.helper.readRange(handle, offset, chunkSize);
            // An empty read ends the write rather than looping at the same position.
            if (readRange.length <= 0) {
                return;
            }
            // Checked again after the read, because a newer request may have arrived while the
            // read was running. A stale chunk is discarded without being written.
            if (this.avi) {
                synchronized (this.lock) {
                    current = this.requestId == requestId;
                }
            } else {
                current = true;
            }
            if (!current) {
                LorvalorSupport.appendDebugLog(this.context, "local_stream_avi_chunk_dropped", "requestId=" + requestId + " pos=" + pos + " bytes=" + readRange.length + " title=" + this.title, null);
                return;
            }
            int bytes = readRange.length;
            // chunksSent counts every chunk written. firstByteTime is set only once, on the first
            // non-empty chunk.
            stats.chunksSent++;
            if (bytes > 0) {
                if (stats.firstByteTime < 0) {
                    stats.firstByteTime = System.currentTimeMillis();
                }
                stats.bytesSent += (long) bytes;
            }
            out.write(readRange);
            // pos advances by the bytes actually returned, which can be fewer than chunkSize. The
            // next pass finds the segment again from the new position.
            pos += (long) readRange.length;
        }
    }
}
