/*
 * Runs one of three Trakt-related jobs, with target and argument cast according to kind. Kind 0
 * refreshes the account's plan limits and then notifies the login callback through the main
 * handler. Kind 1 runs the device-code login and reports through TraktAuthCallback. Any other kind
 * refreshes TvHomePublisher. Kind 1 and the default clear their shared flags on every path.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import app.route.TaskRunnable;

public final class TraktBackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TraktBackgroundTask(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TraktLoginCallback callback = (TraktLoginCallback) this.argument;
                MainActivity activity = callback.activity;
                TraktSyncManager manager = (TraktSyncManager) this.target;
                Context context = manager.context;
                // Any failure, including an unconfigured build, lands in the catch, so the
                // callback is posted only after the limits and account state were read.
                try {
                    TraktConfig config = TraktConfig.fromPreferences(context);
                    if (!config.isConfigured()) {
                        throw new Exception("Questa build non e' configurata per Trakt.");
                    }
                    androidx.recyclerview.widget.c_2 client = new androidx.recyclerview.widget.c_2(config);
                    manager.fetchAccountLimits(client, manager.refreshAccessToken(client, false), null);
                    manager.getAccountState();
                    activity.main.post(new TaskRunnable(13, callback));
                } catch (Exception e) {
                    String message = TraktSyncManager.errorMessage(e);
                    // Record the failure only when no limits were ever stored
                    if (LorvalorSupport.loadAccountLimits(context).detectedAt <= 0L) {
                        LorvalorSupport.saveAccountLimits(manager.context, false, 0, 0, 0, 0, 0, message);
                    }
                    // The failure is logged rather than rethrown, and firstNonEmpty substitutes a
                    // fallback text when the message is empty.
                    Log.w("LorvalorTV",
                            "Limiti piano Trakt non aggiornati: " + activity.firstNonEmpty(message, "errore sconosciuto"));
                }
                return;
            }
            case 1: {
                TraktSyncManager manager = (TraktSyncManager) this.target;
                Context context = manager.context;
                TraktConfig config = TraktConfig.fromPreferences(context);
                boolean configured = config.isConfigured();
                AtomicBoolean busy = manager.busy;
                TraktAuthCallback callback = (TraktAuthCallback) this.argument;
                // An unconfigured build reports the error and releases the busy flag at once,
                // without contacting Trakt.
                if (!configured) {
                    callback.onError("Questa build non e' configurata per Trakt. Serve una build Lorvalor con OAuth Trakt integrato.");
                    busy.set(false);
                } else {
                    androidx.recyclerview.widget.c_2 client = new androidx.recyclerview.widget.c_2(config);
                    try {
                        DeviceCodeInfo deviceCode = client.requestDeviceCode();
                        // The code is saved and shown before pollDeviceAuth starts, so the user
                        // can enter it while polling runs.
                        manager.savePendingDevice(deviceCode);
                        Log.i("LorvalorTraktSync", "Device code Trakt creato: user_code=" + deviceCode.userCode);
                        callback.showDeviceCode(deviceCode);
                        manager.pollDeviceAuth(client, deviceCode, callback, true);
                    } catch (Exception e) {
                        // Any failure is both saved as a failed sync status and reported to the
                        // dialog.
                        LorvalorSupport.saveSyncStatus(context, "failed", TraktSyncManager.errorMessage(e));
                        callback.onError(TraktSyncManager.errorMessage(e));
                    } finally {
                        // Cleared in finally so the flag drops on success and on failure alike.
                        busy.set(false);
                    }
                }
                return;
            }
            default: {
                Context context = (Context) this.target;
                String reason = (String) this.argument;
                // The running flag is reset in finally even if refreshTrakt throws; the exception
                // itself still propagates.
                AtomicBoolean running = TvHomePublisher.running;
                try {
                    TvHomePublisher.refreshTrakt(context, reason);
                } finally {
                    running.set(false);
                }
                return;
            }
        }
    }
}
