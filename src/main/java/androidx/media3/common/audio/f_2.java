/*
 * Function that captures a duration, an offset and a fade provider, then for each Pair input calls
 * DefaultGainProvider.Builder.a with the duration, provider, offset and that pair, returning its
 * result.
 */
package androidx.media3.common.audio;

import functional.Function2;

import android.util.Pair;

public final class f_2 implements Function2 {
    public final long a;
    public final DefaultGainProvider.FadeProvider b;
    public final long c;

    public f_2(long durationUs, long offsetUs, DefaultGainProvider.FadeProvider fadeProvider) {
        this.a = durationUs;
        this.b = fadeProvider;
        this.c = offsetUs;
    }

    @Override
    public final Object apply(Object obj) {
        Pair pair = (Pair) obj;

        return DefaultGainProvider.Builder.a(a, b, c, pair);
    }
}
