package net.lorvalor.tv;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mappa in ordine di accesso che scarta la voce più vecchia oltre la dimensione massima. */
public final class LruCache2 extends LinkedHashMap<Long, byte[]> {
    public final int maxSize;

    public LruCache2(int initialCapacity, int maxSize) {
        // Access order is on, so get moves an entry to the end and the eldest is the least
        // recently used.
        super(initialCapacity, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<Long, byte[]> entry) {
        // Checked after each put, so at most maxSize entries remain.
        return size() > this.maxSize;
    }
}
