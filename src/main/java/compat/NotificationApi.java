package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.lorvalor.tv.MusicPlaybackService;

/**
 * Android O+ notification calls of MusicPlaybackService, one platform call each. The channel is
 * the music playback channel, id "lorvalor_music_playback_v2" (MusicPlaybackService's
 * NOTIFICATION_CHANNEL_ID).
 */
public final class NotificationApi {
    private static final String CHANNEL_ID = "lorvalor_music_playback_v2";

    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel createDefaultChannel() {
        return new NotificationChannel(CHANNEL_ID, "Lorvalor Music", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Transport notifications update often; the channel never plays a sound for them.
     */
    public static void applyChannelDefaults(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void setChannelVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder createBuilder(MusicPlaybackService service) {
        return new Notification.Builder(service, CHANNEL_ID);
    }

    /**
     * Called on every version by buildNotification; the colorized media style exists from O.
     */
    public static Notification.Builder configureBuilder(Notification.Builder builder) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? builder.setColorized(true) : builder;
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
