package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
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
import java.util.List;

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
                if (!"music".equals(library.lastName)) continue;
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
        if (activity.musicRows == null) {
            activity.musicRows = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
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
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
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
            ArrayList<ChatTarget2> refs = new ArrayList<ChatTarget2>(track.items);
            ChatTarget2 ref = new ChatTarget2(track.director, track.language, track.description, track.backdropUrl, "", track.timestamp);
            if (refs.isEmpty() && ref.hasDestination()) refs.add(ref);
            queue.add(new AudioItem(track.rowId, track.title, track.subtitle, MusicPlaybackService.durationMsFor(track),
                    MusicPlaybackService.qualityFor(track), "", track.language, track.poster, refs));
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
        try {
            MusicSchema.ensurePlaylistTables(db);
            db.beginTransaction();
            db.execSQL("DELETE FROM music_playlist_tracks WHERE playlist_id=?", new Object[]{playlistId});
            db.execSQL("DELETE FROM music_playlists WHERE id=?", new Object[]{playlistId});
            db.setTransactionSuccessful();
        } finally {
            try { db.endTransaction(); } catch (Exception ignored) {}
            db.close();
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
}
