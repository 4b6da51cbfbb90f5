/*
 * A process-wide tracker that opens a raw MTProto session in the background and records the
 * outcome. startPreconnect checks for a stored session, claims the CONNECTING state under the
 * lock, then queues a kind-0 UiTaskRunnable on a single-thread executor. That task configures the
 * native bridge and opens the session, and then either sets READY itself or calls markFailed.
 * state, detail and lastAttemptTime are volatile, so describeStatus can read them from any thread
 * without the lock.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RawMtprotoPreconnect {
    static final int STATE_IDLE = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_READY = 3;
    static final int STATE_NEED_LOGIN = 4;
    static final int STATE_ERROR = 5;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000); a READY session is not opened again
     * sooner than this after the last attempt.
     */
    private static final long MIN_RETRY_INTERVAL_MS = 5L * 60L * 1000L;

    public static final RawMtprotoPreconnect INSTANCE = new RawMtprotoPreconnect();

    public static RawMtprotoPreconnect getInstance() {
        return INSTANCE;
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    public final Object lock = new Object();
    public volatile int state = STATE_IDLE;
    public volatile String detail = "";
    public volatile long lastAttemptTime;

    public final void markFailed(Context appContext, String reason) {
        // A failure while a session is stored is recorded as ERROR, and without one as NEED_LOGIN,
        // so describeStatus keeps the two causes apart.
        state = TvStreamingSupport.hasRawSession(appContext) ? STATE_ERROR : STATE_NEED_LOGIN;
        detail = reason == null ? "" : reason;
        TvStreamingSupport.saveConnectResult(appContext, detail, false);
        MediaDatabaseUtils.logWarnAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_mtproto_preconnect_failed", describeStatus(), null);
    }

    public final void startPreconnect(Activity activity, String source) {
        Context appContext = activity.getApplicationContext();
        if (appContext == null) return;
        // Without a stored session no attempt is queued and lastAttemptTime is left untouched.
        if (!TvStreamingSupport.hasRawSession(appContext)) {
            state = STATE_NEED_LOGIN;
            detail = "sessione assente";
            return;
        }
        // The check and the switch to CONNECTING happen under one lock, so two callers cannot both
        // queue a connection. IDLE, ERROR and NEED_LOGIN allow an immediate retry, while READY
        // blocks one for five minutes after the last attempt: a call 4 minutes later is skipped,
        // one 6 minutes later reconnects.
        synchronized (lock) {
            if (state == STATE_CONNECTING) return;
            if (state == STATE_READY && System.currentTimeMillis() - lastAttemptTime < MIN_RETRY_INTERVAL_MS) return;
            state = STATE_CONNECTING;
            detail = TextUtils.isEmpty(source) ? "preconnect" : source;
            lastAttemptTime = System.currentTimeMillis();
        }
        executor.execute(new UiTaskRunnable(this, appContext, source, 0));
    }

    public final String describeStatus() {
        // Seconds since the last attempt, clamped at zero in case the clock went backwards; -1
        // means no attempt has been made yet and prints as a dash.
        long age = lastAttemptTime <= 0 ? -1 : Math.max(0L, (System.currentTimeMillis() - lastAttemptTime) / 1000L);
        String name;
        switch (state) {
            case STATE_IDLE:
                name = "IDLE";
                break;
            case STATE_CONNECTING:
                name = "CONNECTING";
                break;
            case STATE_READY:
                name = "READY";
                break;
            case STATE_NEED_LOGIN:
                name = "NEED_LOGIN";
                break;
            case STATE_ERROR:
                name = "ERROR";
                break;
            // A state outside the five constants throws here.
            default:
                throw new NullPointerException();
        }
        return "preconnect=" + name.toLowerCase(Locale.ROOT)
                + " ultimoTentativo=" + (age < 0 ? "-" : age + "s fa")
                + " dettaglio=" + MediaDatabaseUtils.sanitizeLogText(detail);
    }
}
