/*
 * A stateless PreloadStatus predicate chosen by an int kind. Kind 0 uses
 * PreloadMediaSourceControl.g, kind 1 uses PreloadMediaSourceControl.a, and any other value uses
 * DefaultPreloadManager.k, each given the argument cast to PreloadStatus.
 */
package androidx.media3.exoplayer.source.preload;

public final class j_2 implements functions.Predicate {
    public final int b;

    @Override // functions.Predicate
    public final boolean apply(Object obj) {
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.PreloadMediaSourceControl.g((DefaultPreloadManager.PreloadStatus) obj);
            case 1:
                return DefaultPreloadManager.PreloadMediaSourceControl.a((DefaultPreloadManager.PreloadStatus) obj);
            default:
                return DefaultPreloadManager.k((DefaultPreloadManager.PreloadStatus) obj);
        }
    }

    public j_2(int i) {
        this.b = i;
    }
}
