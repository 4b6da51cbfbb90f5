/*
 * Predicate whose mode, fixed in the constructor, picks one of three checks: a Map.Entry filter, a
 * String key filter, or HttpDataSource.a.
 */
package androidx.media3.datasource;

import functional.Predicate;

import java.util.Map;

// b selects which header filter is applied.
public final class d_2 implements Predicate {
    public final int b;

    @Override
    public final boolean apply(Object key) {
        int type = this.b;
        String str;
        boolean result;
        switch (type) {
            case 0:
                // Mode 0 expects Map.Entry inputs; every other mode casts to String, so an input
                // of the wrong type throws ClassCastException.
                result = DefaultHttpDataSource.NullFilteringHeadersMap.a((Map.Entry) key);
                return result;
            case 1:
                str = (String) key;
                result = DefaultHttpDataSource.NullFilteringHeadersMap.b(str);
                return result;
            // Any mode other than 0 or 1 lands here.
            default:
                str = (String) key;
                result = HttpDataSource.a(str);
                return result;
        }
    }

    public d_2(int type) {
        this.b = type;
    }

}
