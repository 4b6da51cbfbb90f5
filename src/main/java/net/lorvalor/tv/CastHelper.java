/*
 * Starts Google Cast playback of one media target from an activity, and can stop it again. connect
 * stores the target and an optional callback in static fields and registers a fresh session
 * listener. It then either loads the media at once on an already connected session, or attaches a
 * hidden route button and posts a UiTaskRunnable on it. loadMedia reads the stored target back, so
 * connect must run first. stopCasting works on its own and swallows its errors.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.mediarouter.app.MediaRouteButton;

import app.bridge.MultiTypeCallback;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastHelper {
    /**
     * Latest target passed to connect. loadMedia does nothing while it is null.
     */
    public static CastTarget castInfo;
    /**
     * Run on the UI thread after each load request is issued. May be null.
     */
    public static Runnable onLoaded;
    public static MultiTypeCallback sessionListener;
    public static MediaRouteButton castButton;

    // Keeps a nearly invisible 2x2 route button attached to the window so the cast dialog can be triggered.
    public static MediaRouteButton ensureCastButton(Activity activity) {
        // An existing button is reused only while it is still attached; a detached one is
        // replaced.
        if (castButton != null && castButton.getParent() != null) return castButton;
        castButton = new MediaRouteButton(activity);
        castButton.setAlpha(0.01f);
        castButton.setFocusable(false);
        castButton.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(2, 2, Gravity.TOP | Gravity.START);
        try {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(castButton, lp);
        } catch (Throwable ignored) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            if (content != null) content.addView(castButton, lp);
        }
        return castButton;
    }

    public static void loadMedia(Activity activity, CastSession session) {
        CastTarget target = castInfo;
        // Returns without logging when the activity is finishing or there is no session or target.
        if (activity.isFinishing() || session == null || target == null) return;
        try {
            String url = target.url;
            String title = target.title;
            String mime = target.mimeType;
            RemoteMediaClient remote = session.getRemoteMediaClient();
            // A missing client is turned into an exception so it goes through the same logging
            // path as other failures.
            if (remote == null) throw new IllegalStateException("RemoteMediaClient non disponibile");
            // A MIME type starting with "audio/" is tagged as a music track. Anything else, null
            // included, is tagged as a movie. An empty MIME is sent as video/mp4, and an empty
            // title as "Lorvalor".
            MediaMetadata metadata = new MediaMetadata(mime != null && mime.startsWith("audio/") ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, TextUtils.isEmpty(title) ? "Lorvalor" : title);
            MediaInfo info = new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(TextUtils.isEmpty(mime) ? "video/mp4" : mime)
                    .setMetadata(metadata)
                    .build();
            MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(Boolean.TRUE)
                    .build();
            // load only issues the request. The callback and the start log entry follow without
            // waiting for the receiver's answer.
            remote.load(request);
            Runnable callback = onLoaded;
            if (callback != null) activity.runOnUiThread(callback);
            String deviceName = session.getCastDevice() == null ? "" : session.getCastDevice().getFriendlyName();
            LorvalorSupport.appendDebugLog(activity, "google_cast_load_started", "device=" + (deviceName == null ? "" : deviceName) + " url=" + url + " mime=" + mime + " length=" + target.length + " title=" + title, null);
        } catch (Throwable t) {
            LorvalorSupport.appendDebugLog(activity, "google_cast_load_failed", t.getMessage() == null ? "" : t.getMessage(), t);
            Log.w("LorvalorGoogleCast", "load failed", t);
        }
    }

    public static void connect(Activity activity, CastTarget target, Runnable callback) {
        if (activity.isFinishing()) return;
        try {
            CastContext context = CastContext.getSharedInstance(activity.getApplicationContext());
            SessionManager manager = context.getSessionManager();
            castInfo = target;
            onLoaded = callback;
            // Removing the old listener before adding the new one keeps repeated connect calls
            // from stacking listeners.
            if (sessionListener != null) manager.removeSessionManagerListener(sessionListener, CastSession.class);
            sessionListener = new MultiTypeCallback(18, activity);
            manager.addSessionManagerListener(sessionListener, CastSession.class);
            CastSession current = manager.getCurrentCastSession();
            // An already connected session gets the media immediately, skipping the route button.
            if (current != null && current.isConnected()) {
                loadMedia(activity, current);
                return;
            }
            MediaRouteButton button = ensureCastButton(activity);
            CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), button);
            button.post(new UiTaskRunnable(button, activity, target, 1));
        } catch (Throwable t) {
            LorvalorSupport.appendDebugLog(activity, "google_cast_unavailable", t.getMessage() == null ? "" : t.getMessage(), t);
            throw new IllegalStateException("Google Cast non disponibile su questo dispositivo: " + (t.getMessage() == null ? "" : t.getMessage()), t);
        }
    }

    public static void stopCasting(Context context) {
        try {
            CastContext castContext = CastContext.getSharedInstance(context.getApplicationContext());
            CastSession session = castContext.getSessionManager().getCurrentCastSession();
            if (session != null && session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().stop();
            }
            // Ends the session whether or not media was playing. Passing true also stops casting
            // on the receiver.
            castContext.getSessionManager().endCurrentSession(true);
        } catch (Throwable t) {
            // Errors, such as Cast being unavailable, are swallowed, so the call simply has no
            // effect.
            t.getMessage();
        }
    }
}
