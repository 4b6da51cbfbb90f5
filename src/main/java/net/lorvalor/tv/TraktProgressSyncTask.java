/*
 * Turns a playback position for one catalog item into queued Trakt actions. It loads the item's
 * mapping, converts the position to a percentage, queues a progress scrobble, adds a watched entry
 * near the end, and then asks the owner to sync. Items without a movie or episode mapping queue
 * nothing, and neither do plays under 1% that are not completed.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import catalog.MediaCatalog;

public final class TraktProgressSyncTask implements Runnable {
    public final TraktSyncManager owner;
    public final long itemId;
    public final long durationMs;
    public final boolean completed;
    public final long positionMs;

    public TraktProgressSyncTask(TraktSyncManager owner, long itemId, long durationMs, boolean completed, long positionMs) {
        this.owner = owner;
        this.itemId = itemId;
        this.durationMs = durationMs;
        this.completed = completed;
        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        long itemId = this.itemId;
        long durationMs = this.durationMs;
        long positionMs = this.positionMs;
        TraktSyncManager owner = this.owner;
        Context context = owner.context;
        try {
            TraktScrobbleBody body = new MediaCatalog(context, 1).loadItem(itemId, true);
            if (!body.mapped || !body.isMovieMapped() && !body.hasTraktEpisodeMapping()) {
                return;
            }
            // The longer of the reported duration and the catalog runtime is used, so a zero
            // duration from the player still works when the catalog knows the runtime.
            long effectiveDuration = Math.max(durationMs, body.runtimeMs);
            if (effectiveDuration <= 0) {
                return;
            }
            boolean completed = this.completed;
            double percent;
            if (completed) {
                percent = 100.0d;
            } else {
                long clampedPosition = Math.max(0L, positionMs);
                // For example, position 1800000 ms of a 7200000 ms runtime gives 25.0. A negative
                // position counts as 0.
                percent = clampedPosition * 100.0d / effectiveDuration;
            }
            if (!completed && percent < 1.0d) {
                return;
            }
            LorvalorSupport.queuePendingAction(context, "progress", itemId, body.buildScrobblePayload(percent));
            // At 90% or more the item is queued as watched. Below that only the progress is
            // queued, so the item's earlier plays stay in its history.
            if (completed || percent >= 90.0d) {
                JSONObject history = new JSONObject();
                body.addHistoryEntry(history);
                LorvalorSupport.queuePendingAction(context, "watched", itemId, history);
            }
            owner.requestAutoSync("progress", null);
        } catch (Exception exception) {
            Log.w("LorvalorTraktSync", "Progress Trakt non accodato", exception);
        }
    }
}
