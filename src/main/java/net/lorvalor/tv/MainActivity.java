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
        phoneSurface = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
        repository = new LibraryRepository(this);
        cardCache = new MediaCardCache(this);
        buildAppRoot(this);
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
            refreshAfterResume(this);
        }
        resumedOnce = true;
        startBackgroundMaintenance(this);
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
                if (!"music".equals(library.lastName)) continue;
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

    public boolean autoDbUpdatesEnabled() {
        return settings(this).getBoolean("auto_db_updates_enabled", true);
    }

    public boolean autoApkUpdatesEnabled() {
        return settings(this).getBoolean("auto_apk_updates_enabled", true);
    }

    /** The setting in hours, at least one. */
    public long apkUpdateIntervalMs() {
        return Math.max(1, settings(this).getInt("apk_update_interval_hours", 12)) * 3600000L;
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
                channels.add(new MediaEntry(library.id, library.id, "library", library.firstName, libraryKindLabel(library.lastName), 0,
                        "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0, 0.0, 0, 0, "", "", library.firstName, library.lastName, false, 0L, 0L));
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
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        LinearLayout row = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        row.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(10));
        row.setClipToPadding(false);
        scroller.addView(row);
        block.addView(scroller);
        activity.rowsColumn.addView(block);
        activity.cardRows.add(row);
        activity.rowSections.add(section);
        MediaEntry owner = new MediaEntry(0L, 0L, "section", section.title, "", 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", "", section.id, false, 0L, 0L);
        fillHorizontalRow(activity, owner, section.items, activity.surfaceGeneration, row, scroller);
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
        if (item != null && "section".equals(item.name) && !items.isEmpty()) {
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
        HorizontalScrollView stripScroller = new HorizontalScrollView(activity);
        stripScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        strip.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(10));
        strip.setClipToPadding(false);
        stripScroller.addView(strip);
        block.addView(stripScroller);
        TextView previewTitle = sectionHeader(activity, "");
        block.addView(previewTitle);
        HorizontalScrollView previewScroller = new HorizontalScrollView(activity);
        previewScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout preview = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        preview.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(10));
        preview.setClipToPadding(false);
        previewScroller.addView(preview);
        block.addView(previewScroller);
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

    /** ChannelClickListener 1: the selected library, all of it, in the grid. */
    static void openChannel(MainActivity activity, MediaEntry[] items, MediaEntry selected, LinearLayout topRow, LinearLayout bottomRow, MediaEntry focused, List categories, LinearLayout layout, HorizontalScrollView scroller, View view) {
        activity.browseStack.clear();
        activity.browseStack.add(selected);
        beginGrid(activity, SURFACE_GRID, selected);
        long generation = activity.surfaceGeneration;
        new Thread(() -> {
            List libraryItems = loadSectionItems(activity, "library:" + selected.rowId, 500);
            ContentPage page = new ContentPage(selected.title, libraryItems, generation);
            activity.main.post(() -> applyContentPage(activity, page));
        }, "lorvalor-library").start();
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
        boolean wide = entry != null && ("library".equals(entry.name) || "album".equals(entry.name) || "artist".equals(entry.name)
                || "playlist".equals(entry.name) || "season".equals(entry.name) || "section".equals(entry.name));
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
                && !"section".equals(((MediaEntry) layout.getChildAt(end - 1).getTag()).name))) end--;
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
            if (tag instanceof MediaEntry && ((MediaEntry) tag).rowId == entry.rowId && ((MediaEntry) tag).name.equals(entry.name)) return i;
        }
        return -1;
    }

    /**
     * b_2 5: the card or list row of entry in layout is drawn again for mediaEntry2 (the same
     * entry read again).
     */
    static void applyMediaEntryRow(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, MediaEntry mediaEntry2) {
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
    static void applyMediaEntryLayouts(MainActivity mainActivity, MediaEntry mediaEntry, LinearLayout linearLayout, LinearLayout linearLayout2) {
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
        if (entry.rowId > 0L && ("series".equals(entry.name) || "season".equals(entry.name))) {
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
        return "season".equals(entry.name) || "playlist".equals(entry.name) || "album".equals(entry.name) || "series".equals(entry.name);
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
                boolean loaded = full != null && !full.items.isEmpty();
                MediaEntry resolved = full;
                activity.main.post(() -> applyEntryResult(activity, entry, resolved, loaded, generation));
            }, "lorvalor-open-entry").start();
            return;
        }
        if ("album".equals(entry.name)) {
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
        switch (entry.name) {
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
        return "season".equals(entry.name) || "playlist".equals(entry.name);
    }

    static List loadChildren(MainActivity activity, MediaEntry entry) {
        switch (entry.name) {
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
        if ("series".equals(entry.name)) {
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
            String name = ((MediaEntry) item).name;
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
            JSONArray array = new JSONArray(TextUtils.isEmpty(entry.year) ? "[]" : entry.year);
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
        if ("episode".equals(entry.name) && entry.season > 0 && entry.episode > 0) parts.add(String.format(Locale.ROOT, "S%02dE%02d", entry.season, entry.episode));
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
        if (!TextUtils.isEmpty(section.studio)) parts.add(section.studio);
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

    /** ItemClickListener 0: a list's item opened. */
    static void onListItemClicked(MainActivity activity, AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MediaEntry) openMediaEntry(activity, (MediaEntry) item, view);
    }

    /** ItemClickListener 1: a grid's item opened; its place is kept for the way back. */
    static void onGridItemClicked(MainActivity activity, AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof MediaEntry)) return;
        activity.focusedColumn = position;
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
        if (!TextUtils.isEmpty(entry.studio)) {
            TextView plot = new TextView(activity);
            plot.setTextColor(Color.WHITE);
            plot.setTextSize(15);
            plot.setPadding(0, activity.dp(8), 0, activity.dp(8));
            plot.setText(entry.studio);
            infoSection.addView(plot);
        }
        LinearLayout chips = ViewUtils.createLinearLayout(activity, LinearLayout.HORIZONTAL);
        ArrayList<String> queries = genresOf(entry);
        if (entry.count > 0) queries.add(String.valueOf(entry.count));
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
        for (Object item : entry.items) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 part = (ChatTarget2) item;
            TextView line = new TextView(activity);
            makeFocusable(activity, line);
            line.setTextColor(Color.WHITE);
            line.setPadding(0, activity.dp(6), 0, activity.dp(6));
            line.setText(part.title + " · " + (part.sequenceId / 1048576L) + " MB · " + part.handle);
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
            if (activity.browseStack.isEmpty()) {
                showHomeScreen(activity);
            } else {
                MediaEntry parent = activity.browseStack.get(activity.browseStack.size() - 1);
                if ("album".equals(parent.name)) {
                    showAlbumInline(activity, parent);
                } else if ("section".equals(parent.name)) {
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
}
