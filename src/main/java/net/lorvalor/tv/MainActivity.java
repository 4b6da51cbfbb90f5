package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.drinkless.tdlib.TdApi;

/**
 * The app's start: the main screen, built in code, and the entry point of the launch intents.
 */
public class MainActivity extends Activity {

    public final Handler main = new Handler(Looper.getMainLooper());
    public int currentSurface;
    public boolean phoneSurface;
    public View appRoot;
    LinearLayout homeColumn;
    TextView statusLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneSurface = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
        buildAppRoot(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    static void buildAppRoot(MainActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(16, 20, 28));
        LinearLayout column = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(24);
        column.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        column.addView(title);
        TextView status = new TextView(activity);
        status.setTextColor(Color.rgb(190, 200, 215));
        status.setGravity(Gravity.START);
        column.addView(status);
        root.addView(column);
        activity.homeColumn = column;
        activity.statusLine = status;
        activity.appRoot = root;
        activity.setContentView(root);
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---- backup ----
    static final String SETTINGS_PREFS = "lorvalor_tv_settings";

    /**
     * Flags the user-state backup as needing a run; the next backup when due (MainActivityTicker)
     * reads the flag. Repositories call it with a plain Context after each user-state change.
     */
    static void markUserStateBackupDirty(Context context, String reason) {
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("user_state_backup_dirty", true)
                .putString("user_state_backup_dirty_reason", reason)
                .putLong("user_state_backup_dirty_ms", System.currentTimeMillis())
                .apply();
    }

    // ---- settings, debug log, diagnostics ----
    /** The widgets of the settings form; the tag of each is the preference key it shows. */
    final ArrayList<View> settingsWidgets = new ArrayList<>();
    Button settingsSaveButton;
    TextView settingsStatusText;
    TextView diagnosticsText;

    /** The panel kind of the settings form laid over a surface (MainLayoutClickDispatcher 7). */
    static final int PANEL_SETTINGS = 3;

    /**
     * The settings surface: the settings form, the Trakt section and the diagnostics.
     */
    public void showSettingsSurface() {
        beginSurface(this, SURFACE_SETTINGS);
        buildSettingsForm(this, rowsColumn);
        buildTraktSection(this, rowsColumn);
        buildDiagnosticsSection(this, rowsColumn);
    }

    static SharedPreferences settingsPrefs(Context context) {
        return context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
    }

    /**
     * The form of the preferences the app reads: player and next episode, Android TV home,
     * images and cache, streaming flags (their own file), updates and the Telegram API pair. One
     * button saves it all through SettingsSaveListener2.
     */
    static void buildSettingsForm(MainActivity activity, LinearLayout form) {
        SharedPreferences prefs = settingsPrefs(activity);
        SharedPreferences flags = activity.getSharedPreferences("lorvalor_streaming_flags", Context.MODE_PRIVATE);
        activity.settingsWidgets.clear();
        TextView title = settingsText(activity, form, "Impostazioni");
        title.setTextSize(28);
        settingsText(activity, form, "Player").setTextSize(22);
        settingsChoice(activity, form, prefs, "player_mode", "Player video", "internal", "external", "ask");
        settingsField(activity, form, prefs, "player_seek_step_seconds", "Salto avanti/indietro, secondi (5-120)", 15);
        settingsCheck(activity, form, prefs, "player_background_audio", "Musica in background", true);
        settingsField(activity, form, prefs, "next_episode_preload_seconds", "Prossimo episodio: preparo negli ultimi secondi (5-120)", 20);
        settingsField(activity, form, prefs, "next_episode_countdown_seconds", "Prossimo episodio: conto alla rovescia, secondi (3-60)", 10);
        settingsText(activity, form, "Home Android TV").setTextSize(22);
        CheckBox tvHome = settingsCheck(activity, form, prefs, "tv_home_enabled", "Pubblica sulla Home", true);
        settingsCheck(activity, form, prefs, "tv_home_continue_enabled", "Canale Continua a guardare", true);
        settingsCheck(activity, form, prefs, "tv_home_latest_enabled", "Canale Ultimi arrivi", true);
        linkSetting(activity, tvHome, settingsField(activity, form, prefs, "tv_home_max_cards", "Card per canale (1-30)", 8), 0);
        TextView tvHomeStatus = settingsText(activity, form, TvHomePublisher.getPublicationStatus(activity));
        settingsText(activity, form, "Immagini e cache").setTextSize(22);
        settingsChoice(activity, form, prefs, "detail_tmdb_image_quality", "Qualita' immagini", "w780", "w500");
        settingsChoice(activity, form, prefs, "detail_tmdb_cache_mode", "Cache immagini", "automatica", "minima", "normale", "estesa");
        settingsField(activity, form, prefs, "detail_tmdb_cache_max_mb", "Cache immagini massima, MB (64-4096)", 512);
        settingsText(activity, form, "Streaming").setTextSize(22);
        CheckBox raw = settingsCheck(activity, form, flags, "raw_mtproto_enabled", "Download MTProto diretto", true);
        CheckBox rawOff = settingsCheck(activity, form, flags, "raw_mtproto_force_disabled", "MTProto diretto sempre spento", false);
        settingsCheck(activity, form, flags, "raw_mtproto_force_tdlib_fallback", "Usa sempre TDLib", false);
        settingsCheck(activity, form, flags, "raw_mtproto_prefetch_enabled", "Prefetch", true);
        settingsCheck(activity, form, flags, "raw_mtproto_cdn_enabled", "CDN Telegram", false);
        settingsCheck(activity, form, flags, "raw_mtproto_legacy_device_mode", "Modalita' dispositivi datati", false);
        settingsCheck(activity, form, flags, "raw_mtproto_grammers_resolver_enabled", "Resolver alternativo dei file", false);
        settingsCheck(activity, form, flags, "streaming_device_capability_check_enabled", "Verifica le capacita' del dispositivo", true);
        linkSetting(activity, raw, settingsField(activity, form, flags, "raw_mtproto_max_inflight", "Richieste parallele (1-4)", 2), 0);
        linkSetting(activity, rawOff, settingsField(activity, form, flags, "raw_mtproto_min_file_size", "Dimensione minima dei file per MTProto, byte", 0L), 1);
        settingsButton(activity, form, "Ripristina i flag streaming", view -> onPreferenceButtonClick(activity, flags, view));
        settingsText(activity, form, "Aggiornamenti").setTextSize(22);
        settingsCheck(activity, form, prefs, "auto_db_updates_enabled", "Aggiorna il catalogo in automatico", true);
        CheckBox apk = settingsCheck(activity, form, prefs, "auto_apk_updates_enabled", "Cerca aggiornamenti dell'app", true);
        linkSetting(activity, apk, settingsField(activity, form, prefs, "apk_update_interval_hours", "Ogni quante ore (almeno 1)", 12), 0);
        settingsText(activity, form, "Telegram").setTextSize(22);
        settingsField(activity, form, prefs, "telegram_api_id", "API ID (vuoto: predefinito)", "");
        EditText apiHash = settingsField(activity, form, prefs, "telegram_api_hash", "API Hash, 32 caratteri esadecimali (vuoto: predefinito)", "");
        onInputCheckedChange(activity, apiHash, null, false);
        CheckBox showHash = new CheckBox(activity);
        showHash.setText("Mostra API Hash");
        showHash.setTextColor(Color.WHITE);
        showHash.setOnCheckedChangeListener(new CheckedChangeHandler(activity, apiHash, 1));
        form.addView(showHash);
        ProgressBar progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        form.addView(progress);
        activity.settingsStatusText = settingsText(activity, form, "");
        TextView flagsSummary = settingsText(activity, form, RawMtprotoFlags.load(activity).describe());
        // The form's widgets fill the listener's slots in order, kind by kind; slots left over stay null.
        EditText[] e = new EditText[16];
        CheckBox[] c = new CheckBox[24];
        Spinner[] s = new Spinner[3];
        int[] slots = new int[3];
        for (View widget : activity.settingsWidgets) {
            if (widget instanceof CheckBox) c[slots[1]++] = (CheckBox) widget;
            else if (widget instanceof Spinner) s[slots[2]++] = (Spinner) widget;
            else e[slots[0]++] = (EditText) widget;
        }
        activity.settingsSaveButton = settingsButton(activity, form, "Salva", null);
        activity.settingsSaveButton.setOnClickListener(new SettingsSaveListener2(activity, slots, prefs, e[0], c[0], c[1], s[0], c[2], c[3], c[4], e[1], e[2],
                flags, c[5], c[6], c[7], c[8], c[9], e[3], e[4], activity.settingsStatusText, e[5], tvHomeStatus, c[10], e[6], c[11], c[12], c[13], c[14],
                c[15], e[7], e[8], e[9], e[10], e[11], c[16], s[1], c[17], c[18], c[19], c[20], c[21], c[22], c[23], s[2], e[12], e[13], e[14], e[15],
                title, flagsSummary, activity.settingsSaveButton, progress));
    }

    static TextView settingsText(MainActivity activity, LinearLayout parent, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(190, 200, 215));
        parent.addView(view);
        return view;
    }

