/*
 * Keeps the local SQLite catalog and user-state databases in step with Trakt in both directions. A
 * process-wide singleton owns a single-thread executor and the auto-sync flag. Background tasks
 * call its export, import and offline-queue methods. Those methods report through the trakt_job_*
 * preference keys: startSyncJob opens them, updateJobProgress edits them, checkJobControl polls
 * them for pause or stop, and finishJob closes them. Exports map local rows to TMDB ids and post
 * them in batches through postWithRetry. Imports fetch Trakt arrays and resolve ids through a
 * TmdbIdIndex. Account tokens are stored encrypted in the trakt_account row with id 1.
 */
package net.lorvalor.tv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.c_2;

import app.route.TmdbIdIndex;
import catalog.MediaCatalog;

import com.google.android.gms.common.api.internal.PendingTraktAction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.BackgroundRunnable;

public final class TraktSyncManager {
    /**
     * Written into the source column of every favorite and progress row this class imports. The
     * repair pass in importWatchedHistory matches the literal 'trakt' in SQL to tell imported
     * marks from local ones, so both must stay the same string.
     */
    private static final String SOURCE_TRAKT = "trakt";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile TraktSyncManager instance;

    public final Context context;
    /**
     * One worker thread, so queued tasks run strictly one after another in submission order. Limit
     * refreshes, auto-syncs and the per-episode syncs queued after a watch repair therefore never
     * run at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
    /**
     * Set by requestAutoSync before it queues a sync task. While it stays true, further auto-sync
     * requests queue nothing.
     */
    public final AtomicBoolean syncRunning = new AtomicBoolean(false);
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Time of the last auto-sync request that passed the throttle in requestAutoSync. It starts at
     * 0, so the first request of the process is never throttled.
     */
    public volatile long lastAutoSyncMs = 0L;

