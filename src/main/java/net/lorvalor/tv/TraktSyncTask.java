/*
 * Queues a Trakt change for one catalog item, or applies a watched state in MainActivity,
 * depending on kind. Kinds 0 and 1 load the item from MediaCatalog and drop it without notice when
 * it isn't mapped or isn't an eligible type. Otherwise they queue a pending action whose payload
 * the item fills in and ask the manager for an auto sync. enabled picks the direction: watched
 * versus unwatched, or adding versus removing a favorite.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import catalog.MediaCatalog;

public final class TraktSyncTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long itemId;
    public final boolean enabled;

    public TraktSyncTask(Object obj, long j, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.itemId = j;
        this.enabled = z;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                long itemId = this.itemId;
                TraktSyncManager manager = (TraktSyncManager) this.target;
                Context context = manager.context;
                TraktScrobbleBody ref;
                try {
                    // Load errors are logged and end the task, so nothing is queued.
                    ref = new MediaCatalog(context, 1).loadItem(itemId, true);
                    if (!ref.mapped) {
                        return;
                    }
                    // Only movies and episodes can be marked as watched on Trakt
                    if (!ref.isMovieMapped() && !ref.hasTraktEpisodeMapping()) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w("LorvalorTraktSync", "Visto Trakt non accodato", e);
                    return;
                }
                // The action is queued before requestAutoSync is called with the reason
                // manual_watched and a null second argument.
                String action = this.enabled ? "watched" : "unwatched";
                try {
                    JSONObject payload = new JSONObject();
                    ref.addHistoryEntry(payload);
                    LorvalorSupport.queuePendingAction(context, action, itemId, payload);
                    manager.requestAutoSync("manual_watched", null);
                } catch (Exception e) {
                    Log.w("LorvalorTraktSync", "Visto Trakt non accodato", e);
                }
                return;
            }
            case 1: {
                long itemId = this.itemId;
                TraktSyncManager manager = (TraktSyncManager) this.target;
                Context context = manager.context;
                TraktScrobbleBody ref;
                try {
                    ref = new MediaCatalog(context, 1).loadItem(itemId, true);
                    if (!ref.mapped) {
                        return;
                    }
                    // Favorites are supported for movies and for series with a known id
                    if (!ref.isMovieMapped() && (!"series".equals(ref.type) || ref.movieTmdbId <= 0L)) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w("LorvalorTraktSync", "Preferito Trakt non accodato", e);
                    return;
                }
                // Example: a series with movieTmdbId 0 and no movie mapping has already returned
                // above, so only movies or series with a positive id get here.
                String action = this.enabled ? "favorite_add" : "favorite_remove";
                try {
                    JSONObject payload = new JSONObject();
                    // The eligibility check runs again inside the try; if it fails, the
                    // IllegalStateException is caught below and only logged.
                    if (!ref.isMovieMapped() && (!"series".equals(ref.type) || ref.movieTmdbId <= 0L)) {
                        throw new IllegalStateException("Trakt supporta preferiti solo per film e serie");
                    }
                    ref.addHistoryEntry(payload);
                    LorvalorSupport.queuePendingAction(context, action, itemId, payload);
                    // Favorites request the sync with the reason favorite.
                    manager.requestAutoSync("favorite", null);
                } catch (Exception e) {
                    Log.w("LorvalorTraktSync", "Preferito Trakt non accodato", e);
                }
                return;
            }
            default:
                // Any other kind needs a MainActivity target and passes the item id and enabled
                // flag to applyWatchedState, without touching the catalog.
                MainActivity.applyWatchedState((MainActivity) this.target, this.itemId, this.enabled);
                return;
        }
    }
}
