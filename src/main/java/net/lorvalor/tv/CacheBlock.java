/*
 * Describes one on-disk cache block: its file, its byte length (never negative) and its last
 * access time.
 */
package net.lorvalor.tv;

import java.io.File;

public final class CacheBlock {
    public final File file;
    public final int length;
    public long lastAccessMs = System.currentTimeMillis();

    public CacheBlock(File file, int length) {
        this.file = file;
        this.length = Math.max(0, length);
    }
}
