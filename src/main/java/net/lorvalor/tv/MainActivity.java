package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
        startTelegram(this);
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
     * screens), handles the launch intent's Telegram extras or shared t.me link and starts TDLib.
     */
    static void startTelegram(MainActivity activity) {
        AppSession session = AppSession.INSTANCE;
        session.statusListeners.removeIf(callback -> callback.activity.isDestroyed());
        session.statusListeners.add(new MainActivityCallback(activity));
        activity.statusLine.setFocusable(true);
        activity.statusLine.setOnClickListener(view -> new MainActivityTaskDispatcher(activity, 6).run());
        handleTelegramIntent(activity, activity.getIntent());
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
     * imports each into the catalogue; then the home rows are rebuilt.
     */
    static void importBotPackages(MainActivity activity, long chatId, String botUsername) {
        TextView view = activity.telegramAccountStatus != null && activity.telegramAccountStatus.getParent() != null
                ? activity.telegramAccountStatus : activity.statusLine;
        new Thread(() -> {
            try {
                ArrayList<FileEntry2> packages = AppSession.INSTANCE.fetchBotPackages(chatId, new StatusCallback(activity, view, 1));
                StringBuilder report = new StringBuilder();
                for (FileEntry2 entry : packages) {
                    report.append(importLibraryPackage(activity, chatId, entry, botUsername).describe()).append('\n');
                }
                String text = report.toString().trim();
                LorvalorSupport.appendDebugLog(activity, "library_packages_imported", "bot=" + botUsername + " " + text, null);
                activity.main.post(() -> {
                    view.setText(text);
                    showHomeScreen(activity);
                });
            } catch (Exception e) {
                LorvalorSupport.appendDebugLog(activity, "library_packages_failed", "bot=" + botUsername, e);
                activity.main.post(() -> view.setText("Importazione pacchetti non riuscita: " + AppSession.statusText(e)));
            }
        }, "lorvalor-bot-packages").start();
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
                prefs.edit().putString("telegram_db_file_name", entry.name).putLong("telegram_db_message_id", entry.messageId)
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
        long[] sizes = new long[group.items.size()];
        for (int i = 0; i < sizes.length; i++) {
            ChatTarget2 part = (ChatTarget2) group.items.get(i);
            channels.add(part.chatRef);
            messages.add(part.numericRef);
            fileIds.add(part.username);
            names.add(part.title);
            mimes.add(part.handle);
            sizes[i] = part.sequenceId;
        }
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("title", group.title);
        intent.putExtra("stream_url", "");
        intent.putExtra("media_type", mimes.get(0).startsWith("audio/") ? "external_telegram_audio" : "external_telegram_video");
        intent.putExtra("channel_id", channels.get(0));
        intent.putExtra("message_id", messages.get(0));
        intent.putExtra("file_id", fileIds.get(0));
        intent.putExtra("media_duration_ms", group.lengthMs);
        intent.putExtra("external_telegram_download_link", true);
        intent.putStringArrayListExtra("part_channels", channels);
        intent.putStringArrayListExtra("part_messages", messages);
        intent.putStringArrayListExtra("part_file_ids", fileIds);
        intent.putStringArrayListExtra("part_names", names);
        intent.putStringArrayListExtra("part_mimes", mimes);
        intent.putExtra("part_sizes", sizes);
        activity.startActivity(intent);
    }
}
