package net.lorvalor.tv;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * A media3 DataSource that plays Telegram parts back to back as one file, read straight from
 * TDLib without the local HTTP server. It reads 1 MiB chunks, aligned within each part, one at a
 * time on a shared reader thread, keeps the chunk being read and the next one, and with read-ahead
 * on asks for the next chunk as soon as a new one is entered. Every read is counted in the
 * factory's TdlibStreamStats.
 */
public final class CachingDataSource extends BaseDataSource {
    private static final int CHUNK_BYTES = 1024 * 1024;
    /**
     * One reader for all sources, so at most one TDLib read of this path runs at a time.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lorvalor-tdlib-direct-read");
        thread.setDaemon(true);
        return thread;
    });

    public final Context context;
    public final ArrayList<ChatTarget2> refs;
    public final boolean readAhead;
    public final TdlibStreamStats stats;
    /**
     * Guards pendingReads.
     */
    public final Object lock = new Object();
    /**
     * Chunks read, by their absolute start offset. Guarded by its own monitor.
     */
    public final HashMap<Long, FileChunk> chunks = new HashMap<>();
    /**
     * Reads queued or running, by chunk start; CacheRemovalCallback drops each when it ends.
     */
    public final HashMap<Long, CompletableFuture<FileChunk>> pendingReads = new HashMap<>();
    public final ArrayList<ProbeResult> handles = new ArrayList<>();
    /**
     * Absolute start offset of each part; totalLength is where the last one ends.
     */
    public final ArrayList<Long> starts = new ArrayList<>();
    public long totalLength;
    public volatile boolean closed;
    private Uri uri;
    private boolean opened;
    private long position;
    private long bytesRemaining;
    private long currentChunk = -1L;

    public CachingDataSource(Context context, ArrayList refs, boolean readAhead, TdlibStreamStats stats) {
        super(true);
        this.context = context;
        this.refs = refs;
        this.readAhead = readAhead;
        this.stats = stats;
    }

    /**
     * The parts are resolved until an open resolves them all; a later open after close reuses them.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        closed = false;
        transferInitializing(dataSpec);
        if (totalLength == 0L) {
            resolveParts();
        }
        if (dataSpec.position > totalLength) {
            throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        }
        position = dataSpec.position;
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? totalLength - position : Math.min(dataSpec.length, totalLength - position);
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    private void resolveParts() throws IOException {
        AppSession session = AppSession.INSTANCE;
        session.ensureStarted(context);
        handles.clear();
        starts.clear();
        long total = 0L;
        try {
            for (ChatTarget2 ref : refs) {
                ProbeResult handle = session.resolveFile(ref);
                // The larger of the reference's size hint and the size TDLib reports, as the
                // stream downloader takes it.
                long size = Math.max(ref.sizeBytes, handle.sizeBytes);
                if (size <= 0L) {
                    throw new IOException("Dimensione file Telegram sconosciuta per " + ref.fileName);
                }
                handles.add(handle);
                starts.add(total);
                total += size;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Risoluzione file Telegram interrotta");
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
        if (handles.isEmpty()) {
            throw new IOException("Nessun riferimento Telegram da riprodurre");
        }
        totalLength = total;
        synchronized (stats) {
            stats.totalBytes = total;
            if (stats.startedAtMs == 0L) {
                stats.startedAtMs = SystemClock.elapsedRealtime();
                stats.windowStartMs = stats.startedAtMs;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT;
        }
        int index = partIndexOf(position);
        long partStart = starts.get(index);
        long chunkStart = partStart + (position - partStart) / CHUNK_BYTES * CHUNK_BYTES;
        byte[] data = chunkAt(chunkStart);
        long nextChunk = chunkStart + data.length;
        if (chunkStart != currentChunk) {
            currentChunk = chunkStart;
            // Only this chunk and the next are kept.
            synchronized (chunks) {
                chunks.keySet().removeIf(key -> key != chunkStart && key != nextChunk);
            }
            if (readAhead && nextChunk < totalLength) {
                synchronized (lock) {
                    boolean cached;
                    synchronized (chunks) {
                        cached = chunks.containsKey(nextChunk);
                    }
                    if (!cached && !pendingReads.containsKey(nextChunk)) {
                        startRead(nextChunk);
                    }
                }
            }
        }
        int inChunk = (int) (position - chunkStart);
        int count = (int) Math.min(Math.min(length, data.length - inChunk), bytesRemaining);
        System.arraycopy(data, inChunk, buffer, offset, count);
        position += count;
        bytesRemaining -= count;
        bytesTransferred(count);
        return count;
    }

    /**
     * Waits for the chunk's pending read, or starts one when it is neither pending nor cached.
     * Pending reads are looked up first: ChunkSupplier stores a chunk before its read stops
     * being pending, so one of the two always finds it.
     */
    private byte[] chunkAt(long chunkStart) throws IOException {
        CompletableFuture<FileChunk> future;
        synchronized (lock) {
            future = pendingReads.get(chunkStart);
            if (future == null) {
                FileChunk cached;
                synchronized (chunks) {
                    cached = chunks.get(chunkStart);
                }
                if (cached != null) {
                    return cached.data;
                }
                future = startRead(chunkStart);
            }
        }
        byte[] data;
        try {
            data = future.get().data;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Lettura Telegram interrotta");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // ChunkSupplier wraps readChunk's IOException in a RuntimeException.
            if (cause != null && cause.getCause() instanceof IOException) {
                throw (IOException) cause.getCause();
            }
            throw new IOException(cause);
        } catch (java.util.concurrent.CancellationException e) {
            throw new IOException("Lettura Telegram annullata", e);
        }
        if (data.length == 0) {
            throw new IOException(closed ? "Sorgente Telegram chiusa" : "Telegram non ha restituito dati: offset=" + chunkStart);
        }
        return data;
    }

