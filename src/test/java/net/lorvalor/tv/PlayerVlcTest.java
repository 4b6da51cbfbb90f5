package net.lorvalor.tv;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The player's compatibility mode runs on the real libVLC: org.videolan.libvlc is instrumented, so
 * its native library loads are intercepted and LibVLC, MediaPlayer and VLCVideoLayout construct
 * (native decoding itself does not run here: the library's .so files are for Android devices).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", instrumentedPackages = {"net.lorvalor.tv", "org.videolan.libvlc"},
        shadows = SurfaceViewWithSurface.class)
public class PlayerVlcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void compatibilityButtonSwitchesToLibVlc() throws Exception {
        SampleAccount.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SampleAccount.signIn(main);
        MainActivity.launchStream(main, -1L, new LibraryRepository(app).getItem(SampleAccount.EPISODE_1), 0, null);
        Intent intent = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        try {
            PlayerActivity activity = player.get();
            SampleAccount.await(() -> activity.playerView.getPlayer() != null);
            activity.playerView.findViewById(R.id.exo_compat_button).performClick();
            SampleAccount.await(() -> activity.overlay.getText().toString().contains("compatibilita' attiva"));
            assertTrue(activity.compatibilityModeActive);
        } finally {
            player.pause().stop().destroy();
        }
    }
}
