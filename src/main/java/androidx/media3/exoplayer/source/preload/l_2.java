package androidx.media3.exoplayer.source.preload;

import net.lorvalor.tv.MainActivity;

/**
 * Runnable carrying a start (c) and end (d) pair. 0 hands them to PreCacheHelper.b and any other
 * value to MainActivity.applyRange, so e must be the matching type.
 */
public final class l_2 implements Runnable {
    public final int b;
    public final long c;
    public final long d;
    public final Object e;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            // Kind 0 is media3's own and is left out: PreCacheHelper.b is the private
            // lambda$preCache$0 of media3 1.9.1, which javac cannot reach. No app code uses it.
            // case 0:
            //     long preCacheEnd = this.d;
            //     PreCacheHelper.b((PreCacheHelper) this.e, this.c, preCacheEnd);
            //     break;
            default:
                long end = this.d;
                MainActivity.applyRange((MainActivity) this.e, this.c, end);
                break;
        }
    }

    /**
     * The trailing state argument selects the case and is stored in b.
     */
    public l_2(Object source, long start, long end, int state) {
        this.b = state;
        this.e = source;
        this.c = start;
        this.d = end;
    }
}
