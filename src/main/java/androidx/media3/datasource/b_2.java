/*
 * Supplier that calls DataSourceBitmapLoader.b() each time get runs.
 */
package androidx.media3.datasource;

import functional.Supplier2;

public final class b_2 implements Supplier2 {
    @Override
    public final Object get() {
        return DataSourceBitmapLoader.b();
    }
}
