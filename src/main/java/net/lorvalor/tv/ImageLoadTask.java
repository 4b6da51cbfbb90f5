/*
 * Runnable that either loads one bitmap for an ImageCacheLoader or hands a finished entry result
 * back to MainActivity, chosen by mode. The loading modes compare the captured token with the
 * loader's generation counter before and after the load, so work started for an older generation
 * is neither cached nor treated as current, and deliverBitmap is called on every loading path,
 * with null when the load is skipped.
 */
package net.lorvalor.tv;

import android.graphics.Bitmap;

/**
 * Mode 0 e 1: carica una bitmap e la mette in cache solo se la generazione è ancora valida.
 * Mode 2: applica il risultato in MainActivity.
 */
public final class ImageLoadTask implements Runnable {
    /**
     * Holds an ImageCacheLoader in the loading modes and a MainActivity in mode 2; run casts it
     * according to mode.
     */
    public final Object target;
    public final long token;
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final int mode;

    /**
     * Loading-mode constructor: first carries the cache key and second the URI, both handed to
     * loadBitmap, and flag is passed through as its third argument.
     */
    public ImageLoadTask(ImageCacheLoader loader, long token, String cacheKey, String uri, boolean fromSiteman, int mode) {
        this.mode = mode;
        this.target = loader;
        this.token = token;
        this.first = cacheKey;
        this.second = uri;
        this.flag = fromSiteman;
    }

    /**
     * Always builds a mode-2 task, with token carrying the generation that run forwards to
     * applyEntryResult.
     */
    public ImageLoadTask(MainActivity activity, MediaEntry entry, MediaEntry duplicate, boolean loaded, long gen) {
        this.mode = 2;
        this.target = activity;
        this.first = entry;
        this.second = duplicate;
        this.flag = loaded;
        this.token = gen;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ImageCacheLoader loader = (ImageCacheLoader) target;
                if (loader.cancelled || token != loader.generation.get()) {
                    loader.deliverBitmap((String) first, null, token);
                    return;
                }
                Bitmap bitmap = loader.loadBitmap((String) second, (String) first, flag);
                // Generation is read again because it may advance while loadBitmap runs; a stale
                // bitmap is still delivered with its token but is not put in the memory cache.
                if (bitmap != null && !loader.cancelled && token == loader.generation.get()) {
                    loader.memoryCache.put((String) first, bitmap);
                }
                loader.deliverBitmap((String) first, bitmap, token);
                return;
            case 1:
                ImageCacheLoader l = (ImageCacheLoader) target;
                if (l.cancelled || token != l.generation.get()) {
                    l.deliverBitmap((String) first, null, token);
                    return;
                }
                Bitmap b = l.loadBitmap((String) second, (String) first, flag);
                if (b != null && !l.cancelled && token == l.generation.get()) {
                    l.memoryCache.put((String) first, b);
                }
                l.deliverBitmap((String) first, b, token);
                return;
            default:
                MainActivity.applyEntryResult((MainActivity) target, (MediaEntry) first, (MediaEntry) second, flag, token);
        }
    }

}
