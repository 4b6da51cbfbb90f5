package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app update: the updates channel's post newer than the app (1.1.0, version code 110, over the
 * manifest's 100) is offered, and offered again when the user asks after "Piu' tardi", its APK
 * downloaded through TDLib and handed to the installer; when the app is already 110 the older posts
 * are not offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "net.lorvalor.tv.AppSession")
public class AppUpdateTest {

    @Test
    public void aNewerUpdateIsDownloadedAndOfferedAnOlderOneIsNot() throws Exception {
        MainActivity activity = SampleAccount.start();
        activity.checkApkUpdate(false);
        SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // "Piu' tardi" on the automatic offer; Settings' "Cerca aggiornamenti dell'app" offers it again.
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.showSettingsSurface();
        SettingsTest.button(activity.rowsColumn, "Cerca aggiornamenti dell'app").performClick();
        SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != later);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("version_code 110 (1.1.0)"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleAccount.await(() -> activity.downloadedUpdateFile != null);
        assertEquals("lorvalor-tv-1.1.0.apk", activity.downloadedUpdateFile.getName());
        MainActivity.checkSha256(activity.downloadedUpdateFile, activity.downloadedUpdate.sha256);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleAccount.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://net.lorvalor.tv.fileprovider/apk_updates/lorvalor-tv-1.1.0.apk", install.getData().toString());
        assertNotNull(activity.getContentResolver().openInputStream(install.getData()));

        // The app at 110: the posts of 1.1.0 and 0.9.0 are not newer, nothing is offered.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 110;
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        activity.checkApkUpdate(true);
        SampleAccount.await(() -> activity.updateStatusText.getText().toString().equals("L'app e' aggiornata."));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