    /**
     * Called with lock held. The read is registered before its completion callback is attached,
     * so a read that is already done is dropped from pendingReads at once.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<FileChunk> startRead(long chunkStart) {
        CompletableFuture<FileChunk> future = (CompletableFuture<FileChunk>) CompletableFuture.supplyAsync(new ChunkSupplier(this, chunkStart), READER);
        pendingReads.put(chunkStart, future);
        future.whenComplete(new CacheRemovalCallback(this, chunkStart));
        return future;
    }

    private int partIndexOf(long offset) {
        int index = 0;
        while (index + 1 < starts.size() && offset >= starts.get(index + 1)) {
            index++;
        }
        return index;
    }

    /**
     * Reads the chunk that starts at position: up to 1 MiB, never past the end of its part.
     * TDLib may answer with less than asked, so it reads again until the chunk is full.
     */
    public final byte[] readChunk(long position) throws IOException {
        int index = partIndexOf(position);
        long partStart = starts.get(index);
        long partEnd = index + 1 < starts.size() ? starts.get(index + 1) : totalLength;
        int want = (int) Math.min(CHUNK_BYTES, partEnd - position);
        byte[] out = new byte[want];
        int filled = 0;
        int active = stats.activeReads.incrementAndGet();
        if (active > stats.peakReads) {
            stats.peakReads = active;
        }
        long startedAt = SystemClock.elapsedRealtime();
        try {
            while (filled < want) {
                byte[] data = AppSession.INSTANCE.readStreamRange(handles.get(index), position - partStart + filled, want - filled);
                if (data == null || data.length == 0) {
                    throw new IOException("Telegram non ha restituito dati: offset=" + (position + filled));
                }
                int count = Math.min(data.length, want - filled);
                System.arraycopy(data, 0, out, filled, count);
                filled += count;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Lettura Telegram interrotta");
        } catch (TimeoutException e) {
            throw new IOException(e);
        } finally {
            stats.activeReads.decrementAndGet();
        }
        long now = SystemClock.elapsedRealtime();
        synchronized (stats) {
            stats.latencyMs = now - startedAt;
            stats.bytesRead += filled;
            stats.windowBytes += filled;
            // MiB per second over windows of at least 1 s; peakSpeed keeps the best window and
            // averageSpeed covers everything since the first open.
            long window = now - stats.windowStartMs;
            if (window >= 1000L) {
                stats.peakSpeed = Math.max(stats.peakSpeed, stats.windowBytes / 1024.0 / 1024.0 / (window / 1000.0));
                stats.windowStartMs = now;
                stats.windowBytes = 0L;
            }
            stats.averageSpeed = stats.bytesRead / 1024.0 / 1024.0 / (Math.max(1L, now - stats.startedAtMs) / 1000.0);
        }
        return out;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Pending reads are cancelled for their waiters; a read already running on the reader thread
     * still finishes. The source can be opened again.
     */
    @Override
    public void close() {
        uri = null;
        closed = true;
        ArrayList<CompletableFuture<FileChunk>> pending;
        synchronized (lock) {
            pending = new ArrayList<>(pendingReads.values());
        }
        for (CompletableFuture<FileChunk> future : pending) {
            future.cancel(false);
        }
        synchronized (chunks) {
            chunks.clear();
        }
        currentChunk = -1L;
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
