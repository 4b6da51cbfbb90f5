package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings surface: a changed setting is saved and read back by the code that uses it; a bad value is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SettingsTest {

    @Test
    public void aChangedSettingIsSavedAndABadValueRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showSettingsSurface();
        field(activity, "next_episode_countdown_seconds").setText("7");
        field(activity, "raw_mtproto_max_inflight").setText("3");
        field(activity, "telegram_api_id").setText("12345");
        activity.settingsSaveButton.performClick();
        assertEquals("Impostazioni salvate.", activity.settingsStatusText.getText().toString());
        // Read back as PlayerActivity, the streaming code and AppSession read them.
        assertEquals(7, activity.getSharedPreferences("lorvalor_tv_settings", 0).getInt("next_episode_countdown_seconds", 10));
        assertEquals(3, RawMtprotoFlags.load(activity).maxInflight);
        assertEquals(12345, TvStreamingSupport.getTelegramApiId(activity));

        field(activity, "next_episode_countdown_seconds").setText("0");
        field(activity, "raw_mtproto_max_inflight").setText("4");
        activity.settingsSaveButton.performClick();
        assertTrue(activity.settingsStatusText.getText().toString().endsWith("valore non valido."));
        field(activity, "next_episode_countdown_seconds").setText("7");
        field(activity, "telegram_api_id").setText("abc");
        activity.settingsSaveButton.performClick();
        assertEquals("API ID non valido: deve essere un numero positivo.", activity.settingsStatusText.getText().toString());
        // Nothing of a refused form is written.
        assertEquals(3, RawMtprotoFlags.load(activity).maxInflight);
        assertEquals(12345, TvStreamingSupport.getTelegramApiId(activity));
    }

    static EditText field(MainActivity activity, String key) {
        for (View view : activity.settingsWidgets) {
            if (key.equals(view.getTag())) return (EditText) view;
        }
        throw new AssertionError("no field " + key);
    }
}