    static Button settingsButton(MainActivity activity, LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    /**
     * Registers a form widget under its preference key and shows the stored value, or def when
     * nothing is stored.
     */
    static <T extends View> T settingsWidget(MainActivity activity, LinearLayout parent, SharedPreferences prefs, String key, T widget, Object def) {
        widget.setTag(key);
        Object stored = prefs.getAll().get(key);
        showSetting(widget, stored == null ? def : stored);
        activity.settingsWidgets.add(widget);
        parent.addView(widget);
        return widget;
    }

    static CheckBox settingsCheck(MainActivity activity, LinearLayout parent, SharedPreferences prefs, String key, String label, boolean def) {
        CheckBox check = new CheckBox(activity);
        check.setText(label);
        check.setTextColor(Color.WHITE);
        return settingsWidget(activity, parent, prefs, key, check, def);
    }

    /** A number field, or a text field when def is text. */
    static EditText settingsField(MainActivity activity, LinearLayout parent, SharedPreferences prefs, String key, String label, Object def) {
        settingsText(activity, parent, label);
        EditText field = new EditText(activity);
        field.setHint(label);
        field.setSingleLine(true);
        field.setTextColor(Color.WHITE);
        field.setInputType(def instanceof String ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
        return settingsWidget(activity, parent, prefs, key, field, def);
    }

    /** A choice among the stored values; the first one is the default. */
    static Spinner settingsChoice(MainActivity activity, LinearLayout parent, SharedPreferences prefs, String key, String label, String... values) {
        settingsText(activity, parent, label);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values));
        return settingsWidget(activity, parent, prefs, key, spinner, values[0]);
    }

