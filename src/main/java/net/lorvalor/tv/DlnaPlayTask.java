/*
 * Two-step task that starts playback on a network renderer. Mode 0 runs on a background thread: it
 * sends the stream, records device and stream in static TvStreamingSupport fields, saves the
 * device location in preferences, logs, then posts a mode 1 copy to the UI thread. Mode 1 runs the
 * optional onDone, stores the session with MusicPlaybackService and shows a toast.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class DlnaPlayTask implements Runnable {
		public final int mode;
		public final Runnable onDone;
		public final Activity activity;
		public final MediaMetadata4 device;
		public final CastTarget session;

	    /**
	     * Constructor for the UI-thread step, mode 1. Only its parameter order differs from the
	     * mode 0 constructor, so swapping arguments picks the other step.
	     */
	    public DlnaPlayTask(Runnable onDone, Activity activity, MediaMetadata4 device, CastTarget session) {
			this.mode = 1;
			this.onDone = onDone;
			this.activity = activity;
			this.device = device;
			this.session = session;
		}

	    public DlnaPlayTask(MediaMetadata4 device, CastTarget session, Activity activity, Runnable onDone) {
			this.mode = 0;
			this.device = device;
			this.session = session;
			this.activity = activity;
			this.onDone = onDone;
		}

		@Override
		public final void run() {
			switch (this.mode) {
			case 0: {
				// background step: start playback on the renderer, then report back on the UI thread
				String url = session.url;
				String mimeType = session.mimeType;
				try {
					LorvalorSupport.playOnDlna(device, url, session.title, mimeType);
					// The shared state and the saved location are written only after playOnDlna
					// returns without throwing, so a failed attempt leaves the previous cast
					// recorded.
					TvStreamingSupport.dlnaDevice = device;
					TvStreamingSupport.pendingStream = session;
					activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putString("last_cast_device_location", device.location).apply();
					LorvalorSupport.appendDebugLog(activity, "cast_dlna_started", "device=" + device.title + " url=" + url + " mime=" + mimeType, null);
					TvStreamingSupport.runOnUiThread(activity, new DlnaPlayTask(onDone, activity, device, session));
				}
				catch (Exception exception) {
					Log.w("LorvalorCast", "DLNA play failed", (Throwable)exception);
					String message = exception.getMessage();
					if (message == null) {
						message = "";
					}
					String detail = "device=" + device.title + " url=" + url + " error=" + message;
					LorvalorSupport.appendDebugLog(activity, "cast_dlna_failed", detail, exception);
					// On failure the message, or "" when it is null, is logged, and
					// PlayerErrorMessageTask mode 2 reports it on the UI thread; onDone is not
					// run.
					TvStreamingSupport.runOnUiThread(activity, new PlayerErrorMessageTask(activity, exception, 2));
				}
				return;
			}
			default: {
				if (onDone != null) {
					onDone.run();
				}
				MusicPlaybackService.rememberDlnaSession(activity, device, session, true);
				TvStreamingSupport.showToast(activity, "Trasmissione avviata su " + device.title + ".");
				return;
			}
			}
		}
}
