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

    public long currentBlock;

    public int connectionCount;

    public Socket socket;

    public final HttpRangeServer owner;

    public volatile long lastAccess;

    public final ConcurrentHashMap.KeySetView<Long, Boolean> pendingBlocks;

    public long readStart;

    public long readEnd;

    public final String fileName;

    public final String mimeType;

    public final long totalLength;

    public final StreamScheduler source;

    public StreamSession(HttpRangeServer owner,
            String fileName, String mimeType, long totalLength,
            StreamScheduler source) {
        this.owner = owner;
        this.lastAccess = System.currentTimeMillis();
        this.pendingBlocks = ConcurrentHashMap.newKeySet();
        // -1 means no read range has been recorded yet.
        this.readStart = -1L;
        this.readEnd = -1L;
        // Empty or null names and types fall back to generic defaults.
        this.fileName = TextUtils.isEmpty(fileName) ? "lorvalor-stream.bin"
                : fileName;
        this.mimeType = TextUtils.isEmpty(mimeType)
                ? "application/octet-stream" : mimeType;
        this.totalLength = totalLength;
        this.source = source;
    }

    /**
     * A block still marked pending is simply unmarked and changes nothing else. A positive end can
     * only raise readEnd. currentBlock and socket are reset only if this block is still the
     * current one, so a newer request is left alone.
     */
    public final synchronized void finishRequest(long block, long end) {
        if (this.pendingBlocks.remove(block)) return;
        if (end > 0L) {
            this.readEnd = Math.max(this.readEnd, end);
        }
        if (this.currentBlock != block) return;
        this.currentBlock = 0L;
        this.socket = null;
    }

    /**
     * Ignored for pending blocks, non-current blocks and non-positive ends. readEnd never
     * decreases.
     */
    public final synchronized void updateProgress(long block, long end) {
        if (this.pendingBlocks.contains(block)) return;
        if (this.currentBlock != block) return;
        if (end <= 0L) return;
        this.readEnd = Math.max(this.readEnd, end);
    }

    @Override
    public final void close() {
        // Set before the socket closes so other threads see the session as closed first.
        this.closed = true;
        this.pendingBlocks.clear();
        HttpRangeServer.closeQuietly(this.socket);
        this.source.release();
    }
}
