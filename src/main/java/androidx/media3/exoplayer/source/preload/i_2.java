/*
 * A predicate over DefaultPreloadManager.PreloadStatus values that binds one status, c, and passes
 * it together with each argument of apply to one of seven static helpers. Kinds 0 to 2 go to
 * PreCacheHelperListener.c, b and a, kinds 3 to 5 go to PreloadMediaSourceControl.c, d and b, and
 * any other kind goes to PreloadMediaSourceControl.f. apply casts its argument to PreloadStatus,
 * so a non-null value of another type throws ClassCastException.
 */
package androidx.media3.exoplayer.source.preload;

public final class i_2 implements functions.Predicate {
    public final int b;
    public final DefaultPreloadManager.PreloadStatus c;

    @Override // functions.Predicate
    public final boolean apply(Object obj) {
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.PreCacheHelperListener.c(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 1:
                return DefaultPreloadManager.PreCacheHelperListener.b(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 2:
                return DefaultPreloadManager.PreCacheHelperListener.a(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 3:
                return DefaultPreloadManager.PreloadMediaSourceControl.c(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 4:
                return DefaultPreloadManager.PreloadMediaSourceControl.d(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 5:
                return DefaultPreloadManager.PreloadMediaSourceControl.b(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            default:
                return DefaultPreloadManager.PreloadMediaSourceControl.f(this.c, (DefaultPreloadManager.PreloadStatus) obj);
        }
    }

    public i_2(DefaultPreloadManager.PreloadStatus preloadStatus, int i) {
        this.b = i;
        this.c = preloadStatus;
    }
}
