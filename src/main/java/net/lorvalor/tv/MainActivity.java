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
    static void b(MainActivity activity, DownloadRecord record, View view) {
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
    static void D5(MainActivity activity, DownloadRecord record, View view) {
        OfflineDownloader downloader = offlineDownloader(activity);
        new Thread(() -> {
            downloader.cancel(record.id);
            OfflineDownloader.deleteLocalFiles(record);
            activity.main.post(new MainActivityTicker(activity, 0));
        }, "lorvalor-download-cancel").start();
    }

    /** ActivityClickListener, other ids: asks before removing the download and its file. */
    static void C5(MainActivity activity, DownloadRecord record, View view) {
        new AlertDialog.Builder(activity)
                .setTitle(record.title)
                .setMessage("Rimuovere il download e il file offline?")
                .setPositiveButton("Rimuovi", new DialogClickHandler2(activity, record, 2))
                .setNegativeButton("Indietro", null)
                .show();
    }

    /** DialogClickHandler2 2: the answer to C5. */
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
}