    /**
     * Keeps the application context rather than the caller's, because the singleton outlives any
     * activity that first asked for it.
     */
    public TraktSyncManager(Context context) { this.context = context.getApplicationContext(); }
    public static TraktSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TraktSyncManager.class) {
                if (instance == null) instance = new TraktSyncManager(context);
            }
        }
        return instance;
    }

    /**
     * Reads "item_count" first and falls back to "items" when the first is missing or not
     * positive; negatives become 0. For example, {"item_count":0,"items":250} gives 250 and a null
     * object gives 0. A result of 0 is later read by clampLimit as "no known limit".
     */
    public static int readItemCount(JSONObject object) {
        if (object == null) return 0;
        int count = object.optInt("item_count", 0);
        if (count <= 0) count = object.optInt("items", 0);
        return Math.max(0, count);
    }

    /**
     * Makes one GET /users/settings request. The account.vip flag becomes the unlimited marker,
     * and the limits block is parsed into a fresh QuotaLimits that is persisted and announced to
     * the listener. Any exception anywhere in the request or parse falls back to conservative
     * caps, so the caller always gets a usable object and export never aborts here.
     */
    public final QuotaLimits fetchAccountLimits(c_2 api, String accessToken, PlaybackListener listener) {
        QuotaLimits limits = new QuotaLimits();
        try {
            JSONObject settings = api.request("GET", "/users/settings", null, accessToken, true);
            JSONObject account = settings.optJSONObject("account");
            limits.unlimited = account != null && account.optBoolean("vip", false);
            JSONObject rawLimits = settings.optJSONObject("limits");
            if (rawLimits != null) {
                limits.collectionLimit = readItemCount(rawLimits.optJSONObject("collection"));
                JSONObject listLimit = rawLimits.optJSONObject("list");
                // The list count is read from "count" with "lists" as a fallback. It stays 0 when
                // the "list" object is absent, which downstream means no cap on the number of
                // lists.
                int lists = 0;
                if (listLimit != null) {
                    lists = listLimit.optInt("count", 0);
                    if (lists <= 0) lists = listLimit.optInt("lists", 0);
                    lists = Math.max(0, lists);
                }
                limits.listLimit = lists;
                // Reads item_count from the same "list" object that gave the list count, so one
                // JSON object supplies both the number of lists and the items allowed in each.
                limits.itemsPerListLimit = readItemCount(rawLimits.optJSONObject("list"));
                limits.watchlistLimit = readItemCount(rawLimits.optJSONObject("watchlist"));
                limits.favoritesLimit = readItemCount(rawLimits.optJSONObject("favorites"));
            }
            String limitMessage = "Limiti Trakt rilevati: Collection=" + limits.format(limits.collectionLimit) + ", liste=" + limits.format(limits.listLimit)
                    + ", elementi per lista=" + limits.format(limits.itemsPerListLimit) + (limits.unlimited ? " (VIP)." : ".");
            Log.i("LorvalorTraktSync", "trakt_limits collection=" + limits.collectionLimit + " list_count=" + limits.listLimit + " list_items=" + limits.itemsPerListLimit + " vip=" + limits.unlimited);
            LorvalorSupport.saveAccountLimits(context, limits.unlimited, limits.collectionLimit, limits.listLimit, limits.itemsPerListLimit, limits.watchlistLimit, limits.favoritesLimit, "");
            if (listener != null) listener.onMessage(limitMessage);
        } catch (Exception e) {
            Log.w("LorvalorTraktSync", "Limiti Trakt non leggibili: continuo in modalita conservativa", e);
            // Se esiste gia' una misurazione valida, non sostituirla con i valori conservativi.
            limits.collectionLimit = 500;
            limits.listLimit = 5;
            limits.itemsPerListLimit = 500;
            // Even when a stored measurement is kept, the returned object carries the fallback
            // caps. The exports of this run are therefore capped conservatively whatever was saved
            // before.
            if (LorvalorSupport.loadAccountLimits(context).detectedAt <= 0L) LorvalorSupport.saveAccountLimits(context, false, limits.collectionLimit, limits.listLimit, limits.itemsPerListLimit,
                    limits.watchlistLimit, limits.favoritesLimit, errorMessage(e));
            if (listener != null) listener.onMessage("Non riesco a leggere i limiti Trakt: uso una modalita conservativa per evitare blocchi.");
        }
        return limits;
    }

    /**
     * A non-positive total gives 0, and a non-positive limit means unlimited and gives the whole
     * total. Otherwise the result is the smaller of the two. Examples: (500, 1200) gives 500, (0,
     * 1200) gives 1200, (500, 300) gives 300, and (500, 0) gives 0.
     */
    public static int clampLimit(int limit, int total) {
        if (total <= 0) return 0;
        if (limit <= 0) return total;
        return Math.max(0, Math.min(limit, total));
    }

    /**
     * Copies the persisted limits field by field into a new TraktLimits. If loading throws, the
     * untouched new object is returned, so UI callers get default values instead of an exception.
     */
    public final TraktLimits getAccountState() {
        TraktLimits limits = new TraktLimits();
        TraktLimits account;
        try {
            account = LorvalorSupport.loadAccountLimits(context);
        } catch (Exception ignored) {
            return limits;
        }
        limits.vip = account.vip;
        limits.collectionLimit = account.collectionLimit;
        limits.listLimit = account.listLimit;
        limits.itemsPerListLimit = account.itemsPerListLimit;
        limits.watchlistLimit = account.watchlistLimit;
        limits.favoritesLimit = account.favoritesLimit;
        limits.detectedAt = account.detectedAt;
        return limits;
    }

    /**
     * The callback is dereferenced even on the disconnected path, so it must not be null. When
     * connected, a TraktBackgroundTask is queued on the single worker thread rather than run on
     * the caller's thread.
     */
    public final void scheduleLimitsRefresh(final TraktLoginCallback callback) {
        if (!isConnected()) {
            Log.w("LorvalorTV", "Limiti piano Trakt non aggiornati: " + callback.activity.firstNonEmpty("Account Trakt non collegato.", "errore sconosciuto"));
            return;
        }
        // Runs after any task already queued on the executor, so limits read here can follow a
        // sync in progress.
        TraktBackgroundTask task = new TraktBackgroundTask(this, callback, 0);
        executor.execute(task);
    }

    /**
     * Builds a UI snapshot of the link state. Its string fields start empty so they have a value
     * even on the early-return path. A database failure or a token that no longer decrypts reports
     * the account as not linked, each with its own message.
     */
    public final TraktAccount getConnectionStatus() {
        TraktAccount status = new TraktAccount();
        status.username = "";
        status.displayName = "";
        status.lastStatus = "";
        status.message = "";
        UserAccount account;
        try {
            account = LorvalorSupport.loadAccount(context);
        } catch (Exception e) {
            status.linked = false;
            status.message = "DB stato utente temporaneamente occupato. Lorvalor riprovera' automaticamente.";
            return status;
        }
        status.linked = account.connected;
        if (status.linked) {
            // Verifica che il token salvato sia ancora decifrabile su questo dispositivo.
            try {
                TvStreamingSupport.decryptToken(account.accessTokenCipher);
            } catch (Exception e) {
                status.linked = false;
                status.message = "Token Trakt non leggibile su questo dispositivo: ricollega l'account.";
            }
        }
        status.username = account.username;
        status.displayName = account.displayName;
        status.syncedAt = account.lastSyncMs;
        status.lastStatus = account.lastStatus;
        // The stored lastError is shown only when no local problem was found above, so the decrypt
        // message takes priority over older errors.
        if (TextUtils.isEmpty(status.message)) status.message = account.lastError;
        try {
            // A failure while counting queued actions reports 0 rather than failing the whole
            // status.
            status.pendingCount = LorvalorSupport.countPendingActions(context);
        } catch (Exception e) {
            status.pendingCount = 0;
        }
        // Auto-sync counts as enabled when the preference was never written.
        status.autoSyncEnabled = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getBoolean("trakt_auto_sync_enabled", true);
        return status;
    }

    /**
     * Does nothing unless auto-sync is enabled and an account is linked. The reasons login,
     * player_close, manual and foreground always pass the throttle. Any other reason is dropped
     * when the previous accepted request was under 600000 ms (10 minutes) earlier and the offline
     * queue is empty. For example, a "resume" at minute 0 passes, a second one at minute 5 with no
     * queued events is dropped, and one at minute 11 passes.
     */
    public final void requestAutoSync(String reason, TraktLoginCallback callback) {
        if (context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getBoolean("trakt_auto_sync_enabled", true) && isConnected()) {
            long now = System.currentTimeMillis();
            // Le richieste automatiche ravvicinate senza eventi in coda vengono ignorate.
            if (!"login".equals(reason) && !"player_close".equals(reason) && !"manual".equals(reason) && !"foreground".equals(reason)
                    && now - lastAutoSyncMs < 600000L && LorvalorSupport.countPendingActions(context) == 0) {
                return;
            }
            // Updated before the running check, so an accepted request that finds a sync already
            // running still restarts the 10-minute window.
            lastAutoSyncMs = now;
            // compareAndSet lets exactly one caller queue a task while the flag is false.
            // Concurrent callers that lose the race queue nothing.
            if (syncRunning.compareAndSet(false, true)) {
                BackgroundRunnable task = new BackgroundRunnable(this, 0, callback, 7);
                executor.execute(task);
            }
        }
    }

    /**
     * Resets every job key in one editor so the UI never sees a mix of old and new job values. The
     * operation code is kept under trakt_job_mode, and start and update times are both set to the
     * same instant.
     */
    public final void startSyncJob(int operation) {
        long now = System.currentTimeMillis();
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("trakt_job_active", true)
                .putBoolean("trakt_job_paused", false)
                .putBoolean("trakt_job_stop_requested", false)
                .putInt("trakt_job_mode", operation)
                .putString("trakt_job_stage", "preparazione")
                .putString("trakt_job_message", orDefault("Preparo sincronizzazione Trakt...", "Sincronizzazione Trakt in corso..."))
                .putInt("trakt_job_current", 0)
                .putInt("trakt_job_total", 0)
                .putLong("trakt_job_started_at", now)
                .putLong("trakt_job_updated_at", now)
                .putString("trakt_job_status", "running")
                .apply();
    }

    /**
     * Arguments act as optional patches. A negative count or an empty string leaves the stored
     * value unchanged, while the update time is written on every call. For example,
     * checkJobControl passes (-1, -1, null, null, "running") to change only the status and the
     * timestamp.
     */
    public final void updateJobProgress(int current, int total, String stage, String message, String status) {
        SharedPreferences.Editor editor = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putLong("trakt_job_updated_at", System.currentTimeMillis());
        if (!TextUtils.isEmpty(stage)) editor.putString("trakt_job_stage", stage);
        if (!TextUtils.isEmpty(message)) editor.putString("trakt_job_message", message);
        if (current >= 0) editor.putInt("trakt_job_current", current);
        if (total >= 0) editor.putInt("trakt_job_total", total);
        if (!TextUtils.isEmpty(status)) editor.putString("trakt_job_status", status);
        editor.apply();
    }

    public final void finishJob(String message, String status) {
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        // Stored counters are clamped to at least 0 before being written back.
        int current = Math.max(0, prefs.getInt("trakt_job_current", 0));
        int total = Math.max(0, prefs.getInt("trakt_job_total", 0));
        // Un job completato con successo chiude la barra al 100%.
        if ("success".equals(status) && total > 0) current = total;
        // The active, paused and stop flags are all cleared together, so a later checkJobControl
        // in a new job does not inherit a stale pause or stop. A null status is stored as "", and
        // an empty message becomes the completion text.
        prefs.edit()
                .putBoolean("trakt_job_active", false)
                .putBoolean("trakt_job_paused", false)
                .putBoolean("trakt_job_stop_requested", false)
                .putString("trakt_job_status", TextUtils.isEmpty(status) ? "" : status)
                .putString("trakt_job_message", orDefault(message, "Sincronizzazione Trakt completata."))
                .putInt("trakt_job_current", current)
                .putInt("trakt_job_total", total)
                .putLong("trakt_job_updated_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Maps the job preferences into a TraktJobState. When no job has run yet it reports an
     * inactive job with zero counters and empty strings.
     */
    public final TraktJobState getJobState() {
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        TraktJobState state = new TraktJobState();
        state.message = "";
        state.status = "";
        state.active = prefs.getBoolean("trakt_job_active", false);
        state.paused = prefs.getBoolean("trakt_job_paused", false);
        state.stopRequested = prefs.getBoolean("trakt_job_stop_requested", false);
        prefs.getInt("trakt_job_mode", 0);
        prefs.getString("trakt_job_stage", "");
        state.message = prefs.getString("trakt_job_message", "");
        state.current = prefs.getInt("trakt_job_current", 0);
        state.total = prefs.getInt("trakt_job_total", 0);
        prefs.getLong("trakt_job_started_at", 0L);
        prefs.getLong("trakt_job_updated_at", 0L);
        state.status = prefs.getString("trakt_job_status", "");
        syncRunning.get();
        return state;
    }

    /**
     * Long loops call this before each item or request, so pause and stop are honoured between
     * steps. While the paused flag is set, it rewrites a paused status and sleeps in 350 ms steps.
     * A stop request, whether paused or not, throws StreamException2, which unwinds the current
     * export or import. On leaving, the status goes back to running.
     */
    public final void checkJobControl() throws StreamException2 {
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        while (prefs.getBoolean("trakt_job_paused", false)) {
            if (prefs.getBoolean("trakt_job_stop_requested", false)) throw new StreamException2();
            updateJobProgress(-1, -1, null, "Sincronizzazione Trakt in pausa.", "paused");
            try { Thread.sleep(350L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (prefs.getBoolean("trakt_job_stop_requested", false)) throw new StreamException2();
        updateJobProgress(-1, -1, null, null, "running");
    }

    /**
     * Sends at most 50 queued actions per call. Each action is read in its own short database
     * session, so no connection is held open during HTTP calls. The method returns when no action
     * is due, when a non-422 Trakt error or any other exception sends the action back for a later
     * retry, or when 50 have been handled.
     */
    public final void processPendingQueue(c_2 api, String accessToken, PlaybackListener listener) throws Exception {
        int maxItems = 50;
        int sent = 0;
        updateJobProgress(0, Math.max(0, LorvalorSupport.countPendingActions(context)), "coda offline", "Processo eventi Trakt rimasti in coda...", "running");
        String currentToken = accessToken;
        while (sent < maxItems) {
            checkJobControl();
            long now = System.currentTimeMillis();
            PendingTraktAction job = null;
            SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
            try {
                LorvalorSupport.ensureSchema(db);
                // Only rows that are pending and whose retry time has come are picked, oldest
                // update first and lowest id on ties. The query is re-run each loop with LIMIT 1,
                // so a row just marked done or failed is not picked again.
                Cursor cursor = db.rawQuery("SELECT id, action_type, item_id, payload_json, attempts FROM trakt_pending_actions "
                        + "WHERE status='pending' AND next_retry_ms<=? ORDER BY updated_at_ms ASC, id ASC LIMIT 1", new String[]{String.valueOf(now)});
                try {
                    if (cursor.moveToFirst()) {
                        job = new PendingTraktAction();
                        job.id = cursor.getLong(0);
                        job.actionType = cursor.getString(1);
                        job.itemId = cursor.getLong(2);
                        job.payloadJson = cursor.getString(3);
                        job.attempts = cursor.getInt(4);
                    }
                } finally { cursor.close(); }
            } finally { db.close(); }
            // Also ends the drain when the remaining rows are all still waiting for their retry
            // time.
            if (job == null) return;
            try {
                dispatchPendingAction(api, currentToken, job);
                LorvalorSupport.markPendingActionDone(context, job.id);
                sent++;
                String pendingMessage = "Eventi Trakt in coda processati: " + sent + ".";
                // The total is the remaining queue plus what was sent, so the bar grows if new
                // events arrive meanwhile. For example, with 3 sent and 7 still pending it shows
                // 3/10.
                updateJobProgress(sent, Math.max(sent, LorvalorSupport.countPendingActions(context) + sent), "coda offline", pendingMessage, "running");
            } catch (TraktApiException e) {
                // A 401 forces a token refresh and retries this action once. Every later action in
                // the loop then uses the new token. An exception thrown inside this catch block is
                // not caught by the sibling catch below, so a failed refresh or retry propagates
                // out of the method.
                if (e.statusCode == 401) {
                    currentToken = refreshAccessToken(new c_2(TraktConfig.fromPreferences(context)), true);
                    dispatchPendingAction(api, currentToken, job);
                    LorvalorSupport.markPendingActionDone(context, job.id);
                    sent++;
                } else if (e.statusCode == 422) {
                    // HTTP 422: richiesta respinta da Trakt. La voce viene salvata come 'failed'
                    // e tolta dal dispatch automatico.
                    String failure = errorMessage(e);
                    Log.w("LorvalorTraktSync", "Evento Trakt pending scartato: action=" + job.actionType
                            + " item=" + job.itemId + " error=" + failure + " body=" + trimForLog(e.body));
                    SQLiteDatabase failedDb = MediaDatabaseUtils.openUserStateDb(context);
                    try {
                        LorvalorSupport.ensureSchema(failedDb);
                        ContentValues values = new ContentValues();
                        values.put("status", "failed");
                        // The attempt count is incremented and kept at least 1. next_retry_ms is
                        // set to 0, but the changed status keeps the row out of the pending query.
                        values.put("attempts", Math.max(1, job.attempts + 1));
                        values.put("next_retry_ms", 0);
                        values.put("updated_at_ms", System.currentTimeMillis());
                        values.put("last_error", failure == null ? "" : failure);
                        failedDb.update("trakt_pending_actions", values, "id=?", new String[]{String.valueOf(job.id)});
                    } finally { failedDb.close(); }
                    // A discarded action counts toward the 50-action cap, so a long run of
                    // rejected rows still ends the call.
                    sent++;
                    if (listener != null) listener.onMessage("Una voce Trakt non valida e' stata scartata; continuo la sincronizzazione.");
                    continue;
                } else {
                    // Any other Trakt status stops the whole drain after rescheduling this one
                    // action. Later actions wait for the next call, which keeps their order.
                    LorvalorSupport.scheduleRetry(context, job, errorMessage(e));
                    if (listener != null) listener.onMessage("Trakt non disponibile per una voce: resta in coda.");
                    return;
                }
            } catch (Exception e) {
                LorvalorSupport.scheduleRetry(context, job, errorMessage(e));
                if (listener != null) listener.onMessage("Evento salvato in coda Trakt: " + errorMessage(e));
                return;
            }
        }
    }

    /**
     * Tries the POST up to 5 times, retrying only on HTTP 429. A Retry-After value is clamped to
     * between 1 and 120 seconds; otherwise the wait is an internal backoff starting at 12 s,
     * doubling and capped at 90 s. Without Retry-After the waits are 12, 24, 48 and 90 s, and a
     * fifth 429 is rethrown. A 420 becomes an account-limit message, any other status is rethrown,
     * and exceptions of other types pass through untouched.
     */
    public final JSONObject postWithRetry(c_2 api, String path, JSONObject body, String accessToken) throws Exception {
        long backoff = 12_000L;
        for (int attempt = 1; attempt <= 5; attempt++) {
            // Checked before every attempt, so a stop request also takes effect between rate-limit
            // waits.
            checkJobControl();
            try {
                return api.request("POST", path, body, accessToken, true);
            } catch (TraktApiException e) {
                if (e.statusCode == 420) throw new Exception("Trakt ha rifiutato l'export per limite account. Riduci gli elementi esportati oppure usa un account Trakt con limiti piu' alti.");
                if (e.statusCode != 429 || attempt >= 5) throw e;
                // Examples: a Retry-After of 300000 ms is cut to 120000, and one of 200 ms is
                // raised to 1000.
                long wait = e.retryAfterMillis > 0L ? Math.max(1_000L, Math.min(120_000L, e.retryAfterMillis)) : Math.max(1_000L, backoff);
                String waiting = "Trakt sta limitando le richieste: attendo " + Math.max(1L, wait / 1000L) + " secondi e riprovo...";
                Log.w("LorvalorTraktSync", waiting + " endpoint=" + path + " attempt=" + attempt);
                updateJobProgress(-1, -1, "attesa Trakt", waiting, "running");
                try { Thread.sleep(wait); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                // Doubling is applied after each wait, so 12 s grows to 24, then 48, then 90
                // (capped).
                backoff = Math.min(90_000L, backoff * 2L);
            }
        }
        throw new TraktApiException(429, "Troppe richieste a Trakt, riprova piu' tardi", "");
    }

    /**
     * Each queued action type maps to one endpoint, and the stored payload is posted unchanged. An
     * empty or unparseable payload becomes {} rather than failing. An unknown type throws
     * IllegalArgumentException, which processPendingQueue's generic catch turns into a scheduled
     * retry.
     */
    public final void dispatchPendingAction(c_2 api, String accessToken, PendingTraktAction action) throws Exception {
        String actionType = (String) action.actionType;
        JSONObject payload;
        try { payload = TextUtils.isEmpty((String) action.payloadJson) ? new JSONObject() : new JSONObject((String) action.payloadJson); } catch (Exception e) { payload = new JSONObject(); }
        if ("progress".equals(actionType)) postWithRetry(api, "/scrobble/pause", payload, accessToken);
        else if ("watched".equals(actionType)) postWithRetry(api, "/sync/history", payload, accessToken);
        else if ("unwatched".equals(actionType)) postWithRetry(api, "/sync/history/remove", payload, accessToken);
        else if ("favorite_add".equals(actionType)) postWithRetry(api, "/sync/favorites", payload, accessToken);
        else if ("favorite_remove".equals(actionType)) postWithRetry(api, "/sync/favorites/remove", payload, accessToken);
        else throw new IllegalArgumentException("Azione Trakt sconosciuta: " + actionType);
    }

    /**
     * Sends each distinct (type, TMDB id) pair of local movies and series to the Trakt collection,
     * capped by the account's collection limit. Items are posted in batches of 20 through
     * postWithRetry. Rows whose id does not parse as a positive number are counted as skipped. The
     * catalog database is closed in the finally block even when a post or a stop request throws.
     */
    public final void exportCollection(c_2 api, String accessToken, PlaybackListener listener, QuotaLimits q) throws Exception {
        if (listener != null) listener.onMessage("Leggo film e serie locali con ID TMDB...");
        SQLiteDatabase db = MediaDatabaseUtils.openCatalogDb(context);
        if (db == null) throw new Exception("Catalogo locale non disponibile.");
        JSONArray movies = new JSONArray();
        JSONArray shows = new JSONArray();
        int movieCount = 0;
        int showCount = 0;
        int skipped = 0;
        int overLimitExcluded = 0;
        try {
            int totalItems = 0;
            try {
                // The count query uses the same join and filters as the main cursor, so the
                // progress total matches the rows the loop will see.
                Cursor total = db.rawQuery("SELECT COUNT(*) FROM (SELECT DISTINCT i.type, COALESCE(e.provider_id,'') FROM media_items i JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' WHERE i.type IN ('movie','series') AND COALESCE(e.provider_id,'')<>'')", null);
                try { if (total.moveToFirst()) totalItems = Math.max(0, total.getInt(0)); } finally { total.close(); }
            } catch (Exception ignored) {}
            int collectionLimit = clampLimit(q.collectionLimit, totalItems);
            // For example, 1200 local items with a limit of 500 leave 700 excluded. They are
            // reported with the skipped ones in every message.
            overLimitExcluded = Math.max(0, totalItems - collectionLimit);
            if (overLimitExcluded > 0) {
                String limitNotice = "Il tuo account Trakt permette " + collectionLimit + " elementi nella Collection. "
                        + "Gli altri " + overLimitExcluded + " restano nel DB Lorvalor e non vengono forzati su Trakt.";
                if (listener != null) listener.onMessage(limitNotice);
                Log.w("LorvalorTraktSync", "export_collection_capped total=" + totalItems + " limit=" + collectionLimit);
            }
            updateJobProgress(0, collectionLimit, "export collection", "Esporto libreria locale nella Collection Trakt: 0/" + collectionLimit, "running");
            Cursor cursor = db.rawQuery("SELECT DISTINCT i.type, COALESCE(e.provider_id,'') FROM media_items i "
                    + "JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' "
                    + "WHERE i.type IN ('movie','series') AND COALESCE(e.provider_id,'')<>''", null);
            try {
                while (cursor.moveToNext()) {
                    checkJobControl();
                    // The cap counts only exported movies and shows, so rows skipped for bad ids
                    // do not use up the limit.
                    if ((movieCount + showCount) >= collectionLimit) break;
                    String type = cursor.getString(0);
                    String tmdbText = cursor.getString(1);
                    long tmdbId = 0L;
                    if (!TextUtils.isEmpty(tmdbText)) {
                        // Trimmed first, so an id stored with spaces still parses. A non-numeric
                        // id ends up as 0 and is skipped.
                        try {
                            tmdbId = Long.parseLong(tmdbText.trim());
                        } catch (Exception invalid) {
                            tmdbId = 0L;
                        }
                    }
                    if (tmdbId <= 0L) {
                        skipped++;
                    } else if ("movie".equals(type)) {
                        movies.put(buildIdsObject(tmdbId));
                        movieCount++;
                    } else if ("series".equals(type)) {
                        shows.put(buildIdsObject(tmdbId));
                        showCount++;
                    } else {
                        skipped++;
                    }
                    // Movies and shows together are flushed once 20 are buffered. Fresh arrays
                    // replace the sent ones so nothing is posted twice.
                    if (movies.length() + shows.length() >= 20) {
                        postWithRetry(api, "/sync/collection", buildSyncPayload(movies, shows), accessToken);
                        if (listener != null) listener.onMessage("Collection Trakt aggiornata: "
                                + movieCount + " film, " + showCount + " serie...");
                        movies = new JSONArray();
                        shows = new JSONArray();
                    }
                    // Processed includes skipped rows and can exceed the limit, so the bar value
                    // is clamped to collectionLimit.
                    int processedCollection = movieCount + showCount + skipped;
                    String collectionMessage = "Collection Trakt: " + processedCollection + "/" + collectionLimit
                            + " elementi. Film: " + movieCount + ", serie: " + showCount
                            + ", saltati: " + (skipped + overLimitExcluded) + ".";
                    updateJobProgress(Math.min(collectionLimit, processedCollection), collectionLimit, "export collection", collectionMessage, "running");
                }
            } finally { cursor.close(); }
            // Sends the remainder under 20. Nothing is posted when the last batch was flushed
            // exactly inside the loop.
            if (movies.length() > 0 || shows.length() > 0) postWithRetry(api, "/sync/collection", buildSyncPayload(movies, shows), accessToken);
        } finally { db.close(); }
        if (listener != null) {
            listener.onMessage("Libreria esportata nella Collection Trakt: " + movieCount + " film, " + showCount
                    + " serie. Saltati: " + (skipped + overLimitExcluded) + ".");
        }
        Log.i("LorvalorTraktSync", "export_collection_done movies=" + movieCount
                + " shows=" + showCount + " skipped=" + skipped + " over_limit=" + overLimitExcluded);
    }

    /**
     * Mirrors each enabled, non-music library as a private Trakt list. Capacity is computed first
     * from the per-list item limit and the remaining list quota. Each library is then matched to
     * an existing list by exact name or by a marker in its description, or a new list is created
     * when the quota allows. Items are posted to the list in batches of 20, and the outcome for
     * each library is recorded through saveLibraryList.
     */
    public final void exportLibraryLists(c_2 api, String accessToken, PlaybackListener listener, QuotaLimits q) throws Exception {
        if (listener != null) listener.onMessage("Preparo liste Trakt per libreria Lorvalor...");
        ArrayList<LibraryInfo> libraries = new ArrayList<>();
        SQLiteDatabase catalog = MediaDatabaseUtils.openCatalogDb(context);
        if (catalog != null) {
            try {
                // LEFT JOINs keep libraries with no items, which get a count of 0. A NULL enabled
                // column counts as enabled. The count covers distinct type:id pairs that have a
                // TMDB id, matching what the per-library cursor exports.
                Cursor cursor = catalog.rawQuery("SELECT l.id, COALESCE(l.name,''), COALESCE(l.type,''), "
                        + "COUNT(DISTINCT CASE WHEN i.type IN ('movie','series') AND COALESCE(e.provider_id,'')<>'' THEN i.type||':'||e.provider_id END) "
                        + "FROM media_libraries l "
                        + "LEFT JOIN media_items i ON i.library_id=l.id AND i.type IN ('movie','series') "
                        + "LEFT JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' "
                        + "WHERE COALESCE(l.enabled,1)=1 "
                        + "GROUP BY l.id, l.name, l.type ORDER BY l.name COLLATE NOCASE", null);
                try {
                    while (cursor.moveToNext()) {
                        LibraryInfo library = new LibraryInfo();
                        library.title = "";
                        library.sourceName = "";
                        library.libraryId = cursor.getLong(0);
                        library.title = cursor.getString(1) == null ? "" : cursor.getString(1);
                        library.sourceName = cursor.getString(2) == null ? "" : cursor.getString(2);
                        library.count = cursor.getInt(3);
                        // Libraries whose type is "music" in any letter case are left out of list
                        // export.
                        if (!"music".equalsIgnoreCase(library.sourceName)) libraries.add(library);
                    }
                } finally { cursor.close(); }
            } catch (Exception e) {
                Log.w("LorvalorTraktSync", "Lettura librerie Trakt non completata", e);
            } finally { catalog.close(); }
        }
        int totalRawItems = 0;
        int totalLimitedItems = 0;
        int totalOverLimitItems = 0;
        // For example, libraries of 800 and 300 items with a per-list limit of 500 give a raw
        // total of 1100, a limited total of 800 and 300 over the limit.
        for (LibraryInfo library : libraries) {
            int rawCount = Math.max(0, library.count);
            int limitedCount = clampLimit(q.itemsPerListLimit, rawCount);
            totalRawItems += rawCount;
            totalLimitedItems += limitedCount;
            totalOverLimitItems += Math.max(0, rawCount - limitedCount);
        }

        // Barra: elementi che l'app puo' esportare entro il limite per lista dell'account.
        updateJobProgress(0, totalLimitedItems, "export liste",
                "Esporto librerie Lorvalor come liste private Trakt: 0/"
                        + totalLimitedItems + (totalOverLimitItems > 0
                        ? " (" + totalOverLimitItems + " elementi restano solo in Lorvalor per limite account Trakt)"
                        : ""), "running");
        if (libraries.isEmpty() || totalLimitedItems <= 0) {
            if (listener != null) listener.onMessage("Nessuna libreria con film o serie TMDB da esportare come lista Trakt.");
            return;
        }

        // Fetched once. New lists created in this run are not added to it, so the quota below is
        // tracked by counting down.
        JSONArray existingLists = api.getArray("/users/me/lists", accessToken);
        // Liste ancora creabili sull'account; senza limite noto non c'e' tetto.
        int remainingLists = q.listLimit <= 0 ? Integer.MAX_VALUE : Math.max(0, q.listLimit - existingLists.length());
        int exportedLists = 0;
        int skippedLists = 0;
        int exportedItems = 0;
        for (LibraryInfo library : libraries) {
            checkJobControl();
            // Empty libraries are skipped without creating a list or adding to the progress total.
            if (library.count <= 0) { skippedLists++; continue; }
            // The marker written into the list description lets a list renamed on Trakt still be
            // matched to its library by id.
            String marker = "lorvalor_library_id=" + library.libraryId;
            TraktConfig found = findListByName(library.displayTitle(), marker, existingLists);
            // When no list matches and the quota is used up, the library is skipped. Its capped
            // count is still added to exportedItems so the bar can reach its total.
            if (TextUtils.isEmpty(found.clientId) && remainingLists == 0) {
                skippedLists++;
                exportedItems += clampLimit(q.itemsPerListLimit, Math.max(0, library.count));
                String skipped = "Limite liste Trakt raggiunto: non posso creare \"" + library.displayTitle() + "\".";
                LorvalorSupport.saveLibraryList(context, library.libraryId, "", "", library.displayTitle(), 0, skipped);
                if (listener != null) listener.onMessage(skipped);
                updateJobProgress(Math.min(exportedItems, totalLimitedItems), totalLimitedItems, "export liste", skipped, "running");
                continue;
            }
            TraktConfig list;
            if (!TextUtils.isEmpty(found.clientId)) {
                list = found;
            } else {
                String title = library.displayTitle();
                list = findListByName(title, marker, existingLists);
                if (TextUtils.isEmpty(list.clientId)) {
                    JSONObject payload = new JSONObject();
                    payload.put("name", title);
                    payload.put("description", "Lista privata gestita automaticamente da Lorvalor.\n"
                            + marker + "\nContiene i film e le serie disponibili nella libreria locale \""
                            + library.title + "\". Non contiene file Telegram, percorsi o versioni duplicate.");
                    payload.put("privacy", "private");
                    payload.put("display_numbers", false);
                    payload.put("allow_comments", false);
                    payload.put("sort_by", "rank");
                    payload.put("sort_how", "asc");
                    // The response of the create call is parsed for ids. If it carries none, the
                    // title itself is used as the list id in the item URL.
                    JSONObject created = postWithRetry(api, "/users/me/lists", payload, accessToken);
                    list = parseTraktIds(created);
                    if (TextUtils.isEmpty(list.clientId)) list.clientId = title;
                }
            }
            // The quota is only consumed when no list matched, that is, when a list was created.
            // With the unlimited value, decrementing has no practical effect.
            if (TextUtils.isEmpty(found.clientId) && remainingLists > 0) remainingLists--;
            if (TextUtils.isEmpty(list.clientId)) {
                skippedLists++;
                LorvalorSupport.saveLibraryList(context, library.libraryId, "", "", library.displayTitle(), 0, "Lista Trakt non creata");
                continue;
            }
            String listId = list.clientId;
            SQLiteDatabase perListCatalog = MediaDatabaseUtils.openCatalogDb(context);
            int exported = 0;
            if (perListCatalog != null) {
                try {
                    JSONArray listMovies = new JSONArray();
                    JSONArray listShows = new JSONArray();
                    // Each library is capped on its own. For example, a limit of 500 against 800
                    // items exports 500 and reports 300 as staying local.
                    int itemsPerListLimit = clampLimit(q.itemsPerListLimit, library.count);
                    int overLimitForList = Math.max(0, library.count - itemsPerListLimit);
                    if (overLimitForList > 0 && listener != null) {
                        listener.onMessage("La lista " + library.displayTitle() + " supera il limite Trakt: esporto "
                                + itemsPerListLimit + " elementi e ne lascio " + overLimitForList + " solo in Lorvalor.");
                    }
                    int skippedForList = 0;
                    // Ordered by type and then by sort title. Because "movie" sorts before
                    // "series", a capped library exports its movies first, alphabetically.
                    Cursor cursor = perListCatalog.rawQuery("SELECT DISTINCT i.type, COALESCE(e.provider_id,'') FROM media_items i "
                            + "JOIN media_external_ids e ON e.item_id=i.id AND e.provider='tmdb' "
                            + "WHERE i.library_id=? AND i.type IN ('movie','series') AND COALESCE(e.provider_id,'')<>'' "
                            + "ORDER BY i.type, COALESCE(i.sort_title,i.title,'') COLLATE NOCASE", new String[]{String.valueOf(library.libraryId)});
                    try {
                        while (cursor.moveToNext()) {
                            checkJobControl();
                            // As with the collection, only exported items count toward the cap,
                            // not skipped ones.
                            if (exported >= itemsPerListLimit) break;
                            String type = cursor.getString(0);
                            String tmdbText = cursor.getString(1);
                            long tmdbId = 0L;
                            if (!TextUtils.isEmpty(tmdbText)) {
                                try {
                                    tmdbId = Long.parseLong(tmdbText.trim());
                                } catch (Exception invalid) {
                                    tmdbId = 0L;
                                }
                            }
                            if (tmdbId <= 0L) skippedForList++;
                            else if ("movie".equals(type)) { listMovies.put(buildIdsObject(tmdbId)); exported++; }
                            else if ("series".equals(type)) { listShows.put(buildIdsObject(tmdbId)); exported++; }
                            else skippedForList++;
                            if (listMovies.length() + listShows.length() >= 20) {
                                // The list id is URL-encoded because it may be a slug or a title
                                // holding spaces or other reserved characters.
                                postWithRetry(api, "/users/me/lists/" + urlEncode(listId) + "/items",
                                        buildSyncPayload(listMovies, listShows), accessToken);
                                listMovies = new JSONArray();
                                listShows = new JSONArray();
                            }
                            // Overall progress adds the finished libraries' capped counts to this
                            // library's exported and skipped rows, clamped to the grand total.
                            int overallProcessed = Math.min(totalLimitedItems, exportedItems + exported + skippedForList);
                            String listMessage = "Lista " + library.displayTitle() + ": " + (exported + skippedForList) + "/"
                                    + Math.max(0, itemsPerListLimit) + ". Totale: " + overallProcessed + "/" + totalLimitedItems + ".";
                            updateJobProgress(overallProcessed, totalLimitedItems, "export liste", listMessage, "running");
                        }
                        if (listMovies.length() > 0 || listShows.length() > 0) {
                            postWithRetry(api, "/users/me/lists/" + urlEncode(listId) + "/items",
                                    buildSyncPayload(listMovies, listShows), accessToken);
                        }
                    } finally { cursor.close(); }
                    if (listener != null) listener.onMessage("Lista Trakt aggiornata: " + library.displayTitle() + " ("
                            + exported + " elementi, " + (skippedForList + overLimitForList) + " saltati).");
                } finally { perListCatalog.close(); }
            }
            // Advanced by the capped count, not by the number actually exported. The running total
            // thus stays aligned with totalLimitedItems, which was built the same way.
            exportedItems += clampLimit(q.itemsPerListLimit, Math.max(0, library.count));
            exportedLists++;
            // Stores both fields parsed from the list's ids (the Trakt id or slug, and the slug)
            // with the exported count, so the library stays linked to its list.
            LorvalorSupport.saveLibraryList(context, library.libraryId, list.clientId, list.clientSecret, library.displayTitle(), exported, "");
            String progressMessage = "Liste Trakt aggiornate: " + exportedLists + " librerie, "
                    + exportedItems + "/" + totalLimitedItems + " elementi.";
            updateJobProgress(Math.min(exportedItems, totalLimitedItems), totalLimitedItems, "export liste", progressMessage, "running");
        }
        if (listener != null) listener.onMessage("Liste Trakt completate: " + exportedLists
                + " librerie aggiornate, " + skippedLists + " saltate.");
        Log.i("LorvalorTraktSync", "export_library_lists_done libraries=" + exportedLists
                + " skipped=" + skippedLists + " raw_items=" + totalRawItems
                + " exported_capacity=" + totalLimitedItems + " over_limit=" + totalOverLimitItems);
    }

    /**
     * Reads the watched item ids of the default profile, oldest first, and closes the database
     * before any network call. Each id is mapped through the catalog. Items that are neither a
     * mapped movie nor a mapped episode are skipped. Mapped items are merged into one history
     * batch, which is posted once its movies plus shows entries reach 80.
     */
    public final void exportWatched(c_2 api, String accessToken, PlaybackListener listener) throws Exception {
        if (listener != null) listener.onMessage("Esporto stato visto locale su Trakt...");
        ArrayList<Long> ids = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            Cursor cursor = db.rawQuery("SELECT item_id FROM media_watch_state WHERE COALESCE(profile,'default')='default' "
                    + "AND watched=1 ORDER BY updated_at_ms ASC, item_id ASC", null);
            try { while (cursor.moveToNext()) ids.add(cursor.getLong(0)); } finally { cursor.close(); }
        } finally { db.close(); }
        JSONObject batch = new JSONObject();
        int exported = 0;
        int skipped = 0;
        int totalWatched = ids.size();
        updateJobProgress(0, totalWatched, "export visti", "Esporto visti locali su Trakt: 0/" + totalWatched, "running");
        MediaCatalog catalog = new MediaCatalog(context, 1);
        for (Long id : ids) {
            checkJobControl();
            TraktScrobbleBody scrobble = catalog.loadItem(id == null ? 0L : id.longValue(), false);
            // An item is exported when it is mapped and either isMovieMapped or
            // hasTraktEpisodeMapping holds. Anything else counts as skipped.
            if (!scrobble.mapped || (!scrobble.isMovieMapped() && !scrobble.hasTraktEpisodeMapping())) {
                skipped++;
            } else {
                scrobble.addHistoryEntry(batch);
                exported++;
                // The batch size counts only the movies and shows arrays of the body built by
                // addHistoryEntry.
                int count = (batch.optJSONArray("movies") == null ? 0 : batch.optJSONArray("movies").length())
                        + (batch.optJSONArray("shows") == null ? 0 : batch.optJSONArray("shows").length());
                if (count >= 80) {
                    postWithRetry(api, "/sync/history", batch, accessToken);
                    if (listener != null) listener.onMessage("Visti esportati su Trakt: " + exported + "/" + totalWatched + " elementi...");
                    batch = new JSONObject();
                }
            }
            // Progress is updated for every id, so skipped items also move the bar.
            updateJobProgress(exported + skipped, totalWatched, "export visti", "Visti esportati su Trakt: " + exported + "/" + totalWatched + " elementi. Saltati: " + skipped + ".", "running");
        }
        // Posts the final partial batch only if it holds at least one movie or show entry.
        if ((batch.optJSONArray("movies") == null ? 0 : batch.optJSONArray("movies").length())
                + (batch.optJSONArray("shows") == null ? 0 : batch.optJSONArray("shows").length()) > 0) {
            postWithRetry(api, "/sync/history", batch, accessToken);
        }
        if (listener != null) listener.onMessage("Esportazione visti completata: " + exported + " elementi inviati, " + skipped + " saltati senza mapping TMDB.");
        Log.i("LorvalorTraktSync", "export_watched_done exported=" + exported + " skipped=" + skipped);
    }

    /**
     * Sends paused positions for partly watched items, one /scrobble/pause request per item. A 422
     * skips the item, while any other Trakt error aborts the whole export.
     */
    public final void exportPlaybackProgress(c_2 api, String accessToken, PlaybackListener listener) throws Exception {
        if (listener != null) listener.onMessage("Esporto progressi locali su Trakt...");
        ArrayList<long[]> progress = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            // The LEFT JOIN plus COALESCE treats items with no watch-state row as unwatched. The
            // SQL keeps positions past 5 seconds and under 90% of a positive duration.
            Cursor cursor = db.rawQuery("SELECT pp.item_id, pp.position_ms, pp.duration_ms "
                    + "FROM media_playback_progress pp LEFT JOIN media_watch_state ws "
                    + "ON ws.item_id=pp.item_id AND COALESCE(ws.profile,'default')=COALESCE(pp.profile,'default') "
                    + "WHERE COALESCE(pp.profile,'default')='default' AND COALESCE(pp.position_ms,0)>5000 "
                    + "AND COALESCE(pp.duration_ms,0)>0 AND COALESCE(ws.watched,0)=0 "
                    + "AND (CAST(pp.position_ms AS REAL) / CAST(pp.duration_ms AS REAL)) < 0.90 "
                    + "ORDER BY COALESCE(pp.updated_at_ms,0) ASC, pp.item_id ASC", null);
            try {
                while (cursor.moveToNext()) progress.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
            } finally { cursor.close(); }
        } finally { db.close(); }
        int exported = 0;
        int skipped = 0;
        int totalProgress = progress.size();
        updateJobProgress(0, totalProgress, "export progressi", "Esporto progressi locali su Trakt: 0/" + totalProgress, "running");
        MediaCatalog catalog = new MediaCatalog(context, 1);
        for (long[] row : progress) {
            checkJobControl();
            long itemId = row[0];
            long positionMs = row[1];
            long durationMs = row[2];
            TraktScrobbleBody scrobble = catalog.loadItem(itemId, false);
            if (!scrobble.mapped || (!scrobble.isMovieMapped() && !scrobble.hasTraktEpisodeMapping())) {
                skipped++;
                updateJobProgress(exported + skipped, totalProgress, "export progressi", "Progressi esportati su Trakt: " + exported + "/" + totalProgress + ". Saltati: " + skipped + ".", "running");
                continue;
            }
            // The percentage is recomputed in Java and filtered again. A position of 6000 ms in a
            // 7,200,000 ms item passes the SQL (over 5000 ms) but is 0.083%, so it is skipped.
            // 3,600,000 of 7,200,000 gives 50.0 and is sent.
            double percent = durationMs <= 0L ? 0d : (positionMs * 100d / durationMs);
            // Solo le posizioni tra 1% e 90% vengono inviate come progresso.
            if (percent < 1d || percent >= 90d) {
                skipped++;
                updateJobProgress(exported + skipped, totalProgress, "export progressi", "Progressi esportati su Trakt: " + exported + "/" + totalProgress + ". Saltati: " + skipped + ".", "running");
                continue;
            }
            try {
                JSONObject payload = scrobble.buildScrobblePayload(percent);
                postWithRetry(api, "/scrobble/pause", payload, accessToken);
                exported++;
            } catch (TraktApiException e) {
                // Un singolo elemento rifiutato da Trakt (HTTP 422) viene saltato senza fermare gli altri.
                if (e.statusCode != 422) throw e;
                skipped++;
                Log.w("LorvalorTraktSync", "Progress Trakt scartato: item=" + itemId
                        + " percent=" + percent + " body=" + trimForLog(e.body));
            }
            updateJobProgress(exported + skipped, totalProgress, "export progressi", "Progressi esportati su Trakt: " + exported + "/" + totalProgress + ". Saltati: " + skipped + ".", "running");
        }
        if (listener != null) listener.onMessage("Esportazione progressi completata: " + exported + " elementi inviati, " + skipped + " saltati.");
        Log.i("LorvalorTraktSync", "export_progress_done exported=" + exported + " skipped=" + skipped);
    }

    /**
     * Sends each default-profile favorite to /sync/favorites in its own request; a NULL favorite
     * flag counts as set. An item is sent when it is a mapped movie, or a series with a positive
     * movieTmdbId. Everything else is skipped. Unlike the other exports, no final message goes to
     * the listener.
     */
    public final void exportFavorites(c_2 api, String accessToken, PlaybackListener listener) throws Exception {
        if (listener != null) listener.onMessage("Esporto preferiti locali su Trakt...");
        ArrayList<Long> ids = new ArrayList<>();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            Cursor cursor = db.rawQuery("SELECT item_id FROM media_favorites WHERE COALESCE(profile,'default')='default' AND COALESCE(favorite,1)=1", null);
            try { while (cursor.moveToNext()) ids.add(cursor.getLong(0)); } finally { cursor.close(); }
        } finally { db.close(); }
        int exported = 0;
        int skipped = 0;
        int totalFavorites = ids.size();
        updateJobProgress(0, totalFavorites, "export preferiti", "Esporto preferiti locali su Trakt: 0/" + totalFavorites, "running");
        MediaCatalog catalog = new MediaCatalog(context, 1);
        for (Long id : ids) {
            checkJobControl();
            TraktScrobbleBody scrobble = catalog.loadItem(id == null ? 0L : id.longValue(), false);
            if (!scrobble.mapped || (!scrobble.isMovieMapped() && (!"series".equals(scrobble.type) || scrobble.movieTmdbId <= 0L))) {
                skipped++;
                updateJobProgress(exported + skipped, totalFavorites, "export preferiti", "Preferiti esportati su Trakt: " + exported + "/" + totalFavorites + ". Saltati: " + skipped + ".", "running");
                continue;
            }
            JSONObject batch = new JSONObject();
            // Trakt Favorites supporta solo movies e shows.
            if (!scrobble.isMovieMapped() && (!"series".equals(scrobble.type) || scrobble.movieTmdbId <= 0L)) {
                throw new IllegalStateException("Trakt supporta preferiti solo per film e serie");
            }
            scrobble.addHistoryEntry(batch);
            postWithRetry(api, "/sync/favorites", batch, accessToken);
            exported++;
            updateJobProgress(exported + skipped, totalFavorites, "export preferiti", "Preferiti esportati su Trakt: " + exported + "/" + totalFavorites + ". Saltati: " + skipped + ".", "running");
        }
    }

    /**
     * Builds the TMDB index once and fetches both favorite arrays before opening the database, so
     * a network failure leaves local rows untouched. Movies and shows are then written in one
     * database session. This import has no per-item pause or stop check.
     */
    public final void importFavorites(c_2 api, String accessToken, PlaybackListener listener) throws IOException, TraktApiException, JSONException {
        if (listener != null) listener.onMessage("Importo preferiti da Trakt...");
        updateJobProgress(0, 0, "import preferiti", "Importo preferiti da Trakt...", "running");
        TmdbIdIndex idIndex = new MediaCatalog(context, 1).buildTmdbIndex();
        JSONArray movies = api.getArray("/sync/favorites/movies", accessToken);
        JSONArray shows = api.getArray("/sync/favorites/shows", accessToken);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            importFavoritesFromJson(db, movies, idIndex, true);
            importFavoritesFromJson(db, shows, idIndex, false);
        } finally { db.close(); }
    }

    /**
     * Resolves movies through findMovieItemId and shows through the seriesItemIds map keyed by
     * TMDB id, skipping unmapped entries. The favorite row is rewritten only when no local
     * timestamp exists or the local one is not newer than Trakt's listed_at. saveItemState is
     * called for every mapped entry, whether or not the row was rewritten.
     */
    public static void importFavoritesFromJson(SQLiteDatabase db, JSONArray rawList, TmdbIdIndex idIndex, boolean movies) {
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject wrapper = rawList.optJSONObject(i);
            JSONObject media = wrapper == null ? null : wrapper.optJSONObject(movies ? "movie" : "show");
            long tmdbId = readTmdbId(media);
            long itemId;
            if (movies) {
                itemId = idIndex.findMovieItemId(tmdbId);
            } else {
                Long mapped = (Long) (idIndex.seriesItemIds).get(tmdbId);
                itemId = mapped == null ? 0L : mapped;
            }
            if (itemId <= 0L) continue;
            // A missing or unparseable listed_at becomes the current time, so the remote entry
            // then wins over any older local row.
            long updatedAt = parseTimestamp(wrapper.optString("listed_at"));
            LorvalorSupport.ensureSchema(db);
            long localUpdatedAt = LorvalorSupport.queryUpdatedAtMs(itemId, db, "media_favorites");
            if (localUpdatedAt <= 0L || localUpdatedAt <= updatedAt) {
                ContentValues values = new ContentValues();
                values.put("item_id", itemId);
                values.put("profile", "default");
                values.put("favorite", 1);
                values.put("created_at", LorvalorSupport.utcTimestamp());
                values.put("updated_at", LorvalorSupport.utcTimestamp());
                // The larger of listed_at and now is stored. A later import of the same unchanged
                // listing then finds the local row newer and skips the rewrite.
                values.put("updated_at_ms", Math.max(updatedAt, System.currentTimeMillis()));
                values.put("source", SOURCE_TRAKT);
                // The existing row id is reused, so CONFLICT_REPLACE overwrites that row in place
                // instead of adding a duplicate for the item.
                long trackedId = LorvalorSupport.queryRowId(itemId, db, "media_favorites");
                if (trackedId > 0L) values.put("id", trackedId);
                db.insertWithOnConflict("media_favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            LorvalorSupport.saveItemState(db, itemId, "favorite", 1, parseTimestamp(wrapper.optString("listed_at")), wrapper);
        }
    }

    /**
     * Fetches four Trakt arrays before opening the database, so a network error leaves local state
     * unchanged. It then applies, in order, watched movies, watched show episodes, movie progress
     * and episode progress. Series whose episodes are all watched are then marked watched.
     * Afterwards a separate repair pass resets Trakt-sourced watched marks that conflict with
     * recent local playback.
     */
    public final void importWatchedHistory(c_2 api, String accessToken, PlaybackListener listener) throws IOException, TraktApiException, JSONException {
        if (listener != null) listener.onMessage("Importo visti e progressi da Trakt...");
        updateJobProgress(0, 0, "import visti", "Importo visti e progressi da Trakt...", "running");
        MediaCatalog catalog = new MediaCatalog(context, 1);
        TmdbIdIndex idIndex = catalog.buildTmdbIndex();
        JSONArray watchedMovies = api.getArray("/sync/watched/movies", accessToken);
        JSONArray watchedShows = api.getArray("/sync/watched/shows", accessToken);
        JSONArray progressMovies = api.getArray("/sync/playback/movies", accessToken);
        JSONArray progressEpisodes = api.getArray("/sync/playback/episodes", accessToken);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            for (int i = 0; i < watchedMovies.length(); i++) {
                JSONObject wrapper = watchedMovies.optJSONObject(i);
                JSONObject movie = wrapper == null ? null : wrapper.optJSONObject("movie");
                long itemId = idIndex.findMovieItemId(readTmdbId(movie));
                if (itemId > 0L) LorvalorSupport.markWatched(db, itemId, parseTimestamp(wrapper.optString("last_watched_at")));
            }
            importWatchedShows(db, watchedShows, idIndex);
            for (int i = 0; i < progressMovies.length(); i++) {
                JSONObject wrapper = progressMovies.optJSONObject(i);
                long itemId = idIndex.findMovieItemId(readTmdbId(wrapper == null ? null : wrapper.optJSONObject("movie")));
                if (itemId > 0L) savePlaybackProgress(db, itemId, wrapper.optDouble("progress", 0d), parseTimestamp(wrapper.optString("paused_at")));
            }
            importEpisodeProgress(db, progressEpisodes, idIndex);

            // Una serie risulta vista quando lo sono tutti i suoi episodi.
            reconcileWatchedSeries(db, listener);
        } finally { db.close(); }

        // Riparazione locale dopo l'import: gli episodi marcati visti da Trakt che sono uguali o
        // successivi a un progresso locale recente della stessa serie tornano non visti.
        // Le marcature manuali con priorita' non vengono toccate.
        Context appContext = new LibraryRepository(context).context;
        ArrayList<Long> repairedIds = new ArrayList<>();
        SQLiteDatabase media = null;
        SQLiteDatabase catalogDb = null;
        boolean completed = false;
        try {
            media = MediaDatabaseUtils.openUserStateDb(appContext);
            catalogDb = MediaDatabaseUtils.openCatalogDb(appContext);
            if (catalogDb != null) {
                MediaDatabaseUtils.prepareUserStateDb(media);
                LorvalorSupport.ensureSchema(media);
                LinkedHashMap<String, IndexedTitle> affectedSeries = new LinkedHashMap<>();
                // Selects local (non-Trakt) progress rows updated in the last 7,776,000,000 ms (90
                // days), past 5 seconds and under 90% of the duration. They are sorted newest
                // first.
                Cursor progress = media.rawQuery("SELECT item_id, position_ms, duration_ms, COALESCE(updated_at_ms,0) "
                        + "FROM media_playback_progress WHERE COALESCE(profile,'default')='default' "
                        + "AND duration_ms>0 AND position_ms>5000 "
                        + "AND COALESCE(source,'local')<>'trakt' "
                        + "AND COALESCE(updated_at_ms,0)>=? AND position_ms < CAST(duration_ms * 0.90 AS INTEGER) "
                        + "ORDER BY updated_at_ms DESC, item_id DESC",
                        new String[]{String.valueOf(System.currentTimeMillis() - 7776000000L)});
                try {
                    while (progress.moveToNext()) {
                        IndexedTitle ref = LibraryRepository.findEpisodeRef(catalogDb, progress.getLong(0), progress.getLong(1), progress.getLong(2), progress.getLong(3));
                        if (ref == null) continue;
                        String key = ref.libraryId + "|" + ref.seriesKey;
                        // The LinkedHashMap keeps only the first, and therefore newest, progress
                        // per library and series key. That episode becomes the cut point for its
                        // series.
                        if (!affectedSeries.containsKey(key)) affectedSeries.put(key, ref);
                    }
                } finally { progress.close(); }
                if (!affectedSeries.isEmpty()) {
                    long now = System.currentTimeMillis();
                    String nowText = LibraryRepository.currentTimestamp();
                    // The reset clears manual_priority and tags the source local_repair. The
                    // update filter requires source 'trakt', so rows repaired here are not matched
                    // again by later repair runs.
                    ContentValues unwatched = new ContentValues();
                    unwatched.put("watched", 0);
                    unwatched.put("updated_at", nowText);
                    unwatched.put("updated_at_ms", now);
                    unwatched.put("manual_priority", 0);
                    unwatched.put("source", "local_repair");
                    // La riparazione riguarda ogni episodio watched=1 successivo/uguale
                    // al progresso locale della stessa serie.
                    media.beginTransaction();
                    for (IndexedTitle series : affectedSeries.values()) {
                        long libraryId = series.libraryId;
                        int seasonNumber = series.seasonNumber;
                        String seriesKey = series.seriesKey;
                        // Picks episodes in later seasons, or in the same season from the cut
                        // episode on. For example, local progress at S2E5 resets S2E5 onward and
                        // all of S3, but leaves S2E4 and S1 alone.
                        Cursor stale = catalogDb.rawQuery("SELECT id FROM media_items WHERE library_id=? "
                                + "AND type='episode' AND COALESCE(series_key,'')=? "
                                + "AND (COALESCE(season_number,0)>? OR (COALESCE(season_number,0)=? AND COALESCE(episode_number,0)>=?)) "
                                + "ORDER BY COALESCE(season_number,0), COALESCE(episode_number,0), id",
                                new String[]{String.valueOf(libraryId), seriesKey,
                                        String.valueOf(seasonNumber), String.valueOf(seasonNumber), String.valueOf(series.episodeNumber)});
                        try {
                            while (stale.moveToNext()) {
                                long episodeId = stale.getLong(0);
                                // Only rows still marked watched, sourced from Trakt and without
                                // manual priority are changed, so manual marks survive the repair.
                                int changed = media.update("media_watch_state", unwatched,
                                        "item_id=? AND COALESCE(profile,'default')='default' AND watched=1 AND COALESCE(source,'')='trakt' AND COALESCE(manual_priority,0)=0",
                                        new String[]{String.valueOf(episodeId)});
                                if (changed > 0) {
                                    repairedIds.add(episodeId);
                                }
                            }
                        } finally { stale.close(); }
                        // The series row itself is reset under the same filter. Its id is not
                        // added to repairedIds, so no per-item sync is queued for it.
                        long showId = LibraryRepository.findSeriesId(series.libraryId, catalogDb, seriesKey);
                        if (showId > 0L) {
                            media.update("media_watch_state", unwatched,
                                    "item_id=? AND COALESCE(profile,'default')='default' AND watched=1 AND COALESCE(source,'')='trakt' AND COALESCE(manual_priority,0)=0",
                                    new String[]{String.valueOf(showId)});
                        }
                    }
                    media.setTransactionSuccessful();
                    completed = true;
                }
            }
        } catch (Exception e) {
            Log.w("LorvalorMediaRepo", "Riparazione visti episodi Trakt non completata", e);
        } finally {
            if (media != null) {
                // endTransaction also runs when no transaction was begun, and the exception that
                // raises is ignored; a failed commit leaves the repair not completed.
                try { media.endTransaction(); } catch (Exception e) { completed = false; }
                media.close();
            }
            if (catalogDb != null) catalogDb.close();
        }
        // Follow-up work runs only after a successful commit that changed at least one episode. It
        // schedules a home refresh, marks the backup dirty and, when an account is linked, queues
        // one TraktSyncTask per repaired episode on the singleton's executor.
        if (completed && !repairedIds.isEmpty()) {
            TvHomePublisher.scheduleRefresh(appContext, "trakt_watch_repair");
            MainActivity.markUserStateBackupDirty(appContext, "trakt_watch_repair");
            TraktSyncManager manager = getInstance(appContext);
            for (Long repairedId : repairedIds) {
                if (repairedId != null && repairedId > 0L) {
                    long itemId = repairedId;
                    if (manager.isConnected() && itemId > 0L) {
                        TraktSyncTask task = new TraktSyncTask(manager, itemId, false, 0);
                        manager.executor.execute(task);
                    }
                }
            }
            Log.i("LorvalorMediaRepo", "Riparati episodi visti da Trakt oltre il progresso locale: " + repairedIds.size());
        }
        int repaired = repairedIds.size();
        if (listener != null && repaired > 0) {
            listener.onMessage("Riparati " + repaired + " episodi marcati visti da Trakt oltre il progresso locale.");
        }
    }

    /**
     * Shared by collection and watchlist import. mediaName selects both the JSON key and the id
     * map (movie or series), and listName is the state written through saveItemState. Each element
     * checks for pause or stop and advances the bar by one.
     */
    public final void importListItems(c_2 api, String accessToken, String endpoint, String mediaName, String listName, PlaybackListener listener) throws IOException, TraktApiException, StreamException2, JSONException {
        if (listener != null) listener.onMessage("collection".equals(listName) ? "Importo collezioni..." : "Importo watchlist...");
        updateJobProgress(0, 0, "collection".equals(listName) ? "import collection" : "import watchlist", "collection".equals(listName) ? "Importo collezioni da Trakt..." : "Importo watchlist da Trakt...", "running");
        MediaCatalog catalog = new MediaCatalog(context, 1);
        TmdbIdIndex idIndex = catalog.buildTmdbIndex();
        JSONArray list = api.getArray(endpoint, accessToken);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            for (int i = 0; i < list.length(); i++) {
                checkJobControl();
                JSONObject wrapper = list.optJSONObject(i);
                JSONObject media = wrapper == null ? null : wrapper.optJSONObject(mediaName);
                long itemId;
                if ("movie".equals(mediaName)) {
                    itemId = idIndex.findMovieItemId(readTmdbId(media));
                } else {
                    Long mapped = (Long) (idIndex.seriesItemIds).get(readTmdbId(media));
                    itemId = mapped == null ? 0L : mapped.longValue();
                }
                // optString returns "" for a missing key, so orDefault falls back to collected_at
                // when listed_at is absent. parseTimestamp falls back to now when both are empty.
                if (itemId > 0L) LorvalorSupport.saveItemState(db, itemId, listName, 1, parseTimestamp(orDefault(wrapper.optString("listed_at"), wrapper.optString("collected_at"))), wrapper);
                String phase = "collection".equals(listName) ? "import collection" : "import watchlist";
                String phaseName = "collection".equals(listName) ? "Collezioni" : "Watchlist";
                updateJobProgress(i + 1, list.length(), phase, phaseName + " importate: " + (i + 1) + "/" + list.length(), "running");
            }
        } finally { db.close(); }
    }

    /**
     * Looks each paused episode up by the key "showTmdbId:season:number", for example "1399:1:3".
     * A row without an episode object builds the key with 0 for season and number.
     */
    public final void importEpisodeProgress(SQLiteDatabase db, JSONArray rawList, TmdbIdIndex idIndex) {
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject row = rawList.optJSONObject(i);
            JSONObject show = row == null ? null : row.optJSONObject("show");
            JSONObject episode = row == null ? null : row.optJSONObject("episode");
            long tmdbId = readTmdbId(show);
            int season = episode == null ? 0 : episode.optInt("season", 0);
            int number = episode == null ? 0 : episode.optInt("number", 0);
            Long mapped = (Long) (idIndex.episodeItemIds).get(tmdbId + ":" + season + ":" + number);
            long itemId = mapped == null ? 0L : mapped;
            if (itemId <= 0L) continue;
            savePlaybackProgress(db, itemId, row.optDouble("progress", 0d), parseTimestamp(row.optString("paused_at")));
        }
    }

    /**
     * Walks show, then seasons, then episodes. Shows without a TMDB id or a seasons array are
     * skipped, as are seasons numbered 0 or below. Each mapped episode is marked watched at its
     * own last_watched_at.
     */
    public static void importWatchedShows(SQLiteDatabase db, JSONArray rawList, TmdbIdIndex idIndex) {
        for (int i = 0; i < rawList.length(); i++) {
            JSONObject wrapper = rawList.optJSONObject(i);
            JSONObject show = wrapper == null ? null : wrapper.optJSONObject("show");
            long tmdbId = readTmdbId(show);
            JSONArray seasons = wrapper == null ? null : wrapper.optJSONArray("seasons");
            if (tmdbId <= 0L || seasons == null) continue;
            for (int s = 0; s < seasons.length(); s++) {
                JSONObject season = seasons.optJSONObject(s);
                int seasonNumber = season == null ? 0 : season.optInt("number", 0);
                JSONArray episodes = season == null ? null : season.optJSONArray("episodes");
                if (seasonNumber <= 0 || episodes == null) continue;
                for (int e = 0; e < episodes.length(); e++) {
                    JSONObject episode = episodes.optJSONObject(e);
                    int episodeNumber = episode == null ? 0 : episode.optInt("number", 0);
                    Long mapped = (Long) (idIndex.episodeItemIds).get(tmdbId + ":" + seasonNumber + ":" + episodeNumber);
                    long itemId = mapped == null ? 0L : mapped;
                    if (itemId <= 0L) continue;
                    LorvalorSupport.markWatched(db, itemId, parseTimestamp(episode.optString("last_watched_at")));
                }
            }
        }
    }

    /**
     * Duration comes from the catalog item's runtime. The percentage is clamped to between 0 and
     * 100 and converted to a rounded position. For example, 42.5% of 3,000,000 ms gives 1,275,000
     * ms. Nothing is written to the progress table when the runtime is unknown, but saveItemState
     * still records the rounded, unclamped percentage.
     */
    public final void savePlaybackProgress(SQLiteDatabase db, long itemId, double percent, long tsMs) {
        long duration = Math.max(0L, new MediaCatalog(context, 1).loadItem(itemId, false).runtimeMs);
        long position = duration <= 0L ? 0L : Math.round((Math.max(0d, Math.min(100d, percent)) * duration) / 100d);
        if (duration > 0L) {
            LorvalorSupport.ensureSchema(db);
            long localUpdatedAt = LorvalorSupport.queryUpdatedAtMs(itemId, db, "media_playback_progress");
            // As with favorites, Trakt wins only when the local row is missing or not newer than
            // the paused_at time.
            if (localUpdatedAt <= 0L || localUpdatedAt <= tsMs) {
                ContentValues values = new ContentValues();
                values.put("item_id", itemId);
                values.put("profile", "default");
                values.put("position_ms", Math.max(0L, position));
                values.put("duration_ms", Math.max(0L, duration));
                values.put("updated_at", LorvalorSupport.utcTimestamp());
                values.put("updated_at_ms", Math.max(tsMs, System.currentTimeMillis()));
                values.put("source", SOURCE_TRAKT);
                long trackedId = LorvalorSupport.queryRowId(itemId, db, "media_playback_progress");
                if (trackedId > 0L) values.put("id", trackedId);
                db.insertWithOnConflict("media_playback_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // A position at or past 90% of the runtime also marks the item watched. This
                // matches the 90% threshold that the export side uses to exclude items.
                if (duration > 0L && position >= duration * 0.90d) LorvalorSupport.markWatched(db, itemId, tsMs);
            }
        }
        JSONObject payload = new JSONObject();
        try { payload.put("progress", percent); } catch (Exception ignored) {}
        LorvalorSupport.saveItemState(db, itemId, "progress", (int) Math.round(percent), tsMs, payload);
    }

    /**
     * Loads every watched item of the default profile with its time into a map. Then, for each
     * catalog series with a series key, it collects the episodes sharing that library and key. A
     * series is marked watched only when every one of those episodes is in the map. A failed
     * watch-state read leaves the map empty, so no series qualifies.
     */
    public final void reconcileWatchedSeries(SQLiteDatabase db, PlaybackListener listener) {
        SQLiteDatabase media = MediaDatabaseUtils.openCatalogDb(context);
        if (media == null) return;
        HashMap<Long, Long> watchedAtByEpisode = new HashMap<>();
        Cursor watchedRows = null;
        try {
            watchedRows = db.rawQuery("SELECT item_id, COALESCE(updated_at_ms,0) FROM media_watch_state "
                    + "WHERE COALESCE(profile,'default')='default' AND watched=1", null);
            while (watchedRows.moveToNext()) watchedAtByEpisode.put(watchedRows.getLong(0), watchedRows.getLong(1));
        } catch (Exception ignored) {
        } finally {
            if (watchedRows != null) watchedRows.close();
        }
        int repaired = 0;
        Cursor series = null;
        try {
            series = media.rawQuery("SELECT id, library_id, COALESCE(series_key,'') FROM media_items "
                    + "WHERE type='series' AND COALESCE(series_key,'')<>''", null);
            while (series.moveToNext()) {
                long seriesId = series.getLong(0);
                long libraryId = series.getLong(1);
                String seriesKey = series.getString(2);
                ArrayList<Long> episodes = new ArrayList<>();
                Cursor children = null;
                try {
                    children = media.rawQuery("SELECT id FROM media_items WHERE type='episode' AND library_id=? "
                            + "AND COALESCE(series_key,'')=?", new String[]{String.valueOf(libraryId), seriesKey});
                    while (children.moveToNext()) episodes.add(children.getLong(0));
                } finally {
                    if (children != null) children.close();
                }
                // A series with no episodes in the catalog is never marked watched here.
                if (episodes.isEmpty()) continue;
                long newestWatchedAt = 0L;
                boolean everyWatched = true;
                for (Long episodeId : episodes) {
                    Long watchedAt = watchedAtByEpisode.get(episodeId);
                    if (watchedAt == null) {
                        everyWatched = false;
                        break;
                    }
                    newestWatchedAt = Math.max(newestWatchedAt, watchedAt);
                }
                if (!everyWatched) continue;
                // Uses the newest episode watch time as the series time, or now when every episode
                // time is 0.
                if (newestWatchedAt <= 0L) newestWatchedAt = System.currentTimeMillis();
                LorvalorSupport.markWatched(db, seriesId, newestWatchedAt);
                repaired++;
            }
        } catch (Exception e) {
            Log.w("LorvalorTraktSync", "Riconciliazione serie viste non completata", e);
        } finally {
            if (series != null) series.close();
            media.close();
        }
        if (listener != null && repaired > 0) listener.onMessage("Serie viste riconciliate localmente: " + repaired + ".");
    }

    /**
     * Uses the new access token to read the user profile, then writes the single trakt_account row
     * with id 1, holding both tokens encrypted. created_at_ms is kept from any earlier row. After
     * the write, the pending device-code preferences are removed.
     */
    public final void saveAccount(c_2 api, CachedFileRecord token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, TraktApiException, JSONException {
        JSONObject settings = api.request("GET", "/users/settings", null, token.accessToken, true);
        JSONObject user = settings.optJSONObject("user");
        String username = user == null ? "" : user.optString("username");
        String name = user == null ? "" : orDefault(user.optString("name"), username);
        JSONObject images = user == null ? null : user.optJSONObject("images");
        JSONObject avatar = images == null ? null : images.optJSONObject("avatar");
        // The avatar URL is read from images.avatar.full and is empty when any level is missing.
        String avatarUrl = avatar == null ? "" : avatar.optString("full");
        String accessToken = token.accessToken;
        String refreshToken = token.refreshToken;
        long expiresAt = token.expiresAtMs;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            long createdAt = now;
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("username", username == null ? "" : username);
            values.put("display_name", name == null ? "" : name);
            values.put("avatar_url", avatarUrl == null ? "" : avatarUrl);
            values.put("connected", 1);
            values.put("token_cipher", TvStreamingSupport.encryptToken(accessToken));
            values.put("refresh_cipher", TvStreamingSupport.encryptToken(refreshToken));
            values.put("expires_at_ms", expiresAt);
            values.put("last_status", "connected");
            values.put("last_error", "");
            try {
                Cursor cursor = db.rawQuery("SELECT created_at_ms FROM trakt_account WHERE id=1", null);
                // An existing positive creation time is kept so that relinking does not reset it.
                // A missing table or row leaves it at now.
                try { if (cursor.moveToFirst()) createdAt = cursor.getLong(0) > 0L ? cursor.getLong(0) : now; } finally { cursor.close(); }
            } catch (Exception ignored) {}
            values.put("created_at_ms", createdAt);
            values.put("updated_at_ms", now);
            // CONFLICT_REPLACE on id 1 overwrites the whole row, so every column not set above is
            // reset on relink.
            db.insertWithOnConflict("trakt_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally { db.close(); }
        clearPendingDevice();
        Log.i("LorvalorTraktSync", "Account Trakt collegato: " + orDefault(name, username));
    }

    /**
     * Decrypts both stored tokens. If that fails, the account is disconnected and an error asks to
     * relink. The current token is returned when not forced, non-empty and valid for more than 5
     * minutes. For example, a token expiring in 4 minutes is refreshed. Refreshing posts to
     * /oauth/token with the client credentials read from api.payload, which must be a TraktConfig.
     * The new tokens and expiry are then written back to row 1.
     */
    public final String refreshAccessToken(c_2 api, boolean forceRefresh) throws Exception {
        UserAccount account = LorvalorSupport.loadAccount(context);
        if (!account.connected) throw new Exception("Account Trakt non collegato.");
        String accessToken;
        String refreshToken;
        try {
            accessToken = TvStreamingSupport.decryptToken(account.accessTokenCipher);
            refreshToken = TvStreamingSupport.decryptToken(account.refreshCipher);
        } catch (Exception e) {
            LorvalorSupport.disconnectTraktAccount(context);
            throw new Exception("Credenziali Trakt non leggibili su questo dispositivo: ricollega l'account.");
        }
        long now = System.currentTimeMillis();
        // The 5-minute margin keeps a token from expiring during a long sync that started just
        // before its deadline.
        if (!forceRefresh && !TextUtils.isEmpty(accessToken) && account.expiresAtMs > now + 5 * 60_000L) return accessToken;
        if (TextUtils.isEmpty(refreshToken)) throw new Exception("Refresh token Trakt mancante: scollega e ricollega l'account.");
        JSONObject body = new JSONObject();
        body.put("refresh_token", refreshToken);
        TraktConfig config = (TraktConfig) api.payload;
        body.put("client_id", config.clientId);
        body.put("client_secret", config.clientSecret);
        body.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
        body.put("grant_type", "refresh_token");
        CachedFileRecord refreshed = c_2.parseToken(api.request("POST", "/oauth/token", body, "", false));
        accessToken = refreshed.accessToken;
        refreshToken = refreshed.refreshToken;
        long expiresAt = refreshed.expiresAtMs;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("token_cipher", TvStreamingSupport.encryptToken(accessToken));
            values.put("refresh_cipher", TvStreamingSupport.encryptToken(refreshToken));
            values.put("expires_at_ms", expiresAt);
            values.put("connected", 1);
            values.put("updated_at_ms", System.currentTimeMillis());
            // Uses update rather than replace, so the profile fields saved by saveAccount are
            // kept.
            db.update("trakt_account", values, "id=1", null);
        } finally {
            db.close();
        }
        return refreshed.accessToken;
    }

    /**
     * Polls the device-code token endpoint until success or the deadline, waiting at least 3 s
     * between polls when sleeping is enabled. Success saves the account, reports the status and
     * requests a "login" auto-sync, which always bypasses the throttle. A slow_down adds 5 s to
     * the wait. Pending or 409 keeps polling. An expired code or 412 clears the stored code and
     * throws, and other errors are rethrown.
     */
    public final void pollDeviceAuth(c_2 api, DeviceCodeInfo info, AuthListener listener, boolean sleepBeforePoll) throws Exception {
        long waitMs = Math.max(3000L, info.intervalSeconds * 1000L);
        while (System.currentTimeMillis() <= info.nextPollMillis + (info.expiresAtMillis * 1000L)) {
            if (sleepBeforePoll) {
                try { Thread.sleep(waitMs); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            }
            try {
                saveAccount(api, api.pollDeviceToken(info.deviceCode));
                // L'account Trakt risulta collegato solo dopo la conferma e il salvataggio locale del token.
                LorvalorSupport.saveSyncStatus(context, "connected", "");
                listener.onResult(getConnectionStatus());
                requestAutoSync("login", null);
                return;
            } catch (TraktApiException e) {
                // Se un ciclo precedente ha gia' salvato il token, mostra subito lo stato collegato.
                if (isConnected()) {
                    listener.onResult(getConnectionStatus());
                    return;
                }
                String body = e.body == null ? "" : e.body;
                String msg = e.getMessage() == null ? "" : e.getMessage();
                boolean slowDown = body.contains("slow_down") || msg.contains("slow_down");
                boolean pending = body.contains("authorization_pending") || msg.contains("authorization_pending");
                boolean expired = body.contains("expired_token") || e.statusCode == 412;
                if (slowDown) {
                    // For example, with a 5 s interval the wait becomes 10 s after one slow_down
                    // and 15 s after two.
                    waitMs += 5000L;
                    listener.onProgress("Trakt chiede di rallentare: continuo a controllare.");
                    // Later iterations always sleep first, even when the first poll was made at
                    // once.
                    sleepBeforePoll = true;
                    continue;
                }
                if (pending || e.statusCode == 409) {
                    listener.onProgress("In attesa della conferma su Trakt...");
                    sleepBeforePoll = true;
                    continue;
                }
                if (expired) {
                    clearPendingDevice();
                    throw new Exception("Codice Trakt scaduto. Generane uno nuovo.");
                }
                throw e;
            }
        }
        // On timeout the saved code is cleared, so the UI does not offer an expired code again.
        clearPendingDevice();
        listener.onError("Codice Trakt scaduto. Premi Collega account per riprovare.");
    }

    /**
     * Stores the device-code values under six keys. clearPendingDevice removes the same six keys,
     * so the two must be kept in step when a field is added.
     */
    public final void savePendingDevice(DeviceCodeInfo info) {
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("trakt_pending_device_code", info.deviceCode)
                .putString("trakt_pending_user_code", info.userCode)
                .putString("trakt_pending_verify_url", info.verificationUrl)
                .putLong("trakt_pending_created_at", info.nextPollMillis)
                .putLong("trakt_pending_expires_in", info.expiresAtMillis)
                .putLong("trakt_pending_interval", info.intervalSeconds)
                .apply();
    }

    public final void clearPendingDevice() {
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .remove("trakt_pending_device_code")
                .remove("trakt_pending_user_code")
                .remove("trakt_pending_verify_url")
                .remove("trakt_pending_created_at")
                .remove("trakt_pending_expires_in")
                .remove("trakt_pending_interval")
                .apply();
    }

    /**
     * Reads the account row on every call. A load failure counts as not linked, so callers never
     * see an exception from this check.
     */
    public final boolean isConnected() {
        try {
            return LorvalorSupport.loadAccount(context).connected;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the first list whose name equals the title exactly, case included, or whose
     * description contains the marker. An empty marker disables the description match. With no
     * match it returns a new TraktConfig, and callers test its clientId with TextUtils.isEmpty.
     */
    public static TraktConfig findListByName(String title, String marker, JSONArray lists) {
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.optJSONObject(i);
            String name = list == null ? "" : list.optString("name");
            String description = list == null ? "" : list.optString("description");
            if (title.equals(name) || (!TextUtils.isEmpty(marker) && description.contains(marker))) {
                return parseTraktIds(list);
            }
        }
        return new TraktConfig();
    }

    /**
     * Puts the numeric Trakt id in clientId when positive, otherwise the slug, and always stores
     * the slug in clientSecret. When ids are missing it falls back to a top-level "id". For
     * example, {"ids":{"trakt":123,"slug":"film"}} gives "123" and "film".
     */
    public static TraktConfig parseTraktIds(JSONObject object) {
        TraktConfig config = new TraktConfig();
        if (object == null) return config;
        JSONObject ids = object.optJSONObject("ids");
        if (ids != null) {
            long traktId = ids.optLong("trakt", 0L);
            String slug = ids.optString("slug");
            config.clientId = traktId > 0L ? String.valueOf(traktId) : (slug == null ? "" : slug);
            config.clientSecret = slug == null ? "" : slug;
        }
        if (TextUtils.isEmpty(config.clientId)) {
            String id = object.optString("id");
            config.clientId = id == null ? "" : id;
        }
        return config;
    }

    /**
     * Empty arrays are left out, so a body with neither movies nor shows is just {}.
     */
    public static JSONObject buildSyncPayload(JSONArray movies, JSONArray shows) throws JSONException {
        JSONObject body = new JSONObject();
        if (movies.length() > 0) body.put("movies", movies);
        if (shows.length() > 0) body.put("shows", shows);
        return body;
    }

    /**
     * Builds the {"ids":{"tmdb":id}} entry used in collection and list item bodies.
     */
    public static JSONObject buildIdsObject(long tmdbId) throws JSONException {
        JSONObject item = new JSONObject();
        JSONObject ids = new JSONObject();
        ids.put("tmdb", tmdbId);
        item.put("ids", ids);
        return item;
    }

    /**
     * Returns 0 for a null object, missing ids or a missing tmdb field. Every caller treats 0 as
     * unmapped.
     */
    public static long readTmdbId(JSONObject object) {
        JSONObject ids = object == null ? null : object.optJSONObject("ids");
        return ids == null ? 0L : ids.optLong("tmdb", 0L);
    }

    /**
     * Tries UTC ISO-8601 with milliseconds first, then without. A new SimpleDateFormat is made for
     * each attempt because instances are not thread-safe. Empty or unparseable input returns the
     * current time, so imported entries without a date count as fresh.
     */
    public static long parseTimestamp(String value) {
        if (TextUtils.isEmpty(value)) return System.currentTimeMillis();
        String[] patterns = new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = format.parse(value);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Folds line breaks into spaces and cuts the text at 700 characters plus "...", so response
     * bodies stay on one log line.
     */
    public static String trimForLog(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 700 ? clean.substring(0, 700) + "..." : clean;
    }

    /**
     * URLEncoder does form encoding and turns spaces into "+", which is replaced by %20 for use in
     * a path segment. For example, "My List" becomes "My%20List". An empty input returns "".
     */
    public static String urlEncode(String value) {
        if (TextUtils.isEmpty(value)) return "";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return value.replace(" ", "%20");
        }
    }

    /**
     * A null fallback becomes "", so the result is null only when a non-empty value is never given
     * and the fallback is ""… no, the result is never null: an empty value yields the fallback or
     * "".
     */
    public static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, so stored
     * and shown errors are never blank.
     */
    public static String errorMessage(Exception e) {
        String message = e.getMessage();
        return TextUtils.isEmpty(message) ? e.getClass().getSimpleName() : message;
    }
}
