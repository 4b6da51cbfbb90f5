/*
 * Drives MainActivity's settings surface through its widgets and checks what lands in the
 * "lorvalor_tv_settings" preferences. Fields are found by tag in settingsWidgets, and buttons by
 * their exact text under rowsColumn. The first test saves a full form and reads the values back
 * through RawMtprotoFlags and TvStreamingSupport. It then submits two refused forms and checks
 * that the stored values stay as they were. The second test uses each section's own save: the
 * seek-step stepper, the player section, the Android TV home section and the quick settings
 * dialog.
 */
package net.lorvalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings surface: a changed setting is saved and read back by the code that uses it; a bad value is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SettingsTest {

    @Test
    public void aChangedSettingIsSavedAndABadValueRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // field() and widget() look keys up in settingsWidgets, so the surface is shown before any
        // lookup.
        activity.showSettingsSurface();
        field(activity, "next_episode_countdown_seconds").setText("7");
        field(activity, "raw_mtproto_max_inflight").setText("3");
        field(activity, "telegram_api_id").setText("12345");
        // One click saves all three edited fields together, and the status line must equal the
        // saved message exactly.
        activity.settingsSaveButton.performClick();
        assertEquals("Impostazioni salvate.", activity.settingsStatusText.getText().toString());
        // Read back as PlayerActivity, the streaming code and AppSession read them.
        assertEquals(7, activity.getSharedPreferences("lorvalor_tv_settings", 0).getInt("next_episode_countdown_seconds", 10));
        // The value is read through RawMtprotoFlags.load rather than from the field, so 3 can only
        // come from what the save wrote.
        assertEquals(3, RawMtprotoFlags.load(activity).maxInflight);
        assertEquals(12345, TvStreamingSupport.getTelegramApiId(activity));

        // The countdown becomes 0 and max inflight becomes 4. The status must end with the
        // invalid-value text, so at least one of them is refused.
        field(activity, "next_episode_countdown_seconds").setText("0");
        field(activity, "raw_mtproto_max_inflight").setText("4");
        activity.settingsSaveButton.performClick();
        assertTrue(activity.settingsStatusText.getText().toString().endsWith("valore non valido."));
        // The countdown goes back to 7 and the API ID gets "abc", while max inflight still holds
        // 4. The status must then be exactly the API ID message.
        field(activity, "next_episode_countdown_seconds").setText("7");
        field(activity, "telegram_api_id").setText("abc");
        activity.settingsSaveButton.performClick();
        assertEquals("API ID non valido: deve essere un numero positivo.", activity.settingsStatusText.getText().toString());
        // Nothing of a refused form is written.
        assertEquals(3, RawMtprotoFlags.load(activity).maxInflight);
        // After both refused saves, max inflight is still 3 and the API ID is still 12345. So a
        // refused form writes none of its fields, not even its valid ones.
        assertEquals(12345, TvStreamingSupport.getTelegramApiId(activity));
    }

    @Test
    public void theSectionsSaveTheirOwnSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("lorvalor_tv_settings", 0);
        // Runs the main-looper work the activity's start posted before the settings surface is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        activity.showSettingsSurface();
        // The buttons are taken at once: a surface the start still posts may take the screen meanwhile.
        Button plus = button(activity.rowsColumn, "+");
        Button savePlayer = button(activity.rowsColumn, "Salva il player");
        Button publish = button(activity.rowsColumn, "Salva e pubblica");
        Button quick = button(activity.rowsColumn, "Impostazioni rapide");
        // The seek step's stepper saves at once; a step out of its range is refused on the field.
        field(activity, "player_seek_step_seconds").setText("119");
        plus.performClick();
        assertEquals(120, prefs.getInt("player_seek_step_seconds", 15));
        plus.performClick();
        // Idles the looper so that whatever the refused click queued has run before the field and
        // its error are read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("120", field(activity, "player_seek_step_seconds").getText().toString());
        assertTrue(field(activity, "player_seek_step_seconds").getError().toString().contains("120"));
        // The player's section: the background audio goes through ToggleTask.
        ((CheckBox) widget(activity, "player_background_audio")).setChecked(false);
        savePlayer.performClick();
        // Idles the looper so the work the player save queues has run before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("player_background_audio", true));
        // The Android TV home's section.
        field(activity, "tv_home_max_cards").setText("12");
        publish.performClick();
        // The read's default is 8, so 12 can only come from the publish save.
        assertEquals(12, prefs.getInt("tv_home_max_cards", 8));
        // The quick settings dialog saves too, and the form shows what it saved.
        quick.performClick();
        // The latest alert dialog is the one the quick settings button just opened. Its fields are
        // found by tag under android.R.id.custom.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.custom).findViewWithTag("next_episode_countdown_seconds")).setText("9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, prefs.getInt("next_episode_countdown_seconds", 10));
        // After the positive button and an idle, both the preference and the main form's field
        // show 9, so the dialog's save also refreshes the form.
        assertEquals("9", field(activity, "next_episode_countdown_seconds").getText().toString());
    }

    /**
     * Depth-first search for a Button whose text equals the given text exactly. It returns the
     * first match in child order, or null, so a missing button only fails later, when it is
     * clicked.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first settings widget tagged with the key, of any type, such as the CheckBox. It
     * throws an AssertionError naming the key when there is none.
     */
    static View widget(MainActivity activity, String key) {
        for (View view : activity.settingsWidgets) {
            if (key.equals(view.getTag())) return view;
        }
        throw new AssertionError("no widget " + key);
    }

    /**
     * Same lookup as widget(), but it casts to EditText, so a key carried by another widget type
     * fails with a ClassCastException.
     */
    static EditText field(MainActivity activity, String key) {
        for (View view : activity.settingsWidgets) {
            if (key.equals(view.getTag())) return (EditText) view;
        }
        throw new AssertionError("no field " + key);
    }
}
