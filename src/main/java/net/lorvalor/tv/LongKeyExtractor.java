/*
 * Turns an object into a long key; the mode fixed at construction tells which type the object must
 * be and which field is read.
 */
package net.lorvalor.tv;

import java.io.File;
import java.util.Map;
import java.util.function.ToLongFunction;

public final class LongKeyExtractor implements ToLongFunction {
    public final int mode;

    public LongKeyExtractor(int mode) {
        this.mode = mode;
    }

    @Override
    public final long applyAsLong(Object object) {
        // Modes 0 and 1 both read lastAccessMs, and 3 and 4 both read messageId; any mode above 4 reads
        // idValue.
        switch (mode) {
            // Modes 0 and 1 expect a map entry whose value is a CacheBlock, mode 2 a File, modes 3
            // and 4 a TelegramFile and higher modes a TelegramFile2; any other type throws
            // ClassCastException.
            case 0:
                return ((CacheBlock) ((Map.Entry) object).getValue()).lastAccessMs;
            case 1:
                return ((CacheBlock) ((Map.Entry) object).getValue()).lastAccessMs;
            case 2:
                // File.lastModified returns 0 for a missing or unreadable file, so such files get
                // the smallest key.
                return ((File) object).lastModified();
            case 3:
                return ((TelegramFile) object).messageId;
            case 4:
                return ((TelegramFile) object).messageId;
            default:
                return ((TelegramFile2) object).idValue;
        }
    }
}
