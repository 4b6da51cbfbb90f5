/*
 * A generic Runnable that defers one of many actions, selected by kind, and casts up to three
 * stored objects back to the types that action expects. Most kinds forward to static handlers on
 * MainActivity, MusicPlayerActivity, PlayerActivity or MusicPlaybackService. A few hold their own
 * logic: kind 0 performs the raw MTProto preconnect, kind 1 opens the cast picker, kind 21 runs a
 * streaming benchmark and posts kind 20 to show its JSON, and the default resumes a Trakt
 * device-code login. Callers must pair each kind with the argument types its case casts, or run()
 * throws ClassCastException.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UiTaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public UiTaskRunnable(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * Java picks this constructor over the general one whenever the second argument is statically
     * a String. It stores that text in second and the third argument in first, so new
     * UiTaskRunnable(pick, json, dialog, 20) gives first = dialog and second = json, which is what
     * case 20 reads.
     */
    public UiTaskRunnable(Object owner, String text, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = second;
        this.second = text;
    }

    /**
     * Builds the kind-21 benchmark task, with the candidate list in owner, the context in first
     * and the callback in second.
     */
    public UiTaskRunnable(Context context, ArrayList candidates, PlayerCallback pick) {
        this.kind = 21;
        this.first = context;
        this.owner = candidates;
        this.second = pick;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RawMtprotoPreconnect preconnect = (RawMtprotoPreconnect) owner;
                Context context = (Context) first;
                String source = (String) second;
                // A negative configure result fails before any session is opened; after that,
                // openSession must return 0 for success, and any other code is reported together
                // with the bridge's last error.
                if (NativeRawMtprotoBridge.configure(context) < 0) {
                    preconnect.markFailed(context, "configure fallito: " + NativeRawMtprotoBridge.lastError());
                } else if (NativeRawMtprotoBridge.openSession(TvStreamingSupport.loadRawSession(context)) == 0) {
                    // state is written here without the lock; while it is still CONNECTING,
                    // startPreconnect queues no other attempt.
                    NativeRawMtprotoBridge.markSessionReady(context);
                    preconnect.state = RawMtprotoPreconnect.STATE_READY;
                    preconnect.detail = "connesso ".concat(TextUtils.isEmpty(source) ? "preconnect" : source);
                    TvStreamingSupport.saveConnectResult(context, preconnect.detail, true);
                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "raw_mtproto_preconnect_ready",
                            preconnect.describeStatus());
                } else {
                    preconnect.markFailed(context, "sessione non pronta: " + NativeRawMtprotoBridge.lastError());
                }
                return;
            }
            case 1: {
                Activity inFlight = (Activity) first;
                CastTarget t = (CastTarget) second;
                try {
                    ((MediaRouteButton) owner).performClick();
                    LorvalorSupport.appendDebugLog(inFlight, "google_cast_picker_opened",
                            "url=" + t.url + " mime=" + t.mimeType + " title=" + t.title, null);
                    return;
                } catch (Throwable error) {
                    String message = error.getMessage();
                    LorvalorSupport.appendDebugLog(inFlight, "google_cast_picker_failed",
                            message == null ? "" : message, error);
                    throw error;
                }
            }
            case 2:
                MainActivity.castEntryToTv((MainActivity) owner, (DiscoveredTv) first, (MediaEntry) second);
                return;
            case 3:
                MainActivity.onUpdateInfoResult((MainActivity) owner, (UpdateInfo) first, (String) second);
                return;
            case 4:
                MainActivity.scrollIntoView((MainActivity) owner, (View) first, (HorizontalScrollView) second);
                return;
            case 5:
                MainActivity.applyLoadedMaps((MainActivity) owner, (Map) first, (Map) second);
                return;
            case 6:
                MainActivity.showTimedCount((MainActivity) owner, (TextView) first, (TimedCount) second);
                return;
            case 7:
                MainActivity.onUserEntryLoaded((MainActivity) owner, (MediaEntry) first, (UserEntry) second);
                return;
            case 8:
                MainActivity.addViewToGroup((MainActivity) owner, (ViewGroup) first, (View) second);
                return;
            case 9:
                MainActivity.onInputConfirmed((MainActivity) owner, (EditText) first, (TextView) second);
                return;
            case 10:
                MainActivity.showLoadedList((MainActivity) owner, (ArrayList) first, (TextView) second);
                return;
            case 11:
                MainActivity.onEntryListLoaded((MainActivity) owner, (MediaEntry) first, (ArrayList) second);
                return;
            case 12:
                MainActivity.updateProgressViews((MainActivity) owner, (ProgressBar) first, (TextView) second);
                return;
            case 13:
                MainActivity.onServerIdentityResult((MainActivity) owner, (DatabaseCandidateInfo) first, (String) second);
                return;
            case 14:
                MainActivity.onStreamRecordResult((MainActivity) owner, (StreamRecord) first, (String) second);
                return;
            case 15:
                MainActivity.onActionItemResult((MainActivity) owner, (ActionItem) first, (String) second);
                return;
            case 16: {
                // Shows the supplied status text, with the fixed waiting message as the fallback
                // passed to firstNonEmpty.
                String message = ((TraktAuthCallback) owner).activity.firstNonEmpty((String) second,
                        "In attesa di Trakt...");
                ((TextView) first).setText(message);
                return;
            }
            case 17:
                MusicPlaybackService.runDlnaCommandFromTask((MusicPlaybackService) owner, (String) second,
                        (Runnable) first);
                return;
            case 18:
                MusicPlayerActivity.onPlaylistCreated((MusicPlayerActivity) owner,
                        (AlertDialog) first, (String) second);
                return;
            case 19:
                PlayerActivity.dispatchShowRawMtprotoError((PlayerActivity) owner,
                        (String) second, (Runnable) first);
                return;
            case 20: {
                PlayerActivity activity = ((PlayerCallback) owner).activity;
                // The overlay is hidden and the JSON logged before any dialog work, so both happen
                // even if showing the dialog fails.
                activity.overlay.setVisibility(View.GONE);
                String json = (String) second;
                LorvalorSupport.appendDebugLog(activity, "stream_benchmark_json", json, null);
                AlertDialog dialog = (AlertDialog) first;
                try {
                    // Reuses the benchmark dialog while it is still showing; otherwise a new
                    // dialog with only an OK button shows the result.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.setMessage(json);
                    } else {
                        new AlertDialog.Builder(activity).setTitle("Benchmark streaming").setMessage(json)
                                .setPositiveButton("OK", null).show();
                    }
                } catch (Exception ignored) {
                    // The dialog may already be gone; nothing to show then.
                }
                return;
            }
            case 21: {
                Context context = (Context) first;
                ArrayList candidates = (ArrayList) owner;
                PlayerCallback pick = (PlayerCallback) second;
                Activity activity = pick.activity;
                try {
                    // runStreamBenchmark is called directly inside run(), so the thread running
                    // this task blocks for the whole benchmark; the result goes to the UI thread
                    // as kind 20, or an error as an ActivityState of kind 26.
                    String json = TvStreamingSupport.runStreamBenchmark(context, candidates, 0, false, 0);
                    activity.runOnUiThread(new UiTaskRunnable(pick, json, pick.dialog, 20));
                } catch (Exception error) {
                    activity.runOnUiThread(new ActivityState(pick, error, 26));
                }
                return;
            }
            default: {
                TraktLoginCallback callback = (TraktLoginCallback) first;
                DeviceCodeInfo code = (DeviceCodeInfo) second;
                TraktSyncManager manager = (TraktSyncManager) owner;
                Context context = manager.context;
                AtomicBoolean running = manager.busy;
                try {
                    // The configuration is read from preferences on each resume, and an
                    // unconfigured build goes straight to the error path below.
                    TraktConfig config = TraktConfig.fromPreferences(context);
                    if (!config.isConfigured()) {
                        throw new Exception("Questa build non e' configurata per Trakt.");
                    }
                    callback.onProgress("Controllo autorizzazione Trakt...");
                    Log.i("LorvalorTraktSync", "Riprendo device code Trakt in foreground: user_code=" + code.userCode);
                    // Polling reuses the DeviceCodeInfo passed in, whose user code was logged just
                    // above.
                    manager.pollDeviceAuth(new androidx.recyclerview.widget.c_2(config), code, callback, false);
                } catch (Exception error) {
                    // Every failure, including a missing configuration, is saved as a failed sync
                    // status and also reported to the callback, with the same message.
                    LorvalorSupport.saveSyncStatus(context, "failed", TraktSyncManager.errorMessage(error));
                    callback.onError(TraktSyncManager.errorMessage(error));
                } finally {
                    // busy is cleared in finally, so it is reset whether polling returns or
                    // throws.
                    running.set(false);
                }
                return;
            }
        }
    }
}
