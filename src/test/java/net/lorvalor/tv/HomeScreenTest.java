/*
 * Starts the main activity on a landscape television configuration with the sample catalogue
 * installed, then checks the home screen it builds. It checks the title heading, the card rows and
 * their entries, and the jump to favourites and back. It also moves D-pad focus between rows and
 * along one until the centre key launches the player. Key presses go through the activity as down
 * and up pairs, and the main looper is drained after each, so focus and queued work settle before
 * the next check.
 */
package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home rows read from the sample catalogue, and the D-pad on them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HomeScreenTest {

    @Before
    public void installSampleCatalogue() throws Exception {
        // Runs before each test, so every freshly built activity starts from the same catalogue.
        SampleAccount.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsHomeRowsFromTheSampleCatalogue() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The landscape television qualifiers must not select the phone layout.
        assertFalse(activity.phoneSurface);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.homeColumn.getChildAt(0)).getText().toString());
        await(() -> activity.cardRows.size() >= 2);
        ArrayList<String> titles = SampleAccount.homeTitles(activity);
        assertTrue(titles.toString(), titles.contains("Sample Film One"));
        assertTrue(titles.toString(), titles.contains("Sample Series"));
        // The libraries row.
        assertTrue(titles.toString(), titles.contains("Serie TV"));
        // The favourites, then back to the home.
        new MainActivityTaskDispatcher(activity, 10).run();
        assertEquals(MainActivity.SURFACE_FAVORITES, activity.currentSurface);
        // Back from favourites must return to the home surface.
        activity.onBackPressed();
        assertEquals(MainActivity.SURFACE_HOME, activity.currentSurface);
    }

    @Test
    public void dpadMovesBetweenRowsAndACardOpensItsEntry() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits until at least two rows exist and the focus has landed on a card whose tag is an
        // entry.
        await(() -> activity.cardRows.size() >= 2 && focused(activity) != null
                && focused(activity).getTag() instanceof MediaEntry);
        View first = focused(activity);
        assertEquals(0, activity.focusedRow);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        View below = focused(activity);
        assertNotSame(first, below);
        assertEquals(1, activity.focusedRow);
        // The new focus must be a child of the second row, not merely a different view.
        assertTrue(activity.cardRows.get(1).indexOfChild(below) >= 0);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, activity.focusedRow);

        // Right along the first row to "Sample Film One", then OK.
        for (int i = 0; i < 10 && !"Sample Film One".equals(((MediaEntry) focused(activity).getTag()).title); i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // The loop is capped at ten presses, so a title that never takes focus ends at the title
        // assertion instead of looping forever.
        MediaEntry film = (MediaEntry) focused(activity).getTag();
        assertEquals("Sample Film One", film.title);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // A one-slot array lets the lambda store the intent it finds, since a lambda can only
        // capture an effectively final variable.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals("net.lorvalor.tv.PlayerActivity", started[0].getComponent().getClassName());
        // The player intent must carry the entry's row id and a non-empty list of part messages.
        assertEquals(film.rowId, started[0].getLongExtra("media_id", 0L));
        assertTrue(started[0].getStringArrayListExtra("part_messages").size() > 0);
    }

    private static View focused(MainActivity activity) {
        // Asks the window for the view holding focus, which is null until something is focused.
        return activity.getWindow().getDecorView().findFocus();
    }

    private static void press(MainActivity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        // Draining the main looper runs work queued by the key handling before the caller reads
        // focus or state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
