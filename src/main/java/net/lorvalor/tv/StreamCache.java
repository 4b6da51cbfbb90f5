/*
 * Two-tier block cache for one stream. Fixed-size blocks keyed by their aligned byte offset are
 * stored as files in a per-stream directory, and recently read blocks are also held in memory.
 * read looks in memory first, then loads from disk and promotes the block to memory, counting the
 * hits and misses that stats turns into a ratio. writeBlock adds disk blocks and evictOverBudget
 * trims disk use, sparing blocks near focusOffset first, while putMemory trims memory by least
 * recent use. close empties both tiers and deletes the directory, after which read and has report
 * nothing.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StreamCache {
    public final Context context;
    public final File dir;
    public final int blockSize;
    public final long ramLimit;
    public final long diskLimit;
    /**
     * Access-ordered map, so iteration starts at the least recently used block; putMemory evicts
     * from that end.
     */
    public final LinkedHashMap memoryBlocks = new LinkedHashMap(32, 0.75f, true);
    public final HashMap diskBlocks = new HashMap();
    public long ramBytes;
    public long diskBytes;
    public long focusOffset;
    public boolean closed;
    public long hits;
    public long misses;

    public StreamCache(Context context, String streamId, int blockSize, long ramLimit, long diskLimit) {
        this.context = context == null ? null : context.getApplicationContext();
        // Limits are raised to floors: blocks to at least 512 KiB, memory to 4 MiB and disk to 32
        // MiB. Example: a requested 64 KiB block size becomes 524,288 bytes.
        this.blockSize = Math.max(512 * 1024, blockSize);
        this.ramLimit = Math.max(4L * 1024L * 1024L, ramLimit);
        this.diskLimit = Math.max(32L * 1024L * 1024L, diskLimit);
        File base = this.context == null ? new File(".") : this.context.getCacheDir();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the id works as one directory name; an empty result gets a timestamped name instead.
        String clean = streamId == null ? "" : streamId.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (clean.isEmpty()) clean = "stream_" + System.currentTimeMillis();
        this.dir = new File(new File(base, "lorvalor-stream-cache"), clean);
        if (!dir.exists() && !dir.mkdirs()) Log.w("LorvalorStreamCache", "cache mkdir failed " + dir);
        MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_CACHE", "stream_cache_created", "streamId=" + streamId + " blockBytes=" + this.blockSize + " ramBytes=" + this.ramLimit + " diskBytes=" + this.diskLimit + " dir=" + dir.getAbsolutePath());
    }



    public synchronized void close() {
        if (closed) return;
        closed = true;
        memoryBlocks.clear();
        diskBlocks.clear();
        ramBytes = 0L;
        diskBytes = 0L;
        deleteRecursively(dir);
        MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_CACHE", "stream_cache_closed", "dir=" + dir.getAbsolutePath());
    }

    /**
     * Not synchronized itself, and writeBlock does not call it, so disk use can exceed diskLimit
     * until this runs.
     */
    public void evictOverBudget() {
        if (diskBytes <= diskLimit) return;
        ArrayList entries = new ArrayList(diskBlocks.entrySet());
        // The first pass orders blocks by KeyDistanceFunction, largest first, with ties broken by
        // LongKeyExtractor(0). It skips blocks from 48 MiB before to 128 MiB after focusOffset;
        // with focus at 200 MiB, blocks from 152 to 328 MiB survive this pass.
        entries.sort(Comparator.comparingLong(new KeyDistanceFunction(this)).reversed().thenComparingLong(new LongKeyExtractor(0)));
        for (Object item : entries) {
            if (diskBytes <= diskLimit) break;
            Map.Entry entry = (Map.Entry) item;
            long offset = (Long) entry.getKey();
            // Blocks around the current read position are spared in the first pass
            if (offset >= focusOffset - 48L * 1024L * 1024L && offset <= focusOffset + 128L * 1024L * 1024L) continue;
            removeBlock(offset);
        }
        // If sparing the window left usage over the limit, a second pass drops blocks in
        // LongKeyExtractor(1) order with no window.
        if (diskBytes > diskLimit) {
            ArrayList oldest = new ArrayList(diskBlocks.entrySet());
            oldest.sort(Comparator.comparingLong(new LongKeyExtractor(1)));
            for (Object item : oldest) {
                if (diskBytes <= diskLimit) break;
                removeBlock((Long) ((Map.Entry) item).getKey());
            }
        }
    }

    public synchronized CacheStats stats() {
        long total = hits + misses;
        // Example: 3 hits and 1 miss give 0.75; with no lookups yet the ratio is 0 instead of a
        // division by zero.
        double ratio = total <= 0L ? 0.0 : ((double) hits) / ((double) total);
        return new CacheStats(ramBytes, diskBytes, hits, misses, ratio, memoryBlocks.size(), diskBlocks.size());
    }

    public synchronized byte[] read(long rawOffset) {
        if (closed) return null;
        long offset = Math.max(0L, rawOffset);
        // Offsets are clamped at 0 and rounded down to a block boundary: with 1 MiB blocks, offset
        // 2,500,000 maps to 2,097,152.
        long blockOffset = offset - offset % blockSize;
        byte[] mem = (byte[]) memoryBlocks.get(blockOffset);
        if (mem != null) {
            hits++;
            // Returns the cached array itself, so a caller that modifies it changes the cached
            // block.
            return mem;
        }
        CacheBlock block = (CacheBlock) diskBlocks.get(blockOffset);
        if (block == null || block.file == null || !block.file.exists()) {
            misses++;
            return null;
        }
        try {
            // A disk read counts as a hit, refreshes lastAccessMs and puts the block into memory,
            // which may evict other memory blocks.
            byte[] data = readFileBytes(block.file, block.length);
            block.lastAccessMs = System.currentTimeMillis();
            putMemory(blockOffset, data);
            hits++;
            return data;
        } catch (Exception error) {
            misses++;
            MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_CACHE", "stream_cache_disk_read_failed", "offset=" + rawOffset + " file=" + block.file, error);
            removeBlock(blockOffset);
            return null;
        }
    }

    public synchronized boolean has(long rawOffset) {
        if (closed) return false;
        long offset = Math.max(0L, rawOffset);
        long blockOffset = offset - offset % blockSize;
        if (memoryBlocks.containsKey(blockOffset)) return true;
        CacheBlock block = (CacheBlock) diskBlocks.get(blockOffset);
        return block != null && block.file != null && block.file.exists();
    }

    public void writeBlock(long blockOffset, byte[] data) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cache mkdir failed");
        File file = new File(dir, "block_" + Long.toHexString(blockOffset) + ".bin");
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(data);
        }
        // Rewriting an offset overwrites its file in place; diskBytes drops by the old length and
        // rises by the new one.
        CacheBlock old = (CacheBlock) diskBlocks.put(blockOffset, new CacheBlock(file, data.length));
        if (old != null) {
            diskBytes -= old.length;
            if (!old.file.equals(file)) old.file.delete();
        }
        diskBytes += data.length;
    }

    public void putMemory(long blockOffset, byte[] data) {
        byte[] old = (byte[]) memoryBlocks.put(blockOffset, data);
        if (old != null) ramBytes -= old.length;
        ramBytes += data.length;
        // If a single block exceeds ramLimit, the loop can also evict the block just inserted,
        // leaving memory empty.
        while (ramBytes > ramLimit && !memoryBlocks.isEmpty()) {
            Map.Entry entry = (Map.Entry) memoryBlocks.entrySet().iterator().next();
            ramBytes -= entry.getValue() == null ? 0L : ((byte[]) entry.getValue()).length;
            memoryBlocks.remove(entry.getKey());
        }
    }

    public void removeBlock(long blockOffset) {
        CacheBlock block = (CacheBlock) diskBlocks.remove(blockOffset);
        if (block == null) return;
        diskBytes -= block.length;
        if (block.file != null) block.file.delete();
    }

    /**
     * Reads up to length bytes; a shorter file yields an array sized to what was actually read.
     */
    public static byte[] readFileBytes(File file, int length) throws IOException {
        int size = Math.max(0, length);
        byte[] data = new byte[size];
        int offset = 0;
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            while (offset < size) {
                int read = input.read(data, offset, size - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset == size) return data;
        byte[] cut = new byte[offset];
        System.arraycopy(data, 0, cut, 0, offset);
        return cut;
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            File[] kids = file.listFiles();
            if (kids != null) for (File kid : kids) deleteRecursively(kid);
        }
        file.delete();
    }
}
