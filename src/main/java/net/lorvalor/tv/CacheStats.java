/*
 * Immutable snapshot of cache counters: byte totals and block counts for memory and disk, hit and
 * miss counts and the hit ratio, which summary() renders as one line of key=value pairs.
 */
package net.lorvalor.tv;

import java.util.Locale;

public final class CacheStats {
    public final long ramBytes, diskBytes, hits, misses;
    public final double hitRatio;
    public final int ramBlocks;
    public final int diskBlocks;

    public CacheStats(long ramBytes, long diskBytes, long hits, long misses, double hitRatio, int ramBlocks, int diskBlocks) {
        this.ramBytes = ramBytes;
        this.diskBytes = diskBytes;
        this.hits = hits;
        this.misses = misses;
        this.hitRatio = hitRatio;
        this.ramBlocks = ramBlocks;
        this.diskBlocks = diskBlocks;
    }

    public final String summary() {
        // Locale.US keeps the decimal point a dot and %.3f rounds to three places, so a ratio of
        // 0.8 prints as 0.800 whatever the device locale.
        return "cacheRamBytes=" + ramBytes + " cacheDiskBytes=" + diskBytes + " cacheHits=" + hits + " cacheMisses=" + misses + " cacheHitRatio=" + String.format(Locale.US, "%.3f", hitRatio) + " ramBlocks=" + ramBlocks + " diskBlocks=" + diskBlocks;
    }
}
