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

    /** Back from the player: the launch overlay goes. */
    void refreshAfterPlaybackReturn() {
        hidePlaybackLaunchOverlay(this);
    }

    private static void startPlayerActivity(MainActivity activity, long offsetMs, MediaEntry entry, int flags, MediaEntry withParts, boolean raw) {
        MediaEntry source = withParts != null ? withParts : entry;
        ArrayList<ChatTarget2> parts = new ArrayList<>();
        for (Object item : source.items) {
            if (item instanceof ChatTarget2) parts.add((ChatTarget2) item);
        }
        Intent intent = new Intent(activity, PlayerActivity.class).addFlags(flags);
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_ID, entry.rowId);
        intent.putExtra(PlayerActivity.EXTRA_TITLE, entry.displayTitle());
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_TYPE, entry.name);
        intent.putExtra(PlayerActivity.EXTRA_STREAM_URL, "");
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_ID, parts.isEmpty() ? "" : parts.get(0).chatRef);
        intent.putExtra(PlayerActivity.EXTRA_MESSAGE_ID, parts.isEmpty() ? "" : parts.get(0).numericRef);
        intent.putExtra(PlayerActivity.EXTRA_FILE_ID, parts.isEmpty() ? "" : parts.get(0).username);
        intent.putExtra(PlayerActivity.EXTRA_RESUME_POSITION_MS, offsetMs >= 0L ? offsetMs : entry.watched ? 0L : Math.max(0L, entry.positionMs));
        intent.putExtra(PlayerActivity.EXTRA_MEDIA_DURATION_MS, entry.durationMs > 0L ? entry.durationMs
                : entry.durationMinutes > 0 ? entry.durationMinutes * 60_000L : (long) (entry.averageRating * 1000));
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
            fileIds.add(part.username);
            names.add(part.title);
            mimes.add(part.handle);
            sizes[i] = part.sequenceId;
            documentIds.add(part.label);
            accessHashes.add(part.description);
            fileReferences.add(part.url);
            dcIds[i] = part.count;
            channelAccessHashes.add(part.tag);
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
        overlay.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ((FrameLayout) activity.appRoot).addView(overlay, new FrameLayout.LayoutParams(-1, -1));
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
}