    /** The field follows its check box through CheckedChangeDispatcher, from now on and at once. */
    static void linkSetting(MainActivity activity, CheckBox check, EditText field, int selector) {
        CheckedChangeDispatcher dispatcher = new CheckedChangeDispatcher(activity, check, field, selector);
        check.setOnCheckedChangeListener(dispatcher);
        dispatcher.onCheckedChanged(check, check.isChecked());
    }

    static void showSetting(View widget, Object value) {
        if (widget instanceof CheckBox) {
            ((CheckBox) widget).setChecked(Boolean.TRUE.equals(value));
        } else if (widget instanceof Spinner) {
            Spinner spinner = (Spinner) widget;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
            }
        } else {
            ((EditText) widget).setText(String.valueOf(value));
        }
    }

    /**
     * The range of a number setting: the one the code that reads it keeps it in (it clamps to it),
     * so a value outside it is refused.
     */
    static long[] settingsRange(String key) {
        switch (key) {
            case "player_seek_step_seconds":
            case "next_episode_preload_seconds":
                return new long[] {5, 120};
            case "next_episode_countdown_seconds":
                return new long[] {3, 60};
            case "tv_home_max_cards":
                return new long[] {1, 30};
            case "detail_tmdb_cache_max_mb":
                return new long[] {64, 4096};
            case "raw_mtproto_max_inflight":
                return new long[] {1, 4};
            case "apk_update_interval_hours":
                return new long[] {1, Integer.MAX_VALUE};
            default:
                return new long[] {0, Long.MAX_VALUE};
        }
    }

    /**
     * Stages one form widget under the key in its tag: a check box as a boolean, a choice as its
     * text, the Telegram API pair as text (empty uses the built-in pair, as AppSession does), any
     * other field as a number (raw_mtproto_min_file_size a long). Returns why the value is
     * refused, or null.
     */
    static String stageSetting(SharedPreferences.Editor editor, View widget) {
        String key = (String) widget.getTag();
        if (widget instanceof CheckBox) {
            editor.putBoolean(key, ((CheckBox) widget).isChecked());
            return null;
        }
        if (widget instanceof Spinner) {
            editor.putString(key, String.valueOf(((Spinner) widget).getSelectedItem()));
            return null;
        }
        EditText field = (EditText) widget;
        String text = field.getText().toString().trim();
        if ("telegram_api_hash".equals(key)) {
            editor.putString(key, text);
            return text.isEmpty() || text.matches("[0-9a-fA-F]{32}") ? null : "API Hash non valido: deve avere 32 caratteri esadecimali.";
        }
        long value = -1L;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException ignored) {
        }
        if ("telegram_api_id".equals(key)) {
            editor.putString(key, text);
            return text.isEmpty() || (value > 0 && value <= Integer.MAX_VALUE) ? null : "API ID non valido: deve essere un numero positivo.";
        }
        long[] range = settingsRange(key);
        if (value < range[0] || value > range[1]) {
            return field.getHint() + ": valore non valido.";
        }
        if ("raw_mtproto_min_file_size".equals(key)) {
            editor.putLong(key, value);
        } else {
            editor.putInt(key, (int) value);
        }
        return null;
    }

    /**
     * Checks every widget of a form and writes them only when all are valid: the streaming flags
     * into flags, the rest into prefs. Null widgets (slots a form leaves empty) are skipped. The
     * outcome goes to status, or to a toast without one.
     */
    static boolean saveSettingsWidgets(MainActivity activity, SharedPreferences prefs, SharedPreferences flags, TextView status, View... widgets) {
        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor flagsEditor = flags.edit();
        int count = 0;
        for (View widget : widgets) {
            if (widget == null) continue;
            String key = (String) widget.getTag();
            String error = stageSetting(key.startsWith("raw_mtproto_") || key.startsWith("streaming_") ? flagsEditor : editor, widget);
            if (error != null) {
                showSettingsMessage(activity, status, error);
                return false;
            }
            count++;
        }
        editor.apply();
        flagsEditor.apply();
        LorvalorSupport.appendDebugLog(activity, "settings_saved", "values=" + count, null);
        showSettingsMessage(activity, status, "Impostazioni salvate.");
        return true;
    }

    static void showSettingsMessage(MainActivity activity, TextView status, String text) {
        if (status != null) {
            status.setText(text);
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Salva button of the settings form: saves every widget, then refreshes the Android TV
     * home and shows its status, the streaming flags in effect and the time of the save.
     */
    static void saveSettingsFromForm(MainActivity activity, int[] slots, SharedPreferences prefs, EditText field1, CheckBox check1, CheckBox check2,
            Spinner choice1, CheckBox check3, CheckBox check4, CheckBox check5, EditText field2, EditText field3, SharedPreferences flags, CheckBox check6,
            CheckBox check7, CheckBox check8, CheckBox check9, CheckBox check10, EditText field4, EditText field5, TextView statusText, EditText field6,
            TextView tvHomeText, CheckBox check11, EditText field7, CheckBox check12, CheckBox check13, CheckBox check14, CheckBox check15,
            CheckBox check16, EditText field8, EditText field9, EditText field10, EditText field11, EditText field12, CheckBox check17, Spinner choice2,
            CheckBox check18, CheckBox check19, CheckBox check20, CheckBox check21, CheckBox check22, CheckBox check23, CheckBox check24, Spinner choice3,
            EditText field13, EditText field14, EditText field15, EditText field16, TextView titleText, TextView flagsText, Button saveButton,
            ProgressBar progressBar, View v) {
        saveButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        boolean saved = saveSettingsWidgets(activity, prefs, flags, statusText, field1, check1, check2, choice1, check3, check4, check5, field2, field3,
                check6, check7, check8, check9, check10, field4, field5, field6, check11, field7, check12, check13, check14, check15, check16, field8,
                field9, field10, field11, field12, check17, choice2, check18, check19, check20, check21, check22, check23, check24, choice3, field13,
                field14, field15, field16);
        if (saved) {
            TvHomePublisher.scheduleRefresh(activity, "settings");
            tvHomeText.setText(TvHomePublisher.getPublicationStatus(activity));
            flagsText.setText(RawMtprotoFlags.load(activity).describe());
            titleText.setText("Impostazioni (salvate alle " + android.text.format.DateFormat.format("HH:mm", System.currentTimeMillis()) + ")");
        }
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    /** MainActivityTaskDispatcher 2: saves the settings form on screen, as its button does. */
    static void saveSettings(MainActivity activity) {
        if (activity.settingsSaveButton != null) {
            activity.settingsSaveButton.performClick();
        }
    }

    /** SettingsSaveListener: the positive button of a settings dialog; the dialog closes, so the outcome is a toast. */
    static void onSettingsSave(MainActivity activity, SharedPreferences prefs, EditText editOne, EditText editTwo, EditText editThree, CheckBox checkOne,
            EditText editFour, CheckBox checkTwo, CheckBox checkThree, EditText editFive, EditText editSix, EditText editSeven, EditText editEight,
            CheckBox checkFour, Spinner spinnerChoice, CheckBox checkFive, EditText editNine, DialogInterface dialog, int which) {
        saveSettingsWidgets(activity, prefs, prefs, null, editOne, editTwo, editThree, checkOne, editFour, checkTwo, checkThree, editFive, editSix,
                editSeven, editEight, checkFour, spinnerChoice, checkFive, editNine);
    }

    /** ActivityState 11: shows on the settings form the values prefs now holds. */
    static void applyPreferences(MainActivity activity, SharedPreferences prefs) {
        Map<String, ?> values = prefs.getAll();
        for (View widget : activity.settingsWidgets) {
            if (values.containsKey(widget.getTag())) showSetting(widget, values.get(widget.getTag()));
        }
    }

    /** ClickListener 1: puts the streaming flags back to their defaults (RawMtprotoFlags.resetFlags) and shows them. */
    static void onPreferenceButtonClick(MainActivity mainActivity, SharedPreferences sharedPreferences, View v) {
        RawMtprotoFlags.resetFlags(mainActivity);
        applyPreferences(mainActivity, sharedPreferences);
    }

    /** ClickListener 0: a click on the row toggles its check box. */
    static void onCheckBoxToggleClick(MainActivity mainActivity, CheckBox checkBox, View v) {
        checkBox.toggle();
    }

    /** CheckedChangeDispatcher 0: the field is used only while its check box is on. */
    static void syncEditTextWithCheckBox(MainActivity activity, CheckBox checkBox, EditText editText, CompoundButton compoundButton, boolean z) {
        editText.setEnabled(z);
    }

    /** CheckedChangeDispatcher 1: the check box turns its field off. */
    static void onOptionCheckBoxChanged(MainActivity activity, CheckBox checkBox, EditText editText, CompoundButton compoundButton, boolean z) {
        editText.setEnabled(!z);
    }

    /** CheckedChangeHandler 1: shows or hides the text of a secret field. */
    static void onInputCheckedChange(MainActivity mainActivity, EditText editText, CompoundButton compoundButton, boolean flag) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | (flag ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /** ActionClickListener3 2: saves one field; the label tells the outcome. */
    static void onSavePreferenceClick(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, Button button, TextView textView, View view) {
        if (saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, textView, editText)) button.setText("Salvato");
    }

    /** ClickDispatcher2 0: saves one field. */
    static void onPreferenceInputClick(MainActivity activity, EditText input, SharedPreferences preferences, Button button, View view) {
        if (saveSettingsWidgets(activity, preferences, preferences, null, input)) button.setText("Salvato");
    }

    /** ClickDispatcher2 1: forgets the stored value, so the code's default applies again. */
    static void onPreferenceButtonClick(MainActivity activity, EditText input, SharedPreferences preferences, Button button, View view) {
        preferences.edit().remove((String) input.getTag()).apply();
        input.setText("");
        button.setText("Predefinito");
    }

    /** PrefsInputClickListener 0: saves the field. */
    static void onPreferenceInputClick0(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, View view) {
        saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, null, editText);
    }

    /** PrefsInputClickListener 1: one less, saved. */
    static void onPreferenceInputClick1(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, View view) {
        stepSetting(mainActivity, sharedPreferences, editText, -1);
    }

    /** PrefsInputClickListener 2 and the rest: one more, saved. */
    static void onPreferenceInputClick2(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, View view) {
        stepSetting(mainActivity, sharedPreferences, editText, 1);
    }

    /** A number field moved by delta and saved; a refused value puts the old one back. */
    static void stepSetting(MainActivity activity, SharedPreferences prefs, EditText field, int delta) {
        String old = field.getText().toString();
        try {
            field.setText(String.valueOf(Long.parseLong(old.trim()) + delta));
        } catch (NumberFormatException ignored) {
        }
        if (!saveSettingsWidgets(activity, prefs, prefs, null, field)) field.setText(old);
    }

    /** PrefsClickListener 0: saves the field; the detail shows what is stored. */
    static void onPreferenceFieldClick0(SharedPreferences sharedPreferences, View view, Button button, EditText editText, TextView textView, TextView textView2,
            MainActivity mainActivity) {
        if (saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, textView, editText)) {
            textView2.setText(String.valueOf(sharedPreferences.getAll().get(editText.getTag())));
        }
    }

    /** PrefsClickListener 1: forgets the field's value, so the code's default applies again. */
    static void onPreferenceFieldClick1(SharedPreferences sharedPreferences, View view, Button button, EditText editText, TextView textView, TextView textView2,
            MainActivity mainActivity) {
        sharedPreferences.edit().remove((String) editText.getTag()).apply();
        editText.setText("");
        textView.setText("Valore predefinito.");
        textView2.setText("");
    }

    /** PrefsClickListener, other modes: saves three check boxes. */
    static void onPreferenceCheckBoxesClick(MainActivity mainActivity, SharedPreferences sharedPreferences, CheckBox checkBox, TextView textView, CheckBox checkBox2,
            CheckBox checkBox3, View view) {
        saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, textView, checkBox, checkBox2, checkBox3);
    }

    /** PreferenceClickListener 0: saves the form and shows on the settings form what is now stored. */
    static void onPreferencesApplyClick(MainActivity activity, SharedPreferences preferences, CheckBox boxA, CheckBox boxB, CheckBox boxC, EditText input,
            TextView label, View view) {
        if (saveSettingsWidgets(activity, preferences, preferences, label, boxA, boxB, boxC, input)) applyPreferences(activity, preferences);
    }

    /** PreferenceClickListener 1: saves the form. */
    static void onPreferencesSaveClick(MainActivity activity, SharedPreferences preferences, CheckBox boxA, CheckBox boxB, CheckBox boxC, EditText input,
            TextView label, View view) {
        saveSettingsWidgets(activity, preferences, preferences, label, boxA, boxB, boxC, input);
    }

    /** SettingsClickListener 0: saves two fields and two check boxes, with the progress shown meanwhile. */
    static void onSettingsSubmitClick(MainActivity activity, SharedPreferences preferences, EditText inputA, EditText inputB, CheckBox checkA, CheckBox checkBox,
            TextView labelB, ProgressBar progressBar, View view) {
        progressBar.setVisibility(View.VISIBLE);
        saveSettingsWidgets(activity, preferences, preferences, labelB, inputA, inputB, checkA, checkBox);
        progressBar.setVisibility(View.GONE);
    }

    /** SettingsClickListener 1: saves three fields and a check box. */
    static void onSettingsApplyClick(MainActivity activity, SharedPreferences preferences, EditText inputA, EditText inputB, EditText editText, CheckBox checkA,
            Button button, TextView labelB, View view) {
        if (saveSettingsWidgets(activity, preferences, preferences, labelB, inputA, inputB, editText, checkA)) button.setText("Applicato");
    }

    /** FormClickListener 0: saves three fields and two check boxes, with the progress shown meanwhile. */
    static void onFormClick0(MainActivity activity, SharedPreferences prefs, EditText fieldOne, EditText fieldTwo, EditText fieldThree, CheckBox checkOne,
            CheckBox statusCheck, Button actionButton, TextView messageText, ProgressBar progressBar, View view) {
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        saveSettingsWidgets(activity, prefs, prefs, messageText, fieldOne, fieldTwo, fieldThree, checkOne, statusCheck);
        progressBar.setVisibility(View.GONE);
        actionButton.setEnabled(true);
    }

    /** FormClickListener 1: the first two fields have their own label for a refused value; the last label tells the outcome. */
    static void onFormClick1(MainActivity activity, SharedPreferences prefs, EditText fieldOne, TextView messageText, EditText fieldTwo, TextView statusView,
            EditText fieldThree, CheckBox checkOne, Button actionButton, TextView progressText, View view) {
        String first = stageSetting(prefs.edit(), fieldOne);
        String second = stageSetting(prefs.edit(), fieldTwo);
        messageText.setText(first == null ? "" : first);
        statusView.setText(second == null ? "" : second);
        if (first == null && second == null) saveSettingsWidgets(activity, prefs, prefs, progressText, fieldOne, fieldTwo, fieldThree, checkOne);
    }

    /** MainViewClickDispatcher 0: the check box's choice turns its field on or off and shows in the label. */
    static void applyCheckBoxSelection(MainActivity activity, TextView textView, CheckBox checkBox, EditText editText, View view) {
        editText.setEnabled(checkBox.isChecked());
        textView.setText(checkBox.getText() + (checkBox.isChecked() ? ": attivo" : ": spento"));
    }

    /** MainViewClickDispatcher 1: saves the settings form; the labels show its outcome and the Android TV home status. */
    static void onSaveSettingsButton(MainActivity activity, Button button, TextView textView, TextView textView2, View view) {
        saveSettings(activity);
        textView.setText(activity.settingsStatusText == null ? "" : activity.settingsStatusText.getText());
        textView2.setText(TvHomePublisher.getPublicationStatus(activity));
    }

    /** MainViewClickDispatcher 3: saves a check box with its field; the field is used only while the box is on. */
    static void onPreferenceCheckBoxClick(MainActivity activity, SharedPreferences sharedPreferences, CheckBox checkBox, EditText editText, View view) {
        editText.setEnabled(checkBox.isChecked());
        saveSettingsWidgets(activity, sharedPreferences, sharedPreferences, null, checkBox, editText);
    }

    /** MainLayoutClickDispatcher 7: the settings form in the panel laid over the surface. */
    static void showSettingsPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr,
            View[] viewArr2, View view) {
        layout.removeAllViews();
        buildSettingsForm(activity, layout);
        showPanel(activity, PANEL_SETTINGS, "Impostazioni", scrollView, textView, button, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher 8: closes the settings panel; its form is dropped. */
    static void hideSettingsPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr,
            View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
        layout.removeAllViews();
        activity.settingsWidgets.clear();
        activity.settingsSaveButton = null;
    }

    /** ToggleTask 0: whether playback may go on in the background (PlayerActivity reads player_background_audio). */
    static void setBackgroundActivityAllowedLambda(MainActivity activity, boolean enabled) {
        settingsPrefs(activity).edit().putBoolean("player_background_audio", enabled).apply();
    }

    /** ToggleTask 1: the player keeps its surface going when it leaves the screen: the same setting. */
    static void enablePlayerSurfaceBackgroundRenderingLambda(MainActivity activity, boolean enabled) {
        setBackgroundActivityAllowedLambda(activity, enabled);
    }

    /** preload.b_2 10: the outcome of a licence check, on the button that asked for it. */
    static void applyLicenseResult(MainActivity mainActivity, LicenseResult licenseResult, Button button, CharSequence charSequence) {
        button.setEnabled(true);
        button.setText(charSequence);
        LorvalorSupport.appendDebugLog(mainActivity, "license_check", "valid=" + licenseResult.valid + " reason=" + licenseResult.reason, null);
        new AlertDialog.Builder(mainActivity).setTitle(licenseResult.valid ? "Licenza attiva" : "Licenza").setMessage(licenseResult.message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * The diagnostics part of the settings: the crypto benchmark at start (file lorvalor, read by
     * CpuCryptoDiagnostics), the debug log, the diagnostics report and the storage cleanup.
     */
    static void buildDiagnosticsSection(MainActivity activity, LinearLayout form) {
        settingsText(activity, form, "Diagnostica").setTextSize(22);
        SharedPreferences lorvalor = activity.getSharedPreferences("lorvalor", Context.MODE_PRIVATE);
        CheckBox benchmark = new CheckBox(activity);
        benchmark.setText("Benchmark crypto all'avvio");
        benchmark.setTextColor(Color.WHITE);
        benchmark.setChecked(lorvalor.getBoolean("crypto_diagnostic_benchmark_enabled", false));
        benchmark.setOnCheckedChangeListener((button, checked) -> lorvalor.edit().putBoolean("crypto_diagnostic_benchmark_enabled", checked).apply());
        form.addView(benchmark);
        settingsButton(activity, form, "Log di debug", view -> showLogs(activity));
        settingsButton(activity, form, "Svuota il log", view -> clearLogs(activity));
        settingsButton(activity, form, "Diagnostica", view -> showDiagnostics(activity, activity.diagnosticsText, view));
        settingsButton(activity, form, "Libera spazio", view -> new Thread(() -> pruneCache(activity), "lorvalor-storage-cleanup").start());
        activity.diagnosticsText = settingsText(activity, form, "");
    }

    /** MainActivityTaskDispatcher 27: the debug log, with its header, to send to Saved Messages or clear. */
    static void showLogs(MainActivity activity) {
        File file = LorvalorSupport.getDebugLogFile(activity);
        String text = "";
        // The last 64 KB: the file grows to 1 MB before it rotates.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = Math.max(0L, in.length() - 65536L);
            byte[] bytes = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(bytes);
            text = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        new AlertDialog.Builder(activity).setTitle("Log di debug").setMessage(LorvalorSupport.buildDebugLogReport(activity) + "\n" + text)
                .setPositiveButton("Invia a Messaggi salvati", (dialog, which) -> sendLogs(activity))
                .setNeutralButton("Svuota", (dialog, which) -> clearLogs(activity))
                .setNegativeButton("Chiudi", null).show();
    }

    /** Sends the debug log to Saved Messages of the Telegram account, off the UI thread. */
    static void sendLogs(MainActivity activity) {
        Toast.makeText(activity, "Invio il log a Messaggi salvati...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                long messageId = AppSession.INSTANCE.sendDebugLog(LorvalorSupport.getDebugLogFile(activity), LorvalorSupport.buildDebugLogReport(activity));
                LorvalorSupport.appendDebugLog(activity, "debug_log_sent", "messageId=" + messageId, null);
                activity.main.post(() -> Toast.makeText(activity, "Log inviato a Messaggi salvati.", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                activity.main.post(new ExceptionReporter(activity, e, 4));
            }
        }, "lorvalor-debug-log-send").start();
    }

    /** MainActivityTaskDispatcher 28. */
    static void clearLogs(MainActivity activity) {
        LorvalorSupport.clearDebugLog(activity);
        Toast.makeText(activity, "Log di debug svuotato.", Toast.LENGTH_SHORT).show();
    }

    /** ClickHandler 4: copies the path of the debug file chosen in the list (ints[0]). */
    static void debugFileCopyLinkLambda(MainActivity mainActivity, int[] ints, ArrayList arrayList, View view) {
        File file = (File) arrayList.get(ints[0]);
        mainActivity.copyTextToClipboard("Log di debug", file.getAbsolutePath());
        Toast.makeText(mainActivity, "Percorso copiato: " + file.getName(), Toast.LENGTH_SHORT).show();
    }

    /** MainTextViewClickDispatcher 7: the diagnostics report, collected off the UI thread and also logged. */
    static void showDiagnostics(MainActivity activity, TextView textView, View view) {
        textView.setText("Raccolgo la diagnostica...");
        new Thread(() -> {
            String report = diagnosticsReport(activity);
            LorvalorSupport.appendDebugLog(activity, "diagnostics_report", report, null);
            activity.main.post(() -> textView.setText(report));
        }, "lorvalor-diagnostics").start();
    }

    /** Device, memory, storage, the catalogue counts, and the Telegram and raw MTProto status. */
    static String diagnosticsReport(MainActivity activity) {
        DiagnosticsReport report = TvStreamingSupport.collectDiagnostics(activity);
        SharedPreferences raw = TvStreamingSupport.getRawPrefs(activity);
        StringBuilder text = new StringBuilder()
                .append("Dispositivo: ").append(report.device).append("\nABI: ").append(report.abis)
                .append("\nMemoria: ").append(report.memory).append("\nSpazio: ").append(report.storage)
                .append("\nDati app ").append(TvStreamingSupport.formatBytes(report.appDataBytes))
                .append(", cache ").append(TvStreamingSupport.formatBytes(report.cacheBytes))
                .append(", database TDLib ").append(TvStreamingSupport.formatBytes(report.tdlibDbBytes))
                .append(", temporanei ").append(TvStreamingSupport.formatBytes(report.tempBytes))
                .append(", documenti ").append(TvStreamingSupport.formatBytes(report.documentsBytes))
                .append("\nCache immagini ").append(TvStreamingSupport.formatBytes(report.imageCacheBytes))
                .append(", card ").append(TvStreamingSupport.formatBytes(report.mediaImageCacheBytes))
                .append(", mosaici ").append(TvStreamingSupport.formatBytes(report.mosaicCacheBytes))
                .append(", dettagli ").append(TvStreamingSupport.formatBytes(report.detailCacheBytes))
                .append("\nCatalogo ").append(TvStreamingSupport.formatBytes(report.mediaDbBytes))
                .append(", stato utente ").append(TvStreamingSupport.formatBytes(report.userStateDbBytes))
                .append("\nLibrerie: ").append(report.libraryCount).append(" (attive ").append(report.enabledLibraryCount)
                .append(", musica ").append(report.musicLibraryCount).append(")\nElementi: ").append(report.mediaItemCount)
                .append(" (musica ").append(report.musicItemCount).append("), parti ").append(report.partCount)
                .append(", immagini ").append(report.imageCount);
        for (String library : report.topLibraries) {
            text.append("\n  ").append(library);
        }
        if (report.databaseError != null) {
            text.append("\nErrore catalogo: ").append(report.databaseError);
        }
        return text.append("\nTelegram: ").append(AppSession.INSTANCE.statusText())
                .append("\nMTProto diretto: sessione ").append(TvStreamingSupport.hasRawSession(activity) ? "presente" : "assente")
                .append(", ultimo collegamento ").append(raw.getString("last_connect_detail", "-"))
                .append(", disattivato ").append(raw.getString("raw_disabled_reason", "-"))
                .append(", ultimo stream ").append(raw.getString("last_stream_mode", "-"))
                .append(", ultima lettura ").append(raw.getString("last_read_mbps", "-")).append(" MB/s\n")
                .append(RawMtprotoFlags.load(activity).describe()).toString();
    }

    /** MainActivityTaskDispatcher 13: the storage cleanup, on the caller's thread; the result is posted to the screen. */
    static void pruneCache(MainActivity activity) {
        TimedCount result = LorvalorSupport.cleanupStorage(activity);
        TextView target = activity.diagnosticsText != null ? activity.diagnosticsText : activity.statusLine;
        activity.main.post(() -> showTimedCount(activity, target, result));
    }

    /** UiTaskRunnable 6: what a storage cleanup deleted. */
    static void showTimedCount(MainActivity mainActivity, TextView textView, TimedCount timedCount) {
        textView.setText("Spazio liberato: " + timedCount.count + " file, " + TvStreamingSupport.formatBytes(timedCount.bytes) + ".");
    }

    /**
     * A failed background step, on the widgets that started it: the button works again, the label
     * (a toast without one) tells why, and the debug log keeps the error.
     */
    static void reportFailure(MainActivity activity, String event, Button button, TextView label, String message, Throwable error) {
        String text = message + ": " + (error == null ? "errore sconosciuto"
                : TextUtils.isEmpty(error.getMessage()) ? error.getClass().getSimpleName() : error.getMessage());
        LorvalorSupport.appendDebugLog(activity, event, text, error);
        if (button != null) button.setEnabled(true);
        showSettingsMessage(activity, label, text);
    }

    static void reportButtonActionError(MainActivity activity, Button button, String message, TextView tv, Exception e) {
        reportFailure(activity, "button_action_failed", button, tv, message, e);
    }

    static void reportButtonRequestError(MainActivity activity, Button button, String message, TextView tv, Exception e) {
        reportFailure(activity, "button_request_failed", button, tv, message, e);
    }

    static void reportButtonTaskError(MainActivity activity, Button button, String message, TextView tv, Exception e) {
        reportFailure(activity, "button_task_failed", button, tv, message, e);
    }

    static void onBackgroundError0(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_0", null, null, "Operazione non riuscita", exception);
    }

    static void onBackgroundError1(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_1", null, null, "Operazione non riuscita", exception);
    }

    static void onBackgroundError2(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_2", null, null, "Operazione non riuscita", exception);
    }

    static void onBackgroundError3(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_3", null, null, "Operazione non riuscita", exception);
    }

    static void onBackgroundError4(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_4", null, null, "Operazione non riuscita", exception);
    }

    /** MainActivityDeferredCall 1: the progress stops; flag tells whether the button may be pressed again. */
    static void showRequestError(MainActivity activity, Exception exception, Button button, String text, ProgressBar progressBar, boolean flag, TextView label) {
        progressBar.setVisibility(View.GONE);
        reportFailure(activity, "request_failed", flag ? button : null, label, text, exception);
    }

    static void onButtonError0(MainActivity activity, int code, Button button, Throwable error) {
        reportFailure(activity, "button_error", button, null, "Richiesta " + code + " non riuscita", error);
    }

    static void onButtonError1(MainActivity activity, int code, Button button, Throwable error) {
        reportFailure(activity, "button_request_error", button, null, "Richiesta " + code + " non riuscita", error);
    }

    /** ThrowableActionRunnable 0: the error shows on the field. */
    static void reportInputFailure(MainActivity activity, Button button, Throwable error, EditText input) {
        reportFailure(activity, "input_failed", button, null, String.valueOf(input.getHint()), error);
        input.setError(error == null ? null : error.getMessage());
    }

    /** ThrowableActionRunnable 1: the error shows on the field, which takes the focus. */
    static void reportInputRequestFailure(MainActivity activity, Button button, Throwable error, EditText input) {
        reportInputFailure(activity, button, error, input);
        input.requestFocus();
    }
}
