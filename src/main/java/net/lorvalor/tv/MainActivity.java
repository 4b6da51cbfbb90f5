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
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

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
}
