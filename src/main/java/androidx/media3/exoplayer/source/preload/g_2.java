/*
 * A Supplier2 that produces one DefaultPreloadManager.Builder component when get() is called, from
 * a single captured object. The int kind picks the static Builder method: 0 passes c as a
 * LoadControl to c, 1 passes it as a RenderersFactory to e, and other values pass it as a
 * BandwidthMeter to b.
 */
package androidx.media3.exoplayer.source.preload;

import functions.Supplier2;

import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

public final class g_2 implements Supplier2 {
    public final int b;
    public final Object c;

    @Override // functions.Supplier2
    public final Object get() {
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.Builder.c((LoadControl) this.c);
            case 1:
                return DefaultPreloadManager.Builder.e((RenderersFactory) this.c);
            default:
                return DefaultPreloadManager.Builder.b((BandwidthMeter) this.c);
        }
    }

    public g_2(int i, Object obj) {
        this.b = i;
        this.c = obj;
    }
}
