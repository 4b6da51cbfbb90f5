/*
 * Static one-line wrappers around platform calls: receiver registration with export flags, a job
 * storage constraint, an audio focus request builder, foreground-service pending intents and
 * notification channels. Each method forwards its arguments and returns the platform result, so no
 * state is shared between calls.
 */
package androidx.media3.common.audio;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public abstract class d_2 {
    // Flag 4 registers the receiver as not exported.
    public static Intent i(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, 4);
    }

    public static void x(JobInfo.Builder builder) {
        // The job will wait until device storage is not low.
        builder.setRequiresStorageNotLow(true);
    }

    // Flag 2 registers the receiver as exported.
    public static void y(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 2);
    }

    /**
     * focusGain goes straight to the builder; all other request settings are left to the caller.
     */
    public static AudioFocusRequest.Builder j(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void u(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * The request code is always 0 here, and the caller's flags pass through unchanged.
     */
    public static PendingIntent g(Context context, Intent intent, int flags) {
        return PendingIntent.getForegroundService(context, 0, intent, flags);
    }

    // 67108864 is PendingIntent.FLAG_IMMUTABLE.
    public static PendingIntent f(Service service, int requestCode, Intent intent) {
        return PendingIntent.getForegroundService(service, requestCode, intent, 67108864);
    }

    /**
     * Argument order differs from the constructor: importance comes first here, then id and name.
     */
    public static NotificationChannel b(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    // Importance 2 is a low-importance channel.
    public static NotificationChannel d(String name) {
        // The channel id is fixed; only the user-visible name varies between calls.
        return new NotificationChannel("cast_remote_display_local_service", name, 2);
    }

    public static NotificationChannel D(String name) {
        return new NotificationChannel("cast_media_notification", name, 2);
    }

    public static void A(CastRemoteDisplayLocalService service, BroadcastReceiver receiver, IntentFilter filter) {
        // Uses the same not-exported flag as i, but registers on a Cast service and discards the
        // returned intent.
        service.registerReceiver(receiver, filter, 4);
    }

    public static NotificationChannel e(String id, String name) {
        return new NotificationChannel(id, name, 2);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static void t() {
    }
}
