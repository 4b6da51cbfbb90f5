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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.Spinner;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.drinkless.tdlib.TdApi;
import android.content.ActivityNotFoundException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;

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
                activity.main.post(() -> button.setText("Canali non disponibili: " + AppSession.statusText(e)));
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
                LorvalorSupport.appendDebugLog(this, "user_state_backup_failed", "automatic=" + automatic, e);
                result = "Backup non riuscito: " + AppSession.statusText(e);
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
                LorvalorSupport.appendDebugLog(activity, "user_state_restore_failed", "", e);
                result = "Ripristino non riuscito: " + AppSession.statusText(e);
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
                LorvalorSupport.appendDebugLog(this, "apk_update_check_failed", "userAsked=" + userAsked, e);
                if (userAsked) {
                    main.post(new UiTaskRunnable(this, (UpdateInfo) null, (Object) ("Controllo aggiornamenti non riuscito: " + AppSession.statusText(e)), 3));
                }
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
                LorvalorSupport.appendDebugLog(activity, "apk_update_download_failed", updateInfo.toDetailText(), e);
                activity.main.post(new UiTaskRunnable(activity, updateInfo, (Object) ("Download aggiornamento non riuscito: " + AppSession.statusText(e)), 3));
            }
        }, "lorvalor-apk-download").start();
    }

    /** UiTaskRunnable 3: a step or the outcome of an update, on the updates label of the settings or the status line. */
    static void onUpdateInfoResult(MainActivity mainActivity, UpdateInfo updateInfo, String string) {
        TextView label = mainActivity.updateStatusText != null && mainActivity.updateStatusText.getParent() != null
                ? mainActivity.updateStatusText : mainActivity.statusLine;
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
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, UPDATE_FILE_AUTHORITY, file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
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
                String updated = updateCatalogue(this, chatId, label);
                changed = updated != null;
                result = changed ? updated : "Il catalogo e' gia' il piu' recente.";
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(this, "catalogue_update_failed", "chat=" + chatId, e);
                result = "Aggiornamento catalogo non riuscito: " + AppSession.statusText(e);
            } finally {
                dbUpdateRunning = false;
            }
            String text = result;
            boolean refresh = changed;
            main.post(() -> {
                hideDbStatus(this);
                if (userAsked || refresh) onUpdateInfoResult(this, null, text);
                if (refresh && currentSurface == SURFACE_HOME) showHomeScreen(this);
            });
        }, "lorvalor-db-update").start();
    }

    /**
     * One catalogue update. With a manifest (AppSession.fetchManifest): nothing when the catalogue's
     * version (its PRAGMA user_version) is the latest; else the patches from that version on are
     * downloaded, checked and applied in order, the full snapshot first when no chain of patches
     * starts there. Without a manifest the channel's newest database replaces the catalogue when it
     * is another message than the one imported. Returns what was done, null when nothing was new.
     */
    static String updateCatalogue(MainActivity activity, long chatId, TextView label) throws Exception {
        AppSession session = AppSession.INSTANCE;
        SharedPreferences prefs = backupSettings(activity);
        String name = prefs.getString("telegram_db_file_name", "");
        StatusCallback callback = new StatusCallback(activity, label, 0);
        PatchManifest manifest;
        try {
            manifest = session.fetchManifest(chatId, name, callback, false, false);
        } catch (IllegalStateException noManifest) {
            if (session.findDatabaseCandidate(chatId, name, false, false).messageId == prefs.getLong("telegram_db_message_id", 0L)) {
                return null;
            }
            return "Catalogo aggiornato: " + installCatalogueSnapshot(activity, chatId, name, callback, "").name + ".";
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
}
