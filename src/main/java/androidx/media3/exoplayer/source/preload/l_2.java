package androidx.media3.exoplayer.source.preload;

import net.lorvalor.tv.MainActivity;

/**
 * Runnable carrying a start and end pair. Kind 0 hands them to PreCacheHelper.b and any other
 * kind to MainActivity.applyRange, so target must be the matching type.
 */
public final class l_2 implements Runnable {
    public final int kind;
    public final long start;
    public final long end;
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kind 0 is media3's own and is left out: PreCacheHelper.b is the private
            // lambda$preCache$0 of media3 1.9.1, which javac cannot reach. No app code uses it.
            // case 0:
            //     long preCacheEnd = this.end;
            //     PreCacheHelper.b((PreCacheHelper) this.target, this.start, preCacheEnd);
            //     break;
            default:
                MainActivity.applyRange((MainActivity) this.target, this.start, this.end);
                break;
        }
    }

    /**
     * The trailing state argument selects the case and is stored in kind.
     */
    public l_2(Object source, long start, long end, int state) {
        this.kind = state;
        this.target = source;
        this.start = start;
        this.end = end;
    }
}
