/*
 * Runs one licence check of the main activity against a local licence server whose base URL is
 * written into the settings. It then checks what the server was asked and what the user sees. The
 * button is disabled while the check runs and must afterwards be enabled again with its original
 * label. The not-registered message must appear in a dialog, and no licence id may be stored.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import standin.LicenseServerStandIn;

/**
 * The licence check: the licence service (its stand-in on 127.0.0.1, which knows no licence) is
 * asked about the phone number of the Telegram account, and the app shows the not-registered text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", instrumentedPackages = "net.lorvalor.tv.AppSession")
public class LicenseCheckTest {

    @Test
    public void theLicenceCheckShowsNotRegistered() throws Exception {
        LicenseServerStandIn server = new LicenseServerStandIn().start(0);
        try {
            MainActivity activity = SampleAccount.start();
            // commit writes the setting at once, so the base URL is in place before checkLicense
            // runs.
            activity.getSharedPreferences("lorvalor_tv_settings", 0).edit().putString("license_api_base_url", server.baseUrl()).commit();
            Button button = new Button(activity);
            button.setText("Controlla licenza");
            MainActivity.checkLicense(activity, button);
            assertFalse(button.isEnabled());
            SampleAccount.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

            // Exactly one lookup must have reached the server.
            assertEquals(Collections.singletonList("15550100001"), server.lookups());
            assertEquals(LicenseResult.notRegistered(null, null).message,
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(button.isEnabled());
            assertEquals("Controlla licenza", button.getText().toString());
            assertEquals("", activity.getSharedPreferences("lorvalor_tv_settings", 0).getString("tv_license_id", ""));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
