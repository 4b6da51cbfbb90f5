package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
     * The settings surface, with the Trakt section.
     */
    public void showSettingsSurface() {
        currentSurface = SURFACE_SETTINGS;
        homeColumn.removeAllViews();
        TextView title = new TextView(this);
        title.setText("Impostazioni");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        homeColumn.addView(title);
        buildTraktSection(this, homeColumn);
    }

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
        if (!TextUtils.isEmpty(job.message)) activity.traktDetailText.setText(job.message);
        activity.traktPrimaryButton.setText(account.linked ? "Sincronizza ora" : "Collega account Trakt");
        activity.traktSecondaryButton.setText(job.active ? (job.paused ? "Riprendi" : "Pausa") : "Aggiorna limiti");
        activity.traktTertiaryButton.setText(job.active ? "Interrompi" : "Scollega");
        activity.traktSecondaryButton.setEnabled(account.linked);
        activity.traktTertiaryButton.setEnabled(account.linked);
    }

    /** Primary button: links an account, or syncs the linked one. */
    static void onProgressButtonClick0(MainActivity activity, TraktSyncManager item, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        if (item.isConnected()) {
            startTraktSync(activity, item, 1);
        } else {
            startTraktLogin(activity, item, statusText);
        }
    }

    /** Secondary button: pauses or resumes the running job, otherwise refreshes the plan limits. */
    static void onProgressButtonClick1(MainActivity activity, TraktSyncManager item, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        TraktJobState job = item.getJobState();
        if (job.active) {
            activity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).edit().putBoolean("trakt_job_paused", !job.paused).apply();
            detailText.setText(job.paused ? "Riprendo la sincronizzazione Trakt..." : "Metto in pausa la sincronizzazione Trakt...");
        } else {
            detailText.setText("Aggiorno i limiti del piano Trakt...");
            item.scheduleLimitsRefresh(new TraktLoginCallback(activity, 1));
        }
    }

    /** Tertiary button: stops the running job, otherwise disconnects the account. */
    static void onProgressButtonClick2(MainActivity activity, TraktSyncManager item, TextView statusText, ProgressBar progressBar, TextView detailText,
            LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, View view) {
        if (item.getJobState().active) {
            cancelSync(activity);
            return;
        }
        detailText.setText("Scollego l'account Trakt...");
        item.executor.execute(() -> {
            LorvalorSupport.disconnectTraktAccount(item.context);
            item.clearPendingDevice();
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
     * Asks for the client id and secret of the Trakt app; the secret is stored encrypted with the
     * Keystore, as TraktConfig reads it.
     */
    static void promptTraktTokenPhoneScreenLambda(MainActivity mainActivity, TraktSyncManager traktSyncManager, TextView textView, View view) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        LinearLayout box = ViewUtils.createLinearLayout(mainActivity, LinearLayout.VERTICAL);
        EditText idField = new EditText(mainActivity);
        idField.setHint("Client ID");
        idField.setText(prefs.getString("trakt_client_id", ""));
        box.addView(idField);
        EditText secretField = new EditText(mainActivity);
        secretField.setHint("Client secret");
        box.addView(secretField);
        new AlertDialog.Builder(mainActivity).setTitle("Credenziali app Trakt").setView(box)
                .setPositiveButton("Salva", (dialog, which) -> {
                    try {
                        prefs.edit().putString("trakt_client_id", idField.getText().toString().trim())
                                .putString("trakt_client_secret_cipher", TvStreamingSupport.encryptToken(secretField.getText().toString().trim()))
                                .apply();
                        textView.setText("Credenziali Trakt salvate.");
                    } catch (Exception e) {
                        textView.setText("Credenziali Trakt non salvate: " + TraktSyncManager.errorMessage(e));
                    }
                })
                .setNegativeButton("Annulla", null)
                .show();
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
}
