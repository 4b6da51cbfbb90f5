/*
 * Lays out a signed-in device's files by hand: the API pair in the settings, the session file
 * holding the account id and the catalogue database. It then launches MainActivity with a leanback
 * launcher intent and advances the main looper. Next it prints every visible non-empty text and
 * draws the decor view into a PNG. Unlike SampleAccount.install, it neither restarts TDLib nor
 * waits for readiness. It runs a fixed 3 s of virtual time, so the output shows whatever state the
 * app reached by then.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches MainActivity as the TV launcher would on a device where the
 * sample account (stubs/account) signed in and imported its catalogue before, lets it connect,
 * then prints the texts on screen and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit()
                .putString("telegram_api_id", "12345")
                .putString("telegram_api_hash", "0123456789abcdef0123456789abcdef").commit();
        File session = new File(context.getFilesDir(), "tdlib/db/stand-in-session");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), "700000001".getBytes(StandardCharsets.UTF_8));
        File catalogue = context.getDatabasePath("lorvalor_media.db");
        catalogue.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if a catalogue already exists at that path,
        // so this expects an empty database directory.
        Files.copy(new File("stubs/account/catalog/lorvalor_media_index.db").toPath(), catalogue.toPath());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("net.lorvalor.tv", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // 30 steps of 100 ms give 3 s of virtual time. The 20 ms real sleep between steps leaves
        // background threads time to post their results to the looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which comes from the activity being
        // made visible. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from the "screenshot" system property, with target/screenshot.png
        // when it is unset.
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }

    /**
     * Walks the tree depth-first and returns at any view that is not VISIBLE. So no text inside a
     * hidden or gone container is printed, whatever its own visibility.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
