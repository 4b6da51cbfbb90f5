/*
 * Packs an int kind and four untyped arguments into a Runnable, whose run() casts the arguments to
 * what that kind needs and then does one task. Kind 2 prepares a stream through CandidatePick and
 * falls back to the local stream server, while kind 3 registers a URI with that server; both post
 * the outcome or an error back to the UI thread. Kind 4 stops casting and unregisters served
 * streams. Kinds 5 to 15 forward to MainActivity helpers, kind 16 finishes Trakt sign-in on the
 * UI, and other kinds forward to PlayerActivity.
 */
package androidx.media3.exoplayer.source.preload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// Left out with kinds 0 and 1 below:
// import androidx.media3.common.MediaItem;
// import androidx.media3.exoplayer.source.MediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lorvalor.tv.UserEntry;
import net.lorvalor.tv.TraktAuthCallback;
import net.lorvalor.tv.CandidatePick;
import net.lorvalor.tv.MainActivity;
import net.lorvalor.tv.TraktAccount;
import net.lorvalor.tv.PlayerActivity;
import net.lorvalor.tv.InternalStreamHandle;
import net.lorvalor.tv.LabeledFlags;
import net.lorvalor.tv.DatabaseCandidateInfo;
import net.lorvalor.tv.LorvalorSupport;
import net.lorvalor.tv.CastTarget;
import net.lorvalor.tv.LocalStreamServer;
import net.lorvalor.tv.MediaEntry;
import net.lorvalor.tv.UpdateInfo;
import net.lorvalor.tv.TvStreamingSupport;
import net.lorvalor.tv.LicenseResult;
import net.lorvalor.tv.ProbeInfo;
import net.lorvalor.tv.EmbyTelegramSourceInfo;
import net.lorvalor.tv.MediaMetadata4;
import net.lorvalor.tv.CastHelper;

