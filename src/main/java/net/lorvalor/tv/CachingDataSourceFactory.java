/*
 * Supplies media3 with a new CachingDataSource each time createDataSource is called. Every source
 * it builds receives the same application context, listener list, cache flag and TdlibStreamStats
 * instance, all fixed when the factory is constructed.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.media3.datasource.DataSource;

import java.util.ArrayList;

public final class CachingDataSourceFactory implements DataSource.Factory {
        /**
         * A single stats object per factory, passed to every data source the factory creates.
         */
        public final TdlibStreamStats cache = new TdlibStreamStats();
        public final Context appContext;
        public final ArrayList listeners;
        public final boolean cacheEnabled;
        public CachingDataSourceFactory(ContextWrapper context,
                                 ArrayList statsListeners,
                                 boolean cachedEnabled) {
            // Keeping the application context instead of the passed wrapper means the created
            // sources do not hold on to a shorter-lived context.
            appContext = context.getApplicationContext();
            // A null listener list becomes an empty one, so every created source receives a
            // non-null list.
            listeners = statsListeners == null ? new ArrayList<>() : statsListeners;
            cacheEnabled = cachedEnabled;
        }
        @Override
        public DataSource createDataSource() {
            return new CachingDataSource(appContext, listeners, cacheEnabled, cache);
        }
    }
