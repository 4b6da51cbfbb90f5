package tasks;

import android.content.Context;

import androidx.recyclerview.widget.c_2;

import net.lorvalor.tv.AuthListener;
import net.lorvalor.tv.LorvalorSupport;
import net.lorvalor.tv.PlaybackListener;
import net.lorvalor.tv.QuotaLimits;
import net.lorvalor.tv.StreamException2;
import net.lorvalor.tv.TraktConfig;
import net.lorvalor.tv.TraktSyncManager;

/**
 * Kind 7 runs one Trakt sync job on the manager's executor: the offline queue first, then the
 * plan limits, the exports of the local state and the imports of Trakt's. Mode 1 also mirrors the
 * library as Collection and lists and imports Collection and watchlist. listener may be null, or
 * a PlaybackListener for the progress messages that is also an AuthListener for the outcome.
 */
public final class BackgroundRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int mode;
    public final Object listener;

    public BackgroundRunnable(Object target, int mode, Object listener, int kind) {
        this.kind = kind;
        this.target = target;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        TraktSyncManager manager = (TraktSyncManager) this.target;
        Context context = manager.context;
        PlaybackListener messages = (PlaybackListener) this.listener;
        AuthListener outcome = (AuthListener) this.listener;
        manager.startSyncJob(this.mode);
        try {
            TraktConfig config = TraktConfig.fromPreferences(context);
            if (!config.isConfigured()) throw new Exception("Questa build non e' configurata per Trakt.");
            c_2 api = new c_2(config);
            String token = manager.refreshAccessToken(api, false);
            manager.processPendingQueue(api, token, messages);
            QuotaLimits limits = manager.fetchAccountLimits(api, token, messages);
            if (this.mode == 1) {
                manager.exportCollection(api, token, messages, limits);
                manager.exportLibraryLists(api, token, messages, limits);
            }
            manager.exportWatched(api, token, messages);
            manager.exportPlaybackProgress(api, token, messages);
            manager.exportFavorites(api, token, messages);
            manager.importFavorites(api, token, messages);
            manager.importWatchedHistory(api, token, messages);
            if (this.mode == 1) {
                manager.importListItems(api, token, "/sync/collection/movies", "movie", "collection", messages);
                manager.importListItems(api, token, "/sync/collection/shows", "show", "collection", messages);
                manager.importListItems(api, token, "/sync/watchlist/movies", "movie", "watchlist", messages);
                manager.importListItems(api, token, "/sync/watchlist/shows", "show", "watchlist", messages);
            }
            // saveSyncStatus stamps last_sync_ms only for "success".
            LorvalorSupport.saveSyncStatus(context, "success", "");
            manager.finishJob("Sincronizzazione Trakt completata.", "success");
            if (outcome != null) outcome.onResult(manager.getConnectionStatus());
        } catch (StreamException2 stopped) {
            LorvalorSupport.saveSyncStatus(context, "stopped", "Sincronizzazione Trakt interrotta.");
            manager.finishJob("Sincronizzazione Trakt interrotta.", "stopped");
            if (outcome != null) outcome.onError("Sincronizzazione Trakt interrotta.");
        } catch (Exception e) {
            String message = TraktSyncManager.errorMessage(e);
            LorvalorSupport.saveSyncStatus(context, "failed", message);
            manager.finishJob(message, "failed");
            if (outcome != null) outcome.onError(message);
        } finally {
            // requestAutoSync set the flag when it queued this job.
            manager.syncRunning.set(false);
        }
    }
}
