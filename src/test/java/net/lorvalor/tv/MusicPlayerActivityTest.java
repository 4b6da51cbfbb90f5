/*
 * Starts MusicPlaybackService on the first sample album track and follows its foreground
 * notification's content intent into MusicPlayerActivity. It then checks that the screen shows the
 * stored title, the track's subtitle and the pause symbol. The screen reaches the session by
 * binding to the service, so the test hands Robolectric the service's own binder before it builds
 * the activity. findText, a depth-first search for a TextView with exactly matching text, is also
 * used by MainActivityMusicTest.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/** The now-playing screen, opened from the playback notification, shows the playing track. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsNowPlaying() throws Exception {
        SampleAccount.install(app);
        ArrayList<MediaEntry> tracks = new LibraryRepository(app).getAlbumTracks(SampleAccount.ALBUM_ITEM_ID);
        ServiceController<MusicPlaybackService> service = Robolectric.buildService(MusicPlaybackService.class,
                MusicPlaybackService.playIntent(app, tracks.get(0), "")).create().startCommand(0, 1);
        try {
            SampleAccount.await(() -> service.get().player.getPlaybackState() == Player.STATE_READY);
            // The title the service stored is the exact string the screen must display.
            String title = app.getSharedPreferences("lorvalor_tv_settings", 0).getString("music_now_title", "");
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            // The notification's PendingIntent is unwrapped to its saved Intent, which then
            // launches the activity.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());

            // The screen's MediaController binds to the running service's session.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
                    service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
            MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup().get();
            View root = activity.getWindow().getDecorView();
            // Waiting for the pause symbol gives the controller time to connect and report the
            // playing state before the other checks.
            SampleAccount.await(() -> findText(root, "Ⅱ") != null);
            assertNotNull("title shown", findText(root, title));
            assertNotNull("artist shown", findText(root, tracks.get(0).subtitle));
            assertNotNull("pause button while playing", findText(root, "Ⅱ"));
            // Exactly one connection shows that the screen bound to the service once.
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        } finally {
            service.destroy();
        }
    }

    /**
     * Searches depth-first with children in index order. It returns the first TextView whose whole
     * text, as a string, equals text, or null.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
