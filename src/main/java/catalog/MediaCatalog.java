package catalog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

// Left out with createComponent below:
// import builder.ObjectBuilder;
// import factory.ContextFactory;
// import inject.ContextHolder;
// import inject.Singletons;
// import lazy.ValueSource;
// import scheduling.TaskScheduler;
// import upload.UploadTask;
// import variant.VariantFactory;

import java.util.HashMap;

import app.route.TmdbIdIndex;
// import net.lorvalor.tv.CombinedFactory;
import net.lorvalor.tv.MediaDatabaseUtils;
import net.lorvalor.tv.LorvalorSupport;
import net.lorvalor.tv.TraktScrobbleBody;

public final class MediaCatalog {

	/**
	 * Null, empty or unparseable input gives 0, so 0 always means "no id". Surrounding spaces are
	 * trimmed first, so " 603 " gives 603 and "abc" gives 0.
	 */
	public static long parseId(String s) {
		if (TextUtils.isEmpty(s)) return 0L;
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Composite map key, for example library 4 and key "abc" give "4:abc".
	 */
	public static String seriesKey(long libraryId, String seriesKey) {
		return libraryId + ":" + seriesKey;
	}

	/**
	 * Returns 0 for an empty key, for no matching series row, or for a TMDB id that does not
	 * parse. The database is left open for the caller.
	 */
	public static long findTmdbSeriesId(long libraryId, SQLiteDatabase db, String seriesKey) {
		if (TextUtils.isEmpty(seriesKey)) return 0L;
		try (Cursor c = db.rawQuery(
			"SELECT e.provider_id FROM media_items s JOIN media_external_ids e ON e.item_id=s.id AND e.provider='tmdb' WHERE s.library_id=? AND s.type='series' AND s.series_key=? LIMIT 1",
			new String[] { String.valueOf(libraryId), seriesKey })) {
			if (c.moveToFirst()) return parseId(c.getString(0));
		}
		return 0L;
	}

	
		public Context context;

		// mode 2 keeps the given context as is, any other mode uses the application context
		public MediaCatalog(Context context, int mode) {
			switch (mode) {
				case 2:
					this.context = context;
					return;
				default:
					this.context = context.getApplicationContext();
					return;
			}
		}

		/**
		 * Never returns null. When the result is unmapped, sourceLabel holds the reason. When it
		 * is mapped, sourceLabel is empty. The database is opened and closed on every call.
		 */
		public TraktScrobbleBody loadItem(long localItemId, boolean saveCache) {
			SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
			if (db == null) {
				TraktScrobbleBody result = new TraktScrobbleBody();
				result.localId = localItemId;
				result.mapped = false;
				result.sourceLabel = "catalogo locale non disponibile";
				return result;
			}

			try {
				TraktScrobbleBody body = findMediaItem(db, localItemId);
				if (body == null) {
					TraktScrobbleBody result = new TraktScrobbleBody();
					result.localId = localItemId;
					result.mapped = false;
					result.sourceLabel = "contenuto non trovato nel catalogo";
					return result;
				}

				if ("episode".equals(body.type)) {
					// findMediaItem puts library_id in showId and series_key in showTitle, so they
					// are passed here as the library and the series key.
					body.showTmdbId = findTmdbSeriesId(body.showId, db, body.showTitle);
					// An episode counts as mapped only when the show id, the season and the
					// episode are all positive.
					body.mapped = body.showTmdbId > 0 && body.season > 0 && body.episode > 0;
					body.sourceLabel = body.mapped ? "" : "episodio senza TMDB show id/stagione/episodio";
				} else {
					long tmdbId = 0L;
					try (Cursor extra = db.rawQuery(
							"SELECT provider_id FROM media_external_ids WHERE item_id=? AND provider='tmdb' LIMIT 1",
							new String[] { String.valueOf(localItemId) })) {
						if (extra.moveToFirst()) tmdbId = parseId(extra.getString(0));
					}
					body.movieTmdbId = tmdbId;
					body.mapped = body.movieTmdbId > 0;
					body.sourceLabel = body.mapped ? "" : "contenuto senza ID TMDB";
				}

				// Unmapped results are cached too, together with their reason label.
				if (saveCache) {
					LorvalorSupport.saveContentMapping(context, body, body.sourceLabel);
				}
				return body;
			} finally {
				db.close();
			}
		}

		/**
		 * Returns null when no row matches. A null type or series_key becomes "".
		 */
		public static TraktScrobbleBody findMediaItem(SQLiteDatabase db, long localItemId) {
			try (Cursor c = db.rawQuery(
					"SELECT id, type, title, library_id, series_key, season_number, episode_number, duration FROM media_items WHERE id=? LIMIT 1",
					new String[] { String.valueOf(localItemId) })) {
				if (!c.moveToFirst()) return null;
				TraktScrobbleBody body = new TraktScrobbleBody();
				body.localId = c.getLong(0);
				body.type = c.getString(1) == null ? "" : c.getString(1);
				c.getString(2);
				body.showId = c.getLong(3);
				body.showTitle = c.getString(4) == null ? "" : c.getString(4);
				body.season = c.getInt(5);
				body.episode = c.getInt(6);
				body.runtimeMs = c.getLong(7);
				return body;
			}
		}

		// Left out: createComponent is datatransport's Dagger component wiring
		// (DaggerTransportRuntimeComponent): Singletons, ContextHolder, ContextFactory,
		// CombinedFactory, VariantFactory, ObjectBuilder, TaskScheduler and UploadTask are its
		// merged factories, in neither the tree nor a jar, and their bodies are not in the tree;
		// transport-runtime 3.1.3 on the class path builds the real one. No app code uses it.
		// // Wires the component's shared sources around the application context.
		// public CatalogComponent createComponent() {
		// 	// Throws when no context is set. The context is used as stored, without switching to
		// 	// the application context.
		// 	Context appContext = context;
		// 	if (appContext == null) {
		// 		throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
		// 	}
		// 	CatalogComponent component = new CatalogComponent();
		// 	component.settingsStore = Singletons.of(CatalogDefaults.defaultLimit);
		// 	ContextHolder contextHolder = new ContextHolder(appContext);
		// 	component.databaseHelper = contextHolder;
		// 	ContextFactory baseFactory = new ContextFactory(contextHolder, 0);
		// 	component.mediaStore = Singletons.of(new CombinedFactory(contextHolder, baseFactory, 3));
		// 	ContextFactory secondFactory = new ContextFactory(contextHolder, 2);
		// 	ContextFactory firstFactory = new ContextFactory(contextHolder, 1);
		// 	// This one cacheStore source object is passed to config, scheduler, upload and index,
		// 	// so all of them share it.
		// 	ValueSource cacheStore = Singletons.of(new CombinedFactory(secondFactory, firstFactory, 17));
		// 	component.cacheStore = cacheStore;
		// 	VariantFactory variant = new VariantFactory(9);
		// 	ObjectBuilder config = new ObjectBuilder(contextHolder, cacheStore, variant, 9);
		// 	ValueSource settingsStore = component.settingsStore;
		// 	ValueSource mediaStore = component.mediaStore;
		// 	TaskScheduler scheduler = new TaskScheduler(settingsStore, mediaStore, config, cacheStore, cacheStore);
		// 	UploadTask upload = new UploadTask();
		// 	upload.contextHolder = contextHolder;
		// 	upload.registrySource = mediaStore;
		// 	upload.storeSource = cacheStore;
		// 	upload.config = config;
		// 	upload.executorSource = settingsStore;
		// 	upload.lockSource = cacheStore;
		// 	upload.statsSource = cacheStore;
		// 	TmdbIdIndex index = new TmdbIdIndex();
		// 	index.movieByTmdbId = settingsStore;
		// 	index.seriesByTmdbId = cacheStore;
		// 	index.episodeByShowSeasonEpisode = config;
		// 	index.seriesTmdbByLibraryAndKey = cacheStore;
		// 	component.sessionHolder = Singletons.of(new ObjectBuilder(scheduler, upload, index, 5));
		// 	return component;
		// }

		/**
		 * Returns four empty maps when there is no database. Keys: movie TMDB id to item id,
		 * series TMDB id to item id, "lib:key" to series TMDB id, and "showTmdb:season:episode" to
		 * episode item id, e.g. "1399:1:3".
		 */
		public TmdbIdIndex buildTmdbIndex() {
			TmdbIdIndex tables = new TmdbIdIndex();
			tables.movieByTmdbId = new HashMap<>();
			tables.seriesItemIds = new HashMap<>();
			tables.episodeItemIds = new HashMap<>();
			tables.seriesTmdbByLibraryAndKey = new HashMap<>();
			SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
			if (db == null) return tables;
			try (Cursor c = db.rawQuery(
				"SELECT i.id, i.type, i.library_id, i.series_key, i.season_number, i.episode_number, COALESCE(e.provider_id,'') FROM media_items i LEFT JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' WHERE i.type IN ('movie','series','episode')",
				null)) {
				while (c.moveToNext()) {
					long id = c.getLong(0);
					String type = c.getString(1) == null ? "" : c.getString(1);
					long libId = c.getLong(2);
					String showKey = c.getString(3) == null ? "" : c.getString(3);
					int season = c.getInt(4);
					int episode = c.getInt(5);
					long tmdbId = parseId(c.getString(6));
					// Rows without a positive TMDB id are skipped. A later row with the same key
					// overwrites the earlier one.
					if ("movie".equals(type) && tmdbId > 0L) {
						((HashMap) tables.movieByTmdbId).put(tmdbId, id);
					} else if ("series".equals(type) && tmdbId > 0L) {
						((HashMap) tables.seriesItemIds).put(tmdbId, id);
						((HashMap) tables.seriesTmdbByLibraryAndKey).put(seriesKey(libId, showKey), tmdbId);
					} else if ("episode".equals(type) && season > 0 && episode > 0) {
						// An episode row can come before its series row. On a miss, the series is
						// looked up directly. Only positive hits are cached, so a series with no
						// id is queried again for each of its episodes.
						long showTmdb = (Long) ((HashMap) tables.seriesTmdbByLibraryAndKey).getOrDefault(seriesKey(libId, showKey), 0L);
						if (showTmdb <= 0L) {
							showTmdb = findTmdbSeriesId(libId, db, showKey);
							if (showTmdb > 0L) ((HashMap) tables.seriesTmdbByLibraryAndKey).put(seriesKey(libId, showKey), showTmdb);
						}
						if (showTmdb > 0L) {
							((HashMap) tables.episodeItemIds).put(showTmdb + ":" + season + ":" + episode, id);
						}
					}
				}
			} finally {
				// The cursor is closed by try-with-resources before this runs.
				db.close();
			}
			return tables;
		}

		public MediaCatalog() {

		}

	}
