/*
 * An LRU cache of bitmaps keyed by string, whose capacity counts kilobytes, because sizeOf reports
 * each bitmap's byte count divided by 1024.
 */
package net.lorvalor.tv;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxKb) {
        super(maxKb);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }
}
