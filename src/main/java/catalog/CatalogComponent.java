/*
 * Holds the lazily supplied stores and session of one catalog component. Closing it fetches the
 * cache store and closes it as a SQLite store.
 */
package catalog;

import java.io.Closeable;

import inject.ContextHolder;
import lazy.ValueSource;
import store.LocalStore;
import store.SqliteStore;

public final class CatalogComponent implements Closeable {
	public ValueSource cacheStore;
	public ValueSource settingsStore;
	public ValueSource mediaStore;
	public ValueSource sessionHolder;
	public ContextHolder databaseHelper;
	public CatalogComponent() {}
	@Override public final void close() {
		LocalStore cache = (LocalStore)this.cacheStore.get();
		((SqliteStore)cache).close();
	}
}
