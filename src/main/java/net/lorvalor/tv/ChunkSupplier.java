/*
 * Reads the chunk at a fixed offset of a CachingDataSource, wraps it in a FileChunk and stores it
 * in the source's shared chunk map.
 */
package net.lorvalor.tv;

import java.io.IOException;
import java.util.function.Supplier;

public final class ChunkSupplier implements Supplier {
    public final CachingDataSource cache;
    public final long position;

    public ChunkSupplier(CachingDataSource cache, long position) {
        this.cache = cache;
        this.position = position;
    }

    @Override
    public Object get() {
        CachingDataSource cache = this.cache;
        long position = this.position;
        try {
            byte[] rangeData;
            FileChunk requestedChunk;
            // If the source is closed or the thread is interrupted, an empty chunk is returned but
            // never stored in the map.
            if (!cache.closed && !Thread.currentThread().isInterrupted()) {
        rangeData = cache.readChunk(position);
        requestedChunk = new FileChunk(position, rangeData);
        // The map is shared with other readers, so the put holds its monitor.
        synchronized (cache.chunks) {
            cache.chunks.put(position, requestedChunk);
        }
        return requestedChunk;
    }
    requestedChunk = new FileChunk(position, new byte[0]);
    return requestedChunk;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
