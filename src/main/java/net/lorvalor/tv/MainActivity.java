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
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.drinkless.tdlib.TdApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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
        return new MediaEntry(library.id, library.id, "library", library.firstName, library.lastName, 0, "", "", "", "", "", "", "", 0L, "", "", "", "", 0.0, 0,
                0.0, 0, 0, "", "", library.firstName, library.lastName, false, 0L, 0L);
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
            if ("music".equals(library.lastName)) {
                items = new ListLoadTask(activity, source, 0, 4).run();
                for (Object genre : activity.repository.getGenres(libraryId, 200, 0)) genres.add(((MediaEntry) genre).title);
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
        addNames(genres, entry.year);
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
        bindUserList(mainActivity, libraryState.items, libraryState.library.firstName,
                (count == 0 ? "Nessun titolo" : count + (count == 1 ? " titolo" : " titoli")) + filters, libraryState.library);
    }

    /**
     * UiActionTask 7: entries in the grid of the library or search surface, under the title, with
     * the message on the label; the library (null for the whole catalogue) adds its bot.
     */
    static void bindUserList(MainActivity mainActivity, List<MediaEntry> list, String string, String string2, UserEntry userEntry) {
        if (mainActivity.currentSurface != SURFACE_LIBRARY && mainActivity.currentSurface != SURFACE_SEARCH) return;
        new MainStringRunnable(mainActivity, string, 4).run();
        mainActivity.libraryLabel.setText(userEntry == null || userEntry.username.isEmpty() ? string2 : string2 + " · bot @" + userEntry.username);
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
                bindUserList(activity, found, library ? activity.currentLibrary.firstName : "Cerca",
                        count == 0 ? "Nessun risultato per \"" + query + "\"." : count + (count == 1 ? " risultato" : " risultati") + " per \"" + query + "\"",
                        library ? activity.currentLibrary : null);
            });
        }, "lorvalor-search").start();
    }

    /** ListProvider 11: what the search finds: in the shown library, or in the whole catalogue. */
    static List loadSearchResults(MainActivity activity) {
        String query = activity.searchQuery;
        UserEntry library = activity.currentSurface == SURFACE_LIBRARY ? activity.currentLibrary : null;
        if (library != null && "music".equals(library.lastName)) return rowsOf(() -> activity.repository.searchLibrary(200, library.id, query));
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
        String series = "episode".equals(entry.name) || "season".equals(entry.name) ? LibraryRepository.lastPathSegment(LibraryRepository.getSeriesTitle(entry)) : "";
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
        showPanel(activity, PANEL_SEARCH, "Cerca in " + (activity.currentLibrary == null ? "libreria" : activity.currentLibrary.firstName),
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
        if (!TextUtils.isEmpty(child.studio)) addText(parent, content, child.studio, 16, Color.WHITE);
        ArrayList<String> people = new ArrayList<>();
        addNames(people, child.country);
        if (!people.isEmpty()) addText(parent, content, "Con: " + TextUtils.join(", ", people), 14, gray);
        ArrayList<String> studios = new ArrayList<>();
        addNames(studios, child.network);
        if (!studios.isEmpty()) addText(parent, content, "Produzione: " + TextUtils.join(", ", studios), 14, gray);
        addText(parent, content, (child.favorite ? "★ Nei preferiti · " : "") + (child.watched ? "✓ Visto"
                : child.progressPercent() > 0 ? "Visto al " + child.progressPercent() + "%" : "Non visto"), 14, gray);
        if (!TextUtils.isEmpty(child.path)) addText(parent, content, "Libreria: " + child.path, 14, gray);
        HorizontalScrollView scroller = new HorizontalScrollView(parent);
        LinearLayout actions = ViewUtils.createLinearLayout(parent, LinearLayout.HORIZONTAL);
        scroller.addView(actions);
        content.addView(scroller);
        Button play = addButton(parent, actions, "▶ Riproduci", null);
        play.setTag(child);
        play.setOnClickListener(new ActionClickListener(parent, play, 0));
        if (child.progressPercent() > 0 && !child.watched) addButton(parent, actions, "Riprendi (" + child.progressPercent() + "%)", new MainClickListener(parent, child, 3));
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
        addButton(parent, actions, "Cerca simili", new MainClickListener(parent, child, 12));
        if ("playlist".equals(child.name)) addButton(parent, actions, "Rinomina", new MainClickListener(parent, child, 8));
        Button share = addButton(parent, actions, "Condividi", null);
        share.setTag(child);
        share.setOnClickListener(new ActionClickListener(parent, share, 2));
        Button menu = addButton(parent, actions, "⋯", null);
        menu.setTag(child);
        menu.setOnClickListener(new ActionClickListener(parent, menu, 3));
        LinearLayout links = ViewUtils.createLinearLayout(parent, LinearLayout.HORIZONTAL);
        content.addView(links);
        if ("episode".equals(child.name)) {
            addButton(parent, links, "Episodio successivo", new ActionClickListener5(parent, child, 13));
            addButton(parent, links, "Apri la stagione", new ActionClickListener5(parent, child, 15));
        }
        if ("season".equals(child.name)) addButton(parent, links, "Apri la serie", new ActionClickListener5(parent, child, 16));
        if (child.groupId > 0L) addButton(parent, links, "Apri la libreria", new ActionClickListener5(parent, child, 17));
        if (!firstGenre(child).isEmpty()) addButton(parent, links, "Altri: " + firstGenre(child), new ActionClickListener5(parent, child, 18));
        if (!isPlayable(child)) {
            new Thread(() -> parent.main.post(new UiTaskRunnable(parent, child, new ArrayList(new ListLoadTask(parent, child, 0, 0).run()), 11)),
                    "lorvalor-details-list").start();
        }
        if (!parent.phoneSurface) play.requestFocus();
    }

    /** "Film · Comedy · 95 min · ★ 6.5" and the like. */
    static String detailsLine(MediaEntry entry) {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(typeLabel(entry.name));
        if (entry.season > 0 && entry.episode > 0) parts.add(String.format(Locale.ROOT, "S%02dE%02d", entry.season, entry.episode));
        ArrayList<String> genres = new ArrayList<>();
        addNames(genres, entry.year);
        if (!genres.isEmpty()) parts.add(TextUtils.join(", ", genres));
        if (entry.durationMinutes > 0) {
            parts.add(entry.durationMinutes + " min");
        } else if (entry.averageRating > 0.0) {
            long seconds = Math.round(entry.averageRating);
            parts.add(String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L));
        }
        if (entry.score > 0.0) parts.add(String.format(Locale.ROOT, "★ %.1f", entry.score));
        if ("series".equals(entry.name) && entry.attempts > 0) parts.add(entry.attempts + (entry.attempts == 1 ? " stagione" : " stagioni"));
        if (("series".equals(entry.name) || "season".equals(entry.name)) && entry.failures > 0) parts.add(entry.failures + " episodi");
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
        StringBuilder text = new StringBuilder(typeLabel(entry.name)).append(" · id ").append(entry.rowId);
        if (!TextUtils.isEmpty(entry.path)) text.append("\nLibreria: ").append(entry.path);
        if (!TextUtils.isEmpty(entry.posterUrl)) text.append("\nPercorso: ").append(entry.posterUrl);
        int index = 0;
        for (Object item : entry.items) {
            if (!(item instanceof ChatTarget2)) continue;
            ChatTarget2 part = (ChatTarget2) item;
            text.append("\n\nFile ").append(++index).append(": ").append(part.title)
                    .append("\n").append(part.handle).append(" · ").append(String.format(Locale.ROOT, "%.1f MB", part.sequenceId / 1048576.0))
                    .append("\nCanale ").append(part.chatRef).append(" · messaggio ").append(part.numericRef);
        }
        if (index == 0) text.append("\n\nNessun file registrato per questo titolo.");
        new AlertDialog.Builder(status).setTitle(label).setMessage(text.toString()).setPositiveButton("OK", null).show();
    }

    /** ResultCallable 0: the entry read again with its files and state (null when the catalogue has no such entry of its kind). */
    static Object fetchMediaEntryPrimary(MainActivity activity, MediaEntry source) {
        MediaEntry fresh = readEntry(activity, source.rowId);
        return fresh != null && fresh.name.equals(source.name) ? fresh : null;
    }

    /** ResultCallable 1: another copy of the same title that has files (null when there is none). */
    static Object fetchMediaEntrySecondary(MainActivity activity, MediaEntry source) {
        for (Object version : new ListSupplier(activity, source, 7).run()) {
            MediaEntry full = readEntry(activity, ((MediaEntry) version).rowId);
            if (full != null && full.rowId != source.rowId && !full.items.isEmpty()) return full;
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
            List versions = entry.status > 1 ? new ListSupplier(activity, entry, 7).run() : new ArrayList();
            if (versions.size() > 1) {
                activity.main.post(() -> chooseVersion(activity, entry, versions, fromStart));
                return;
            }
            Object full = new ResultCallable(activity, entry, 0).call();
            if (!(full instanceof MediaEntry) || ((MediaEntry) full).items.isEmpty()) {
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
        switch (entry.name) {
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
            names[i] = version.backdropUrl + String.format(Locale.ROOT, " · %.0f MB", version.timestamp / 1048576.0);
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
        new DialogActionRunnable(activity, dialogInterface instanceof AlertDialog ? (AlertDialog) dialogInterface : null, chosen, chosen.backdropUrl, 0).run();
    }

    /** DialogActionRunnable 0: the copy picked in the dialog plays (message: its file). */
    static void applyDialogEntryChoice(AlertDialog dialog, String message, MainActivity activity, MediaEntry handler) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Toast.makeText(activity, "Copia: " + message, Toast.LENGTH_SHORT).show();
        startPlayback(activity, handler, activity.playFromStart);
    }

    /** MainActivityTask3 0: the entry to play read with its files: without any it says so, else it starts. */
    static void onEntryLoaded(MainActivity activity, MediaEntry item, boolean flag) {
        if (item.items.isEmpty()) {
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
            if (items.get(i).rowId != firstItem.rowId || !items.get(i).name.equals(firstItem.name)) continue;
            secondItem.status = items.get(i).status;
            items.set(i, secondItem);
            activity.libraryAdapter.notifyDataSetChanged();
        }
    }

    /** ActionRunner 1: the details page, when it shows firstItem, is drawn again for secondItem. */
    static void showEntryPair(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem) {
        if (activity.currentSurface == SURFACE_DETAILS && activity.detailsEntry != null && activity.detailsEntry.rowId == firstItem.rowId
                && activity.detailsEntry.name.equals(firstItem.name)) {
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
        long duration = item.durationMs > 0L ? item.durationMs : item.durationMinutes > 0 ? item.durationMinutes * 60000L : Math.round(item.averageRating * 1000.0);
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
            if (!TextUtils.isEmpty(shown.studio)) text.append("\n").append(shown.studio);
            for (Object item : shown.items) {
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
        if (!"playlist".equals(entry.name)) {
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
        MediaEntry renamed = new MediaEntry(shown.rowId, shown.groupId, shown.name, text, shown.subtitle, shown.count, shown.posterUrl, shown.backdropUrl,
                shown.genre, shown.director, shown.language, shown.description, shown.rating, shown.timestamp, shown.studio, shown.year, shown.country,
                shown.network, shown.score, shown.durationMinutes, shown.averageRating, shown.season, shown.episode, shown.poster, shown.thumbnail,
                shown.url, shown.path, shown.extra, shown.watched, shown.favorite, shown.positionMs, shown.durationMs);
        renamed.failures = shown.failures;
        renamed.attempts = shown.attempts;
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
        if ("episode".equals(entry.name)) {
            actions.add(new ActionItem("Episodio successivo", 13, null));
            actions.add(new ActionItem("Episodio precedente", 14, null));
            actions.add(new ActionItem("Apri la stagione", 15, null));
        }
        if ("season".equals(entry.name)) actions.add(new ActionItem("Apri la serie", 16, null));
        if ("track".equals(entry.name)) actions.add(new ActionItem("Apri l'album", 26, null));
        if ("album".equals(entry.name)) actions.add(new ActionItem("Apri l'artista", 27, null));
        if (entry.groupId > 0L) actions.add(new ActionItem("Apri la libreria", 17, null));
        if (!firstGenre(entry).isEmpty()) actions.add(new ActionItem("Altri titoli " + firstGenre(entry), 18, null));
        if (isPlayable(entry)) actions.add(new ActionItem("Info file", 9, null));
        actions.add(new ActionItem("Trailer", 10, null));
        if ("movie".equals(entry.name) || "series".equals(entry.name)) actions.add(new ActionItem("Sigla", 28, null));
        actions.add(new ActionItem("Cerca titoli simili", 11, null));
        actions.add(new ActionItem("Condividi", 8, null));
        if ("playlist".equals(entry.name)) actions.add(new ActionItem("Rinomina", 7, null));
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
                    found = repository.findNextEpisode(entry.rowId);
                } else if (mode == 14) {
                    found = repository.findPreviousEpisode(entry.rowId);
                } else if (mode == 15) {
                    found = repository.getEpisodeParent(entry);
                } else if (mode == 16) {
                    found = repository.findSeriesOfSeason("season".equals(entry.name) ? entry : repository.getEpisodeParent(entry));
                } else if (mode == 26) {
                    found = repository.getAlbumForTrack(entry.rowId);
                } else {
                    found = repository.findArtistByName(entry.groupId, entry.subtitle);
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
        activity.restoringLibraryPosition = activity.currentLibraryId == entry.groupId;
        activity.loadMedia(entry.groupId, true);
    }

    /** The library of the entry, its first genre only. */
    static void runEntryAction18(MainActivity activity, MediaEntry entry) {
        openLibraryFiltered(activity, entry.groupId, firstGenre(entry), "");
    }

    /** The library of the entry, the titles with its initial only. */
    static void runEntryAction19(MainActivity activity, MediaEntry entry) {
        openLibraryFiltered(activity, entry.groupId, "", entry.title.isEmpty() ? "" : entry.title.substring(0, 1).toUpperCase(Locale.ROOT));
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
        return rowsOf(() -> var.repository.getLibraryItems(LIBRARY_PAGE, var2.groupId));
    }

    /** ItemListDispatch 9: the entries of its library with the same initial. */
    static List loadListKind9(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getItemsByLetter(var2.groupId, LIBRARY_PAGE, var2.title, 0));
    }

    /** ItemListDispatch 10: the entries of its library in its first genre. */
    static List loadListKind10(MainActivity var, MediaEntry var2) {
        String genre = firstGenre(var2);
        return genre.isEmpty() ? new ArrayList() : rowsOf(() -> var.repository.getItemsByGenre(LIBRARY_PAGE, var2.groupId, genre, 0, 0));
    }

    /** ItemListDispatch 11: the episodes matching the entry (same series, season and number). */
    static List loadListKind11(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.listEpisodesMatching(var2, false));
    }

    /** ItemListDispatch 12: the seasons of a series built from its episodes. */
    static List loadListKind12(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.buildSeasons(var2, new ArrayList<>()));
    }

    /** ItemListDispatch 13 and out of range: what the entry holds, by its kind (related titles for the others). */
    static List loadListDefault(MainActivity var, MediaEntry var2) {
        switch (var2.name) {
            case "series":
                return loadListKind0(var, var2);
            case "season":
                return loadListKind1(var, var2);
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
        return rowsOf(() -> var.repository.searchVideos(var2.groupId, var2.title));
    }

    /** ItemListDispatch 16: the catalogue searched for its title. */
    static List loadListKind16(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.search(60, var2.title));
    }

    /** ItemListDispatch 17: what is being watched in its library. */
    static List loadListKind17(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> {
            ArrayList<MediaEntry> rows = new ArrayList<>();
            for (MediaEntry row : var.repository.getContinueWatching(60)) if (row.groupId == var2.groupId) rows.add(row);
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
        return rowsOf(() -> var.repository.querySeries(LIBRARY_PAGE, var2.groupId));
    }

    /** ItemListDispatch 23: the artists of its library. */
    static List loadListKind23(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.queryMusicArtists(var2.groupId, LIBRARY_PAGE, "", 0));
    }

    /** ItemListDispatch 24: the albums of its library. */
    static List loadListKind24(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getAlbums("", ALBUM_ORDERS[0], LIBRARY_PAGE, 0, var2.groupId));
    }

    /** ItemListDispatch 25: the music genres of its library. */
    static List loadListKind25(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getGenres(var2.groupId, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 26: the music years of its library. */
    static List loadListKind26(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getYears(var2.groupId, LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 27: the playlists. */
    static List loadListKind27(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getPlaylists(LIBRARY_PAGE, 0));
    }

    /** ItemListDispatch 28: the albums of a genre entry (its title) in its library. */
    static List loadListKind28(MainActivity var, MediaEntry var2) {
        return rowsOf(() -> var.repository.getAlbumsByGenre(var2.title, "", LIBRARY_PAGE, 0, var2.groupId));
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
        return stateRows(activity, " WHERE fav.id IS NOT NULL AND i.library_id=? ", " ORDER BY __FAVORITE_DATE__ DESC, i.id DESC ", String.valueOf(source.groupId));
    }

    /** ListSupplier 1: what is being watched in the source's library. */
    static List loadEntries1(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(pp.position_ms,0)>5000 AND COALESCE(ws.watched,0)=0 AND i.library_id=? ",
                " ORDER BY COALESCE(pp.updated_at, i.updated_at, i.created_at) DESC ", String.valueOf(source.groupId));
    }

    /** ListSupplier 2: what was watched in the source's library, last first. */
    static List loadEntries2(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(ws.watched,0)=1 AND i.library_id=? ", " ORDER BY COALESCE(ws.updated_at, i.updated_at, i.created_at) DESC ",
                String.valueOf(source.groupId));
    }

    /** ListSupplier 3: what is not watched yet in the source's library. */
    static List loadEntries3(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE COALESCE(ws.watched,0)=0 AND i.library_id=? AND i.type NOT IN ('series','season') ", SORT_ORDERS[0],
                String.valueOf(source.groupId));
    }

    /** ListSupplier 4: the other titles of the source's year in its library. */
    static List loadEntries4(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND COALESCE(i.year,0)=? AND i.id<>? AND i.type NOT IN ('season','episode') ", SORT_ORDERS[0],
                String.valueOf(source.groupId), String.valueOf(source.count), String.valueOf(source.rowId));
    }

    /** ListSupplier 5: the other titles of the source's first genre in its library. */
    static List loadEntries5(MainActivity activity, MediaEntry source) {
        String genre = firstGenre(source);
        if (genre.isEmpty()) return new ArrayList();
        return stateRows(activity, " WHERE i.library_id=? AND COALESCE(m.genres_json,'') LIKE ? AND i.id<>? AND i.type NOT IN ('season','episode') ", SORT_ORDERS[0],
                String.valueOf(source.groupId), "%" + genre + "%", String.valueOf(source.rowId));
    }

    /** ListSupplier 6: the episodes of the source's series, in order, with their state. */
    static List loadEntries6(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type='episode' AND COALESCE(i.series_key,'')<>'' "
                        + "AND COALESCE(i.series_key,'')=(SELECT COALESCE(series_key,'') FROM media_items WHERE id=? LIMIT 1) ",
                " ORDER BY COALESCE(i.season_number,0), COALESCE(i.episode_number,0), i.id ", String.valueOf(source.groupId), String.valueOf(source.rowId));
    }

    /** ListSupplier 7: the copies of the source's title (same library, kind, title and year), largest first. */
    static List loadEntries7(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type=? AND lower(COALESCE(i.title,''))=lower(?) AND COALESCE(i.year,0)=? ",
                " ORDER BY COALESCE(i.size,0) DESC, i.id ", String.valueOf(source.groupId), source.name, source.title, String.valueOf(source.count));
    }

    /** ListSupplier 8: the latest additions to the source's library. */
    static List loadEntries8(MainActivity activity, MediaEntry source) {
        return stateRows(activity, " WHERE i.library_id=? AND i.type NOT IN ('season','episode') ", " ORDER BY COALESCE(i.created_at, i.updated_at) DESC, i.id DESC ",
                String.valueOf(source.groupId));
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
}
