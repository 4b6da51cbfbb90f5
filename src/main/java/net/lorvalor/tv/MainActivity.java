package net.lorvalor.tv;

import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.database.sqlite.SQLiteStatement;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;
import java.util.TreeSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.Display;
import android.view.accessibility.CaptioningManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.io.File;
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import org.drinkless.tdlib.TdApi;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        LorvalorSupport.installCrashHandler(this, "main");
        phoneSurface = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
        repository = new LibraryRepository(this);
        cardCache = new MediaCardCache(this);
        buildAppRoot(this);
        installDialogs(this);
        startTelegram(this);
        showHomeScreen(this);
        handleLaunchIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the player: the rows show the new progress.
        if (resumedOnce) {
            refreshAfterPlaybackReturn();
        }
        resumedOnce = true;
        startBackgroundMaintenance(this);
        startBackgroundSync(this);
    }

    @Override
    public void onBackPressed() {
        handleBackPressed(this);
    }

    /**
     * The frame every surface lives in: on TV the drawer on the left, then homeColumn, whose
     * content each surface replaces (the home rows, the grid, the album, the settings...). The
     * frame itself (appRoot) also carries the panels and overlays laid over the surfaces.
     */
    static void buildAppRoot(MainActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(16, 20, 28));
        LinearLayout shell = ViewUtils.createLinearLayout(activity, activity.phoneSurface ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ListView drawer = new ListView(activity);
        drawer.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, DRAWER_ITEMS));
        drawer.setBackgroundColor(Color.rgb(11, 14, 20));
        makeFocusable(activity, drawer);
        drawer.setOnItemClickListener(new ItemClickListener(activity, 2));
        drawer.setOnItemLongClickListener((parent, view, position, id) -> showAppMenu(activity));
        drawer.setOnKeyListener(new ActivityKeyDispatcher(activity, 0));
        drawer.setOnFocusChangeListener(new FocusChangeHandler2(activity, 1));
        // The phone has no D-pad to reach a side column: there the drawer is the options panel,
        // opened over the content.
        drawer.setVisibility(activity.phoneSurface ? View.GONE : View.VISIBLE);
        shell.addView(drawer, activity.phoneSurface
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(activity.dp(180), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(activity.phoneSurface ? 12 : 24);
        column.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        if (activity.phoneSurface) {
            // On the phone the title opens and closes the drawer.
            title.setOnClickListener(view -> drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }
        column.addView(title);
        TextView status = new TextView(activity);
        status.setTextColor(Color.rgb(190, 200, 215));
        status.setGravity(Gravity.START);
        column.addView(status);
        shell.addView(column, activity.phoneSurface
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(shell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.drawer = drawer;
        activity.appTitle = title;
        activity.homeColumn = column;
        activity.statusLine = status;
        activity.appRoot = root;
        buildPanel(activity, root);
        activity.setContentView(root);
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---- backup ----
    static final String SETTINGS_PREFS = "lorvalor_tv_settings";
    /** Authority of the FileProvider (manifest) that hands a downloaded app update to the installer. */
    static final String UPDATE_FILE_AUTHORITY = "net.lorvalor.tv.fileprovider";
    /** The catalogue chip, shown while the catalogue is checked; MainActivityTicker 3 moves its dots. */
    boolean dbStatusVisible;
    int dbStatusDots;
    TextView dbStatusChip;
    String dbStatusText = "";
    MainActivityTicker dbStatusTicker;
    /** True while a backup or a restore of the user state runs; MainActivityTicker retries a due backup. */
    volatile boolean appBackupRunning;
    volatile boolean dbUpdateRunning;
    /** The widgets of the backup and updates section of the settings; null until it is built. */
    Button backupButton;
    TextView backupStatusText;
    TextView updateStatusText;
    /** The app update downloaded last, kept for installUpdate. */
    UpdateInfo downloadedUpdate;
    File downloadedUpdateFile;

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

    static SharedPreferences backupSettings(Context context) {
        return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Background maintenance (the catalogue and APK checks, the user-state backup) runs only while
     * the app is on screen and not closing; MainActivityTicker's loops stop otherwise.
     */
    public boolean canRunBackgroundMaintenance() {
        return !isFinishing() && !isDestroyed() && getWindow().getDecorView().isShown();
    }

    /** The settings of the maintenance loops (MainActivityTicker 4 and 5), set in the settings form. */
    public boolean autoDbUpdatesEnabled() {
        return backupSettings(this).getBoolean("auto_db_updates_enabled", true);
    }

    public boolean autoApkUpdatesEnabled() {
        return backupSettings(this).getBoolean("auto_apk_updates_enabled", true);
    }

    public long apkUpdateIntervalMs() {
        return Math.max(1, backupSettings(this).getInt("apk_update_interval_hours", 12)) * 3600000L;
    }

    /**
     * The backup, updates and licence part of the settings surface: a backup now or a restore of the
     * last one, where the backups go, the app and catalogue updates and the licence check.
     */
    static void buildBackupSection(MainActivity activity, LinearLayout form) {
        SharedPreferences prefs = backupSettings(activity);
        settingsText(activity, form, "Backup, aggiornamenti e licenza").setTextSize(22);
        activity.backupButton = settingsButton(activity, form, "Backup su Telegram ora", view -> new MainActivityTaskDispatcher(activity, 23).run());
        settingsButton(activity, form, "Ripristina l'ultimo backup", view -> new MainActivityTaskDispatcher(activity, 24).run());
        settingsButton(activity, form, "Backup in: " + prefs.getString("user_state_backup_chat_title", "Messaggi salvati"),
                view -> chooseBackupChat(activity, (Button) view));
        activity.backupStatusText = settingsText(activity, form, "Ultimo backup: "
                + TvStreamingSupport.formatDateTime(prefs.getLong("user_state_backup_last_ms", 0L)));
        settingsButton(activity, form, "Cerca aggiornamenti dell'app", view -> new MainActivityTaskDispatcher(activity, 21).run());
        settingsButton(activity, form, "Installa l'aggiornamento scaricato", view -> new MainActivityTaskDispatcher(activity, 22).run());
        settingsButton(activity, form, "Aggiorna il catalogo ora", view -> activity.checkRemoteDatabaseVersion(true));
        activity.updateStatusText = settingsText(activity, form, "");
        settingsButton(activity, form, "Controlla licenza", view -> checkLicense(activity, (Button) view));
    }

    /** "Backup in": Saved Messages or one of the account's channels, kept in user_state_backup_chat_id. */
    static void chooseBackupChat(MainActivity activity, Button button) {
        new Thread(() -> {
            try {
                ArrayList<UserLabel> channels = AppSession.INSTANCE.listChannels();
                String[] names = new String[channels.size() + 1];
                names[0] = "Messaggi salvati";
                for (int i = 0; i < channels.size(); i++) names[i + 1] = channels.get(i).title;
                activity.main.post(() -> new AlertDialog.Builder(activity).setTitle("Dove salvare i backup").setItems(names, (dialog, which) -> {
                    backupSettings(activity).edit().putLong("user_state_backup_chat_id", which == 0 ? 0L : channels.get(which - 1).userId)
                            .putString("user_state_backup_chat_title", names[which]).apply();
                    button.setText("Backup in: " + names[which]);
                }).show());
            } catch (Exception e) {
                activity.main.post(new ErrorReportRunnable(activity, button, "Canali non disponibili", button, e, 1));
            }
        }, "lorvalor-backup-chat").start();
    }

    /** MainActivityTaskDispatcher 23: a backup now, whatever the dirty flag says. */
    static void exportBackup(MainActivity activity) {
        activity.backupAppToTelegram(activity.backupButton, activity.backupStatusText, false);
    }

    /**
     * Sends an encrypted backup of the user state to the backup chat (user_state_backup_chat_id, 0 =
     * Saved Messages) off the UI thread. The automatic one (MainActivityTicker) runs only when a
     * change flagged the state dirty, and quietly; the flag is cleared unless a change came meanwhile.
     */
    public void backupAppToTelegram(Button button, TextView status, boolean automatic) {
        SharedPreferences prefs = backupSettings(this);
        if (appBackupRunning || (automatic && !prefs.getBoolean("user_state_backup_dirty", false))) {
            return;
        }
        appBackupRunning = true;
        long dirtyMs = prefs.getLong("user_state_backup_dirty_ms", 0L);
        if (button != null) button.setEnabled(false);
        if (status != null) status.setText("Backup su Telegram in corso...");
        new Thread(() -> {
            String result;
            try {
                result = sendUserStateBackup(this, prefs.getLong("user_state_backup_chat_id", 0L));
                SharedPreferences.Editor editor = prefs.edit().putLong("user_state_backup_last_ms", System.currentTimeMillis());
                if (prefs.getLong("user_state_backup_dirty_ms", 0L) == dirtyMs) editor.putBoolean("user_state_backup_dirty", false);
                editor.apply();
            } catch (Exception e) {
                // The automatic one stays quiet: only the log keeps it.
                if (automatic) LorvalorSupport.appendDebugLog(this, "user_state_backup_failed", "automatic=true", e);
                else main.post(new ErrorReportRunnable(this, button, "Backup non riuscito", status, e, 2));
                return;
            } finally {
                appBackupRunning = false;
            }
            String text = result;
            main.post(() -> {
                if (button != null) button.setEnabled(true);
                if (status != null) status.setText(text);
                if (!automatic) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            });
        }, "lorvalor-app-backup").start();
    }

    /**
     * One backup: the user-state database, checkpointed so that its file is whole, encrypted in the
     * cache (the earlier files there removed first) and sent with its caption; the account's backups
     * in the chat beyond the newest five are deleted.
     */
    static String sendUserStateBackup(MainActivity activity, long chatId) throws Exception {
        File[] old = new File(activity.getCacheDir(), "app-state-backups").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        try (Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            cursor.moveToFirst();
        } finally {
            db.close();
        }
        BackupResult backup = TvStreamingSupport.createEncryptedBackup(activity, activity.getDatabasePath("lorvalor_user_state.db"));
        long messageId = AppSession.INSTANCE.sendBackupMessage(chatId, backup.file, backup);
        int deleted = AppSession.INSTANCE.deleteOldBackups(chatId, backup.identity.telegramUserId);
        LorvalorSupport.appendDebugLog(activity, "user_state_backup_sent", "chat=" + chatId + " message=" + messageId
                + " file=" + backup.file.getName() + " plain=" + backup.plainSize + " deleted=" + deleted, null);
        return "Backup salvato su Telegram (" + TvStreamingSupport.formatBytes(backup.plainSize) + ").";
    }

    /**
     * MainActivityTaskDispatcher 24: restores the newest backup of this account from the backup chat,
     * off the UI thread; then the views of the user state are refreshed.
     */
    static void importBackup(MainActivity activity) {
        if (activity.appBackupRunning) {
            Toast.makeText(activity, "Backup gia' in corso.", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.appBackupRunning = true;
        TextView label = activity.backupStatusText != null && activity.backupStatusText.getParent() != null
                ? activity.backupStatusText : activity.statusLine;
        label.setText("Cerco il backup su Telegram...");
        new Thread(() -> {
            String result;
            try {
                result = restoreUserStateBackup(activity, backupSettings(activity).getLong("user_state_backup_chat_id", 0L), label);
            } catch (Exception e) {
                activity.main.post(new ExceptionReporter(activity, e, 3));
                return;
            } finally {
                activity.appBackupRunning = false;
            }
            String text = result;
            activity.main.post(() -> {
                label.setText(text);
                activity.refreshAfterUserStateChange();
            });
        }, "lorvalor-app-restore").start();
    }

    /**
     * Downloads the backup (AppSession.fetchBackupState), decrypts it (TvStreamingSupport.restoreBackup,
     * which takes the caption for the older format) and, once it opens as a user-state database, puts
     * it in place of lorvalor_user_state.db; tables added since the backup are created.
     */
    static String restoreUserStateBackup(MainActivity activity, long chatId, TextView label) throws Exception {
        String telegramUserId = TvStreamingSupport.buildAccountCredentials(activity).telegramUserId;
        FileEntry2 entry = AppSession.INSTANCE.fetchBackupState(chatId, telegramUserId, new StatusCallback(activity, label, 0));
        File restored = TvStreamingSupport.restoreBackup(activity, entry.file, entry.caption);
        SQLiteDatabase check = SQLiteDatabase.openDatabase(restored.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            telegramCount(check, "SELECT COUNT(*) FROM media_favorites");
        } finally {
            check.close();
        }
        File target = activity.getDatabasePath("lorvalor_user_state.db");
        target.getParentFile().mkdirs();
        activity.deleteDatabase("lorvalor_user_state.db");
        if (!restored.renameTo(target)) {
            throw new IOException("Non riesco a installare il backup ripristinato.");
        }
        MediaDatabaseUtils.openUserStateDb(activity).close();
        LorvalorSupport.appendDebugLog(activity, "user_state_restored", "chat=" + chatId + " message=" + entry.messageId + " file=" + entry.name, null);
        return "Backup ripristinato: " + entry.name;
    }

    /**
     * "Controlla licenza": asks the licence service about the phone number of the Telegram account,
     * off the UI thread; preload.b_2 10 (applyLicenseResult) shows the outcome.
     */
    static void checkLicense(MainActivity activity, Button button) {
        CharSequence label = button.getText();
        button.setEnabled(false);
        button.setText("Controllo la licenza...");
        new Thread(() -> {
            LicenseResult result;
            try {
                result = lookupLicense(activity, AppSession.INSTANCE.getAccountInfo().phone);
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "license_check_failed", "", e);
                result = new LicenseResult("Controllo licenza non riuscito: " + AppSession.statusText(e), "check_failed", false);
            }
            activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(activity, result, button, label, 10));
        }, "lorvalor-license-check").start();
    }

    /**
     * The licence of a phone number: GET <license_api_base_url>/api/license?phone=<digits> answers
     * JSON {valid, license_id, message, reason}. A valid licence keeps its id (tv_license_id, part of
     * the backup identity); HTTP 404 or valid false gives the not-registered result.
     */
    static LicenseResult lookupLicense(Context context, String phone) throws IOException, JSONException {
        String digits = AppSession.digitsOnly(phone);
        if (TextUtils.isEmpty(digits)) {
            return LicenseResult.notRegistered("Accedi a Telegram: la licenza si controlla con il numero dell'account.", "phone_missing");
        }
        SharedPreferences prefs = backupSettings(context);
        URL url = new URL(prefs.getString("license_api_base_url", "https://mediabox.example") + "/api/license?phone=" + URLEncoder.encode(digits, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while (input != null && (read = input.read(buffer)) > 0) body.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
            if (code == 200 && json.optBoolean("valid")) {
                prefs.edit().putString("tv_license_id", json.optString("license_id", "")).apply();
                return new LicenseResult(json.optString("message", "Licenza attiva per questo numero."), json.optString("reason", "active"), true);
            }
            if (code != 200 && code != 404) {
                throw new IOException("Servizio licenze: HTTP " + code);
            }
            return LicenseResult.notRegistered(json.optString("message", ""), json.optString("reason", ""));
        } finally {
            connection.disconnect();
        }
    }

    /** MainActivityTaskDispatcher 21: the user asks for an app update. */
    static void checkForUpdates(MainActivity activity) {
        activity.checkApkUpdate(true);
    }

    /**
     * Looks in the updates channel (joined first) for an APK newer than this app, off the UI thread.
     * A newer one is offered (ActivityState 13), unless the automatic check finds the version the
     * user skipped; userAsked also reports when there is none and when the check fails.
     */
    public void checkApkUpdate(boolean userAsked) {
        new Thread(() -> {
            try {
                AppSession.INSTANCE.joinUpdatesChannel();
                UpdateInfo update = AppSession.INSTANCE.findLatestAppUpdate(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                if (update != null && (userAsked || !update.cacheKey().equals(backupSettings(this).getString("apk_update_skipped", "")))) {
                    main.post(new ActivityState(this, update, 13));
                } else if (userAsked) {
                    main.post(new UiTaskRunnable(this, update, (Object) "L'app e' aggiornata.", 3));
                }
            } catch (Exception e) {
                if (userAsked) main.post(new ExceptionReporter(this, e, 0));
                else LorvalorSupport.appendDebugLog(this, "apk_update_check_failed", "userAsked=false", e);
            }
        }, "lorvalor-apk-check").start();
    }

    /** ActivityState 13: offers a newer app version: download it, skip this version, or later. */
    static void applyUpdateInfo(MainActivity mainActivity, UpdateInfo updateInfo) {
        new AlertDialog.Builder(mainActivity).setTitle("Aggiornamento disponibile")
                .setMessage(updateInfo.toDetailText())
                .setPositiveButton("Scarica", new DialogClickListener(mainActivity, updateInfo, "Scarico la versione " + updateInfo.versionCode + "...", 1))
                .setNeutralButton("Salta questa versione", new DialogClickHandler2(mainActivity, updateInfo, 4))
                .setNegativeButton("Piu' tardi", null)
                .show();
    }

    /** DialogClickHandler2 4, "Salta questa versione": the automatic check offers it no more. */
    static void onUpdateDialogChoice(MainActivity mainActivity, UpdateInfo info, DialogInterface dialog, int which) {
        backupSettings(mainActivity).edit().putString("apk_update_skipped", info.cacheKey()).apply();
        onUpdateInfoResult(mainActivity, info, "Versione " + info.versionCode + " saltata.");
    }

    /**
     * DialogClickListener 1, "Scarica": downloads the APK through TDLib (AppSession.downloadAppUpdate)
     * into files/apk_updates and checks its SHA-256, off the UI thread; then preload.b_2 7
     * (applyUpdateFile) offers it. Progress and failure go to UiTaskRunnable 3 (onUpdateInfoResult).
     */
    static void onUpdateDialogClick(MainActivity activity, UpdateInfo updateInfo, String string, DialogInterface dialog, int which) {
        onUpdateInfoResult(activity, updateInfo, string);
        new Thread(() -> {
            try {
                File downloaded = AppSession.INSTANCE.downloadAppUpdate(updateInfo,
                        (code, note) -> activity.main.post(new UiTaskRunnable(activity, updateInfo, (Object) note, 3)));
                File apk = new File(activity.getFilesDir(), "apk_updates/" + new File(updateInfo.fileName).getName());
                unpackTelegramFile(downloaded, apk);
                checkSha256(apk, updateInfo.sha256);
                activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(activity, updateInfo, apk,
                        "Versione " + updateInfo.versionCode + " scaricata.", 7));
            } catch (Exception e) {
                activity.main.post(new ExceptionReporter(activity, e, 1));
            }
        }, "lorvalor-apk-download").start();
    }

    /** UiTaskRunnable 3: a step or the outcome of an update, on the updates label of the settings or the status line. */
    static void onUpdateInfoResult(MainActivity mainActivity, UpdateInfo updateInfo, String string) {
        TextView label = updatesLabel(mainActivity);
        label.setText(updateInfo == null ? string : updateInfo.fileName + ": " + string);
    }

    /** preload.b_2 7: the APK is downloaded; it is kept for installUpdate and offered for install. */
    public static void applyUpdateFile(MainActivity mainActivity, UpdateInfo updateInfo, File file, String string) {
        mainActivity.downloadedUpdate = updateInfo;
        mainActivity.downloadedUpdateFile = file;
        onUpdateInfoResult(mainActivity, updateInfo, string);
        new AlertDialog.Builder(mainActivity).setTitle("Aggiornamento scaricato")
                .setMessage(string + "\n\n" + updateInfo.toDetailText())
                .setPositiveButton("Installa", new DialogClickHandler(mainActivity, updateInfo, file, string, 2))
                .setNegativeButton("Piu' tardi", null)
                .show();
    }

    /** DialogClickHandler 2, "Installa": hands the APK to the package installer through the FileProvider. */
    static void onUpdateDialogClick(MainActivity activity, UpdateInfo updateInfo, File file, String string, DialogInterface dialogInterface, int which) {
        LorvalorSupport.appendDebugLog(activity, "apk_update_install", string + " " + file.getName(), null);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(activity, UPDATE_FILE_AUTHORITY, file), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            // No package installer: MainErrorTask 1 from the "Installa" of the dialog, 0 from installUpdate.
            activity.main.post(dialogInterface != null ? new MainErrorTask(activity, null, e, updateInfo.versionCode)
                    : new MainErrorTask(activity, updateInfo.versionCode, null, e));
        }
    }

    /** MainActivityTaskDispatcher 22: installs the update downloaded last, or looks for one. */
    static void installUpdate(MainActivity activity) {
        if (activity.downloadedUpdateFile != null && activity.downloadedUpdateFile.isFile()) {
            onUpdateDialogClick(activity, activity.downloadedUpdate, activity.downloadedUpdateFile, "Installo la versione scaricata", null, DialogInterface.BUTTON_POSITIVE);
        } else {
            activity.checkApkUpdate(true);
        }
    }

    /** Throws when the file's SHA-256 is not the published one (hex); an empty one checks nothing. */
    static void checkSha256(File file, String expected) throws IOException, NoSuchAlgorithmException {
        if (TextUtils.isEmpty(expected)) return;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        if (!hex.toString().equalsIgnoreCase(expected.trim())) {
            throw new IOException("SHA-256 di " + file.getName() + " diverso da quello pubblicato.");
        }
    }

    /**
     * Brings the catalogue (lorvalor_media.db) to the newest of its channel (telegram_db_channel_id)
     * off the UI thread, with the chip on screen (updateCatalogue); the home rows are rebuilt after a
     * change. userAsked also reports when it is already the newest, and a failure.
     */
    public void checkRemoteDatabaseVersion(boolean userAsked) {
        long chatId = backupSettings(this).getLong("telegram_db_channel_id", 0L);
        if (chatId == 0L || dbUpdateRunning) {
            if (userAsked) onUpdateInfoResult(this, null, chatId == 0L ? "Nessun catalogo importato da Telegram." : "Aggiornamento catalogo gia' in corso.");
            return;
        }
        dbUpdateRunning = true;
        showDbStatus(this, "Controllo il catalogo");
        TextView label = updateStatusText != null && updateStatusText.getParent() != null ? updateStatusText : statusLine;
        new Thread(() -> {
            String result;
            boolean changed = false;
            try {
                String updated = updateCatalogue(this, chatId, label, userAsked);
                changed = updated != null;
                result = changed ? updated : "Il catalogo e' gia' il piu' recente.";
            } catch (Exception e) {
                if (userAsked) main.post(new ExceptionReporter(this, e, 2));
                else LorvalorSupport.appendDebugLog(this, "catalogue_update_failed", "chat=" + chatId, e);
                result = null;
            } finally {
                dbUpdateRunning = false;
            }
            String text = result;
            boolean refresh = changed;
            main.post(() -> {
                hideDbStatus(this);
                if (text != null && (userAsked || refresh)) onUpdateInfoResult(this, null, text);
                if (refresh && currentSurface == SURFACE_HOME) showHomeScreen(this);
            });
        }, "lorvalor-db-update").start();
    }

    /**
     * One catalogue update. With a manifest (AppSession.fetchManifest): nothing when the catalogue's
     * version (its PRAGMA user_version) is the latest; else the patches from that version on are
     * downloaded, checked and applied in order, the full snapshot first when no chain of patches
     * starts there. Without a manifest the channel's newest database, when it is another message than
     * the one imported, is offered to the user (offerCatalogueDatabase). Returns what was done, null
     * when nothing was new.
     */
    static String updateCatalogue(MainActivity activity, long chatId, TextView label, boolean userAsked) throws Exception {
        AppSession session = AppSession.INSTANCE;
        SharedPreferences prefs = backupSettings(activity);
        String name = prefs.getString("telegram_db_file_name", "");
        StatusCallback callback = new StatusCallback(activity, label, 0);
        PatchManifest manifest;
        try {
            manifest = session.fetchManifest(chatId, name, callback, false, false);
        } catch (IllegalStateException noManifest) {
            return offerCatalogueDatabase(activity, session.findDatabaseCandidate(chatId, name, false, false), userAsked);
        }
        String version = String.valueOf(catalogueVersion(activity));
        if (version.equals(manifest.latestVersion)) {
            return null;
        }
        ArrayList<PatchInfo> chain = patchChain(manifest, version);
        if (chain == null) {
            installCatalogueSnapshot(activity, chatId, name, callback, manifest.snapshotSha256);
            version = String.valueOf(catalogueVersion(activity));
            chain = patchChain(manifest, version);
            if (chain == null) {
                throw new IllegalStateException("Nessuna patch porta il catalogo dalla versione " + version + " alla " + manifest.latestVersion + ".");
            }
        }
        for (PatchInfo patch : chain) {
            FileEntry2 entry = session.downloadPatchDatabase(chatId, patch.messageId, callback);
            checkSha256(entry.file, patch.sha256);
            applyCataloguePatch(activity, entry.file, Integer.parseInt(patch.toVersion.trim()));
        }
        LorvalorSupport.appendDebugLog(activity, "catalogue_updated", "chat=" + chatId + " from=" + version + " to=" + manifest.latestVersion
                + " patches=" + chain.size(), null);
        return "Catalogo aggiornato alla versione " + manifest.latestVersion + ".";
    }

    /** The catalogue's version, its PRAGMA user_version; 0 without a catalogue. */
    static int catalogueVersion(Context context) {
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(context);
        if (db == null) return 0;
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    /** The patches that lead from version to the manifest's latest, in order; null when none do. */
    static ArrayList<PatchInfo> patchChain(PatchManifest manifest, String version) {
        ArrayList<PatchInfo> chain = new ArrayList<>();
        while (!version.equals(manifest.latestVersion)) {
            PatchInfo next = null;
            for (PatchInfo patch : manifest.patches) {
                if (version.equals(patch.fromVersion)) next = patch;
            }
            if (next == null || chain.size() >= manifest.patches.size()) return null;
            chain.add(next);
            version = next.toVersion;
        }
        return chain;
    }

    /**
     * The channel's newest full catalogue (AppSession.fetchDatabase), checked against the manifest's
     * SHA-256, in place of lorvalor_media.db; library packages imported into the old one can come again.
     */
    static FileEntry2 installCatalogueSnapshot(MainActivity activity, long chatId, String name, StatusCallback callback, String sha256) throws Exception {
        FileEntry2 entry = AppSession.INSTANCE.fetchDatabase(chatId, name, callback, false, false);
        checkSha256(entry.file, sha256);
        installTelegramCatalog(activity, entry);
        backupSettings(activity).edit().putString("telegram_db_file_name", entry.name).putLong("telegram_db_message_id", entry.messageId)
                .remove("telegram_imported_packages").apply();
        return entry;
    }

    /**
     * Applies one patch, a gzip or plain SQLite database with the rows of catalogue tables that its
     * version adds or changes, to lorvalor_media.db in one transaction: each of its tables is merged
     * into the catalogue's table of the same name (created, or widened by the columns it lacks), rows
     * with the same id replaced; then the catalogue takes the patch's version.
     */
    static void applyCataloguePatch(MainActivity activity, File patchFile, int version) throws IOException {
        File source = new File(activity.getCacheDir(), "catalogue_patch.db");
        unpackTelegramFile(patchFile, source);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("lorvalor_media.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("ATTACH DATABASE ? AS patch", new Object[] {source.getPath()});
            db.beginTransaction();
            try {
                ArrayList<String[]> tables = new ArrayList<>();
                try (Cursor cursor = db.rawQuery("SELECT name, sql FROM patch.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null)) {
                    while (cursor.moveToNext()) tables.add(new String[] {cursor.getString(0), cursor.getString(1)});
                }
                for (String[] table : tables) {
                    ArrayList<String> columns = telegramColumns(db, "patch", table[0]);
                    if (telegramColumns(db, "main", table[0]).isEmpty()) db.execSQL(table[1]);
                    telegramAddColumns(db, table[0], columns);
                    String list = "\"" + TextUtils.join("\", \"", columns) + "\"";
                    db.execSQL("INSERT OR REPLACE INTO main.\"" + table[0] + "\" (" + list + ") SELECT " + list + " FROM patch.\"" + table[0] + "\"");
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.execSQL("DETACH DATABASE patch");
        } finally {
            db.close();
            source.delete();
        }
    }

    /** The catalogue chip, top right of the screen, with the dots of MainActivityTicker 3. */
    static void showDbStatus(MainActivity activity, String text) {
        if (activity.dbStatusChip == null) {
            TextView chip = new TextView(activity);
            chip.setTextColor(Color.WHITE);
            chip.setBackgroundColor(Color.argb(220, 12, 118, 126));
            chip.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
            ((FrameLayout) activity.appRoot).addView(chip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            activity.dbStatusChip = chip;
            activity.dbStatusTicker = new MainActivityTicker(activity, 3);
        }
        activity.dbStatusText = text;
        activity.dbStatusDots = 0;
        activity.dbStatusVisible = true;
        activity.dbStatusChip.setVisibility(View.VISIBLE);
        activity.updateDbStatusChip();
        activity.main.removeCallbacks(activity.dbStatusTicker);
        activity.main.postDelayed(activity.dbStatusTicker, 550L);
    }

    static void hideDbStatus(MainActivity activity) {
        activity.dbStatusVisible = false;
        if (activity.dbStatusChip != null) {
            activity.main.removeCallbacks(activity.dbStatusTicker);
            activity.dbStatusChip.setVisibility(View.GONE);
        }
    }

    public void updateDbStatusChip() {
        StringBuilder dots = new StringBuilder();
        for (int dot = 0; dot < dbStatusDots; dot++) dots.append('.');
        dbStatusChip.setText(dbStatusText + dots);
    }
    // ---- home, surfaces, key/focus ----
    /**
     * currentSurface values of the surfaces built here. The others: 4 the inline album (below too,
     * MainActivityTicker mode 2), 5 the wait for the Trakt link, 6 the settings, 7 the downloads
     * (MainActivityTicker mode 0).
     */
    static final int SURFACE_HOME = 0;
    static final int SURFACE_FAVORITES = 1;
    static final int SURFACE_GRID = 2;
    static final int SURFACE_LIST = 3;
    static final int SURFACE_ALBUM = 4;
    /** The drawer, in the order onDrawerItemClicked reads its positions. */
    static final String[] DRAWER_ITEMS = {"Home", "Preferiti", "Impostazioni", "Aiuto", "Info"};
    /** Panel kinds: what the panel laid over the surface shows. */
    static final int PANEL_NONE = 0;
    static final int PANEL_DETAILS = 1;
    static final int PANEL_HELP = 2;

    LibraryRepository repository;
    MediaCardCache cardCache;
    ListView drawer;
    TextView appTitle;
    /** The banner over the home rows with the focused entry (MainLayoutTask). */
    FrameLayout heroBanner;
    TextView heroTitle;
    MainLayoutTask heroTask;
    /** The vertical scroller of the current surface and its content. */
    ScrollView surfaceScroll;
    LinearLayout rowsColumn;
    /** The rows of cards of the current surface, top to bottom: the D-pad moves between them. */
    final ArrayList<LinearLayout> cardRows = new ArrayList<>();
    /** The library sections behind the channel strip (ChannelClickListener's categories). */
    final ArrayList<HomeSection> channelSections = new ArrayList<>();
    /** The containers opened one inside the other (library, series, season...); Back goes up. */
    final ArrayList<MediaEntry> browseStack = new ArrayList<>();
    int focusedRow;
    int focusedColumn;
    /** Raised each time a surface is built: loads started for an older surface are dropped. */
    volatile long surfaceGeneration;
    /** The surface generation the next ListActionRunnable result belongs to. */
    volatile long listGeneration;
    /** Raised each time an entry is opened, so that only the last open launches anything. */
    volatile long openGeneration;
    String browseTitle = "";
    boolean resumedOnce;
    ScrollView panelScroll;
    TextView panelTitle;
    Button panelButton;
    LinearLayout panelLayout;
    View[] panelViews = new View[0];
    View[] panelOtherViews = new View[0];
    int panelKind;
    /** The view that had the focus when the panel opened; it gets it back when the panel closes. */
    View panelReturnFocus;
    MediaEntry albumInlineAlbum;
    LinearLayout albumTrackList;
    TextView albumLabel;
    long albumFocusTrackId;
    volatile boolean albumRefreshRunning;
    MainActivityTicker albumTicker;
    MainActivityTicker dbCheckTicker;
    MainActivityTicker apkCheckTicker;
    MainActivityTicker backupTicker;
    MainActivityTicker dueBackupTicker;
    /** The entry PlayerActivity asked to play again once Telegram is logged in again. */
    long pendingRetryMediaId;
    long pendingRetryResumeMs;

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
    }

    /**
     * The extras of a launch intent, from onCreate and, because the app's own intents come with
     * CLEAR_TOP|SINGLE_TOP, from onNewIntent: the Telegram login PlayerActivity sends the user
     * back to (and the entry to play again after it), the album, artist or playlists the music
     * player asks for, the entry a TV home card opens, and the crypto benchmark.
     */
    static void handleLaunchIntent(MainActivity activity, Intent intent) {
        if (intent == null) return;
        long retryId = intent.getLongExtra("retry_play_media_id_after_telegram_login", 0L);
        if (retryId > 0L) {
            activity.pendingRetryMediaId = retryId;
            activity.pendingRetryResumeMs = Math.max(0L, intent.getLongExtra("retry_play_resume_ms_after_telegram_login", 0L));
        }
        // open_telegram_login, force_telegram_relogin (and a shared t.me link).
        handleTelegramIntent(activity, intent);
        long trackId = intent.getLongExtra("open_music_track_item_id", 0L);
        if (trackId > 0L) {
            new Thread(() -> openAlbumOfTrack(activity, trackId), "lorvalor-open-album").start();
        }
        String artist = intent.getStringExtra("open_music_artist_name");
        if (!TextUtils.isEmpty(artist)) {
            new Thread(() -> openArtistByName(activity, artist), "lorvalor-open-artist").start();
        }
        if (intent.getBooleanExtra("open_music_playlists", false)) {
            loadPlaylists(activity);
        }
        long mediaId = intent.getLongExtra("debug_open_media_id", 0L);
        if (mediaId > 0L) {
            openMediaById(activity, mediaId, -1L);
        }
        // Logs the CPU/crypto capabilities once per process and runs the benchmark when the intent
        // (crypto_benchmark) or the preference asks for it.
        CpuCryptoDiagnostics.logCryptoDiagnostics(activity);
    }

    /**
     * Plays the entry PlayerActivity gave up on when its Telegram session was lost; to be called
     * once Telegram is ready again. Nothing happens when no entry is waiting.
     */
    static void retryPlaybackAfterTelegramLogin(MainActivity activity) {
        long mediaId = activity.pendingRetryMediaId;
        if (mediaId <= 0L) return;
        activity.pendingRetryMediaId = 0L;
        openMediaById(activity, mediaId, activity.pendingRetryResumeMs);
    }

    /**
     * Reads the entry in the background and opens it; resumeMs >= 0 plays it from there.
     */
    static void openMediaById(MainActivity activity, long mediaId, long resumeMs) {
        long generation = ++activity.openGeneration;
        new Thread(() -> {
            MediaEntry entry = null;
            try {
                entry = activity.repository.getItem(mediaId);
            } catch (Exception e) {
                Log.w("LorvalorTV", "open media " + mediaId + " failed", e);
            }
            MediaEntry found = entry;
            activity.main.post(() -> {
                if (generation != activity.openGeneration) return;
                if (found == null) {
                    Toast.makeText(activity, "Contenuto non trovato nel catalogo.", Toast.LENGTH_LONG).show();
                } else if (resumeMs >= 0L && isPlayable(found)) {
                    activity.main.post(new StreamLaunchTask(activity, resumeMs, found, 0, found, 0));
                } else {
                    openMediaEntry(activity, found, (View) null);
                }
            });
        }, "lorvalor-open-media").start();
    }

    /**
     * Finds the artist in the music libraries and opens its albums.
     */
    static void openArtistByName(MainActivity activity, String name) {
        MediaEntry artist = null;
        try {
            for (UserEntry library : activity.repository.getLibraries()) {
                if (!"music".equals(library.type)) continue;
                artist = activity.repository.findArtistByName(library.id, name);
                if (artist != null) break;
            }
        } catch (Exception e) {
            Log.w("LorvalorTV", "artist lookup failed", e);
        }
        MediaEntry found = artist;
        activity.main.post(() -> {
            if (found == null) {
                Toast.makeText(activity, "Artista non trovato: " + name, Toast.LENGTH_LONG).show();
            } else {
                openMediaEntry(activity, found, (View) null);
            }
        });
    }

    /**
     * On a background thread: the album of the track (open_music_track_item_id), opened inline
     * with that track focused.
     */
    static void openAlbumOfTrack(MainActivity mainActivity, long number) {
        MediaEntry album = null;
        try {
            album = mainActivity.repository.getAlbumForTrack(number);
        } catch (Exception e) {
            Log.w("LorvalorTV", "album lookup failed", e);
        }
        MediaEntry found = album;
        mainActivity.main.post(() -> {
            if (found == null) {
                Toast.makeText(mainActivity, "Album non trovato per questo brano.", Toast.LENGTH_LONG).show();
                return;
            }
            mainActivity.albumFocusTrackId = number;
            showAlbumInline(mainActivity, found);
        });
    }

    // MainActivityTicker's jobs.

    /**
     * The maintenance loops (MainActivityTicker 4, 5, 6, and 7 when a backup is due), started each
     * time the activity comes to the front. Each loop stops by itself when
     * canRunBackgroundMaintenance() turns false.
     */
    static void startBackgroundMaintenance(MainActivity activity) {
        if (activity.dbCheckTicker == null) {
            activity.dbCheckTicker = new MainActivityTicker(activity, 4);
            activity.apkCheckTicker = new MainActivityTicker(activity, 5);
            activity.backupTicker = new MainActivityTicker(activity, 6);
            activity.dueBackupTicker = new MainActivityTicker(activity, 7);
        }
        activity.main.removeCallbacks(activity.dbCheckTicker);
        activity.main.removeCallbacks(activity.apkCheckTicker);
        activity.main.removeCallbacks(activity.backupTicker);
        activity.main.removeCallbacks(activity.dueBackupTicker);
        activity.main.postDelayed(activity.dbCheckTicker, 30000L);
        activity.main.postDelayed(activity.apkCheckTicker, 90000L);
        activity.main.postDelayed(activity.backupTicker, 3600000L);
        if (settings(activity).getBoolean("user_state_backup_dirty", false)) {
            activity.main.postDelayed(activity.dueBackupTicker, 120000L);
        }
    }

    /**
     * Re-reads the tracks of the inline album: their progress moves while the music plays.
     * rebuild redraws the rows; otherwise (MainActivityTicker 2, every 650 ms) they change in
     * place. A read still running skips this turn.
     */
    public void refreshAlbumInlineState(boolean rebuild) {
        MediaEntry album = albumInlineAlbum;
        if (album == null || albumTrackList == null || albumRefreshRunning) return;
        albumRefreshRunning = true;
        long generation = surfaceGeneration;
        new Thread(() -> {
            List tracks;
            try {
                tracks = repository.getAlbumTracks(album.rowId);
            } catch (Exception e) {
                Log.w("LorvalorTV", "album refresh failed", e);
                tracks = new ArrayList();
            } finally {
                albumRefreshRunning = false;
            }
            main.post(rebuild
                    ? new ListRefreshTask(this, album, albumLabel, albumTrackList, tracks, generation)
                    : new ListRefreshTask(this, albumLabel, tracks, album, generation, albumTrackList));
        }, "lorvalor-album-refresh").start();
    }

    // The home surface: the rows of the catalogue.

    /** The home: the banner of the focused entry and the rows, first from the catalogue read. */
    static void showHomeScreen(MainActivity activity) {
        beginSurface(activity, SURFACE_HOME);
        activity.browseStack.clear();
        FrameLayout hero = new FrameLayout(activity);
        hero.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10));
        LinearLayout heroText = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        TextView heroTitle = new TextView(activity);
        heroTitle.setTextColor(Color.WHITE);
        heroTitle.setTextSize(22);
        heroTitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroTitle.setSingleLine(true);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroText.addView(heroTitle);
        TextView heroDetail = new TextView(activity);
        heroDetail.setTextColor(Color.rgb(200, 210, 222));
        heroDetail.setTextSize(14);
        heroDetail.setMaxLines(2);
        heroDetail.setEllipsize(TextUtils.TruncateAt.END);
        heroText.addView(heroDetail);
        hero.addView(heroText);
        hero.setVisibility(View.GONE);
        activity.homeColumn.addView(hero, activity.homeColumn.getChildCount() - 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(activity.phoneSurface ? 64 : 84)));
        activity.heroBanner = hero;
        activity.heroTitle = heroTitle;
        refreshMainList(activity);
    }

    /**
     * Clears homeColumn for a new surface: the app title and the status line stay on top, a
     * vertical scroller takes the rest. Loads still running for the old surface are dropped.
     */
    static void beginSurface(MainActivity activity, int surface) {
        if (activity.panelKind != PANEL_NONE) closePanel(activity);
        activity.currentSurface = surface;
        activity.surfaceGeneration++;
        if (surface != SURFACE_ALBUM) {
            activity.albumInlineAlbum = null;
            activity.albumTrackList = null;
            if (activity.albumTicker != null) activity.main.removeCallbacks(activity.albumTicker);
        }
        if (activity.heroTask != null) activity.main.removeCallbacks(activity.heroTask);
        activity.heroBanner = null;
        activity.heroTitle = null;
        activity.homeColumn.removeAllViews();
        detach(activity.appTitle);
        detach(activity.statusLine);
        activity.homeColumn.addView(activity.appTitle);
        activity.homeColumn.addView(activity.statusLine);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout rows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        rows.setPadding(0, activity.dp(8), 0, activity.dp(24));
        scroll.addView(rows);
        activity.homeColumn.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.surfaceScroll = scroll;
        activity.rowsColumn = rows;
        activity.cardRows.clear();
        activity.rowSections.clear();
        activity.focusedRow = 0;
        activity.focusedColumn = 0;
    }

    /**
     * A D-pad stop. On the TV surface it keeps the focus also while the window is in touch mode
     * (some TV devices start in it), so the D-pad always has a view to move from.
     */
    static void makeFocusable(MainActivity activity, View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(!activity.phoneSurface);
    }

    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** The HomeSection of each row of cardRows (null for rows that are not a home section). */
    final ArrayList<HomeSection> rowSections = new ArrayList<>();
    LinearLayout channelStrip;
    LinearLayout channelPreview;
    HorizontalScrollView channelPreviewScroller;
    TextView channelPreviewTitle;

    /** MainTaskDispatcher 0: reads the home rows again; the focus stays where it is. */
    static void refreshMainList(MainActivity activity) {
        if (activity.currentSurface != SURFACE_HOME) return;
        long generation = activity.surfaceGeneration;
        activity.listGeneration = generation;
        new Thread(() -> {
            ArrayList<HomeSection> sections = new ArrayList<>();
            sections.add(new HomeSection("Continua a guardare", cachedSection(activity, "continua_a_guardare", loadHistoryItems(activity))));
            sections.add(new HomeSection("Aggiunti di recente", cachedSection(activity, "aggiunti_di_recente", loadRecentItems(activity))));
            sections.add(new HomeSection("Preferiti", loadFavoriteItems(activity)));
            List channels = loadChannelItems(activity);
            sections.add(new HomeSection("Librerie", channels));
            ArrayList<HomeSection> categories = new ArrayList<>();
            for (Object channel : channels) {
                MediaEntry library = (MediaEntry) channel;
                categories.add(new HomeSection("library:" + library.rowId, library.title,
                        cachedSection(activity, "library:" + library.rowId, loadSectionItems(activity, "library:" + library.rowId, 30))));
            }
            activity.main.post(new ListActionRunnable(activity, sections, 4));
            ChannelSnapshot snapshot = new ChannelSnapshot(channels, categories, generation);
            activity.main.post(() -> applyChannelSnapshot(activity, snapshot));
        }, "lorvalor-home-rows").start();
    }

    /**
     * Keeps the last good read of a row in the card cache: an empty read (the catalogue being
     * replaced, a read error) shows the cached cards instead.
     */
    static List cachedSection(MainActivity activity, String scope, List items) {
        if (items != null && !items.isEmpty()) {
            activity.cardCache.save("home_" + scope, items);
            return items;
        }
        return activity.cardCache.load("home_" + scope, true);
    }

    /** The items of a home section by its id, read again for refreshRowAt and "Vedi tutto". */
    static List loadSectionItems(MainActivity activity, String sectionId, int limit) {
        try {
            if (sectionId.startsWith("library:")) {
                return activity.repository.getLibraryItems(limit, Long.parseLong(sectionId.substring(8)));
            }
            switch (sectionId) {
                case "continua_a_guardare":
                    return activity.repository.getContinueWatching(limit);
                case "aggiunti_di_recente":
                    return loadRecentItems(activity);
                case "preferiti":
                    return activity.repository.queryMediaItems(" WHERE fav.id IS NOT NULL ", new String[0], limit, 0, " ORDER BY __FAVORITE_DATE__ DESC, i.id DESC ", false);
                case "librerie":
                    return loadChannelItems(activity);
                default:
                    return loadAllItems(activity);
            }
        } catch (Exception e) {
            Log.w("LorvalorTV", "section " + sectionId + " read failed", e);
            return new ArrayList();
        }
    }

    /** ListProvider 5: the latest additions of the catalogue. */
    static List loadRecentItems(MainActivity activity) {
        try {
            return activity.repository.homeLatest();
        } catch (Exception e) {
            Log.w("LorvalorTV", "recent items read failed", e);
            return new ArrayList();
        }
    }

    /** ListProvider 6: the favourites, last added first. */
    static List loadFavoriteItems(MainActivity activity) {
        return loadSectionItems(activity, "preferiti", 60);
    }

    /** ListProvider 7: what the user was watching, and the next episodes of the series started. */
    static List loadHistoryItems(MainActivity activity) {
        return loadSectionItems(activity, "continua_a_guardare", 30);
    }

    /** ListProvider 10: the libraries of the catalogue, as channel cards. */
    static List loadChannelItems(MainActivity activity) {
        ArrayList<MediaEntry> channels = new ArrayList<>();
        try {
            for (UserEntry library : activity.repository.getLibraries()) {
                channels.add(new MediaEntry(library.id, library.id, "library", library.name, libraryKindLabel(library.type), 0,
                        "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0, 0.0, 0, 0, "", "", library.name, library.type, false, 0L, 0L));
            }
        } catch (Exception e) {
            Log.w("LorvalorTV", "libraries read failed", e);
        }
        return channels;
    }

    static String libraryKindLabel(String type) {
        if ("series".equals(type)) return "Serie TV";
        if ("music".equals(type)) return "Musica";
        if ("movies".equals(type) || "movie".equals(type)) return "Film";
        return TextUtils.isEmpty(type) ? "Libreria" : type;
    }

    /** ListProvider default: every title of the catalogue (episodes, seasons and tracks aside), A to Z. */
    static List loadAllItems(MainActivity activity) {
        try {
            return activity.repository.queryItemSummaries(" WHERE i.type NOT IN ('season','episode','track') ", new String[0], 500, 0,
                    " ORDER BY COALESCE(i.sort_title, i.title) COLLATE NOCASE, i.id ");
        } catch (Exception e) {
            Log.w("LorvalorTV", "all items read failed", e);
            return new ArrayList();
        }
    }

    /** A stable id for a home section from its title: "Aggiunti di recente" -> "aggiunti_di_recente". */
    static String homeSectionIdForTitleStatic(String title) {
        if (title == null) return "";
        String plain = Normalizer.normalize(title.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /** ListActionRunnable 4: draws the home rows; a row without items is left out. */
    static void showLoadedRows(MainActivity activity, List items) {
        if (activity.currentSurface != SURFACE_HOME || activity.listGeneration != activity.surfaceGeneration) return;
        int row = activity.focusedRow;
        int column = activity.focusedColumn;
        activity.rowsColumn.removeAllViews();
        activity.cardRows.clear();
        activity.rowSections.clear();
        activity.channelStrip = null;
        activity.channelPreview = null;
        for (Object item : items) {
            HomeSection section = (HomeSection) item;
            if (section.items == null || section.items.isEmpty()) continue;
            if ("librerie".equals(section.id)) {
                addChannelRows(activity, section);
            } else {
                addHomeRow(activity, section);
            }
        }
        if (activity.cardRows.isEmpty()) {
            showEmptyHome(activity);
            return;
        }
        if (!activity.phoneSurface) {
            activity.main.post(new ActivityIntTask(activity, row, column, 0));
        }
    }

    /** No catalogue yet (or an empty one): says how to get it, with a button that reads again. */
    static void showEmptyHome(MainActivity activity) {
        TextView text = new TextView(activity);
        text.setTextColor(Color.rgb(200, 210, 222));
        text.setTextSize(18);
        text.setText(activity.getDatabasePath("lorvalor_media.db").isFile()
                ? "Il catalogo non contiene ancora titoli."
                : "Catalogo non ancora importato: accedi a Telegram per scaricarlo.");
        activity.rowsColumn.addView(text);
        Button retry = new Button(activity);
        makeFocusable(activity, retry);
        retry.setText("Aggiorna");
        retry.setAllCaps(false);
        retry.setOnKeyListener(new ActivityKeyDispatcher(activity, 5));
        retry.setOnFocusChangeListener(new FocusChangeHandler2(activity, 0));
        retry.setOnClickListener(view -> populateRowsLambda(activity, retry, "Aggiorno...", view));
        activity.rowsColumn.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!activity.phoneSurface) retry.requestFocus();
    }

    /** ClickHandler 0: the empty home's button: reads the rows again, the button says so meanwhile. */
    static void populateRowsLambda(MainActivity mainActivity, Button button, String string, View view) {
        button.setEnabled(false);
        button.setText(string);
        refreshMainList(mainActivity);
    }

    static TextView sectionHeader(MainActivity activity, String title) {
        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextColor(Color.rgb(222, 230, 238));
        header.setTextSize(activity.phoneSurface ? 16 : 18);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, activity.dp(8), 0, activity.dp(2));
        return header;
    }

    /**
     * A titled row of cards in a horizontal scroller, added to the surface; its entry (the section
     * as a MediaEntry) is what "Vedi tutto" opens.
     */
    static LinearLayout addHomeRow(MainActivity activity, HomeSection section) {
        LinearLayout block = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        block.addView(sectionHeader(activity, section.title));
        LinearLayout row = addCardStrip(activity, block);
        HorizontalScrollView scroller = (HorizontalScrollView) row.getParent();
        activity.rowsColumn.addView(block);
        activity.cardRows.add(row);
        activity.rowSections.add(section);
        MediaEntry owner = new MediaEntry(0L, 0L, "section", section.title, "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", "", section.id, false, 0L, 0L);
        fillHorizontalRow(activity, owner, section.items, activity.surfaceGeneration, row, scroller);
        return row;
    }

    /** A horizontal row of cards in its own scroller, added to block. */
    static LinearLayout addCardStrip(MainActivity activity, LinearLayout block) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        row.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(10));
        row.setClipToPadding(false);
        scroller.addView(row);
        block.addView(scroller);
        return row;
    }

    /**
     * LayoutRunnable 0: puts the cards of items in a row (container, inside scroller); the row is
     * hidden when there are none. A section owner adds a last "Vedi tutto" card that opens all
     * of its items. Stale when sequence is not the current surface.
     */
    static void fillHorizontalRow(MainActivity activity, MediaEntry item, List items, long sequence, LinearLayout container, HorizontalScrollView horizontalScrollView) {
        if (sequence != activity.surfaceGeneration) return;
        container.removeAllViews();
        for (Object entry : items) {
            container.addView(buildCard(activity, (MediaEntry) entry, horizontalScrollView, ((MediaEntry) entry).rowId != 0L));
        }
        if (item != null && "section".equals(item.type) && !items.isEmpty()) {
            container.addView(buildMoreCard(activity, item, horizontalScrollView));
        }
        View block = (View) horizontalScrollView.getParent();
        if (block != null) block.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        horizontalScrollView.scrollTo(0, 0);
    }

    /** The last card of a home row: all the items of the section, in the grid. */
    static View buildMoreCard(MainActivity activity, MediaEntry section, HorizontalScrollView scroller) {
        TextView more = new TextView(activity);
        more.setText("Vedi tutto ›");
        more.setTextColor(Color.WHITE);
        more.setTextSize(activity.phoneSurface ? 13 : 15);
        more.setGravity(Gravity.CENTER);
        makeFocusable(activity, more);
        more.setClickable(true);
        more.setTag(section);
        more.setBackground(roundRect(Color.rgb(30, 38, 52), activity.dp(10)));
        more.setOnKeyListener(new ScrollKeyListener(activity, scroller, 0));
        more.setOnFocusChangeListener(new FocusChangeHandler2(activity, 0));
        more.setOnClickListener(view -> openSectionGrid(activity, section));
        int[] size = cardSize(activity, section);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size[0], size[1]);
        params.setMargins(0, 0, activity.dp(12), 0);
        more.setLayoutParams(params);
        return more;
    }

    /**
     * The libraries row (the channel strip) and, under it, the items of the selected library;
     * applyChannelSnapshot fills both.
     */
    static void addChannelRows(MainActivity activity, HomeSection section) {
        LinearLayout block = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        block.addView(sectionHeader(activity, section.title));
        LinearLayout strip = addCardStrip(activity, block);
        HorizontalScrollView stripScroller = (HorizontalScrollView) strip.getParent();
        TextView previewTitle = sectionHeader(activity, "");
        block.addView(previewTitle);
        LinearLayout preview = addCardStrip(activity, block);
        HorizontalScrollView previewScroller = (HorizontalScrollView) preview.getParent();
        activity.rowsColumn.addView(block);
        activity.cardRows.add(strip);
        activity.rowSections.add(section);
        activity.cardRows.add(preview);
        activity.rowSections.add(null);
        for (Object channel : section.items) {
            strip.addView(buildCard(activity, (MediaEntry) channel, stripScroller, true));
        }
        activity.channelStrip = strip;
        activity.channelPreview = preview;
        activity.channelPreviewScroller = previewScroller;
        activity.channelPreviewTitle = previewTitle;
    }

    /**
     * The libraries with their items: the strip's cards select a library (its items go in the row
     * under it) and, once selected, open it.
     */
    static void applyChannelSnapshot(MainActivity mainActivity, ChannelSnapshot channelSnapshot) {
        if (channelSnapshot.sequence != mainActivity.surfaceGeneration || mainActivity.channelStrip == null) return;
        mainActivity.channelSections.clear();
        mainActivity.channelSections.addAll(channelSnapshot.categories);
        MediaEntry[] channels = channelSnapshot.channels.toArray(new MediaEntry[0]);
        if (channels.length == 0) return;
        LinearLayout strip = mainActivity.channelStrip;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setOnClickListener(new ChannelClickListener(mainActivity, channels, (MediaEntry) strip.getChildAt(i).getTag(), strip,
                    mainActivity.channelPreview, null, mainActivity.channelSections, mainActivity.rowsColumn, mainActivity.channelPreviewScroller, 0));
        }
        selectChannel(mainActivity, channels, channels[0], strip, mainActivity.channelPreview, null, mainActivity.channelSections,
                mainActivity.rowsColumn, mainActivity.channelPreviewScroller, null);
    }

    /**
     * ChannelClickListener 0: the library becomes the selected one; its items fill the row under
     * the strip and a second click on it opens it whole.
     */
    static void selectChannel(MainActivity activity, MediaEntry[] items, MediaEntry selected, LinearLayout topRow, LinearLayout bottomRow, MediaEntry focused, List categories, LinearLayout layout, HorizontalScrollView scroller, View view) {
        new ActivityActionTask(activity, selected, topRow, 5).run();
        for (int i = 0; i < topRow.getChildCount(); i++) {
            View card = topRow.getChildAt(i);
            MediaEntry channel = (MediaEntry) card.getTag();
            card.setOnClickListener(new ChannelClickListener(activity, items, channel, topRow, bottomRow, focused, categories, layout, scroller,
                    channel.rowId == selected.rowId ? 1 : 0));
        }
        List channelItems = new ArrayList();
        for (Object category : categories) {
            HomeSection section = (HomeSection) category;
            if (("library:" + selected.rowId).equals(section.id)) channelItems = section.items;
        }
        if (activity.channelPreviewTitle != null && bottomRow == activity.channelPreview) {
            activity.channelPreviewTitle.setText("In " + selected.title);
        }
        MediaEntry owner = new MediaEntry(0L, 0L, "section", selected.title, "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", "", "library:" + selected.rowId, false, 0L, 0L);
        fillHorizontalRow(activity, owner, channelItems, activity.surfaceGeneration, bottomRow, scroller);
        if (focused != null) new ActivityActionTask(activity, focused, bottomRow, 3).run();
        if (activity.phoneSurface && view != null && topRow.getParent() instanceof HorizontalScrollView) {
            activity.main.post(new MainActivityTask(activity, view, topRow.getParent(), true, 0));
        }
    }

    /** ChannelClickListener 1: the selected library in the library grid (its genres, sort, filters and search). */
    static void openChannel(MainActivity activity, MediaEntry[] items, MediaEntry selected, LinearLayout topRow, LinearLayout bottomRow, MediaEntry focused, List categories, LinearLayout layout, HorizontalScrollView scroller, View view) {
        activity.loadMedia(selected.rowId, true);
    }

    /** A page of cards read for the grid surface. */
    static void applyContentPage(MainActivity mainActivity, ContentPage contentPage) {
        if (contentPage.sequence != mainActivity.surfaceGeneration) return;
        mainActivity.browseTitle = contentPage.title;
        mainActivity.listGeneration = contentPage.sequence;
        showLoadedList(mainActivity, contentPage.items);
    }

    /** "Vedi tutto": every item of a home section, in the grid. */
    static void openSectionGrid(MainActivity activity, MediaEntry section) {
        activity.browseStack.clear();
        activity.browseStack.add(section);
        beginGrid(activity, SURFACE_GRID, section);
        long generation = activity.surfaceGeneration;
        activity.listGeneration = generation;
        new Thread(() -> activity.main.post(new ListActionRunnable(activity, loadSectionItems(activity, section.extra, 300), 0)),
                "lorvalor-section").start();
    }

    // Cards.

    static int[] cardSize(MainActivity activity, MediaEntry entry) {
        boolean wide = entry != null && ("library".equals(entry.type) || "album".equals(entry.type) || "artist".equals(entry.type)
                || "playlist".equals(entry.type) || "season".equals(entry.type) || "section".equals(entry.type));
        if (activity.phoneSurface) return new int[]{activity.dp(wide ? 120 : 96), activity.dp(wide ? 120 : 144)};
        return new int[]{activity.dp(wide ? 160 : 120), activity.dp(wide ? 160 : 180)};
    }

    static GradientDrawable roundRect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** The placeholder of a card, two colours picked by the title; focused adds the teal frame. */
    static GradientDrawable cardBackground(MainActivity activity, MediaEntry entry, boolean focused) {
        int[][] palette = {
                {Color.rgb(17, 138, 130), Color.rgb(18, 31, 48)},
                {Color.rgb(117, 75, 168), Color.rgb(24, 25, 49)},
                {Color.rgb(190, 77, 92), Color.rgb(48, 24, 38)},
                {Color.rgb(219, 122, 66), Color.rgb(50, 31, 23)},
                {Color.rgb(55, 139, 92), Color.rgb(16, 42, 37)},
                {Color.rgb(54, 92, 168), Color.rgb(19, 31, 60)}
        };
        int[] colors = palette[Math.abs((entry == null ? "" : entry.title).hashCode() % palette.length)];
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(activity.dp(10));
        drawable.setStroke(focused ? activity.dp(3) : 0, focused ? Color.rgb(28, 218, 200) : Color.TRANSPARENT);
        return drawable;
    }

    static String initialsOf(String title) {
        StringBuilder letters = new StringBuilder();
        for (String word : (title == null ? "" : title.trim()).split("\\s+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) letters.append(Character.toUpperCase(word.charAt(0)));
            if (letters.length() >= 2) break;
        }
        return letters.length() == 0 ? "♪" : letters.toString();
    }

    /**
     * The card of an entry: the placeholder with its initials, the title laid over the bottom,
     * the favourite/watched mark and the progress strip. OK opens it (ItemClickListener3), the
     * D-pad moves across rows (KeyHandler2) and the focus shows it in the banner (FocusListener2).
     */
    static FrameLayout buildCard(MainActivity activity, MediaEntry entry, HorizontalScrollView scroller, boolean enabled) {
        FrameLayout card = new FrameLayout(activity);
        makeFocusable(activity, card);
        card.setClickable(true);
        card.setTag(entry);
        card.setBackground(cardBackground(activity, entry, false));
        card.setAlpha(enabled ? 1f : 0.5f);
        TextView initials = new TextView(activity);
        initials.setText(initialsOf(entry.title));
        initials.setTextColor(Color.argb(150, 255, 255, 255));
        initials.setTextSize(activity.phoneSurface ? 26 : 32);
        initials.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(initials, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        ((FrameLayout.LayoutParams) initials.getLayoutParams()).topMargin = activity.dp(activity.phoneSurface ? 18 : 28);
        TextView label = new TextView(activity);
        card.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        styleCompactOverlayLabelLambda(activity, card, label, entry, entry.displayTitle());
        TextView marker = new TextView(activity);
        marker.setTag("marker");
        marker.setTextColor(Color.WHITE);
        marker.setTextSize(13);
        marker.setGravity(Gravity.CENTER);
        marker.setBackground(roundRect(Color.argb(190, 0, 0, 0), activity.dp(6)));
        card.addView(marker, new FrameLayout.LayoutParams(activity.dp(26), activity.dp(22), Gravity.TOP | Gravity.END));
        View progress = new View(activity);
        progress.setTag("progress");
        progress.setBackgroundColor(Color.rgb(28, 218, 200));
        card.addView(progress, new FrameLayout.LayoutParams(0, activity.dp(4), Gravity.BOTTOM | Gravity.START));
        int[] size = cardSize(activity, entry);
        updateCardState(card, entry.progressPercent(), entry.watched, entry.favorite, size[0]);
        card.setOnClickListener(new ItemClickListener3(activity, entry, enabled));
        card.setOnKeyListener(new KeyHandler2(activity, entry, enabled));
        card.setOnFocusChangeListener(new FocusListener2(activity, new FocusTarget(entry, scroller), 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size[0], size[1]);
        params.setMargins(0, 0, activity.dp(12), 0);
        card.setLayoutParams(params);
        card.post(new LayoutTask(activity, card, label, entry, entry.displayTitle(), 1));
        return card;
    }

    /** The mark (favourite wins over watched) and the progress strip of a card or list row. */
    static void updateCardState(View view, int percent, boolean watched, boolean favorite, int width) {
        View marker = view.findViewWithTag("marker");
        if (marker instanceof TextView) {
            ((TextView) marker).setText(favorite ? "★" : watched ? "✓" : "");
            marker.setVisibility(favorite || watched ? View.VISIBLE : View.GONE);
        }
        View progress = view.findViewWithTag("progress");
        if (progress != null) {
            ViewGroup.LayoutParams params = progress.getLayoutParams();
            params.width = width * Math.max(0, Math.min(100, percent)) / 100;
            progress.setLayoutParams(params);
            progress.setVisibility(percent > 0 && !watched ? View.VISIBLE : View.GONE);
        }
    }

    /** LayoutTask 0: the title over the bottom of a card, two lines at most, on a dark fade. */
    static void styleCompactOverlayLabelLambda(MainActivity activity, FrameLayout layout, TextView view, MediaEntry item, String text) {
        view.setText(text);
        view.setTextColor(item.watched ? Color.rgb(190, 198, 208) : Color.WHITE);
        view.setTextSize(activity.phoneSurface ? 11 : 12.5f);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        view.setPadding(activity.dp(6), activity.dp(10), activity.dp(6), activity.dp(8));
        GradientDrawable fade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.argb(235, 0, 0, 0), Color.argb(0, 0, 0, 0)});
        fade.setCornerRadii(new float[]{0, 0, 0, 0, activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10)});
        view.setBackground(fade);
        layout.setContentDescription(text);
    }

    /**
     * LayoutTask 1, once the card is laid out: the label is as tall as its lines (plus the fade),
     * half the card at most.
     */
    static void applyCompactLabelHeightLambda(MainActivity activity, FrameLayout layout, TextView view, MediaEntry item, String text) {
        int lines = Math.max(1, Math.min(2, view.getLineCount()));
        int height = lines * view.getLineHeight() + view.getPaddingTop() + view.getPaddingBottom();
        if (layout.getHeight() > 0) height = Math.min(height, layout.getHeight() / 2);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == height) return;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * ActivityActionTask: one entry's card in a row. 0 removes it, 1 moves it first, 2 draws it
     * again (the entry changed), 3 gives it the focus, 4 adds it when missing, 5 marks it as the
     * selected one.
     */
    static void runLayoutTask0(LinearLayout layout, MainActivity activity, MediaEntry item) {
        int index = indexOfEntry(layout, item);
        if (index >= 0) layout.removeViewAt(index);
    }

    static void runLayoutTask1(LinearLayout layout, MainActivity activity, MediaEntry item) {
        int index = indexOfEntry(layout, item);
        if (index <= 0) return;
        View card = layout.getChildAt(index);
        layout.removeViewAt(index);
        layout.addView(card, 0);
    }

    static void runLayoutTask2(LinearLayout layout, MainActivity activity, MediaEntry item) {
        applyMediaEntryRow(activity, item, layout, item);
    }

    static void runLayoutTask3(LinearLayout layout, MainActivity activity, MediaEntry item) {
        int index = indexOfEntry(layout, item);
        if (index >= 0) layout.getChildAt(index).requestFocus();
    }

    static void runLayoutTask4(LinearLayout layout, MainActivity activity, MediaEntry item) {
        if (indexOfEntry(layout, item) >= 0) return;
        HorizontalScrollView scroller = layout.getParent() instanceof HorizontalScrollView ? (HorizontalScrollView) layout.getParent() : null;
        int end = layout.getChildCount();
        // The "Vedi tutto" card stays last.
        if (end > 0 && !(layout.getChildAt(end - 1).getTag() instanceof MediaEntry
                && !"section".equals(((MediaEntry) layout.getChildAt(end - 1).getTag()).type))) end--;
        layout.addView(buildCard(activity, item, scroller, item.rowId != 0L), Math.max(0, end));
        if (layout.getParent() instanceof View && layout.getParent().getParent() instanceof View) {
            ((View) layout.getParent().getParent()).setVisibility(View.VISIBLE);
        }
    }

    static void runLayoutTask5(LinearLayout layout, MainActivity activity, MediaEntry item) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View card = layout.getChildAt(i);
            boolean selected = card.getTag() instanceof MediaEntry && ((MediaEntry) card.getTag()).rowId == item.rowId;
            card.setSelected(selected);
            if (card.getTag() instanceof MediaEntry) {
                GradientDrawable background = cardBackground(activity, (MediaEntry) card.getTag(), card.hasFocus());
                if (selected) background.setStroke(activity.dp(3), Color.rgb(255, 196, 84));
                card.setBackground(background);
            }
        }
    }

    /** The position in layout of the view showing entry (same row id), or -1. */
    static int indexOfEntry(LinearLayout layout, MediaEntry entry) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof MediaEntry && ((MediaEntry) tag).rowId == entry.rowId && ((MediaEntry) tag).type.equals(entry.type)) return i;
        }
        return -1;
    }

    /**
     * b_2 5: the card or list row of entry in layout is drawn again for mediaEntry2 (the same
     * entry read again).
     */
    public static void applyMediaEntryRow(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, MediaEntry mediaEntry2) {
        int index = indexOfEntry(linearLayout, mediaEntry);
        if (index < 0) return;
        View old = linearLayout.getChildAt(index);
        boolean focused = old.hasFocus();
        View replacement;
        if (old instanceof FrameLayout) {
            HorizontalScrollView scroller = linearLayout.getParent() instanceof HorizontalScrollView ? (HorizontalScrollView) linearLayout.getParent() : null;
            replacement = buildCard(mainActivity, mediaEntry2, scroller, mediaEntry2.rowId != 0L);
        } else if (old.isFocusable()) {
            replacement = buildTrackRow(mainActivity, mediaEntry2, index);
        } else {
            replacement = buildEntryRow(mainActivity, mediaEntry2);
        }
        linearLayout.removeViewAt(index);
        linearLayout.addView(replacement, index);
        if (focused) replacement.requestFocus();
    }

    /** b_2 12: entry drawn again wherever it shows in the two layouts (either may be null). */
    public static void applyMediaEntryLayouts(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, LinearLayout linearLayout2) {
        if (linearLayout != null) applyMediaEntryRow(mainActivity, mediaEntry, linearLayout, mediaEntry);
        if (linearLayout2 != null) applyMediaEntryRow(mainActivity, mediaEntry, linearLayout2, mediaEntry);
    }

    /** An entry read again (a favourite toggled...): every card and row showing it follows. */
    static void applyEntryEverywhere(MainActivity activity, MediaEntry entry) {
        for (LinearLayout row : new ArrayList<>(activity.cardRows)) {
            HomeSection section = activity.rowSections.size() > activity.cardRows.indexOf(row)
                    ? activity.rowSections.get(activity.cardRows.indexOf(row)) : null;
            if (section != null && "preferiti".equals(section.id)) {
                new ActivityActionTask(activity, entry, row, entry.favorite ? 4 : 0).run();
            }
            new ActivityActionTask(activity, entry, row, 2).run();
        }
        View list = activity.rowsColumn == null ? null : activity.rowsColumn.findViewWithTag("entry_list");
        applyMediaEntryLayouts(activity, entry, list instanceof LinearLayout ? (LinearLayout) list : null, activity.albumTrackList);
    }

    // Grid and list surfaces: what an opened container holds.

    TextView surfaceLabel;
    LinearLayout gridLayout;
    LinearLayout listLayout;
    MediaEntry browseEntry;

    /**
     * A grid or list surface for entry: a header (its title, and the play and favourite buttons
     * when they apply), the grid of cards and the list of rows under it.
     */
    static void beginGrid(MainActivity activity, int surface, MediaEntry entry) {
        beginSurface(activity, surface);
        activity.browseEntry = entry;
        activity.browseTitle = entry.displayTitle();
        LinearLayout header = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = sectionHeader(activity, "");
        label.setTextSize(activity.phoneSurface ? 18 : 22);
        header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (isContainerWithItems(entry)) {
            header.addView(headerButton(activity, "▶ Riproduci", 6, view -> playFirstOfSurface(activity)));
        }
        if (entry.rowId > 0L && ("series".equals(entry.type) || "season".equals(entry.type))) {
            header.addView(headerButton(activity, entry.favorite ? "★ Preferito" : "☆ Preferito", 7, view -> toggleFavorite(activity, activity.browseEntry)));
        }
        activity.rowsColumn.addView(header);
        LinearLayout grid = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        activity.rowsColumn.addView(grid);
        LinearLayout list = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        list.setTag("entry_list");
        activity.rowsColumn.addView(list);
        activity.surfaceLabel = label;
        activity.gridLayout = grid;
        activity.listLayout = list;
        new LayoutUpdateTask(activity, entry, header, label, 0).run();
        activity.main.post(new LayoutUpdateTask(activity, entry, grid, label, 1));
    }

    static boolean isContainerWithItems(MediaEntry entry) {
        return "season".equals(entry.type) || "playlist".equals(entry.type) || "album".equals(entry.type) || "series".equals(entry.type);
    }

    static Button headerButton(MainActivity activity, String text, int keyMode, View.OnClickListener click) {
        Button button = new Button(activity);
        makeFocusable(activity, button);
        button.setText(text);
        button.setAllCaps(false);
        if (keyMode >= 0) button.setOnKeyListener(new ActivityKeyDispatcher(activity, keyMode));
        button.setOnFocusChangeListener(new FocusChangeHandler2(activity, 0));
        button.setOnClickListener(click);
        button.setBackground(roundRect(Color.rgb(34, 44, 60), activity.dp(8)));
        button.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(activity.dp(8), 0, 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    static int gridColumns(MainActivity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
        return Math.max(2, (widthDp - (activity.phoneSurface ? 24 : 228)) / (activity.phoneSurface ? 108 : 132));
    }

    /**
     * MainActivityRenderCall 1: entries as rows of cards in layout, each row a D-pad row. flag
     * appends to what is there; titleView gets the title and how many of count are shown from
     * index on. Stale when timestamp is not the current surface.
     */
    static void renderEntries(MainActivity activity, boolean flag, LinearLayout linearLayout, List list, int count, TextView textView, int index, MediaEntry mediaEntry, long timestamp) {
        if (timestamp != activity.surfaceGeneration) return;
        if (!flag) {
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                int row = activity.cardRows.indexOf(linearLayout.getChildAt(i));
                if (row >= 0) {
                    activity.cardRows.remove(row);
                    activity.rowSections.remove(row);
                }
            }
            linearLayout.removeAllViews();
        }
        int columns = gridColumns(activity);
        LinearLayout row = linearLayout.getChildCount() > 0 ? (LinearLayout) linearLayout.getChildAt(linearLayout.getChildCount() - 1) : null;
        for (Object item : list) {
            if (row == null || row.getChildCount() >= columns) {
                row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
                row.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(6));
                row.setClipToPadding(false);
                linearLayout.addView(row);
                activity.cardRows.add(row);
                activity.rowSections.add(null);
            }
            MediaEntry entry = (MediaEntry) item;
            row.addView(buildCard(activity, entry, null, entry.rowId != 0L));
        }
        int shown = index + list.size();
        textView.setText((mediaEntry == null ? activity.browseTitle : mediaEntry.displayTitle())
                + " · " + (count > shown ? shown + " di " + count : String.valueOf(shown)) + (shown == 1 ? " titolo" : " titoli"));
    }

    /**
     * Opens an entry: a playable one (film, episode, track...) starts playing once its files are
     * read; an album opens inline; the other containers (series, season, artist, playlist,
     * library) show what they hold.
     */
    static void openMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        if (entry == null) return;
        if (isPlayable(entry)) {
            long generation = ++activity.openGeneration;
            new Thread(() -> {
                MediaEntry full = null;
                try {
                    full = activity.repository.getItem(entry.rowId);
                } catch (Exception e) {
                    Log.w("LorvalorTV", "entry " + entry.rowId + " read failed", e);
                }
                boolean loaded = full != null && !full.parts.isEmpty();
                MediaEntry resolved = full;
                activity.main.post(() -> applyEntryResult(activity, entry, resolved, loaded, generation));
            }, "lorvalor-open-entry").start();
            return;
        }
        if ("album".equals(entry.type)) {
            activity.albumFocusTrackId = 0L;
            activity.browseStack.add(entry);
            showAlbumInline(activity, entry);
            return;
        }
        activity.browseStack.add(entry);
        openContainer(activity, entry);
    }

    /** MainActivityCallbackDispatcher 1, the grid's item action: the entry at that position opened. */
    static void openMediaEntry(MainActivity activity, MediaEntry mediaEntry, int i) {
        activity.focusedColumn = Math.max(0, i);
        openMediaEntry(activity, mediaEntry, (View) null);
    }

    static boolean isPlayable(MediaEntry entry) {
        switch (entry.type) {
            case "series":
            case "season":
            case "album":
            case "artist":
            case "playlist":
            case "library":
            case "section":
            case "genre":
            case "year":
                return false;
            default:
                return true;
        }
    }

    /** The surface of a container, filled when its children are read. */
    static void openContainer(MainActivity activity, MediaEntry entry) {
        beginGrid(activity, isListContainer(entry) ? SURFACE_LIST : SURFACE_GRID, entry);
        long generation = activity.surfaceGeneration;
        new Thread(() -> {
            List children;
            try {
                children = loadChildren(activity, entry);
            } catch (Exception e) {
                Log.w("LorvalorTV", "children of " + entry.rowId + " read failed", e);
                activity.main.post(new LayoutUpdateTask(activity, entry, activity.gridLayout, activity.surfaceLabel, 4));
                return;
            }
            BrowseItem item = new BrowseItem(entry, children, generation);
            activity.main.post(() -> applyBrowseItem(activity, item));
        }, "lorvalor-open-container").start();
    }

    /** Containers whose children are rows (episodes, tracks) rather than cards. */
    static boolean isListContainer(MediaEntry entry) {
        return "season".equals(entry.type) || "playlist".equals(entry.type);
    }

    static List loadChildren(MainActivity activity, MediaEntry entry) {
        switch (entry.type) {
            case "series":
                return activity.repository.getSeasons(entry);
            case "season":
                return activity.repository.getEpisodesPage(entry, 500, 0);
            case "artist":
                return activity.repository.getArtistAlbums(entry);
            case "playlist":
                return activity.repository.getPlaylistTracks(entry, 500);
            case "library":
                return loadSectionItems(activity, "library:" + entry.rowId, 500);
            case "section":
                return loadSectionItems(activity, entry.extra, 300);
            default:
                return new ArrayList();
        }
    }

    /**
     * The children read for an opened container: rows for episodes and tracks, cards for the
     * rest; a series also lists the episodes of its first season under its seasons.
     */
    static void applyBrowseItem(MainActivity mainActivity, BrowseItem browseItem) {
        if (browseItem.sequence != mainActivity.surfaceGeneration) return;
        mainActivity.listGeneration = browseItem.sequence;
        MediaEntry entry = browseItem.entry;
        if (browseItem.children.isEmpty()) {
            new LayoutUpdateTask(mainActivity, entry, mainActivity.gridLayout, mainActivity.surfaceLabel, 3).run();
            return;
        }
        if ("series".equals(entry.type)) {
            showLoadedItems(mainActivity, browseItem.children);
            bindMediaItemRows(mainActivity, (MediaEntry) browseItem.children.get(0), mainActivity.gridLayout, mainActivity.listLayout, mainActivity.surfaceLabel);
        } else {
            showLoadedList(mainActivity, browseItem.children);
        }
    }

    /** ListActionRunnable 0: the read cards in the grid of the surface. */
    static void showLoadedItems(MainActivity activity, List items) {
        if (activity.listGeneration != activity.surfaceGeneration || activity.gridLayout == null) return;
        renderEntries(activity, false, activity.gridLayout, items, items.size(), activity.surfaceLabel, 0, activity.browseEntry, activity.surfaceGeneration);
        if (items.isEmpty()) {
            new LayoutUpdateTask(activity, activity.browseEntry, activity.gridLayout, activity.surfaceLabel, 3).run();
        } else if (!activity.phoneSurface) {
            activity.main.post(new ActivityIntTask(activity, 0, 0, 0));
        }
    }

    /** ListActionRunnable 1: the read entries (episodes, tracks) as rows under the grid. */
    static void showLoadedEntries(MainActivity activity, List items) {
        if (activity.listGeneration != activity.surfaceGeneration || activity.listLayout == null) return;
        fillVerticalList(activity, activity.browseEntry, items, activity.surfaceGeneration, activity.listLayout, activity.rowsColumn);
    }

    /** ListActionRunnable 2: what a search found, in the grid. */
    static void showLoadedResults(MainActivity activity, List items) {
        showLoadedItems(activity, items);
        if (activity.surfaceLabel != null && items.isEmpty()) activity.surfaceLabel.setText("Nessun risultato per " + activity.browseTitle);
    }

    /** ListActionRunnable 3: the favourites, in the grid. */
    static void showLoadedRecords(MainActivity activity, List items) {
        showLoadedItems(activity, items);
        if (activity.surfaceLabel != null && items.isEmpty()) activity.surfaceLabel.setText("Nessun preferito: ★ su un titolo lo aggiunge qui.");
    }

    /** ListActionRunnable default: rows for episodes and tracks, cards for anything else. */
    static void showLoadedList(MainActivity activity, List items) {
        boolean rows = !items.isEmpty();
        for (Object item : items) {
            String name = ((MediaEntry) item).type;
            if (!"episode".equals(name) && !"track".equals(name)) rows = false;
        }
        if (rows) {
            showLoadedEntries(activity, items);
        } else {
            showLoadedItems(activity, items);
        }
    }

    /** UiTaskRunnable 10: the same, with the count on textView. */
    static void showLoadedList(MainActivity mainActivity, ArrayList arrayList, TextView textView) {
        textView.setText(mainActivity.browseTitle + " · " + arrayList.size());
        showLoadedList(mainActivity, arrayList);
    }

    /**
     * LayoutRunnable 1: the rows of items in container; linearLayout (the section around it)
     * hides when there are none. Stale when sequence is not the current surface.
     */
    static void fillVerticalList(MainActivity activity, MediaEntry item, List items, long sequence, LinearLayout container, LinearLayout linearLayout) {
        if (sequence != activity.surfaceGeneration) return;
        showEntryList(activity, container, item, items);
        container.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        if (linearLayout != null && linearLayout != activity.rowsColumn) linearLayout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        new LayoutUpdateTask(activity, item, container, activity.surfaceLabel, items.isEmpty() ? 3 : 5).run();
        if (!items.isEmpty() && !activity.phoneSurface && activity.cardRows.isEmpty()) {
            requestViewFocus(activity, ((ViewGroup) container.getChildAt(0)).getChildAt(0));
        }
    }

    /** ActivityLayoutRunnable 0: the list of item (its episodes, its tracks) drawn in layout. */
    static void showEntryList(MainActivity activity, LinearLayout layout, MediaEntry item, List list) {
        layout.removeAllViews();
        for (Object entry : list) {
            layout.addView(buildEntryRow(activity, (MediaEntry) entry));
        }
    }

    /**
     * ActivityLayoutRunnable other tags: the shown list follows list: rows of entries gone are
     * removed, the others drawn again, new ones appended.
     */
    static void updateEntryList(MainActivity activity, LinearLayout layout, MediaEntry item, List list) {
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            Object tag = layout.getChildAt(i).getTag();
            boolean kept = false;
            for (Object entry : list) {
                if (tag instanceof MediaEntry && ((MediaEntry) entry).rowId == ((MediaEntry) tag).rowId) kept = true;
            }
            if (!kept) layout.removeViewAt(i);
        }
        for (Object entry : list) {
            if (indexOfEntry(layout, (MediaEntry) entry) >= 0) {
                applyMediaEntryRow(activity, (MediaEntry) entry, layout, (MediaEntry) entry);
            } else {
                layout.addView(buildEntryRow(activity, (MediaEntry) entry));
            }
        }
    }

    /** UiActionTask 3: the list of an entry, with its title and count on textView. */
    static void bindMediaItemList(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, TextView textView, List<MediaEntry> list) {
        textView.setText(mediaEntry.displayTitle() + " · " + list.size());
        showEntryList(mainActivity, linearLayout, mediaEntry, list);
    }

    /**
     * UiActionTask 5: for a season (or any container), its title on textView and its children
     * read into linearLayout2 as rows; linearLayout keeps the cards it has, the one of the entry
     * marked.
     */
    static void bindMediaItemRows(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, LinearLayout linearLayout2, TextView textView) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof LinearLayout) new ActivityActionTask(mainActivity, mediaEntry, (LinearLayout) linearLayout.getChildAt(i), 5).run();
        }
        long generation = mainActivity.surfaceGeneration;
        new Thread(() -> {
            List children;
            try {
                children = loadChildren(mainActivity, mediaEntry);
            } catch (Exception e) {
                Log.w("LorvalorTV", "rows of " + mediaEntry.rowId + " read failed", e);
                children = new ArrayList();
            }
            List rows = children;
            mainActivity.main.post(() -> {
                if (generation != mainActivity.surfaceGeneration) return;
                textView.setText(mainActivity.browseTitle + " · " + mediaEntry.displayTitle());
                mainActivity.main.post(new ActivityLayoutRunnable(mainActivity, linearLayout2, mediaEntry, rows, 0));
            });
        }, "lorvalor-entry-rows").start();
    }

    /**
     * UiActionTask 4: sections (HomeSection) as rows of cards in linearLayout, their titles
     * (arrayList) in the spinner, which starts on the focused row.
     */
    static void bindSpinnerRows(MainActivity mainActivity, Spinner spinner, ArrayList arrayList, LinearLayout linearLayout, List list) {
        spinner.setAdapter(new ArrayAdapter<Object>(mainActivity, android.R.layout.simple_spinner_dropdown_item, arrayList));
        LinearLayout rows = mainActivity.rowsColumn;
        mainActivity.rowsColumn = linearLayout;
        try {
            linearLayout.removeAllViews();
            for (Object section : list) {
                if (((HomeSection) section).items != null && !((HomeSection) section).items.isEmpty()) addHomeRow(mainActivity, (HomeSection) section);
            }
        } finally {
            mainActivity.rowsColumn = rows;
        }
        if (mainActivity.focusedRow < arrayList.size()) spinner.setSelection(mainActivity.focusedRow);
    }

    /**
     * A row of a list: poster and title open the entry; on TV the play, favourite ("queue"),
     * details and menu buttons follow. Each part is its own D-pad stop (KeyEventRouter 1-6).
     */
    static LinearLayout buildEntryRow(MainActivity activity, MediaEntry entry) {
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        row.setTag(entry);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        TextView poster = new TextView(activity);
        poster.setText(entry.episode > 0 ? entry.episodeLabel() : initialsOf(entry.title));
        poster.setTextColor(Color.WHITE);
        poster.setTextSize(16);
        poster.setGravity(Gravity.CENTER);
        poster.setBackground(cardBackground(activity, entry, false));
        row.addView(poster, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)));
        LinearLayout text = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        text.setPadding(activity.dp(12), 0, activity.dp(8), 0);
        TextView title = new TextView(activity);
        title.setText(entry.displayTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        TextView meta = new TextView(activity);
        meta.setTag("meta");
        meta.setTextColor(Color.rgb(166, 178, 194));
        meta.setTextSize(13);
        meta.setSingleLine(true);
        meta.setText(entryMeta(entry));
        text.addView(meta);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View[] parts = activity.phoneSurface ? new View[]{poster, title}
                : new View[]{poster, title, rowButton(activity, "▶"), rowButton(activity, entry.favorite ? "★" : "☆"), rowButton(activity, "i"), rowButton(activity, "⋯")};
        for (int i = 0; i < parts.length; i++) {
            View part = parts[i];
            if (i >= 2) row.addView(part);
            makeFocusable(activity, part);
            part.setOnKeyListener(new KeyEventRouter(activity, entry, i + 1));
            part.setOnFocusChangeListener(new FocusChangeHandler(activity, row, 1));
            if (i < 2) part.setOnClickListener(new ItemClickListener3(activity, entry, true));
        }
        if (!activity.phoneSurface) {
            parts[2].setOnClickListener(new ActionClickListener5(activity, entry, 3));
            parts[3].setOnClickListener(new ActionClickListener5(activity, entry, 4));
            parts[4].setOnClickListener(new ActionClickListener5(activity, entry, 0));
            parts[5].setOnClickListener(new ActionClickListener5(activity, entry, 29));
        }
        return row;
    }

    static TextView rowButton(MainActivity activity, String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(Color.rgb(34, 44, 60), activity.dp(8)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(40));
        params.setMargins(activity.dp(6), 0, 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    /** The genres of an entry (its genres_json). */
    static ArrayList<String> genresOf(MediaEntry entry) {
        ArrayList<String> genres = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(entry.genresJson) ? "[]" : entry.genresJson);
            for (int i = 0; i < array.length(); i++) {
                Object genre = array.get(i);
                String name = genre instanceof JSONObject ? ((JSONObject) genre).optString("name", "") : String.valueOf(genre);
                if (!TextUtils.isEmpty(name)) genres.add(name);
            }
        } catch (JSONException e) {
            // Not a JSON list: no genres.
        }
        return genres;
    }

    /** "S01E02 · 42 min · visto" and the like. */
    static String entryMeta(MediaEntry entry) {
        ArrayList<String> parts = new ArrayList<>();
        if ("episode".equals(entry.type) && entry.season > 0 && entry.episode > 0) parts.add(String.format(Locale.ROOT, "S%02dE%02d", entry.season, entry.episode));
        if (!TextUtils.isEmpty(entry.subtitle)) parts.add(entry.subtitle);
        if (entry.durationMinutes > 0) parts.add(entry.durationMinutes + " min");
        if (entry.favorite) parts.add("★");
        if (entry.watched) parts.add("visto");
        else if (entry.progressPercent() > 0) parts.add(entry.progressPercent() + "%");
        return TextUtils.join(" · ", parts);
    }

    // The inline album (surface 4).

    /**
     * The album on the surface with its tracks; MainActivityTicker 2 keeps their progress
     * current while the album is shown.
     */
    static void showAlbumInline(MainActivity activity, MediaEntry album) {
        beginSurface(activity, SURFACE_ALBUM);
        activity.albumInlineAlbum = album;
        activity.browseEntry = album;
        activity.browseTitle = album.displayTitle();
        LinearLayout header = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = sectionHeader(activity, album.displayTitle());
        label.setTextSize(activity.phoneSurface ? 18 : 22);
        header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(headerButton(activity, "▶ Riproduci album", 4, view -> playFirstOfSurface(activity)));
        activity.rowsColumn.addView(header);
        LinearLayout tracks = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        activity.rowsColumn.addView(tracks);
        activity.albumLabel = label;
        activity.albumTrackList = tracks;
        activity.refreshAlbumInlineState(true);
        if (activity.albumTicker == null) activity.albumTicker = new MainActivityTicker(activity, 2);
        activity.main.removeCallbacks(activity.albumTicker);
        activity.main.postDelayed(activity.albumTicker, 650L);
    }

    /** A track of the inline album: the whole row is one D-pad stop; OK plays it. */
    static LinearLayout buildTrackRow(MainActivity activity, MediaEntry track, int index) {
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        row.setTag(track);
        makeFocusable(activity, row);
        row.setClickable(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        row.setOnKeyListener(new KeyEventRouter(activity, track, 0));
        row.setOnFocusChangeListener(new FocusChangeHandler(activity, row, 0));
        row.setOnClickListener(new ItemClickListener3(activity, track, true));
        TextView number = new TextView(activity);
        number.setText(track.episode > 0 ? track.episodeLabel() : String.valueOf(index + 1));
        number.setTextColor(Color.rgb(166, 178, 194));
        number.setTextSize(15);
        row.addView(number, new LinearLayout.LayoutParams(activity.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(activity);
        title.setText(track.displayTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView meta = new TextView(activity);
        meta.setTag("meta");
        meta.setTextColor(Color.rgb(166, 178, 194));
        meta.setTextSize(13);
        meta.setText(entryMeta(track));
        row.addView(meta);
        return row;
    }

    /** ListRefreshTask (item first): the tracks of the album drawn, the asked-for one focused. */
    static void onListRefresh0(MainActivity activity, TextView textView, List items, MediaEntry item, long token, LinearLayout container) {
        if (token != activity.surfaceGeneration || item != activity.albumInlineAlbum) return;
        container.removeAllViews();
        View focus = null;
        for (int i = 0; i < items.size(); i++) {
            MediaEntry track = (MediaEntry) items.get(i);
            LinearLayout row = buildTrackRow(activity, track, i);
            container.addView(row);
            if (focus == null || track.rowId == activity.albumFocusTrackId) focus = row;
        }
        textView.setText(item.displayTitle() + (TextUtils.isEmpty(item.subtitle) ? "" : " · " + item.subtitle) + " · " + items.size() + " brani");
        if (focus != null && !activity.phoneSurface) focus.requestFocus();
    }

    /** ListRefreshTask (label first): the shown tracks take the state just read, in place. */
    static void onListRefresh1(MainActivity activity, TextView textView, List items, MediaEntry item, long token, LinearLayout container) {
        if (token != activity.surfaceGeneration || item != activity.albumInlineAlbum) return;
        if (container.getChildCount() != items.size()) {
            onListRefresh0(activity, textView, items, item, token, container);
            return;
        }
        for (Object entry : items) {
            MediaEntry track = (MediaEntry) entry;
            int index = indexOfEntry(container, track);
            if (index < 0) continue;
            View meta = container.getChildAt(index).findViewWithTag("meta");
            String text = entryMeta(track);
            if (meta instanceof TextView && !text.contentEquals(((TextView) meta).getText())) ((TextView) meta).setText(text);
        }
    }

    /** The play button of a surface: the first entry not watched yet (else the first) plays. */
    static void playFirstOfSurface(MainActivity activity) {
        ArrayList<MediaEntry> playable = new ArrayList<>();
        collectPlayable(activity.rowsColumn, playable);
        if (playable.isEmpty()) {
            Toast.makeText(activity, "Niente da riprodurre qui.", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaEntry next = playable.get(0);
        for (MediaEntry entry : playable) {
            if (!entry.watched) {
                next = entry;
                break;
            }
        }
        openMediaEntry(activity, next, (View) null);
    }

    static void collectPlayable(View view, ArrayList<MediaEntry> out) {
        if (view == null) return;
        if (view.getTag() instanceof MediaEntry && isPlayable((MediaEntry) view.getTag())) {
            if (!out.contains(view.getTag())) out.add((MediaEntry) view.getTag());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectPlayable(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The favourite switched in the user state; every view of the entry shows the new state. */
    static void toggleFavorite(MainActivity activity, MediaEntry entry) {
        if (entry == null || entry.rowId <= 0L) return;
        new Thread(() -> {
            MediaEntry updated = null;
            try {
                activity.repository.setFavorite(entry.rowId, !entry.favorite);
                updated = activity.repository.getItem(entry.rowId);
            } catch (Exception e) {
                Log.w("LorvalorTV", "favorite of " + entry.rowId + " failed", e);
            }
            MediaEntry result = updated;
            activity.main.post(() -> {
                if (result == null) {
                    Toast.makeText(activity, "Preferito non salvato.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, result.favorite ? "Aggiunto ai preferiti" : "Tolto dai preferiti", Toast.LENGTH_SHORT).show();
                if (activity.browseEntry != null && activity.browseEntry.rowId == result.rowId) {
                    activity.browseEntry = result;
                }
                applyEntryEverywhere(activity, result);
            });
        }, "lorvalor-favorite").start();
    }

    /**
     * ImageLoadTask 2: the entry (entry) read again with its files (mediaEntry2) for the open of
     * generation token; loaded says whether there is something to play.
     */
    static void applyEntryResult(MainActivity mainActivity, MediaEntry mediaEntry, MediaEntry mediaEntry2, boolean flag, long token) {
        if (token != mainActivity.openGeneration) return;
        if (!flag || mediaEntry2 == null) {
            Toast.makeText(mainActivity, "Nessun file disponibile per " + mediaEntry.displayTitle() + ".", Toast.LENGTH_LONG).show();
            return;
        }
        // The entry goes first in "Continua a guardare" (it is the latest one watched).
        for (int i = 0; i < mainActivity.cardRows.size(); i++) {
            HomeSection section = mainActivity.rowSections.get(i);
            if (section != null && "continua_a_guardare".equals(section.id)) {
                mainActivity.main.post(new ActivityActionTask(mainActivity, mediaEntry2, mainActivity.cardRows.get(i), 1));
            }
        }
        playInternalLambda(mainActivity, mediaEntry2, "Preparo la riproduzione", null);
    }

    /**
     * Back at the app (from the player): the home reads again the rows that change with playback;
     * the other surfaces take the new progress of their entries.
     */
    static void refreshAfterResume(MainActivity activity) {
        if (activity.currentSurface == SURFACE_HOME) {
            for (int i = 0; i < activity.rowSections.size(); i++) {
                HomeSection section = activity.rowSections.get(i);
                if (section != null && ("continua_a_guardare".equals(section.id) || "preferiti".equals(section.id))) {
                    activity.main.post(new ActivityIntTask(activity, i, i == activity.focusedRow ? activity.focusedColumn : -1, 1));
                }
            }
            return;
        }
        if (activity.currentSurface == SURFACE_ALBUM) {
            activity.refreshAlbumInlineState(false);
            return;
        }
        if (activity.currentSurface == SURFACE_LIST && activity.listLayout != null && activity.listLayout.getChildCount() > 0) {
            // The rows of the episodes or tracks follow the list read again (ActivityLayoutRunnable 1).
            MediaEntry entry = activity.browseEntry;
            LinearLayout list = activity.listLayout;
            long generation = activity.surfaceGeneration;
            new Thread(() -> {
                List rows = rowsOf(() -> loadChildren(activity, entry));
                activity.main.post(() -> {
                    if (generation == activity.surfaceGeneration) new ActivityLayoutRunnable(activity, list, entry, rows, 1).run();
                });
            }, "lorvalor-list-refresh").start();
            return;
        }
        ArrayList<MediaEntry> shown = new ArrayList<>();
        collectEntries(activity.rowsColumn, shown);
        if (shown.isEmpty()) return;
        long generation = activity.surfaceGeneration;
        new Thread(() -> {
            HashMap<Long, Integer> progress = new HashMap<>();
            HashMap<Long, Integer> flags = new HashMap<>();
            ArrayList<Long> ids = new ArrayList<>();
            for (MediaEntry entry : shown) if (entry.rowId > 0L) ids.add(entry.rowId);
            try {
                for (MediaEntry entry : activity.repository.getItemsOrdered(ids, ids.size())) {
                    progress.put(entry.rowId, entry.progressPercent());
                    flags.put(entry.rowId, (entry.watched ? 1 : 0) | (entry.favorite ? 2 : 0));
                }
            } catch (Exception e) {
                Log.w("LorvalorTV", "state refresh failed", e);
            }
            activity.main.post(() -> {
                if (generation == activity.surfaceGeneration) applyLoadedMaps(activity, progress, flags);
            });
        }, "lorvalor-state-refresh").start();
    }

    static void collectEntries(View view, ArrayList<MediaEntry> out) {
        if (view == null) return;
        if (view.getTag() instanceof MediaEntry) {
            out.add((MediaEntry) view.getTag());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEntries(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * UiTaskRunnable 5: the progress (item id -> percent) and the flags (item id -> 1 watched |
     * 2 favourite) just read, applied to the cards and rows on screen.
     */
    static void applyLoadedMaps(MainActivity mainActivity, Map map, Map map2) {
        ArrayList<View> views = new ArrayList<>();
        collectEntryViews(mainActivity.rowsColumn, views);
        for (View view : views) {
            MediaEntry entry = (MediaEntry) view.getTag();
            Object percent = map.get(entry.rowId);
            Object flags = map2.get(entry.rowId);
            if (percent == null || flags == null) continue;
            int bits = (Integer) flags;
            updateCardState(view, (Integer) percent, (bits & 1) != 0, (bits & 2) != 0, view.getWidth());
            View meta = view.findViewWithTag("meta");
            if (meta instanceof TextView) {
                String text = ((TextView) meta).getText().toString().replace(" · visto", "");
                ((TextView) meta).setText((bits & 1) != 0 ? text + " · visto" : text);
            }
        }
    }

    static void collectEntryViews(View view, ArrayList<View> out) {
        if (view == null) return;
        if (view.getTag() instanceof MediaEntry) {
            out.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEntryViews(((ViewGroup) view).getChildAt(i), out);
        }
    }

    // Focus and rows.

    /**
     * ActivityIntTask 0: the focus on the card at column of row (both kept within the rows of
     * the surface).
     */
    static void selectRowAt(MainActivity activity, int row, int column) {
        if (activity.cardRows.isEmpty()) return;
        int target = Math.max(0, Math.min(row, activity.cardRows.size() - 1));
        LinearLayout layout = activity.cardRows.get(target);
        if (layout.getChildCount() == 0 || !layout.isShown()) return;
        int index = Math.max(0, Math.min(column, layout.getChildCount() - 1));
        activity.focusedRow = target;
        activity.focusedColumn = index;
        layout.getChildAt(index).requestFocus();
    }

    /**
     * ActivityIntTask 1: the home row at row read again (its section's items); a column >= 0
     * gives the focus back to that card afterwards.
     */
    static void refreshRowAt(MainActivity activity, int row, int column) {
        if (row < 0 || row >= activity.rowSections.size() || activity.rowSections.get(row) == null) return;
        HomeSection section = activity.rowSections.get(row);
        LinearLayout layout = activity.cardRows.get(row);
        if (!(layout.getParent() instanceof HorizontalScrollView)) return;
        HorizontalScrollView scroller = (HorizontalScrollView) layout.getParent();
        long generation = activity.surfaceGeneration;
        new Thread(() -> {
            List items = loadSectionItems(activity, section.id, 30);
            MediaEntry owner = new MediaEntry(0L, 0L, "section", section.title, "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                    0.0, 0, 0, "", "", "", section.id, false, 0L, 0L);
            activity.main.post(new LayoutRunnable(activity, owner, items, generation, layout, scroller, 0));
            if (column >= 0) activity.main.post(new ActivityIntTask(activity, row, column, 0));
        }, "lorvalor-row-refresh").start();
    }

    /** The row the D-pad goes to from a view of row from, delta rows away, skipping empty rows. */
    static boolean moveRow(MainActivity activity, View view, int delta) {
        int from = activity.cardRows.indexOf(view.getParent());
        if (from < 0) return false;
        int column = ((ViewGroup) view.getParent()).indexOfChild(view);
        for (int row = from + delta; row >= 0 && row < activity.cardRows.size(); row += delta) {
            LinearLayout layout = activity.cardRows.get(row);
            if (layout.getChildCount() > 0 && layout.isShown()) {
                selectRowAt(activity, row, column);
                scrollToView(activity, layout);
                return true;
            }
        }
        return false;
    }

    /**
     * FocusListener2 0: a card takes or loses the focus: the frame and the lift show it, its row
     * scrolls it into view and, on the home, the banner shows it.
     */
    static void onFocusTargetFocusChange(MainActivity mainActivity, FocusTarget focusTarget, View view, boolean hasFocus) {
        GradientDrawable background = cardBackground(mainActivity, focusTarget.entry, hasFocus);
        if (view.isSelected()) background.setStroke(mainActivity.dp(3), hasFocus ? Color.rgb(28, 218, 200) : Color.rgb(255, 196, 84));
        view.setBackground(background);
        view.setScaleX(hasFocus ? 1.06f : 1f);
        view.setScaleY(hasFocus ? 1.06f : 1f);
        view.setElevation(hasFocus ? mainActivity.dp(8) : 0);
        if (!hasFocus) return;
        int row = mainActivity.cardRows.indexOf(view.getParent());
        if (row >= 0) {
            mainActivity.focusedRow = row;
            mainActivity.focusedColumn = ((ViewGroup) view.getParent()).indexOfChild(view);
        }
        if (focusTarget.scroller != null) {
            if (mainActivity.phoneSurface) {
                mainActivity.main.post(new MainActivityTask(mainActivity, view, focusTarget.scroller, true, 0));
            } else {
                scrollIntoView(mainActivity, view, focusTarget.scroller);
            }
        }
        if (mainActivity.heroBanner != null) {
            if (mainActivity.heroTask != null) mainActivity.main.removeCallbacks(mainActivity.heroTask);
            mainActivity.heroTask = new MainLayoutTask(mainActivity, focusTarget.entry, mainActivity.heroBanner, mainActivity.heroTitle, 0);
            mainActivity.main.postDelayed(mainActivity.heroTask, 150L);
        }
    }

    /** UiTaskRunnable 4: the row scrolls just enough to show the whole view, with some margin. */
    static void scrollIntoView(MainActivity mainActivity, View view, HorizontalScrollView horizontalScrollView) {
        int width = horizontalScrollView.getWidth();
        if (width <= 0) return;
        int margin = mainActivity.dp(48);
        int left = view.getLeft() - margin;
        int right = view.getRight() + margin;
        int x = horizontalScrollView.getScrollX();
        if (left < x) {
            horizontalScrollView.smoothScrollTo(Math.max(0, left), 0);
        } else if (right > x + width) {
            horizontalScrollView.smoothScrollTo(right - width, 0);
        }
    }

    /** MainActivityTask 0, on the phone: the touched card goes to the middle of its row. */
    static void animatePhoneFocusScrollLambda(MainActivity activity, View view, HorizontalScrollView horizontalScrollView, boolean flag) {
        int target = Math.max(0, view.getLeft() + view.getWidth() / 2 - horizontalScrollView.getWidth() / 2);
        if (flag) {
            horizontalScrollView.smoothScrollTo(target, 0);
        } else {
            horizontalScrollView.scrollTo(target, 0);
        }
    }

    /** ViewActionRunnable 1: the surface scrolls up or down just enough to show the view. */
    static void scrollToView(MainActivity activity, View view) {
        ScrollView scroll = activity.surfaceScroll;
        if (scroll == null || scroll.getHeight() <= 0) return;
        int top = 0;
        View current = view;
        while (current != null && current != activity.rowsColumn) {
            top += current.getTop();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        if (current == null) return;
        // The row with its title above it.
        View block = view.getParent() instanceof HorizontalScrollView ? (View) view.getParent().getParent() : view;
        int margin = activity.dp(24);
        int bottom = top + view.getHeight();
        if (block != view && block != null) top = Math.min(top, block.getTop());
        int y = scroll.getScrollY();
        if (top - margin < y) {
            scroll.smoothScrollTo(0, Math.max(0, top - margin));
        } else if (bottom + margin > y + scroll.getHeight()) {
            scroll.smoothScrollTo(0, bottom + margin - scroll.getHeight());
        }
    }

    /** ViewActionRunnable 0: the focus on the view, when it is on screen. */
    static void requestViewFocus(MainActivity activity, View view) {
        if (view != null && view.getParent() != null && view.getVisibility() == View.VISIBLE) view.requestFocus();
    }

    /** ActivityState 10: the focus on the button (TV only: on the phone it would open nothing). */
    static void focusButton(MainActivity mainActivity, Button button) {
        if (!mainActivity.phoneSurface) button.requestFocus();
    }

    /** ActivityState 15: the focus (and the selected look) passes from button to button2. */
    static void transferFocus(Button button, Button button2) {
        if (button != null) button.setSelected(false);
        button2.setSelected(true);
        button2.requestFocus();
    }

    /** MainLayoutTask 0: the banner shows the entry: title, then year, kind, length and plot. */
    static void onLayoutTask0(MainActivity activity, MediaEntry section, FrameLayout layout, TextView title) {
        title.setText(section.displayTitle());
        ArrayList<String> parts = new ArrayList<>();
        String meta = entryMeta(section);
        if (!TextUtils.isEmpty(meta)) parts.add(meta);
        if (!genresOf(section).isEmpty()) parts.add(TextUtils.join(", ", genresOf(section)));
        if (!TextUtils.isEmpty(section.overview)) parts.add(section.overview);
        View detail = ((ViewGroup) title.getParent()).getChildAt(1);
        if (detail instanceof TextView) ((TextView) detail).setText(TextUtils.join(" · ", parts));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{cardBackground(activity, section, false).getColors()[1], Color.rgb(16, 20, 28)});
        background.setCornerRadius(activity.dp(12));
        layout.setBackground(background);
        layout.setVisibility(View.VISIBLE);
    }

    /** MainLayoutTask 1: the banner emptied and put away (the focus left the cards). */
    static void onLayoutTask1(MainActivity activity, MediaEntry section, FrameLayout layout, TextView title) {
        title.setText("");
        layout.setVisibility(View.GONE);
    }

    /**
     * LayoutUpdateTask: the states of a surface's content (layout) and its label (textView):
     * 0 the entry's title, 1 reading, 2 how many entries, 3 nothing there, 4 read failed,
     * 5 (default) how many are watched.
     */
    static void onLayoutUpdate0(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        textView.setText(item.displayTitle() + (TextUtils.isEmpty(item.subtitle) ? "" : " · " + item.subtitle));
        layout.setVisibility(View.VISIBLE);
    }

    static void onLayoutUpdate1(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        textView.setText("Carico " + item.displayTitle() + "...");
        layout.removeAllViews();
    }

    static void onLayoutUpdate2(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        ArrayList<MediaEntry> entries = new ArrayList<>();
        collectEntries(layout, entries);
        textView.setText(item.displayTitle() + " · " + entries.size() + (entries.size() == 1 ? " titolo" : " titoli"));
    }

    static void onLayoutUpdate3(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        textView.setText("Nessun contenuto in " + item.displayTitle());
        layout.setVisibility(View.GONE);
    }

    static void onLayoutUpdate4(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        textView.setText("Impossibile leggere " + item.displayTitle() + " dal catalogo.");
        layout.setVisibility(View.GONE);
    }

    static void onLayoutUpdate5(LinearLayout layout, TextView textView, MainActivity activity, MediaEntry item) {
        ArrayList<MediaEntry> entries = new ArrayList<>();
        collectEntries(layout, entries);
        int watched = 0;
        for (MediaEntry entry : entries) if (entry.watched) watched++;
        textView.setText(item.displayTitle() + " · visti " + watched + " di " + entries.size());
    }

    /** FocusChangeHandler 0: a row that is itself a D-pad stop (an album track) shows the focus. */
    static void handleGroupFocusChange(MainActivity activity, ViewGroup group, View view, boolean hasFocus) {
        group.setBackground(hasFocus ? roundRect(Color.rgb(30, 52, 66), activity.dp(8)) : null);
        if (!hasFocus) return;
        if (group.getTag() instanceof MediaEntry && activity.currentSurface == SURFACE_ALBUM) {
            activity.albumFocusTrackId = ((MediaEntry) group.getTag()).rowId;
        }
        scrollToView(activity, group);
    }

    /** FocusChangeHandler 1: a part of a list row has the focus: the part and its row show it. */
    static void handleGroupChildFocusChange(MainActivity activity, ViewGroup group, View view, boolean hasFocus) {
        boolean rowFocused = group.hasFocus();
        group.setBackground(rowFocused ? roundRect(Color.rgb(24, 36, 48), activity.dp(8)) : null);
        if (view instanceof TextView && view.getParent() == group && group.indexOfChild(view) > 0) {
            view.setBackground(roundRect(hasFocus ? Color.rgb(28, 170, 158) : Color.rgb(34, 44, 60), activity.dp(8)));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(hasFocus ? Color.rgb(28, 218, 200) : Color.WHITE);
        }
        if (hasFocus) scrollToView(activity, group);
    }

    /** FocusChangeHandler2 0: buttons and chips, bright while focused. */
    static void handleFocusChangeKind0(View v, MainActivity activity, boolean z) {
        v.setBackground(roundRect(z ? Color.rgb(28, 170, 158) : Color.rgb(34, 44, 60), activity.dp(8)));
        if (v instanceof TextView) ((TextView) v).setTextColor(Color.WHITE);
    }

    /**
     * FocusChangeHandler2 other kinds: the drawer. Focused it lights up and the banner (which
     * follows the cards) goes away; left, it dims.
     */
    static void handleFocusChangeDefault(View v, MainActivity activity, boolean z) {
        v.setBackgroundColor(z ? Color.rgb(24, 32, 44) : Color.rgb(11, 14, 20));
        if (z && activity.heroBanner != null) {
            if (activity.heroTask != null) activity.main.removeCallbacks(activity.heroTask);
            activity.heroTask = new MainLayoutTask(activity, null, activity.heroBanner, activity.heroTitle, 1);
            activity.main.post(activity.heroTask);
        }
    }

    static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * For a confirm key: true on both down and up, action run once on up. Other keys: false.
     */
    static boolean confirmed(KeyEvent event, int keyCode) {
        return isConfirmKey(keyCode) && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * KeyHandler2: the D-pad on a card. Up and down go to the same column of the next row with
     * cards, left from the first card goes to the drawer, right stops at the last card; MENU or
     * INFO shows the details, PLAY plays; OK on a disabled card only says so.
     */
    static boolean onMediaCardKey(MainActivity activity, boolean enabled, MediaEntry item, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode) && !enabled) {
            if (event.getAction() == KeyEvent.ACTION_UP) Toast.makeText(activity, "Contenuto non disponibile.", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveRow(activity, view, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveRow(activity, view, 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).indexOfChild(view) == 0
                        && activity.drawer.getVisibility() == View.VISIBLE) {
                    activity.drawer.requestFocus();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return view.getParent() instanceof ViewGroup
                        && ((ViewGroup) view.getParent()).indexOfChild(view) == ((ViewGroup) view.getParent()).getChildCount() - 1;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                showEntryDetails(activity, item);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (enabled) openMediaEntry(activity, item, view);
                return true;
            default:
                return false;
        }
    }

    /** ItemClickListener3: a card or a list row clicked (OK on TV): opens it when enabled. */
    static void onItemFlagClick(MainActivity activity, boolean enabled, MediaEntry item, View view) {
        if (!enabled) {
            Toast.makeText(activity, "Contenuto non disponibile.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activity.phoneSurface && view != null && view.getParent() instanceof ViewGroup) {
            ArrayList<MediaEntry> siblings = new ArrayList<>();
            collectEntries((View) view.getParent(), siblings);
            activity.main.post(new MainActivityTask(activity, item, siblings, isPlayable(item), 1));
            return;
        }
        openMediaEntry(activity, item, view);
    }

    /**
     * MainActivityTask 1, on the phone: the touched card's entry opened; its place in its row is
     * kept for the way back, and flag plays a playable entry at once.
     */
    static void openGifPhoneCardLambda(MainActivity activity, MediaEntry mediaEntry, List list, boolean flag) {
        activity.focusedColumn = Math.max(0, list.indexOf(mediaEntry));
        if (flag && isPlayable(mediaEntry)) {
            openMediaEntry(activity, mediaEntry, (View) null);
        } else if (!isPlayable(mediaEntry)) {
            openMediaEntry(activity, mediaEntry, (View) null);
        } else {
            showEntryDetails(activity, mediaEntry);
        }
    }

    /** ItemClickListener 0, the search results' grid: the entry at position opened. */
    static void onListItemClicked(MainActivity activity, AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MediaEntry) openMediaEntry(activity, (MediaEntry) item, view);
    }

    /** ItemClickListener 1, the library grid: the entry at position opened; its place is kept for the way back. */
    static void onGridItemClicked(MainActivity activity, AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof MediaEntry)) return;
        activity.libraryPosition = position;
        openMediaEntry(activity, (MediaEntry) item, view);
    }

    /**
     * The D-pad on a list row (KeyEventRouter): up and down keep the same part in the row above
     * or below; left and right go along the row.
     */
    static boolean moveInList(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        View row = view.getParent() instanceof LinearLayout && ((View) view.getParent()).getTag() instanceof MediaEntry ? (View) view.getParent() : null;
        if (row == null) {
            // The title sits in the text column of the row.
            View parent = (View) view.getParent();
            row = parent != null && parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (row == null || !(row.getParent() instanceof ViewGroup)) return false;
        ViewGroup list = (ViewGroup) row.getParent();
        int index = list.indexOfChild(row) + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        if (index < 0) return false;
        if (index >= list.getChildCount()) return true;
        ArrayList<View> parts = new ArrayList<>();
        row.addFocusables(parts, View.FOCUS_FORWARD);
        int part = Math.max(0, parts.indexOf(view));
        ArrayList<View> targets = new ArrayList<>();
        list.getChildAt(index).addFocusables(targets, View.FOCUS_FORWARD);
        if (targets.isEmpty()) return false;
        targets.get(Math.min(part, targets.size() - 1)).requestFocus();
        return true;
    }

    /** KeyEventRouter 0, an album track: OK plays it, MENU shows its details. */
    static boolean onEntryRowKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) && event.getAction() == KeyEvent.ACTION_DOWN) {
            showEntryDetails(activity, helper);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_UP) openMediaEntry(activity, helper, view);
            return true;
        }
        return false;
    }

    /** KeyEventRouter 1, a row's poster: OK opens (its click), up/down follow the column. */
    static boolean onEntryPosterKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) && event.getAction() == KeyEvent.ACTION_DOWN) {
            showEntryDetails(activity, helper);
            return true;
        }
        return moveInList(activity, view, keyCode, event);
    }

    /** KeyEventRouter 2, a row's title: as the poster. */
    static boolean onEntryTitleKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        return onEntryPosterKey(activity, helper, view, keyCode, event);
    }

    /** KeyEventRouter 3, a row's play button: OK plays the entry. */
    static boolean onEntryPlayKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) openMediaEntry(activity, helper, view);
            return true;
        }
        return moveInList(activity, view, keyCode, event);
    }

    /** KeyEventRouter 4, a row's queue button: OK puts the entry in (or takes it out of) the favourites. */
    static boolean onEntryQueueKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) toggleFavorite(activity, helper);
            return true;
        }
        return moveInList(activity, view, keyCode, event);
    }

    /** KeyEventRouter 5, a row's details button: OK shows the details panel. */
    static boolean onEntryDetailsKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) showEntryDetails(activity, helper);
            return true;
        }
        return moveInList(activity, view, keyCode, event);
    }

    /** KeyEventRouter other selectors, a row's menu button: OK lists what can be done with the entry. */
    static boolean onEntryMenuKey(MainActivity activity, MediaEntry helper, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) showEntryActions(activity, helper);
            return true;
        }
        return moveInList(activity, view, keyCode, event);
    }

    /** The entry's actions, in a list dialog. */
    static void showEntryActions(MainActivity activity, MediaEntry entry) {
        String[] actions = {isPlayable(entry) ? "Riproduci" : "Apri", "Riproduci dall'inizio",
                entry.favorite ? "Togli dai preferiti" : "Aggiungi ai preferiti", "Dettagli"};
        new AlertDialog.Builder(activity).setTitle(entry.displayTitle()).setItems(actions, (dialog, which) -> {
            if (which == 0) {
                openMediaEntry(activity, entry, (View) null);
            } else if (which == 1) {
                if (isPlayable(entry)) openMediaById(activity, entry.rowId, 0L);
                else openMediaEntry(activity, entry, (View) null);
            } else if (which == 2) {
                toggleFavorite(activity, entry);
            } else {
                showEntryDetails(activity, entry);
            }
        }).show();
    }

    /**
     * ScrollKeyListener 0, the "Vedi tutto" card of a row: OK opens the section, right stops
     * there, up and down change row, HOME (MOVE_HOME) goes back to the row's first card.
     */
    static boolean onScrollRowKey(MainActivity activity, HorizontalScrollView horizontalScrollView, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) openSectionGrid(activity, (MediaEntry) view.getTag());
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveRow(activity, view, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveRow(activity, view, 1);
                return true;
            case KeyEvent.KEYCODE_MOVE_HOME:
                horizontalScrollView.smoothScrollTo(0, 0);
                ((ViewGroup) view.getParent()).getChildAt(0).requestFocus();
                return true;
            default:
                return false;
        }
    }

    /** ScrollKeyListener other modes, a chip of the details panel (a genre, a director...): OK searches it. */
    static boolean onQueryKey(MainActivity activity, String string, View view, int keyCode, KeyEvent event) {
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) runQuery(activity, string);
        return true;
    }

    /** The catalogue searched for query, the results in the grid. */
    static void runQuery(MainActivity activity, String query) {
        MediaEntry results = new MediaEntry(0L, 0L, "section", query, "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", "", "", false, 0L, 0L);
        activity.browseStack.clear();
        activity.browseStack.add(results);
        beginGrid(activity, SURFACE_GRID, results);
        activity.browseTitle = "\"" + query + "\"";
        activity.listGeneration = activity.surfaceGeneration;
        new Thread(() -> {
            List found;
            try {
                found = activity.repository.search(120, query);
            } catch (Exception e) {
                Log.w("LorvalorTV", "search failed", e);
                found = new ArrayList();
            }
            activity.main.post(new ListActionRunnable(activity, found, 2));
        }, "lorvalor-query").start();
    }

    /** LayoutKeyListener 0, the help text: up and down scroll the panel, left goes to its button. */
    static boolean onLayoutKey(MainActivity activity, LinearLayout layout, View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (activity.panelScroll.getScrollY() == 0) {
                    activity.panelButton.requestFocus();
                } else {
                    activity.panelScroll.smoothScrollBy(0, -activity.dp(120));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                activity.panelScroll.smoothScrollBy(0, activity.dp(120));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                activity.panelButton.requestFocus();
                return true;
            default:
                return false;
        }
    }

    /**
     * LayoutKeyListener other modes, the lines of the details panel (the files): up and down go
     * from line to line, up from the first to the panel's button.
     */
    static boolean onLayoutItemKey(MainActivity activity, LinearLayout layout, View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        ArrayList<View> items = new ArrayList<>();
        layout.addFocusables(items, View.FOCUS_FORWARD);
        int index = items.indexOf(v) + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        if (index < 0) {
            activity.panelButton.requestFocus();
        } else if (index < items.size()) {
            items.get(index).requestFocus();
        }
        return true;
    }

    /**
     * ActivityKeyDispatcher: 0 the drawer (right goes back to the cards), 1 the panel's close
     * button, 2 a panel tab, 3 the help's switch, 4 the album's play button, 5 the empty home's
     * button, 6 a surface's play button, 7 its favourite button.
     */
    static boolean onKeyMode0(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN && !activity.cardRows.isEmpty()) {
            selectRowAt(activity, activity.focusedRow, activity.focusedColumn);
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    static boolean onKeyMode1(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            if (confirmed(event, keyCode)) {
                toggleOptionsPanel(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                        activity.panelViews, activity.panelOtherViews, view);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            ArrayList<View> items = new ArrayList<>();
            activity.panelLayout.addFocusables(items, View.FOCUS_FORWARD);
            if (!items.isEmpty()) items.get(0).requestFocus();
            return true;
        }
        return false;
    }

    static boolean onKeyMode2(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) {
            switchPanelSection(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                    activity.panelTabs, activity.panelSections, view);
        }
        return true;
    }

    static boolean onKeyMode3(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) {
            onToggleViewGroupsClick(activity, activity.panelTitle, (Button) view, activity.panelTabs, activity.panelSections, view);
        }
        return true;
    }

    static boolean onKeyMode4(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN
                && activity.albumTrackList != null && activity.albumTrackList.getChildCount() > 0) {
            activity.albumTrackList.getChildAt(0).requestFocus();
            return true;
        }
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) playFirstOfSurface(activity);
        return true;
    }

    static boolean onKeyMode5(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) populateRowsLambda(activity, (Button) view, "Aggiorno...", view);
        return true;
    }

    static boolean onKeyMode6(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && !activity.cardRows.isEmpty()) {
            selectRowAt(activity, 0, 0);
            return true;
        }
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) playFirstOfSurface(activity);
        return true;
    }

    static boolean onKeyMode7(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && !activity.cardRows.isEmpty()) {
            selectRowAt(activity, 0, 0);
            return true;
        }
        if (!isConfirmKey(keyCode)) return false;
        if (confirmed(event, keyCode)) toggleFavorite(activity, activity.browseEntry);
        return true;
    }

    // The panel over the surfaces (details, help) and the other screens.

    /** The panel's tabs and their sections (details), or the help's two groups. */
    View[] panelTabs = new View[0];
    View[] panelSections = new View[0];

    /**
     * The panel laid over the right of the frame (the whole width on the phone): a title, a
     * close button and the content; hidden until a show*Panel.
     */
    static void buildPanel(MainActivity activity, FrameLayout root) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.argb(245, 20, 26, 36));
        scroll.setVisibility(View.GONE);
        LinearLayout column = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(20);
        column.setPadding(pad, pad, pad, pad);
        LinearLayout header = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = sectionHeader(activity, "");
        title.setTextSize(20);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = headerButton(activity, "Chiudi", 1, view -> toggleOptionsPanel(activity, activity.panelScroll, activity.panelTitle,
                activity.panelButton, activity.panelLayout, activity.panelViews, activity.panelOtherViews, view));
        header.addView(close);
        column.addView(header);
        LinearLayout content = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        column.addView(content);
        scroll.addView(column);
        root.addView(scroll, new FrameLayout.LayoutParams(activity.phoneSurface ? ViewGroup.LayoutParams.MATCH_PARENT : activity.dp(440),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        activity.panelScroll = scroll;
        activity.panelTitle = title;
        activity.panelButton = close;
        activity.panelLayout = content;
    }

    /**
     * Shows the panel (views with it, views2 hidden under it); its button takes the focus, which
     * goes back where it was when the panel closes.
     */
    static void showPanel(MainActivity activity, int kind, String title, ScrollView scrollView, TextView textView, Button button, View[] viewArr, View[] viewArr2) {
        if (activity.panelKind == PANEL_NONE) activity.panelReturnFocus = activity.getWindow().getDecorView().findFocus();
        activity.panelKind = kind;
        activity.panelViews = viewArr;
        activity.panelOtherViews = viewArr2;
        textView.setText(title);
        button.setText("Chiudi");
        for (View view : viewArr) if (view != null) view.setVisibility(View.VISIBLE);
        for (View view : viewArr2) if (view != null) view.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        scrollView.scrollTo(0, 0);
        focusButton(activity, button);
    }

    static void hidePanel(MainActivity activity, ScrollView scrollView, View[] viewArr, View[] viewArr2) {
        activity.panelKind = PANEL_NONE;
        for (View view : viewArr) if (view != null) view.setVisibility(View.GONE);
        for (View view : viewArr2) if (view != null) view.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        View back = activity.panelReturnFocus;
        activity.panelReturnFocus = null;
        requestViewFocus(activity, back);
    }

    /** Closes whichever panel is open. */
    static void closePanel(MainActivity activity) {
        if (activity.panelKind == PANEL_HELP) {
            hideHelpPanel(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                    activity.panelViews, activity.panelOtherViews, null);
        } else if (activity.panelKind == PANEL_DETAILS) {
            hideDetailsPanel(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                    activity.panelViews, activity.panelOtherViews, null);
        } else {
            hidePanel(activity, activity.panelScroll, activity.panelViews, activity.panelOtherViews);
        }
    }

    /** MainLayoutClickDispatcher 0, the panel's button: closes the panel when open, else opens the details as last filled. */
    static void toggleOptionsPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        if (scrollView.getVisibility() == View.VISIBLE) {
            closePanel(activity);
        } else if (layout.getChildCount() > 0) {
            showDetailsPanel(activity, scrollView, textView, button, layout, viewArr, viewArr2, view);
        }
    }

    /** MainLayoutClickDispatcher 3: the panel with the details of an entry (filled by showEntryDetails). */
    static void showDetailsPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        showPanel(activity, PANEL_DETAILS, "Dettagli", scrollView, textView, button, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher 4. */
    static void hideDetailsPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher 13: the panel with the help on keys and touch. */
    static void showHelpPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        showPanel(activity, PANEL_HELP, "Aiuto", scrollView, textView, button, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher default. */
    static void hideHelpPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
    }

    /**
     * MainLayoutClickDispatcher 6: view is one of the tabs (viewArr); its section (same place in
     * viewArr2) shows, the others hide, and the title says which.
     */
    static void switchPanelSection(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        int selected = Arrays.asList(viewArr).indexOf(view);
        if (selected < 0) return;
        Button previous = null;
        for (int i = 0; i < viewArr.length; i++) {
            if (viewArr[i].isSelected() && viewArr[i] instanceof Button) previous = (Button) viewArr[i];
            if (i < viewArr2.length) viewArr2[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
        }
        if (view instanceof Button) transferFocus(previous, (Button) view);
        textView.setText("Dettagli · " + ((TextView) view).getText());
    }

    /**
     * ActionClickListener3 3: the help's switch: one group (views) or the other (views2)
     * shows; the button says what the other holds and the label what is shown.
     */
    static void onToggleViewGroupsClick(MainActivity mainActivity, TextView textView, Button button, View[] views, View[] views2, View view) {
        boolean showFirst = views.length > 0 && views[0].getVisibility() != View.VISIBLE;
        for (View group : views) group.setVisibility(showFirst ? View.VISIBLE : View.GONE);
        for (View group : views2) group.setVisibility(showFirst ? View.GONE : View.VISIBLE);
        button.setText(showFirst ? "Mostra touch" : "Mostra telecomando");
        textView.setText(showFirst ? "Aiuto · telecomando" : "Aiuto · touch");
    }

    /**
     * The details of an entry in the panel, once read with its files: what it is, its plot, the
     * chips that search its genre, director and year, and (tab "File") its Telegram files.
     */
    static void showEntryDetails(MainActivity activity, MediaEntry entry) {
        new Thread(() -> {
            MediaEntry full = null;
            try {
                if (entry.rowId > 0L && isPlayable(entry)) full = activity.repository.getItem(entry.rowId);
            } catch (Exception e) {
                Log.w("LorvalorTV", "details of " + entry.rowId + " failed", e);
            }
            MediaEntry shown = full == null ? entry : full;
            activity.main.post(() -> fillDetailsPanel(activity, shown));
        }, "lorvalor-details").start();
    }

    static void fillDetailsPanel(MainActivity activity, MediaEntry entry) {
        LinearLayout layout = activity.panelLayout;
        layout.removeAllViews();
        TextView title = sectionHeader(activity, entry.displayTitle());
        title.setTextSize(22);
        layout.addView(title);
        LinearLayout tabs = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        Button info = headerButton(activity, "Info", 2, null);
        Button files = headerButton(activity, "File", 2, null);
        tabs.addView(info);
        tabs.addView(files);
        layout.addView(tabs);
        LinearLayout infoSection = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        TextView meta = new TextView(activity);
        meta.setTextColor(Color.rgb(200, 210, 222));
        meta.setText(entryMeta(entry));
        infoSection.addView(meta);
        if (!TextUtils.isEmpty(entry.overview)) {
            TextView plot = new TextView(activity);
            plot.setTextColor(Color.WHITE);
            plot.setTextSize(15);
            plot.setPadding(0, activity.dp(8), 0, activity.dp(8));
            plot.setText(entry.overview);
            infoSection.addView(plot);
        }
        LinearLayout chips = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        ArrayList<String> queries = genresOf(entry);
        if (entry.releaseYear > 0) queries.add(String.valueOf(entry.releaseYear));
        for (String query : queries) {
            TextView chip = rowButton(activity, query);
            chip.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            chip.setPadding(activity.dp(12), 0, activity.dp(12), 0);
            makeFocusable(activity, chip);
            chip.setOnKeyListener(new ScrollKeyListener(activity, query, 1));
            chip.setOnFocusChangeListener(new FocusChangeHandler2(activity, 0));
            chip.setOnClickListener(view -> runQuery(activity, query));
            chips.addView(chip);
        }
        infoSection.addView(chips);
        layout.addView(infoSection);
        LinearLayout fileSection = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        for (Object item : entry.parts) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 part = (ChatTarget2) item;
            TextView line = new TextView(activity);
            makeFocusable(activity, line);
            line.setTextColor(Color.WHITE);
            line.setPadding(0, activity.dp(6), 0, activity.dp(6));
            line.setText(part.fileName + " · " + (part.sizeBytes / 1048576L) + " MB · " + part.mimeType);
            line.setOnKeyListener(new LayoutKeyListener(activity, fileSection, 1));
            line.setOnFocusChangeListener(new FocusChangeHandler2(activity, 0));
            fileSection.addView(line);
        }
        if (fileSection.getChildCount() == 0) {
            TextView none = new TextView(activity);
            none.setTextColor(Color.rgb(166, 178, 194));
            none.setText("Nessun file registrato per questo titolo.");
            fileSection.addView(none);
        }
        fileSection.setVisibility(View.GONE);
        layout.addView(fileSection);
        activity.panelTabs = new View[]{info, files};
        activity.panelSections = new View[]{infoSection, fileSection};
        info.setOnClickListener(view -> switchPanelSection(activity, activity.panelScroll, activity.panelTitle, activity.panelButton,
                activity.panelLayout, activity.panelTabs, activity.panelSections, view));
        files.setOnClickListener(view -> switchPanelSection(activity, activity.panelScroll, activity.panelTitle, activity.panelButton,
                activity.panelLayout, activity.panelTabs, activity.panelSections, view));
        info.setSelected(true);
        showDetailsPanel(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                new View[0], activity.phoneSurface ? new View[]{activity.heroBanner} : new View[0], null);
    }

    /** The help in the panel: the remote's keys, or the touch gestures. */
    static void showHelp(MainActivity activity) {
        LinearLayout layout = activity.panelLayout;
        layout.removeAllViews();
        Button toggle = headerButton(activity, "Mostra touch", 3, null);
        layout.addView(toggle);
        LinearLayout text = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        makeFocusable(activity, text);
        text.setOnKeyListener(new LayoutKeyListener(activity, text, 0));
        TextView remote = new TextView(activity);
        remote.setTextColor(Color.WHITE);
        remote.setTextSize(15);
        remote.setText("Frecce: da una scheda all'altra e da una riga all'altra.\n"
                + "OK: apre la scheda o avvia la riproduzione.\n"
                + "MENU o INFO: dettagli del titolo.\n"
                + "PLAY: riproduce subito il titolo.\n"
                + "Sinistra dalla prima scheda: il menu laterale.\n"
                + "Indietro: chiude il pannello, torna alla schermata precedente o alla prima riga.");
        TextView touch = new TextView(activity);
        touch.setTextColor(Color.WHITE);
        touch.setTextSize(15);
        touch.setText("Tocca una scheda per aprirla, scorri le righe di lato.\n"
                + "Tocca il titolo in alto per il menu.\n"
                + "Indietro: torna alla schermata precedente.");
        touch.setVisibility(View.GONE);
        text.addView(remote);
        text.addView(touch);
        layout.addView(text);
        activity.panelTabs = new View[]{remote};
        activity.panelSections = new View[]{touch};
        toggle.setOnClickListener(view -> onToggleViewGroupsClick(activity, activity.panelTitle, toggle, activity.panelTabs, activity.panelSections, view));
        showHelpPanel(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout, new View[0], new View[0], null);
    }

    /** ActivityState 12: the Uri opened by whatever app shows it. */
    static void openUri(MainActivity mainActivity, Uri uri) {
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mainActivity, "Nessuna app apre questo link.", Toast.LENGTH_LONG).show();
        }
    }

    /** ItemClickListener 2, the drawer (DRAWER_ITEMS): Home, Preferiti, Impostazioni, Aiuto, Info. */
    static void onDrawerItemClicked(MainActivity activity, AdapterView parent, View view, int position, long id) {
        if (activity.phoneSurface) activity.drawer.setVisibility(View.GONE);
        switch (position) {
            case 0:
                showHomeScreen(activity);
                return;
            case 1:
                openFavorites(activity);
                return;
            case 2:
                openSettingsScreen(activity);
                return;
            case 3:
                showHelp(activity);
                return;
            default:
                showAboutDialog(activity);
        }
    }

    /** MainActivityTaskDispatcher 10: the favourites, in the grid. */
    static void openFavorites(MainActivity activity) {
        MediaEntry favorites = new MediaEntry(0L, 0L, "section", "Preferiti", "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", "", "preferiti", false, 0L, 0L);
        activity.browseStack.clear();
        beginGrid(activity, SURFACE_FAVORITES, favorites);
        activity.listGeneration = activity.surfaceGeneration;
        new Thread(() -> activity.main.post(new ListActionRunnable(activity, loadSectionItems(activity, "preferiti", 500), 3)),
                "lorvalor-favorites").start();
    }

    /** MainActivityTaskDispatcher 11: back to the home from the favourites. */
    static void closeFavorites(MainActivity activity) {
        if (activity.currentSurface == SURFACE_FAVORITES) showHomeScreen(activity);
    }

    /** MainActivityTaskDispatcher 16. */
    static void openSettingsScreen(MainActivity activity) {
        activity.browseStack.clear();
        activity.showSettingsSurface();
    }

    /**
     * MainActivityTaskDispatcher 20: reads the catalogue's size off the UI thread, then the
     * About dialog (MainActivityRenderCall 0).
     */
    static void showAboutDialog(MainActivity activity) {
        new Thread(() -> {
            File database = activity.getDatabasePath("lorvalor_media.db");
            int titles = 0;
            int libraries = 0;
            try {
                titles = loadAllItems(activity).size();
                libraries = activity.repository.getLibraries().size();
            } catch (Exception e) {
                Log.w("LorvalorTV", "catalogue count failed", e);
            }
            String version;
            try {
                version = "Versione " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "Versione sconosciuta";
            }
            String device = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE;
            String storage = "Catalogo: " + (database.length() / 1024L) + " KB · cache schede: " + (folderSize(activity.cardCache.directory) / 1024L) + " KB";
            activity.main.post(new MainActivityRenderCall(activity, database.isFile(), titles, libraries, database.lastModified(),
                    activity.getString(R.string.app_name), device, storage, version));
        }, "lorvalor-about").start();
    }

    static long folderSize(File folder) {
        long size = 0L;
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) size += file.length();
        return size;
    }

    /**
     * MainActivityRenderCall 0, the About dialog: header as title, then option (the device),
     * the catalogue (flag: there is one; count titles in index libraries, dated timestamp),
     * charge (the space used) and version.
     */
    static void showInfo(MainActivity activity, boolean flag, int count, int index, long timestamp, String string, String string2, String string3, String string4) {
        String catalogue = flag
                ? count + " titoli in " + index + (index == 1 ? " libreria" : " librerie") + ", aggiornato il "
                        + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.ITALY).format(new Date(timestamp))
                : "Catalogo non ancora importato";
        new AlertDialog.Builder(activity).setTitle(string)
                .setMessage(string2 + "\n" + catalogue + "\n" + string3 + "\n" + string4)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * MainActivityTaskDispatcher default, and the Back key: closes the panel, goes up one opened
     * container, back to the home from any other surface, to the first row on the home; on the
     * home's first row it leaves the app.
     */
    static void handleBackPressed(MainActivity activity) {
        if (activity.panelKind != PANEL_NONE) {
            closePanel(activity);
            return;
        }
        if (activity.phoneSurface && activity.drawer.getVisibility() == View.VISIBLE) {
            activity.drawer.setVisibility(View.GONE);
            return;
        }
        if (activity.currentSurface != SURFACE_HOME) {
            if (!activity.browseStack.isEmpty()) activity.browseStack.remove(activity.browseStack.size() - 1);
            if (activity.currentSurface == SURFACE_FAVORITES) {
                new MainActivityTaskDispatcher(activity, 11).run();
            } else if (activity.browseStack.isEmpty()) {
                showHomeScreen(activity);
            } else {
                MediaEntry parent = activity.browseStack.get(activity.browseStack.size() - 1);
                if ("album".equals(parent.type)) {
                    showAlbumInline(activity, parent);
                } else if ("section".equals(parent.type)) {
                    openSectionGrid(activity, parent);
                } else {
                    openContainer(activity, parent);
                }
            }
            return;
        }
        if (!activity.phoneSurface && activity.focusedRow > 0 && !activity.cardRows.isEmpty()) {
            activity.surfaceScroll.smoothScrollTo(0, 0);
            selectRowAt(activity, 0, 0);
            return;
        }
        activity.finish();
    }

    // ---- DLNA/cast ----
    static RemoteBridge remoteBridge;

    /**
     * Starts, once per process, the bridge through which other Lorvalor instances find this TV and
     * open titles on it. Called from Strumenti › "Ricevi dalle altre TV" (ThreeButtonClickListener 5).
     */
    static void startRemoteBridge(MainActivity activity) {
        if (remoteBridge != null) return;
        String name = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);
        remoteBridge = new RemoteBridge(activity, TextUtils.isEmpty(name) ? "Lorvalor TV" : name);
        remoteBridge.start();
    }

    /**
     * Looks for Lorvalor TVs (DeviceProbeTask kind 0) off the UI thread, then lets the user pick the
     * one that opens the entry.
     */
    static void chooseTvForEntry(MainActivity activity, MediaEntry entry) {
        new Thread(() -> {
            ArrayList<DiscoveredTv> tvs = (ArrayList<DiscoveredTv>) new DeviceProbeTask(0, activity).call();
            activity.runOnUiThread(() -> {
                if (tvs.isEmpty()) {
                    Toast.makeText(activity, "Nessuna TV Lorvalor trovata sulla rete.", Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[tvs.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = tvs.get(i).name + " (" + tvs.get(i).model + ")";
                }
                new AlertDialog.Builder(activity).setTitle("Invia alla TV")
                        .setItems(labels, (dialog, which) -> activity.main.post(new UiTaskRunnable(activity, tvs.get(which), entry, 2)))
                        .show();
            });
        }, "lorvalor-remote-discover").start();
    }

    /**
     * DeviceProbeTask kind 0: asks the LAN (only lorvalor.cast.host, when set) for Lorvalor TVs and
     * keeps the remote bridges that answer within 1.5 s, one per host.
     */
    static Object callTaskKind0(MainActivity activity) {
        ArrayList<DiscoveredTv> tvs = new ArrayList<>();
        HashSet<String> hosts = new HashSet<>();
        byte[] ask = "LORVALOR_DISCOVER_V1".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(300);
            ArrayList<InetAddress> targets = new ArrayList<>();
            if (LorvalorSupport.castDiscoveryHost().isEmpty()) {
                targets.add(InetAddress.getByName("255.255.255.255"));
                targets.addAll(LorvalorSupport.getBroadcastAddresses());
            } else {
                targets.add(InetAddress.getByName(LorvalorSupport.castDiscoveryHost()));
            }
            for (InetAddress target : targets) {
                socket.send(new DatagramPacket(ask, ask.length, target, 47651));
            }
            byte[] buffer = new byte[512];
            long deadline = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                String host = reply.getAddress().getHostAddress();
                DiscoveredTv tv = DiscoveredTv.parse(host, new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8));
                if (tv != null && hosts.add(host)) tvs.add(tv);
            }
        } catch (IOException e) {
            LorvalorSupport.appendDebugLog(activity, "remote_discover_failed", e.getMessage() == null ? "" : e.getMessage(), e);
        }
        return tvs;
    }

    /**
     * DeviceProbeTask kind 1: one 3 s SSDP search for DLNA renderers, sent as the cast dialog sends
     * it; gives the renderers whose description names an AVTransport control URL.
     */
    static Object callTaskKind1(MainActivity activity) {
        ArrayList<MediaMetadata4> devices = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            LorvalorSupport.sendSsdpSearch(socket, InetAddress.getByName("239.255.255.250"),
                    new String[]{"urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:service:AVTransport:1"});
            byte[] buffer = new byte[8192];
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                String location = LorvalorSupport.parseLocationHeader(new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8));
                if (TextUtils.isEmpty(location) || !seen.add(location)) continue;
                MediaMetadata4 device = LorvalorSupport.fetchDlnaDevice(location, null);
                if (device != null) devices.add(device);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return devices;
    }

    /**
     * Runs the DLNA search (DeviceProbeTask kind 1) off the UI thread and shows what it found.
     */
    static void scanDlnaRenderers(MainActivity activity) {
        new Thread(() -> {
            try {
                StringBuilder text = new StringBuilder();
                for (Object device : (ArrayList) new DeviceProbeTask(1, activity).call()) {
                    text.append(((MediaMetadata4) device).fullTitle()).append('\n').append(((MediaMetadata4) device).location).append("\n\n");
                }
                activity.runOnUiThread(new MainStringRunnable(activity, text.length() == 0 ? "Nessun renderer DLNA trovato." : text.toString().trim(), 3));
            } catch (RuntimeException e) {
                activity.runOnUiThread(new MainStringRunnable(activity, e.getMessage() == null ? e.toString() : e.getMessage(), 6));
            }
        }, "lorvalor-dlna-scan").start();
    }

    static void showDlnaScanResult(MainActivity activity, String text) {
        new AlertDialog.Builder(activity).setTitle("Renderer DLNA").setMessage(text).setPositiveButton("OK", null).show();
    }

    static void showDlnaSearchError(MainActivity activity, String text) {
        Toast.makeText(activity, "Ricerca DLNA non riuscita: " + text, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the entry to the chosen TV's remote bridge off the UI thread; that TV opens the title
     * and answers OK. The outcome is shown here.
     */
    static void castEntryToTv(MainActivity activity, DiscoveredTv tv, MediaEntry entry) {
        new Thread(() -> {
            String message;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(tv.host, tv.port), 3000);
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(("OPEN " + entry.rowId + "\n").getBytes(StandardCharsets.UTF_8));
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                message = "OK".equals(reply) ? "Aperto su " + tv.name + ": " + entry.title : "La TV non ha aperto il titolo: " + reply;
            } catch (IOException e) {
                message = "Invio a " + tv.name + " non riuscito: " + e.getMessage();
            }
            String shown = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        }, "lorvalor-remote-send").start();
    }

    // ---- Playback launch and return ----

    /** Shown over the screen while a playback starts; MainActivityTicker mode 1 animates its label. */
    View playbackLaunchOverlay;
    TextView playbackLaunchText;
    int playbackLaunchDots;

    /**
     * The play button of an entry: shows the launch overlay with the label and, once it is drawn,
     * opens the internal player on the entry from its saved position.
     */
    static void playInternalLambda(MainActivity activity, MediaEntry mediaEntry, String string, View view) {
        showPlaybackLaunchOverlay(activity, string);
        activity.main.post(new StreamLaunchTask(activity, -1L, mediaEntry, 0, null, 0));
    }

    /**
     * Opens PlayerActivity on primarySession with its Telegram parts (taken from mediaEntry, the
     * same item as loaded with its parts, when given). offsetMs is the resume position; a negative
     * one means the saved position, or the start when the entry is watched. flags are added to the
     * intent.
     */
    static void launchStream(MainActivity activity, long offsetMs, MediaEntry primarySession, int flags, MediaEntry mediaEntry) {
        startPlayerActivity(activity, offsetMs, primarySession, flags, mediaEntry, true);
    }

    /**
     * The same launch without the parts' raw MTProto references, so the player streams them
     * through TDLib.
     */
    static void launchStreamFallback(MainActivity activity, long offsetMs, MediaEntry primarySession, int flags, MediaEntry mediaEntry) {
        startPlayerActivity(activity, offsetMs, primarySession, flags, mediaEntry, false);
    }

    /** Back from the player or a foreground Trakt sync: the launch overlay goes, the shown surface is read again. */
    void refreshAfterPlaybackReturn() {
        hidePlaybackLaunchOverlay(this);
        refreshAfterResume(this);
    }

    private static void startPlayerActivity(MainActivity activity, long offsetMs, MediaEntry entry, int flags, MediaEntry withParts, boolean raw) {
        MediaEntry source = withParts != null ? withParts : entry;
        ArrayList<ChatTarget2> parts = new ArrayList<>();
        for (Object item : source.parts) {
            if (item instanceof ChatTarget2) parts.add((ChatTarget2) item);
        }
        Intent intent = new Intent(activity, PlayerActivity.class).addFlags(flags);
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_ID, entry.rowId);
        intent.putExtra(PlayerActivity.EXTRA_TITLE, entry.displayTitle());
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_TYPE, entry.type);
        intent.putExtra(PlayerActivity.EXTRA_STREAM_URL, "");
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_ID, parts.isEmpty() ? "" : parts.get(0).chatRef);
        intent.putExtra(PlayerActivity.EXTRA_MESSAGE_ID, parts.isEmpty() ? "" : parts.get(0).numericRef);
        intent.putExtra(PlayerActivity.EXTRA_FILE_ID, parts.isEmpty() ? "" : parts.get(0).fileId);
        intent.putExtra(PlayerActivity.EXTRA_RESUME_POSITION_MS, offsetMs >= 0L ? offsetMs : entry.watched ? 0L : Math.max(0L, entry.positionMs));
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_DURATION_MS, entry.durationMs > 0L ? entry.durationMs
                : entry.durationMinutes > 0 ? entry.durationMinutes * 60_000L : (long) (entry.durationSeconds * 1000));
        ArrayList<String> channels = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        ArrayList<String> fileIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> mimes = new ArrayList<>();
        ArrayList<String> documentIds = new ArrayList<>();
        ArrayList<String> accessHashes = new ArrayList<>();
        ArrayList<String> fileReferences = new ArrayList<>();
        ArrayList<String> channelAccessHashes = new ArrayList<>();
        long[] sizes = new long[parts.size()];
        int[] dcIds = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            ChatTarget2 part = parts.get(i);
            channels.add(part.chatRef);
            messages.add(part.numericRef);
            fileIds.add(part.fileId);
            names.add(part.fileName);
            mimes.add(part.mimeType);
            sizes[i] = part.sizeBytes;
            documentIds.add(part.mtprotoDocumentId);
            accessHashes.add(part.mtprotoAccessHash);
            fileReferences.add(part.mtprotoFileReference);
            dcIds[i] = part.mtprotoDcId;
            channelAccessHashes.add(part.mtprotoChannelAccessHash);
        }
        if (!parts.isEmpty()) {
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_CHANNELS, channels);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MESSAGES, messages);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_FILE_IDS, fileIds);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_NAMES, names);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MIMES, mimes);
            intent.putExtra(PlayerActivity.EXTRA_PART_SIZES, sizes);
        }
        if (!parts.isEmpty() && raw) {
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MTPROTO_DOCUMENT_IDS, documentIds);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MTPROTO_ACCESS_HASHES, accessHashes);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MTPROTO_FILE_REFERENCES, fileReferences);
            intent.putExtra(PlayerActivity.EXTRA_PART_MTPROTO_DC_IDS, dcIds);
            intent.putStringArrayListExtra(PlayerActivity.EXTRA_PART_MTPROTO_CHANNEL_ACCESS_HASHES, channelAccessHashes);
        }
        activity.startActivity(intent);
        // The player's window covers the screen by then; the overlay goes a moment later.
        activity.main.postDelayed(() -> hidePlaybackLaunchOverlay(activity), 1000L);
    }

    private static void showPlaybackLaunchOverlay(MainActivity activity, String label) {
        hidePlaybackLaunchOverlay(activity);
        TextView text = new TextView(activity);
        text.setTag(TextUtils.isEmpty(label) ? "Preparo la riproduzione" : label);
        text.setText((String) text.getTag());
        text.setTextColor(Color.WHITE);
        text.setTextSize(22);
        text.setGravity(Gravity.CENTER);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(200, 7, 13, 24));
        overlay.setClickable(true);
        overlay.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((FrameLayout) activity.appRoot).addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.playbackLaunchOverlay = overlay;
        activity.playbackLaunchText = text;
        activity.playbackLaunchDots = 0;
        activity.main.postDelayed(new MainActivityTicker(activity, 1), 420L);
    }

    private static void hidePlaybackLaunchOverlay(MainActivity activity) {
        View overlay = activity.playbackLaunchOverlay;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        activity.playbackLaunchOverlay = null;
        activity.playbackLaunchText = null;
    }

    // ---- Telegram login/connection ----
    /** currentSurface while the Telegram account screen is on screen. */
    static final int SURFACE_TELEGRAM_ACCOUNT = 8;
    /** Codes of the TDLib requests sent from the login and account screens. */
    static final int TD_REQUEST_PHONE = 1;
    static final int TD_REQUEST_DISCONNECT = 2;
    static final int TD_REQUEST_SIGN_OUT = 3;
    /** The login step the screens were last built for (AppSession.authState); -1 forces a rebuild. */
    int telegramAuthState = -1;
    /** The login screen, laid over the app while TDLib waits for the phone, the code or the password. */
    LinearLayout telegramLoginPanel;
    TextView telegramLoginPrompt;
    EditText telegramApiIdField;
    EditText telegramApiHashField;
    EditText telegramPhoneField;
    EditText telegramSecretField;
    CheckBox telegramRememberBox;
    Button telegramLoginButton;
    ProgressBar telegramLoginSpinner;
    TextView telegramAccountStatus;
    volatile boolean telegramImportRunning;

    /**
     * Start-up, called from onCreate: listens to AppSession's status (the status line, the login
     * screens) and starts TDLib. handleLaunchIntent handles the launch intent's Telegram extras.
     */
    static void startTelegram(MainActivity activity) {
        AppSession session = AppSession.INSTANCE;
        session.statusListeners.removeIf(callback -> callback.activity.isDestroyed());
        session.statusListeners.add(new MainActivityCallback(activity));
        activity.statusLine.setFocusable(true);
        activity.statusLine.setOnClickListener(view -> new MainActivityTaskDispatcher(activity, 6).run());
        session.ensureStarted(activity);
        applyTelegramStatus(activity, session.statusText(), session.ready);
    }

    /**
     * The Telegram part of a launch intent: PlayerActivity sends the user back here to log in again
     * (open_telegram_login, force_telegram_relogin); a shared text or a view of a t.me link opens
     * its files.
     */
    static void handleTelegramIntent(MainActivity activity, Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("force_telegram_relogin", false)) {
            // Restarts TDLib: it asks again for whatever the session lacks.
            AppSession.INSTANCE.closeClient(activity);
        }
        if (intent.getBooleanExtra("open_telegram_login", false)) {
            showAccountScreen(activity);
        }
        String shared = Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT)
                : Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null ? intent.getData().toString() : null;
        if (!TextUtils.isEmpty(shared) && TelegramLinkResolver.telegramLinkPattern.matcher(shared).find()) {
            openTelegramShareLink(activity, shared);
        }
    }

    /**
     * AppSession's status listener, on any thread: shows the status and, when the login step
     * changes, opens the step TDLib waits for, or closes the login once Telegram is ready.
     */
    static void applyTelegramStatus(MainActivity activity, String status, boolean currentReady) {
        activity.main.post(() -> {
            activity.statusLine.setText(status);
            if (activity.telegramAccountStatus != null) activity.telegramAccountStatus.setText(status);
            int step = AppSession.INSTANCE.authState;
            // Without the API credentials TDLib cannot start: they are asked with the phone number.
            if (step == 0 && !telegramApiConfigured(activity)) step = 1;
            // An earlier status posted before TDLib became ready: the ready status that follows handles the step.
            if (step == 4 && !currentReady) return;
            if (step == activity.telegramAuthState) return;
            activity.telegramAuthState = step;
            if (step >= 1 && step <= 3) {
                showTelegramLogin(activity, step);
            } else if (currentReady) {
                onTelegramReady(activity);
            }
        });
    }

    static boolean telegramApiConfigured(MainActivity activity) {
        return TvStreamingSupport.getTelegramApiId(activity) > 0
                && TvStreamingSupport.getTelegramApiHash(activity).matches("[0-9a-fA-F]{32}");
    }

    static SharedPreferences telegramSettings(MainActivity activity) {
        return activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
    }

    static TextView telegramText(MainActivity activity, LinearLayout parent, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(190, 200, 215));
        parent.addView(view);
        return view;
    }

    static EditText telegramField(MainActivity activity, LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        parent.addView(field);
        return field;
    }

    static Button telegramButton(MainActivity activity, LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    /**
     * The login screen over the whole app: API credentials (only while they are missing), phone,
     * code or password, the button of the step and a spinner while Telegram answers.
     */
    static void buildTelegramLogin(MainActivity activity) {
        LinearLayout panel = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(16, 20, 28));
        int pad = activity.dp(48);
        panel.setPadding(pad, pad, pad, pad);
        // Keeps touches off the screen below.
        panel.setClickable(true);
        TextView title = telegramText(activity, panel, "Accedi a Telegram");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        activity.telegramLoginPrompt = telegramText(activity, panel, "");
        activity.telegramApiIdField = telegramField(activity, panel, "API ID Telegram (my.telegram.org)", InputType.TYPE_CLASS_NUMBER);
        activity.telegramApiHashField = telegramField(activity, panel, "API Hash Telegram (32 caratteri esadecimali)", InputType.TYPE_CLASS_TEXT);
        activity.telegramPhoneField = telegramField(activity, panel, "Telefono, es. +39...", InputType.TYPE_CLASS_PHONE);
        activity.telegramPhoneField.setText(telegramSettings(activity).getString("telegram_phone", ""));
        activity.telegramSecretField = telegramField(activity, panel, "Codice", InputType.TYPE_CLASS_NUMBER);
        activity.telegramRememberBox = new CheckBox(activity);
        activity.telegramRememberBox.setText("Ricorda il numero su questo dispositivo");
        activity.telegramRememberBox.setTextColor(Color.WHITE);
        activity.telegramRememberBox.setChecked(true);
        panel.addView(activity.telegramRememberBox);
        activity.telegramLoginButton = new Button(activity);
        panel.addView(activity.telegramLoginButton);
        activity.telegramLoginSpinner = new ProgressBar(activity);
        activity.telegramLoginSpinner.setVisibility(View.GONE);
        panel.addView(activity.telegramLoginSpinner);
        ((FrameLayout) activity.appRoot).addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.telegramLoginPanel = panel;
    }

    /**
     * Shows the login step: 1 the phone number (with the API credentials while they are missing),
     * 2 the code Telegram sent, 3 the 2-step verification password.
     */
    static void showTelegramLogin(MainActivity activity, int step) {
        if (activity.telegramLoginPanel == null) buildTelegramLogin(activity);
        AppSession session = AppSession.INSTANCE;
        SharedPreferences prefs = telegramSettings(activity);
        boolean phoneStep = step == 1;
        int apiVisibility = phoneStep && !telegramApiConfigured(activity) ? View.VISIBLE : View.GONE;
        activity.telegramApiIdField.setVisibility(apiVisibility);
        activity.telegramApiHashField.setVisibility(apiVisibility);
        activity.telegramPhoneField.setEnabled(phoneStep);
        activity.telegramRememberBox.setVisibility(phoneStep ? View.VISIBLE : View.GONE);
        activity.telegramSecretField.setVisibility(phoneStep ? View.GONE : View.VISIBLE);
        activity.telegramSecretField.setText("");
        activity.telegramLoginSpinner.setVisibility(View.GONE);
        activity.telegramLoginButton.setEnabled(true);
        if (phoneStep) {
            activity.telegramLoginPrompt.setText(apiVisibility == View.VISIBLE
                    ? "Inserisci le credenziali API Telegram dell'app e il numero del tuo account Telegram, in formato internazionale."
                    : "Inserisci il numero del tuo account Telegram, in formato internazionale (es. +39...).");
            activity.telegramLoginButton.setText("Invia codice");
            activity.telegramLoginButton.setOnClickListener(new ButtonClickHandler(activity, activity.telegramPhoneField, prefs,
                    activity.telegramSecretField, activity.telegramRememberBox, activity.telegramLoginButton, activity.telegramLoginSpinner));
            activity.telegramPhoneField.requestFocus();
            return;
        }
        if (step == 2) {
            activity.telegramLoginPrompt.setText("Inserisci il codice ricevuto (" + session.currentCodeMessage() + ").");
            activity.telegramSecretField.setHint("Codice");
            activity.telegramSecretField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            activity.telegramLoginPrompt.setText("L'account ha la verifica in due passaggi: inserisci la password Telegram."
                    + (TextUtils.isEmpty(session.passwordHint) ? "" : "\nSuggerimento: " + session.passwordHint));
            activity.telegramSecretField.setHint("Password");
            activity.telegramSecretField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        activity.telegramLoginButton.setText("Conferma");
        activity.telegramLoginButton.setOnClickListener(new ButtonClickHandler(activity, prefs, activity.telegramPhoneField,
                activity.telegramSecretField, activity.telegramRememberBox, activity.telegramLoginButton, activity.telegramLoginSpinner));
        activity.telegramSecretField.requestFocus();
    }

    /**
     * Phone step: checks the number (international form) and the API credentials when asked, keeps
     * the number if the box is ticked and sends it. New credentials restart TDLib, and AppSession
     * keeps the number until TDLib asks for it.
     */
    static void onLoginSubmitted(SharedPreferences preferences, View view, Button actionButton, CheckBox flagBox, EditText firstField,
            EditText secondField, ProgressBar spinner, MainActivity activity) {
        String typed = firstField.getText().toString().trim();
        String phone = "+" + (typed.startsWith("00") ? AppSession.digitsOnly(typed).substring(2) : AppSession.digitsOnly(typed));
        if (!phone.matches("\\+[0-9]{6,15}")) {
            firstField.setError("Usa formato internazionale, es. +39...");
            return;
        }
        firstField.setText(phone);
        SharedPreferences.Editor editor = preferences.edit();
        boolean restart = activity.telegramApiIdField.getVisibility() == View.VISIBLE;
        if (restart) {
            if (!activity.telegramApiIdField.getText().toString().trim().matches("[1-9][0-9]{0,8}")) {
                activity.telegramApiIdField.setError("API ID: un numero positivo");
                return;
            }
            if (!activity.telegramApiHashField.getText().toString().trim().matches("[0-9a-fA-F]{32}")) {
                activity.telegramApiHashField.setError("API Hash: 32 caratteri esadecimali");
                return;
            }
            ViewUtils.putTrimmedText(activity.telegramApiIdField, editor, "telegram_api_id");
            ViewUtils.putTrimmedText(activity.telegramApiHashField, editor, "telegram_api_hash");
        }
        if (flagBox.isChecked()) {
            editor.putString("telegram_phone", phone);
        } else {
            editor.remove("telegram_phone");
        }
        editor.apply();
        actionButton.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);
        activity.telegramLoginPrompt.setText("Invio il numero a Telegram...");
        AppSession session = AppSession.INSTANCE;
        if (restart) {
            session.closeClient(activity);
        }
        if (restart || session.authState != 1) {
            session.requestAuthCode(phone).whenComplete((message, error) -> handleTdButtonReply(TD_REQUEST_PHONE, actionButton, error, activity, null));
            return;
        }
        CompletableFuture<TdApi.Object> future = new CompletableFuture<>();
        session.sendRequest(new TdApi.SetAuthenticationPhoneNumber(phone, null)).whenComplete(new TdlibPhoneSetHandler(session, future));
        future.whenComplete(new TdResultCallback(activity, actionButton, TD_REQUEST_PHONE));
    }

    /**
     * Code or password step, by the step TDLib waits for: the code is sent trimmed, the password as
     * typed.
     */
    static void onLoginConfirmed(SharedPreferences preferences, View view, Button actionButton, CheckBox flagBox, EditText firstField,
            EditText secondField, ProgressBar spinner, MainActivity activity) {
        boolean password = AppSession.INSTANCE.authState == 3;
        String value = password ? secondField.getText().toString() : secondField.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            secondField.setError(password ? "Inserisci la password" : "Inserisci il codice");
            return;
        }
        actionButton.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);
        TdApi.Function request = password ? new TdApi.CheckAuthenticationPassword(value) : new TdApi.CheckAuthenticationCode(value);
        AppSession.INSTANCE.sendRequest(request).whenComplete(new TdResultHandler(password ? 1 : 0, actionButton, secondField, activity));
    }

    /** Reply to the phone number: a refused number is asked again; otherwise the code step follows. */
    static void handleTdButtonReply(int requestCode, Button button, Throwable throwable, MainActivity activity, TdApi.Object t) {
        activity.main.post(() -> {
            if (activity.telegramLoginPanel == null || AppSession.INSTANCE.authState != 1) return;
            activity.telegramLoginSpinner.setVisibility(View.GONE);
            button.setEnabled(true);
            if (throwable == null) {
                activity.telegramLoginPrompt.setText("Numero inviato: attendo il codice da Telegram...");
                return;
            }
            activity.telegramPhoneField.setError("Numero non accettato");
            activity.telegramLoginPrompt.setText("Telegram non ha accettato il numero: " + AppSession.statusText(throwable)
                    + "\nControlla il numero e riprova.");
        });
    }

    /** Result of the code: a wrong code is reported and asked again. */
    static void onTdPrimaryResult(MainActivity activity, Button button, EditText editText, TdApi.Object object, Throwable throwable) {
        activity.main.post(() -> {
            if (AppSession.INSTANCE.authState != 2) return;
            activity.telegramLoginSpinner.setVisibility(View.GONE);
            button.setEnabled(true);
            if (throwable == null) {
                activity.telegramLoginPrompt.setText("Codice accettato: attendo Telegram...");
                return;
            }
            editText.setText("");
            editText.setError("Codice non valido");
            activity.telegramLoginPrompt.setText("Codice non valido (" + AppSession.statusText(throwable) + ").\nInserisci di nuovo il codice ricevuto.");
            editText.requestFocus();
        });
    }

    /** Result of the 2-step password: a wrong password is reported and asked again. */
    static void onTdSecondaryResult(MainActivity activity, Button button, EditText editText, TdApi.Object object, Throwable throwable) {
        activity.main.post(() -> {
            if (AppSession.INSTANCE.authState != 3) return;
            activity.telegramLoginSpinner.setVisibility(View.GONE);
            button.setEnabled(true);
            if (throwable == null) {
                activity.telegramLoginPrompt.setText("Password accettata: attendo Telegram...");
                return;
            }
            editText.setText("");
            editText.setError("Password errata");
            activity.telegramLoginPrompt.setText("Password non accettata (" + AppSession.statusText(throwable) + ").\nInseriscila di nuovo.");
            editText.requestFocus();
        });
    }

    /** Telegram is ready: closes the login and imports the catalogue when there is none yet. */
    static void onTelegramReady(MainActivity activity) {
        if (activity.telegramLoginPanel != null) {
            ((FrameLayout) activity.appRoot).removeView(activity.telegramLoginPanel);
            activity.telegramLoginPanel = null;
        }
        if (!activity.getDatabasePath("lorvalor_media.db").isFile()) {
            importTelegramCatalog(activity, activity.statusLine);
        }
    }

    /**
     * The account screen: status, account, catalogue channel and import, the library bots whose
     * packages can be imported, reconnect, disconnect and log out.
     */
    static void showAccountScreen(MainActivity activity) {
        activity.currentSurface = SURFACE_TELEGRAM_ACCOUNT;
        AppSession session = AppSession.INSTANCE;
        SharedPreferences prefs = telegramSettings(activity);
        LinearLayout column = activity.homeColumn;
        column.removeAllViews();
        TextView title = telegramText(activity, column, "Account Telegram");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        TextView status = telegramText(activity, column, session.statusText());
        activity.telegramAccountStatus = status;
        Button account = new Button(activity);
        account.setText("Account: " + session.statusText());
        account.setOnClickListener(new ClickHandler(activity, prefs, status, 2));
        column.addView(account);
        addTextField(activity, column, "Numero ricordato per l'accesso", "telegram_phone", InputType.TYPE_CLASS_PHONE);
        long channelId = prefs.getLong("telegram_db_channel_id", 0L);
        Button[] channel = new Button[1];
        channel[0] = telegramButton(activity, column, "Canale catalogo: " + (channelId == 0L ? "scelta automatica" : prefs.getString("telegram_db_channel_title", String.valueOf(channelId))),
                view -> chooseTelegramCatalogChannel(activity, channel[0], status));
        telegramButton(activity, column, "Importa catalogo dal canale", view -> importTelegramCatalog(activity, status));
        telegramText(activity, column, "Bot librerie (importa i pacchetti Lorvalor App della chat):");
        LinearLayout bots = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        column.addView(bots);
        LinearLayout actions = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        telegramButton(activity, actions, "Riconnetti", view -> new MainActivityTaskDispatcher(activity, 14).run());
        telegramButton(activity, actions, "Disconnetti", view -> new MainActivityTaskDispatcher(activity, 15).run());
        telegramButton(activity, actions, "Esci dall'account", view -> new MainActivityTaskDispatcher(activity, 7).run());
        telegramButton(activity, actions, "Home", view -> new MainTaskDispatcher(activity, 2).run());
        column.addView(actions);
        // Account and bots come from TDLib, off the UI thread.
        new Thread(() -> {
            Account info = session.getAccountInfo();
            activity.main.post(new UiActionTask((Object) activity, (Object) "Account", (Object) info, (Object) account, (Object) session.statusText(), 6));
            ArrayList<UserLabel> found = new ArrayList<>();
            try {
                if (session.ready) found = session.listPrivateBots();
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "telegram_list_bots_failed", AppSession.statusText(e), e);
            }
            ArrayList<UserLabel> list = found;
            activity.main.post(() -> {
                if (list.isEmpty()) telegramText(activity, bots, session.ready ? "Nessun bot nelle chat Telegram." : "Accedi a Telegram per vedere i bot.");
                for (UserLabel bot : list) {
                    Button button = new Button(activity);
                    button.setText(bot.displayLabel());
                    button.setOnClickListener(new ClickListener(activity, new UserIdentity(String.valueOf(bot.userId), bot.title, bot.username, "bot"), 2));
                    bots.addView(button);
                }
            });
        }, "lorvalor-telegram-account").start();
    }

    /** Shows the Telegram account on a button: its name and username, or the label's status text. */
    static void bindAccountButton(MainActivity mainActivity, Account account, String string, Button button, CharSequence charSequence) {
        button.setText(account.key.isEmpty()
                ? string + ": " + charSequence
                : string + ": " + account.displayName() + (account.username.isEmpty() ? "" : " (@" + account.username + ")")
                        + (account.phone.isEmpty() ? "" : " +" + AppSession.digitsOnly(account.phone)));
    }

    /** The account button: opens the phone step of the login unless Telegram is already ready. */
    static void promptTelegramPhoneScreenLambda(MainActivity mainActivity, SharedPreferences sharedPreferences, TextView textView, View view) {
        AppSession session = AppSession.INSTANCE;
        if (session.ready) {
            textView.setText("Telegram e' collegato. Per cambiare account usa Esci dall'account.");
            return;
        }
        int state = session.authState;
        mainActivity.telegramAuthState = state >= 1 && state <= 3 ? state : 1;
        showTelegramLogin(mainActivity, mainActivity.telegramAuthState);
        mainActivity.telegramPhoneField.setText(sharedPreferences.getString("telegram_phone", ""));
        textView.setText("Accesso Telegram: " + session.statusText());
        session.ensureStarted(mainActivity);
    }

    /** Restarts TDLib ("Riconnetti"): AppSession closes the client and opens a new one. */
    static void connectTelegram(MainActivity activity) {
        if (activity.telegramAccountStatus != null) activity.telegramAccountStatus.setText("Riconnetto Telegram...");
        AppSession.INSTANCE.closeClient(activity);
    }

    /** Closes TDLib without restarting it; the next request to Telegram opens it again. */
    static void disconnectTelegram(MainActivity activity) {
        AppSession.INSTANCE.sendRequest(new TdApi.Close()).whenComplete(new TdResultCallback(activity, TD_REQUEST_DISCONNECT, null));
    }

    /** Logs out: closes TDLib, then drops its session database so that TDLib asks for the phone again. */
    static void signOutAccount(MainActivity activity) {
        if (activity.telegramAccountStatus != null) activity.telegramAccountStatus.setText("Esco dall'account Telegram...");
        AppSession.INSTANCE.sendRequest(new TdApi.Close()).whenComplete(new TdResultCallback(activity, TD_REQUEST_SIGN_OUT, null));
    }

    /**
     * Result of the Close sent by disconnectTelegram and signOutAccount. For a log out it waits for
     * TDLib to close, deletes TDLib's database (the session) and starts TDLib again, which then
     * waits for the phone number: the login screen.
     */
    static void handleTdButtonResult(int requestCode, Button button, Throwable throwable, MainActivity activity, TdApi.Object t) {
        if (throwable != null) {
            activity.main.post(() -> activity.statusLine.setText("Chiusura Telegram non riuscita: " + AppSession.statusText(throwable)));
            return;
        }
        if (requestCode != TD_REQUEST_SIGN_OUT) {
            activity.main.post(() -> TvStreamingSupport.showToast(activity, "Telegram disconnesso."));
            return;
        }
        new Thread(() -> {
            AppSession session = AppSession.INSTANCE;
            try {
                for (int i = 0; i < 50 && session.client != null; i++) {
                    Thread.sleep(100L);
                }
            } catch (InterruptedException e) {
                return;
            }
            deleteTelegramFiles(new File(new File(activity.getFilesDir(), "tdlib"), "db"));
            LorvalorSupport.appendDebugLog(activity, "telegram_signed_out", "tdlib session removed", null);
            activity.main.post(() -> {
                activity.telegramAuthState = -1;
                session.ensureStarted(activity);
            });
        }, "lorvalor-telegram-signout").start();
    }

    static void deleteTelegramFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTelegramFiles(child);
        }
        file.delete();
    }

    /** A bot username as Telegram knows it: no "@", no t.me/ prefix, no path; "" for null. */
    static String cleanBotUsernameValue(String username) {
        return AppSession.normalizeUsername(username);
    }

    /** A library bot on the account screen: asks before importing the packages of its chat. */
    static void onUserIdentityClick(MainActivity mainActivity, UserIdentity userIdentity, View v) {
        new AlertDialog.Builder(mainActivity)
                .setTitle(userIdentity.getLabel())
                .setMessage("Importo nel catalogo i pacchetti Lorvalor App della chat di @" + userIdentity.username + "?")
                .setPositiveButton("Importa", new DialogClickHandler2(mainActivity, userIdentity, 1))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /** Import confirmed: opens the bot's chat by its username, then imports (handleTdRequestResult). */
    static void onUserDialogChoice(MainActivity mainActivity, UserIdentity userIdentity, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        mainActivity.statusLine.setText("Apro @" + userIdentity.username + "...");
        AppSession.INSTANCE.sendRequest(new TdApi.SearchPublicChat(userIdentity.username))
                .whenComplete(new RequestCallback(0, null, userIdentity.username, mainActivity));
    }

    /** The bot's chat (tag = bot username) was looked up: imports the packages of that chat. */
    static void handleTdRequestResult(MainActivity activity, int mode, Button button, String tag, TdApi.Object result, Throwable error) {
        if (!(result instanceof TdApi.Chat)) {
            activity.main.post(() -> activity.statusLine.setText("Bot @" + tag + " non trovato: "
                    + (error == null ? "nessuna chat" : AppSession.statusText(error))));
            return;
        }
        importBotPackages(activity, ((TdApi.Chat) result).id, tag);
    }

    /**
     * Downloads the .tdapkg packages of a library bot's chat (AppSession.fetchBotPackages) and
     * imports each into the catalogue, as a task of the panel over the bot (runItemsTask: the
     * bar moves by package); then the home rows are rebuilt.
     */
    static void importBotPackages(MainActivity activity, long chatId, String botUsername) {
        TextView view = activity.telegramAccountStatus != null && activity.telegramAccountStatus.getParent() != null
                ? activity.telegramAccountStatus : activity.statusLine;
        ArrayList<UserIdentity> bots = new ArrayList<>();
        bots.add(new UserIdentity(String.valueOf(chatId), null, botUsername, "bot"));
        // Called with TDLib's answer, off the UI thread: the task starts on it.
        activity.main.post(() -> runItemsTask(activity, "Pacchetti dei bot", bots, (bot, progress) -> {
            try {
                ArrayList<FileEntry2> packages = AppSession.INSTANCE.fetchBotPackages(chatId, new StatusCallback(activity, view, 1));
                StringBuilder report = new StringBuilder();
                for (int i = 0; i < packages.size(); i++) {
                    report.append(importLibraryPackage(activity, chatId, packages.get(i), botUsername).describe()).append('\n');
                    progress.onResult((i + 1) * 100 / packages.size(), packages.get(i).name);
                }
                String text = report.toString().trim();
                LorvalorSupport.appendDebugLog(activity, "library_packages_imported", "bot=" + botUsername + " " + text, null);
                activity.main.post(() -> {
                    view.setText(text);
                    showHomeScreen(activity);
                });
                return text;
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "library_packages_failed", "bot=" + botUsername, e);
                activity.main.post(() -> view.setText("Importazione pacchetti non riuscita: " + AppSession.statusText(e)));
                throw new IllegalStateException(AppSession.statusText(e), e);
            }
        }));
    }

    /**
     * Imports one library package into the catalogue (lorvalor_media.db). A .tdapkg (gzip or not)
     * is an SQLite database with catalogue tables (media_libraries, media_items, media_item_parts,
     * ...): each of its tables is merged into the catalogue's table of the same name (created, or
     * widened by the columns it lacks), rows with the same id replaced; its libraries are marked
     * source_type 'app_package' with the bot as responsible bot, so that its items play through
     * the bot. A package already imported from the same message is left alone.
     */
    static ImportSummary importLibraryPackage(MainActivity activity, long chatId, FileEntry2 entry, String botUsername) throws IOException {
        SharedPreferences prefs = telegramSettings(activity);
        HashSet<String> imported = new HashSet<>(prefs.getStringSet("telegram_imported_packages", new HashSet<>()));
        String key = chatId + ":" + entry.messageId;
        if (imported.contains(key)) {
            return new ImportSummary(0, 0, 0, entry.name, botUsername, true);
        }
        File source = new File(activity.getCacheDir(), "library_package.db");
        unpackTelegramFile(entry.file, source);
        File target = activity.getDatabasePath("lorvalor_media.db");
        target.getParentFile().mkdirs();
        int files;
        int folders;
        int replaced;
        String name;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(target, null);
        try {
            db.execSQL("ATTACH DATABASE ? AS pkg", new Object[] {source.getPath()});
            db.beginTransaction();
            try {
                files = telegramCount(db, "SELECT COUNT(*) FROM pkg.media_items");
                folders = telegramCount(db, "SELECT COUNT(*) FROM pkg.media_libraries");
                replaced = telegramColumns(db, "main", "media_items").isEmpty() ? 0
                        : telegramCount(db, "SELECT COUNT(*) FROM pkg.media_items WHERE id IN (SELECT id FROM main.media_items)");
                try (Cursor first = db.rawQuery("SELECT name FROM pkg.media_libraries ORDER BY id LIMIT 1", null)) {
                    name = first.moveToFirst() && !TextUtils.isEmpty(first.getString(0)) ? first.getString(0) : entry.name;
                }
                ArrayList<String[]> tables = new ArrayList<>();
                try (Cursor cursor = db.rawQuery("SELECT name, sql FROM pkg.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null)) {
                    while (cursor.moveToNext()) tables.add(new String[] {cursor.getString(0), cursor.getString(1)});
                }
                for (String[] table : tables) {
                    ArrayList<String> columns = telegramColumns(db, "pkg", table[0]);
                    if (telegramColumns(db, "main", table[0]).isEmpty()) db.execSQL(table[1]);
                    telegramAddColumns(db, table[0], columns);
                    String list = "\"" + TextUtils.join("\", \"", columns) + "\"";
                    db.execSQL("INSERT OR REPLACE INTO main.\"" + table[0] + "\" (" + list + ") SELECT " + list + " FROM pkg.\"" + table[0] + "\"");
                }
                ArrayList<String> tags = new ArrayList<>();
                tags.add("source_type");
                tags.add("responsible_bot_username");
                telegramAddColumns(db, "media_libraries", tags);
                db.execSQL("UPDATE main.media_libraries SET source_type='app_package', responsible_bot_username=? WHERE id IN (SELECT id FROM pkg.media_libraries)",
                        new Object[] {botUsername});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.execSQL("DETACH DATABASE pkg");
        } finally {
            db.close();
            source.delete();
        }
        imported.add(key);
        prefs.edit().putStringSet("telegram_imported_packages", imported).apply();
        return new ImportSummary(files, folders, replaced, name, botUsername, false);
    }

    static int telegramCount(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** The column names of a table of the schema ("main" or "pkg"); empty when there is no table. */
    static ArrayList<String> telegramColumns(SQLiteDatabase db, String schema, String table) {
        ArrayList<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA " + schema + ".table_info(\"" + table + "\")", null)) {
            while (cursor.moveToNext()) columns.add(cursor.getString(1));
        }
        return columns;
    }

    static void telegramAddColumns(SQLiteDatabase db, String table, ArrayList<String> columns) {
        ArrayList<String> existing = telegramColumns(db, "main", table);
        for (String column : columns) {
            if (!existing.contains(column)) db.execSQL("ALTER TABLE main.\"" + table + "\" ADD COLUMN \"" + column + "\"");
        }
    }

    /** Copies a downloaded file, gunzipping it when it is gzip data (.db.gz, .tdapkg.gz). */
    static void unpackTelegramFile(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream raw = new BufferedInputStream(new FileInputStream(source))) {
            raw.mark(2);
            boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            try (InputStream input = gzip ? new GZIPInputStream(raw) : raw;
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * Imports the catalogue off the UI thread: the chosen channel, or else the best-named channel
     * with an importable database, gives its newest best database file (AppSession.fetchDatabase);
     * it replaces lorvalor_media.db and the home rows are rebuilt.
     */
    static void importTelegramCatalog(MainActivity activity, TextView label) {
        if (activity.telegramImportRunning) return;
        activity.telegramImportRunning = true;
        new Thread(() -> {
            AppSession session = AppSession.INSTANCE;
            SharedPreferences prefs = telegramSettings(activity);
            try {
                long chatId = prefs.getLong("telegram_db_channel_id", 0L);
                if (chatId == 0L) chatId = findTelegramCatalogChannel(session);
                FileEntry2 entry = session.fetchDatabase(chatId, "", new StatusCallback(activity, label, 0), false, false);
                installTelegramCatalog(activity, entry);
                prefs.edit().putLong("telegram_db_channel_id", chatId).putString("telegram_db_file_name", entry.name).putLong("telegram_db_message_id", entry.messageId)
                        .remove("telegram_imported_packages").apply();
                LorvalorSupport.appendDebugLog(activity, "telegram_catalog_imported", "chat=" + chatId + " file=" + entry.name, null);
                activity.main.post(() -> {
                    label.setText("Catalogo importato: " + entry.name);
                    showHomeScreen(activity);
                });
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "telegram_catalog_import_failed", AppSession.statusText(e), e);
                activity.main.post(() -> label.setText("Importazione catalogo non riuscita: " + AppSession.statusText(e)));
            } finally {
                activity.telegramImportRunning = false;
            }
        }, "lorvalor-catalog-import").start();
    }

    /** The first channel, best title first, that offers a database the app can import. */
    static long findTelegramCatalogChannel(AppSession session) throws Exception {
        ArrayList<UserLabel> channels = session.listChannels();
        channels.sort(new androidx.media3.datasource.cache.a_2(12));
        for (UserLabel channel : channels) {
            try {
                if (!session.findDatabaseCandidate(channel.userId, "", false, false).encrypted) return channel.userId;
            } catch (IllegalStateException e) {
                LorvalorSupport.appendDebugLog(session.appContext, "telegram_catalog_channel_skipped", channel.title + ": " + e.getMessage(), null);
            }
        }
        throw new IllegalStateException("Nessun canale Telegram dell'account offre un database catalogo importabile.");
    }

    /**
     * Puts a downloaded catalogue in place of lorvalor_media.db once it opens as a catalogue; the
     * previous one stays as lorvalor_media.db.before-remote-<time> (only the last such copy).
     */
    static void installTelegramCatalog(MainActivity activity, FileEntry2 entry) throws IOException {
        File target = activity.getDatabasePath("lorvalor_media.db");
        File incoming = new File(target.getPath() + ".incoming");
        unpackTelegramFile(entry.file, incoming);
        SQLiteDatabase check = SQLiteDatabase.openDatabase(incoming.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            telegramCount(check, "SELECT COUNT(*) FROM media_items");
        } finally {
            check.close();
        }
        File[] previous = target.getParentFile().listFiles(new BackupDbFileFilter());
        for (int i = 0; previous != null && i < previous.length; i++) previous[i].delete();
        if (target.isFile() && !target.renameTo(new File(target.getPath() + ".before-remote-" + System.currentTimeMillis()))) {
            throw new IOException("Non riesco a mettere da parte il catalogo attuale.");
        }
        new File(target.getPath() + "-wal").delete();
        new File(target.getPath() + "-shm").delete();
        new File(target.getPath() + "-journal").delete();
        if (!incoming.renameTo(target)) {
            throw new IOException("Non riesco a installare il catalogo scaricato.");
        }
    }

    /** "Scegli canale da Telegram": lists the account's channels, best title first, and keeps the pick. */
    static void chooseTelegramCatalogChannel(MainActivity activity, Button button, TextView label) {
        label.setText("Leggo i canali Telegram...");
        new Thread(() -> {
            try {
                ArrayList<UserLabel> channels = AppSession.INSTANCE.listChannels();
                channels.sort(new androidx.media3.datasource.cache.a_2(12));
                String[] names = new String[channels.size()];
                for (int i = 0; i < names.length; i++) names[i] = channels.get(i).title;
                activity.main.post(() -> new AlertDialog.Builder(activity).setTitle("Canale del catalogo").setItems(names, (dialog, which) -> {
                    UserLabel channel = channels.get(which);
                    telegramSettings(activity).edit().putLong("telegram_db_channel_id", channel.userId)
                            .putString("telegram_db_channel_title", channel.title).apply();
                    button.setText("Canale catalogo: " + channel.title);
                    importTelegramCatalog(activity, label);
                }).show());
            } catch (Exception e) {
                activity.main.post(() -> label.setText("Canali non disponibili: " + AppSession.statusText(e)));
            }
        }, "lorvalor-telegram-channels").start();
    }

    /** Catalogue import progress (StatusCallback mode 0): percent and step. */
    static void onStatusResult0(int code, TextView textView, String message, MainActivity activity) {
        activity.main.post(() -> textView.setText(code + "% " + message));
    }

    /** Package import progress (StatusCallback mode 1): the step, on the label and the status line. */
    static void onStatusResult1(int code, TextView textView, String message, MainActivity activity) {
        activity.main.post(() -> {
            textView.setText(message);
            activity.statusLine.setText(message);
        });
    }

    /**
     * A shared t.me link: resolves its file(s) off the UI thread (TelegramLinkResolver); one choice
     * plays at once, several are offered in a list.
     */
    static void openTelegramShareLink(MainActivity activity, String shared) {
        activity.statusLine.setText("Apro il link Telegram...");
        new Thread(() -> {
            try {
                Selection selection = new TelegramLinkResolver(activity).resolveShareLink(shared);
                activity.main.post(() -> {
                    if (selection.items.size() == 1) {
                        playTelegramGroup(activity, (MediaGroup) selection.items.get(0));
                        return;
                    }
                    String[] names = new String[selection.items.size()];
                    for (int i = 0; i < names.length; i++) names[i] = ((MediaGroup) selection.items.get(i)).title;
                    int[] chosen = {selection.index};
                    DialogClickListener listener = new DialogClickListener(activity, chosen, selection, 3);
                    new AlertDialog.Builder(activity).setTitle("File del link Telegram")
                            .setSingleChoiceItems(names, selection.index, listener)
                            .setPositiveButton("Riproduci", listener)
                            .setNegativeButton("Annulla", null)
                            .show();
                });
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "telegram_share_link_failed", AppSession.statusText(e), e);
                activity.main.post(() -> {
                    activity.statusLine.setText(AppSession.statusText(e));
                    TvStreamingSupport.showToast(activity, AppSession.statusText(e));
                });
            }
        }, "lorvalor-share-link").start();
    }

    /** The t.me file list: a row picks the file, the positive button plays the picked one. */
    static void onSelectionDialogClick(MainActivity activity, int[] ints, Selection selection, DialogInterface dialog, int which) {
        if (which >= 0) {
            ints[0] = which;
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            playTelegramGroup(activity, (MediaGroup) selection.items.get(ints[0]));
        }
    }

    /** Opens the player on the parts of a t.me choice, as an external Telegram download link. */
    static void playTelegramGroup(MainActivity activity, MediaGroup group) {
        ArrayList<String> channels = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        ArrayList<String> fileIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> mimes = new ArrayList<>();
        long[] sizes = new long[group.parts.size()];
        for (int i = 0; i < sizes.length; i++) {
            ChatTarget2 part = (ChatTarget2) group.parts.get(i);
            channels.add(part.chatRef);
            messages.add(part.numericRef);
            fileIds.add(part.fileId);
            names.add(part.fileName);
            mimes.add(part.mimeType);
            sizes[i] = part.sizeBytes;
        }
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("title", group.title);
        intent.putExtra("stream_url", "");
        intent.putExtra("media_type", mimes.get(0).startsWith("audio/") ? "external_telegram_audio" : "external_telegram_video");
        intent.putExtra("channel_id", channels.get(0));
        intent.putExtra("message_id", messages.get(0));
        intent.putExtra("file_id", fileIds.get(0));
        intent.putExtra("media_duration_ms", group.durationMs);
        intent.putExtra("external_telegram_download_link", true);
        intent.putStringArrayListExtra("part_channels", channels);
        intent.putStringArrayListExtra("part_messages", messages);
        intent.putStringArrayListExtra("part_file_ids", fileIds);
        intent.putStringArrayListExtra("part_names", names);
        intent.putStringArrayListExtra("part_mimes", mimes);
        intent.putExtra("part_sizes", sizes);
        activity.startActivity(intent);
    }

    // ---- dialogs and progress ----
    /** Kinds of postMessage: the MainStringRunnable actions of this block. */
    static final int MESSAGE_TOAST = 0;
    static final int MESSAGE_ERROR = 1;
    static final int MESSAGE_LOADING = 5;
    static final int MESSAGE_STATUS = 7;
    /** A text field's recent values are kept under its key plus this suffix, one per line, newest first. */
    static final String RECENT_SUFFIX = "_recent";
    static final int RECENT_MAX = 10;

    /** The dialogs on screen; DismissListener clears its own: 0 the prompt or confirm, 1 the picker, 2 the details. */
    AlertDialog mainDialog;
    AlertDialog pickerDialog;
    AlertDialog detailsDialog;
    /** The view that had the focus before a dialog opened; it gets it back when the dialog closes. */
    View dialogReturnFocus;
    /** What the confirm dialog's OK runs (DialogActionListener 1). */
    Runnable pendingConfirm;
    /** The picker's row and whether its OK was pressed (IndexedDialogClickListener 0 and 1), and what each row does. */
    int[] pickerChoice;
    ArrayList<Runnable> pickerActions;
    /** The text prompt's field, the label it fills and what runs after its OK (DialogActionListener 3 to 5). */
    EditText promptInput;
    TextView promptTarget;
    Runnable promptDone;
    /** The details dialog's text, copied by its "Copia" (DialogActionListener 9). */
    String detailsText = "";
    /** Every message shown (status line, toasts, errors, task steps and results), oldest first. */
    final ArrayList<String> messageLog = new ArrayList<>();
    /** The lines the message log dialog shows: those containing messageFilter ("" = all). */
    ArrayList<String> shownMessages = new ArrayList<>();
    String messageFilter = "";
    /** Raised each time a two-press button is armed, so that an older disarm does nothing. */
    int confirmArm;
    /** The task panel at the bottom of the screen (installDialogs): title, bar, step, three buttons. */
    LinearLayout taskPanel;
    TextView taskTitle;
    ProgressBar taskBar;
    TextView taskStatus;
    Button[] taskButtons;
    /** The running task (null when none), its start, its line in the message log and its last progress. */
    volatile Thread taskThread;
    volatile boolean taskCancelled;
    long taskStartedMs;
    int taskLogIndex;
    volatile int taskProgress;
    volatile String taskText = "";
    /** The panel's ResultCallback for the running task's work: percent and step. */
    ResultCallback taskCallback;
    /** The last task, run again by "Riprova" (DialogActionListener 10, task panel button 1). */
    String lastTaskTitle;
    Callable<String> lastTaskWork;
    boolean lastTaskFailed;
    /** How many times in a row the same task was started (1 the first time), and when it ended. */
    int taskAttempt;
    long taskEndedMs;
    /** The panel's StatusListener for works that report numbered steps rather than a percent. */
    StatusListener taskSteps;
    /** The text prompt's recent values and its "Recenti" button. */
    ArrayList<String> promptRecent;
    Button promptRecentButton;
    /** What each input form's send button runs with the text, and the fields of the forms of each screen, in order (addInputForm). */
    final WeakHashMap<View, Function<String, String>> formWork = new WeakHashMap<>();
    final WeakHashMap<View, ArrayList<EditText>> formSteps = new WeakHashMap<>();

    /** Shows a message from any thread: MESSAGE_TOAST, MESSAGE_ERROR, MESSAGE_LOADING or MESSAGE_STATUS. */
    static void postMessage(MainActivity activity, String text, int kind) {
        activity.main.post(new MainStringRunnable(activity, text, kind));
    }

    /** Adds a line with its time to the message log and returns its index (ActivityStringTask's index). */
    static int logMessage(MainActivity activity, String text) {
        activity.messageLog.add(DateFormat.format("HH:mm:ss", System.currentTimeMillis()) + "  " + text);
        if (activity.taskButtons != null) new ButtonActionRunnable(activity, activity.taskButtons[0], 0, 2).run();
        return activity.messageLog.size() - 1;
    }

    /** MainStringRunnable 0: a toast, kept in the message log. */
    static void showToastMessage(MainActivity activity, String text) {
        logMessage(activity, text);
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /** MainStringRunnable 1: an error in the details dialog ("Riprova" when the last task failed). */
    static void showErrorDialog(MainActivity activity, String text) {
        logMessage(activity, "Errore: " + text);
        showDetailsDialog(activity, "Errore", text, false);
    }

    /** MainStringRunnable 5: a wait that is not a task: the panel with an open-ended bar and the text. */
    static void showLoadingMessage(MainActivity activity, String text) {
        logMessage(activity, text);
        new ProgressUpdateTask(0, activity.taskBar, activity.taskStatus, text, activity).run();
    }

    /** MainStringRunnable default: the status line, kept in the message log; it ends a loading wait. */
    static void setStatusText(MainActivity activity, String text) {
        logMessage(activity, text);
        activity.statusLine.setText(text);
        if (activity.taskThread == null && activity.taskPanel.getVisibility() == View.VISIBLE) {
            new ProgressUpdateTask(1, activity.taskBar, activity.taskStatus, text, activity).run();
        }
    }

    /** A task's result as ResultCallback (MainActivityCallbackDispatcher 0), code 0 = done: a toast and the status line (the log has it on the task's line). */
    static void showResultMessage(MainActivity activity, String str, int i) {
        String text = i == 0 ? str : "Errore " + i + ": " + str;
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        activity.statusLine.setText(text);
    }

    /** The same for a long result (MainActivityCallbackDispatcher 1): the details dialog. */
    static void showResultDialog(MainActivity activity, String str, int i) {
        showDetailsDialog(activity, i == 0 ? "Completato" : "Errore " + i, str, false);
    }

    /** ActivityStringTask 0: rewrites line index of the message log, keeping its time (a task's failure). */
    static void setTextAt(MainActivity activity, String text, int index) {
        if (index < activity.messageLog.size()) {
            activity.messageLog.set(index, activity.messageLog.get(index).substring(0, 10) + text);
        }
    }

    /** ActivityStringTask 1: the running task's step on its line, with the time of the step. */
    static void updateTextAt(MainActivity activity, String text, int index) {
        if (index < activity.messageLog.size()) {
            activity.messageLog.set(index, DateFormat.format("HH:mm:ss", System.currentTimeMillis()) + "  " + text);
        }
    }

    /** ActivityStringTask 2: line index of the message log in the details dialog, titled with the text. */
    static void showTextAt(MainActivity activity, String text, int index) {
        showDetailsDialog(activity, text, activity.messageLog.get(index), false);
    }

    /** ActivityStringTask 3: adds the task's result at the end of its line. */
    static void appendTextAt(MainActivity activity, String text, int index) {
        if (index < activity.messageLog.size()) {
            activity.messageLog.set(index, activity.messageLog.get(index) + " - " + text);
        }
    }

    /**
     * Start-up, called from onCreate after buildAppRoot: the task panel at the bottom of the app
     * (title, bar, step, buttons), hidden while nothing runs, laid over whatever the start-up adds.
     */
    static void installDialogs(MainActivity activity) {
        LinearLayout panel = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(235, 24, 30, 42));
        int pad = activity.dp(12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setVisibility(View.GONE);
        panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        activity.taskTitle = new TextView(activity);
        activity.taskTitle.setTextColor(Color.WHITE);
        panel.addView(activity.taskTitle);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        panel.addView(bar);
        TextView status = new TextView(activity);
        panel.addView(status);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        panel.addView(row);
        activity.taskPanel = panel;
        new MultiArgTask(activity, bar, status, row, new Button(activity), new Button(activity), new Button(activity),
                new Runnable[] {() -> showMessageLog(activity), () -> cancelTask(activity),
                        new ProgressUiTask(activity, bar, status, false, 4)}, 0).run();
        activity.main.post(new UiTaskRunnable(activity, activity.appRoot, panel, 8));
    }

    /**
     * MultiArgTask kind 0: binds the task panel's bar (OK on it opens the task's details), its step
     * text and its buttons: 0 "Messaggi" opens the message log (MainClickListener2 kind 0), 1
     * "Annulla" stops the task after a confirm, or "Riprova" runs the failed one again (kind 2), 2
     * "Nascondi" hides the panel, once per showing (kind 1).
     */
    static void onProgressLayoutTask(MainActivity mainActivity, ProgressBar progressBar, TextView textView, LinearLayout linearLayout,
            Button button, Button button2, Button button3, Runnable[] runnables) {
        mainActivity.taskBar = progressBar;
        mainActivity.taskStatus = textView;
        mainActivity.taskButtons = new Button[] {button, button2, button3};
        progressBar.setFocusable(true);
        progressBar.setOnClickListener(new ClickListener(mainActivity, progressBar, 3));
        int[] kinds = {0, 2, 1};
        for (int i = 0; i < 3; i++) {
            mainActivity.taskButtons[i].setOnClickListener(new MainClickListener2(kinds[i], runnables[i]));
            linearLayout.addView(mainActivity.taskButtons[i]);
            new ButtonActionRunnable(mainActivity, mainActivity.taskButtons[i], i, 2).run();
        }
    }

    /** UiTaskRunnable kind 8: lays a view over a group (the task panel over the app, posted after the start-up). */
    static void addViewToGroup(MainActivity mainActivity, ViewGroup viewGroup, View view) {
        if (view.getParent() != viewGroup) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            viewGroup.addView(view);
        }
        view.bringToFront();
    }

    /** A plain MainClickListener2 button (kind 0): runs its action. */
    static void onRunnableClick0(Runnable action, View v) {
        action.run();
    }

    /** A one-shot MainClickListener2 button (kind 1): disabled until its panel shows again, then runs its action. */
    static void onRunnableClick1(Runnable action, View v) {
        v.setEnabled(false);
        action.run();
    }

    /** A MainClickListener2 button whose action is asked first (kind 2), with its label as the question's title. */
    static void onRunnableClick2(Runnable action, View v) {
        MainActivity activity = (MainActivity) v.getContext();
        if (activity.taskThread == null && activity.lastTaskFailed) {
            // The panel's "Riprova": the failed task runs again without asking.
            runTask(activity, activity.lastTaskTitle, activity.lastTaskWork);
            return;
        }
        showConfirmDialog(activity, ((Button) v).getText().toString(), "Interrompere l'attività in corso?", action);
    }

    /** Sets a button's label and keeps it as the label refreshButton gives back (ActivityState 9). */
    static void setButtonText(Button button, CharSequence charSequence) {
        button.setText(charSequence);
        button.setTag(charSequence);
    }

    /** app.route.TaskRunnable kind 11: a button back to its own label (setButtonText), enabled. */
    public static void refreshButton(Button button) {
        if (button.getTag() instanceof CharSequence) button.setText((CharSequence) button.getTag());
        button.setSelected(false);
        button.setEnabled(true);
    }

    /**
     * ButtonActionRunnable mode 0, the task panel's buttons by index: 0 "Messaggi" always, 1
     * "Annulla" while a task runs and was not stopped yet, or "Riprova" after a failure, 2
     * "Nascondi" while the panel shows.
     */
    static void updateButtonState(MainActivity activity, int index, Button button) {
        boolean running = activity.taskThread != null;
        button.setEnabled(index == 0 || (index == 1 ? (running && !activity.taskCancelled) || (!running && activity.lastTaskFailed)
                : activity.taskPanel.getVisibility() == View.VISIBLE));
    }

    /** ButtonActionRunnable mode 1, posted 4 s after a two-press button was armed: disarms it unless armed again since (index). */
    static void restoreButtonState(MainActivity activity, int index, Button button) {
        if (index == activity.confirmArm && button.isSelected()) refreshButton(button);
    }

    /** ButtonActionRunnable mode 2: the task panel's labels: Messaggi with its filter and count of lines, Annulla or Riprova, Nascondi. */
    static void refreshButtonLabel(MainActivity activity, int index, Button button) {
        setButtonText(button, index == 0 ? (activity.messageFilter.isEmpty() ? "Messaggi" : "Messaggi: " + activity.messageFilter)
                + " (" + activity.messageLog.size() + ")"
                : index == 1 ? (activity.taskThread == null && activity.lastTaskFailed ? "Riprova" : "Annulla") : "Nascondi");
        new ButtonActionRunnable(activity, button, index, 0).run();
    }

    /** ButtonActionRunnable other modes, a form's step (index) that failed: its button usable again, as "Riprova". */
    static void resetButton(MainActivity activity, int index, Button button) {
        refreshButton(button);
        button.setText(index > 0 ? "Riprova (passo " + (index + 1) + ")" : "Riprova");
    }

    /**
     * Runs a task off the UI thread with the task panel. The work reports its progress through
     * activity.taskCallback (percent and step, ResultCallback) or activity.taskSteps (numbered
     * steps) and returns the text of its result. One task at a time; a failed one can be run again.
     */
    static void runTask(MainActivity activity, String title, Callable<String> work) {
        if (activity.taskThread != null) {
            showToastMessage(activity, "Attendi la fine di: " + activity.lastTaskTitle);
            return;
        }
        activity.taskAttempt = work == activity.lastTaskWork ? activity.taskAttempt + 1 : 1;
        activity.lastTaskTitle = title;
        activity.lastTaskWork = work;
        activity.lastTaskFailed = false;
        activity.taskCancelled = false;
        activity.taskStartedMs = SystemClock.elapsedRealtime();
        activity.taskLogIndex = logMessage(activity, title);
        activity.taskCallback = new ProgressCallback(activity, activity.taskBar, activity.taskStatus, true, 0, 100);
        activity.taskSteps = new ProgressListener(activity, activity.taskBar, activity.taskStatus);
        activity.taskThread = new Thread(() -> {
            try {
                String result = activity.firstNonEmpty(work.call(), "Fatto.");
                activity.main.post(new ProgressUpdateRunnable(activity, activity.taskBar, activity.taskStatus,
                        activity.taskPanel.getVisibility() != View.VISIBLE, taskSeconds(activity), result, 0));
            } catch (Exception e) {
                String message = activity.taskCancelled ? "Annullata." : activity.firstNonEmpty(e.getMessage(), e.toString());
                activity.main.post(new ProgressUpdateRunnable(activity, activity.taskBar, activity.taskStatus,
                        !activity.taskCancelled, taskSeconds(activity), message, 4));
            }
        }, "lorvalor-task");
        new TextUpdateRunnable(0, activity.taskTitle, title, activity).run();
        new ProgressUpdateRunnable(activity, activity.taskBar, activity.taskStatus, true, activity.taskAttempt, title, 2).run();
        new ProgressUiTask(activity, activity.taskBar, activity.taskStatus, activity.getCurrentFocus() == null, 1).run();
        activity.taskThread.start();
        activity.main.postDelayed(new MainActivityTaskDispatcher(activity, 4), 1000);
    }

    /**
     * Runs one piece of work per identity (an account or a bot) as one task: each gets its own
     * ResultCallback (ProgressCallback2) whose percent is its share of the bar; the results are
     * listed at the end.
     */
    static void runItemsTask(MainActivity activity, String title, ArrayList<UserIdentity> items, BiFunction<UserIdentity, ResultCallback, String> work) {
        runTask(activity, title, () -> {
            StringBuilder results = new StringBuilder();
            int failed = 0;
            for (int i = 0; i < items.size(); i++) {
                UserIdentity item = items.get(i);
                activity.main.post(new ProgressUpdater(i + 1, items.size(), activity.taskBar, activity.taskTitle, item, activity));
                activity.taskSteps.onStatus(i + 1, item.getLabel());
                String result;
                try {
                    result = work.apply(item, new ProgressCallback2(i, items.size(), activity.taskBar, activity.taskStatus, item, activity));
                } catch (CancellationException e) {
                    throw e;
                } catch (RuntimeException e) {
                    // One item failing does not stop the others; it is said at once and in the summary.
                    result = "errore - " + activity.firstNonEmpty(e.getMessage(), e.toString());
                    failed++;
                    activity.main.post(new DeferredCall(activity, title, result, item.getLabel(), false, 0));
                }
                results.append(item.getLabel()).append(": ").append(result).append('\n');
            }
            if (failed > 0) activity.main.post(new DeferredCall(activity, title, results.toString().trim(), title, true, 0));
            return failed > 0 ? "Non riuscite: " + failed + " di " + items.size() + "." : results.toString().trim();
        });
    }

    static int taskSeconds(MainActivity activity) {
        return (int) (((activity.taskThread != null ? SystemClock.elapsedRealtime() : activity.taskEndedMs) - activity.taskStartedMs) / 1000L);
    }

    /** The panel's "Annulla", after its confirm: the task is marked stopped and its thread interrupted; its work ends at its next wait or report. */
    static void cancelTask(MainActivity activity) {
        Thread thread = activity.taskThread;
        if (thread == null) return;
        activity.taskCancelled = true;
        thread.interrupt();
        new ProgressUiTask(activity, activity.taskBar, activity.taskStatus, false, 6).run();
    }

    /**
     * The running task's progress (ProgressCallback, on the worker's thread): code is the percent of
     * the step the work is in, mapped into firstArg..secondArg of the whole bar; enabled says whether
     * the step may be stopped. A stopped task ends here, at its next report.
     */
    static void onProgressStatusResult(MainActivity activity, ProgressBar progressBar, TextView text, boolean enabled, int firstArg,
            int secondArg, int code, String message) {
        if (activity.taskCancelled) throw new CancellationException("Attività annullata");
        activity.taskProgress = firstArg + (secondArg - firstArg) * Math.max(0, Math.min(100, code)) / 100;
        activity.taskText = message;
        activity.main.post(new ActivityStringTask(activity, activity.taskLogIndex, activity.lastTaskTitle + ": " + message, 1));
        activity.main.post(new UiTaskRunnable(activity, progressBar, text, 12));
        activity.main.post(new ProgressUiTask(activity, progressBar, text, enabled, 6));
    }

    /** The running task's numbered steps (ProgressListener, activity.taskSteps, on the worker's thread). */
    static void onStatusProgress(int step, ProgressBar progressBar, TextView textView, String message, MainActivity activity) {
        if (activity.taskCancelled) throw new CancellationException("Attività annullata");
        activity.main.post(new ActivityStringTask(activity, activity.taskLogIndex, activity.lastTaskTitle + ": " + message, 1));
        activity.main.post(new ProgressUpdateRunnable(activity, progressBar, textView, true, step, message, 3));
    }

    /**
     * An item's progress in runItemsTask (ProgressCallback2, on the worker's thread): total is the
     * number of items done, limit the number of items, value the item's own percent.
     */
    static void updateProgress(int total, int limit, int value, ProgressBar progressBar, TextView statusView, String text,
            UserIdentity state, MainActivity activity) {
        if (activity.taskCancelled) throw new CancellationException("Attività annullata");
        int percent = (total * 100 + Math.max(0, Math.min(100, value))) / Math.max(1, limit);
        activity.main.post(new ActivityStringTask(activity, activity.taskLogIndex, activity.lastTaskTitle + ": " + state.getLabel() + " " + text, 1));
        activity.main.post(new ProgressUpdateRunnable(activity, progressBar, statusView, true, percent, state.getLabel() + ": " + text, 1));
    }

    /** ProgressUpdater, when runItemsTask moves to item step of total: the item on the title, its place as the bar's second mark. */
    static void applyProgress(int step, int total, ProgressBar progressBar, TextView textView, UserIdentity state, MainActivity activity) {
        textView.setText(activity.lastTaskTitle + ": " + state.getLabel() + " (" + step + "/" + total + ")");
        progressBar.setSecondaryProgress(progressBar.getMax() * step / Math.max(1, total));
    }

    /** MainActivityTaskDispatcher 4, every second while a task runs: its bar and text again, so an open-ended step shows its seconds. */
    static void updateProgressBar(MainActivity activity) {
        if (activity.taskThread == null) return;
        new UiTaskRunnable(activity, activity.taskBar, activity.taskStatus, 12).run();
        activity.main.postDelayed(new MainActivityTaskDispatcher(activity, 4), 1000);
    }

    /** UiTaskRunnable kind 12: the task's progress on a bar and text, and on the status line while the panel is hidden. */
    static void updateProgressViews(MainActivity mainActivity, ProgressBar progressBar, TextView textView) {
        updateProgressViews(mainActivity, progressBar, textView, mainActivity.taskPanel.getVisibility() != View.VISIBLE);
    }

    /** ProgressUiTask 0: taskProgress (-1 = open-ended) and taskText on the bar and text; flag writes them on the status line too. */
    static void updateProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        progressBar.setIndeterminate(activity.taskProgress < 0);
        progressBar.setProgress(Math.max(0, activity.taskProgress));
        if (activity.taskProgress < 0) {
            new ViewTextUpdater(textView, activity.taskText, taskSeconds(activity), 1).run();
        } else {
            new ViewTextUpdater(textView, activity.taskText, activity.taskProgress, 0).run();
        }
        if (flag) activity.statusLine.setText(activity.lastTaskTitle + ": " + textView.getText());
    }

    /** ViewTextUpdater mode 0: a step with its percent. */
    static void setPercentLabel(TextView view, String text, int value) {
        view.setText(text + "  " + value + "%");
    }

    /** ViewTextUpdater other modes: a step with the seconds it took (or has taken so far). */
    static void setSecondsLabel(TextView view, String text, int value) {
        view.setText(text + "  (" + value + " s)");
    }

    /**
     * ProgressUiTask 1, when a task starts: the panel over the app again with its buttons re-armed
     * and the progress re-applied; flag (nothing has the focus) moves the focus to "Annulla".
     */
    static void refreshProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        new ProgressUiTask(activity, progressBar, textView, true, 3).run();
        addViewToGroup(activity, (ViewGroup) activity.appRoot, activity.taskPanel);
        for (int i = 0; i < 3; i++) new ButtonActionRunnable(activity, activity.taskButtons[i], i, 2).run();
        updateProgressViews(activity, progressBar, textView, false);
        if (flag) activity.taskButtons[1].requestFocus();
    }

    /** ProgressUiTask 2: clears the progress: open-ended (flag, a task starting) or at 0 (the panel put away). */
    static void resetProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        activity.taskProgress = flag ? -1 : 0;
        activity.taskText = flag ? "Avvio..." : "";
        textView.setTextColor(Color.rgb(190, 200, 215));
        progressBar.setSecondaryProgress(0);
        progressBar.setIndeterminate(flag);
        progressBar.setProgress(0);
        textView.setText(activity.taskText);
    }

    /** ProgressUiTask 3: the panel on screen; flag shows the bar (without it, only the text: a result). */
    static void showProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        activity.taskPanel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
        textView.setVisibility(View.VISIBLE);
        new ButtonActionRunnable(activity, activity.taskButtons[2], 2, 0).run();
    }

    /**
     * ProgressUiTask 4, "Nascondi" (flag false) and the put-away after a result (flag: only if no
     * task runs by then): the panel goes; a task still running goes on in the status line.
     */
    static void hideProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        if (flag && activity.taskThread != null) return;
        activity.taskPanel.setVisibility(View.GONE);
        if (activity.taskThread != null) {
            updateProgressViews(activity, progressBar, textView, true);
        } else {
            resetProgressViews(activity, progressBar, textView, false);
        }
    }

    /** ProgressUiTask 5, the end of a task: the bar full (flag: done) or away, the text green or red; the panel goes after a while. */
    static void finishProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        activity.taskThread = null;
        activity.taskEndedMs = SystemClock.elapsedRealtime();
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progressBar.getMax());
        textView.setTextColor(flag ? Color.rgb(140, 220, 150) : Color.rgb(240, 120, 110));
        new ProgressUiTask(activity, progressBar, textView, flag, 3).run();
        for (int i = 0; i < 3; i++) new ButtonActionRunnable(activity, activity.taskButtons[i], i, 2).run();
        activity.main.postDelayed(new ProgressUiTask(activity, progressBar, textView, true, 4), flag ? 4000 : 20000);
    }

    /** ProgressUiTask other modes: whether the running task may be stopped now (flag); after "Annulla" it shows the wait for the stop. */
    static void applyProgressViews(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag) {
        activity.taskButtons[1].setEnabled(flag && !activity.taskCancelled && activity.taskThread != null);
        if (activity.taskCancelled) textView.setText("Annullamento in corso...");
    }

    /**
     * ProgressUpdateRunnable kind 0, the task is done: its result (count = seconds taken) on the
     * panel and on its line of the message log; enabled (the panel was hidden) also shows it as a
     * message, a long one in the details dialog.
     */
    static void finishProgressTask(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text) {
        new ActivityStringTask(activity, text, activity.taskLogIndex).run();
        new ProgressUiTask(activity, bar, view, true, 5).run();
        setSecondsLabel(view, text, count);
        if (enabled) new MainActivityCallbackDispatcher(activity, text.length() > 160 ? 1 : 0).onResult(0, text);
    }

    /** ProgressUpdateRunnable kind 1: a share of the whole task (count = percent), enabled keeps "Annulla" usable. */
    static void updateProgressTask(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text) {
        activity.taskProgress = count;
        activity.taskText = text;
        updateProgressViews(activity, bar, view, activity.taskPanel.getVisibility() != View.VISIBLE);
        new ProgressUiTask(activity, bar, view, enabled, 6).run();
    }

    /** ProgressUpdateRunnable kind 2, a task starting: open-ended bar, its title with the attempt (count) when run again. */
    static void resetProgressTask(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text) {
        new ProgressUiTask(activity, bar, view, true, 2).run();
        if (count > 1) activity.taskTitle.setText(text + " (tentativo " + count + ")");
        new ProgressUiTask(activity, bar, view, enabled, 6).run();
    }

    /** ProgressUpdateRunnable kind 3: a numbered step (count) of open-ended length. */
    static void refreshProgressTask(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text) {
        activity.taskProgress = -1;
        activity.taskText = count + ". " + text;
        updateProgressViews(activity, bar, view, activity.taskPanel.getVisibility() != View.VISIBLE);
        new ProgressUiTask(activity, bar, view, enabled, 6).run();
    }

    /**
     * ProgressUpdateRunnable other kinds, the task failed or was stopped (count = seconds taken):
     * the panel and the status line say so; enabled (not stopped by "Annulla") offers "Riprova".
     */
    static void completeProgressTask(MainActivity activity, ProgressBar bar, TextView view, boolean enabled, int count, String text) {
        activity.lastTaskFailed = enabled;
        new ActivityStringTask(activity, activity.taskLogIndex, activity.lastTaskTitle + ": " + (enabled ? "errore - " : "") + text, 0).run();
        new ProgressUiTask(activity, bar, view, false, 5).run();
        new TextUpdateRunnable(1, view, activity.lastTaskTitle + ": " + text + " (" + count + " s)", activity).run();
    }

    /** TextUpdateRunnable kind 0: a label's text, the label shown only with a text (the panel's title). */
    static void updateLabelText(MainActivity activity, TextView label, String text) {
        label.setText(text);
        label.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** TextUpdateRunnable other kinds: a label's text, also on the status line (a task's failure). */
    static void updateLabelStatus(MainActivity activity, TextView label, String text) {
        label.setText(text);
        activity.statusLine.setText(text);
    }

    /** ProgressUpdateTask kind 0: a wait that is not a task (showLoadingMessage): the panel with an open-ended bar and the text. */
    static void onProgressTask0(MainActivity activity, ProgressBar progressBar, TextView label, String text) {
        // While a task runs the panel is its own; the text stays in the message log.
        if (activity.taskThread != null) return;
        new TextUpdateRunnable(0, activity.taskTitle, "Attendere", activity).run();
        progressBar.setIndeterminate(true);
        label.setText(text);
        new ProgressUiTask(activity, progressBar, label, true, 3).run();
    }

    /** ProgressUpdateTask other kinds: that wait ended with a status text, shown on the panel until it goes 4 s later. */
    static void onProgressTask1(MainActivity activity, ProgressBar progressBar, TextView label, String text) {
        progressBar.setIndeterminate(false);
        label.setText(text);
        new ProgressUiTask(activity, progressBar, label, false, 3).run();
        activity.main.postDelayed(new ProgressUiTask(activity, progressBar, label, true, 4), 4000);
    }

    /** ClickListener kind 3, OK on the task panel's bar: the task's details, refreshed every second while they show. */
    static void onProgressActionClick(MainActivity mainActivity, ProgressBar progressBar, View v) {
        LinearLayout rows = ViewUtils.createLinearLayout(mainActivity, LinearLayout.VERTICAL);
        int pad = mainActivity.dp(20);
        rows.setPadding(pad, pad, pad, pad);
        TextView[] views = new TextView[5];
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(mainActivity);
            rows.addView(views[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle("Attività").setView(rows)
                .setPositiveButton("OK", null).create();
        dialog.setOnShowListener(new DialogShowListener3(dialog, 0));
        dialog.show();
        new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                for (int i = 0; i < views.length; i++) new TextViewActionTask(mainActivity, views[i], i).run();
                mainActivity.main.postDelayed(this, 1000);
            }
        }.run();
    }

    /** TextViewActionTask 0: the task's step and percent. */
    static void refreshStatusText(MainActivity activity, TextView capturedView) {
        capturedView.setText("Stato: " + activity.taskText + (activity.taskProgress >= 0 ? " (" + activity.taskProgress + "%)" : ""));
    }

    /** TextViewActionTask 1: which task, and whether it runs. */
    static void refreshInfoText(MainActivity activity, TextView capturedView) {
        capturedView.setText(activity.lastTaskTitle == null ? "Nessuna attività avviata." : activity.lastTaskTitle
                + (activity.taskThread != null ? " (in corso)" : activity.lastTaskFailed ? " (non riuscita)" : " (conclusa)"));
    }

    /** TextViewActionTask 2: the time it has taken. */
    static void refreshSummaryText(MainActivity activity, TextView capturedView) {
        capturedView.setText("Durata: " + DateUtils.formatElapsedTime(taskSeconds(activity)));
    }

    /** TextViewActionTask 3: what the panel's buttons do now. */
    static void refreshHintText(MainActivity activity, TextView capturedView) {
        capturedView.setText(activity.taskThread != null ? "\"Annulla\" la interrompe, \"Nascondi\" la lascia continuare."
                : activity.lastTaskFailed ? "\"Riprova\" la esegue di nuovo." : "\"Messaggi\" elenca i messaggi.");
    }

    /** TextViewActionTask other actions: the task's line in the message log. */
    static void refreshDetailText(MainActivity activity, TextView capturedView) {
        capturedView.setText(activity.lastTaskTitle != null && activity.taskLogIndex < activity.messageLog.size()
                ? activity.messageLog.get(activity.taskLogIndex) : "");
    }

    /**
     * DeferredCall mode 0, a message from a worker thread: logged as "source: text"; flag shows it
     * in the details dialog titled title, else as a toast (runItemsTask: an item that failed, and
     * the summary when some did).
     */
    static void runDeferredTextCall(MainActivity activity, String string, String string2, String string3, boolean flag) {
        logMessage(activity, string3 + ": " + string2);
        if (flag) {
            showDetailsDialog(activity, string, string2, false);
        } else {
            Toast.makeText(activity, string3 + ": " + string2, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * DeferredCall other modes, "Apri link" in the details dialog: on the phone layout (flag) an app
     * opens the link; on the TV, or where no app can, the link is shown as a QR code to open on a
     * phone, made off the UI thread while the task panel waits (bar, label).
     */
    static void runDeferredUriCall(MainActivity activity, Uri uri, ProgressBar progressBar, TextView textView, boolean flag) {
        if (flag) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (ActivityNotFoundException e) {
                logMessage(activity, "Nessuna app apre " + uri);
            }
        }
        new ProgressUpdateTask(0, progressBar, textView, "Preparo il codice QR...", activity).run();
        new Thread(() -> {
            try {
                Bitmap qr = activity.createQrBitmap(uri.toString(), activity.dp(260));
                activity.main.post(() -> {
                    ImageView image = new ImageView(activity);
                    image.setImageBitmap(qr);
                    new AlertDialog.Builder(activity).setTitle("Apri sul telefono").setMessage(uri.toString()).setView(image)
                            .setPositiveButton("OK", null).show();
                });
                postMessage(activity, "Codice QR di " + uri, MESSAGE_STATUS);
            } catch (Exception e) {
                postMessage(activity, "Codice QR non disponibile: " + activity.firstNonEmpty(e.getMessage(), e.toString()), MESSAGE_ERROR);
            }
        }, "lorvalor-qr").start();
    }

    /**
     * The details dialog: a long text in a scroller, at its start or at its end (toEnd), with OK,
     * "Copia" and a third button: "Riprova" after a failed task, "Apri link" when the text has a
     * link, otherwise "Messaggi".
     */
    static void showDetailsDialog(MainActivity activity, String title, String text, boolean toEnd) {
        if (activity.detailsDialog != null) activity.detailsDialog.dismiss();
        ScrollView scroll = new ScrollView(activity);
        TextView view = new TextView(activity);
        int pad = activity.dp(20);
        view.setPadding(pad, pad, pad, pad);
        view.setText(text);
        scroll.addView(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setPositiveButton("OK", new DialogActionListener(activity, 0))
                .setNegativeButton("Copia", new DialogActionListener(activity, 9));
        Matcher link = Patterns.WEB_URL.matcher(text);
        if (activity.lastTaskFailed && activity.taskThread == null) {
            builder.setNeutralButton("Riprova", new DialogActionListener(activity, 10));
        } else if (link.find()) {
            Uri uri = Uri.parse(link.group());
            builder.setNeutralButton("Apri link", (dialog, which) -> activity.main.post(
                    new DeferredCall(activity, uri, activity.taskBar, activity.taskStatus, activity.phoneSurface, 1)));
        } else {
            builder.setNeutralButton("Messaggi", new DialogActionListener(activity, 6));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener3(dialog, 0));
        dialog.setOnDismissListener(new DismissListener(activity, 2));
        activity.dialogReturnFocus = activity.getCurrentFocus();
        activity.detailsText = text;
        activity.detailsDialog = dialog;
        dialog.show();
        activity.main.post(new ScrollTask(scroll, toEnd ? 1 : 0));
    }

    /** ScrollTask mode 0: a long text from its start. */
    static void scrollToTop(ScrollView view) {
        view.fullScroll(View.FOCUS_UP);
    }

    /** ScrollTask other modes: a log from its end, the newest lines. */
    static void scrollToBottom(ScrollView view) {
        view.fullScroll(View.FOCUS_DOWN);
    }

    /** A yes/no question: OK runs the action (DialogActionListener 1), "Annulla" drops it (2); the focus starts on "Annulla". */
    static void showConfirmDialog(MainActivity activity, String title, String text, Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("OK", new DialogActionListener(activity, 1))
                .setNegativeButton("Annulla", new DialogActionListener(activity, 2)).create();
        dialog.setOnShowListener(new DialogShowListener(activity, dialog, 0));
        dialog.setOnDismissListener(new DismissListener(activity, 0));
        dialog.setOnCancelListener(new CancelDispatcher(activity, 2));
        activity.dialogReturnFocus = activity.getCurrentFocus();
        activity.pendingConfirm = action;
        activity.mainDialog = dialog;
        dialog.show();
    }

    /**
     * The text prompt: a field whose value and recent values are kept under key ("Recenti",
     * "Incolla" under it). OK writes the value into target, when there is one, and runs done
     * (DialogActionListener 3); "Annulla" leaves all as it was (4); "Svuota" clears the value (5).
     */
    static void showTextPrompt(MainActivity activity, String title, TextView target, String key, int inputType, Runnable done) {
        LinearLayout box = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(20);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTag(key);
        input.setText(target != null ? target.getText().toString()
                : activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(key, ""));
        box.addView(input);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        Button recent = new Button(activity);
        recent.setOnClickListener(new TextInputClickListener(activity, input, 0));
        row.addView(recent);
        Button paste = new Button(activity);
        setButtonText(paste, "Incolla");
        paste.setOnClickListener(new TextInputClickListener(activity, input, 1));
        row.addView(paste);
        box.addView(row);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(box)
                .setPositiveButton("OK", new DialogActionListener(activity, 3))
                .setNegativeButton("Annulla", new DialogActionListener(activity, 4))
                .setNeutralButton("Svuota", new DialogActionListener(activity, 5)).create();
        dialog.setOnShowListener(new DialogShowListener(activity, input, 1));
        dialog.setOnDismissListener(new DismissListener(activity, 0));
        dialog.setOnCancelListener(new CancelDispatcher(activity, 2));
        activity.dialogReturnFocus = activity.getCurrentFocus();
        activity.promptInput = input;
        activity.promptTarget = target;
        activity.promptDone = done;
        activity.promptRecent = new ArrayList<>();
        activity.promptRecentButton = recent;
        activity.mainDialog = dialog;
        dialog.show();
        activity.main.post(new UiActionTask((Object) activity, (Object) key, (Object) activity.promptRecent, (Object) input, (Object) recent, 9));
    }

    /** DialogShowListener 0, the confirm dialog shown: the focus on "Annulla", so that OK is a choice. */
    static void onAlertDialogShown(MainActivity mainActivity, AlertDialog alertDialog, DialogInterface dialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }

    /** DialogShowListener 1, the text prompt shown: the field focused with its text selected, and the keyboard. */
    static void onEditTextDialogShown(MainActivity mainActivity, EditText editText, DialogInterface dialogInterface) {
        editText.requestFocus();
        editText.selectAll();
        mainActivity.main.post(new ActivityState(mainActivity, editText, 27));
    }

    /** DialogShowListener3 mode 0, a details dialog shown: the focus on its first button. */
    static void onMainDialogShow(AlertDialog dialog, DialogInterface dialog2) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    /** DialogShowListener4 other modes, the message log shown: on its newest line. */
    static void onDialogShow(MainActivity mainActivity, DialogInterface dialogInterface) {
        ((AlertDialog) dialogInterface).getListView().requestFocus();
        new MainListTaskDispatcher(mainActivity, mainActivity.shownMessages, 1).run();
    }

    /** DismissListener 0, the prompt or the confirm gone: their state dropped, the focus back where it was. */
    static void onMainDialogDismissed(MainActivity mainActivity, DialogInterface dialogInterface) {
        if (mainActivity.mainDialog == dialogInterface) mainActivity.mainDialog = null;
        mainActivity.promptInput = null;
        mainActivity.promptTarget = null;
        mainActivity.promptDone = null;
        mainActivity.pendingConfirm = null;
        mainActivity.main.post(new ViewActionRunnable(2, mainActivity.dialogReturnFocus, mainActivity));
    }

    /** DismissListener 1, a picker gone: the row picked with its OK runs (IndexedDialogClickListener 0 and 1). */
    static void onPickerDialogDismissed(MainActivity mainActivity, DialogInterface dialogInterface) {
        if (mainActivity.pickerDialog == dialogInterface) mainActivity.pickerDialog = null;
        int[] choice = mainActivity.pickerChoice;
        mainActivity.pickerChoice = null;
        if (choice != null && choice[1] == 1 && choice[0] < mainActivity.pickerActions.size()) {
            mainActivity.pickerActions.get(choice[0]).run();
        }
    }

    /** DismissListener 2, the details gone: their text dropped, the focus back where it was. */
    static void onDetailsDialogDismissed(MainActivity mainActivity, DialogInterface dialogInterface) {
        if (mainActivity.detailsDialog == dialogInterface) mainActivity.detailsDialog = null;
        mainActivity.detailsText = "";
        mainActivity.main.post(new ViewActionRunnable(2, mainActivity.dialogReturnFocus, mainActivity));
    }

    /** CancelDispatcher other modes, Back on a prompt, a confirm or a picker: nothing they would run runs. */
    static void onDialogCancel(MainActivity mainActivity, DialogInterface dialog) {
        mainActivity.pendingConfirm = null;
        mainActivity.promptDone = null;
        mainActivity.pickerChoice = null;
    }

    /** ViewActionRunnable other kinds, posted when a dialog is gone: the view that opened it, un-pressed, gets the focus back. */
    static void updateViewState(MainActivity activity, View view) {
        if (view == null || !view.isShown()) return;
        view.setPressed(false);
        view.requestFocus();
    }

    /** DialogActionListener 0, OK on the details: after a failed task's error the task panel is put away. */
    static void onDialogAction0(MainActivity activity, DialogInterface dialog, int which) {
        if (activity.taskThread == null && activity.taskPanel.getVisibility() == View.VISIBLE) {
            new ProgressUiTask(activity, activity.taskBar, activity.taskStatus, true, 4).run();
        }
    }

    /** DialogActionListener 1, OK on the confirm: its action runs. */
    static void onDialogAction1(MainActivity activity, DialogInterface dialog, int which) {
        Runnable action = activity.pendingConfirm;
        activity.pendingConfirm = null;
        if (action != null) action.run();
    }

    /** DialogActionListener 2, "Annulla" on the confirm: its action is dropped, and said so. */
    static void onDialogAction2(MainActivity activity, DialogInterface dialog, int which) {
        activity.pendingConfirm = null;
        Toast.makeText(activity, "Annullato.", Toast.LENGTH_SHORT).show();
    }

    /** DialogActionListener 3, OK on the text prompt: the value into its label and settings, first among the recent ones; done runs. */
    static void onDialogAction3(MainActivity activity, DialogInterface dialog, int which) {
        new UiTaskRunnable(activity, activity.promptInput, activity.promptTarget, 9).run();
        new androidx.media3.exoplayer.source.preload.b_2(activity, activity.promptRecent, activity.promptInput, activity.promptRecentButton, 13).run();
        if (activity.promptDone != null) activity.promptDone.run();
    }

    /** DialogActionListener 4, "Annulla" on the text prompt: what was typed is dropped (the label keeps its value). */
    static void onDialogAction4(MainActivity activity, DialogInterface dialog, int which) {
        if (activity.promptTarget != null && !TextUtils.equals(activity.promptTarget.getText(), activity.promptInput.getText())) {
            Toast.makeText(activity, "Modifica annullata.", Toast.LENGTH_SHORT).show();
        }
        activity.promptDone = null;
    }

    /** DialogActionListener 5, "Svuota" on the text prompt: the value is removed from the label and the settings; done runs. */
    static void onDialogAction5(MainActivity activity, DialogInterface dialog, int which) {
        activity.promptInput.setText("");
        new UiTaskRunnable(activity, activity.promptInput, activity.promptTarget, 9).run();
        if (activity.promptDone != null) activity.promptDone.run();
    }

    /** DialogActionListener 6, "Messaggi" on the details: the message log. */
    static void onDialogAction6(MainActivity activity, DialogInterface dialog, int which) {
        showMessageLog(activity);
    }

    /** DialogActionListener 7, "Svuota" on the message log: the lines it showed are removed. */
    static void onDialogAction7(MainActivity activity, DialogInterface dialog, int which) {
        new MainListTaskDispatcher(activity, activity.shownMessages, 3).run();
    }

    /** DialogActionListener 8, "Mostra tutto" on the message log: its lines as one text, from the newest. */
    static void onDialogAction8(MainActivity activity, DialogInterface dialog, int which) {
        showDetailsDialog(activity, "Messaggi", TextUtils.join("\n", activity.shownMessages), true);
    }

    /** DialogActionListener 9, "Copia" on the details: their text to the clipboard. */
    static void onDialogAction9(MainActivity activity, DialogInterface dialog, int which) {
        activity.copyTextToClipboard("Lorvalor TV", activity.detailsText);
        Toast.makeText(activity, "Testo copiato.", Toast.LENGTH_SHORT).show();
    }

    /** DialogActionListener 10 and others, "Riprova" on a failed task's error: the task runs again. */
    static void onDialogAction10(MainActivity activity, DialogInterface dialog, int which) {
        runTask(activity, activity.lastTaskTitle, activity.lastTaskWork);
    }

    /** "Messaggi" on the task panel: the message log, with messageFilter applied. */
    static void showMessageLog(MainActivity activity) {
        ArrayList<String> lines = new ArrayList<>();
        new MainListTaskDispatcher(activity, lines, 0).run();
        if (lines.isEmpty()) {
            Toast.makeText(activity, activity.messageFilter.isEmpty() ? "Nessun messaggio." : "Nessun messaggio con \"" + activity.messageFilter + "\".",
                    Toast.LENGTH_SHORT).show();
            activity.messageFilter = "";
            return;
        }
        new MainListTaskDispatcher(activity, lines, 2).run();
    }

    /** MainListTaskDispatcher 0: the list gets the message log's lines that contain messageFilter. */
    static void refreshListItems(MainActivity activity, ArrayList arrayList) {
        arrayList.clear();
        for (String line : activity.messageLog) {
            if (line.toLowerCase(Locale.ROOT).contains(activity.messageFilter.toLowerCase(Locale.ROOT))) arrayList.add(line);
        }
    }

    /** MainListTaskDispatcher 1: the open message log on its last (newest) line. */
    static void updateListSelection(MainActivity activity, ArrayList arrayList) {
        if (activity.pickerDialog != null) activity.pickerDialog.getListView().setSelection(arrayList.size() - 1);
    }

    /**
     * MainListTaskDispatcher 2: the message log dialog for these lines: a line opens its message,
     * "Svuota" removes them, "Mostra tutto" shows them as one text, "Filtro" narrows them.
     */
    static void showListItemsDialog(MainActivity activity, ArrayList arrayList) {
        activity.shownMessages = arrayList;
        ArrayList<Runnable> actions = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            actions.add(new ActivityStringTask(activity, activity.messageLog.indexOf(arrayList.get(i)),
                    "Messaggio " + (i + 1) + " di " + arrayList.size(), 2));
        }
        String[] lines = new String[arrayList.size()];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.messageFilter.isEmpty() ? "Messaggi" : "Messaggi con \"" + activity.messageFilter + "\"")
                .setItems((String[]) arrayList.toArray(lines), new DialogClickHandler2(activity, actions, 6))
                .setPositiveButton("Svuota", new DialogActionListener(activity, 7))
                .setNegativeButton("Mostra tutto", new DialogActionListener(activity, 8))
                .setNeutralButton("Filtro", (filterDialog, which) -> new AlertDialog.Builder(activity).setTitle("Filtro dei messaggi")
                        .setItems(new String[] {"Tutti", "Solo errori", "Con un testo..."},
                                new DialogClickHandler2(activity, activity.taskButtons[0], 3)).show())
                .create();
        dialog.setOnShowListener(new DialogShowListener4(activity, 1));
        dialog.setOnDismissListener(new DismissListener(activity, 1));
        activity.pickerDialog = dialog;
        dialog.show();
    }

    /**
     * MainListTaskDispatcher other selectors: these lines leave the message log; the running task
     * keeps its own line, found again for its next steps.
     */
    static void removeListItems(MainActivity activity, ArrayList arrayList) {
        String taskLine = activity.taskThread != null ? activity.messageLog.get(activity.taskLogIndex) : null;
        activity.messageLog.removeAll(arrayList);
        if (taskLine != null) {
            if (!activity.messageLog.contains(taskLine)) activity.messageLog.add(taskLine);
            activity.taskLogIndex = activity.messageLog.indexOf(taskLine);
        }
        new ButtonActionRunnable(activity, activity.taskButtons[0], 0, 2).run();
        Toast.makeText(activity, "Messaggi eliminati: " + arrayList.size() + ".", Toast.LENGTH_SHORT).show();
    }

    /** DialogClickHandler2 mode 6, a row of an action list (the message log): its action. */
    static void onActionListDialogChoice(MainActivity mainActivity, ArrayList actions, DialogInterface dialog, int which) {
        ((Runnable) actions.get(which)).run();
    }

    /**
     * DialogClickHandler2 mode 3, the message log's filter: all, only errors, or a text asked in
     * the prompt (remembered with the recent filters); the label (the panel's "Messaggi") says which.
     */
    static void onTextDialogChoice(MainActivity mainActivity, TextView textView, DialogInterface dialog, int which) {
        if (which == 2) {
            showTextPrompt(mainActivity, "Filtra i messaggi", null, "message_filter", InputType.TYPE_CLASS_TEXT, () -> {
                mainActivity.messageFilter = mainActivity.promptInput.getText().toString().trim();
                textView.setText(mainActivity.messageFilter.isEmpty() ? "Messaggi" : "Messaggi: " + mainActivity.messageFilter);
                showMessageLog(mainActivity);
            });
            return;
        }
        mainActivity.messageFilter = which == 1 ? "Errore" : "";
        textView.setText(which == 1 ? "Messaggi: Errore" : "Messaggi");
        showMessageLog(mainActivity);
    }

    /** The recent values kept for a text field's key, newest first. */
    static ArrayList<String> readRecent(Context context, String key) {
        ArrayList<String> values = new ArrayList<>();
        String kept = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(key + RECENT_SUFFIX, "");
        for (String value : kept.split("\n")) {
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    static void writeRecent(Context context, String key, List<String> values) {
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(key + RECENT_SUFFIX, TextUtils.join("\n", values)).apply();
    }

    /** Whether a field's input type hides what is typed (passwords, secret numbers): such values get no recent list. */
    static boolean hiddenInput(int inputType) {
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                ? variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

    /** UiActionTask kind 9, when a field is built: its recent values (key) into the list; the label ("Recenti") shows how many. */
    static void bindEditableList(MainActivity mainActivity, ArrayList arrayList, EditText editText, TextView textView, String string) {
        arrayList.clear();
        if (!hiddenInput(editText.getInputType())) arrayList.addAll(readRecent(mainActivity, string));
        textView.setText("Recenti (" + arrayList.size() + ")");
        textView.setEnabled(!arrayList.isEmpty());
    }

    /** b_2 kind 13, a value confirmed: it goes first in the field's recent values (at most RECENT_MAX); the label, if any, counts them. */
    public static void applyListInput(MainActivity mainActivity, ArrayList arrayList, EditText editText, TextView textView) {
        String value = editText.getText().toString().trim();
        if (value.isEmpty() || value.contains("\n") || hiddenInput(editText.getInputType())) return;
        arrayList.remove(value);
        arrayList.add(0, value);
        while (arrayList.size() > RECENT_MAX) arrayList.remove(arrayList.size() - 1);
        writeRecent(mainActivity, (String) editText.getTag(), arrayList);
        if (textView != null) {
            textView.setText("Recenti (" + arrayList.size() + ")");
            textView.setEnabled(true);
        }
    }

    /** UiTaskRunnable kind 9, a prompt's value confirmed: saved under its key and shown in its label, if it has one. */
    static void onInputConfirmed(MainActivity mainActivity, EditText editText, TextView textView) {
        String value = editText.getText().toString().trim();
        mainActivity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString((String) editText.getTag(), value).apply();
        if (textView != null) textView.setText(value);
    }

    /**
     * TextInputClickListener 0, "Recenti" under a field: its recent values; a row marks one
     * (IndexedDialogClickListener 0), "Usa" takes it (1, applied when the list closes), "Rimuovi"
     * drops the marked one (DialogClickHandler 4), "Svuota elenco" all of them (InputDialogListener).
     */
    static void onTextInputClick0(MainActivity activity, EditText input, View view) {
        String key = (String) input.getTag();
        ArrayList<String> values = readRecent(activity, key);
        if (values.isEmpty()) return;
        int[] choice = {0, 0};
        activity.pickerChoice = choice;
        activity.pickerActions = new ArrayList<>();
        for (String value : values) {
            activity.pickerActions.add(new androidx.media3.exoplayer.source.preload.b_2(activity, input, view, value, 15));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Valori recenti")
                .setSingleChoiceItems(values.toArray(new String[0]), 0, new IndexedDialogClickListener(0, choice))
                .setPositiveButton("Usa", new IndexedDialogClickListener(1, choice))
                .setNegativeButton("Rimuovi", new DialogClickHandler(activity, values, input, view, 4))
                .setNeutralButton("Svuota elenco", new InputDialogListener(activity, values, input, (TextView) view, key)).create();
        dialog.setOnDismissListener(new DismissListener(activity, 1));
        dialog.setOnCancelListener(new CancelDispatcher(activity, 2));
        activity.pickerDialog = dialog;
        dialog.show();
    }

    /** IndexedDialogClickListener 0, a row of a picker: marked as the choice. */
    static void onIndexDialogClick0(int[] ints, DialogInterface dialog, int which) {
        ints[0] = which;
    }

    /** IndexedDialogClickListener 1, the picker's OK: the marked row is taken when the picker closes. */
    static void onIndexDialogClick1(int[] ints, DialogInterface dialog, int which) {
        ints[1] = 1;
    }

    /** b_2 kind 15, a recent value taken: into the field, ready to be changed; the label ("Recenti") shows which. */
    public static void applyInputText(MainActivity mainActivity, EditText editText, TextView textView, String string) {
        editText.setText(string);
        editText.setSelection(editText.length());
        editText.requestFocus();
        textView.setText("Recenti: " + string);
    }

    /** DialogClickHandler mode 4, "Rimuovi" among the recent values: the marked one leaves the list. */
    static void onListInputDialogClick(MainActivity activity, List list, EditText editText, TextView textView, DialogInterface dialogInterface, int which) {
        if (activity.pickerChoice == null || activity.pickerChoice[0] >= list.size()) return;
        list.remove(activity.pickerChoice[0]);
        writeRecent(activity, (String) editText.getTag(), list);
        textView.setText("Recenti (" + list.size() + ")");
        textView.setEnabled(!list.isEmpty());
    }

    /** InputDialogListener kind 0, "Svuota elenco" among the recent values: all of them for the field's key (name) go. */
    static void onInputDialogClick(MainActivity mainActivity, List items, EditText editText, TextView textView, String name,
            DialogInterface dialog, int which) {
        items.clear();
        writeRecent(mainActivity, name, items);
        textView.setText("Recenti (0)");
        textView.setEnabled(false);
    }

    /** TextInputClickListener other modes, "Incolla": the clipboard's text at the field's cursor. */
    static void onTextInputClick1(MainActivity activity, EditText input, View view) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).coerceToText(activity).length() == 0) {
            Toast.makeText(activity, "Gli appunti sono vuoti.", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = clip.getItemAt(0).coerceToText(activity).toString().trim();
        input.getText().replace(Math.max(0, input.getSelectionStart()), Math.max(0, input.getSelectionEnd()), text);
        input.requestFocus();
    }

    /** ButtonClickListener 0, "abc" by a field: the keyboard for letters again; the button offers digits. */
    static void applyTextInput(MainActivity activity, EditText input, Button button, View view) {
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        setButtonText(button, "123");
        button.setOnClickListener(new ButtonClickListener(1, button, input, activity));
        input.requestFocus();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** ButtonClickListener 1, "123" by a field: the keyboard for digits; the button offers letters. */
    static void applyNumericInput(MainActivity activity, EditText input, Button button, View view) {
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        setButtonText(button, "abc");
        button.setOnClickListener(new ButtonClickListener(0, button, input, activity));
        input.requestFocus();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** ButtonClickListener other kinds, "Svuota" in a form: the field emptied and focused; its send button waits for a text. */
    static void clearInput(MainActivity activity, EditText input, Button button, View view) {
        input.setText("");
        input.setError(null);
        input.requestFocus();
        button.setEnabled(false);
    }

    /**
     * A text setting in a screen: its title and its value (saved under key in the app settings);
     * OK on the value opens the editor under it: the field, "Salva", "Mostra" for hidden values,
     * "Svuota", "Annulla", "Recenti" and "Incolla".
     */
    static EditText addTextField(MainActivity activity, LinearLayout parent, String title, String key, int inputType) {
        TextView name = new TextView(activity);
        name.setText(title);
        parent.addView(name);
        TextView value = new TextView(activity);
        value.setTag(key);
        value.setHint("Non impostato");
        value.setFocusable(true);
        if (hiddenInput(inputType)) value.setTransformationMethod(PasswordTransformationMethod.getInstance());
        refreshLabel(value);
        parent.addView(value);
        LinearLayout editor = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        editor.setVisibility(View.GONE);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTag(key);
        editor.addView(input);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        editor.addView(row);
        value.setOnClickListener(new MainClickDispatcher(activity, input, value, 3));
        String[] labels = {"Salva", "Mostra", "Svuota"};
        for (int i = 0; i < labels.length; i++) {
            if (i == 1 && !hiddenInput(inputType)) continue;
            Button button = new Button(activity);
            setButtonText(button, labels[i]);
            button.setOnClickListener(new MainClickDispatcher(activity, input, value, i));
            row.addView(button);
        }
        Button cancel = new Button(activity);
        setButtonText(cancel, "Annulla");
        cancel.setOnClickListener(new MainViewClickDispatcher(activity, input, name, value));
        row.addView(cancel);
        Button recent = new Button(activity);
        recent.setOnClickListener(new TextInputClickListener(activity, input, 0));
        row.addView(recent);
        Button paste = new Button(activity);
        setButtonText(paste, "Incolla");
        paste.setOnClickListener(new TextInputClickListener(activity, input, 1));
        row.addView(paste);
        parent.addView(editor);
        activity.main.post(new UiActionTask((Object) activity, (Object) key, (Object) new ArrayList<String>(), (Object) input, (Object) recent, 9));
        return input;
    }

    /** app.route.TaskRunnable kind 10: a text setting's value label (its key is its tag) shows the value saved now. */
    public static void refreshLabel(TextView textView) {
        textView.setText(textView.getContext().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString((String) textView.getTag(), ""));
    }

    /** MainClickDispatcher other selectors, OK on a text setting's value: its editor opens, with the saved value, or closes. */
    static void toggleEditTextVisibility(MainActivity activity, EditText editText, TextView textView, View view) {
        View editor = (View) editText.getParent();
        if (editor.getVisibility() == View.VISIBLE) {
            editor.setVisibility(View.GONE);
            textView.setSelected(false);
            return;
        }
        editText.setText(activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString((String) editText.getTag(), ""));
        editor.setVisibility(View.VISIBLE);
        textView.setSelected(true);
        editText.requestFocus();
        activity.main.post(new ActivityState(activity, editText, 27));
    }

    /** MainClickDispatcher 0, "Salva": the value (digits only for a number field) saved, first among the recent ones; the editor closes. */
    static void saveEditTextValue(MainActivity activity, EditText editText, TextView textView, View view) {
        String value = editText.getText().toString().trim();
        if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && !value.matches("[0-9]*")) {
            editText.setError("Solo cifre.");
            return;
        }
        String key = (String) editText.getTag();
        activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        new androidx.media3.exoplayer.source.preload.b_2(activity, readRecent(activity, key), editText, null, 13).run();
        refreshLabel(textView);
        ((View) editText.getParent()).setVisibility(View.GONE);
        textView.setSelected(false);
        textView.requestFocus();
        Toast.makeText(activity, "Salvato.", Toast.LENGTH_SHORT).show();
    }

    /** MainClickDispatcher 1, "Mostra" on a hidden value: the label shows what is typed in clear, or hides it again. */
    static void toggleSecretVisibility(MainActivity activity, EditText editText, TextView textView, View view) {
        if (textView.getTransformationMethod() != null) {
            textView.setTransformationMethod(null);
            textView.setText(editText.getText());
            ((Button) view).setText("Nascondi");
        } else {
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            refreshLabel(textView);
            ((Button) view).setText("Mostra");
        }
    }

    /** MainClickDispatcher 2, "Svuota": the saved value is removed. */
    static void clearEditTextValue(MainActivity activity, EditText editText, TextView textView, View view) {
        activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().remove((String) editText.getTag()).apply();
        editText.setText("");
        refreshLabel(textView);
        Toast.makeText(activity, "Valore rimosso.", Toast.LENGTH_SHORT).show();
    }

    /** MainViewClickDispatcher 2, "Annulla" in a text setting's editor: closed without saving, the focus back on the value. */
    static void onEditTextLabelsClick(MainActivity activity, EditText editText, TextView textView, TextView textView2, View view) {
        ((View) editText.getParent()).setVisibility(View.GONE);
        editText.setText(activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString((String) editText.getTag(), ""));
        textView2.setSelected(false);
        textView2.requestFocus();
        Toast.makeText(activity, textView.getText() + ": nessuna modifica.", Toast.LENGTH_SHORT).show();
    }

    /** A setting with fixed choices: its title and the chosen label; OK on it lists the labels; the value saved is the matching one of values. */
    static TextView addChoiceField(MainActivity activity, LinearLayout parent, String title, String key, List<String> labels, ArrayList<String> values) {
        TextView name = new TextView(activity);
        name.setText(title);
        parent.addView(name);
        TextView value = new TextView(activity);
        value.setTag(key);
        value.setFocusable(true);
        value.setContentDescription(title);
        int index = values.indexOf(activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(key, ""));
        value.setText(index >= 0 ? labels.get(index) : "Non impostato");
        value.setOnClickListener(new MainViewClickDispatcher(activity, labels, values, value));
        parent.addView(value);
        return value;
    }

    /** MainViewClickDispatcher 4, OK on a choice setting: its labels, the saved one marked; a row is chosen at once (DialogClickHandler 1). */
    static void onListSelectionClick(MainActivity activity, List list, ArrayList list2, TextView textView, View view) {
        int index = list2.indexOf(activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString((String) textView.getTag(), ""));
        activity.pickerChoice = null;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(textView.getContentDescription())
                .setSingleChoiceItems((String[]) list.toArray(new String[0]), index, new DialogClickHandler(activity, list, textView, list2, 1))
                .setNegativeButton("Annulla", null).create();
        dialog.setOnDismissListener(new DismissListener(activity, 1));
        activity.pickerDialog = dialog;
        dialog.show();
    }

    /** DialogClickHandler mode 1, a row of a choice setting: its value saved, its label shown; the list closes. */
    static void onListSelectionDialogClick(MainActivity activity, List list, TextView textView, ArrayList arrayList, DialogInterface dialogInterface, int which) {
        activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString((String) textView.getTag(), (String) arrayList.get(which)).apply();
        textView.setText((String) list.get(which));
        dialogInterface.dismiss();
    }

    /** A yes/no setting: its title and the buttons "Sì" and "No" (ViewClickListener true and false), the saved one marked. */
    static void addSwitchField(MainActivity activity, LinearLayout parent, String title, String key, boolean defaultValue) {
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        TextView name = new TextView(activity);
        name.setText(title);
        row.addView(name);
        boolean saved = activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        for (boolean flag : new boolean[] {true, false}) {
            Button button = new Button(activity);
            button.setText(flag ? "Sì" : "No");
            button.setTag(key);
            button.setSelected(flag == saved);
            button.setOnClickListener(new ViewClickListener(activity, flag));
            row.addView(button);
        }
        parent.addView(row);
    }

    /** ViewClickListener, "Sì" or "No" of a yes/no setting (flag): saved under its key (the button's tag), that button marked. */
    static void onFlagButtonClick(View view, MainActivity mainActivity, boolean flag) {
        mainActivity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean((String) view.getTag(), flag).apply();
        ViewGroup row = (ViewGroup) view.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Button) row.getChildAt(i).setSelected(row.getChildAt(i) == view);
        }
    }

    /**
     * A form that sends what is typed: its question (prompt; none for a plain form), the field
     * (recent values under key), "123"/"abc" for the keyboard, "Svuota", the send button (twoPress:
     * pressed twice within 4 s; needs a prompt), a bar while work runs off the UI thread with the
     * text, and the answer work returns, or its error. Forms added to the same parent are steps: a
     * step done moves the focus to the next one.
     */
    static EditText addInputForm(MainActivity activity, LinearLayout parent, String prompt, String key, String buttonText,
            int inputType, boolean twoPress, Function<String, String> work) {
        LinearLayout form = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        TextView question = new TextView(activity);
        question.setText(prompt);
        question.setVisibility(prompt == null ? View.GONE : View.VISIBLE);
        form.addView(question);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTag(key);
        form.addView(input);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        Button send = new Button(activity);
        Button keys = new Button(activity);
        boolean digits = (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
        setButtonText(keys, digits ? "abc" : "123");
        keys.setOnClickListener(new ButtonClickListener(digits ? 0 : 1, keys, input, activity));
        row.addView(keys);
        Button clear = new Button(activity);
        setButtonText(clear, "Svuota");
        clear.setOnClickListener(new ButtonClickListener(3, send, input, activity));
        row.addView(clear);
        row.addView(send);
        form.addView(row);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        form.addView(bar);
        TextView answer = new TextView(activity);
        form.addView(answer);
        new androidx.media3.exoplayer.source.preload.b_2(activity, send, new LabeledFlags(buttonText, false, true),
                prompt == null ? buttonText : prompt, 6).run();
        send.setOnClickListener(prompt == null ? new ActionClickListener3(activity, input, answer, send, bar, 1)
                : new ActionClickListener4(activity, input, question, send, answer, bar, twoPress ? 1 : 0));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                new androidx.media3.exoplayer.source.preload.b_2(activity, send, input, answer, 8).run();
            }
        });
        activity.formWork.put(send, work);
        ArrayList<EditText> steps = activity.formSteps.get(parent);
        if (steps == null) activity.formSteps.put(parent, steps = new ArrayList<>());
        steps.add(input);
        parent.addView(form);
        return input;
    }

    /** The step of a form's field among the forms of its screen (addInputForm). */
    static int formStep(MainActivity activity, EditText input) {
        ArrayList<EditText> steps = activity.formSteps.get(((View) input.getParent()).getParent());
        return steps == null ? 0 : steps.indexOf(input);
    }

    /** b_2 kind 6, a form's send button: label, enabled and shown from the flags; string is what it says to accessibility services. */
    public static void applyFlagsToButton(MainActivity mainActivity, Button button, LabeledFlags labeledFlags, String string) {
        setButtonText(button, labeledFlags.text);
        button.setEnabled(labeledFlags.enabled);
        button.setVisibility(labeledFlags.visible ? View.VISIBLE : View.GONE);
        button.setContentDescription(string);
    }

    /** b_2 kind 8, each change of a form's field: the send button usable with a text (and not while it runs); the old answer goes. */
    public static void applyButtonInputState(MainActivity mainActivity, Button button, EditText editText, TextView textView) {
        button.setEnabled(editText.isEnabled() && editText.getText().toString().trim().length() > 0);
        if (editText.isEnabled()) textView.setText("");
    }

    /** ActionClickListener4 0, a form with a question: the text (unless hidden) echoed on the question, then sent. */
    static void onActionSubmitClick(MainActivity activity, EditText input, TextView viewA, Button button, TextView viewB, ProgressBar progressBar, View view) {
        if (input.getText().toString().trim().isEmpty()) {
            input.setError("Scrivi prima il testo.");
            return;
        }
        if (!hiddenInput(input.getInputType())) viewA.setText("Invio: " + input.getText().toString().trim());
        onSubmitWithProgressClick(activity, input, viewB, button, progressBar, view);
    }

    /** ActionClickListener4 1, a two-press form: the first press arms the button for 4 s, the second sends. */
    static void onActionConfirmClick(MainActivity activity, EditText input, TextView viewA, Button button, TextView viewB, ProgressBar progressBar, View view) {
        if (button.isSelected()) {
            refreshButton(button);
            onActionSubmitClick(activity, input, viewA, button, viewB, progressBar, view);
            return;
        }
        new ButtonTaskRunnable(0, button, "Premi di nuovo per confermare", activity).run();
        activity.main.postDelayed(new ButtonActionRunnable(activity, button, ++activity.confirmArm, 1), 4000);
    }

    /**
     * ActionClickListener3 1, a plain form's send button (and the sending of every form): the text
     * checked (digits only in a number field), then the form's work runs off the UI thread with the
     * bar (DeferredActionRunnable mode 3).
     */
    static void onSubmitWithProgressClick(MainActivity mainActivity, EditText editText, TextView textView, Button button, ProgressBar progressBar, View view) {
        String text = editText.getText().toString().trim();
        if (text.isEmpty() || ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && !text.matches("[0-9]+"))) {
            editText.setError(text.isEmpty() ? "Scrivi prima il testo." : "Solo cifre.");
            return;
        }
        Function<String, String> work = mainActivity.formWork.get(button);
        editText.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new DeferredActionRunnable(mainActivity, () -> work.apply(text), button, textView, editText, () -> {
            progressBar.setVisibility(View.GONE);
            editText.setEnabled(true);
        }).run();
    }

    /**
     * DeferredActionRunnable mode 3: callable runs off the UI thread while the button waits and
     * counts the seconds; its answer comes back to label (mode 0), or its error (LabelActionRunnable
     * 1); runnable ends the wait either way. textView is the form's field.
     */
    static void runDeferredAction3(MainActivity activity, Callable callable, Button button, TextView label, TextView textView, Runnable runnable) {
        new ButtonTaskRunnable(1, button, "Attendere", activity).run();
        new LabelActionRunnable(activity, button, "In corso...", label, 2).run();
        activity.main.postDelayed(new UiUpdateRunnable(activity, button, "Attendere", label, SystemClock.elapsedRealtime()), 1000);
        new Thread(() -> {
            try {
                Object answer = callable.call();
                activity.main.post(new DeferredActionRunnable(activity, button, label,
                        activity.firstNonEmpty(answer == null ? null : String.valueOf(answer), "Fatto."), textView, runnable));
            } catch (Exception e) {
                activity.main.post(new LabelActionRunnable(activity, button, activity.firstNonEmpty(e.getMessage(), e.toString()), label, 1));
                activity.main.post(runnable);
                activity.main.post(new InputActionRunnable(activity, button, formStep(activity, (EditText) textView), (EditText) textView, 1));
            }
        }, "lorvalor-form").start();
    }

    /** DeferredActionRunnable mode 0, a form's answer: the wait over, the step completed (its field emptied), the answer on its label. */
    static void runDeferredAction0(MainActivity activity, Button button, TextView label, String string, TextView textView, Runnable runnable) {
        runnable.run();
        new InputActionRunnable(activity, button, formStep(activity, (EditText) textView), (EditText) textView, 0).run();
        new LabelActionRunnable(activity, button, string, label, 0).run();
    }

    /** UiUpdateRunnable kind 3, every second while a form waits: the seconds on its button (number = the start); a long wait is said on the label. */
    static void updateButtonStatus(MainActivity status, Button button, String progress, TextView label, long number) {
        if (button.isEnabled()) return;
        long seconds = (SystemClock.elapsedRealtime() - number) / 1000L;
        button.setText(progress + " (" + seconds + " s)");
        if (seconds == 10) label.setText("Ancora in corso, attendi...");
        status.main.postDelayed(new UiUpdateRunnable(status, button, progress, label, number), 1000);
    }

    /** LabelActionRunnable 0, a form's answer: in green on its label; the button back to its label. */
    static void runLabelAction0(MainActivity activity, Button button, String text, TextView view) {
        view.setTextColor(Color.rgb(140, 220, 150));
        view.setText(text);
        refreshButton(button);
    }

    /** LabelActionRunnable 1, a form's error: in red on its label, kept in the message log. */
    static void runLabelAction1(MainActivity activity, Button button, String text, TextView view) {
        view.setTextColor(Color.rgb(240, 120, 110));
        view.setText("Errore: " + text);
        logMessage(activity, button.getTag() + ": errore - " + text);
    }

    /** LabelActionRunnable other modes, a form waiting: the text on its label in the plain colour. */
    static void runLabelAction2(MainActivity activity, Button button, String text, TextView view) {
        view.setTextColor(Color.rgb(190, 200, 215));
        view.setText(text);
    }

    /** ButtonTaskRunnable 0, a two-press button armed: it says so and keeps the focus. */
    static void runButtonTask0(MainActivity activity, String text, Button button) {
        button.setText(text);
        button.setSelected(true);
        button.requestFocus();
    }

    /** ButtonTaskRunnable other modes, a form's button while it waits: the text, not usable. */
    static void runButtonTask1(MainActivity activity, String text, Button button) {
        button.setText(text);
        button.setEnabled(false);
    }

    /** InputActionRunnable 0, a form's step done: its text first among the recent ones, the field emptied, the focus on the next step's field. */
    static void completeInputAction(int index, Button button, EditText input, MainActivity activity) {
        new androidx.media3.exoplayer.source.preload.b_2(activity, readRecent(activity, (String) input.getTag()), input, null, 13).run();
        input.setText("");
        ArrayList<EditText> steps = activity.formSteps.get(((View) input.getParent()).getParent());
        (steps != null && index + 1 < steps.size() ? steps.get(index + 1) : input).requestFocus();
    }

    /** InputActionRunnable other kinds, a form's step failed: "Riprova" on its button, the text selected to be changed. */
    static void completeInputRequest(int index, Button button, EditText input, MainActivity activity) {
        new ButtonActionRunnable(activity, button, index, 3).run();
        input.requestFocus();
        input.selectAll();
    }

    /**
     * "Riprendi da": the position an entry resumes from, typed as [h:]mm:ss; empty for an entry
     * not started (DialogShowListener2 0), its saved position otherwise (1); "Salva" saves it
     * (DialogClickHandler2 5).
     */
    static void showEntryPositionDialog(MainActivity activity, MediaEntry entry) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        input.setTag(entry);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Riprendi da: " + entry.title).setView(input)
                .setPositiveButton("Salva", new DialogClickHandler2(activity, input, 5))
                .setNegativeButton("Annulla", null).create();
        dialog.setOnShowListener(new DialogShowListener2(entry.positionMs > 0 ? 1 : 0, dialog, input, activity, entry));
        dialog.setOnDismissListener(new DismissListener(activity, 0));
        activity.dialogReturnFocus = activity.getCurrentFocus();
        activity.mainDialog = dialog;
        dialog.show();
    }

    /** DialogShowListener2 0, the position of an entry not started: an empty field with the entry's length as hint. */
    static void onItemInputDialogShow(MainActivity activity, AlertDialog dialog, EditText input, MediaEntry item, DialogInterface dialogInterface) {
        new MainTextTask(activity, "ore:minuti:secondi" + (item.durationMs > 0 ? ", durata " + DateUtils.formatElapsedTime(item.durationMs / 1000L) : ""),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE), input, 1).run();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** DialogShowListener2 other values, the position of an entry already started: the saved one, selected to be changed. */
    static void onItemEditDialogShow(MainActivity activity, AlertDialog dialog, EditText input, MediaEntry item, DialogInterface dialogInterface) {
        new MainTextTask(activity, DateUtils.formatElapsedTime(item.positionMs / 1000L), dialog.getButton(DialogInterface.BUTTON_POSITIVE), input, 0).run();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** MainTextTask 0: the field holds text, all selected, and the button is usable. */
    static void onTextTask0(MainActivity activity, String text, Button button, EditText input) {
        input.setText(text);
        input.selectAll();
        input.requestFocus();
        button.setEnabled(true);
    }

    /** MainTextTask other kinds: the field is empty with text as its hint, and the button usable only once something is typed. */
    static void onTextTask1(MainActivity activity, String text, Button button, EditText input) {
        input.setText("");
        input.setHint(text);
        input.requestFocus();
        button.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(s.toString().trim().length() > 0);
            }
        });
    }

    /**
     * DialogClickHandler2 mode 5, "Salva" on an entry's position: [h:]mm:ss read, checked against
     * the entry's length and saved as its resume position (LibraryRepository, off the UI thread).
     */
    static void onEditTextDialogChoice(MainActivity mainActivity, EditText editText, DialogInterface dialog, int which) {
        MediaEntry entry = (MediaEntry) editText.getTag();
        long seconds = 0;
        try {
            for (String part : editText.getText().toString().trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            postMessage(mainActivity, "Scrivi la posizione come ore:minuti:secondi.", MESSAGE_TOAST);
            return;
        }
        long resumeSeconds = seconds;
        long positionMs = seconds * 1000L;
        if (entry.durationMs > 0 && positionMs >= entry.durationMs) {
            postMessage(mainActivity, "La posizione supera la durata (" + DateUtils.formatElapsedTime(entry.durationMs / 1000L) + ").", MESSAGE_TOAST);
            return;
        }
        postMessage(mainActivity, "Salvo la posizione di " + entry.title + "...", MESSAGE_LOADING);
        new Thread(() -> {
            try {
                new LibraryRepository(mainActivity).savePlaybackProgress(entry.rowId, positionMs, entry.durationMs, false);
                postMessage(mainActivity, entry.title + ": riprenderà da " + DateUtils.formatElapsedTime(resumeSeconds), MESSAGE_STATUS);
            } catch (Exception e) {
                postMessage(mainActivity, "Posizione non salvata: " + mainActivity.firstNonEmpty(e.getMessage(), e.toString()), MESSAGE_ERROR);
            }
        }, "lorvalor-resume-position").start();
    }

    // ---- downloads/offline ----
    /** The offline download queue, made the first time downloads are used (MainActivityTicker 0). */
    OfflineDownloader localDownloadManager;
    /** The rows of the downloads surface (currentSurface 7), and the id:status list they show. */
    LinearLayout downloadRows;
    String downloadRowStates;
    /** While the downloads surface is on screen, refreshes its rows every second. */
    final Runnable downloadRefreshLoop = new Runnable() {
        @Override
        public void run() {
            if (currentSurface != 7) return;
            new MainActivityTicker(MainActivity.this, 0).run();
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * The queue is made once; making it takes up again the downloads an ended process left
     * unfinished.
     */
    static OfflineDownloader offlineDownloader(MainActivity activity) {
        if (activity.localDownloadManager == null) {
            activity.localDownloadManager = new OfflineDownloader(activity);
            activity.localDownloadManager.resumePending();
        }
        return activity.localDownloadManager;
    }

    /** MainClickListener 4: queues the entry's files; the queue downloads them through Telegram. */
    static void downloadMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        OfflineDownloader downloader = offlineDownloader(activity);
        new Thread(() -> {
            String message;
            try {
                DownloadRecord record = downloader.enqueue(entry, false);
                message = (record.isComplete() ? "Già scaricato: " : "Download in coda: ") + record.title;
            } catch (Exception e) {
                message = OfflineDownloader.errorMessage(e);
            }
            String text = message;
            activity.main.post(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
        }, "lorvalor-download-enqueue").start();
    }

    /** ListProvider 8: the downloads, running first, then queued, failed and the rest. */
    static List loadDownloadedItems(MainActivity activity) {
        return offlineDownloader(activity).listAll();
    }

    /** MainActivityTaskDispatcher 12: the downloads surface (7), one row per download. */
    static void openDownloads(MainActivity activity) {
        offlineDownloader(activity);
        activity.currentSurface = 7;
        // The app title and the status line stay on top.
        while (activity.homeColumn.getChildCount() > 2) activity.homeColumn.removeViewAt(2);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout rows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        scroll.addView(rows);
        activity.homeColumn.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.downloadRows = rows;
        activity.downloadRowStates = null;
        new Thread(() -> {
            List records = loadDownloadedItems(activity);
            activity.main.post(() -> showDownloadRows(activity, records));
        }, "lorvalor-downloads").start();
        activity.main.removeCallbacks(activity.downloadRefreshLoop);
        activity.main.postDelayed(activity.downloadRefreshLoop, 1000L);
    }

    /**
     * Each row: title, status label (tag "download_status:<item id>") and its buttons: Riproduci
     * once complete, Annulla while queued or downloading, Rimuovi always.
     */
    static void showDownloadRows(MainActivity activity, List records) {
        LinearLayout rows = activity.downloadRows;
        if (activity.currentSurface != 7 || rows == null) return;
        rows.removeAllViews();
        TextView header = new TextView(activity);
        header.setText(records.isEmpty() ? "Nessun download offline." : "Download offline");
        header.setTextColor(Color.WHITE);
        header.setTextSize(20);
        rows.addView(header);
        for (Object item : records) {
            DownloadRecord record = (DownloadRecord) item;
            LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, activity.dp(8), 0, activity.dp(8));
            LinearLayout text = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
            TextView title = new TextView(activity);
            title.setText(record.title);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18);
            text.addView(title);
            TextView status = new TextView(activity);
            status.setTag("download_status:" + record.id);
            status.setText(downloadStatusText(record));
            status.setTextColor(Color.rgb(190, 200, 215));
            text.addView(status);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (record.isComplete()) {
                addDownloadButton(activity, row, record, "Riproduci", 0);
            } else if ("queued".equals(record.status) || "downloading".equals(record.status)) {
                addDownloadButton(activity, row, record, "Annulla", 1);
            }
            addDownloadButton(activity, row, record, "Rimuovi", 2);
            rows.addView(row);
        }
        if (activity.downloadRowStates == null && rows.getChildCount() > 1) {
            ((ViewGroup) rows.getChildAt(1)).getChildAt(1).requestFocus();
        }
        activity.downloadRowStates = downloadRowStates(records);
    }

    static void addDownloadButton(MainActivity activity, LinearLayout row, DownloadRecord record, String text, int clickActionId) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new ActivityClickListener(activity, record, clickActionId));
        row.addView(button);
    }

    static String downloadRowStates(List records) {
        StringBuilder states = new StringBuilder();
        for (Object item : records) {
            DownloadRecord record = (DownloadRecord) item;
            states.append(record.id).append(':').append(record.status).append(',');
        }
        return states.toString();
    }

    /** Example: "Download 42% · 1.5 MB di 3.6 MB". */
    static String downloadStatusText(DownloadRecord record) {
        switch (record.status) {
            case "complete":
                return "Scaricato · " + OfflineDownloader.formatSize(record.totalBytes);
            case "downloading":
                return "Download " + record.progress + "% · " + OfflineDownloader.formatSize(record.downloadedBytes)
                        + " di " + OfflineDownloader.formatSize(record.totalBytes);
            case "queued":
                return "In coda";
            case "canceled":
                return "Annullato";
            default:
                return TextUtils.isEmpty(record.error) ? "Non riuscito" : "Non riuscito: " + record.error;
        }
    }

    /**
     * MainActivityTicker 0: rewrites the status labels from local_downloads; the rows are built
     * again only when a download came, went or changed state (their buttons change).
     */
    public void refreshDownloadRowsInPlace() {
        ArrayList<DownloadRecord> records = localDownloadManager.listAll();
        if (!downloadRowStates(records).equals(downloadRowStates)) {
            showDownloadRows(this, records);
            return;
        }
        for (DownloadRecord record : records) {
            View label = appRoot.findViewWithTag("download_status:" + record.id);
            if (label instanceof TextView) ((TextView) label).setText(downloadStatusText(record));
        }
    }

    /** ActivityClickListener 0: plays the downloaded file from the app's storage, without Telegram. */
    static void playOfflineDownload(MainActivity activity, DownloadRecord record, View view) {
        File file = new File(record.localPath);
        if (!record.isComplete() || !file.isFile()) {
            Toast.makeText(activity, "File offline non disponibile.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("media_id", record.id);
        intent.putExtra("title", record.title);
        intent.putExtra("media_type", record.mediaType);
        intent.putExtra("stream_url", Uri.fromFile(file).toString());
        activity.startActivity(intent);
    }

    /**
     * ActivityClickListener 1: stops the download and deletes what it wrote, so a canceled download
     * leaves no file behind.
     */
    static void cancelOfflineDownload(MainActivity activity, DownloadRecord record, View view) {
        OfflineDownloader downloader = offlineDownloader(activity);
        new Thread(() -> {
            downloader.cancel(record.id);
            OfflineDownloader.deleteLocalFiles(record);
            activity.main.post(new MainActivityTicker(activity, 0));
        }, "lorvalor-download-cancel").start();
    }

    /** ActivityClickListener, other ids: asks before removing the download and its file. */
    static void confirmRemoveDownload(MainActivity activity, DownloadRecord record, View view) {
        new AlertDialog.Builder(activity)
                .setTitle(record.title)
                .setMessage("Rimuovere il download e il file offline?")
                .setPositiveButton("Rimuovi", new DialogClickHandler2(activity, record, 2))
                .setNegativeButton("Indietro", null)
                .show();
    }

    /** DialogClickHandler2 2: the answer to confirmRemoveDownload. */
    static void onDownloadDialogChoice(MainActivity mainActivity, DownloadRecord item, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        OfflineDownloader downloader = offlineDownloader(mainActivity);
        new Thread(() -> {
            downloader.remove(item.id);
            mainActivity.main.post(new MainActivityTicker(mainActivity, 0));
        }, "lorvalor-download-remove").start();
    }

    /**
     * UiActionTask 8: the text and, below it, the file fetched from Telegram with its name and
     * size; the button works only while the file is there.
     */
    static void bindFileEntryStatus(MainActivity mainActivity, Button button, String string, TextView textView, FileEntry2 fileEntry) {
        boolean present = fileEntry != null && fileEntry.file != null && fileEntry.file.isFile();
        textView.setText(present ? string + "\n" + fileEntry.name + " · " + OfflineDownloader.formatSize(fileEntry.file.length()) : string);
        button.setEnabled(present);
        button.setTag(fileEntry);
    }

    // ---- library, search, filters/sort, entry actions ----
    /** Surfaces built here (the home's are 0-4; 5-8 belong to other screens). */
    static final int SURFACE_LIBRARY = 20;
    static final int SURFACE_DETAILS = 21;
    static final int SURFACE_SEARCH = 22;
    /** Kinds of the panel laid over the library grid. */
    static final int PANEL_FILTER = 11;
    static final int PANEL_SORT = 12;
    static final int PANEL_SEARCH = 13;
    /** Entries read per page of a list. */
    static final int LIBRARY_PAGE = 300;
    /** The library sorts, numbered as getItemsByGenre's sort argument. */
    static final String[] SORT_LABELS = {"Titolo", "Più recenti", "Meno recenti"};
    static final String[] SORT_ORDERS = {
            " ORDER BY COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ",
            " ORDER BY COALESCE(i.year,0) DESC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE ",
            " ORDER BY COALESCE(i.year,9999) ASC, COALESCE(i.sort_title, i.title, i.file_name) COLLATE NOCASE "};
    static final String[] ALBUM_ORDERS = {
            " ORDER BY COALESCE(a.sort_title, a.title) COLLATE NOCASE ",
            " ORDER BY COALESCE(a.year,0) DESC, COALESCE(a.sort_title, a.title) COLLATE NOCASE ",
            " ORDER BY COALESCE(a.year,9999) ASC, COALESCE(a.sort_title, a.title) COLLATE NOCASE "};

    /** The library of the library grid (0: none yet) and its filters. */
    long currentLibraryId;
    UserEntry currentLibrary;
    String currentGenreFilter = "";
    String currentLetterFilter = "";
    int currentSort;
    /** Set when the grid goes back to a library: it then selects libraryPosition again. */
    boolean restoringLibraryPosition;
    int libraryPosition;
    /** The pages already read, by libraryPageKey. */
    final HashMap<String, LibraryState> libraryPageCache = new HashMap<>();
    /** The genre spinner's items: "Tutti i generi", then the genres of the library. */
    final ArrayList<String> libraryGenres = new ArrayList<>();
    ImageCacheLoader imageLoader;
    TextView libraryTitle;
    LinearLayout libraryBar;
    TextView libraryLabel;
    GridView libraryGrid;
    MediaGridAdapter libraryAdapter;
    Spinner genreSpinner;
    Button sortButton;
    /** The text of the global search box, and the query the next search runs. */
    String currentGlobalSearchQuery = "";
    String searchQuery = "";
    volatile long searchGeneration;
    EditText searchInput;
    final MainTaskDispatcher searchTask = new MainTaskDispatcher(this, 4);
    /** The details page: its entry and views. */
    MediaEntry detailsEntry;
    TextView detailsTitle;
    TextView detailsSubtitle;
    LinearLayout detailsContent;
    volatile long infoSequence;
    volatile long themeRequest;
    /** How the copy picked in the version dialog plays. */
    boolean playFromStart;

    // The library grid.

    /**
     * The library grid: the entries of the library (films, series, albums...) with the current
     * genre, letter and sort. useCache shows at once a page already read with the same filters.
     */
    void loadMedia(long libraryId, boolean useCache) {
        selectLibrary(this, libraryId);
        if (currentSurface != SURFACE_LIBRARY) {
            beginGridSurface(this, SURFACE_LIBRARY);
            buildLibraryBar(this);
        }
        searchQuery = "";
        String key = libraryPageKey(this);
        LibraryState cached = useCache ? libraryPageCache.get(key) : null;
        if (cached != null) {
            applyLibraryState(this, new LibraryState(cached.library, key, cached.genres, cached.items, surfaceGeneration));
            return;
        }
        libraryLabel.setText("Carico la libreria...");
        long sequence = surfaceGeneration;
        new Thread(() -> main.post(new ActivityState(this, readLibraryState(this, libraryId, key, sequence), 6)), "lorvalor-library-page").start();
    }

    /** Another library: its filters and its place in the grid start over. */
    static void selectLibrary(MainActivity activity, long libraryId) {
        if (libraryId == activity.currentLibraryId) return;
        activity.currentLibraryId = libraryId;
        activity.currentLibrary = null;
        activity.currentGenreFilter = "";
        activity.currentLetterFilter = "";
        activity.libraryGenres.clear();
        activity.libraryPosition = 0;
    }

    /** The key of the page loadMedia reads: library, genre, letter and sort. */
    static String libraryPageKey(MainActivity activity) {
        return activity.currentLibraryId + "|" + activity.currentGenreFilter + "|" + activity.currentLetterFilter + "|" + activity.currentSort;
    }

    /** Drops the pages read for the current library (a filter changed, or its entries did). */
    void clearCurrentLibraryPageCache() {
        String prefix = currentLibraryId + "|";
        libraryPageCache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** A library as an entry, as the home's library cards are built. */
    static MediaEntry libraryEntry(UserEntry library) {
        return new MediaEntry(library.id, library.id, "library", library.name, library.type, 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", library.name, library.type, false, 0L, 0L);
    }

    /** On a background thread: the page of the library for the current filters, and its genres. */
    static LibraryState readLibraryState(MainActivity activity, long libraryId, String key, long sequence) {
        UserEntry library = new UserEntry(libraryId, "Libreria", "", "", "");
        List items = new ArrayList();
        ArrayList<String> genres = new ArrayList<>();
        genres.add("Tutti i generi");
        try {
            for (UserEntry candidate : activity.repository.getLibraries()) {
                if (candidate.id == libraryId) library = candidate;
            }
            MediaEntry source = libraryEntry(library);
            if ("music".equals(library.type)) {
                items = new ListLoadTask(activity, source, 0, 4).run();
                for (Object genre : new ItemListDispatch(activity, source, 25).run()) genres.add(((MediaEntry) genre).title);
            } else {
                boolean byLetter = !TextUtils.isEmpty(activity.currentLetterFilter);
                items = new ListLoadTask(activity, source, 0, byLetter ? 3 : 2).run();
                // Catalogues without series rows: the repository builds the series from their episodes.
                if (items.isEmpty() && !byLetter) items = new ListLoadTask(activity, source, 0, 1).run();
                genres.addAll(libraryGenreNames(activity, libraryId));
            }
        } catch (RuntimeException e) {
            Log.w("LorvalorTV", "library " + libraryId + " read failed", e);
        }
        return new LibraryState(library, key, genres, items, sequence);
    }

    /** The genres of the entries of a library, A to Z. */
    static ArrayList<String> libraryGenreNames(MainActivity activity, long libraryId) {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        if (db != null) {
            try (Cursor cursor = db.rawQuery("SELECT m.genres_json FROM media_metadata m JOIN media_items i ON i.id=m.item_id WHERE i.library_id=?",
                    new String[]{String.valueOf(libraryId)})) {
                while (cursor.moveToNext()) addNames(names, cursor.getString(0));
            } finally {
                db.close();
            }
        }
        return new ArrayList<>(names);
    }

    /** The names in a JSON list of strings or of {"name": ...} objects (genres, people, studios). */
    static void addNames(Collection<String> out, String json) {
        try {
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                String name = item instanceof JSONObject ? ((JSONObject) item).optString("name", "") : String.valueOf(item);
                if (!TextUtils.isEmpty(name)) out.add(name);
            }
        } catch (JSONException e) {
            // Not a JSON list: no names.
        }
    }

    static String firstGenre(MediaEntry entry) {
        ArrayList<String> genres = new ArrayList<>();
        addNames(genres, entry.genresJson);
        return genres.isEmpty() ? "" : genres.get(0);
    }

    /**
     * The frame of the library and search surfaces: a title, a bar (filters or the search box),
     * a label and a grid of cards over the rest; the grid takes the place of the surface's
     * scroller, since it scrolls by itself.
     */
    static void beginGridSurface(MainActivity activity, int surface) {
        beginSurface(activity, surface);
        activity.browseStack.clear();
        LinearLayout column = activity.rowsColumn;
        activity.surfaceScroll.removeView(column);
        activity.homeColumn.removeView(activity.surfaceScroll);
        activity.homeColumn.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(activity.phoneSurface ? 18 : 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        LinearLayout bar = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(bar);
        TextView label = new TextView(activity);
        label.setTextColor(Color.rgb(166, 178, 194));
        label.setPadding(0, activity.dp(4), 0, activity.dp(4));
        column.addView(label);
        GridView grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(activity.dp(activity.phoneSurface ? 120 : 140));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(activity.dp(8));
        if (activity.imageLoader == null) activity.imageLoader = new ImageCacheLoader(activity);
        MediaGridAdapter adapter = new MediaGridAdapter(activity, activity.imageLoader, !activity.phoneSurface);
        grid.setAdapter(adapter);
        column.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.libraryTitle = title;
        activity.libraryBar = bar;
        activity.libraryLabel = label;
        activity.libraryGrid = grid;
        activity.libraryAdapter = adapter;
    }

    /** The library's bar: the genre spinner, the sort, the filters, the search in the library and the reset. */
    static void buildLibraryBar(MainActivity activity) {
        Spinner spinner = new Spinner(activity);
        activity.libraryBar.addView(spinner);
        activity.genreSpinner = spinner;
        activity.sortButton = addButton(activity, activity.libraryBar, "Ordina: " + SORT_LABELS[activity.currentSort], panelClick(activity, 11));
        addButton(activity, activity.libraryBar, "Filtri", panelClick(activity, 5));
        addButton(activity, activity.libraryBar, "Cerca", panelClick(activity, 1));
        addButton(activity, activity.libraryBar, "Azzera", view -> new MainActivityTaskDispatcher(activity, 18).run());
        addButton(activity, activity.libraryBar, "Aggiorna", view -> new MainActivityTaskDispatcher(activity, 0).run());
        activity.libraryGrid.setOnItemClickListener(new ItemClickListener(activity, 1));
    }

    static MainLayoutClickDispatcher panelClick(MainActivity activity, int selector) {
        return new MainLayoutClickDispatcher(activity, activity.panelScroll, activity.panelTitle, activity.panelButton, activity.panelLayout,
                new View[0], new View[0], selector);
    }

    static Button addButton(MainActivity activity, LinearLayout parent, String text, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    static TextView addText(MainActivity activity, LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, activity.dp(4), 0, activity.dp(4));
        parent.addView(view);
        return view;
    }

    /**
     * ActivityState 6: a page read for the library grid. A page read for filters no longer set,
     * or for an older surface, only goes into the cache.
     */
    static void applyLibraryState(MainActivity mainActivity, LibraryState libraryState) {
        if (libraryState.library.id != mainActivity.currentLibraryId) return;
        mainActivity.libraryPageCache.put(libraryState.key, libraryState);
        if (mainActivity.currentSurface != SURFACE_LIBRARY || libraryState.sequence != mainActivity.surfaceGeneration
                || !libraryState.key.equals(libraryPageKey(mainActivity)) || !mainActivity.searchQuery.isEmpty()) return;
        mainActivity.currentLibrary = libraryState.library;
        mainActivity.libraryAdapter.listener = new ItemListDispatch(mainActivity, libraryEntry(libraryState.library), 13);
        if (!libraryState.genres.equals(mainActivity.libraryGenres)) {
            mainActivity.libraryGenres.clear();
            mainActivity.libraryGenres.addAll(libraryState.genres);
            mainActivity.genreSpinner.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, mainActivity.libraryGenres));
            mainActivity.genreSpinner.setOnItemSelectedListener(new GenreSpinnerListener(mainActivity, mainActivity.libraryGenres));
        }
        mainActivity.genreSpinner.setSelection(Math.max(0, mainActivity.libraryGenres.indexOf(mainActivity.currentGenreFilter)), false);
        mainActivity.sortButton.setText("Ordina: " + SORT_LABELS[mainActivity.currentSort]);
        int count = libraryState.items.size();
        String filters = (TextUtils.isEmpty(mainActivity.currentGenreFilter) ? "" : " · " + mainActivity.currentGenreFilter)
                + (TextUtils.isEmpty(mainActivity.currentLetterFilter) ? "" : " · lettera " + mainActivity.currentLetterFilter);
        bindUserList(mainActivity, libraryState.items, libraryState.library.name,
                (count == 0 ? "Nessun titolo" : count + (count == 1 ? " titolo" : " titoli")) + filters, libraryState.library);
    }

    /**
     * UiActionTask 7: entries in the grid of the library or search surface, under the title, with
     * the message on the label; the library (null for the whole catalogue) adds its bot.
     */
    static void bindUserList(MainActivity mainActivity, List<MediaEntry> list, String string, String string2, UserEntry userEntry) {
        if (mainActivity.currentSurface != SURFACE_LIBRARY && mainActivity.currentSurface != SURFACE_SEARCH) return;
        new MainStringRunnable(mainActivity, string, 4).run();
        mainActivity.libraryLabel.setText(userEntry == null || userEntry.botUsername.isEmpty() ? string2 : string2 + " · bot @" + userEntry.botUsername);
        mainActivity.libraryAdapter.setItems(list);
        int position = mainActivity.restoringLibraryPosition ? Math.min(mainActivity.libraryPosition, list.size() - 1) : 0;
        mainActivity.restoringLibraryPosition = false;
        if (!list.isEmpty()) mainActivity.libraryGrid.setSelection(Math.max(0, position));
    }

    /** MainStringRunnable 4: the title over the library or search grid. */
    static void applyMediaManagerTitle(MainActivity activity, String text) {
        if (activity.libraryTitle != null) activity.libraryTitle.setText(text);
    }

    /** ItemListDispatch, the library grid's listener: the card at var2 of the library entry opened; the grid comes back to it. */
    static void handleItemAction(MainActivity activity, MediaEntry entry, MediaEntry var, int var2) {
        if (entry.rowId != activity.currentLibraryId) return;
        activity.libraryPosition = var2;
        activity.libraryAdapter.setSelectedPosition(var2);
        openMediaEntry(activity, var, var2);
    }

    /** MainActivityTaskDispatcher 0: the shown library page read again, the selection kept. */
    static void refreshLibraryView(MainActivity activity) {
        if (activity.currentSurface != SURFACE_LIBRARY || activity.currentLibraryId <= 0L) return;
        activity.libraryPosition = Math.max(0, activity.libraryGrid.getSelectedItemPosition());
        activity.restoringLibraryPosition = true;
        activity.clearCurrentLibraryPageCache();
        activity.loadMedia(activity.currentLibraryId, false);
    }

    /** MainTaskDispatcher 1: the catalogue changed: every page read goes, and what is shown is read again. */
    static void reloadLibrary(MainActivity activity) {
        activity.libraryPageCache.clear();
        if (activity.currentSurface == SURFACE_LIBRARY) {
            refreshLibraryView(activity);
        } else {
            refreshMainList(activity);
        }
    }

    /** A library opened with only a genre or only an initial. */
    static void openLibraryFiltered(MainActivity activity, long libraryId, String genre, String letter) {
        selectLibrary(activity, libraryId);
        activity.currentGenreFilter = genre;
        activity.currentLetterFilter = letter;
        activity.loadMedia(libraryId, true);
    }

    // Filters and sort.

    /** MainActivityTaskDispatcher 18: no genre, no letter, sorted by title. */
    static void resetFilters(MainActivity activity) {
        activity.currentGenreFilter = "";
        activity.currentLetterFilter = "";
        activity.currentSort = 0;
        applyFilters(activity);
    }

    /** MainActivityTaskDispatcher 19: the library page for the filters now set (read, or from the cache). */
    static void applyFilters(MainActivity activity) {
        if (activity.panelKind != PANEL_NONE) closePanel(activity);
        activity.restoringLibraryPosition = false;
        if (activity.currentLibraryId > 0L) activity.loadMedia(activity.currentLibraryId, true);
    }

    /** MainLayoutClickDispatcher 5: the genres of the library and the initials to filter it by. */
    static void showFilterPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        layout.removeAllViews();
        for (int i = 0; i < activity.libraryGenres.size(); i++) {
            String genre = i == 0 ? "" : activity.libraryGenres.get(i);
            addButton(activity, layout, activity.libraryGenres.get(i), click -> {
                activity.currentGenreFilter = genre;
                activity.currentLetterFilter = "";
                new MainActivityTaskDispatcher(activity, 19).run();
            }).setSelected(genre.equals(activity.currentGenreFilter) && activity.currentLetterFilter.isEmpty());
        }
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        LinearLayout letters = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        scroller.addView(letters);
        layout.addView(scroller);
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            String value = String.valueOf(letter);
            addButton(activity, letters, value, click -> {
                activity.currentLetterFilter = value;
                activity.currentGenreFilter = "";
                new MainActivityTaskDispatcher(activity, 19).run();
            }).setSelected(value.equals(activity.currentLetterFilter));
        }
        showPanel(activity, PANEL_FILTER, "Filtri", scrollView, textView, button, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher 11: the sorts of the library; one picked reads the library so sorted. */
    static void showSortPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        layout.removeAllViews();
        for (int i = 0; i < SORT_LABELS.length; i++) {
            int sort = i;
            addButton(activity, layout, SORT_LABELS[i], click -> {
                activity.currentSort = sort;
                hideSortPanel(activity, scrollView, textView, button, layout, viewArr, viewArr2, click);
                new MainActivityTaskDispatcher(activity, 19).run();
            }).setSelected(i == activity.currentSort);
        }
        addButton(activity, layout, "Chiudi", new MainLayoutClickDispatcher(activity, scrollView, textView, button, layout, viewArr, viewArr2, 12));
        showPanel(activity, PANEL_SORT, "Ordina per", scrollView, textView, button, viewArr, viewArr2);
    }

    /** MainLayoutClickDispatcher 12. */
    static void hideSortPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
    }

    // Search.

    /** MainActivityTaskDispatcher 8: the search over the whole catalogue; results show as you type. */
    static void openSearchScreen(MainActivity activity) {
        beginGridSurface(activity, SURFACE_SEARCH);
        activity.searchQuery = "";
        applyMediaManagerTitle(activity, "Cerca");
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Titolo, titolo originale o nome del file");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.rgb(120, 132, 148));
        activity.libraryBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button go = addButton(activity, activity.libraryBar, "Cerca", null);
        go.setOnClickListener(new ButtonClickListener(2, go, input, activity));
        addButton(activity, activity.libraryBar, "Chiudi", view -> new MainActivityTaskDispatcher(activity, 9).run());
        activity.libraryAdapter.listener = new MainActivityCallbackDispatcher(activity, 1);
        activity.libraryGrid.setOnItemClickListener(new ItemClickListener(activity, 0));
        activity.searchInput = input;
        input.addTextChangedListener(new SearchTextWatcher(activity, 1));
        if (activity.currentGlobalSearchQuery.isEmpty()) {
            showRecentForSearch(activity);
        } else {
            input.setText(activity.currentGlobalSearchQuery);
            input.setSelection(input.length());
        }
        input.requestFocus();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** MainActivityTaskDispatcher 9: from the search back to the home. */
    static void closeSearchScreen(MainActivity activity) {
        if (activity.currentSurface != SURFACE_SEARCH) return;
        activity.main.removeCallbacks(activity.searchTask);
        hideKeyboard(activity, activity.searchInput);
        activity.searchQuery = "";
        showHomeScreen(activity);
    }

    static void hideKeyboard(MainActivity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * SearchTextWatcher: the search runs once the text has stayed the same for 350 ms; an empty
     * box shows the surface as it was (the library page, or nothing on the search screen).
     */
    void scheduleSearch(String query) {
        searchQuery = query.trim();
        searchGeneration++;
        main.removeCallbacks(searchTask);
        if (!searchQuery.isEmpty()) {
            if (libraryLabel != null) libraryLabel.setText("Cerco \"" + searchQuery + "\"...");
            main.postDelayed(searchTask, 350L);
        } else if (currentSurface == SURFACE_LIBRARY) {
            loadMedia(currentLibraryId, true);
        } else if (currentSurface == SURFACE_SEARCH) {
            showRecentForSearch(this);
        }
    }

    /** The search screen with an empty box: the latest additions to the catalogue (ListSupplier2 0). */
    static void showRecentForSearch(MainActivity activity) {
        long generation = ++activity.searchGeneration;
        new Thread(() -> {
            List recent = new ListSupplier2(activity, 0L, 0).run();
            activity.main.post(() -> {
                if (generation == activity.searchGeneration) bindUserList(activity, recent, "Cerca", "Scrivi il titolo da cercare. Aggiunti di recente:", null);
            });
        }, "lorvalor-search-recent").start();
    }

    /** MainTaskDispatcher 4: the pending search (searchQuery) runs; a search started before it is dropped. */
    static void updateSearchResults(MainActivity activity) {
        String query = activity.searchQuery;
        if (query.isEmpty() || activity.currentSurface != SURFACE_SEARCH && activity.currentSurface != SURFACE_LIBRARY) return;
        long generation = ++activity.searchGeneration;
        new Thread(() -> {
            List found = new MainActivityCallbackDispatcher(activity, 11).run();
            activity.main.post(() -> {
                if (generation != activity.searchGeneration) return;
                boolean library = activity.currentSurface == SURFACE_LIBRARY && activity.currentLibrary != null;
                int count = found.size();
                bindUserList(activity, found, library ? activity.currentLibrary.name : "Cerca",
                        count == 0 ? "Nessun risultato per \"" + query + "\"." : count + (count == 1 ? " risultato" : " risultati") + " per \"" + query + "\"",
                        library ? activity.currentLibrary : null);
            });
        }, "lorvalor-search").start();
    }

    /** ListProvider 11: what the search finds: in the shown library, or in the whole catalogue. */
    static List loadSearchResults(MainActivity activity) {
        String query = activity.searchQuery;
        UserEntry library = activity.currentSurface == SURFACE_LIBRARY ? activity.currentLibrary : null;
        if (library != null && "music".equals(library.type)) return rowsOf(() -> activity.repository.searchLibrary(200, library.id, query));
        if (library != null) return rowsOf(() -> activity.repository.searchVideos(library.id, query));
        return rowsOf(() -> activity.repository.search(120, query));
    }

    /** ButtonClickListener 2, the search screen's button: the typed text searched now. */
    static void applySearchInput(MainActivity activity, EditText input, Button button, View view) {
        String query = input.getText().toString().trim();
        hideKeyboard(activity, input);
        if (query.isEmpty()) {
            Toast.makeText(activity, "Scrivi il titolo da cercare.", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.main.removeCallbacks(activity.searchTask);
        activity.currentGlobalSearchQuery = query;
        activity.searchQuery = query;
        updateSearchResults(activity);
    }

    /** MainStringRunnable 2: text searched on the search screen, as if typed in its box. */
    static void applySearchQuery(MainActivity activity, String text) {
        if (activity.currentSurface != SURFACE_SEARCH) openSearchScreen(activity);
        activity.searchInput.setText(text);
        activity.searchInput.setSelection(activity.searchInput.length());
    }

    /** MainClickListener 12: the catalogue searched for the entry's title (its series' for an episode or a season). */
    static void searchMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        String series = "episode".equals(entry.type) || "season".equals(entry.type) ? LibraryRepository.lastPathSegment(LibraryRepository.getSeriesTitle(entry)) : "";
        new MainStringRunnable(activity, TextUtils.isEmpty(series) ? entry.title : series, 2).run();
    }

    /** MainLayoutClickDispatcher 1: a search box for the shown library; its grid shows what it finds as you type. */
    static void showSearchPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        layout.removeAllViews();
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Titolo da cercare");
        input.setTextColor(Color.WHITE);
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new SearchTextWatcher(activity, 0));
        addButton(activity, layout, "Chiudi la ricerca", new MainLayoutClickDispatcher(activity, scrollView, textView, button, layout, viewArr, viewArr2, 2));
        showPanel(activity, PANEL_SEARCH, "Cerca in " + (activity.currentLibrary == null ? "libreria" : activity.currentLibrary.name),
                scrollView, textView, button, viewArr, viewArr2);
        input.requestFocus();
        activity.main.post(new ActivityState(activity, input, 27));
    }

    /** MainLayoutClickDispatcher 2: the search box closed; the library page shows again. */
    static void hideSearchPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
        activity.main.removeCallbacks(activity.searchTask);
        if (activity.currentSurface == SURFACE_LIBRARY && !activity.searchQuery.isEmpty()) activity.loadMedia(activity.currentLibraryId, true);
    }

    // The details page.

    /** MainClickListener 2: the details page of an entry, filled once it is read with its files. */
    static void showMediaEntryDetails(MainActivity activity, MediaEntry entry, View view) {
        beginSurface(activity, SURFACE_DETAILS);
        activity.browseStack.add(entry);
        activity.detailsEntry = entry;
        TextView title = addText(activity, activity.rowsColumn, entry.displayTitle(), activity.phoneSurface ? 20 : 26, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView subtitle = addText(activity, activity.rowsColumn, "", 15, Color.rgb(200, 210, 222));
        LinearLayout content = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        activity.rowsColumn.addView(content);
        activity.detailsTitle = title;
        activity.detailsSubtitle = subtitle;
        activity.detailsContent = content;
        long sequence = activity.surfaceGeneration;
        new Thread(() -> {
            Object full = new ResultCallable(activity, entry, 0).call();
            activity.main.post(new UiUpdateRunnable(activity, full instanceof MediaEntry ? full : entry, subtitle, sequence, content, 2));
        }, "lorvalor-details").start();
    }

    /**
     * UiUpdateRunnable 2: the details of child: what it is, its plot, people and state, the
     * buttons of its actions and, for a container, what it holds (read after).
     */
    static void bindEntryDetails(MainActivity parent, MediaEntry child, TextView subtitle, long sequence, LinearLayout content) {
        if (sequence != parent.surfaceGeneration || parent.currentSurface != SURFACE_DETAILS) return;
        parent.detailsEntry = child;
        parent.detailsTitle.setText(child.displayTitle());
        subtitle.setText(detailsLine(child));
        content.removeAllViews();
        int gray = Color.rgb(166, 178, 194);
        if (!TextUtils.isEmpty(child.overview)) addText(parent, content, child.overview, 16, Color.WHITE);
        ArrayList<String> people = new ArrayList<>();
        addNames(people, child.peopleJson);
        if (!people.isEmpty()) addText(parent, content, "Con: " + TextUtils.join(", ", people), 14, gray);
        ArrayList<String> studios = new ArrayList<>();
        addNames(studios, child.studiosJson);
        if (!studios.isEmpty()) addText(parent, content, "Produzione: " + TextUtils.join(", ", studios), 14, gray);
        addText(parent, content, (child.favorite ? "★ Nei preferiti · " : "") + (child.watched ? "✓ Visto"
                : child.progressPercent() > 0 ? "Visto al " + child.progressPercent() + "%" : "Non visto"), 14, gray);
        if (!TextUtils.isEmpty(child.libraryName)) addText(parent, content, "Libreria: " + child.libraryName, 14, gray);
        HorizontalScrollView scroller = new HorizontalScrollView(parent);
        LinearLayout actions = ViewUtils.createLinearLayout(parent, LinearLayout.HORIZONTAL);
        scroller.addView(actions);
        content.addView(scroller);
        Button play = addButton(parent, actions, "▶ Riproduci", null);
        play.setTag(child);
        play.setOnClickListener(new ActionClickListener(parent, play, 0));
        if (child.progressPercent() > 0 && !child.watched) addButton(parent, actions, "Riprendi (" + child.progressPercent() + "%)", new MainClickListener(parent, child, 3));
        if (isPlayable(child)) addButton(parent, actions, "Riprendi da", view -> showEntryPositionDialog(parent, child));
        if (!isPlayable(child)) addButton(parent, actions, "Apri", new MainClickListener(parent, child, 0));
        addButton(parent, actions, child.favorite ? "★ Togli dai preferiti" : "☆ Aggiungi ai preferiti", new MainClickListener(parent, child, 5));
        addButton(parent, actions, child.watched ? "Segna come non visto" : "✓ Segna come visto", new MainClickListener(parent, child, 6));
        if (child.positionMs > 0L || child.watched) {
            Button delete = addButton(parent, actions, "Togli dalla cronologia", null);
            delete.setTag(child);
            delete.setOnClickListener(new ActionClickListener(parent, delete, 1));
        }
        addButton(parent, actions, "Trailer", new MainClickListener(parent, child, 11));
        if (isPlayable(child)) addButton(parent, actions, "Info file", new MainClickListener(parent, child, 10));
        if (isPlayable(child)) addButton(parent, actions, "Scarica", new MainClickListener(parent, child, 4));
        if (isPlayable(child)) addButton(parent, actions, "Invia alla TV", view -> chooseTvForEntry(parent, child));
        if (isPlayable(child)) addButton(parent, actions, "Opzioni di riproduzione", panelClick(parent, 9)).setTag(child);
        addButton(parent, actions, "Cerca simili", new MainClickListener(parent, child, 12));
        if ("playlist".equals(child.type)) addButton(parent, actions, "Rinomina", new MainClickListener(parent, child, 8));
        Button share = addButton(parent, actions, "Condividi", null);
        share.setTag(child);
        share.setOnClickListener(new ActionClickListener(parent, share, 2));
        Button menu = addButton(parent, actions, "⋯", null);
        menu.setTag(child);
        menu.setOnClickListener(new ActionClickListener(parent, menu, 3));
        LinearLayout links = ViewUtils.createLinearLayout(parent, LinearLayout.HORIZONTAL);
        HorizontalScrollView linkScroller = new HorizontalScrollView(parent);
        linkScroller.addView(links);
        content.addView(linkScroller);
        if ("episode".equals(child.type)) {
            addButton(parent, links, "Episodio successivo", new ActionClickListener5(parent, child, 13));
            addButton(parent, links, "Episodio precedente", new ActionClickListener5(parent, child, 14));
            addButton(parent, links, "Apri la stagione", new ActionClickListener5(parent, child, 15));
        }
        if ("season".equals(child.type)) addButton(parent, links, "Apri la serie", new ActionClickListener5(parent, child, 16));
        if ("track".equals(child.type)) addButton(parent, links, "Apri l'album", new ActionClickListener5(parent, child, 26));
        if ("album".equals(child.type)) addButton(parent, links, "Apri l'artista", new ActionClickListener5(parent, child, 27));
        if (child.libraryId > 0L) addButton(parent, links, "Apri la libreria", new ActionClickListener5(parent, child, 17));
        if (child.libraryId > 0L) addButton(parent, links, "Libreria: elenchi e file", view -> showEntryLibrary(parent, child));
        if (child.libraryId > 0L) addButton(parent, links, "Elenchi", view -> showEntryLists(parent, child));
        if (!firstGenre(child).isEmpty()) addButton(parent, links, "Altri: " + firstGenre(child), new ActionClickListener5(parent, child, 18));
        if (child.libraryId > 0L && !child.title.isEmpty()) {
            addButton(parent, links, "Titoli con la " + child.title.substring(0, 1).toUpperCase(Locale.ROOT), new ActionClickListener5(parent, child, 19));
        }
        if ("movie".equals(child.type) || "series".equals(child.type)) addButton(parent, links, "Sigla", new ActionClickListener5(parent, child, 28));
        if (!isPlayable(child)) {
            new Thread(() -> parent.main.post(new UiTaskRunnable(parent, child, new ArrayList(new ListLoadTask(parent, child, 0, 0).run()), 11)),
                    "lorvalor-details-list").start();
        }
        if (!parent.phoneSurface) play.requestFocus();
    }

    /** "Film · Comedy · 95 min · ★ 6.5" and the like. */
    static String detailsLine(MediaEntry entry) {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(typeLabel(entry.type));
        if (entry.season > 0 && entry.episode > 0) parts.add(String.format(Locale.ROOT, "S%02dE%02d", entry.season, entry.episode));
        ArrayList<String> genres = new ArrayList<>();
        addNames(genres, entry.genresJson);
        if (!genres.isEmpty()) parts.add(TextUtils.join(", ", genres));
        if (entry.durationMinutes > 0) {
            parts.add(entry.durationMinutes + " min");
        } else if (entry.durationSeconds > 0.0) {
            long seconds = Math.round(entry.durationSeconds);
            parts.add(String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L));
        }
        if (entry.score > 0.0) parts.add(String.format(Locale.ROOT, "★ %.1f", entry.score));
        if ("series".equals(entry.type) && entry.secondaryCount > 0) parts.add(entry.secondaryCount + (entry.secondaryCount == 1 ? " stagione" : " stagioni"));
        if (("series".equals(entry.type) || "season".equals(entry.type)) && entry.childCount > 0) parts.add(entry.childCount + " episodi");
        if (!TextUtils.isEmpty(entry.subtitle) && !entry.subtitle.equals(entry.title)) parts.add(entry.subtitle);
        return TextUtils.join(" · ", parts);
    }

    static String typeLabel(String type) {
        switch (type) {
            case "movie":
                return "Film";
            case "series":
                return "Serie TV";
            case "season":
                return "Stagione";
            case "episode":
                return "Episodio";
            case "album":
                return "Album";
            case "track":
                return "Brano";
            case "artist":
                return "Artista";
            case "playlist":
                return "Playlist";
            default:
                return type;
        }
    }

    /**
     * UiTaskRunnable 11: what a container holds (its seasons, episodes, tracks...) listed on its
     * details page. A container opens its own details; the others open (play), and their buttons
     * play from the start, resume, show the details or the menu, each read again by id.
     */
    static void onEntryListLoaded(MainActivity mainActivity, MediaEntry mediaEntry, ArrayList arrayList) {
        if (mainActivity.currentSurface != SURFACE_DETAILS || mainActivity.detailsEntry == null || mainActivity.detailsEntry.rowId != mediaEntry.rowId) return;
        LinearLayout content = mainActivity.detailsContent;
        addText(mainActivity, content, arrayList.isEmpty() ? "Nessun contenuto." : "Contenuto · " + arrayList.size(), 18, Color.WHITE);
        for (Object item : arrayList) {
            MediaEntry child = (MediaEntry) item;
            LinearLayout row = ViewUtils.createLinearLayout(mainActivity, LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(row);
            TextView title = addText(mainActivity, row, (child.episode > 0 ? child.episodeLabel() + " · " : "") + child.displayTitle()
                    + (child.watched ? "  ✓" : child.progressPercent() > 0 ? "  " + child.progressPercent() + "%" : "") + (child.favorite ? "  ★" : ""), 16, Color.WHITE);
            title.setTag(child);
            title.setFocusable(true);
            title.setClickable(true);
            title.setPadding(mainActivity.dp(8), mainActivity.dp(8), mainActivity.dp(8), mainActivity.dp(8));
            title.setOnFocusChangeListener(new FocusChangeHandler2(mainActivity, 0));
            boolean byId = isPlayable(child) && child.rowId > 0L;
            title.setOnClickListener(byId ? new ClickDispatcher(mainActivity, child.rowId, 1) : new MainClickListener(mainActivity, child, 2));
            addButton(mainActivity, row, "▶", new MainClickListener(mainActivity, child, 1));
            if (!byId) continue;
            if (child.progressPercent() > 0 && !child.watched) addButton(mainActivity, row, "Riprendi", new ClickDispatcher(mainActivity, child.rowId, 3));
            addButton(mainActivity, row, "i", new ClickDispatcher(mainActivity, child.rowId, 0));
            addButton(mainActivity, row, "⋯", new ClickDispatcher(mainActivity, child.rowId, 2));
        }
    }

    /** MainClickListener 10: the entry's files, in a dialog once read. */
    static void showMediaEntryInfo(MainActivity activity, MediaEntry entry, View view) {
        AlertDialog progress = new AlertDialog.Builder(activity).setTitle(entry.displayTitle()).setMessage("Leggo le informazioni del file...").show();
        long sequence = ++activity.infoSequence;
        new Thread(() -> {
            Object full = new ResultCallable(activity, entry, 0).call();
            activity.main.post(new UiUpdateRunnable(activity, sequence, entry.displayTitle(), progress, full instanceof MediaEntry ? (MediaEntry) full : entry));
        }, "lorvalor-info").start();
    }

    /** UiUpdateRunnable 1: the files of entry read: the loading dialog gives way to them (the last request only). */
    static void onEntryDialogResult(MainActivity status, long sequence, String label, AlertDialog progress, MediaEntry entry) {
        if (progress.isShowing()) progress.dismiss();
        if (sequence != status.infoSequence) return;
        StringBuilder text = new StringBuilder(typeLabel(entry.type)).append(" · id ").append(entry.rowId);
        if (!TextUtils.isEmpty(entry.libraryName)) text.append("\nLibreria: ").append(entry.libraryName);
        if (!TextUtils.isEmpty(entry.itemPath)) text.append("\nPercorso: ").append(entry.itemPath);
        int index = 0;
        for (Object item : entry.parts) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 part = (ChatTarget2) item;
            text.append("\n\nFile ").append(++index).append(": ").append(part.fileName)
                    .append("\n").append(part.mimeType).append(" · ").append(String.format(Locale.ROOT, "%.1f MB", part.sizeBytes / 1048576.0))
                    .append("\nCanale ").append(part.chatRef).append(" · messaggio ").append(part.numericRef);
        }
        if (index == 0) text.append("\n\nNessun file registrato per questo titolo.");
        new AlertDialog.Builder(status).setTitle(label).setMessage(text.toString()).setPositiveButton("OK", null).show();
    }

    /** ResultCallable 0: the entry read again with its files and state (null when the catalogue has no such entry of its kind). */
    static Object fetchMediaEntryPrimary(MainActivity activity, MediaEntry source) {
        MediaEntry fresh = readEntry(activity, source.rowId);
        return fresh != null && fresh.type.equals(source.type) ? fresh : null;
    }

    /** ResultCallable 1: another copy of the same title that has files (null when there is none). */
    static Object fetchMediaEntrySecondary(MainActivity activity, MediaEntry source) {
        for (Object version : new ListSupplier(activity, source, 7).run()) {
            MediaEntry full = readEntry(activity, ((MediaEntry) version).rowId);
            if (full != null && full.rowId != source.rowId && !full.parts.isEmpty()) return full;
        }
        return null;
    }

    /** The entry read again, or entry itself when the catalogue has no such entry of its kind (built seasons carry an episode's id). */
    static MediaEntry reread(MainActivity activity, MediaEntry entry) {
        Object fresh = fetchMediaEntryPrimary(activity, entry);
        return fresh == null ? entry : (MediaEntry) fresh;
    }

    static MediaEntry readEntry(MainActivity activity, long itemId) {
        try {
            return itemId > 0L ? activity.repository.getItem(itemId) : null;
        } catch (RuntimeException e) {
            Log.w("LorvalorTV", "entry " + itemId + " read failed", e);
            return null;
        }
    }

    // Entry actions.

    /** ActionClickListener 0: the play button of the entry in its tag: plays from the start; the button waits for the player. */
    static void onPlayClicked(MainActivity activity, Button button, View view) {
        button.setEnabled(false);
        activity.main.postDelayed(() -> button.setEnabled(true), 2000L);
        playMediaEntry(activity, (MediaEntry) button.getTag(), view);
    }

    /** ActionClickListener 1: the entry in the button's tag out of the viewing history (asked first). */
    static void onDeleteClicked(MainActivity activity, Button button, View view) {
        deleteMediaEntry(activity, (MediaEntry) button.getTag(), view);
    }

    /** ActionClickListener 2: the entry in the button's tag shared; the button waits for the share sheet. */
    static void onShareClicked(MainActivity activity, Button button, View view) {
        button.setEnabled(false);
        activity.main.postDelayed(() -> button.setEnabled(true), 2000L);
        shareMediaEntry(activity, (MediaEntry) button.getTag(), view);
    }

    /** ActionClickListener other kinds: the menu of the entry in the button's tag. */
    static void onMenuClicked(MainActivity activity, Button button, View view) {
        showMediaEntryMenu(activity, (MediaEntry) button.getTag(), view);
    }

    /** MainClickListener 1: the entry played from the start (a container: its first entry not watched). */
    static void playMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        startPlayback(activity, entry, true);
    }

    /** MainActivityCallbackDispatcher default, a grid's item action: the entry at i played from the start. */
    static void playMediaEntry(MainActivity activity, MediaEntry mediaEntry, int i) {
        activity.libraryPosition = Math.max(0, i);
        startPlayback(activity, mediaEntry, true);
    }

    /** MainClickListener 3: the entry played from where it was left. */
    static void resumeMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        startPlayback(activity, entry, false);
    }

    /**
     * Plays entry, from the start or from where it was left: a container plays its first entry
     * not watched yet, a title with several copies asks which one, and a copy without files
     * falls back to another copy (ResultCallable 1).
     */
    static void startPlayback(MainActivity activity, MediaEntry entry, boolean fromStart) {
        if (entry == null) return;
        new Thread(() -> {
            if (!isPlayable(entry)) {
                MediaEntry next = nextToPlay(activity, entry);
                if (next == null) {
                    activity.main.post(() -> Toast.makeText(activity, "Niente da riprodurre in " + entry.displayTitle() + ".", Toast.LENGTH_LONG).show());
                } else {
                    activity.main.post(new MainActivityTask3(activity, next, fromStart, 1));
                }
                return;
            }
            List versions = entry.versionCount > 1 ? new ListSupplier(activity, entry, 7).run() : new ArrayList();
            if (versions.size() > 1) {
                activity.main.post(() -> chooseVersion(activity, entry, versions, fromStart));
                return;
            }
            Object full = new ResultCallable(activity, entry, 0).call();
            if (!(full instanceof MediaEntry) || ((MediaEntry) full).parts.isEmpty()) {
                Object other = new ResultCallable(activity, entry, 1).call();
                if (other != null) full = other;
            }
            activity.main.post(new MainActivityTask3(activity, full instanceof MediaEntry ? (MediaEntry) full : entry, fromStart, 0));
        }, "lorvalor-play").start();
    }

    /** The entry of a container to play: the first not watched yet, else the first. */
    static MediaEntry nextToPlay(MainActivity activity, MediaEntry container) {
        MediaEntry first = null;
        for (Object item : playableChildren(activity, container)) {
            MediaEntry child = (MediaEntry) item;
            if (!child.watched) return child;
            if (first == null) first = child;
        }
        return first;
    }

    static List playableChildren(MainActivity activity, MediaEntry entry) {
        switch (entry.type) {
            case "series":
                return new ItemListDispatch(activity, entry, 2).run();
            case "season":
                return new ItemListDispatch(activity, entry, 1).run();
            case "album":
                return new ItemListDispatch(activity, entry, 3).run();
            case "playlist":
                return new ItemListDispatch(activity, entry, 5).run();
            default:
                return new ArrayList();
        }
    }

    /** The copies of a title (file and size each), to pick the one to play. */
    static void chooseVersion(MainActivity activity, MediaEntry entry, List versions, boolean fromStart) {
        activity.playFromStart = fromStart;
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            MediaEntry version = (MediaEntry) versions.get(i);
            names[i] = version.fileName + String.format(Locale.ROOT, " · %.0f MB", version.sizeBytes / 1048576.0);
        }
        int[] selection = {0};
        new AlertDialog.Builder(activity).setTitle("Quale copia di " + entry.displayTitle() + "?")
                .setSingleChoiceItems(names, 0, new DialogClickHandler(activity, selection, versions, entry, 3))
                .setPositiveButton("Riproduci", new DialogClickHandler(activity, selection, versions, entry, 3))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /** DialogClickHandler 3, the copies of mediaEntry: a choice moves the selection, the button plays the selected copy. */
    static void onMediaEntryChoiceDialogClick(MainActivity activity, int[] selection, List list, MediaEntry mediaEntry, DialogInterface dialogInterface, int which) {
        if (which >= 0) {
            selection[0] = which;
            return;
        }
        MediaEntry chosen = (MediaEntry) list.get(selection[0]);
        new DialogActionRunnable(activity, dialogInterface instanceof AlertDialog ? (AlertDialog) dialogInterface : null, chosen, chosen.fileName, 0).run();
    }

    /** DialogActionRunnable 0: the copy picked in the dialog plays (message: its file). */
    static void applyDialogEntryChoice(AlertDialog dialog, String message, MainActivity activity, MediaEntry handler) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Toast.makeText(activity, "Copia: " + message, Toast.LENGTH_SHORT).show();
        startPlayback(activity, handler, activity.playFromStart);
    }

    /** MainActivityTask3 0: the entry to play read with its files: without any it says so, else it starts. */
    static void onEntryLoaded(MainActivity activity, MediaEntry item, boolean flag) {
        if (item.parts.isEmpty()) {
            Toast.makeText(activity, "Nessun file disponibile per " + item.displayTitle() + ".", Toast.LENGTH_LONG).show();
            return;
        }
        new MainActivityTask3(activity, item, flag, 5).run();
    }

    /** MainActivityTask3 1: a container gave the entry to play. */
    static void onEntryResolved(MainActivity activity, MediaEntry item, boolean flag) {
        startPlayback(activity, item, flag);
    }

    /** MainActivityTask3 5: the player starts on the entry, from the start (flag) or from its saved position. */
    static void onEntryPrepared(MainActivity activity, MediaEntry item, boolean flag) {
        new StreamLaunchTask(activity, flag ? 0L : -1L, item, 0, item, 0).run();
    }

    /** MainActivityTask3 2: the entry read again shows wherever it is; flag says so. */
    static void onEntryRefreshed(MainActivity activity, MediaEntry item, boolean flag) {
        if (flag) Toast.makeText(activity, "Aggiornato: " + item.displayTitle(), Toast.LENGTH_SHORT).show();
        new ActionRunner(activity, item, item, 3).run();
    }

    /** MainActivityTask3 3: the favourite saved (flag: now a favourite). */
    static void onEntryUpdated(MainActivity activity, MediaEntry item, boolean flag) {
        Toast.makeText(activity, flag ? "Aggiunto ai preferiti" : "Tolto dai preferiti", Toast.LENGTH_SHORT).show();
        new ActionRunner(activity, item, item, 3).run();
    }

    /** MainActivityTask3 4: the entry out of the viewing history (flag: it was in it). */
    static void onEntryOpened(MainActivity activity, MediaEntry item, boolean flag) {
        Toast.makeText(activity, flag ? "Tolto dalla cronologia" : "Non era nella cronologia", Toast.LENGTH_SHORT).show();
        for (LinearLayout row : continueRows(activity)) new ActivityActionTask(activity, item, row, 0).run();
        new ActionRunner(activity, item, item, 3).run();
    }

    /** MainActivityTask3 6: the watched state saved (flag: now watched). */
    static void onEntryChecked(MainActivity activity, MediaEntry item, boolean flag) {
        Toast.makeText(activity, flag ? "Segnato come visto" : "Segnato come non visto", Toast.LENGTH_SHORT).show();
        new ActionRunner(activity, item, item, 3).run();
    }

    /** MainActivityTask3 default: an entry read by its id: flag plays it from where it was left, else its details show. */
    static void onEntryReady(MainActivity activity, MediaEntry item, boolean flag) {
        if (flag) {
            startPlayback(activity, item, false);
        } else {
            showMediaEntryDetails(activity, item, null);
        }
    }

    /** The home's "Continua a guardare" rows. */
    static ArrayList<LinearLayout> continueRows(MainActivity activity) {
        ArrayList<LinearLayout> rows = new ArrayList<>();
        for (int i = 0; i < activity.cardRows.size() && i < activity.rowSections.size(); i++) {
            HomeSection section = activity.rowSections.get(i);
            if (section != null && "continua_a_guardare".equals(section.id)) rows.add(activity.cardRows.get(i));
        }
        return rows;
    }

    /** ActionRunner 0: the library or search grid shows secondItem in place of firstItem. */
    static void applyEntryPair(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem) {
        if (activity.libraryAdapter == null) return;
        ArrayList<MediaEntry> items = activity.libraryAdapter.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).rowId != firstItem.rowId || !items.get(i).type.equals(firstItem.type)) continue;
            secondItem.versionCount = items.get(i).versionCount;
            items.set(i, secondItem);
            activity.libraryAdapter.notifyDataSetChanged();
        }
    }

    /** ActionRunner 1: the details page, when it shows firstItem, is drawn again for secondItem. */
    static void showEntryPair(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem) {
        if (activity.currentSurface == SURFACE_DETAILS && activity.detailsEntry != null && activity.detailsEntry.rowId == firstItem.rowId
                && activity.detailsEntry.type.equals(firstItem.type)) {
            bindEntryDetails(activity, secondItem, activity.detailsSubtitle, activity.surfaceGeneration, activity.detailsContent);
        }
    }

    /**
     * ActionRunner 2: the home's cards and lists show secondItem; "Continua a guardare" takes it
     * first while it is in progress and lets it go once watched.
     */
    static void refreshEntryPair(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem) {
        applyEntryEverywhere(activity, secondItem);
        for (LinearLayout row : continueRows(activity)) {
            if (secondItem.watched) {
                new ActivityActionTask(activity, secondItem, row, 0).run();
            } else if (secondItem.positionMs > 5000L) {
                new ActivityActionTask(activity, secondItem, row, 4).run();
                new ActivityActionTask(activity, secondItem, row, 1).run();
            }
        }
    }

    /** ActionRunner other modes: all of the above. */
    static void completeEntryPair(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem) {
        applyEntryPair(activity, firstItem, secondItem);
        showEntryPair(activity, firstItem, secondItem);
        refreshEntryPair(activity, firstItem, secondItem);
    }

    /** MainClickListener 5: the entry in or out of the favourites. */
    static void toggleMediaEntryFavorite(MainActivity activity, MediaEntry entry, View view) {
        setFavoriteState(activity, entry, !entry.favorite);
    }

    /** The favourite saved in the user state; the entry read again shows everywhere (MainActivityTask3 3). */
    static void setFavoriteState(MainActivity activity, MediaEntry entry, boolean favorite) {
        if (entry.rowId <= 0L) {
            Toast.makeText(activity, "Questo contenuto non può andare nei preferiti.", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                activity.repository.setFavorite(entry.rowId, favorite);
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", "favorite of " + entry.logLabel() + " failed", e);
                activity.main.post(() -> Toast.makeText(activity, "Preferito non salvato.", Toast.LENGTH_SHORT).show());
                return;
            }
            activity.main.post(new MainActivityTask3(activity, reread(activity, entry), favorite, 3));
        }, "lorvalor-favorite").start();
    }

    /** MainClickListener 6: the entry watched, or no longer (a container: all its episodes, asked first). */
    static void markMediaEntryWatched(MainActivity activity, MediaEntry entry, View view) {
        setWatchedState(activity, entry, !entry.watched);
    }

    /**
     * The watched state saved in the user state, then shown (TraktSyncTask default kind); a
     * container asks first and then marks all its episodes as the opposite of its own state.
     */
    static void setWatchedState(MainActivity activity, MediaEntry entry, boolean watched) {
        if (!isPlayable(entry)) {
            new AlertDialog.Builder(activity).setTitle(entry.displayTitle())
                    .setMessage((entry.watched ? "Segnare come non visti" : "Segnare come visti") + " tutti gli episodi?")
                    .setPositiveButton("Sì", new MainDialogClickListener(activity, entry, activity.detailsEntry, 1))
                    .setNegativeButton("No", null)
                    .show();
            return;
        }
        new Thread(() -> {
            try {
                activity.repository.markWatched(entry.rowId, watched);
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", "watched of " + entry.logLabel() + " failed", e);
                activity.main.post(() -> Toast.makeText(activity, "Stato non salvato.", Toast.LENGTH_SHORT).show());
                return;
            }
            activity.main.post(new TraktSyncTask(activity, entry.rowId, watched, 2));
        }, "lorvalor-watched").start();
    }

    /** TraktSyncTask default kind: the watched state of the item just saved (enabled: watched) shows everywhere. */
    static void applyWatchedState(MainActivity mainActivity, long itemId, boolean enabled) {
        new Thread(() -> {
            MediaEntry updated = readEntry(mainActivity, itemId);
            if (updated != null) mainActivity.main.post(new MainActivityTask3(mainActivity, updated, enabled, 6));
        }, "lorvalor-watched-state").start();
    }

    /** MainDialogClickListener 1: every episode of the container first marked as the opposite of its state; second, the shown page, follows. */
    static void onEntryDialogClick1(MainActivity activity, MediaEntry first, MediaEntry second, DialogInterface dialog, int which) {
        boolean watched = !first.watched;
        new Thread(() -> {
            List episodes = playableChildren(activity, first);
            try {
                for (Object episode : episodes) activity.repository.markWatched(((MediaEntry) episode).rowId, watched);
                if (first.rowId > 0L) activity.repository.markWatched(first.rowId, watched);
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", "watched of " + first.logLabel() + " failed", e);
            }
            activity.main.post(new DialogActionRunnable(activity, dialog instanceof AlertDialog ? (AlertDialog) dialog : null, reread(activity, first),
                    episodes.size() + (watched ? " episodi segnati come visti" : " episodi segnati come non visti"), 2));
            if (second != null && second.rowId != first.rowId) activity.main.post(new ActionRunner(activity, second, second, 1));
        }, "lorvalor-watched-all").start();
    }

    /** DialogActionRunnable other kinds: an action asked in a dialog is done: the message, and the entry shown again. */
    static void finishDialogEntryAction(AlertDialog dialog, String message, MainActivity activity, MediaEntry handler) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        new ActionRunner(activity, handler, handler, 3).run();
    }

    /** MainClickListener 7: the entry out of the viewing history, once confirmed. */
    static void deleteMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        new DialogActionRunnable(null, "Togliere \"" + entry.displayTitle() + "\" dalla cronologia? Avanzamento e stato di visione si azzerano.", activity, entry).run();
    }

    /** DialogActionRunnable 1: the question of message (dialog, the one it came from, closes). */
    static void confirmDialogEntryAction(AlertDialog dialog, String message, MainActivity activity, MediaEntry handler) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        new AlertDialog.Builder(activity).setTitle(handler.displayTitle()).setMessage(message)
                .setPositiveButton("Togli", new MainDialogClickListener(activity, handler, activity.detailsEntry, 0))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * MainDialogClickListener 0, the history removal confirmed: the progress and the watched state
     * of first go from the user state; second, the shown page, follows.
     */
    static void onEntryDialogClick0(MainActivity activity, MediaEntry first, MediaEntry second, DialogInterface dialog, int which) {
        new Thread(() -> {
            int removed = 0;
            SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
            try {
                for (String table : new String[]{"media_playback_progress", "media_watch_state"}) {
                    SQLiteStatement delete = db.compileStatement("DELETE FROM " + table + " WHERE item_id=? AND COALESCE(profile,'default')='default'");
                    delete.bindLong(1, first.rowId);
                    removed += delete.executeUpdateDelete();
                }
            } finally {
                db.close();
            }
            markUserStateBackupDirty(activity, "history_removed");
            TvHomePublisher.scheduleRefresh(activity, "history_removed");
            activity.main.post(new MainActivityTask3(activity, reread(activity, first), removed > 0, 4));
            if (second != null && second.rowId != first.rowId) activity.main.post(new ActionRunner(activity, second, second, 1));
        }, "lorvalor-history").start();
    }

    /** MainActivityTaskDispatcher 3: the viewing history (every saved position) emptied. */
    static void clearHistory(MainActivity activity) {
        new Thread(() -> {
            SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
            try {
                db.execSQL("DELETE FROM media_playback_progress WHERE COALESCE(profile,'default')='default'");
            } finally {
                db.close();
            }
            markUserStateBackupDirty(activity, "history_cleared");
            TvHomePublisher.scheduleRefresh(activity, "history_cleared");
            MediaEntry shown = activity.detailsEntry;
            MediaEntry fresh = shown == null ? null : reread(activity, shown);
            activity.main.post(() -> {
                Toast.makeText(activity, "Cronologia cancellata", Toast.LENGTH_SHORT).show();
                if (activity.currentSurface == SURFACE_LIBRARY) {
                    refreshLibraryView(activity);
                } else if (activity.currentSurface == SURFACE_DETAILS && fresh != null) {
                    completeEntryPair(activity, shown, fresh);
                } else {
                    refreshMainList(activity);
                }
            });
        }, "lorvalor-history-clear").start();
    }

    /** MainActivityCallRunnable (position first), on a background thread: the entry goes into the viewing history at position; path names who recorded it. */
    static void runEntryTask(MainActivity activity, long position, MediaEntry item, String path) {
        long duration = item.durationMs > 0L ? item.durationMs : item.durationMinutes > 0 ? item.durationMinutes * 60000L : Math.round(item.durationSeconds * 1000.0);
        activity.repository.savePlaybackProgress(item.rowId, position, duration, false);
        activity.main.post(new MainActivityCallRunnable(activity, reread(activity, item), position, path));
    }

    /** MainActivityCallRunnable (entry first): the position recorded shows in the rows of the entry. */
    static void completeEntryTask(MainActivity activity, long position, MediaEntry item, String path) {
        Log.i("LorvalorTV", "history " + path + ": " + item.logLabel() + " at " + position + " ms");
        new MainActivityTask3(activity, item, false, 2).run();
    }

    /** MainClickListener 9: the entry shared as text: its title, plot and the links to its files' messages. */
    static void shareMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        new Thread(() -> {
            Object full = new ResultCallable(activity, entry, 0).call();
            MediaEntry shown = full instanceof MediaEntry ? (MediaEntry) full : entry;
            StringBuilder text = new StringBuilder(shown.displayTitle());
            if (!TextUtils.isEmpty(shown.overview)) text.append("\n").append(shown.overview);
            for (Object item : shown.parts) {
                String link = item instanceof ChatTarget2 ? messageLink((ChatTarget2) item) : "";
                if (!link.isEmpty()) text.append("\n").append(link);
            }
            activity.main.post(() -> {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, shown.displayTitle())
                        .putExtra(Intent.EXTRA_TEXT, text.toString());
                try {
                    activity.startActivity(Intent.createChooser(send, "Condividi " + shown.displayTitle()));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "Nessuna app per condividere.", Toast.LENGTH_LONG).show();
                }
            });
        }, "lorvalor-share").start();
    }

    /** The t.me link of a file's message in a private channel (/c/channel/message), "" for anything else. */
    static String messageLink(ChatTarget2 part) {
        String chat = part.chatRef.trim();
        if (!chat.startsWith("-100")) return "";
        try {
            long message = Long.parseLong(part.numericRef.trim());
            return "https://t.me/c/" + chat.substring(4) + "/" + (message >= 1048576L ? message >> 20 : message);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** MainClickListener 11: the entry's trailer, opened by the app that shows it. */
    static void showMediaEntryTrailer(MainActivity activity, MediaEntry entry, View view) {
        loadTheme(activity, entry, 1);
    }

    /** The entry's trailer (mode 1) or theme (mode 0) read in the background, then ActivityTask 0. */
    static void loadTheme(MainActivity activity, MediaEntry entry, int mode) {
        long request = System.nanoTime();
        activity.themeRequest = request;
        new Thread(() -> {
            ThemeInfo theme;
            try {
                theme = activity.repository.getItemDetailPayload(entry.rowId);
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", "theme of " + entry.logLabel() + " failed", e);
                theme = new ThemeInfo();
            }
            activity.main.post(new ActivityTask(activity, request, entry, theme, mode));
        }, "lorvalor-theme").start();
    }

    /** ActivityTask 0: the trailer (mode 1) or the theme of the entry opened; only the last request counts. */
    static void applyThemeToEntry(MainActivity target, long nanos, MediaEntry entry, ThemeInfo theme, int mode) {
        if (nanos != target.themeRequest) return;
        String link = mode == 1 ? youtubeLink(theme.trailerYoutube) : !TextUtils.isEmpty(theme.themeAudio) ? theme.themeAudio : youtubeLink(theme.themeYoutube);
        if (link.isEmpty()) {
            Toast.makeText(target, (mode == 1 ? "Nessun trailer per " : "Nessuna sigla per ") + entry.displayTitle() + ".", Toast.LENGTH_LONG).show();
            return;
        }
        openUri(target, Uri.parse(link));
    }

    static String youtubeLink(String key) {
        if (TextUtils.isEmpty(key)) return "";
        return key.startsWith("http") ? key : "https://www.youtube.com/watch?v=" + key;
    }

    /** MainClickListener 8: a playlist renamed or saved as a copy (catalogue titles keep their names). */
    static void renameMediaEntry(MainActivity activity, MediaEntry entry, View view) {
        if (!"playlist".equals(entry.type)) {
            Toast.makeText(activity, "Solo le playlist si possono rinominare.", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout layout = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(entry.title);
        input.setSelection(input.length());
        layout.addView(input);
        LinearLayout buttons = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        layout.addView(buttons);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Rinomina la playlist").setView(layout).setNegativeButton("Annulla", null).create();
        addButton(activity, buttons, "Rinomina", new ActivityDialogClickListener(0, dialog, input, activity, entry));
        addButton(activity, buttons, "Salva una copia", new ActivityDialogClickListener(1, dialog, input, activity, entry));
        dialog.show();
    }

    /** ActivityDialogClickListener 0: the playlist takes the typed name. */
    static void onEntryDialogSubmit(MainActivity activity, EditText input, MediaEntry item, AlertDialog dialog, View view) {
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            input.setError("Scrivi un nome");
            return;
        }
        dialog.dismiss();
        new Thread(new ActivityLongTask(activity, item.rowId, name, 1), "lorvalor-rename").start();
    }

    /** ActivityDialogClickListener other types: a copy of the playlist under the typed name. */
    static void onEntryDialogConfirm(MainActivity activity, EditText input, MediaEntry item, AlertDialog dialog, View view) {
        String name = input.getText().toString().trim();
        if (name.isEmpty() || name.equals(item.title)) {
            input.setError("Scrivi un nome nuovo");
            return;
        }
        dialog.dismiss();
        new Thread(() -> {
            String result;
            try {
                long copy = activity.repository.createMusicPlaylist(name);
                for (MediaEntry track : activity.repository.getPlaylistTracks(item, 5000)) activity.repository.addPlaylistTrack(copy, track.rowId);
                result = "Copia salvata: " + name;
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", "playlist copy failed", e);
                result = "Copia non riuscita.";
            }
            String text = result;
            activity.main.post(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
        }, "lorvalor-playlist-copy").start();
    }

    /** ActivityLongTask 1, on a background thread: the playlist of the entry itemId renamed in the user state. */
    static void renameItem(MainActivity activity, long itemId, String text) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        try {
            MusicSchema.ensurePlaylistTables(db);
            db.execSQL("UPDATE music_playlists SET name=?, updated_at=? WHERE id=?", new Object[]{text, LibraryRepository.currentTimestamp(), -500000000000L - itemId});
        } catch (RuntimeException e) {
            Log.w("LorvalorTV", "playlist rename failed", e);
            activity.main.post(() -> Toast.makeText(activity, "Nome non salvato: esiste già?", Toast.LENGTH_LONG).show());
            return;
        } finally {
            db.close();
        }
        markUserStateBackupDirty(activity, "playlist_renamed");
        activity.main.post(new ActivityLongTask(activity, itemId, text, 0));
    }

    /** ActivityLongTask 0: the entry itemId shows its new name where it is on screen. */
    static void updateItemText(MainActivity activity, long itemId, String text) {
        MediaEntry shown = activity.detailsEntry != null && activity.detailsEntry.rowId == itemId ? activity.detailsEntry : null;
        if (shown == null && activity.libraryAdapter != null) {
            for (MediaEntry entry : activity.libraryAdapter.items) if (entry.rowId == itemId) shown = entry;
        }
        if (shown == null) {
            Toast.makeText(activity, "Rinominato: " + text, Toast.LENGTH_SHORT).show();
            return;
        }
        MediaEntry renamed = new MediaEntry(shown.rowId, shown.libraryId, shown.type, text, shown.subtitle, shown.releaseYear, shown.itemPath, shown.fileName,
                shown.mimeType, shown.channelId, shown.messageId, shown.fileId, shown.multipartToken, shown.sizeBytes, shown.overview, shown.genresJson, shown.peopleJson,
                shown.studiosJson, shown.score, shown.durationMinutes, shown.durationSeconds, shown.season, shown.episode, shown.poster, shown.backdrop,
                shown.logoUrl, shown.libraryName, shown.extra, shown.watched, shown.favorite, shown.positionMs, shown.durationMs);
        renamed.childCount = shown.childCount;
        renamed.secondaryCount = shown.secondaryCount;
        new MainActivityTask3(activity, renamed, true, 2).run();
    }

    // The entry's menu and its actions.

    /** MainClickListener default: the entry's menu (the shown container offers its details too). */
    static void showMediaEntryMenu(MainActivity activity, MediaEntry entry, View view) {
        MediaEntry container = activity.browseStack.isEmpty() ? null : activity.browseStack.get(activity.browseStack.size() - 1);
        new ActivityDialogTask(activity, -1L, entry, container).run();
    }

    /** MainActivityCallbackDispatcher 2, a grid's item action: the menu of the entry at i. */
    static void showMediaEntryMenu(MainActivity activity, MediaEntry mediaEntry, int i) {
        new ActivityDialogTask(activity, i, mediaEntry, null).run();
    }

    /** ActivityDialogTask 1: the menu of mediaEntry (at grid position id, -1 elsewhere) in the container mediaEntry2. */
    static void showMediaActions(MainActivity mainActivity, long id, MediaEntry mediaEntry, MediaEntry mediaEntry2) {
        if (id >= 0L) mainActivity.libraryPosition = (int) id;
        ArrayList<ActionItem> actions = entryActions(mediaEntry, mediaEntry2);
        String[] labels = new String[actions.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = actions.get(i).label;
        new AlertDialog.Builder(mainActivity).setTitle(mediaEntry.displayTitle())
                .setItems(labels, new DialogClickListener(mainActivity, mediaEntry, actions, 0))
                .show();
    }

    /** What can be done with an entry, as EntryActionRunnable modes. */
    static ArrayList<ActionItem> entryActions(MediaEntry entry, MediaEntry container) {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(isPlayable(entry) ? "Riproduci dall'inizio" : "Riproduci", 1, null));
        if (entry.progressPercent() > 0 && !entry.watched) actions.add(new ActionItem("Riprendi", 2, null));
        actions.add(new ActionItem("Dettagli", 0, null));
        actions.add(new ActionItem(entry.favorite ? "Togli dai preferiti" : "Aggiungi ai preferiti", entry.favorite ? 21 : 20, null));
        actions.add(new ActionItem(entry.watched ? "Segna come non visto" : "Segna come visto", entry.watched ? 23 : 22, null));
        if (entry.positionMs > 0L || entry.watched) actions.add(new ActionItem("Togli dalla cronologia", 6, null));
        if ("episode".equals(entry.type)) {
            actions.add(new ActionItem("Episodio successivo", 13, null));
            actions.add(new ActionItem("Episodio precedente", 14, null));
            actions.add(new ActionItem("Apri la stagione", 15, null));
        }
        if ("season".equals(entry.type)) actions.add(new ActionItem("Apri la serie", 16, null));
        if ("track".equals(entry.type)) actions.add(new ActionItem("Apri l'album", 26, null));
        if ("album".equals(entry.type)) actions.add(new ActionItem("Apri l'artista", 27, null));
        if (entry.libraryId > 0L) actions.add(new ActionItem("Apri la libreria", 17, null));
        if (!firstGenre(entry).isEmpty()) actions.add(new ActionItem("Altri titoli " + firstGenre(entry), 18, null));
        if (isPlayable(entry)) actions.add(new ActionItem("Info file", 9, null));
        actions.add(new ActionItem("Trailer", 10, null));
        if ("movie".equals(entry.type) || "series".equals(entry.type)) actions.add(new ActionItem("Sigla", 28, null));
        actions.add(new ActionItem("Cerca titoli simili", 11, null));
        actions.add(new ActionItem("Condividi", 8, null));
        if ("playlist".equals(entry.type)) actions.add(new ActionItem("Rinomina", 7, null));
        if (container != null && container.rowId != entry.rowId) actions.add(new ActionItem("Dettagli di " + container.displayTitle(), 0, container));
        return actions;
    }

    /** DialogClickListener 0, the menu: the chosen action runs on its entry. */
    static void onEntryListChoice(MainActivity activity, MediaEntry mediaEntry, List list, DialogInterface dialog, int which) {
        ActionItem item = (ActionItem) list.get(which);
        dialog.dismiss();
        new EntryActionRunnable(activity, item.target == null ? mediaEntry : item.target, item.mode).run();
    }

    /** UiTaskRunnable 15: the outcome of a menu action that ran in the background. */
    static void onActionItemResult(MainActivity mainActivity, ActionItem actionItem, String string) {
        Toast.makeText(mainActivity, actionItem.label + ": " + string, Toast.LENGTH_LONG).show();
    }

    /**
     * The entry next to entry that mode asks for (13 next episode, 14 previous episode, 15 its
     * season, 16 its series, 26 the album of a track, 27 the artist of an album): episodes play,
     * the others open; a miss is told under label.
     */
    static void findAndRun(MainActivity activity, MediaEntry entry, int mode, String label) {
        new Thread(() -> {
            MediaEntry found = null;
            try {
                LibraryRepository repository = activity.repository;
                if (mode == 13) {
                    found = firstOf(new ItemListDispatch(activity, entry, 18).run());
                } else if (mode == 14) {
                    found = firstOf(new ItemListDispatch(activity, entry, 19).run());
                } else if (mode == 15) {
                    found = firstOf(new ItemListDispatch(activity, entry, 20).run());
                } else if (mode == 16) {
                    found = firstOf(new ItemListDispatch(activity, "season".equals(entry.type) ? entry : firstOf(new ItemListDispatch(activity, entry, 20).run()), 21).run());
                } else if (mode == 26) {
                    found = repository.getAlbumForTrack(entry.rowId);
                } else {
                    found = repository.findArtistByName(entry.libraryId, entry.subtitle);
                }
            } catch (RuntimeException e) {
                Log.w("LorvalorTV", label + " of " + entry.logLabel() + " failed", e);
            }
            if (found == null) {
                activity.main.post(new UiTaskRunnable(activity, new ActionItem(label, mode, entry), "non trovato per " + entry.displayTitle(), 15));
            } else if (mode <= 14) {
                activity.main.post(new MainActivityTask3(activity, found, false, 1));
            } else {
                activity.main.post(new EntryActionRunnable(activity, found, 3));
            }
        }, "lorvalor-find").start();
    }

    /** ClickDispatcher: the entry of that id read again, then mode's EntryActionRunnable (-1: MainActivityTask3 default). */
    static void runForEntryId(MainActivity activity, long itemId, int mode) {
        new Thread(() -> {
            MediaEntry entry = readEntry(activity, itemId);
            if (entry == null) {
                activity.main.post(() -> Toast.makeText(activity, "Contenuto non trovato nel catalogo.", Toast.LENGTH_LONG).show());
            } else if (mode < 0) {
                activity.main.post(new MainActivityTask3(activity, entry, true));
            } else {
                activity.main.post(new EntryActionRunnable(activity, entry, mode));
            }
        }, "lorvalor-entry-by-id").start();
    }

    /** ClickDispatcher 0: the details of the entry with that id. */
    static void onEntryClick(MainActivity activity, long timestamp, View view) {
        runForEntryId(activity, timestamp, 0);
    }

    /** ClickDispatcher 1: the entry with that id opened (a playable one plays). */
    static void onEntryOpenClick(MainActivity activity, long timestamp, View view) {
        runForEntryId(activity, timestamp, 3);
    }

    /** ClickDispatcher 2: the menu of the entry with that id. */
    static void onEntryActionClick(MainActivity activity, long timestamp, View view) {
        runForEntryId(activity, timestamp, 12);
    }

    /** ClickDispatcher other modes: the entry with that id played from where it was left. */
    static void onEntryDefaultClick(MainActivity activity, long timestamp, View view) {
        runForEntryId(activity, timestamp, -1);
    }

    /** EntryActionRunnable 0..28: the actions on one entry (numbered as in entryActions). */
    static void runEntryAction0(MainActivity activity, MediaEntry entry) {
        showMediaEntryDetails(activity, entry, null);
    }

    static void runEntryAction1(MainActivity activity, MediaEntry entry) {
        playMediaEntry(activity, entry, (View) null);
    }

    static void runEntryAction2(MainActivity activity, MediaEntry entry) {
        resumeMediaEntry(activity, entry, null);
    }

    static void runEntryAction3(MainActivity activity, MediaEntry entry) {
        openMediaEntry(activity, entry, (View) null);
    }

    static void runEntryAction4(MainActivity activity, MediaEntry entry) {
        toggleMediaEntryFavorite(activity, entry, null);
    }

    static void runEntryAction5(MainActivity activity, MediaEntry entry) {
        markMediaEntryWatched(activity, entry, null);
    }

    static void runEntryAction6(MainActivity activity, MediaEntry entry) {
        deleteMediaEntry(activity, entry, null);
    }

    static void runEntryAction7(MainActivity activity, MediaEntry entry) {
        renameMediaEntry(activity, entry, null);
    }

    static void runEntryAction8(MainActivity activity, MediaEntry entry) {
        shareMediaEntry(activity, entry, null);
    }

    static void runEntryAction9(MainActivity activity, MediaEntry entry) {
        showMediaEntryInfo(activity, entry, null);
    }

    static void runEntryAction10(MainActivity activity, MediaEntry entry) {
        showMediaEntryTrailer(activity, entry, null);
    }

    static void runEntryAction11(MainActivity activity, MediaEntry entry) {
        searchMediaEntry(activity, entry, null);
    }

    static void runEntryAction12(MainActivity activity, MediaEntry entry) {
        showMediaEntryMenu(activity, entry, (View) null);
    }

    static void runEntryAction13(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 13, "Episodio successivo");
    }

    static void runEntryAction14(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 14, "Episodio precedente");
    }

    static void runEntryAction15(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 15, "Stagione");
    }

    static void runEntryAction16(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 16, "Serie");
    }

    /** The library of the entry in the library grid (back at its place when it is the one shown last). */
    static void runEntryAction17(MainActivity activity, MediaEntry entry) {
        activity.restoringLibraryPosition = activity.currentLibraryId == entry.libraryId;
        activity.loadMedia(entry.libraryId, true);
    }

    /** The library of the entry, its first genre only. */
    static void runEntryAction18(MainActivity activity, MediaEntry entry) {
        openLibraryFiltered(activity, entry.libraryId, firstGenre(entry), "");
    }

    /** The library of the entry, the titles with its initial only. */
    static void runEntryAction19(MainActivity activity, MediaEntry entry) {
        openLibraryFiltered(activity, entry.libraryId, "", entry.title.isEmpty() ? "" : entry.title.substring(0, 1).toUpperCase(Locale.ROOT));
    }

    static void runEntryAction20(MainActivity activity, MediaEntry entry) {
        setFavoriteState(activity, entry, true);
    }

    static void runEntryAction21(MainActivity activity, MediaEntry entry) {
        setFavoriteState(activity, entry, false);
    }

    static void runEntryAction22(MainActivity activity, MediaEntry entry) {
        setWatchedState(activity, entry, true);
    }

    static void runEntryAction23(MainActivity activity, MediaEntry entry) {
        setWatchedState(activity, entry, false);
    }

    /** The entry as it is now, everywhere it shows. */
    static void runEntryAction24(MainActivity activity, MediaEntry entry) {
        new ActionRunner(activity, entry, entry, 3).run();
    }

    /** The entry selected in the library or search grid, when it is there. */
    static void runEntryAction25(MainActivity activity, MediaEntry entry) {
        if (activity.currentSurface != SURFACE_LIBRARY && activity.currentSurface != SURFACE_SEARCH) return;
        for (int i = 0; i < activity.libraryAdapter.items.size(); i++) {
            if (activity.libraryAdapter.items.get(i).rowId != entry.rowId) continue;
            activity.libraryAdapter.setSelectedPosition(i);
            activity.libraryGrid.setSelection(i);
            activity.libraryGrid.requestFocus();
            return;
        }
    }

    static void runEntryAction26(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 26, "Album");
    }

    static void runEntryAction27(MainActivity activity, MediaEntry entry) {
        findAndRun(activity, entry, 27, "Artista");
    }

    /** The entry's theme (its music), opened by the app that plays it. */
    static void runEntryAction28(MainActivity activity, MediaEntry entry) {
        loadTheme(activity, entry, 0);
    }

    /** ActionClickListener5: the entry actions as buttons (0..28 as EntryActionRunnable, 29 the menu). */
    static void onEntryActionClick0(MainActivity activity, MediaEntry item, View view) {
        runEntryAction0(activity, item);
    }

    static void onEntryActionClick1(MainActivity activity, MediaEntry item, View view) {
        runEntryAction1(activity, item);
    }

    static void onEntryActionClick2(MainActivity activity, MediaEntry item, View view) {
        runEntryAction2(activity, item);
    }

    static void onEntryActionClick3(MainActivity activity, MediaEntry item, View view) {
        runEntryAction3(activity, item);
    }

    static void onEntryActionClick4(MainActivity activity, MediaEntry item, View view) {
        runEntryAction4(activity, item);
    }

    static void onEntryActionClick5(MainActivity activity, MediaEntry item, View view) {
        runEntryAction5(activity, item);
    }

    static void onEntryActionClick6(MainActivity activity, MediaEntry item, View view) {
        runEntryAction6(activity, item);
    }

    static void onEntryActionClick7(MainActivity activity, MediaEntry item, View view) {
        runEntryAction7(activity, item);
    }

    static void onEntryActionClick8(MainActivity activity, MediaEntry item, View view) {
        runEntryAction8(activity, item);
    }

    static void onEntryActionClick9(MainActivity activity, MediaEntry item, View view) {
        runEntryAction9(activity, item);
    }

    static void onEntryActionClick10(MainActivity activity, MediaEntry item, View view) {
        runEntryAction10(activity, item);
    }

    static void onEntryActionClick11(MainActivity activity, MediaEntry item, View view) {
        runEntryAction11(activity, item);
    }

    static void onEntryActionClick12(MainActivity activity, MediaEntry item, View view) {
        runEntryAction12(activity, item);
    }

    static void onEntryActionClick13(MainActivity activity, MediaEntry item, View view) {
        runEntryAction13(activity, item);
    }

    static void onEntryActionClick14(MainActivity activity, MediaEntry item, View view) {
        runEntryAction14(activity, item);
    }

    static void onEntryActionClick15(MainActivity activity, MediaEntry item, View view) {
        runEntryAction15(activity, item);
    }

    static void onEntryActionClick16(MainActivity activity, MediaEntry item, View view) {
        runEntryAction16(activity, item);
    }

    static void onEntryActionClick17(MainActivity activity, MediaEntry item, View view) {
        runEntryAction17(activity, item);
    }

    static void onEntryActionClick18(MainActivity activity, MediaEntry item, View view) {
        runEntryAction18(activity, item);
    }

    static void onEntryActionClick19(MainActivity activity, MediaEntry item, View view) {
        runEntryAction19(activity, item);
    }

    static void onEntryActionClick20(MainActivity activity, MediaEntry item, View view) {
        runEntryAction20(activity, item);
    }

    static void onEntryActionClick21(MainActivity activity, MediaEntry item, View view) {
        runEntryAction21(activity, item);
    }

    static void onEntryActionClick22(MainActivity activity, MediaEntry item, View view) {
        runEntryAction22(activity, item);
    }

    static void onEntryActionClick23(MainActivity activity, MediaEntry item, View view) {
        runEntryAction23(activity, item);
    }

    static void onEntryActionClick24(MainActivity activity, MediaEntry item, View view) {
        runEntryAction24(activity, item);
    }

    static void onEntryActionClick25(MainActivity activity, MediaEntry item, View view) {
        runEntryAction25(activity, item);
    }

    static void onEntryActionClick26(MainActivity activity, MediaEntry item, View view) {
        runEntryAction26(activity, item);
    }

    static void onEntryActionClick27(MainActivity activity, MediaEntry item, View view) {
        runEntryAction27(activity, item);
    }

    static void onEntryActionClick28(MainActivity activity, MediaEntry item, View view) {
        runEntryAction28(activity, item);
    }

    static void onEntryActionClick29(MainActivity activity, MediaEntry item, View view) {
        showMediaEntryMenu(activity, item, view);
    }

    // List loaders: the rows LibraryRepository's queries give.

    /** A repository read for a list loader: its rows, or none when the catalogue cannot be read. */
    static List rowsOf(ListProvider query) {
        try {
            List rows = query.run();
            return rows == null ? new ArrayList() : rows;
        } catch (RuntimeException e) {
            Log.w("LorvalorTV", "list read failed", e);
            return new ArrayList();
        }
    }

    /** The first entry of a list loader's rows, null when it has none. */
    static MediaEntry firstOf(List rows) {
        return rows.isEmpty() ? null : (MediaEntry) rows.get(0);
    }

    static ArrayList listOf(MediaEntry entry) {
        ArrayList list = new ArrayList();
        if (entry != null) list.add(entry);
        return list;
    }

    /** ItemListDispatch 0: the seasons of a series. */
    static List loadListKind0(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getSeasons(var2));
    }

    /** ItemListDispatch 1: the episodes of a season. */
    static List loadListKind1(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getEpisodesPage(var2, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 2: every episode of a series. */
    static List loadListKind2(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getSeriesEpisodes(var2));
    }

    /** ItemListDispatch 3: the tracks of an album. */
    static List loadListKind3(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getAlbumTracks(var2.rowId));
    }

    /** ItemListDispatch 4: the albums of an artist. */
    static List loadListKind4(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getArtistAlbums(var2));
    }

    /** ItemListDispatch 5: the tracks of a playlist. */
    static List loadListKind5(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getPlaylistTracks(var2, LIBRARY_PAGE));
    }

    /** ItemListDispatch 6: titles related to the entry. */
    static List loadListKind6(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.relatedItems(var2, 24));
    }

    /** ItemListDispatch 7: random tracks around the entry. */
    static List loadListKind7(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.randomTracks(var2, 30));
    }

    /** ItemListDispatch 8: the latest entries of the entry's library. */
    static List loadListKind8(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getLibraryItems(LIBRARY_PAGE, var2.libraryId));
    }

    /** ItemListDispatch 9: the entries of its library with the same initial. */
    static List loadListKind9(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getItemsByLetter(var2.libraryId, LIBRARY_PAGE, var2.title, 0));
    }

    /** ItemListDispatch 10: the entries of its library in its first genre. */
    static List loadListKind10(MainActivity var, MediaEntry var2) {
        String genre = firstGenre(var2);
        return genre.isEmpty() ? new ArrayList() : rowsOf(() -> var.repository.getItemsByGenre(LIBRARY_PAGE, var2.libraryId, genre, 0, 0));
    }

    /** ItemListDispatch 11: the episodes matching the entry (same series, season and number). */
    static List loadListKind11(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.listEpisodesMatching(var2, false));
    }

    /** ItemListDispatch 12: the seasons of a series built from its episodes. */
    static List loadListKind12(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.buildSeasons(var2, new ArrayList<>()));
    }

    /**
     * ItemListDispatch 13 and out of range: what the entry holds, by its kind (related titles for
     * the others); a series without season rows gets them built from its episodes, a season
     * without episode rows its episode cards.
     */
    static List loadListDefault(MainActivity var, MediaEntry var2) {
        switch (var2.type) {
            case "series":
                List seasons = loadListKind0(var, var2);
                return seasons.isEmpty() ? new ItemListDispatch(var, var2, 12).run() : seasons;
            case "season":
                List episodes = loadListKind1(var, var2);
                return episodes.isEmpty() ? new ItemListDispatch(var, var2, 14).run() : episodes;
            case "album":
                return loadListKind3(var, var2);
            case "artist":
                return loadListKind4(var, var2);
            case "playlist":
                return loadListKind5(var, var2);
            case "library":
                return loadListKind8(var, var2);
            case "genre":
                return loadListKind28(var, var2);
            default:
                return loadListKind6(var, var2);
        }
    }

    /** ItemListDispatch 14: the episode cards of a season. */
    static List loadListKind14(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.loadEpisodeCards(var2, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 15: the titles of its library found by its title. */
    static List loadListKind15(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.searchVideos(var2.libraryId, var2.title));
    }

    /** ItemListDispatch 16: the catalogue searched for its title. */
    static List loadListKind16(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.search(60, var2.title));
    }

    /** ItemListDispatch 17: what is being watched in its library. */
    static List loadListKind17(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> {
            ArrayList<MediaEntry> rows = new ArrayList<>();
            for (MediaEntry row : var.repository.getContinueWatching(60)) if (row.libraryId == var2.libraryId) rows.add(row);
            return rows;
        });
    }

    /** ItemListDispatch 18: the next episode. */
    static List loadListKind18(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> listOf(var.repository.findNextEpisode(var2.rowId)));
    }

    /** ItemListDispatch 19: the previous episode. */
    static List loadListKind19(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> listOf(var.repository.findPreviousEpisode(var2.rowId)));
    }

    /** ItemListDispatch 20: the season of an episode. */
    static List loadListKind20(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> listOf(var.repository.getEpisodeParent(var2)));
    }

    /** ItemListDispatch 21: the series of a season. */
    static List loadListKind21(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> listOf(var.repository.findSeriesOfSeason(var2)));
    }

    /** ItemListDispatch 22: the series of its library. */
    static List loadListKind22(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.querySeries(LIBRARY_PAGE, var2.libraryId));
    }

    /** ItemListDispatch 23: the artists of its library. */
    static List loadListKind23(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.queryMusicArtists(var2.libraryId, LIBRARY_PAGE, "", 0));
    }

    /** ItemListDispatch 24: the albums of its library. */
    static List loadListKind24(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getAlbums("", ALBUM_ORDERS[0], LIBRARY_PAGE, 0, var2.libraryId));
    }

    /** ItemListDispatch 25: the music genres of its library. */
    static List loadListKind25(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getGenres(var2.libraryId, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 26: the music years of its library. */
    static List loadListKind26(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getYears(var2.libraryId, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 27: the playlists. */
    static List loadListKind27(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getPlaylists(LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 28: the albums of a genre entry (its title) in its library. */
    static List loadListKind28(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getAlbumsByGenre(var2.title, "", LIBRARY_PAGE, 0, var2.libraryId));
    }

    /** ListLoadTask 0: page index of what the entry holds. */
    static List loadEntryList(MainActivity activity, MediaEntry source, int index) {
        return LibraryRepository.subListPage(new ArrayList<Object>(loadListDefault(activity, source)), LIBRARY_PAGE, index * LIBRARY_PAGE);
    }

    /** ListLoadTask 1: page index of the library source with the current genre and sort, as the repository lists it. */
    static List fetchEntryList(MainActivity activity, MediaEntry source, int index) {
        return rowsOf(() -> activity.repository.getItemsByGenre(LIBRARY_PAGE, source.rowId, activity.currentGenreFilter, index * LIBRARY_PAGE, activity.currentSort));
    }

    /** ListLoadTask 2: page index of the library source with the current genre and sort, each entry with its user state. */
    static List buildEntryList(MainActivity activity, MediaEntry source, int index) {
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(source.rowId));
        String where = " WHERE i.library_id=? AND i.type" + ("series".equals(source.extra) ? "='series' " : " NOT IN ('series','season') ");
        if (!TextUtils.isEmpty(activity.currentGenreFilter)) {
            where += " AND COALESCE(m.genres_json,'') LIKE ? ";
            args.add("%" + activity.currentGenreFilter + "%");
        }
        String sql = where;
        return rowsOf(() -> LibraryRepository.resolveItems(activity.repository.queryMediaItems(sql, args.toArray(new String[0]), LIBRARY_PAGE, index * LIBRARY_PAGE,
                SORT_ORDERS[activity.currentSort], false)));
    }

    /** ListLoadTask 3: page index of the library source with the current initial. */
    static List collectEntryList(MainActivity activity, MediaEntry source, int index) {
        return rowsOf(() -> activity.repository.getItemsByLetter(source.rowId, LIBRARY_PAGE, activity.currentLetterFilter, index * LIBRARY_PAGE));
    }

    /** ListLoadTask other modes: page index of the albums of the music library source, with the current genre, initial and sort. */
    static List readEntryList(MainActivity activity, MediaEntry source, int index) {
        if (!TextUtils.isEmpty(activity.currentGenreFilter)) {
            return rowsOf(() -> activity.repository.getAlbumsByGenre(activity.currentGenreFilter, "", LIBRARY_PAGE, index * LIBRARY_PAGE, source.rowId));
        }
        return rowsOf(() -> activity.repository.getAlbums(activity.currentLetterFilter, ALBUM_ORDERS[activity.currentSort], LIBRARY_PAGE, index * LIBRARY_PAGE, source.rowId));
    }

    /** The entries of a user-state query (queryMediaItems) for the list loaders. */
    static List stateRows(MainActivity activity, String where, String order, String... args) {
        return rowsOf(() -> activity.repository.queryMediaItems(where, args, LIBRARY_PAGE, 0, order, false));
    }

    /** ListSupplier 0: the favourites of the source's library. */
    static List loadEntries0(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE fav.id IS NOT NULL AND i.library_id=? ", " ORDER BY __FAVORITE_DATE__ DESC, i.id DESC ", String.valueOf(source.libraryId));
    }

    /** ListSupplier 1: what is being watched in the source's library. */
    static List loadEntries1(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(pp.position_ms,0)>5000 AND COALESCE(ws.watched,0)=0 AND i.library_id=? ",
                " ORDER BY COALESCE(pp.updated_at, i.updated_at, i.created_at) DESC ", String.valueOf(source.libraryId));
    }

    /** ListSupplier 2: what was watched in the source's library, last first. */
    static List loadEntries2(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(ws.watched,0)=1 AND i.library_id=? ", " ORDER BY COALESCE(ws.updated_at, i.updated_at, i.created_at) DESC ",
                String.valueOf(source.libraryId));
    }

    /** ListSupplier 3: what is not watched yet in the source's library. */
    static List loadEntries3(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(ws.watched,0)=0 AND i.library_id=? AND i.type NOT IN ('series','season') ", SORT_ORDERS[0],
                String.valueOf(source.libraryId));
    }

    /** ListSupplier 4: the other titles of the source's year in its library. */
    static List loadEntries4(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND COALESCE(i.year,0)=? AND i.id<>? AND i.type NOT IN ('season','episode') ", SORT_ORDERS[0],
                String.valueOf(source.libraryId), String.valueOf(source.releaseYear), String.valueOf(source.rowId));
    }

    /** ListSupplier 5: the other titles of the source's first genre in its library. */
    static List loadEntries5(MainActivity activity, MediaEntry source) {
        String genre = firstGenre(source);
        if (genre.isEmpty()) return new ArrayList();
        return stateRows(activity, " WHERE i.library_id=? AND COALESCE(m.genres_json,'') LIKE ? AND i.id<>? AND i.type NOT IN ('season','episode') ", SORT_ORDERS[0],
                String.valueOf(source.libraryId), "%" + genre + "%", String.valueOf(source.rowId));
    }

    /** ListSupplier 6: the episodes of the source's series, in order, with their state. */
    static List loadEntries6(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')<>'' "
                        + "AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) ",
                " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), i.id ", String.valueOf(source.libraryId), String.valueOf(source.rowId));
    }

    /** ListSupplier 7: the copies of the source's title (same library, kind, title and year), largest first. */
    static List loadEntries7(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type=? AND lower(COALESCE(i.title,''))=lower(?) AND COALESCE(i.year,0)=? ",
                " ORDER BY COALESCE(i.size,0) DESC, i.id ", String.valueOf(source.libraryId), source.type, source.title, String.valueOf(source.releaseYear));
    }

    /** ListSupplier 8: the latest additions to the source's library. */
    static List loadEntries8(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type NOT IN ('season','episode') ", " ORDER BY COALESCE(i.created_at, i.updated_at) DESC, i.id DESC ",
                String.valueOf(source.libraryId));
    }

    /** ListSupplier default: the entries with the source's parent (the other episodes of its season, tracks of its album...). */
    static List loadEntries9(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.parent_id IS NOT NULL AND i.parent_id=(SELECT parent_id FROM media_items WHERE id=? LIMIT 1) ",
                " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), COALESCE(i.sort_title, i.title) COLLATE NOCASE ", String.valueOf(source.rowId));
    }

    /** ListSupplier2: the entries of a kind (typeWhere) added to the catalogue since timestamp (epoch ms, 0 for all; the catalogue's times are UTC). */
    static List summaryRows(MainActivity activity, long timestamp, String typeWhere, String order) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String where = " WHERE " + typeWhere + (timestamp > 0L ? " AND COALESCE(i.created_at, i.updated_at, '')>=? " : " ");
        String[] args = timestamp > 0L ? new String[]{format.format(new Date(timestamp))} : new String[0];
        return rowsOf(() -> activity.repository.queryItemSummaries(where, args, LIBRARY_PAGE, 0, order));
    }

    /** ListSupplier2 0: the latest additions, newest first. */
    static List loadRecentEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type NOT IN ('season','episode','track')", " ORDER BY COALESCE(i.updated_at, i.created_at) DESC, i.id DESC ");
    }

    /** ListSupplier2 1: the folders (seasons and albums). */
    static List loadFolderEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type IN ('season','album')", SORT_ORDERS[0]);
    }

    /** ListSupplier2 2: the videos (films, episodes, clips). */
    static List loadVideoEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type IN ('movie','episode','video')", SORT_ORDERS[0]);
    }

    /** ListSupplier2 4: the tracks. */
    static List loadAudioEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type='track'", SORT_ORDERS[0]);
    }

    /** ListSupplier2 5: the photos. */
    static List loadPhotoEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type='photo'", SORT_ORDERS[0]);
    }

    /** ListSupplier2 other selectors: the files that are neither video, audio nor images. */
    static List loadDocumentEntries(MainActivity activity, long timestamp) {
        return summaryRows(activity, timestamp, "i.type NOT IN ('series','season','album') AND COALESCE(i.mime_type,'') NOT LIKE 'video/%' "
                + "AND COALESCE(i.mime_type,'') NOT LIKE 'audio/%' AND COALESCE(i.mime_type,'') NOT LIKE 'image/%'", SORT_ORDERS[0]);
    }

    // ---- music lists and playlists ----
    LinearLayout musicRows;
    final ArrayList<MediaEntry> musicTracks = new ArrayList<>();
    final ArrayList<TimedValue> musicPlaylists = new ArrayList<>();

    /**
     * Starts the background load of the music tracks and the user's playlists
     * (MainActivityTaskDispatcher 1). Playlists were asked for, so they get the focus.
     */
    static void loadPlaylists(MainActivity activity) {
        new Thread(new MainListRunnable(activity, new ArrayList<MediaEntry>(), true, 0), "lorvalor-music-lists").start();
    }

    /**
     * Background body of MainListRunnable 0: adds the tracks of every album of the music libraries
     * to list, reads the playlists, and hands both to the UI thread (modes 1 and 2, or 3 with the
     * error). The flag says the playlists should get the focus.
     */
    static void loadMusicOnBackground(MainActivity activity, List list, boolean flag) {
        try {
            LibraryRepository repository = new LibraryRepository(activity);
            for (UserEntry library : repository.getLibraries()) {
                if (!"music".equals(library.type)) continue;
                for (MediaEntry album : repository.getLibraryItems(Integer.MAX_VALUE, library.id)) {
                    list.addAll(repository.getAlbumTracks(album.rowId));
                }
            }
            ArrayList playlists = repository.loadPlaylists();
            activity.main.post(new MainListRunnable(activity, list, flag, 1));
            activity.main.post(new MainListRunnable(activity, playlists, flag, 2));
        } catch (Exception error) {
            activity.main.post(new MainListRunnable(activity, TextUtils.isEmpty(error.getMessage()) ? error.getClass().getSimpleName() : error.getMessage(), flag, 3));
        }
    }

    static void applyMusicLists(MainActivity activity, List list, boolean flag) {
        activity.musicTracks.clear();
        activity.musicTracks.addAll(list);
        renderMusicRows(activity, flag);
    }

    static void publishUserContentAdapter(MainActivity activity, List list, boolean flag) {
        activity.musicPlaylists.clear();
        activity.musicPlaylists.addAll(list);
        renderMusicRows(activity, flag);
    }

    static void showMusicListError(MainActivity activity, String string, boolean flag) {
        renderMusicRows(activity, false);
        activity.musicRows.addView(musicRowText(activity, (flag ? "Playlist non disponibili: " : "Musica non disponibile: ") + string));
    }

    /**
     * Track rows (a click plays the list from that track, the note plays the track alone), then
     * the playlist rows with their delete button.
     */
    static void renderMusicRows(MainActivity activity, boolean focusPlaylists) {
        if (activity.musicRows == null) activity.musicRows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        if (activity.musicRows.getParent() != activity.homeColumn && activity.musicRows.getParent() != activity.rowsColumn) {
            detach(activity.musicRows);
            activity.homeColumn.addView(activity.musicRows);
        }
        activity.musicRows.removeAllViews();
        activity.musicRows.addView(musicRowText(activity, "Musica"));
        View focus = null;
        for (int i = 0; i < activity.musicTracks.size(); i++) {
            MediaEntry track = activity.musicTracks.get(i);
            View row = musicRow(activity, (i + 1) + ". " + track.title + (TextUtils.isEmpty(track.subtitle) ? "" : " · " + track.subtitle),
                    new MainClickListener3(activity, i, 1), "♪", new MainClickListener3(activity, i, 0));
            if (focus == null && !focusPlaylists) focus = row;
        }
        activity.musicRows.addView(musicRowText(activity, "Playlist"));
        for (int i = 0; i < activity.musicPlaylists.size(); i++) {
            TimedValue playlist = activity.musicPlaylists.get(i);
            View row = musicRow(activity, playlist.text + " (" + playlist.code + ")", null, "✕", new MainClickListener3(activity, i, 2));
            if (focus == null) focus = row;
        }
        if (focus != null) focus.requestFocus();
    }

    static TextView musicRowText(MainActivity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(190, 200, 215));
        view.setTextSize(18);
        view.setPadding(0, activity.dp(6), 0, activity.dp(6));
        return view;
    }

    /**
     * Adds a row of a focusable label and a small button to musicRows and returns the label.
     */
    static View musicRow(MainActivity activity, String text, View.OnClickListener onText, String button, View.OnClickListener onButton) {
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        TextView label = musicRowText(activity, text);
        label.setTextColor(Color.WHITE);
        label.setFocusable(true);
        label.setOnClickListener(onText);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView action = musicRowText(activity, button);
        action.setTextColor(Color.WHITE);
        action.setFocusable(true);
        action.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));
        action.setOnClickListener(onButton);
        row.addView(action);
        activity.musicRows.addView(row);
        return label;
    }

    /**
     * Plays the track alone and opens the now-playing screen.
     */
    static void playLocalTrack(int index, View view, MainActivity activity) {
        if (index < 0 || index >= activity.musicTracks.size()) return;
        activity.startService(MusicPlaybackService.playIntent(activity, activity.musicTracks.get(index), ""));
        activity.startActivity(new Intent(activity, MusicPlayerActivity.class));
    }

    /**
     * Plays the whole track list as the service queue, starting at the track, so next and
     * previous move in the list.
     */
    static void playLocalTrackAt(int index, View view, MainActivity activity) {
        if (index < 0 || index >= activity.musicTracks.size()) return;
        ArrayList<AudioItem> queue = new ArrayList<>();
        for (MediaEntry track : activity.musicTracks) {
            // The Telegram parts the repository read for the track; else its channel and message.
            ArrayList<ChatTarget2> refs = new ArrayList<ChatTarget2>(track.parts);
            ChatTarget2 ref = new ChatTarget2(track.channelId, track.messageId, track.fileId, track.fileName, "", track.sizeBytes);
            if (refs.isEmpty() && ref.hasDestination()) refs.add(ref);
            queue.add(new AudioItem(track.rowId, track.title, track.subtitle, MusicPlaybackService.durationMsFor(track),
                    MusicPlaybackService.qualityFor(track), "", track.messageId, track.poster, refs));
        }
        activity.startService(MusicPlaybackService.playQueueIntent(activity, queue, index));
        activity.startActivity(new Intent(activity, MusicPlayerActivity.class));
    }

    static void confirmPlaylistDeletion(int index, View view, MainActivity activity) {
        if (index < 0 || index >= activity.musicPlaylists.size()) return;
        TimedValue playlist = activity.musicPlaylists.get(index);
        new AlertDialog.Builder(activity)
                .setTitle("Elimina playlist")
                .setMessage("Eliminare la playlist \"" + playlist.text + "\"?")
                .setPositiveButton("Elimina", (dialog, which) -> new Thread(() -> {
                    deleteMusicPlaylist(activity, playlist.timestamp);
                    activity.main.post(() -> loadPlaylists(activity));
                }, "lorvalor-music-playlist-delete").start())
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Removes the playlist and its tracks from the user-state database in one transaction.
     */
    static void deleteMusicPlaylist(MainActivity activity, long playlistId) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        boolean committed = false;
        try {
            MusicSchema.ensurePlaylistTables(db);
            db.beginTransaction();
            db.execSQL("DELETE FROM music_playlist_tracks WHERE playlist_id=?", new Object[]{playlistId});
            db.execSQL("DELETE FROM music_playlists WHERE id=?", new Object[]{playlistId});
            db.setTransactionSuccessful();
            committed = true;
        } finally {
            try { db.endTransaction(); } catch (RuntimeException e) { if (committed) throw e; } finally { db.close(); }
        }
        markUserStateBackupDirty(activity, "playlist_deleted");
    }

    /**
     * ListProvider 9: the playlists as grid entries.
     */
    static List loadPlaylistItems(MainActivity activity) {
        return new LibraryRepository(activity).getPlaylists(Integer.MAX_VALUE, 0);
    }

    /**
     * Shows the playlist names in the spinner, with the playlist whose id is id selected.
     */
    static void fillPlaylistSpinner(MainActivity mainActivity, Spinner spinner, long id, ArrayList arrayList) {
        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < arrayList.size(); i++) {
            TimedValue playlist = (TimedValue) arrayList.get(i);
            names.add(playlist.text + " (" + playlist.code + ")");
            if (playlist.timestamp == id) selected = i;
        }
        spinner.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, names));
        if (!names.isEmpty()) spinner.setSelection(selected);
    }

    /**
     * MainListTask2: the tracks read from a Telegram link become the track list (0), are added to
     * it (1) or replace it (other).
     */
    static void showPlaylistItems(List items, MainActivity activity, MediaItem2 item) {
        activity.musicTracks.clear();
        activity.musicTracks.addAll(items);
        renderMusicRows(activity, false);
    }

    static void appendPlaylistItems(List items, MainActivity activity, MediaItem2 item) {
        activity.musicTracks.addAll(items);
        renderMusicRows(activity, false);
    }

    static void replacePlaylistItems(List items, MainActivity activity, MediaItem2 item) {
        activity.musicTracks.clear();
        appendPlaylistItems(items, activity, item);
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
        buildBackupSection(this, rowsColumn);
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
        LinearLayout top = settingsRow(activity, form);
        Button saveAll = settingsButton(activity, top, "Salva tutto", null);
        settingsButton(activity, top, "Impostazioni rapide", view -> showQuickSettings(activity, prefs, flags));
        TextView topStatus = settingsText(activity, form, "");
        settingsText(activity, form, "Player").setTextSize(22);
        settingsChoice(activity, form, prefs, "player_mode", "Player video", "internal", "external", "ask");
        EditText seek = settingsField(activity, form, prefs, "player_seek_step_seconds", "Salto avanti/indietro, secondi (5-120)", 15);
        LinearLayout stepper = settingsRow(activity, form);
        for (int mode : new int[] {1, 0, 2}) {
            settingsButton(activity, stepper, mode == 1 ? "-" : mode == 0 ? "Salva" : "+", new PrefsInputClickListener(activity, prefs, seek, mode));
        }
        CheckBox background = settingsCheck(activity, form, prefs, "player_background_audio", "Musica in background", true);
        EditText preload = settingsField(activity, form, prefs, "next_episode_preload_seconds", "Prossimo episodio: preparo negli ultimi secondi (5-120)", 20);
        EditText countdown = settingsField(activity, form, prefs, "next_episode_countdown_seconds", "Prossimo episodio: conto alla rovescia, secondi (3-60)", 10);
        Button savePlayer = settingsButton(activity, form, "Salva il player", null);
        savePlayer.setOnClickListener(new SettingsClickListener(activity, prefs, seek, preload, countdown, background, savePlayer, settingsText(activity, form, "")));
        settingsText(activity, form, "Home Android TV").setTextSize(22);
        CheckBox tvHome = settingsCheck(activity, form, prefs, "tv_home_enabled", "Pubblica sulla Home", true);
        CheckBox tvContinue = settingsCheck(activity, form, prefs, "tv_home_continue_enabled", "Canale Continua a guardare", true);
        CheckBox tvLatest = settingsCheck(activity, form, prefs, "tv_home_latest_enabled", "Canale Ultimi arrivi", true);
        EditText maxCards = settingsField(activity, form, prefs, "tv_home_max_cards", "Card per canale (1-30)", 8);
        linkSetting(activity, tvHome, maxCards, 0);
        TextView tvHomeStatus = settingsText(activity, form, TvHomePublisher.getPublicationStatus(activity));
        tvHome.setOnClickListener(new MainViewClickDispatcher(activity, tvHomeStatus, tvHome, maxCards, 0));
        saveAll.setOnClickListener(new MainViewClickDispatcher(activity, saveAll, topStatus, tvHomeStatus));
        LinearLayout homeRow = settingsRow(activity, form);
        settingsButton(activity, homeRow, "Salva", new PreferenceClickListener(activity, prefs, tvHome, tvContinue, tvLatest, maxCards, tvHomeStatus, 1));
        settingsButton(activity, homeRow, "Salva e pubblica", new PreferenceClickListener(activity, prefs, tvHome, tvContinue, tvLatest, maxCards, tvHomeStatus, 0));
        settingsText(activity, form, "Immagini e cache").setTextSize(22);
        settingsChoice(activity, form, prefs, "detail_tmdb_image_quality", "Qualita' immagini", "w780", "w500");
        settingsChoice(activity, form, prefs, "detail_tmdb_cache_mode", "Cache immagini", "automatica", "minima", "normale", "estesa");
        EditText cacheMb = settingsField(activity, form, prefs, "detail_tmdb_cache_max_mb", "Cache immagini massima, MB (64-4096)", 512);
        LinearLayout cacheRow = settingsRow(activity, form);
        Button cacheSave = settingsButton(activity, cacheRow, "Salva", null);
        Button cacheReset = settingsButton(activity, cacheRow, "Predefinito", null);
        TextView cacheStatus = settingsText(activity, form, "");
        cacheSave.setOnClickListener(new PrefsClickListener(activity, prefs, cacheMb, cacheStatus, cacheSave, cacheStatus, 0));
        cacheReset.setOnClickListener(new PrefsClickListener(activity, prefs, cacheMb, cacheStatus, cacheReset, cacheStatus, 1));
        settingsText(activity, form, "Streaming").setTextSize(22);
        CheckBox raw = settingsCheck(activity, form, flags, "raw_mtproto_enabled", "Download MTProto diretto", true);
        CheckBox rawOff = settingsCheck(activity, form, flags, "raw_mtproto_force_disabled", "MTProto diretto sempre spento", false);
        CheckBox tdlib = settingsCheck(activity, form, flags, "raw_mtproto_force_tdlib_fallback", "Usa sempre TDLib", false);
        CheckBox prefetch = settingsCheck(activity, form, flags, "raw_mtproto_prefetch_enabled", "Prefetch", true);
        CheckBox cdn = settingsCheck(activity, form, flags, "raw_mtproto_cdn_enabled", "CDN Telegram", false);
        settingsCheck(activity, form, flags, "raw_mtproto_legacy_device_mode", "Modalita' dispositivi datati", false);
        settingsCheck(activity, form, flags, "raw_mtproto_grammers_resolver_enabled", "Resolver alternativo dei file", false);
        settingsCheck(activity, form, flags, "streaming_device_capability_check_enabled", "Verifica le capacita' del dispositivo", true);
        EditText inflight = settingsField(activity, form, flags, "raw_mtproto_max_inflight", "Richieste parallele (1-4)", 2);
        linkSetting(activity, raw, inflight, 0);
        raw.setOnClickListener(new MainViewClickDispatcher(activity, flags, raw, inflight, 3));
        EditText minSize = settingsField(activity, form, flags, "raw_mtproto_min_file_size", "Dimensione minima dei file per MTProto, byte", 0L);
        linkSetting(activity, rawOff, minSize, 1);
        LinearLayout minSizeRow = settingsRow(activity, form);
        Button minSizeSave = settingsButton(activity, minSizeRow, "Salva", null);
        minSizeSave.setOnClickListener(new ClickDispatcher2(activity, minSize, flags, minSizeSave, 0));
        Button minSizeReset = settingsButton(activity, minSizeRow, "Predefinito", null);
        minSizeReset.setOnClickListener(new ClickDispatcher2(activity, minSize, flags, minSizeReset, 1));
        LinearLayout streamingRow = settingsRow(activity, form);
        Button saveStreaming = settingsButton(activity, streamingRow, "Salva lo streaming", null);
        Button saveOptions = settingsButton(activity, streamingRow, "Salva TDLib, prefetch e CDN", null);
        settingsButton(activity, form, "Ripristina i flag streaming", view -> onPreferenceButtonClick(activity, flags, view));
        TextView streamingStatus = settingsText(activity, form, "");
        saveOptions.setOnClickListener(new PrefsClickListener(activity, flags, tdlib, streamingStatus, prefetch, cdn, 2));
        settingsText(activity, form, "Aggiornamenti").setTextSize(22);
        CheckBox autoDb = settingsCheck(activity, form, prefs, "auto_db_updates_enabled", "Aggiorna il catalogo in automatico", true);
        CheckBox apk = settingsCheck(activity, form, prefs, "auto_apk_updates_enabled", "Cerca aggiornamenti dell'app in automatico", true);
        EditText interval = settingsField(activity, form, prefs, "apk_update_interval_hours", "Ogni quante ore (almeno 1)", 12);
        linkSetting(activity, apk, interval, 0);
        LinearLayout updatesRow = settingsRow(activity, form);
        Button saveInterval = settingsButton(activity, updatesRow, "Salva l'intervallo", null);
        Button saveUpdates = settingsButton(activity, updatesRow, "Salva gli aggiornamenti", null);
        TextView updatesStatus = settingsText(activity, form, "");
        saveInterval.setOnClickListener(new ActionClickListener3(activity, prefs, interval, saveInterval, updatesStatus, 2));
        settingsText(activity, form, "Telegram").setTextSize(22);
        EditText apiId = settingsField(activity, form, prefs, "telegram_api_id", "API ID (vuoto: predefinito)", "");
        TextView apiIdError = settingsText(activity, form, "");
        EditText apiHash = settingsField(activity, form, prefs, "telegram_api_hash", "API Hash, 32 caratteri esadecimali (vuoto: predefinito)", "");
        TextView apiHashError = settingsText(activity, form, "");
        onInputCheckedChange(activity, apiHash, null, false);
        CheckBox showHash = new CheckBox(activity);
        showHash.setText("Mostra API Hash");
        showHash.setTextColor(Color.WHITE);
        showHash.setOnCheckedChangeListener(new CheckedChangeHandler(activity, apiHash, 1));
        form.addView(showHash);
        // The label of the API Hash toggles its "Mostra" too.
        form.getChildAt(form.indexOfChild(apiHash) - 1).setOnClickListener(new ClickListener(activity, showHash, 0));
        Button saveTelegram = settingsButton(activity, form, "Salva API ID e Hash", null);
        TextView telegramStatus = settingsText(activity, form, "");
        saveTelegram.setOnClickListener(new FormClickListener(activity, prefs, apiId, apiIdError, apiHash, apiHashError, null, null, saveTelegram, telegramStatus));
        ProgressBar progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        form.addView(progress);
        saveStreaming.setOnClickListener(new FormClickListener(activity, flags, inflight, minSize, null, raw, rawOff, saveStreaming, streamingStatus, progress));
        saveUpdates.setOnClickListener(new SettingsClickListener(activity, prefs, interval, null, autoDb, apk, updatesStatus, progress));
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

    /** A row of the form for a section's small buttons. */
    static LinearLayout settingsRow(MainActivity activity, LinearLayout form) {
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        form.addView(row);
        return row;
    }

    /**
     * "Impostazioni rapide": the player and each setting the form's check boxes turn on with its
     * field, in a dialog whose Salva is SettingsSaveListener. Its widgets fill the listener's slots
     * in order, kind by kind, and leave the form's list.
     */
    static void showQuickSettings(MainActivity activity, SharedPreferences prefs, SharedPreferences flags) {
        LinearLayout box = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int first = activity.settingsWidgets.size();
        settingsChoice(activity, box, prefs, "player_mode", "Player video", "internal", "external", "ask");
        settingsCheck(activity, box, prefs, "player_background_audio", "Musica in background", true);
        settingsField(activity, box, prefs, "player_seek_step_seconds", "Salto avanti/indietro, secondi (5-120)", 15);
        settingsField(activity, box, prefs, "next_episode_preload_seconds", "Prossimo episodio: preparo negli ultimi secondi (5-120)", 20);
        settingsField(activity, box, prefs, "next_episode_countdown_seconds", "Prossimo episodio: conto alla rovescia, secondi (3-60)", 10);
        settingsCheck(activity, box, prefs, "tv_home_enabled", "Pubblica sulla Home", true);
        settingsField(activity, box, prefs, "tv_home_max_cards", "Card per canale (1-30)", 8);
        settingsCheck(activity, box, flags, "raw_mtproto_enabled", "Download MTProto diretto", true);
        settingsField(activity, box, flags, "raw_mtproto_max_inflight", "Richieste parallele (1-4)", 2);
        settingsCheck(activity, box, flags, "raw_mtproto_force_disabled", "MTProto diretto sempre spento", false);
        settingsField(activity, box, flags, "raw_mtproto_min_file_size", "Dimensione minima dei file per MTProto, byte", 0L);
        settingsCheck(activity, box, prefs, "auto_apk_updates_enabled", "Cerca aggiornamenti dell'app in automatico", true);
        settingsField(activity, box, prefs, "apk_update_interval_hours", "Ogni quante ore (almeno 1)", 12);
        settingsField(activity, box, prefs, "telegram_api_id", "API ID (vuoto: predefinito)", "");
        settingsField(activity, box, prefs, "telegram_api_hash", "API Hash, 32 caratteri esadecimali (vuoto: predefinito)", "");
        ArrayList<EditText> e = new ArrayList<>();
        ArrayList<CheckBox> c = new ArrayList<>();
        Spinner spinner = null;
        List<View> widgets = activity.settingsWidgets.subList(first, activity.settingsWidgets.size());
        for (View widget : widgets) {
            if (widget instanceof CheckBox) c.add((CheckBox) widget);
            else if (widget instanceof Spinner) spinner = (Spinner) widget;
            else e.add((EditText) widget);
        }
        widgets.clear();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        new AlertDialog.Builder(activity).setTitle("Impostazioni rapide").setView(scroll).setNegativeButton("Annulla", null)
                .setPositiveButton("Salva", new SettingsSaveListener(activity, prefs, e.get(0), e.get(1), e.get(2), c.get(0), e.get(3), c.get(1), c.get(2),
                        e.get(4), e.get(5), e.get(6), e.get(7), c.get(3), spinner, c.get(4), e.get(8))).show();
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

    /**
     * SettingsSaveListener, the Salva of "Impostazioni rapide": the dialog closes, so the outcome is a
     * toast; checkOne, the background audio, goes through ToggleTask 1. A form on screen shows the
     * values saved.
     */
    static void onSettingsSave(MainActivity activity, SharedPreferences prefs, EditText editOne, EditText editTwo, EditText editThree, CheckBox checkOne,
            EditText editFour, CheckBox checkTwo, CheckBox checkThree, EditText editFive, EditText editSix, EditText editSeven, EditText editEight,
            CheckBox checkFour, Spinner spinnerChoice, CheckBox checkFive, EditText editNine, DialogInterface dialog, int which) {
        SharedPreferences flags = activity.getSharedPreferences("lorvalor_streaming_flags", Context.MODE_PRIVATE);
        if (saveSettingsWidgets(activity, prefs, flags, null, editOne, editTwo, editThree, editFour, checkTwo, checkThree, editFive, editSix,
                editSeven, editEight, checkFour, spinnerChoice, checkFive, editNine)) {
            activity.main.post(new ToggleTask(activity, checkOne.isChecked(), 1));
            applyPreferences(activity, prefs);
            applyPreferences(activity, flags);
        }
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
        stepSetting(mainActivity, sharedPreferences, editText, -1, (Button) view);
    }

    /** PrefsInputClickListener 2 and the rest: one more, saved. */
    static void onPreferenceInputClick2(MainActivity mainActivity, SharedPreferences sharedPreferences, EditText editText, View view) {
        stepSetting(mainActivity, sharedPreferences, editText, 1, (Button) view);
    }

    /**
     * A number field moved by delta and saved. A step out of the field's range is refused on the
     * field (ThrowableActionRunnable 0); a text that is no number takes the focus to be fixed (1).
     */
    static void stepSetting(MainActivity activity, SharedPreferences prefs, EditText field, int delta, Button button) {
        try {
            long value = Long.parseLong(field.getText().toString().trim()) + delta;
            long[] range = settingsRange((String) field.getTag());
            if (value < range[0] || value > range[1]) throw new IllegalArgumentException("valori da " + range[0] + " a " + range[1]);
            field.setText(String.valueOf(value));
            saveSettingsWidgets(activity, prefs, prefs, null, field);
        } catch (NumberFormatException e) {
            activity.main.post(new ThrowableActionRunnable(activity, button, e, field, 1));
        } catch (IllegalArgumentException e) {
            activity.main.post(new ThrowableActionRunnable(activity, button, e, field, 0));
        }
    }

    /** PrefsClickListener 0: saves the field; the detail shows what is stored. */
    static void onPreferenceFieldClick0(SharedPreferences sharedPreferences, View view, Button button, EditText editText, TextView textView, TextView textView2,
            MainActivity mainActivity) {
        if (saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, textView, editText)) {
            textView2.setText("Salvato: " + sharedPreferences.getAll().get(editText.getTag()));
        }
    }

    /** PrefsClickListener 1: forgets the field's value, so the code's default applies again. */
    static void onPreferenceFieldClick1(SharedPreferences sharedPreferences, View view, Button button, EditText editText, TextView textView, TextView textView2,
            MainActivity mainActivity) {
        sharedPreferences.edit().remove((String) editText.getTag()).apply();
        editText.setText("");
        textView2.setText("");
        textView.setText("Valore predefinito.");
    }

    /** PrefsClickListener, other modes: saves three check boxes. */
    static void onPreferenceCheckBoxesClick(MainActivity mainActivity, SharedPreferences sharedPreferences, CheckBox checkBox, TextView textView, CheckBox checkBox2,
            CheckBox checkBox3, View view) {
        saveSettingsWidgets(mainActivity, sharedPreferences, sharedPreferences, textView, checkBox, checkBox2, checkBox3);
    }

    /** PreferenceClickListener 0, "Salva e pubblica": saves the Android TV home settings and refreshes the home; the label shows its status. */
    static void onPreferencesApplyClick(MainActivity activity, SharedPreferences preferences, CheckBox boxA, CheckBox boxB, CheckBox boxC, EditText input,
            TextView label, View view) {
        if (saveSettingsWidgets(activity, preferences, preferences, label, boxA, boxB, boxC, input)) {
            TvHomePublisher.scheduleRefresh(activity, "settings");
            label.setText(TvHomePublisher.getPublicationStatus(activity));
        }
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

    /** SettingsClickListener 1, "Salva il player": saves three fields; the check box, the background audio, goes through ToggleTask 0. */
    static void onSettingsApplyClick(MainActivity activity, SharedPreferences preferences, EditText inputA, EditText inputB, EditText editText, CheckBox checkA,
            Button button, TextView labelB, View view) {
        if (saveSettingsWidgets(activity, preferences, preferences, labelB, inputA, inputB, editText)) {
            activity.main.post(new ToggleTask(activity, checkA.isChecked(), 0));
            button.setText("Applicato");
        }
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
        addButton(activity, layout, "Chiudi", new MainLayoutClickDispatcher(activity, scrollView, textView, button, layout, viewArr, viewArr2, 8));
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
    public static void applyLicenseResult(MainActivity mainActivity, LicenseResult licenseResult, Button button, CharSequence charSequence) {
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
        ArrayList<File> logs = new ArrayList<>();
        logs.add(LorvalorSupport.getDebugLogFile(activity));
        settingsButton(activity, form, "Copia il percorso del log", new ClickHandler(activity, new int[] {0}, logs, 4));
        settingsButton(activity, form, "Diagnostica", view -> showDiagnostics(activity, activity.diagnosticsText, view));
        settingsButton(activity, form, "Libera spazio", view -> runTask(activity, "Libera spazio", () -> {
            pruneCache(activity);
            return null;
        }));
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

    /**
     * MainTextViewClickDispatcher 7: the diagnostics report, collected off the UI thread and also
     * logged; a failure goes to the label (ErrorReportRunnable 0) and frees the button.
     */
    static void showDiagnostics(MainActivity activity, TextView textView, View view) {
        textView.setText("Raccolgo la diagnostica...");
        Button button = view instanceof Button ? (Button) view : null;
        if (button != null) button.setEnabled(false);
        new Thread(() -> {
            try {
                String report = diagnosticsReport(activity);
                LorvalorSupport.appendDebugLog(activity, "diagnostics_report", report, null);
                activity.main.post(() -> {
                    textView.setText(report);
                    if (button != null) button.setEnabled(true);
                });
            } catch (Exception e) {
                activity.main.post(new ErrorReportRunnable(activity, button, "Diagnostica non riuscita", textView, e, 0));
            }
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

    /** ExceptionReporter 0: the app update check the user asked for failed; the updates label tells. */
    static void onBackgroundError0(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "apk_update_check_failed", null, updatesLabel(mainActivity), "Controllo aggiornamenti non riuscito", exception);
    }

    /** ExceptionReporter 1: the download of an app update failed. */
    static void onBackgroundError1(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "apk_update_download_failed", null, updatesLabel(mainActivity), "Download aggiornamento non riuscito", exception);
    }

    /** ExceptionReporter 2: the catalogue update the user asked for failed. */
    static void onBackgroundError2(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "catalogue_update_failed", null, updatesLabel(mainActivity), "Aggiornamento catalogo non riuscito", exception);
    }

    /** ExceptionReporter 3: the restore of the backup failed; the backup label (or the status line) tells. */
    static void onBackgroundError3(MainActivity mainActivity, Exception exception) {
        TextView label = mainActivity.backupStatusText != null && mainActivity.backupStatusText.getParent() != null
                ? mainActivity.backupStatusText : mainActivity.statusLine;
        reportFailure(mainActivity, "user_state_restore_failed", null, label, "Ripristino non riuscito", exception);
    }

    /** The updates label of the settings when they are on screen, else the status line. */
    static TextView updatesLabel(MainActivity activity) {
        return activity.updateStatusText != null && activity.updateStatusText.getParent() != null ? activity.updateStatusText : activity.statusLine;
    }

    static void onBackgroundError4(MainActivity mainActivity, Exception exception) {
        reportFailure(mainActivity, "background_error_4", null, null, "Operazione non riuscita", exception);
    }

    /** MainActivityDeferredCall 1: the progress stops; flag tells whether the button may be pressed again. */
    static void showRequestError(MainActivity activity, Exception exception, Button button, String text, ProgressBar progressBar, boolean flag, TextView label) {
        progressBar.setVisibility(View.GONE);
        reportFailure(activity, "request_failed", flag ? button : null, label, text, exception);
    }

    /** MainErrorTask 0: the install of version code (asked from the settings or the tools) failed. */
    static void onButtonError0(MainActivity activity, int code, Button button, Throwable error) {
        reportFailure(activity, "apk_update_install_failed", button, updatesLabel(activity), "Installazione della versione " + code + " non riuscita", error);
    }

    /** MainErrorTask 1: the same from the "Installa" of the update dialog. */
    static void onButtonError1(MainActivity activity, int code, Button button, Throwable error) {
        reportFailure(activity, "apk_update_install_failed", button, updatesLabel(activity), "Installazione della versione " + code + " non riuscita", error);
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

    // ---- trakt ----
    /** currentSurface while the settings are on screen (5 is the wait for a Trakt link). */
    static final int SURFACE_SETTINGS = 6;
    TextView traktStatusText;
    ProgressBar traktProgressBar;
    TextView traktDetailText;
    LinearLayout traktAccountLayout;
    Button traktPrimaryButton;
    Button traktSecondaryButton;
    Button traktTertiaryButton;
    Runnable traktPanelLoop;

    /**
     * Account state, plan limits and sync job, three buttons whose action follows that state, the
     * app credentials and the auto sync switch. The section refreshes itself while it is shown.
     */
    static void buildTraktSection(MainActivity activity, LinearLayout parent) {
        TraktSyncManager manager = TraktSyncManager.getInstance(activity);
        LinearLayout section = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        TextView header = new TextView(activity);
        header.setText("Trakt");
        header.setTextColor(Color.WHITE);
        header.setTextSize(22);
        section.addView(header);
        activity.traktStatusText = traktText(activity, section, "Leggo lo stato di Trakt...");
        activity.traktAccountLayout = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        section.addView(activity.traktAccountLayout);
        activity.traktProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        activity.traktProgressBar.setVisibility(View.GONE);
        section.addView(activity.traktProgressBar);
        activity.traktDetailText = traktText(activity, section, "");
        LinearLayout buttons = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        activity.traktPrimaryButton = new Button(activity);
        activity.traktSecondaryButton = new Button(activity);
        activity.traktTertiaryButton = new Button(activity);
        Button[] row = {activity.traktPrimaryButton, activity.traktSecondaryButton, activity.traktTertiaryButton};
        for (int mode = 0; mode < row.length; mode++) {
            row[mode].setOnClickListener(new ProgressButtonClickListener(activity, manager, activity.traktStatusText, activity.traktProgressBar,
                    activity.traktDetailText, activity.traktAccountLayout, activity.traktPrimaryButton, activity.traktSecondaryButton,
                    activity.traktTertiaryButton, mode));
            buttons.addView(row[mode]);
        }
        Button credentials = new Button(activity);
        credentials.setText("Credenziali app Trakt");
        credentials.setOnClickListener(new ClickHandler(activity, manager, activity.traktDetailText, 3));
        buttons.addView(credentials);
        section.addView(buttons);
        CheckBox autoSync = new CheckBox(activity);
        autoSync.setText("Sincronizzazione automatica");
        autoSync.setTextColor(Color.WHITE);
        autoSync.setChecked(activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getBoolean("trakt_auto_sync_enabled", true));
        autoSync.setOnCheckedChangeListener(new CheckedChangeHandler(manager, activity.traktDetailText, 0));
        section.addView(autoSync);
        parent.addView(section);
        Runnable[] loop = new Runnable[1];
        loop[0] = new TraktAuthRunnable(activity, section, manager, activity.traktProgressBar, activity.traktStatusText,
                activity.traktAccountLayout, activity.traktPrimaryButton, activity.traktSecondaryButton, activity.traktTertiaryButton, loop);
        activity.main.post(loop[0]);
    }

    static TextView traktText(MainActivity activity, LinearLayout parent, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(190, 200, 215));
        parent.addView(view);
        return view;
    }

    /**
     * One pass of the panel refresh: reads account, limits and job off the UI thread and posts
     * them to applySyncResult; reposts itself until the section leaves the screen.
     */
    static void runTraktAuth(MainActivity activity, LinearLayout layout, TraktSyncManager manager, ProgressBar progressBar, TextView codeText,
            LinearLayout accountLayout, Button firstButton, Button secondButton, Button thirdButton, Runnable[] actions) {
        if (layout.getParent() == null) return;
        activity.traktPanelLoop = actions[0];
        new Thread(() -> activity.main.post(new ActivityState(activity,
                new SyncResult(manager.getConnectionStatus(), manager.getAccountState(), manager.getJobState()), 8)), "LorvalorTraktPanel").start();
        activity.main.postDelayed(actions[0], manager.syncRunning.get() || manager.busy.get() ? 700L : 2000L);
    }

    static void applySyncResult(MainActivity activity, SyncResult result) {
        if (activity.traktStatusText == null) return;
        TraktAccount account = result.account;
        activity.traktStatusText.setText(account.linked ? "Trakt collegato: " + account.getDisplayLabel()
                : "Account Trakt non collegato." + (TextUtils.isEmpty(account.message) ? "" : " " + account.message));
        LinearLayout lines = activity.traktAccountLayout;
        lines.removeAllViews();
        if (account.linked) {
            traktText(activity, lines, "Piano: " + result.limits.describe());
            traktText(activity, lines, "Ultima sincronizzazione: " + (account.syncedAt > 0L
                    ? java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(account.syncedAt)) : "mai")
                    + (TextUtils.isEmpty(account.lastStatus) ? "" : " (" + account.lastStatus + ")"));
            traktText(activity, lines, "Eventi in coda: " + account.pendingCount);
            if (!TextUtils.isEmpty(account.message)) traktText(activity, lines, "Ultimo errore: " + account.message);
        }
        TraktJobState job = result.job;
        if (job.active) {
            activity.traktProgressBar.setVisibility(View.VISIBLE);
            activity.traktProgressBar.setIndeterminate(job.total <= 0);
            activity.traktProgressBar.setMax(Math.max(1, job.total));
            activity.traktProgressBar.setProgress(job.current);
        } else {
            activity.traktProgressBar.setVisibility(View.GONE);
        }
        if (job.active && !TextUtils.isEmpty(job.message)) activity.traktDetailText.setText(job.message);
        activity.traktPrimaryButton.setText(account.linked ? "Sincronizza ora" : "Collega account Trakt");
        activity.traktSecondaryButton.setText(job.active ? (job.paused ? "Riprendi" : "Pausa") : "Aggiorna limiti");
        activity.traktTertiaryButton.setText(job.active ? "Interrompi" : "Scollega");
        activity.traktSecondaryButton.setEnabled(account.linked);
        activity.traktTertiaryButton.setEnabled(account.linked);
    }

    /** Primary button: links an account, or syncs the linked one. */
    static void onProgressButtonClick0(MainActivity activity, TraktSyncManager traktManager, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        if (traktManager.isConnected()) {
            startTraktSync(activity, traktManager, 1);
        } else {
            startTraktLogin(activity, traktManager, statusText);
        }
    }

    /** Secondary button: pauses or resumes the running job, otherwise refreshes the plan limits. */
    static void onProgressButtonClick1(MainActivity activity, TraktSyncManager traktManager, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        TraktJobState job = traktManager.getJobState();
        if (job.active) {
            activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_job_paused", !job.paused).apply();
            detailText.setText(job.paused ? "Riprendo la sincronizzazione Trakt..." : "Metto in pausa la sincronizzazione Trakt...");
        } else {
            detailText.setText("Aggiorno i limiti del piano Trakt...");
            traktManager.scheduleLimitsRefresh(new TraktLoginCallback(activity, 1));
        }
    }

    /** Tertiary button: stops the running job, otherwise disconnects the account. */
    static void onProgressButtonClick2(MainActivity activity, TraktSyncManager traktManager, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        if (traktManager.getJobState().active) {
            cancelSync(activity);
            return;
        }
        detailText.setText("Scollego l'account Trakt...");
        traktManager.executor.execute(() -> {
            LorvalorSupport.disconnectTraktAccount(traktManager.context);
            traktManager.clearPendingDevice();
            activity.main.post(() -> detailText.setText("Account Trakt scollegato."));
        });
    }

    /**
     * Opens the device login: a dialog that shows the code and its QR once Trakt gave one, while
     * TraktBackgroundTask polls until the code is authorized, refused or expired.
     */
    static void startTraktLogin(MainActivity activity, TraktSyncManager manager, TextView resultView) {
        if (!manager.busy.compareAndSet(false, true)) {
            Toast.makeText(activity, "Collegamento Trakt gia' in corso.", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout box = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(16);
        box.setPadding(pad, pad, pad, pad);
        TextView codeView = new TextView(activity);
        codeView.setTextSize(34);
        codeView.setVisibility(View.GONE);
        box.addView(codeView);
        TextView instructions = new TextView(activity);
        box.addView(instructions);
        ImageView qrView = new ImageView(activity);
        box.addView(qrView);
        TextView statusView = new TextView(activity);
        statusView.setText("Richiedo un codice a Trakt...");
        box.addView(statusView);
        Button copyButton = new Button(activity);
        copyButton.setText("Copia codice");
        copyButton.setVisibility(View.GONE);
        box.addView(copyButton);
        Button openButton = new Button(activity);
        openButton.setText("Apri Trakt");
        openButton.setVisibility(View.GONE);
        box.addView(openButton);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Collega Trakt").setView(box).setNegativeButton("Chiudi", null).create();
        dialog.show();
        activity.currentSurface = 5;
        TraktAuthCallback callback = new TraktAuthCallback(activity, new String[1], new String[1], codeView, instructions, statusView, qrView,
                copyButton, openButton, dialog, resultView);
        manager.executor.execute(new TraktBackgroundTask(manager, callback, 1));
    }

    /**
     * Resumes polling for a device code saved before the app was left, as long as it is not
     * expired.
     */
    static void resumePendingTraktLogin(MainActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String deviceCode = prefs.getString("trakt_pending_device_code", "");
        if (TextUtils.isEmpty(deviceCode)) return;
        DeviceCodeInfo info = new DeviceCodeInfo();
        info.deviceCode = deviceCode;
        info.userCode = prefs.getString("trakt_pending_user_code", "");
        info.verificationUrl = prefs.getString("trakt_pending_verify_url", "");
        info.nextPollMillis = prefs.getLong("trakt_pending_created_at", 0L);
        info.expiresAtMillis = prefs.getLong("trakt_pending_expires_in", 0L);
        info.intervalSeconds = prefs.getLong("trakt_pending_interval", 5L);
        if (System.currentTimeMillis() > info.nextPollMillis + info.expiresAtMillis * 1000L) return;
        TraktSyncManager manager = TraktSyncManager.getInstance(activity);
        if (!manager.busy.compareAndSet(false, true)) return;
        manager.executor.execute(new UiTaskRunnable(manager, new TraktLoginCallback(activity, 1), info, 22));
    }

    /**
     * Runs a sync job now; mode 1 also exports the library to Collection and lists. The panel's
     * views, when shown, follow it.
     */
    static void startTraktSync(MainActivity activity, TraktSyncManager manager, int mode) {
        if (!manager.syncRunning.compareAndSet(false, true)) {
            Toast.makeText(activity, "Sincronizzazione Trakt gia' in corso.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activity.traktProgressBar != null) {
            activity.traktProgressBar.setVisibility(View.VISIBLE);
            activity.traktProgressBar.setIndeterminate(true);
        }
        manager.executor.execute(new tasks.BackgroundRunnable(manager, mode,
                new TraktSyncCallback(activity, activity.traktStatusText, activity.traktProgressBar, activity.traktDetailText), 7));
    }

    static void scheduleSync(MainActivity activity) {
        TraktSyncManager manager = TraktSyncManager.getInstance(activity);
        if (!manager.isConnected()) {
            Toast.makeText(activity, "Collega prima un account Trakt.", Toast.LENGTH_LONG).show();
            return;
        }
        startTraktSync(activity, manager, 1);
    }

    /** Asks the running job to stop before its next item. */
    static void cancelSync(MainActivity activity) {
        activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_job_stop_requested", true).apply();
        Toast.makeText(activity, "Interrompo la sincronizzazione Trakt...", Toast.LENGTH_SHORT).show();
    }

    /** The sync when the app comes to the foreground, subject to the auto sync setting. */
    static void startBackgroundSync(MainActivity activity) {
        TraktSyncManager.getInstance(activity).requestAutoSync("foreground", new TraktLoginCallback(activity, 0));
    }

    static void onTraktCheckedChange(TraktSyncManager traktSyncManager, TextView textView, CompoundButton compoundButton, boolean flag) {
        traktSyncManager.context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_auto_sync_enabled", flag).apply();
        textView.setText(flag ? "Sincronizzazione automatica Trakt attiva." : "Sincronizzazione automatica Trakt disattivata.");
    }

    /**
     * Asks for the client id and secret of the Trakt app as two steps of a form (addInputForm); the
     * secret, sent with two presses as it replaces the saved one, is stored encrypted with the
     * Keystore, as TraktConfig reads it.
     */
    static void promptTraktTokenPhoneScreenLambda(MainActivity mainActivity, TraktSyncManager traktSyncManager, TextView textView, View view) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        LinearLayout box = ViewUtils.createLinearLayout(mainActivity, LinearLayout.VERTICAL);
        EditText idField = addInputForm(mainActivity, box, null, "trakt_client_id", "Salva il Client ID", InputType.TYPE_CLASS_TEXT, false, text -> {
            prefs.edit().putString("trakt_client_id", text).apply();
            return "Client ID salvato.";
        });
        idField.setHint("Client ID");
        idField.setText(prefs.getString("trakt_client_id", ""));
        addInputForm(mainActivity, box, "Client secret", "trakt_client_secret", "Salva il secret",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, text -> {
                    try {
                        prefs.edit().putString("trakt_client_secret_cipher", TvStreamingSupport.encryptToken(text)).apply();
                    } catch (Exception e) {
                        throw new IllegalStateException("Credenziali Trakt non salvate: " + TraktSyncManager.errorMessage(e), e);
                    }
                    mainActivity.main.post(() -> textView.setText("Credenziali Trakt salvate."));
                    return "Credenziali Trakt salvate.";
                });
        new AlertDialog.Builder(mainActivity).setTitle("Credenziali app Trakt").setView(box).setNegativeButton("Chiudi", null).show();
    }

    /** The verification URL as a QR code, black on white, sizePx square. */
    public Bitmap createQrBitmap(String url, int sizePx) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx);
        int[] pixels = new int[sizePx * sizePx];
        for (int y = 0; y < sizePx; y++) {
            for (int x = 0; x < sizePx; x++) pixels[y * sizePx + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
    }

    public String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public void copyTextToClipboard(String label, String text) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * After a sync changed the user state: the Trakt panel and the TV home channels are redrawn.
     */
    public void refreshAfterUserStateChange() {
        if (traktPanelLoop != null) main.post(traktPanelLoop);
        TvHomePublisher.scheduleRefresh(this, "trakt_sync");
    }

    // ---- user lists and playlist import ----
    /** currentSurface while the libraries, a list of one of them or an imported playlist is on screen. */
    static final int SURFACE_USER_LISTS = 23;
    /** The user-lists surface: its label, its wait and its send button. */
    TextView userListLabel;
    ProgressBar userListProgress;
    Button userListSendButton;
    /** The list on screen as lines under its title: what "Invia l'elenco" sends. */
    String userListTitle = "";
    final ArrayList<String> userListLines = new ArrayList<>();
    /** The catalogue tracks of the last playlist read from a Telegram link. */
    final ArrayList<MediaEntry> importedTracks = new ArrayList<>();

    /** The details page's "Libreria": the library of the entry is read, then its menu opens (UiTaskRunnable 7). */
    static void showEntryLibrary(MainActivity activity, MediaEntry entry) {
        new Thread(() -> {
            for (Object library : rowsOf(activity.repository::getLibraries)) {
                if (((UserEntry) library).id == entry.libraryId) activity.main.post(new UiTaskRunnable(activity, entry, library, 7));
            }
        }, "lorvalor-entry-library").start();
    }

    /**
     * The details page's "Elenchi": the lists about the entry (its year, its genre, its initial, its
     * series, its container, the copies of an episode, its title in its library and in the catalogue);
     * the one picked shows as the lists of a library do.
     */
    static void showEntryLists(MainActivity activity, MediaEntry entry) {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("Stesso anno", "Stesso genere", "Stessa iniziale", "Dallo stesso contenitore",
                "Titolo nella libreria", "Titolo nel catalogo"));
        ArrayList<ListProvider> lists = new ArrayList<>(Arrays.asList(new ListSupplier(activity, entry, 4), new ListSupplier(activity, entry, 5),
                new ItemListDispatch(activity, entry, 9), new ListSupplier(activity, entry, 9), new ItemListDispatch(activity, entry, 15),
                new ItemListDispatch(activity, entry, 16)));
        if ("episode".equals(entry.type)) {
            labels.addAll(Arrays.asList("Episodi della serie", "Copie dell'episodio"));
            lists.addAll(Arrays.asList(new ListSupplier(activity, entry, 6), new ItemListDispatch(activity, entry, 11)));
        }
        UserEntry source = new UserEntry(entry.libraryId, entry.displayTitle(), "", "", "");
        new AlertDialog.Builder(activity).setTitle(entry.displayTitle()).setItems(labels.toArray(new String[0]),
                (dialog, which) -> loadListOf(activity, source, labels.get(which), lists.get(which))).show();
    }

    /** UiTaskRunnable 7: the library of an entry read: the library's menu. */
    static void onUserEntryLoaded(MainActivity mainActivity, MediaEntry mediaEntry, UserEntry userEntry) {
        showUserEntryMenu(mainActivity, userEntry, mediaEntry.displayTitle() + " · " + userEntry.name);
    }

    /**
     * What can be done with a library: open it, list its titles, its Telegram files or what was
     * watched of it, open it on a genre, see all the libraries, import a playlist from a Telegram
     * link (music) and fetch the packages of its bot again.
     */
    static void showUserEntryMenu(MainActivity activity, UserEntry library, String title) {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("Apri la libreria", "Titoli", "File su Telegram", "In corso e visti", "Generi", "Tutte le librerie"));
        ArrayList<ListProvider> lists = libraryLists(activity, library, labels);
        if ("music".equals(library.type)) labels.add("Importa playlist da un link Telegram");
        if (!library.botUsername.isEmpty()) labels.add("Aggiorna dal bot @" + library.botUsername);
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels.toArray(new String[0]), (dialog, which) -> {
            if (which == 0) {
                activity.loadMedia(library.id, true);
            } else if (which <= 3) {
                loadUserList(activity, library, which - 1, labels.get(which));
            } else if (which == 4) {
                chooseLibraryGenre(activity, library);
            } else if (which == 5) {
                showUserLists(activity, library);
            } else if (which < 6 + lists.size()) {
                loadListOf(activity, library, labels.get(which), lists.get(which - 6));
            } else if (labels.get(which).startsWith("Importa")) {
                promptPlaylistImport(activity, library);
            } else {
                new DialogActionRunner(activity, library, library.botUsername, 1).run();
            }
        }).show();
    }

    /**
     * The other lists of a library, their labels added to labels: by its kind (the artists,
     * albums, playlists or random tracks of music; the series and what is being watched of the
     * others), then its favourites, what is in progress, watched, not watched yet and added last.
     */
    static ArrayList<ListProvider> libraryLists(MainActivity activity, UserEntry library, ArrayList<String> labels) {
        MediaEntry source = libraryEntry(library);
        ArrayList<ListProvider> lists = new ArrayList<>();
        if ("music".equals(library.type)) {
            lists.addAll(Arrays.asList(new ItemListDispatch(activity, source, 23), new ItemListDispatch(activity, source, 24),
                    new ItemListDispatch(activity, source, 27), new ItemListDispatch(activity, source, 7)));
            labels.addAll(Arrays.asList("Artisti", "Album", "Playlist", "Brani a caso"));
        } else {
            if ("series".equals(library.type)) {
                lists.add(new ItemListDispatch(activity, source, 22));
                labels.add("Serie");
            }
            lists.add(new ItemListDispatch(activity, source, 17));
            labels.add("Continua a guardare");
        }
        lists.addAll(Arrays.asList(new ListSupplier(activity, source, 0), new ListSupplier(activity, source, 1), new ListSupplier(activity, source, 2),
                new ListSupplier(activity, source, 3), new ListSupplier(activity, source, 8)));
        labels.addAll(Arrays.asList("Preferiti", "In corso", "Visti", "Da vedere", "Ultime aggiunte"));
        return lists;
    }

    /** One list of entries (list) on the user-lists surface under source's name; one opens as from the home (MainListTask 0). */
    static void loadListOf(MainActivity activity, UserEntry source, String name, ListProvider list) {
        beginUserLists(activity, source.name + " · " + name);
        activity.userListLabel.setText("Carico...");
        new Thread(() -> activity.main.post(new MainListTask(activity, source, list.run(), 0)), "lorvalor-user-list").start();
    }

    /**
     * The frame of the user-lists surface: the title, the chat the list is sent to (Saved Messages
     * unless another was picked), the send button, its wait and a label.
     */
    static void beginUserLists(MainActivity activity, String title) {
        beginSurface(activity, SURFACE_USER_LISTS);
        addText(activity, activity.rowsColumn, title, activity.phoneSurface ? 20 : 26, Color.WHITE).setTypeface(Typeface.DEFAULT_BOLD);
        SharedPreferences prefs = settings(activity);
        LinearLayout bar = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        activity.rowsColumn.addView(bar);
        Button chat = addButton(activity, bar, "Invia a: " + new ChatTarget(0L, prefs.getString("user_list_chat_title", ""), "", false).title, null);
        chat.setOnClickListener(view -> chooseUserListChat(activity, chat));
        activity.userListSendButton = addButton(activity, bar, "Invia l'elenco", view -> sendUserList(activity));
        activity.userListProgress = new ProgressBar(activity);
        activity.userListProgress.setVisibility(View.GONE);
        bar.addView(activity.userListProgress);
        long sent = prefs.getLong("user_list_sent_ms", 0L);
        activity.userListLabel = addText(activity, activity.rowsColumn, sent == 0L ? "" : "Ultimo elenco inviato: " + TvStreamingSupport.formatDateTime(sent),
                14, Color.rgb(166, 178, 194));
        activity.userListTitle = title;
        activity.userListLines.clear();
    }

    /** All the libraries of the catalogue, the focus on one (b_2 11 shows them). */
    static void showUserLists(MainActivity activity, UserEntry focus) {
        beginUserLists(activity, "Librerie del catalogo");
        activity.userListLabel.setText("Leggo le librerie...");
        new Thread(() -> activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(activity, "Librerie del catalogo",
                rowsOf(activity.repository::getLibraries), focus, 11)), "lorvalor-user-lists").start();
    }

    /** b_2 11: the libraries under the title string, each a row that opens its menu; userEntry (may be null) takes the focus. */
    public static void applyUserEntryList(MainActivity mainActivity, String string, List list, UserEntry userEntry) {
        if (mainActivity.currentSurface != SURFACE_USER_LISTS || !string.equals(mainActivity.userListTitle)) return;
        mainActivity.userListLabel.setText(list.isEmpty() ? "Nessuna libreria nel catalogo." : list.size() + (list.size() == 1 ? " libreria" : " librerie"));
        for (Object item : list) {
            UserEntry library = (UserEntry) item;
            String line = library.name + " · " + libraryKindLabel(library.type) + (library.botUsername.isEmpty() ? "" : " · bot @" + library.botUsername);
            Button row = addButton(mainActivity, mainActivity.rowsColumn, line, view -> showUserEntryMenu(mainActivity, library, library.name));
            mainActivity.userListLines.add(line);
            if (userEntry != null && userEntry.id == library.id) row.requestFocus();
        }
    }

    /** A list of the library, read off the UI thread (ListTaskSupplier kind) and shown by MainListTask (1 for the files). */
    static void loadUserList(MainActivity activity, UserEntry library, int kind, String name) {
        beginUserLists(activity, library.name + " · " + name);
        activity.userListLabel.setText("Carico...");
        new Thread(() -> {
            List items = new ListTaskSupplier(activity, library, kind).run();
            activity.main.post(new MainListTask(activity, library, items, kind == 1 ? 1 : 0));
        }, "lorvalor-user-list").start();
    }

    /** ListTaskSupplier 0: the titles of the library, as its grid lists them. */
    static List loadEntryItems(MainActivity activity, UserEntry source) {
        return rowsOf(() -> activity.repository.getLibraryItems(LIBRARY_PAGE, source.id));
    }

    /** ListTaskSupplier 1: the Telegram files of the library's playable items, item by item, each with its parts. */
    static List loadEntryFiles(MainActivity activity, UserEntry source) {
        ArrayList files = new ArrayList();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        if (db == null) return files;
        try (Cursor cursor = db.rawQuery("SELECT id FROM media_items WHERE library_id=? AND type NOT IN ('series','season','album','artist')"
                + " ORDER BY COALESCE(sort_title, title, file_name) COLLATE NOCASE, id LIMIT ?", new String[]{String.valueOf(source.id), String.valueOf(LIBRARY_PAGE)})) {
            while (cursor.moveToNext()) files.addAll(LibraryRepository.loadItemParts(db, cursor.getLong(0)));
        } catch (RuntimeException e) {
            Log.w("LorvalorTV", "files of library " + source.id + " read failed", e);
        } finally {
            db.close();
        }
        return files;
    }

    /** ListTaskSupplier 2: what of the library was watched or is in progress, the latest first. */
    static List loadEntryRecords(MainActivity activity, UserEntry source) {
        return rowsOf(() -> activity.repository.queryMediaItems(" WHERE i.library_id=? AND (pp.item_id IS NOT NULL OR COALESCE(ws.watched,0)=1) ",
                new String[]{String.valueOf(source.id)}, LIBRARY_PAGE, 0, " ORDER BY COALESCE(pp.updated_at, ws.updated_at, i.updated_at, i.created_at) DESC, i.id DESC ", false));
    }

    /** A list read for the library shown now: its count on the label. */
    static boolean showingUserList(MainActivity activity, UserEntry source, List items) {
        if (activity.currentSurface != SURFACE_USER_LISTS || !activity.userListTitle.startsWith(source.name + " · ")) return false;
        activity.userListLabel.setText(items.isEmpty() ? "Nessun elemento." : items.size() + (items.size() == 1 ? " elemento" : " elementi"));
        return true;
    }

    /** MainListTask 0: titles of the library (all, or those watched or in progress); one opens as from the home. */
    static void onUserListTask0(MainActivity activity, UserEntry source, List items) {
        if (!showingUserList(activity, source, items)) return;
        for (Object item : items) {
            MediaEntry entry = (MediaEntry) item;
            String line = entry.displayTitle() + (entry.watched ? "  ✓" : entry.progressPercent() > 0 ? "  " + entry.progressPercent() + "%" : "");
            addButton(activity, activity.rowsColumn, line, view -> openMediaEntry(activity, entry, view));
            activity.userListLines.add(line);
        }
    }

    /** MainListTask 1: the Telegram files of the library with their size; one plays as a t.me file does, the list sent gives their links. */
    static void onUserListTask1(MainActivity activity, UserEntry source, List items) {
        if (!showingUserList(activity, source, items)) return;
        for (Object item : items) {
            ChatTarget2 part = (ChatTarget2) item;
            ArrayList<ChatTarget2> parts = new ArrayList<>();
            parts.add(part);
            MediaGroup group = new MediaGroup(part.fileName, parts, part.sizeBytes, 0L, false, false);
            addButton(activity, activity.rowsColumn, part.fileName + " · " + TvStreamingSupport.formatBytes(part.sizeBytes), view -> playTelegramGroup(activity, group));
            activity.userListLines.add(part.fileName + " " + messageLink(part));
        }
    }

    /** "Generi": the genres of the library's titles; the one picked opens the library on it (DialogActionRunner 0). */
    static void chooseLibraryGenre(MainActivity activity, UserEntry library) {
        new Thread(() -> {
            ArrayList<String> genres = libraryGenreNames(activity, library.id);
            activity.main.post(() -> {
                if (genres.isEmpty()) {
                    Toast.makeText(activity, "Nessun genere in " + library.name + ".", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("Generi di " + library.name).setItems(genres.toArray(new String[0]),
                        (dialog, which) -> new DialogActionRunner(activity, library, genres.get(which), 0).run()).show();
            });
        }, "lorvalor-library-genres").start();
    }

    /** DialogActionRunner 0: the library grid on the genre name. */
    static void handleUserEntryAction(MainActivity activity, UserEntry target, String name) {
        openLibraryFiltered(activity, target.id, name, "");
    }

    /**
     * DialogActionRunner 1: the library brought up to date from its bot (name): the bot's chat is
     * looked up and handleTdRequestResult imports the packages not imported yet.
     */
    static void handleUserEntryUpdate(MainActivity activity, UserEntry target, String name) {
        activity.statusLine.setText("Aggiorno " + target.name + " da @" + name + "...");
        AppSession.INSTANCE.sendRequest(new TdApi.SearchPublicChat(name)).whenComplete(new RequestCallback(0, null, name, activity));
    }

    /** "Invia a": Saved Messages or one of the account's channels; DeferredActionRunnable 2 keeps the pick. */
    static void chooseUserListChat(MainActivity activity, Button button) {
        activity.userListLabel.setText("Leggo i canali Telegram...");
        new Thread(() -> {
            try {
                ArrayList<UserLabel> channels = AppSession.INSTANCE.listChannels();
                ArrayList<ChatTarget> targets = new ArrayList<>();
                targets.add(new ChatTarget(0L, "", "", false));
                for (UserLabel channel : channels) targets.add(new ChatTarget(channel.userId, channel.title, channel.username, true));
                String[] names = new String[targets.size()];
                for (int i = 0; i < names.length; i++) names[i] = targets.get(i).title;
                activity.main.post(() -> new AlertDialog.Builder(activity).setTitle("Invia gli elenchi a").setItems(names, (dialog, which) ->
                        new DeferredActionRunnable(activity, targets.get(which), settings(activity), activity.userListLabel, button, "user_list_chat").run()).show());
            } catch (Exception e) {
                activity.main.post(new MainActivityDeferredCall(activity, e, button, "Canali non disponibili", activity.userListProgress, true, activity.userListLabel));
            }
        }, "lorvalor-user-list-chats").start();
    }

    /** DeferredActionRunnable 2: the chat picked for the lists, kept under the keys string_id and string_title, on its button. */
    static void runDeferredAction2(MainActivity activity, ChatTarget chatTarget, SharedPreferences sharedPreferences, TextView label, Button button, String string) {
        sharedPreferences.edit().putLong(string + "_id", chatTarget.chatId).putString(string + "_title", chatTarget.chatId == 0L ? "" : chatTarget.title).apply();
        button.setText("Invia a: " + chatTarget.title);
        label.setText("Gli elenchi vanno a " + chatTarget.title + (chatTarget.subtitle.isEmpty() ? "." : " (@" + chatTarget.subtitle + ")."));
    }

    /**
     * "Invia l'elenco": the list on screen, under its title, as a message to the chat picked (Saved
     * Messages by default), cut to Telegram's 4096 characters; MainActivityDeferredCall gives the outcome.
     */
    static void sendUserList(MainActivity activity) {
        SharedPreferences prefs = settings(activity);
        long chatId = prefs.getLong("user_list_chat_id", 0L);
        ChatTarget target = new ChatTarget(chatId, prefs.getString("user_list_chat_title", ""), "", chatId != 0L);
        String title = activity.userListTitle;
        String text = title + "\n" + TextUtils.join("\n", activity.userListLines);
        String message = text.length() > 4096 ? text.substring(0, 4096) : text;
        Button button = activity.userListSendButton;
        TextView label = activity.userListLabel;
        ProgressBar progress = activity.userListProgress;
        button.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                AppSession session = AppSession.INSTANCE;
                session.ensureStarted(activity);
                session.awaitReady(30000L);
                session.sendTextMessage(chatId == 0L ? session.savedMessagesChatId() : chatId, message);
                activity.main.post(new MainActivityDeferredCall(activity, true, prefs, target, button, title, label));
            } catch (Exception e) {
                activity.main.post(new MainActivityDeferredCall(activity, e, button, "Invio a " + target.title + " non riuscito", progress, true, label));
            }
        }, "lorvalor-user-list-send").start();
    }

    /** MainActivityDeferredCall 0: the list text went to chatTarget; flag lets the button be pressed again; the time is kept. */
    static void applyChatTarget(MainActivity activity, boolean flag, SharedPreferences sharedPreferences, ChatTarget chatTarget, Button button, String text, TextView label) {
        long now = System.currentTimeMillis();
        sharedPreferences.edit().putLong("user_list_sent_ms", now).apply();
        if (activity.userListProgress != null) activity.userListProgress.setVisibility(View.GONE);
        button.setEnabled(flag);
        label.setText("\"" + text + "\" inviato a " + chatTarget.title + " (" + TvStreamingSupport.formatDateTime(now) + ").");
    }

    /** A music library's "Importa playlist": the t.me link of the tracks and the name of the playlist. */
    static void promptPlaylistImport(MainActivity activity, UserEntry library) {
        LinearLayout form = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        EditText link = telegramField(activity, form, "Link Telegram, es. https://t.me/...", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText name = telegramField(activity, form, "Nome della playlist", InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(activity).setTitle("Importa playlist in " + library.name).setView(form)
                .setPositiveButton("Importa", (dialog, which) -> importPlaylistLink(activity, library, link.getText().toString().trim(), name.getText().toString().trim()))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Reads the files of the link (TelegramLinkResolver) off the UI thread and keeps those that are
     * tracks of the library. The import is a MediaItem2: uri the link, name the playlist, artist the
     * library, position the id of the playlist already so named (0: none), duration the tracks'
     * total length.
     */
    static void importPlaylistLink(MainActivity activity, UserEntry library, String link, String name) {
        if (name.isEmpty()) {
            Toast.makeText(activity, "Dai un nome alla playlist.", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.statusLine.setText("Leggo il link Telegram...");
        new Thread(() -> {
            try {
                ArrayList<MediaEntry> tracks = linkTracks(activity, library, new TelegramLinkResolver(activity).resolveShareLink(link));
                long existing = 0L;
                for (Object playlist : activity.repository.loadPlaylists()) {
                    if (((TimedValue) playlist).text.equals(name)) existing = ((TimedValue) playlist).timestamp;
                }
                long length = 0L;
                for (MediaEntry track : tracks) length += MusicPlaybackService.durationMsFor(track);
                MediaItem2 item = new MediaItem2(existing, length, link, name, library.name, true);
                activity.main.post(() -> offerPlaylistImport(activity, item, tracks));
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "playlist_import_failed", AppSession.statusText(e), e);
                activity.main.post(() -> activity.statusLine.setText("Importazione playlist non riuscita: " + AppSession.statusText(e)));
            }
        }, "lorvalor-playlist-import").start();
    }

    /**
     * The tracks of the library whose Telegram file is one of the link's files, in the link's order:
     * a file matches on its chat (the link's /c/ id or chat:<id>, kept as -100... in the catalogue)
     * and its message (the link's id, or TDLib's id << 20), on the item's parts or on the item.
     */
    static ArrayList<MediaEntry> linkTracks(MainActivity activity, UserEntry library, Selection selection) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        SQLiteDatabase db = MediaDatabaseUtils.getExistingMediaDb(activity);
        if (db == null) return new ArrayList<>();
        try {
            for (Object choice : selection.items) {
                for (Object file : ((MediaGroup) choice).parts) {
                    ChatTarget2 part = (ChatTarget2) file;
                    String chat = part.chatRef.replace("chat:", "");
                    if (chat.matches("[0-9]{8,}")) chat = "-100" + chat;
                    long message = MediaItem2.parseLongOrZero(part.numericRef);
                    try (Cursor cursor = db.rawQuery("SELECT i.id FROM media_items i LEFT JOIN media_item_parts p ON p.item_id=i.id WHERE i.library_id=?1 AND i.type='track'"
                            + " AND ((p.channel_id=?2 AND p.message_id IN (?3, ?4)) OR (i.file_channel_id=?2 AND i.file_message_id IN (?3, ?4))) LIMIT 1",
                            new String[]{String.valueOf(library.id), chat, String.valueOf(message), String.valueOf(message << 20)})) {
                        if (cursor.moveToFirst()) ids.add(cursor.getLong(0));
                    }
                }
            }
        } finally {
            db.close();
        }
        ArrayList<MediaEntry> tracks = new ArrayList<>();
        for (long id : ids) {
            MediaEntry track = activity.repository.getItem(id);
            if (track != null) tracks.add(track);
        }
        return tracks;
    }

    /** The tracks found are kept; a new name saves the playlist at once, a name in use asks first (MainDialogClickListener2 0). */
    static void offerPlaylistImport(MainActivity activity, MediaItem2 item, ArrayList<MediaEntry> tracks) {
        if (tracks.isEmpty()) {
            activity.statusLine.setText("Nessun file del link è un brano di " + item.artist + ".");
            return;
        }
        activity.statusLine.setText(tracks.size() + (tracks.size() == 1 ? " brano" : " brani") + " dal link.");
        activity.importedTracks.clear();
        activity.importedTracks.addAll(tracks);
        if (item.position == 0L) {
            new Thread(() -> storeImportedPlaylist(activity, item), "lorvalor-playlist-save").start();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Playlist \"" + item.name + "\"")
                .setMessage("Esiste già una playlist con questo nome. La sostituisco con i " + tracks.size() + " brani del link?")
                .setPositiveButton("Sostituisci", new MainDialogClickListener2(activity, item, 0))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /** MainDialogClickListener2 0: the playlist of that name gives way to the tracks of the link. */
    static void overwriteExistingPlaylist(MainActivity activity, MediaItem2 item, DialogInterface dialogInterface, int which) {
        new Thread(() -> storeImportedPlaylist(activity, item), "lorvalor-playlist-save").start();
    }

    /**
     * Off the UI thread: the playlist of the name (the old one deleted first) with the tracks in the
     * link's order; then how to load them in the music queue (MainDialogClickListener2 1 to 3).
     */
    static void storeImportedPlaylist(MainActivity activity, MediaItem2 item) {
        if (item.position > 0L) deleteMusicPlaylist(activity, item.position);
        long playlistId = activity.repository.createMusicPlaylist(item.name);
        for (MediaEntry track : activity.importedTracks) activity.repository.addPlaylistTrack(playlistId, track.rowId);
        ArrayList playlists = activity.repository.loadPlaylists();
        activity.main.post(() -> {
            activity.musicPlaylists.clear();
            activity.musicPlaylists.addAll(playlists);
            new AlertDialog.Builder(activity).setTitle("Playlist \"" + item.name + "\" salvata")
                    .setMessage(activity.importedTracks.size() + " brani. Come li carico nella coda musica?")
                    .setPositiveButton("In ordine casuale", new MainDialogClickListener2(activity, item, 3))
                    .setNeutralButton("Riproduci e apri il player", new MainDialogClickListener2(activity, item, 2))
                    .setNegativeButton("In ordine", new MainDialogClickListener2(activity, item, 1))
                    .show();
        });
    }

    /** MainDialogClickListener2 1: the tracks become the music list in the playlist's order; one picked plays the list from it. */
    static void loadDlnaPlaylistWithoutShuffle(MainActivity activity, MediaItem2 item, DialogInterface dialogInterface, int which) {
        showImportedTracks(activity, item, new ArrayList<>(activity.importedTracks), 0);
    }

    /**
     * MainDialogClickListener2 2: the same, then the queue plays from the first track (on the DLNA
     * renderer when the music service has one) and the player opens.
     */
    static void loadDlnaAndShowPlayer(MainActivity activity, MediaItem2 item, DialogInterface dialogInterface, int which) {
        showImportedTracks(activity, item, new ArrayList<>(activity.importedTracks), 0);
        playLocalTrackAt(0, null, activity);
    }

    /** MainDialogClickListener2 3 (the default): the tracks shuffled replace the music list and play from the first. */
    static void loadDlnaAndShuffle(MainActivity activity, MediaItem2 item, DialogInterface dialogInterface, int which) {
        ArrayList<MediaEntry> tracks = new ArrayList<>(activity.importedTracks);
        Collections.shuffle(tracks);
        showImportedTracks(activity, item, tracks, 2);
        playLocalTrackAt(0, null, activity);
    }

    /** The music rows on the user-lists surface, under the playlist's name, filled by MainListTask2 (0 shows, 2 replaces). */
    static void showImportedTracks(MainActivity activity, MediaItem2 item, List tracks, int action) {
        beginUserLists(activity, item.name);
        activity.userListLabel.setText(tracks.size() + " brani · " + item.uri);
        for (Object track : tracks) activity.userListLines.add(((MediaEntry) track).title);
        if (activity.musicRows == null) activity.musicRows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        detach(activity.musicRows);
        activity.rowsColumn.addView(activity.musicRows);
        new MainListTask2(activity, item, tracks, action).run();
    }

    // ---- numbered and short-named handlers ----
    /** The panel kind of the app menu and the surface of the tools ("Strumenti"), built here. */
    static final int PANEL_MENU = 30;
    static final int SURFACE_TOOLS = 30;
    /** The app menu: entry i is MenuClickListener i, whose task is ActivityRunnable i. */
    static final String[] APP_MENU = {"Home", "Preferiti", "Cerca", "Playlist musicali", "Download", "Account Telegram", "Impostazioni",
            "Strumenti", "Messaggi", "Aiuto", "Info", "Importa catalogo", "Interrompi sincronizzazione Trakt", "Ricarica catalogo",
            "Cerca aggiornamenti", "Backup su Telegram", "Ripristina backup", "Sincronizza Trakt", "Collega Trakt", "Cerca renderer DLNA",
            "Apri un link Telegram", "Aggiorna la Home Android TV", "Riprova la riproduzione interrotta", "Libera spazio", "Log di debug",
            "Riconnetti Telegram", "Esci dall'account Telegram", "Cancella cronologia", "Disconnetti Telegram", "Esci dall'app"};
    /** The quick actions of the tools: button i is ActivityClickListener2 i. */
    static final String[] TOOLS_ACTIONS = {"Riconnetti Telegram", "Disconnetti Telegram", "Accesso Telegram", "Esci dall'account Telegram",
            "Ricarica catalogo", "Cancella cronologia", "Cerca aggiornamenti", "Installa aggiornamento", "Backup su Telegram",
            "Ripristina backup", "Collega Trakt", "Sincronizza Trakt", "Interrompi sincronizzazione Trakt", "Sincronizzazione automatica Trakt",
            "Riprendi il collegamento Trakt", "Credenziali app Trakt", "Apri un link Telegram", "Riprova la riproduzione interrotta",
            "Log di debug", "Invia il log", "Svuota il log", "Messaggi", "Impostazioni"};
    /** The tools' buttons with a label of their own: button i is ButtonClickListener2 i. */
    static final String[] TOOLS_SERVICES = {"Canale catalogo", "Importa catalogo", "Home Android TV", "Diagnostica", "Account Trakt"};
    /** What can be done with a typed link or text: button i is ActionClickListener2 i. */
    static final String[] TEXT_ACTIONS = {"Apri su Telegram", "Cerca nel catalogo", "Copia", "Apri con un'altra app", "Codice QR", "Condividi"};
    /** When the tools were opened: their state lines (MainTimedTask) refresh while this visit lasts. */
    long toolsOpenedAt;
    final TextView[] toolsLines = new TextView[3];
    /** The tools' line for the quick actions, and the labels the background steps report to (Spazio card, Home Android TV). */
    TextView toolsMessage;
    TextView toolsSpaceText;
    TextView toolsHomeLabel;
    AlertDialog textActionsDialog;

    /** MENU that no card or row took (they show the details there): the app menu, or closes it. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) return showAppMenu(this);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The app menu in the panel over the surface: the screens and tasks of the app, one button each
     * (MenuClickListener by position). MENU opens it, and a long press on the side menu (also on the
     * phone, where the title opens the side menu); MENU again closes it.
     */
    static boolean showAppMenu(MainActivity activity) {
        if (activity.panelKind == PANEL_MENU) {
            closePanel(activity);
            return true;
        }
        if (activity.phoneSurface) activity.drawer.setVisibility(View.GONE);
        activity.panelLayout.removeAllViews();
        for (int i = 0; i < APP_MENU.length; i++) {
            activity.panelLayout.addView(headerButton(activity, APP_MENU[i], -1, new MenuClickListener(activity, i)));
        }
        showPanel(activity, PANEL_MENU, "Menu", activity.panelScroll, activity.panelTitle, activity.panelButton, new View[0], new View[0]);
        return true;
    }

    /**
     * MenuClickListener 0 to 29, an entry of the app menu (APP_MENU): the menu closes, then the
     * entry's task runs (ActivityRunnable with the same number), posted so that it comes after the
     * focus went back where it was.
     */
    static void openMenuEntry(MainActivity activity, int entry) {
        closePanel(activity);
        activity.main.post(new ActivityRunnable(activity, entry));
    }

    static void onMenuClick0(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 0);
    }

    static void onMenuClick1(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 1);
    }

    static void onMenuClick2(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 2);
    }

    static void onMenuClick3(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 3);
    }

    static void onMenuClick4(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 4);
    }

    static void onMenuClick5(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 5);
    }

    static void onMenuClick6(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 6);
    }

    static void onMenuClick7(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 7);
    }

    static void onMenuClick8(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 8);
    }

    static void onMenuClick9(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 9);
    }

    static void onMenuClick10(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 10);
    }

    static void onMenuClick11(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 11);
    }

    static void onMenuClick12(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 12);
    }

    static void onMenuClick13(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 13);
    }

    static void onMenuClick14(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 14);
    }

    static void onMenuClick15(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 15);
    }

    static void onMenuClick16(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 16);
    }

    static void onMenuClick17(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 17);
    }

    static void onMenuClick18(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 18);
    }

    static void onMenuClick19(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 19);
    }

    static void onMenuClick20(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 20);
    }

    static void onMenuClick21(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 21);
    }

    static void onMenuClick22(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 22);
    }

    static void onMenuClick23(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 23);
    }

    static void onMenuClick24(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 24);
    }

    static void onMenuClick25(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 25);
    }

    static void onMenuClick26(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 26);
    }

    static void onMenuClick27(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 27);
    }

    static void onMenuClick28(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 28);
    }

    /** MenuClickListener 29, and any other index: the last entry. */
    static void onMenuClick29(MainActivity mainActivity, View view) {
        openMenuEntry(mainActivity, 29);
    }

    /** ActivityRunnable 0, menu "Home". */
    static void menuHome(MainActivity activity) {
        showHomeScreen(activity);
    }

    /** ActivityRunnable 1, menu "Preferiti". */
    static void menuFavorites(MainActivity activity) {
        openFavorites(activity);
    }

    /** ActivityRunnable 2, menu "Cerca": the search screen (MainActivityTaskDispatcher 8). */
    static void menuSearch(MainActivity activity) {
        new MainActivityTaskDispatcher(activity, 8).run();
    }

    /** ActivityRunnable 3, menu "Playlist musicali". */
    static void menuPlaylists(MainActivity activity) {
        loadPlaylists(activity);
    }

    /** ActivityRunnable 4, menu "Download". */
    static void menuDownloads(MainActivity activity) {
        openDownloads(activity);
    }

    /** ActivityRunnable 5, menu "Account Telegram". */
    static void menuAccount(MainActivity activity) {
        showAccountScreen(activity);
    }

    /** ActivityRunnable 6, menu "Impostazioni". */
    static void menuSettings(MainActivity activity) {
        openSettingsScreen(activity);
    }

    /** ActivityRunnable 7, menu "Strumenti". */
    static void menuTools(MainActivity activity) {
        showToolsSurface(activity);
    }

    /** ActivityRunnable 8, menu "Messaggi": the message log. */
    static void menuMessages(MainActivity activity) {
        showMessageLog(activity);
    }

    /** ActivityRunnable 9, menu "Aiuto". */
    static void menuHelp(MainActivity activity) {
        showHelp(activity);
    }

    /** ActivityRunnable 10, menu "Info". */
    static void menuAbout(MainActivity activity) {
        showAboutDialog(activity);
    }

    /** ActivityRunnable 11, menu "Importa catalogo": from the chosen channel; the status line follows the import. */
    static void menuImportCatalogue(MainActivity activity) {
        importTelegramCatalog(activity, activity.statusLine);
    }

    /** ActivityRunnable 12, menu "Interrompi sincronizzazione Trakt". */
    static void menuStopTraktSync(MainActivity activity) {
        cancelSync(activity);
    }

    /** ActivityRunnable 13, menu "Ricarica catalogo": every page read is dropped and what is shown is read again (MainTaskDispatcher 1). */
    static void menuReloadCatalogue(MainActivity activity) {
        new MainTaskDispatcher(activity, 1).run();
    }

    /** ActivityRunnable 14, menu "Cerca aggiornamenti" (MainActivityTaskDispatcher 21). */
    static void menuCheckUpdates(MainActivity activity) {
        new MainActivityTaskDispatcher(activity, 21).run();
    }

    /** ActivityRunnable 15, menu "Backup su Telegram" (MainActivityTaskDispatcher 23). */
    static void menuBackupToTelegram(MainActivity activity) {
        new MainActivityTaskDispatcher(activity, 23).run();
    }

    /** ActivityRunnable 16, menu "Ripristina backup" (MainActivityTaskDispatcher 24). */
    static void menuRestoreBackup(MainActivity activity) {
        new MainActivityTaskDispatcher(activity, 24).run();
    }

    /** ActivityRunnable 17, menu "Sincronizza Trakt". */
    static void menuSyncTrakt(MainActivity activity) {
        scheduleSync(activity);
    }

    /** ActivityRunnable 18, menu "Collega Trakt": the device login; its outcome on the status line. */
    static void menuLinkTrakt(MainActivity activity) {
        startTraktLogin(activity, TraktSyncManager.getInstance(activity), activity.statusLine);
    }

    /** ActivityRunnable 19, menu "Cerca renderer DLNA". */
    static void menuFindDlna(MainActivity activity) {
        scanDlnaRenderers(activity);
    }

    /** ActivityRunnable 20, menu "Apri un link Telegram". */
    static void menuOpenTelegramLink(MainActivity activity) {
        askTextActions(activity);
    }

    /** ActivityRunnable 21, menu "Aggiorna la Home Android TV": the outcome in a toast. */
    static void menuRefreshTvHome(MainActivity activity) {
        publishTvHome(activity, null);
    }

    /** ActivityRunnable 22, menu "Riprova la riproduzione interrotta". */
    static void menuRetryPlayback(MainActivity activity) {
        retryInterruptedPlayback(activity);
    }

    /** ActivityRunnable 23, menu "Libera spazio": the outcome in a toast. */
    static void menuFreeSpace(MainActivity activity) {
        freeSpace(activity, true, false);
    }

    /** ActivityRunnable 24, menu "Log di debug". */
    static void menuDebugLog(MainActivity activity) {
        showLogs(activity);
    }

    /** ActivityRunnable 25, menu "Riconnetti Telegram". */
    static void menuReconnectTelegram(MainActivity activity) {
        connectTelegram(activity);
    }

    /** ActivityRunnable 26, menu "Esci dall'account Telegram", once confirmed. */
    static void menuSignOut(MainActivity activity) {
        confirmSignOut(activity);
    }

    /** ActivityRunnable 27, menu "Cancella cronologia", once confirmed. */
    static void menuClearHistory(MainActivity activity) {
        confirmClearHistory(activity);
    }

    /** ActivityRunnable 28, menu "Disconnetti Telegram". */
    static void menuDisconnectTelegram(MainActivity activity) {
        disconnectTelegram(activity);
    }

    /** ActivityRunnable with any other id (menu entry 29), "Esci dall'app". */
    static void menuExit(MainActivity activity) {
        activity.finish();
    }

    /** The title PlayerActivity gave up on when its Telegram session was lost, played again; a toast when none waits. */
    static void retryInterruptedPlayback(MainActivity activity) {
        if (activity.pendingRetryMediaId <= 0L) {
            Toast.makeText(activity, "Nessuna riproduzione interrotta da riprovare.", Toast.LENGTH_SHORT).show();
            return;
        }
        retryPlaybackAfterTelegramLogin(activity);
    }

    static void confirmSignOut(MainActivity activity) {
        showConfirmDialog(activity, "Esci dall'account Telegram", "La sessione Telegram di questo dispositivo viene chiusa e cancellata.",
                () -> signOutAccount(activity));
    }

    static void confirmClearHistory(MainActivity activity) {
        showConfirmDialog(activity, "Cancella cronologia", "Le posizioni di riproduzione salvate vengono cancellate.",
                new MainActivityTaskDispatcher(activity, 3));
    }

    /**
     * The tools ("Strumenti", menu entry 7): the state of Telegram, Trakt and the Android TV home
     * (MainTimedTask 0-2), the quick actions (ActivityClickListener2), the catalogue and services
     * with a label each (ButtonClickListener2), and the Spazio and Rete locale cards
     * (ThreeButtonClickListener).
     */
    static void showToolsSurface(MainActivity activity) {
        beginSurface(activity, SURFACE_TOOLS);
        activity.browseStack.clear();
        LinearLayout column = activity.rowsColumn;
        long visit = System.currentTimeMillis();
        activity.toolsOpenedAt = visit;
        activity.toolsSpaceText = null;
        activity.toolsHomeLabel = null;
        column.addView(sectionHeader(activity, "Strumenti"));
        for (int i = 0; i < activity.toolsLines.length; i++) {
            activity.toolsLines[i] = settingsText(activity, column, "");
            activity.main.post(new MainTimedTask(activity, visit, i));
        }
        activity.toolsMessage = settingsText(activity, column, "");
        LinearLayout row = null;
        Button first = null;
        for (int i = 0; i < TOOLS_ACTIONS.length; i++) {
            if (i % 4 == 0) {
                row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
                column.addView(row);
            }
            Button button = headerButton(activity, TOOLS_ACTIONS[i], -1, new ActivityClickListener2(activity, i));
            row.addView(button);
            if (first == null) first = button;
        }
        column.addView(sectionHeader(activity, "Catalogo e servizi"));
        for (int i = 0; i < TOOLS_SERVICES.length; i++) {
            LinearLayout line = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
            Button button = headerButton(activity, TOOLS_SERVICES[i], -1, null);
            line.addView(button);
            button.setOnClickListener(new ButtonClickListener2(activity, button, settingsText(activity, line, ""), i));
            column.addView(line);
        }
        toolsCard(activity, column, "Spazio", 0, "Misura", "Libera spazio", "Svuota cache");
        toolsCard(activity, column, "Rete locale", 3, "TV Lorvalor", "Renderer DLNA", "Ricevi dalle altre TV");
        focusButton(activity, first);
    }

    /**
     * A card of the tools: its title, a bar, a message and a list, with three buttons (modes first
     * to first + 2 of ThreeButtonClickListener) and "Pulisci" (its mode 6), which empties it.
     */
    static void toolsCard(MainActivity activity, LinearLayout parent, String title, int first, String... labels) {
        TextView titleText = sectionHeader(activity, title);
        parent.addView(titleText);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        parent.addView(progress);
        TextView messageText = settingsText(activity, parent, "");
        LinearLayout container = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        parent.addView(container);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        Button[] buttons = new Button[4];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = headerButton(activity, i < 3 ? labels[i] : "Pulisci", -1, null);
            row.addView(buttons[i]);
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(new ThreeButtonClickListener(activity, titleText, progress, messageText, container, buttons[0], buttons[1],
                    buttons[2], i < 3 ? first + i : 6));
        }
        parent.addView(row);
    }

    /** A background step's result on its label while the tools are on screen, otherwise in a toast. */
    static void showToolsResult(MainActivity activity, TextView label, String text) {
        if (label != null && activity.currentSurface == SURFACE_TOOLS) {
            label.setText(text);
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /** A state line of the tools, shown and refreshed again in 2 s as long as the visit that started it (timestamp) lasts. */
    static void showToolsLine(MainActivity activity, long timestamp, int kind, String text) {
        if (activity.currentSurface != SURFACE_TOOLS || activity.toolsOpenedAt != timestamp) return;
        activity.toolsLines[kind].setText(text);
        activity.main.postDelayed(new MainTimedTask(activity, timestamp, kind), 2000L);
    }

    /** MainTimedTask 0, the tools' first state line: Telegram. */
    static void onTimedTask0(MainActivity activity, long timestamp) {
        showToolsLine(activity, timestamp, 0, "Telegram: " + AppSession.INSTANCE.statusText());
    }

    /** MainTimedTask 1: the Trakt sync job, step by step while it runs. */
    static void onTimedTask1(MainActivity activity, long timestamp) {
        TraktJobState job = TraktSyncManager.getInstance(activity).getJobState();
        showToolsLine(activity, timestamp, 1, "Trakt: " + (job.active ? (job.paused ? "in pausa, " : "in corso, ") + job.current + "/" + job.total + " " + job.message
                : "nessuna sincronizzazione in corso"));
    }

    /** MainTimedTask 2 and any other kind: the Android TV home's publication. */
    static void onTimedTask2(MainActivity activity, long timestamp) {
        showToolsLine(activity, timestamp, 2, "Home Android TV: " + TvHomePublisher.getPublicationStatus(activity));
    }


    /** ActivityClickListener2 0, tools "Riconnetti Telegram". */
    static void onViewClick0(MainActivity activity, View view) {
        connectTelegram(activity);
    }

    /** ActivityClickListener2 1, tools "Disconnetti Telegram". */
    static void onViewClick1(MainActivity activity, View view) {
        disconnectTelegram(activity);
    }

    /** ActivityClickListener2 2, tools "Accesso Telegram": the login step TDLib waits for, unless Telegram is ready (the line says so). */
    static void onViewClick2(MainActivity activity, View view) {
        promptTelegramPhoneScreenLambda(activity, telegramSettings(activity), activity.toolsMessage, view);
    }

    /** ActivityClickListener2 3, tools "Esci dall'account Telegram", once confirmed. */
    static void onViewClick3(MainActivity activity, View view) {
        confirmSignOut(activity);
    }

    /** ActivityClickListener2 4, tools "Ricarica catalogo" (MainTaskDispatcher 1). */
    static void onViewClick4(MainActivity activity, View view) {
        new MainTaskDispatcher(activity, 1).run();
    }

    /** ActivityClickListener2 5, tools "Cancella cronologia", once confirmed. */
    static void onViewClick5(MainActivity activity, View view) {
        confirmClearHistory(activity);
    }

    /** ActivityClickListener2 6, tools "Cerca aggiornamenti" (MainActivityTaskDispatcher 21). */
    static void onViewClick6(MainActivity activity, View view) {
        new MainActivityTaskDispatcher(activity, 21).run();
    }

    /** ActivityClickListener2 7, tools "Installa aggiornamento": the one downloaded last, or a new check (MainActivityTaskDispatcher 22). */
    static void onViewClick7(MainActivity activity, View view) {
        new MainActivityTaskDispatcher(activity, 22).run();
    }

    /** ActivityClickListener2 8, tools "Backup su Telegram" (MainActivityTaskDispatcher 23). */
    static void onViewClick8(MainActivity activity, View view) {
        new MainActivityTaskDispatcher(activity, 23).run();
    }

    /** ActivityClickListener2 9, tools "Ripristina backup" (MainActivityTaskDispatcher 24). */
    static void onViewClick9(MainActivity activity, View view) {
        new MainActivityTaskDispatcher(activity, 24).run();
    }

    /** ActivityClickListener2 10, tools "Collega Trakt": the device login; its outcome on the tools' line. */
    static void onViewClick10(MainActivity activity, View view) {
        startTraktLogin(activity, TraktSyncManager.getInstance(activity), activity.toolsMessage);
    }

    /** ActivityClickListener2 11, tools "Sincronizza Trakt". */
    static void onViewClick11(MainActivity activity, View view) {
        scheduleSync(activity);
    }

    /** ActivityClickListener2 12, tools "Interrompi sincronizzazione Trakt". */
    static void onViewClick12(MainActivity activity, View view) {
        cancelSync(activity);
    }

    /** ActivityClickListener2 13, tools "Sincronizzazione automatica Trakt": the sync the app runs when it comes to the front, now (MainTaskDispatcher 3). */
    static void onViewClick13(MainActivity activity, View view) {
        new MainTaskDispatcher(activity, 3).run();
    }

    /** ActivityClickListener2 14, tools "Riprendi il collegamento Trakt": polling again for a device code saved before the app was left. */
    static void onViewClick14(MainActivity activity, View view) {
        activity.toolsMessage.setText(TextUtils.isEmpty(settings(activity).getString("trakt_pending_device_code", ""))
                ? "Nessun collegamento Trakt in sospeso." : "Riprendo il collegamento Trakt in sospeso...");
        resumePendingTraktLogin(activity);
    }

    /** ActivityClickListener2 15, tools "Credenziali app Trakt": client id and secret; the line tells the outcome. */
    static void onViewClick15(MainActivity activity, View view) {
        promptTraktTokenPhoneScreenLambda(activity, TraktSyncManager.getInstance(activity), activity.toolsMessage, view);
    }

    /** ActivityClickListener2 16, tools "Apri un link Telegram". */
    static void onViewClick16(MainActivity activity, View view) {
        askTextActions(activity);
    }

    /** ActivityClickListener2 17, tools "Riprova la riproduzione interrotta". */
    static void onViewClick17(MainActivity activity, View view) {
        retryInterruptedPlayback(activity);
    }

    /** ActivityClickListener2 18, tools "Log di debug". */
    static void onViewClick18(MainActivity activity, View view) {
        showLogs(activity);
    }

    /** ActivityClickListener2 19, tools "Invia il log" to Saved Messages. */
    static void onViewClick19(MainActivity activity, View view) {
        sendLogs(activity);
    }

    /** ActivityClickListener2 20, tools "Svuota il log". */
    static void onViewClick20(MainActivity activity, View view) {
        clearLogs(activity);
    }

    /** ActivityClickListener2 21, tools "Messaggi": the message log. */
    static void onViewClick21(MainActivity activity, View view) {
        showMessageLog(activity);
    }

    /** ActivityClickListener2 22, tools "Impostazioni"; also any code outside 0-21. */
    static void onViewClick22(MainActivity activity, View view) {
        openSettingsScreen(activity);
    }

    /** ButtonClickListener2 0, "Canale catalogo": the channel the catalogue comes from, then its import; the label follows. */
    static void onButtonLabelClick0(MainActivity mainActivity, Button button, TextView textView, View view) {
        chooseTelegramCatalogChannel(mainActivity, button, textView);
    }

    /** ButtonClickListener2 1, "Importa catalogo": from the chosen channel; the label follows the import. */
    static void onButtonLabelClick1(MainActivity mainActivity, Button button, TextView textView, View view) {
        importTelegramCatalog(mainActivity, textView);
    }

    /** ButtonClickListener2 2, "Home Android TV": the channels published now; the label tells the outcome. */
    static void onButtonLabelClick2(MainActivity mainActivity, Button button, TextView textView, View view) {
        publishTvHome(mainActivity, textView);
    }

    /** ButtonClickListener2 3, "Diagnostica": the diagnostics report on the label. */
    static void onButtonLabelClick3(MainActivity mainActivity, Button button, TextView textView, View view) {
        showDiagnostics(mainActivity, textView, view);
    }

    /** ButtonClickListener2 4 and any other mode, "Account Trakt": the linked account and its last sync, read off the UI thread. */
    static void onButtonLabelClick4(MainActivity mainActivity, Button button, TextView textView, View view) {
        textView.setText("Leggo l'account Trakt...");
        new Thread(() -> {
            TraktAccount account = TraktSyncManager.getInstance(mainActivity).getConnectionStatus();
            String text = account.linked ? "Collegato: " + account.getDisplayLabel() + (account.syncedAt > 0L
                    ? ", ultima sincronizzazione " + DateFormat.format("dd/MM HH:mm", account.syncedAt) : ", mai sincronizzato")
                    : "Nessun account Trakt collegato." + (TextUtils.isEmpty(account.message) ? "" : " " + account.message);
            mainActivity.main.post(() -> textView.setText(text));
        }, "lorvalor-tools-trakt").start();
    }

    /**
     * The Android TV home channels published now, off the UI thread (ActivityTask2 0, then 1): from
     * the tools (label) the outcome shows on the label, from the menu in a toast.
     */
    static void publishTvHome(MainActivity activity, TextView label) {
        activity.toolsHomeLabel = label;
        if (label != null) label.setText("Pubblico sulla Home Android TV...");
        new Thread(new ActivityTask2(activity, settings(activity).getBoolean("tv_home_enabled", true), System.currentTimeMillis(), true,
                label != null, 0), "lorvalor-tv-home").start();
    }

    /**
     * ActivityTask2 0, off the UI thread: the channels published when the setting is on, or when
     * asked anyway (force: TvHomePublisher then records why nothing is published); then the
     * follow-up with the same arguments.
     */
    static void runRefreshTask(MainActivity activity, boolean enabled, long timestamp, boolean force, boolean quiet) {
        if (enabled || force) TvHomePublisher.refreshTrakt(activity, quiet ? "strumenti" : "menu");
        activity.main.post(new ActivityTask2(activity, enabled, timestamp, force, quiet, 1));
    }

    /**
     * ActivityTask2 1: the publication status and how long it took since timestamp; quiet keeps it on
     * the tools' label, else a toast.
     */
    static void runRefreshFollowUp(MainActivity activity, boolean enabled, long timestamp, boolean force, boolean quiet) {
        String text = TvHomePublisher.getPublicationStatus(activity) + " (" + (System.currentTimeMillis() - timestamp) / 1000L + " s)";
        showToolsResult(activity, quiet ? activity.toolsHomeLabel : null, text);
    }

    /** ThreeButtonClickListener 0, "Misura" on the Spazio card: what the app keeps where; the bar shows how full the storage is. */
    static void onThreeButtonClick0(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        messageText.setText("Misuro lo spazio...");
        new Thread(() -> {
            DiagnosticsReport report = TvStreamingSupport.collectDiagnostics(activity);
            File files = activity.getFilesDir();
            long total = files.getTotalSpace();
            int used = total > 0L ? (int) ((total - files.getUsableSpace()) * 100L / total) : 0;
            String[] lines = {"Dati app " + TvStreamingSupport.formatBytes(report.appDataBytes), "Cache " + TvStreamingSupport.formatBytes(report.cacheBytes),
                    "Database TDLib " + TvStreamingSupport.formatBytes(report.tdlibDbBytes), "Temporanei " + TvStreamingSupport.formatBytes(report.tempBytes),
                    "Immagini " + TvStreamingSupport.formatBytes(report.imageCacheBytes + report.mediaImageCacheBytes + report.mosaicCacheBytes),
                    "Dettagli " + TvStreamingSupport.formatBytes(report.detailCacheBytes), "Catalogo " + TvStreamingSupport.formatBytes(report.mediaDbBytes)
                            + ", stato utente " + TvStreamingSupport.formatBytes(report.userStateDbBytes)};
            activity.main.post(() -> {
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgress(used);
                messageText.setText("Spazio: " + report.storage);
                container.removeAllViews();
                for (String line : lines) settingsText(activity, container, line);
            });
        }, "lorvalor-tools-space").start();
    }

    /** ThreeButtonClickListener 1, "Libera spazio" on the Spazio card: the storage cleanup; the card says how much came free. */
    static void onThreeButtonClick1(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        activity.toolsSpaceText = messageText;
        messageText.setText("Libero spazio...");
        freeSpace(activity, true, false);
    }

    /** ThreeButtonClickListener 2, "Svuota cache": the cards and the image mosaics read again when next needed. */
    static void onThreeButtonClick2(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        activity.toolsSpaceText = messageText;
        messageText.setText("Svuoto le cache...");
        freeSpace(activity, false, true);
    }

    /** The storage cleanup (clean) and the card and image caches emptied (caches), off the UI thread: ActionRunnable 0, then 1. */
    static void freeSpace(MainActivity activity, boolean clean, boolean caches) {
        new Thread(new ActionRunnable(activity, activity.getFilesDir().getUsableSpace(), clean, caches, 0), "lorvalor-free-space").start();
    }

    /** ActionRunnable 0, off the UI thread: the cleanup (flag) and the caches (flag2); number is the free space before. */
    static void onScheduledAction0(MainActivity mainActivity, long number, boolean flag, boolean flag2) {
        if (flag) LorvalorSupport.cleanupStorage(mainActivity);
        if (flag2) {
            mainActivity.cardCache.clear();
            new MosaicCache(mainActivity).clearCache();
        }
        mainActivity.main.post(new ActionRunnable(mainActivity, number, flag, flag2, 1));
    }

    /** ActionRunnable 1 (any mode but 0): how much space came free, on the Spazio card while the tools are on screen, else in a toast. */
    static void onScheduledAction1(MainActivity mainActivity, long number, boolean flag, boolean flag2) {
        showToolsResult(mainActivity, mainActivity.toolsSpaceText, (flag ? "Spazio liberato: " : "Cache svuotate: ")
                + TvStreamingSupport.formatBytes(Math.max(0L, mainActivity.getFilesDir().getUsableSpace() - number)) + ".");
    }

    /** ThreeButtonClickListener 3, "TV Lorvalor" on the Rete locale card: the Lorvalor TVs that answer (DeviceProbeTask 0). */
    static void onThreeButtonClick3(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        probeDevices(activity, 0, progress, messageText, container);
    }

    /** ThreeButtonClickListener 4, "Renderer DLNA": the renderers an SSDP search finds (DeviceProbeTask 1). */
    static void onThreeButtonClick4(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        probeDevices(activity, 1, progress, messageText, container);
    }

    /** The devices DeviceProbeTask kind finds, searched off the UI thread, listed in the card. */
    static void probeDevices(MainActivity activity, int kind, ProgressBar progress, TextView messageText, LinearLayout container) {
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        messageText.setText(kind == 0 ? "Cerco TV Lorvalor..." : "Cerco renderer DLNA...");
        new Thread(() -> {
            ArrayList<String> lines = new ArrayList<>();
            String error = null;
            try {
                for (Object device : (ArrayList) new DeviceProbeTask(kind, activity).call()) {
                    lines.add(device instanceof DiscoveredTv
                            ? ((DiscoveredTv) device).name + " (" + ((DiscoveredTv) device).model + ") " + ((DiscoveredTv) device).host
                            : ((MediaMetadata4) device).fullTitle() + "\n" + ((MediaMetadata4) device).location);
                }
            } catch (RuntimeException e) {
                error = activity.firstNonEmpty(e.getMessage(), e.toString());
            }
            String failure = error;
            activity.main.post(() -> {
                progress.setVisibility(View.GONE);
                container.removeAllViews();
                for (String line : lines) settingsText(activity, container, line);
                messageText.setText(failure != null ? "Ricerca non riuscita: " + failure : lines.isEmpty() ? "Nessun dispositivo trovato." : "Trovati: " + lines.size());
            });
        }, "lorvalor-tools-probe").start();
    }

    /** ThreeButtonClickListener 5, "Ricevi dalle altre TV": the remote bridge, through which the other Lorvalor instances open titles here. */
    static void onThreeButtonClick5(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        startRemoteBridge(activity);
        messageText.setText("Questa TV risponde alle altre TV Lorvalor della rete e apre i titoli che le inviano.");
    }

    /** ThreeButtonClickListener 6 and any other mode, "Pulisci" on either card: its bar, message and list emptied. */
    static void onThreeButtonClick6(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container,
            Button firstButton, Button secondButton, Button thirdButton, View view) {
        progress.setVisibility(View.GONE);
        messageText.setText("");
        container.removeAllViews();
    }

    /** "Apri un link Telegram": a link or a text, asked in the text prompt (recent ones kept), then what can be done with it. */
    static void askTextActions(MainActivity activity) {
        TextView typed = new TextView(activity);
        showTextPrompt(activity, "Link Telegram o testo", typed, "text_actions", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                () -> showTextActions(activity, typed.getText().toString().trim()));
    }

    /** The actions for a link or a text, one button each (ActionClickListener2 by position). */
    static void showTextActions(MainActivity activity, String text) {
        if (text.isEmpty()) return;
        LinearLayout box = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        for (int i = 0; i < TEXT_ACTIONS.length; i++) {
            box.addView(headerButton(activity, TEXT_ACTIONS[i], -1, new ActionClickListener2(activity, text, i)));
        }
        activity.textActionsDialog = new AlertDialog.Builder(activity).setTitle(text).setView(box).setNegativeButton("Chiudi", null).show();
    }

    /** Each action first closes the dialog of the actions. */
    static void closeTextActions(MainActivity activity) {
        if (activity.textActionsDialog != null) activity.textActionsDialog.dismiss();
        activity.textActionsDialog = null;
    }

    /** ActionClickListener2 0, "Apri su Telegram": the files of a t.me link. */
    static void openTextAsTelegramLink(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        if (TelegramLinkResolver.telegramLinkPattern.matcher(value).find()) {
            openTelegramShareLink(activity, value);
        } else {
            Toast.makeText(activity, "Non e' un link Telegram: " + value, Toast.LENGTH_LONG).show();
        }
    }

    /** ActionClickListener2 1, "Cerca nel catalogo". */
    static void searchText(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        runQuery(activity, value);
    }

    /** ActionClickListener2 2, "Copia". */
    static void copyText(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        activity.copyTextToClipboard("Lorvalor", value);
        Toast.makeText(activity, "Copiato negli appunti.", Toast.LENGTH_SHORT).show();
    }

    /** ActionClickListener2 3, "Apri con un'altra app". */
    static void openTextWithApp(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        openUri(activity, Uri.parse(value));
    }

    /** ActionClickListener2 4, "Codice QR": to open it on a phone. */
    static void showTextQr(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        runDeferredUriCall(activity, Uri.parse(value), activity.taskBar, activity.taskStatus, false);
    }

    /** ActionClickListener2 5 and any other index, "Condividi". */
    static void shareText(MainActivity activity, String value, View view) {
        closeTextActions(activity);
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value), "Condividi"));
    }

    // ---- player options and panels ----

    static final int PANEL_PLAYER = 14;
    /** The entry the player panel is about (read with its files), and what the panel shows of it. */
    MediaEntry playerPanelEntry;
    ProbeInfo playerPanelProbe;
    Button playerPanelResume;
    long playerPanelResumeMs;
    TextView playerPanelListTitle;
    LinearLayout playerPanelList;

    /**
     * MainLayoutClickDispatcher 9 (the details page's "Opzioni di riproduzione", the entry in its
     * tag): the entry's playback in the panel: where it starts, the checks of this device for it
     * (MainTextViewClickDispatcher 0-7 on one text), its chapters, the audio and subtitles its
     * copies name, and a probe of what it needs (preload.b_2 9).
     */
    static void showPlayerPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        MediaEntry entry = view != null && view.getTag() instanceof MediaEntry ? (MediaEntry) view.getTag() : activity.detailsEntry;
        if (entry == null || !isPlayable(entry)) return;
        layout.removeAllViews();
        activity.playerPanelEntry = entry;
        activity.playerPanelProbe = null;
        activity.playerPanelResumeMs = 0L;
        addText(activity, layout, entry.displayTitle(), 18, Color.WHITE);
        LinearLayout probeRow = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        layout.addView(probeRow);
        activity.playerPanelResume = addButton(activity, layout, "Dall'inizio",
                click -> launchFromPanel(activity, activity.playerPanelEntry, activity.playerPanelResumeMs, "Avvio " + entry.displayTitle()));
        addChoiceField(activity, layout, "Player video", "player_mode", Arrays.asList("Interno", "Esterno", "Chiedi ogni volta"),
                new ArrayList<>(Arrays.asList("internal", "external", "ask")));
        addSwitchField(activity, layout, "Audio in background", "player_background_audio", true);
        TextView info = new TextView(activity);
        info.setTextColor(Color.rgb(200, 210, 222));
        String[] checks = {"Velocità della rete", "Dimensione sottotitoli", "Ritardo audio", "Formato dello schermo", "Modalità dello schermo",
                "Qualità", "Stream", "Diagnostica"};
        for (int i = 0; i < checks.length; i++) addButton(activity, layout, checks[i], new MainTextViewClickDispatcher(activity, info, i));
        layout.addView(info);
        addButton(activity, layout, "Capitoli", click -> loadPanelList(activity, 14, "Capitoli"));
        addButton(activity, layout, "Tracce audio", click -> loadPanelList(activity, 13, "Tracce audio"));
        addButton(activity, layout, "Sottotitoli", click -> new MainActivityTaskDispatcher(activity, 17).run());
        addButton(activity, layout, "Impostazioni", new MainLayoutClickDispatcher(activity, scrollView, textView, button, layout, viewArr, viewArr2, 7));
        addButton(activity, layout, "Riproduci tramite TDLib", click -> {
            MediaEntry target = activity.playerPanelEntry;
            long offsetMs = activity.playerPanelResumeMs;
            closePanel(activity);
            showPlaybackLaunchOverlay(activity, "Avvio " + target.displayTitle());
            activity.main.post(new StreamLaunchTask(activity, offsetMs, target, 0, target, 1));
        });
        activity.playerPanelListTitle = addText(activity, layout, "", 16, Color.WHITE);
        activity.playerPanelList = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        layout.addView(activity.playerPanelList);
        addButton(activity, layout, "Chiudi", new MainLayoutClickDispatcher(activity, scrollView, textView, button, layout, viewArr, viewArr2, 10));
        showPanel(activity, PANEL_PLAYER, "Riproduzione", scrollView, textView, button, viewArr, viewArr2);
        new MainActivityTaskDispatcher(activity, 5).run();
        new Thread(() -> activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(activity, entry, probeEntry(activity, entry), probeRow, 9)),
                "lorvalor-player-probe").start();
    }

    /** MainLayoutClickDispatcher 10: the player panel closed; what it showed is dropped. */
    static void hidePlayerPanel(MainActivity activity, ScrollView scrollView, TextView textView, Button button, LinearLayout layout, View[] viewArr, View[] viewArr2, View view) {
        hidePanel(activity, scrollView, viewArr, viewArr2);
        layout.removeAllViews();
        activity.playerPanelEntry = null;
        activity.playerPanelProbe = null;
        activity.playerPanelResume = null;
        activity.playerPanelList = null;
    }

    /** The panel closes and the player starts on target at offsetMs (-1: its saved position), label on the launch overlay. */
    static void launchFromPanel(MainActivity activity, MediaEntry target, long offsetMs, String label) {
        if (activity.panelKind != PANEL_NONE) closePanel(activity);
        showPlaybackLaunchOverlay(activity, label);
        activity.main.post(new StreamLaunchTask(activity, offsetMs, target, 0, target, 0));
    }

    /** MainActivityTaskDispatcher 5: the saved position of the panel's entry, read again, on its start button (l_2 -> applyRange). */
    static void restorePlaybackPosition(MainActivity activity) {
        MediaEntry entry = activity.playerPanelEntry;
        if (entry == null) return;
        new Thread(() -> {
            MediaEntry fresh = readEntry(activity, entry.rowId);
            MediaEntry state = fresh == null ? entry : fresh;
            if (entry != activity.playerPanelEntry) return;
            activity.main.post(new androidx.media3.exoplayer.source.preload.l_2(activity, state.watched ? 0L : Math.max(0L, state.positionMs), durationMsOf(state), 1));
        }, "lorvalor-player-position").start();
    }

    /** l_2: the start button plays from start (ms) of end; 0 is the beginning. */
    public static void applyRange(MainActivity activity, long start, long end) {
        if (activity.panelKind != PANEL_PLAYER || activity.playerPanelResume == null) return;
        activity.playerPanelResumeMs = start;
        activity.playerPanelResume.setText(start > 0L ? "Riprendi da " + DateUtils.formatElapsedTime(start / 1000L)
                + (end > 0L ? " di " + DateUtils.formatElapsedTime(end / 1000L) : "") : "Dall'inizio");
    }

    /** MainActivityTaskDispatcher 17: the subtitles the copies of the panel's entry name. */
    static void loadSubtitles(MainActivity activity) {
        loadPanelList(activity, 12, "Sottotitoli");
    }

    /** One of the panel's lists (ListProvider 12-14), read off the UI thread, then drawn by DeferredActionRunnable 1. */
    static void loadPanelList(MainActivity activity, int selector, String title) {
        MediaEntry entry = activity.playerPanelEntry;
        TextView label = activity.playerPanelListTitle;
        LinearLayout list = activity.playerPanelList;
        if (entry == null || list == null) return;
        label.setTag(title);
        label.setText(title + "...");
        ProbeInfo known = activity.playerPanelProbe;
        new Thread(() -> {
            List records = new MainActivityCallbackDispatcher(activity, selector).run();
            ProbeInfo probe = known != null ? known : probeEntry(activity, entry);
            activity.main.post(new DeferredActionRunnable(activity, entry, probe, records, label, list));
        }, "lorvalor-player-list").start();
    }

    /** DeferredActionRunnable 1: a list of the panel (StreamRecords) as buttons; one pressed goes to UiTaskRunnable 14. */
    static void runDeferredAction1(MainActivity activity, MediaEntry mediaEntry, ProbeInfo probeInfo, List list, TextView label, LinearLayout linearLayout) {
        if (activity.panelKind != PANEL_PLAYER || mediaEntry != activity.playerPanelEntry) return;
        linearLayout.removeAllViews();
        label.setText(label.getTag() + (list.isEmpty() ? ": nessuna voce" : " (" + list.size() + ")") + " · " + probeInfo.label);
        for (Object item : list) {
            StreamRecord record = (StreamRecord) item;
            String text = (record.flagged ? "● " : "") + record.name
                    + ("chapter".equals(record.kind) ? "  " + DateUtils.formatElapsedTime(record.start / 1000L) : "\n" + record.group);
            addButton(activity, linearLayout, text, click -> new UiTaskRunnable(activity, record, (Object) ("Avvio " + mediaEntry.displayTitle() + " · " + record.name), 14).run());
        }
    }

    /**
     * UiTaskRunnable 14, a record of the panel picked: a chapter plays the entry from its start;
     * an audio or subtitle record plays its copy (read with its files) from the copy's position.
     */
    static void onStreamRecordResult(MainActivity mainActivity, StreamRecord streamRecord, String string) {
        MediaEntry entry = mainActivity.playerPanelEntry;
        if (entry == null) return;
        if ("chapter".equals(streamRecord.kind)) {
            launchFromPanel(mainActivity, entry, streamRecord.start, string);
            return;
        }
        new Thread(() -> {
            MediaEntry copy = streamRecord.start == entry.rowId ? entry : readEntry(mainActivity, streamRecord.start);
            mainActivity.main.post(() -> {
                if (copy == null || copy.parts.isEmpty()) {
                    Toast.makeText(mainActivity, "Nessun file disponibile per " + streamRecord.group + ".", Toast.LENGTH_LONG).show();
                } else {
                    launchFromPanel(mainActivity, copy, -1L, string);
                }
            });
        }, "lorvalor-player-copy").start();
    }

    /**
     * ListProvider 14: the chapters of the panel's entry, as the player makes them
     * (PlayerActivity.buildAutomaticChapters: from 12 minutes, none in the last 90 s, at most 36,
     * two at least); the one holding the saved position is flagged.
     */
    static List loadChapterItems(MainActivity activity) {
        ArrayList<StreamRecord> chapters = new ArrayList<>();
        MediaEntry entry = activity.playerPanelEntry;
        long durationMs = entry == null ? 0L : durationMsOf(entry);
        if (durationMs < 720000L) return chapters;
        long interval = PlayerActivity.automaticChapterIntervalMs(durationMs);
        for (long start = 0L; start < durationMs - 90000L && chapters.size() < 36; start += interval) {
            long end = Math.min(durationMs, start + interval);
            chapters.add(new StreamRecord(start, end, "Capitolo " + (chapters.size() + 1), "chapter", entry.title,
                    activity.playerPanelResumeMs >= start && activity.playerPanelResumeMs < end));
        }
        if (chapters.size() < 2) chapters.clear();
        return chapters;
    }

    /** ListProvider 13: the audio (languages, codecs) named in the file of each copy of the panel's entry; the shown copy flagged. */
    static List loadAudioTracks(MainActivity activity) {
        return copyRecords(activity, "audio");
    }

    /** ListProvider 12: the subtitles named in the file of each copy of the panel's entry. */
    static List loadSubtitleOptions(MainActivity activity) {
        return copyRecords(activity, "subtitle");
    }

    static final List<String> LANGUAGE_TAGS = Arrays.asList("ITA", "ENG", "SPA", "ESP", "FRA", "FRE", "GER", "DEU", "POR", "RUS", "JPN", "JAP", "KOR", "CHI");
    static final List<String> AUDIO_CODEC_TAGS = Arrays.asList("AAC", "AC3", "EAC3", "DDP", "DTS", "TRUEHD", "ATMOS", "FLAC", "MP3", "OPUS");

    /** A record per copy (ListSupplier 7, the title's copies): start = its id, end = its size, name = what its file name says of kind. */
    static List copyRecords(MainActivity activity, String kind) {
        ArrayList<StreamRecord> records = new ArrayList<>();
        MediaEntry entry = activity.playerPanelEntry;
        if (entry == null) return records;
        List copies = new ListSupplier(activity, entry, 7).run();
        if (copies.isEmpty()) copies = Arrays.asList(entry);
        for (Object item : copies) {
            MediaEntry copy = (MediaEntry) item;
            String tags = nameTags(copy.fileName, "subtitle".equals(kind));
            records.add(new StreamRecord(copy.rowId, copy.sizeBytes, tags.isEmpty() ? "non indicato nel nome del file" : tags, kind,
                    copy.fileName + String.format(Locale.ROOT, " · %.0f MB", copy.sizeBytes / 1048576.0), copy.rowId == entry.rowId));
        }
        return records;
    }

    /**
     * The languages and codecs a release file name gives: before a SUB token (SUB, SUBS, SUBITA,
     * MULTISUB...) they are the audio, after it the subtitles ("SUB" alone when it names none).
     */
    static String nameTags(String fileName, boolean subtitles) {
        ArrayList<String> tags = new ArrayList<>();
        boolean afterSub = false;
        for (String token : (fileName == null ? "" : fileName).toUpperCase(Locale.ROOT).split("[^A-Z0-9]+")) {
            if (token.matches("(MULTI)?SUB(S|BED)?[A-Z]*")) {
                afterSub = true;
                token = token.replaceFirst("(MULTI)?SUB(S|BED)?", "");
            }
            boolean wanted = subtitles ? afterSub && (LANGUAGE_TAGS.contains(token) || "FORCED".equals(token))
                    : !afterSub && LANGUAGE_TAGS.contains(token) || AUDIO_CODEC_TAGS.contains(token);
            if (wanted && !tags.contains(token)) tags.add(token);
        }
        if (subtitles && afterSub && tags.isEmpty()) tags.add("SUB");
        return TextUtils.join(" · ", tags);
    }

    /** The duration the player is given for entry (startPlayerActivity's media_duration_ms). */
    static long durationMsOf(MediaEntry entry) {
        return entry.durationMs > 0L ? entry.durationMs : entry.durationMinutes > 0 ? entry.durationMinutes * 60_000L : (long) (entry.durationSeconds * 1000);
    }

    /** The title, file names and types of entry, lower case: what the player reads 4K, HEVC and HDR from. */
    static String namesOf(MediaEntry entry) {
        StringBuilder names = new StringBuilder(entry.title).append(' ').append(entry.fileName).append(' ').append(entry.mimeType);
        for (Object item : entry.parts) {
            if (item instanceof ChatTarget2) names.append(' ').append(((ChatTarget2) item).fileName).append(' ').append(((ChatTarget2) item).mimeType);
        }
        return names.toString().toLowerCase(Locale.ROOT);
    }

    /** The size of entry's files, else the catalogue's size of the entry. */
    static long sizeOf(MediaEntry entry) {
        long size = 0L;
        for (Object item : entry.parts) {
            if (item instanceof ChatTarget2) size += Math.max(0L, ((ChatTarget2) item).sizeBytes);
        }
        return size > 0L ? size : Math.max(0L, entry.sizeBytes);
    }

    /** {4K, HEVC, HDR} as PlayerActivity.maybeWarnPlaybackCapability guesses them from the names and the size. */
    static boolean[] videoFlags(String names, long size) {
        return new boolean[] {names.contains("2160") || names.contains("4k") || names.contains("uhd") || size >= 35L * 1024L * 1024L * 1024L,
                names.contains("h265") || names.contains("h.265") || names.contains("hevc"),
                names.contains("hdr") || names.contains("dolby vision") || names.matches("(?s).*\\bdv\\b.*")};
    }

    /**
     * What entry needs against this network: label = its quality from the names, count = its
     * files, ratio = the network's declared speed over the bitrate it needs (0: not declared),
     * detail = both figures.
     */
    static ProbeInfo probeEntry(MainActivity activity, MediaEntry entry) {
        String names = namesOf(entry);
        long size = sizeOf(entry);
        boolean[] flags = videoFlags(names, size);
        int needed = LorvalorSupport.estimateBitrateScore(size, durationMsOf(entry), flags[0], flags[1], flags[2]);
        int parts = 0;
        for (Object item : entry.parts) if (item instanceof ChatTarget2) parts++;
        int link = 0;
        String network = "nessuna rete";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : connectivity.getNetworkCapabilities(active);
            if (caps != null) {
                link = Math.round(caps.getLinkDownstreamBandwidthKbps() / 1000f);
                network = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "rete mobile" : "rete";
            }
        } catch (RuntimeException e) {
            network = "rete non leggibile";
        }
        String tag = flags[0] ? "4K" : names.contains("1080") ? "1080p" : names.contains("720") ? "720p" : "risoluzione non indicata";
        return new ProbeInfo(tag + (flags[1] ? " HEVC" : "") + (flags[2] ? " HDR" : ""), parts, link > 0 ? link / (double) needed : 0.0,
                "serve circa " + needed + " Mbit/s · " + network + (link > 0 ? " " + link + " Mbit/s dichiarati" : ", velocità non dichiarata"));
    }

    /** preload.b_2 9: the probe of the panel's entry on top of the panel; the checks below use it. */
    public static void applyProbeInfo(MainActivity mainActivity, MediaEntry mediaEntry, ProbeInfo probeInfo, LinearLayout linearLayout) {
        if (mainActivity.panelKind != PANEL_PLAYER || mediaEntry != mainActivity.playerPanelEntry) return;
        mainActivity.playerPanelProbe = probeInfo;
        linearLayout.removeAllViews();
        addText(mainActivity, linearLayout, probeInfo.label + " · " + probeInfo.count + " file\n" + probeInfo.detail, 14,
                probeInfo.ratio <= 0 ? Color.rgb(166, 178, 194) : probeInfo.ratio >= 1 ? Color.rgb(140, 220, 150) : Color.rgb(240, 190, 90));
    }

    static ProbeInfo panelProbe(MainActivity activity) {
        if (activity.playerPanelProbe == null && activity.playerPanelEntry != null) activity.playerPanelProbe = probeEntry(activity, activity.playerPanelEntry);
        return activity.playerPanelProbe;
    }

    /** MainTextViewClickDispatcher 0: the bitrate the entry needs against the network's declared speed. */
    static void showPlaybackSpeed(MainActivity activity, TextView textView, View view) {
        ProbeInfo probe = panelProbe(activity);
        if (probe == null) return;
        textView.setText("Velocità: " + probe.detail + "\n" + (probe.ratio <= 0 ? "La rete non dichiara la sua velocità."
                : probe.ratio >= 1 ? "La rete basta per questo titolo." : "La rete potrebbe non bastare per questo titolo."));
    }

    /** MainTextViewClickDispatcher 1: the system caption style, which the player's subtitles follow (PlayerView's SubtitleView). */
    static void showSubtitleSize(MainActivity activity, TextView textView, View view) {
        CaptioningManager captions = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);
        Locale locale = captions.getLocale();
        textView.setText("Sottotitoli: dimensione " + Math.round(captions.getFontScale() * 100) + "% (impostazioni di sistema dei sottotitoli)"
                + (captions.isEnabled() ? ", attivi" : ", non attivi di sistema") + (locale == null ? "" : ", lingua " + locale.getDisplayLanguage()));
    }

    /** MainTextViewClickDispatcher 2: the delay the audio output adds: its buffer and the outputs (Bluetooth adds its own). */
    static void showAudioDelay(MainActivity activity, TextView textView, View view) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        String rate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String frames = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        ArrayList<String> outputs = new ArrayList<>();
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            String name = type == AudioDeviceInfo.TYPE_HDMI ? "HDMI" : type == AudioDeviceInfo.TYPE_HDMI_ARC ? "HDMI ARC"
                    : type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ? "Bluetooth (ritardo in più)" : String.valueOf(device.getProductName());
            if (!outputs.contains(name)) outputs.add(name);
        }
        String buffer = TextUtils.isEmpty(rate) || TextUtils.isEmpty(frames) ? "non dichiarato"
                : Math.round(Integer.parseInt(frames) * 1000.0 / Integer.parseInt(rate)) + " ms (" + frames + " campioni a " + rate + " Hz)";
        textView.setText("Audio: buffer di uscita " + buffer + "\nUscite: " + (outputs.isEmpty() ? "nessuna" : TextUtils.join(", ", outputs)));
    }

    /** MainTextViewClickDispatcher 3: the screen's shape, which the player's picture is fitted to. */
    static void showAspectRatio(MainActivity activity, TextView textView, View view) {
        Display.Mode mode = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = mode.getPhysicalWidth();
        int height = mode.getPhysicalHeight();
        int divisor = java.math.BigInteger.valueOf(width).gcd(java.math.BigInteger.valueOf(height)).intValue();
        textView.setText("Formato dello schermo: " + (divisor > 0 ? width / divisor + ":" + height / divisor : "?")
                + String.format(Locale.ROOT, " (%dx%d, %.2f:1)", width, height, height > 0 ? width / (double) height : 0.0));
    }

    /** MainTextViewClickDispatcher 4: the screen's mode (resolution, refresh), the others it has, and its HDR. */
    static void showDisplayMode(MainActivity activity, TextView textView, View view) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode mode = display.getMode();
        ArrayList<String> others = new ArrayList<>();
        for (Display.Mode other : display.getSupportedModes()) {
            if (other.getModeId() != mode.getModeId()) others.add(String.format(Locale.ROOT, "%dx%d@%.0f", other.getPhysicalWidth(), other.getPhysicalHeight(), other.getRefreshRate()));
        }
        ArrayList<String> hdr = new ArrayList<>();
        Display.HdrCapabilities capabilities = display.getHdrCapabilities();
        for (int type : capabilities == null ? new int[0] : capabilities.getSupportedHdrTypes()) {
            hdr.add(type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION ? "Dolby Vision" : type == Display.HdrCapabilities.HDR_TYPE_HDR10 ? "HDR10"
                    : type == Display.HdrCapabilities.HDR_TYPE_HLG ? "HLG" : "HDR10+");
        }
        textView.setText(String.format(Locale.ROOT, "Schermo: %dx%d a %.0f Hz", mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate())
                + "\nAltre modalità: " + (others.isEmpty() ? "nessuna" : TextUtils.join(", ", others))
                + "\nHDR: " + (hdr.isEmpty() ? "no" : TextUtils.join(", ", hdr)));
    }

    /** MainTextViewClickDispatcher 5: the entry's quality and the hardware decoder for it, found as the player looks for one. */
    static void showQualityLabel(MainActivity activity, TextView textView, View view) {
        MediaEntry entry = activity.playerPanelEntry;
        if (entry == null) return;
        boolean[] flags = videoFlags(namesOf(entry), sizeOf(entry));
        String mime = flags[1] ? "video/hevc" : "video/avc";
        int width = flags[0] ? 3840 : 1920;
        int height = flags[0] ? 2160 : 1080;
        String decoder = null;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String lower = codec.getName().toLowerCase(Locale.ROOT);
            if (codec.isEncoder() || lower.contains("software") || lower.startsWith("omx.google") || lower.contains(".sw.")) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!mime.equalsIgnoreCase(type)) continue;
                MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null || video.isSizeSupported(width, height)) decoder = codec.getName();
            }
        }
        ProbeInfo probe = panelProbe(activity);
        textView.setText("Qualità: " + probe.label + "\nDecoder hardware " + (flags[1] ? "HEVC" : "H.264") + " per " + width + "x" + height + ": "
                + (decoder == null ? "non trovato" : decoder));
    }

    /** MainTextViewClickDispatcher 6: the entry's Telegram files and whether direct MTProto can stream them. */
    static void showStreamInfo(MainActivity activity, TextView textView, View view) {
        MediaEntry entry = activity.playerPanelEntry;
        if (entry == null) return;
        StringBuilder text = new StringBuilder();
        int index = 0;
        for (Object item : entry.parts) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 part = (ChatTarget2) item;
            text.append("\n").append(++index).append(". ").append(part.fileName).append(" · ").append(part.mimeType).append(" · ")
                    .append(AppSession.formatBytes(part.sizeBytes)).append("\n   canale ").append(part.chatRef).append(", messaggio ").append(part.numericRef);
        }
        long size = sizeOf(entry);
        boolean raw = RawMtprotoFlags.load(activity).isRawEligible(size) && NativeRawMtprotoBridge.isSessionAvailable(activity);
        textView.setText("Stream: " + (index == 0 ? "nessun file Telegram registrato" : index + " file, " + AppSession.formatBytes(size))
                + " · MTProto diretto " + (raw ? "disponibile" : "no, via TDLib") + text);
    }
    // ---- server identity ----
    /**
     * The offer of a new full catalogue (updateCatalogue, channel without a manifest), like
     * applyUpdateInfo's for the app: download it, skip this one, or later. Nothing when it is the
     * imported one, or the automatic check finds the one the user skipped; called off the UI thread.
     */
    static String offerCatalogueDatabase(MainActivity activity, DatabaseCandidateInfo info, boolean userAsked) {
        SharedPreferences prefs = backupSettings(activity);
        if (info.messageId == prefs.getLong("telegram_db_message_id", 0L)
                || (!userAsked && info.messageId == prefs.getLong("telegram_db_skipped_message_id", 0L))) {
            return null;
        }
        activity.main.post(() -> new AlertDialog.Builder(activity).setTitle("Nuovo catalogo disponibile")
                .setMessage(info.name + "\n" + AppSession.formatBytes(info.size) + (TextUtils.isEmpty(info.caption) ? "" : "\n" + info.caption))
                .setPositiveButton("Scarica", new DialogClickListener(activity, info, "Scarico il catalogo...", 2))
                .setNeutralButton("Salta questo catalogo", new DialogClickHandler2(activity, info, 0))
                .setNegativeButton("Piu' tardi", null)
                .show());
        return "Nuovo catalogo disponibile: " + info.name + ".";
    }

    /** DialogClickHandler2 0, "Salta questo catalogo": the automatic check offers it no more. */
    static void onServerDialogChoice(MainActivity mainActivity, DatabaseCandidateInfo info, DialogInterface dialog, int which) {
        backupSettings(mainActivity).edit().putLong("telegram_db_skipped_message_id", info.messageId).apply();
        onServerIdentityResult(mainActivity, info, "Catalogo saltato.");
    }

    /**
     * DialogClickListener 2, "Scarica": downloads the offered catalogue through TDLib
     * (AppSession.fetchDatabase) off the UI thread; then preload.b_2 14 (applyServerIdentityFile)
     * offers it. Failure goes to UiTaskRunnable 13 (onServerIdentityResult).
     */
    static void onServerDialogClick(MainActivity activity, DatabaseCandidateInfo info, String string, DialogInterface dialog, int which) {
        onServerIdentityResult(activity, info, string);
        TextView label = activity.updateStatusText != null && activity.updateStatusText.getParent() != null ? activity.updateStatusText : activity.statusLine;
        new Thread(() -> {
            try {
                FileEntry2 entry = AppSession.INSTANCE.fetchDatabase(backupSettings(activity).getLong("telegram_db_channel_id", 0L), info.name,
                        new StatusCallback(activity, label, 0), false, false);
                activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(activity, info, entry.file, "Catalogo scaricato.", 14));
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "catalogue_download_failed", info.name + " message=" + info.messageId, e);
                activity.main.post(new UiTaskRunnable(activity, info, (Object) ("Download catalogo non riuscito: " + AppSession.statusText(e)), 13));
            }
        }, "lorvalor-db-download").start();
    }

    /** UiTaskRunnable 13: a step or the outcome of the offered catalogue, where onUpdateInfoResult writes. */
    static void onServerIdentityResult(MainActivity mainActivity, DatabaseCandidateInfo info, String string) {
        onUpdateInfoResult(mainActivity, null, info == null ? string : info.name + ": " + string);
    }

    /** preload.b_2 14: the catalogue is downloaded; it is offered for install. */
    public static void applyServerIdentityFile(MainActivity mainActivity, DatabaseCandidateInfo info, File file, String string) {
        onServerIdentityResult(mainActivity, info, string);
        new AlertDialog.Builder(mainActivity).setTitle("Catalogo scaricato")
                .setMessage(string + "\n\n" + info.name + "\n" + AppSession.formatBytes(info.size))
                .setPositiveButton("Installa", new DialogClickHandler(mainActivity, info, file, string, 0))
                .setNegativeButton("Piu' tardi", null)
                .show();
    }

    /**
     * DialogClickHandler 0, "Installa": puts the downloaded catalogue in place of lorvalor_media.db
     * (installTelegramCatalog) off the UI thread and keeps it as the imported one; the home rows are
     * rebuilt.
     */
    static void onServerIdentityDialogClick(MainActivity activity, DatabaseCandidateInfo info, File file, String string, DialogInterface dialogInterface, int which) {
        new Thread(() -> {
            try {
                installTelegramCatalog(activity, new FileEntry2(file, info.name, info.messageId, info.size, info.caption));
                backupSettings(activity).edit().putString("telegram_db_file_name", info.name).putLong("telegram_db_message_id", info.messageId)
                        .remove("telegram_imported_packages").apply();
                LorvalorSupport.appendDebugLog(activity, "catalogue_installed", info.name + " message=" + info.messageId, null);
                activity.main.post(() -> {
                    onServerIdentityResult(activity, info, "Catalogo aggiornato.");
                    if (activity.currentSurface == SURFACE_HOME) showHomeScreen(activity);
                });
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "catalogue_install_failed", info.name + " message=" + info.messageId, e);
                activity.main.post(new UiTaskRunnable(activity, info, (Object) ("Installazione catalogo non riuscita: " + AppSession.statusText(e)), 13));
            }
        }, "lorvalor-db-install").start();
    }
}
