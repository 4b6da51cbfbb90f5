package net.lorvalor.tv;

import android.text.TextUtils;

import java.io.Closeable;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One served stream. Closing it also releases the backing scheduler.
 */
public final class StreamSession implements Closeable {
    public volatile boolean closed;

    public long activeRequestId;

    public int connectionCount;

    public Socket activeSocket;

    public final HttpRangeServer server;

    public volatile long lastAccess;

    public final ConcurrentHashMap.KeySetView<Long, Boolean> sideProbeRequests;

    public long activeStart;

    public long lastServedOffset;

    public final String fileName;

    public final String mimeType;

    public final long totalLength;

    public final StreamScheduler scheduler;

    public int restartCount;

    public StreamSession(HttpRangeServer server,
            String fileName, String mimeType, long totalLength,
            StreamScheduler scheduler) {
        this.server = server;
        this.lastAccess = System.currentTimeMillis();
        this.sideProbeRequests = ConcurrentHashMap.newKeySet();
        // -1 means no read range has been recorded yet.
        this.activeStart = -1L;
        this.lastServedOffset = -1L;
        // Empty or null names and types fall back to generic defaults.
        this.fileName = TextUtils.isEmpty(fileName) ? "lorvalor-stream.bin"
                : fileName;
        this.mimeType = TextUtils.isEmpty(mimeType)
                ? "application/octet-stream" : mimeType;
        this.totalLength = totalLength;
        this.scheduler = scheduler;
    }

    /**
     * A side probe is simply unmarked and changes nothing else. A positive end can only raise
     * lastServedOffset. activeRequestId and activeSocket are reset only if this request is still
     * the active one, so a newer request is left alone.
     */
    public final synchronized void finishRequest(long block, long end) {
        if (this.sideProbeRequests.remove(block)) return;
        if (end > 0L) {
            this.lastServedOffset = Math.max(this.lastServedOffset, end);
        }
        if (this.activeRequestId != block) return;
        this.activeRequestId = 0L;
        this.activeSocket = null;
    }

    /**
     * Ignored for side probes, requests that are not the active one and non-positive ends.
     * lastServedOffset never decreases.
     */
    public final synchronized void markProgress(long block, long end) {
        if (this.sideProbeRequests.contains(block)) return;
        if (this.activeRequestId != block) return;
        if (end <= 0L) return;
        this.lastServedOffset = Math.max(this.lastServedOffset, end);
    }

    @Override
    public final void close() {
        // Set before the socket closes so other threads see the session as closed first.
        this.closed = true;
        this.sideProbeRequests.clear();
        HttpRangeServer.closeQuietly(this.activeSocket);
        this.scheduler.close();
    }
}
