/*
 * A Supplier2 that keeps a Context and an int kind. Its get() passes the context to
 * DefaultPreloadManager.MediaSourceFactorySupplier.a for kind 0, to Builder.a for kind 1 and to
 * Builder.d for any other kind, and returns that method's result.
 */
package androidx.media3.exoplayer.source.preload;

import functions.Supplier2;

import android.content.Context;

public final class h_2 implements Supplier2 {
    public final int b;
    public final Context c;

    @Override // functions.Supplier2
    public final Object get() {
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.MediaSourceFactorySupplier.a(this.c);
            case 1:
                return DefaultPreloadManager.Builder.a(this.c);
            default:
                return DefaultPreloadManager.Builder.d(this.c);
        }
    }

    public h_2(Context context, int i) {
        this.b = i;
        this.c = context;
    }
}
