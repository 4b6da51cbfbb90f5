/*
 * Keeps one process-wide component, built lazily from a context, and hands out the session object
 * that this component supplies. initialize must run before getInstance, which otherwise throws.
 */
package catalog;

import android.content.Context;

import app.route.TaskRunnable;
import execution.UploadRunner;
import execution.WorkQueue;
import lazy.ValueSource;
import scheduling.EventScheduler;
import variant.VariantFactory;

public final class CatalogSingleton {

	public final EventScheduler cacheStore;
	public final VariantFactory dispatcher;
	public final UploadRunner loader;
	public final VariantFactory scheduler;

	/**
	 * Shared component, built once by {@link #initialize(Context)}.
	 */
	public volatile static CatalogComponent instance;

	/**
	 * Construction also submits a TaskRunnable of kind 5 to the queue's background executor, so
	 * building this object starts background work.
	 */
	public CatalogSingleton(VariantFactory dispatcher, VariantFactory scheduler, EventScheduler cacheStore, UploadRunner loader, WorkQueue executor) {
		super();
		this.dispatcher = dispatcher;
		this.scheduler = scheduler;
		this.cacheStore = cacheStore;
		this.loader = loader;
		final TaskRunnable adaptor = new TaskRunnable(5, executor);
		executor.backgroundExecutor.execute(adaptor);
	}

	/**
	 * Returns the shared instance; {@link #initialize(Context)} must have run first.
	 */
	public static CatalogSingleton getInstance() {
		// Reads the volatile field once, so the null check and the later use see the same
		// component.
		final CatalogComponent catalog = instance;
		if ( catalog == null ) {
			throw new IllegalStateException("Not initialized!");
		} else {
			final ValueSource cache = catalog.sessionHolder;
			return (CatalogSingleton)cache.get();
		}
	}

	public static void initialize(final Context context) {
		// Double-checked locking: the outer check skips the lock once a component exists, and the
		// inner check under the class lock keeps two threads from both building one. Later calls
		// change nothing, whatever context they pass.
		if ( instance == null ) {
			synchronized ( CatalogSingleton.class ) {
				if ( instance == null ) {
					final MediaCatalog mediaCatalog = new MediaCatalog();
					// fails fast on a null context
					context.getClass();
					mediaCatalog.context = context;
					final CatalogComponent catalog = mediaCatalog.createComponent();
					instance = catalog;
				}
			}
		}
	}

}
