package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
            refreshTextView(textView, activity.taskText, taskSeconds(activity));
        } else {
            updateTextView(textView, activity.taskText, activity.taskProgress);
        }
        if (flag) activity.statusLine.setText(activity.lastTaskTitle + ": " + textView.getText());
    }

    /** ViewTextUpdater mode 0: a step with its percent. */
    static void updateTextView(TextView view, String text, int value) {
        view.setText(text + "  " + value + "%");
    }

    /** ViewTextUpdater other modes: a step with the seconds it took (or has taken so far). */
    static void refreshTextView(TextView view, String text, int value) {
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
        refreshTextView(view, text, count);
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
    static void refreshTextViewFromEditText(MainActivity activity, EditText editText, TextView textView, View view) {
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

    /** ActionClickListener4 0, a form with a question: the text echoed on the question, then sent. */
    static void onActionSubmitClick(MainActivity activity, EditText input, TextView viewA, Button button, TextView viewB, ProgressBar progressBar, View view) {
        if (input.getText().toString().trim().isEmpty()) {
            input.setError("Scrivi prima il testo.");
            return;
        }
        viewA.setText("Invio: " + input.getText().toString().trim());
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

    /** DeferredActionRunnable mode 0, a form's answer: on its label, the wait over, the step completed. */
    static void runDeferredAction0(MainActivity activity, Button button, TextView label, String string, TextView textView, Runnable runnable) {
        new LabelActionRunnable(activity, button, string, label, 0).run();
        runnable.run();
        new InputActionRunnable(activity, button, formStep(activity, (EditText) textView), (EditText) textView, 0).run();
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
}
