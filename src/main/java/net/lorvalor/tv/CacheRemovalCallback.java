package net.lorvalor.tv;

import java.util.function.BiConsumer;

/** Al completamento di una lettura rimuove la sua chiave dalle richieste in corso. */
public final class CacheRemovalCallback implements BiConsumer<FileChunk, Throwable> {
    public final CachingDataSource owner;
    public final long key;

    public CacheRemovalCallback(CachingDataSource owner, long key) {
        this.owner = owner;
        this.key = key;
    }

    /**
     * Runs on success and failure alike; the chunk and the error are ignored.
     */
    @Override public void accept(FileChunk chunk, Throwable throwable) {
        CachingDataSource owner = this.owner;
        long key = this.key;
        // Removing under owner.lock keeps this in step with other code that guards pendingReads
        // with the same lock.
        synchronized (owner.lock) {
            owner.pendingReads.remove(key);
        }
    }
}
