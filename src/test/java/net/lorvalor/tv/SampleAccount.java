package net.lorvalor.tv;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test helper for the backup and update tests: the app started and signed in to the sample Telegram account. */
final class SampleAccount {
    static final long SAVED_MESSAGES = 700000001L;
    static final long CATALOGUE_CHANNEL = -1001000000001L;

    /**
     * Sets the Telegram API pair, puts the sample catalogue in place with the TDLib stand-in's
     * session of stubs/account (MusicSample.installCatalogue), starts MainActivity and waits until
     * Telegram is ready; a client left by an earlier test is restarted with these settings.
     */
    static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("telegram_api_id", "12345")
                .putString("telegram_api_hash", "0123456789abcdef0123456789abcdef")
                .commit();
        MusicSample.installCatalogue(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSession.INSTANCE.ensureStarted(activity);
        for (int i = 0; i < 100 && !AppSession.INSTANCE.isReady(); i++) Thread.sleep(50);
        if (!AppSession.INSTANCE.isReady()) AppSession.INSTANCE.closeClient(activity);
        for (int i = 0; i < 400 && !AppSession.INSTANCE.isReady(); i++) Thread.sleep(50);
        assertTrue(AppSession.INSTANCE.statusText(), AppSession.INSTANCE.isReady());
        return activity;
    }

    /** Runs the main looper while background work goes on, until the condition holds (at most 30 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
