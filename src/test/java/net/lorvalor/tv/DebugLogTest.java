/*
 * Drives the debug log through the main activity and reads it back from the message of the latest
 * alert dialog, which showLogs opens. Events are either appended by the support helper or written
 * by the app's handler for uncaught exceptions. Each check reopens the log first, because shownLog
 * only sees the newest dialog.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The debug log: it shows a logged event, is cleared, and receives the crashes of background threads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DebugLogTest {

    @Test
    public void theLogShowsALoggedEventAndIsCleared() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LorvalorSupport.appendDebugLog(activity, "sample_event", "detail=1", null);
        MainActivity.showLogs(activity);
        assertTrue(shownLog().contains("sample_event"));
        MainActivity.clearLogs(activity);
        // showLogs is called again after clearing because the dialog already shown still holds the
        // old text; the new one must lack the event and carry the cleared marker.
        MainActivity.showLogs(activity);
        assertFalse(shownLog().contains("sample_event"));
        assertTrue(shownLog().contains("debug_log_cleared"));
    }

    @Test
    public void theDiagnosticsCopyThePathOfTheLog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showSettingsSurface();
        SettingsTest.button(activity.rowsColumn, "Copia il percorso del log").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied path must be the absolute path of the same file the support helper writes,
        // read back as the first item of the primary clip.
        assertEquals(LorvalorSupport.getDebugLogFile(activity).getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUncaughtExceptionInABackgroundThreadLandsInTheLog() throws Exception {
        // The handler is installed once per process; drop the one an earlier test's app installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("sample failure");
        }, "sample-worker");
        worker.start();
        // join returns only after the worker has died, and Java runs a thread's uncaught-exception
        // handler on that thread before it ends, so the crash entry is written before the log is
        // shown.
        worker.join();
        MainActivity.showLogs(activity);
        assertTrue(shownLog().contains("uncaught_crash"));
        assertTrue(shownLog().contains("thread=sample-worker"));
        assertTrue(shownLog().contains("sample failure"));
    }

    static String shownLog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