public final class b_2 implements Runnable {
    /**
     * Selects the branch in run() and is set once, from the constructor's last argument.
     */
    public final int b;
    /**
     * Holds the first constructor argument: the owner object (activity, callback or
     * PlayerActivity) for every kind except kind 4, which keeps its cast device here.
     */
    public final Object c;
    /**
     * Holds the second constructor argument: the activity for kind 4 and a kind-specific value
     * such as a URI string, entry or widget for the others.
     */
    public final Object f;
    /**
     * Holds the third argument, with the fourth in e; kind 4 reads its cast target from d and its
     * session URL from e.
     */
    public final Object d;
    public final Object e;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            // Kinds 0 and 1 are media3's own and are left out: BasePreloadManager.i and .j are the
            // private lambda$onError$7 and lambda$onError$5 of media3 1.9.1, which javac cannot
            // reach. No app code uses these kinds.
            // case 0:
            //     BasePreloadManager.i((BasePreloadManager) this.c, (MediaItem) this.f, (functions.Predicate) this.d, (PreloadException) this.e);
            //     break;
            // case 1:
            //     BasePreloadManager.j((BasePreloadManager) this.c, (MediaSource) this.f, (functions.Predicate) this.d, (PreloadException) this.e);
            //     break;
            case 2:
                Activity activity = (Activity) this.c;
                String mediaUriString = (String) this.f;
                String logicalKey = (String) this.d;
                ArrayList trackStreamInfos = (ArrayList) this.e;
                // Stays null until prepareStream returns, so the catch below stops a handle only
                // if one was actually created.
                InternalStreamHandle prepareHandle = null;
                try {
                    InternalStreamHandle previousHandle;
                    // Take over the pending session so it can be stopped before a new one is prepared.
                    synchronized (TvStreamingSupport.class) {
                        // The previous handle is read and cleared in one block locked on
                        // TvStreamingSupport.class, which is also the lock held when the new
                        // handle is stored.
                        previousHandle = TvStreamingSupport.pendingSession;
                        TvStreamingSupport.pendingSession = null;
                    }
                    if (previousHandle != null) {
                        try {
                            // A failure to stop the old stream is only logged, and preparing the
                            // new one still goes ahead.
                            CandidatePick.getInstance(activity).stopStream(previousHandle);
                        } catch (Exception e) {
                            Log.w("LorvalorCast", "stop previous external stream failed", e);
                        }
                    }
                    prepareHandle = CandidatePick.getInstance(activity).prepareStream(trackStreamInfos, mediaUriString, logicalKey);
                    synchronized (TvStreamingSupport.class) {
                        TvStreamingSupport.pendingSession = prepareHandle;
                    }
                    // ActivityState with kind 2 receives the prepared handle on the UI thread.
                    TvStreamingSupport.runOnUiThread(activity, new net.lorvalor.tv.ActivityState(activity, prepareHandle, 2));
                } catch (Exception e2) {
                    // Any exception from preparing, storing or posting lands here; a created
                    // handle is stopped, and errors from that stop are ignored.
                    if (prepareHandle != null) {
                        try {
                            CandidatePick.getInstance(activity).stopStream(prepareHandle);
                        } catch (Exception e3) {
                        }
                    }
                    Log.w("LorvalorCast", "external telegram optimized prepare failed", e2);
                    String message = e2.getMessage();
                    // A null exception message is recorded as an empty string, here and in every
                    // other debug log in this class.
                    LorvalorSupport.appendDebugLog(activity, "external_prepare_telegram_core_failed", message == null ? "" : message, e2);
                    // Fall back to the local stream server.
                    try {
                        // On the fallback path, the same track infos, URI string and key are
                        // registered with LocalStreamServer, and the resulting cast target is
                        // posted to the UI thread.
                        CastTarget castTarget = LocalStreamServer.getInstance(activity).registerTelegramStream(trackStreamInfos, mediaUriString, logicalKey);
                        TvStreamingSupport.runOnUiThread(activity, new net.lorvalor.tv.ActivityTaskDispatcher(activity, castTarget, 0));
                    } catch (Exception e4) {
                        Log.w("LorvalorCast", "external telegram fallback prepare failed", e4);
                        String message2 = e4.getMessage();
                        LorvalorSupport.appendDebugLog(activity, "external_prepare_telegram_failed", message2 == null ? "" : message2, e4);
                        // The user-facing error task, with kind 0, runs only when both the
                        // CandidatePick path and the fallback fail.
                        TvStreamingSupport.runOnUiThread(activity, new net.lorvalor.tv.PlayerErrorMessageTask(activity, e4, 0));
                    }
                }
                break;
            case 3:
                Activity activity2 = (Activity) this.c;
                String mediaUriString2 = (String) this.f;
                String logicalKey2 = (String) this.d;
                Uri mediaUri = (Uri) this.e;
                try {
                    // Kind 3 goes straight to the local server without CandidatePick, and its
                    // errors post PlayerErrorMessageTask with kind 3 rather than 0.
                    CastTarget castTarget2 = LocalStreamServer.getInstance(activity2).registerUriStream(mediaUri, mediaUriString2, logicalKey2);
                    TvStreamingSupport.runOnUiThread(activity2, new net.lorvalor.tv.ActivityTaskDispatcher(activity2, castTarget2, 1));
                } catch (Exception e5) {
                    Log.w("LorvalorCast", "external uri prepare failed", e5);
                    String message3 = e5.getMessage();
                    LorvalorSupport.appendDebugLog(activity2, "external_prepare_uri_failed", message3 == null ? "" : message3, e5);
                    TvStreamingSupport.runOnUiThread(activity2, new net.lorvalor.tv.PlayerErrorMessageTask(activity2, e5, 3));
                }
                break;
            case 4:
                // Kind 4 reads its fields in a different order from kinds 2 and 3: session URL
                // from e, activity from f, device from c and cast target from d.
                String sessionUrl = (String) this.e;
                Activity activity3 = (Activity) this.f;
                MediaMetadata4 device = (MediaMetadata4) this.c;
                // A null device skips the DLNA stop, and a failing stop is logged and recorded but
                // does not halt the cleanup.
                if (device != null) {
                    try {
                        LorvalorSupport.stopDlna(device);
                    } catch (Exception e6) {
                        Log.w("LorvalorCast", "stop cast failed", e6);
                        String message4 = e6.getMessage();
                        LorvalorSupport.appendDebugLog(activity3, "cast_stop_failed", message4 == null ? "" : message4, e6);
                    }
                }
                // Errors from stopping the cast session are swallowed, so unregistering still
                // runs.
                try {
                    CastHelper.stopCasting(activity3);
                } catch (Exception e7) {
                }
                CastTarget castTarget3 = (CastTarget) this.d;
                try {
                    // Both unregister calls share one try: if the first throws, the second is
                    // skipped, and both failures are ignored.
                    if (castTarget3 != null) {
                        LocalStreamServer.getInstance(activity3).unregister(castTarget3.id);
                    }
                    // The session URL is unregistered separately only when it is non-empty and
                    // differs from the target's id; with id "a" and sessionUrl "a" one unregister
                    // happens, while sessionUrl "b" gives two.
                    if (!TextUtils.isEmpty(sessionUrl) && (castTarget3 == null || !TextUtils.equals(sessionUrl, castTarget3.id))) {
                        LocalStreamServer.getInstance(activity3).unregister(sessionUrl);
                    }
                } catch (Exception e8) {
                }
                // The UI task is posted whatever happened in the steps above.
                TvStreamingSupport.runOnUiThread(activity3, new androidx.core.app.CastProgressTask(activity3, 2));
                break;
            case 5:
                // Kinds 5 to 15 each pass c, f, d and e, cast to that helper's parameter types,
                // straight to a static MainActivity method.
                MainActivity.applyMediaEntryRow((MainActivity) this.c, (MediaEntry) this.f, (LinearLayout) this.d, (MediaEntry) this.e);
                break;
            case 6:
                MainActivity.applyFlagsToButton((MainActivity) this.c, (Button) this.f, (LabeledFlags) this.d, (String) this.e);
                break;
            case 7:
                MainActivity.applyUpdateFile((MainActivity) this.c, (UpdateInfo) this.f, (File) this.d, (String) this.e);
                break;
            case 8:
                MainActivity.applyButtonInputState((MainActivity) this.c, (Button) this.f, (EditText) this.d, (TextView) this.e);
                break;
            case 9:
                MainActivity.applyProbeInfo((MainActivity) this.c, (MediaEntry) this.f, (ProbeInfo) this.d, (LinearLayout) this.e);
                break;
            case 10:
                MainActivity.applyLicenseResult((MainActivity) this.c, (LicenseResult) this.f, (Button) this.d, (CharSequence) this.e);
                break;
            case 11:
                MainActivity.applyUserEntryList((MainActivity) this.c, (String) this.f, (List) this.d, (UserEntry) this.e);
                break;
            case 12:
                MainActivity.applyMediaEntryLayouts((MainActivity) this.c, (MediaEntry) this.f, (LinearLayout) this.d, (LinearLayout) this.e);
                break;
            case 13:
                MainActivity.applyListInput((MainActivity) this.c, (ArrayList) this.f, (EditText) this.d, (TextView) this.e);
                break;
            case 14:
                MainActivity.applyServerIdentityFile((MainActivity) this.c, (DatabaseCandidateInfo) this.f, (File) this.d, (String) this.e);
                break;
            case 15:
                MainActivity.applyInputText((MainActivity) this.c, (EditText) this.f, (TextView) this.d, (String) this.e);
                break;
            case 16:
                TraktAuthCallback this_authenticate = (TraktAuthCallback) this.c;
                AlertDialog waiting = (AlertDialog) this.f;
                // The dialog is dismissed only if it is still showing, and the label update is
                // skipped when no TextView was given.
                if (waiting.isShowing()) {
                    waiting.dismiss();
                }
                TextView leftText = (TextView) this.d;
                if (leftText != null) {
                    leftText.setText("Trakt collegato: " + ((TraktAccount) this.e).getDisplayLabel());
                }
                MainActivity mainActivity = this_authenticate.activity;
                // Duration 1 equals Toast.LENGTH_LONG; after the toast, the settings surface is
                // shown on the activity held by the callback.
                Toast.makeText(mainActivity, "Trakt collegato.", 1).show();
                mainActivity.showSettingsSurface();
                break;
            // Any b outside 2 to 16 lands here.
            default:
                // Needs c to be a PlayerActivity, f an EmbyTelegramSourceInfo, d a Uri and e an
                // Intent; a non-null value of another type throws ClassCastException.
                PlayerActivity.delegateEmbyExternalResolve((PlayerActivity) this.c, (EmbyTelegramSourceInfo) this.f, (Uri) this.d, (Intent) this.e);
                break;
        }
    }

    /**
     * Arguments are stored into c, f, d and e in that order, so obj2 lands in f and obj3 in d, and
     * the casts in run() rely on this mapping.
     */
    public b_2(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.b = i;
        this.c = obj;
        this.f = obj2;
        this.d = obj3;
        this.e = obj4;
    }
}
