/*
 * Wraps a preload-manager call into a Runnable, together with its media source and predicate
 * arguments, so the call can be posted and run later. The int passed last to the constructor picks
 * the target: 0 calls BasePreloadManager.a, and any other value calls BasePreloadManager.h, each
 * with the same three stored arguments.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaSource;

    public final class a_2 implements Runnable {
        public final int b;
        public final functions.Predicate e;
        public final MediaSource d;
        public final BasePreloadManager c;

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.b) {
                case 0:
                    functions.Predicate callback = this.e;
                    BasePreloadManager.a(this.c, this.d, callback);
                    break;
                default:
                    functions.Predicate callback2 = this.e;
                    BasePreloadManager.h(this.c, this.d, callback2);
                    break;
            }
        }

        public a_2(BasePreloadManager manager, MediaSource source, functions.Predicate predicate, int i) {
            this.b = i;
            this.c = manager;
            this.d = source;
            this.e = predicate;
        }
    }
