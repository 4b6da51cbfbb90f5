/*
 * A Runnable that holds an owner object and two arguments whose types depend on the int kind;
 * run() casts them and makes one static call. Kind 0 passes a PreloadMediaPeriodCallback,
 * MediaPeriod and MediaPeriodId to PreloadMediaPeriodCallback.b. Kind 1 passes a
 * BasePreloadManager, MediaItem and MediaSource to BasePreloadManager.e. Other kinds pass a
 * manager, MediaItem and predicate to BasePreloadManager.c.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;

public final class s_2 implements Runnable {
    public final int b;
    public final Object c;
    public final Object d;
    public final Object e;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            case 0:
                MediaSource.MediaPeriodId mediaPeriodId = (MediaSource.MediaPeriodId) this.e;
                PreloadMediaSource.PreloadMediaPeriodCallback.b((PreloadMediaSource.PreloadMediaPeriodCallback) this.c, (MediaPeriod) this.d, mediaPeriodId);
                break;
            case 1:
                MediaSource mediaSource = (MediaSource) this.e;
                BasePreloadManager.e((BasePreloadManager) this.c, (MediaItem) this.d, mediaSource);
                break;
            default:
                functions.Predicate rankingFunction = (functions.Predicate) this.e;
                BasePreloadManager.c((BasePreloadManager) this.c, (MediaItem) this.d, rankingFunction);
                break;
        }
    }

    /**
     * The second argument lands in d and the third in e, the order in which every call in run()
     * takes them.
     */
    public s_2(Object outer, Object obj, Object obj2, int i) {
        this.b = i;
        this.c = outer;
        this.d = obj;
        this.e = obj2;
    }
}
