/*
 * Exercises the library screens of the main activity on the sample catalogue, which is installed
 * again before each test. It covers the grid of a library with its drill-down from series to
 * seasons to episodes, the genre filter and sort order, the search as the user types, the details
 * page with its list menus, the playback options, and the favourite, watched and history state.
 * Tests reach the screens through the activity's own methods and listeners, and they wait for
 * background loading with await. Results are read back from the grid adapter, from the view tree
 * through recursive helpers, or from the user-state database through a counting query.
 */
package net.lorvalor.tv;

import static net.lorvalor.tv.SampleAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library grid, its filters and sort, the search, the details page and the user-state actions, on the sample catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryScreensTest {

    @Before
    public void installSampleCatalogue() throws Exception {
        // Runs before each test, so every activity starts from the same catalogue.
        SampleAccount.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void libraryGridListsFilmsAndSeriesDownToTheEpisodes() throws Exception {
        MainActivity activity = start();
        // Library 1 is the film library: its grid must hold both sample films and its title must
        // read Film.
        activity.loadMedia(1L, false);
        await(() -> gridTitles(activity).size() == 2);
        assertEquals(Arrays.asList("Sample Film One", "Sample Film Two"), gridTitles(activity));
        assertEquals("Film", activity.libraryTitle.getText().toString());

        activity.loadMedia(2L, false);
        await(() -> gridTitles(activity).equals(Arrays.asList("Sample Series")));
        // A grid item clicked opens its entry: the series' seasons.
        activity.libraryGrid.performItemClick(null, 0, activity.libraryAdapter.items.get(0).rowId);
        await(() -> activity.currentSurface == MainActivity.SURFACE_GRID && "Sample Series".equals(activity.browseEntry.title));
        // The series' page lists its season, the season's page its episodes.
        MainActivity.showMediaEntryDetails(activity, activity.libraryAdapter.items.get(0), null);
        await(() -> !tagged(activity.detailsContent, "season").isEmpty());
        tagged(activity.detailsContent, "season").get(0).performClick();
        await(() -> tagged(activity.detailsContent, "episode").size() == 2);
        ArrayList<String> episodes = new ArrayList<>();
        // Each episode row carries its entry as a tag, so titles are read from the tags in view
        // order.
        for (View row : tagged(activity.detailsContent, "episode")) episodes.add(((MediaEntry) row.getTag()).title);
        assertEquals(Arrays.asList("Sample Series S01E01", "Sample Series S01E02"), episodes);

        // An episode's "Apri la stagione" opens the season's rows; a row's "i" shows that episode's page.
        MainActivity.showMediaEntryDetails(activity, (MediaEntry) tagged(activity.detailsContent, "episode").get(1).getTag(), null);
        await(() -> withText(activity.detailsContent, "Apri la stagione") != null);
        withText(activity.detailsContent, "Apri la stagione").performClick();
        await(() -> activity.currentSurface == MainActivity.SURFACE_LIST && withText(activity.listLayout, "i") != null);
        // withText returns the first "i" in depth-first order, which must belong to the first
        // episode.
        withText(activity.listLayout, "i").performClick();
        await(() -> activity.currentSurface == MainActivity.SURFACE_DETAILS);
        assertEquals("Sample Series S01E01", activity.detailsEntry.title);
    }

    @Test
    public void genreFilterAndSortChangeTheGrid() throws Exception {
        MainActivity activity = start();
        // Home › Librerie: OK on "Film" selects it, a second OK opens its library grid.
        await(() -> !activity.channelSections.isEmpty());
        View film = null;
        // Finds the strip card whose entry has row id 1, the film library; if several match, the
        // last one wins.
        for (int i = 0; i < activity.channelStrip.getChildCount(); i++) {
            if (((MediaEntry) activity.channelStrip.getChildAt(i).getTag()).rowId == 1L) film = activity.channelStrip.getChildAt(i);
        }
        film.performClick();
        film.performClick();
        await(() -> gridTitles(activity).size() == 2 && activity.libraryGenres.contains("Comedy"));
        int comedy = activity.libraryGenres.indexOf("Comedy");
        // The listener is called directly with the genre's index, so the test relies on spinner
        // positions matching the order of libraryGenres.
        activity.genreSpinner.getOnItemSelectedListener().onItemSelected(activity.genreSpinner, null, comedy, comedy);
        await(() -> gridTitles(activity).equals(Arrays.asList("Sample Film Two")));
        assertEquals("Comedy", activity.currentGenreFilter);

        // Position 0 clears the filter and brings back both films.
        activity.genreSpinner.getOnItemSelectedListener().onItemSelected(activity.genreSpinner, null, 0, 0);
        await(() -> gridTitles(activity).size() == 2);
        // The sort panel: oldest first.
        activity.sortButton.performClick();
        ((Button) activity.panelLayout.getChildAt(2)).performClick();
        // Oldest first puts Sample Film Two ahead of Sample Film One, and the chosen sort is
        // recorded as 2.
        await(() -> gridTitles(activity).equals(Arrays.asList("Sample Film Two", "Sample Film One")));
        assertEquals(2, activity.currentSort);
    }

    @Test
    public void searchAsYouTypeFindsByPartOfTheTitle() throws Exception {
        MainActivity activity = start();
        // The dispatcher built with 8 switches to the search surface.
        new MainActivityTaskDispatcher(activity, 8).run();
        assertEquals(MainActivity.SURFACE_SEARCH, activity.currentSurface);
        // An empty box shows the latest additions; typing searches.
        await(() -> gridTitles(activity).contains("Sample Film One"));
        activity.searchInput.setText("Two");
        // The label ends with the quoted query once the search for it has finished, which is the
        // signal to inspect the grid.
        await(() -> activity.libraryLabel.getText().toString().endsWith(" per \"Two\""));
        assertTrue(gridTitles(activity).contains("Sample Film Two"));
        assertFalse(gridTitles(activity).contains("Sample Film One"));

        activity.searchInput.setText("zzz");
        await(() -> activity.libraryLabel.getText().toString().startsWith("Nessun risultato"));
        assertTrue(gridTitles(activity).isEmpty());
        // The query is kept even when nothing matches.
        assertEquals("zzz", activity.currentGlobalSearchQuery);
    }

    @Test
    public void detailsPageShowsTheMetadata() throws Exception {
        MainActivity activity = start();
        // Row 103 is Sample Film Two; the click listener built with code 2 opens its details page.
        MediaEntry film = MainActivity.readEntry(activity, 103L);
        new MainClickListener(activity, film, 2).onClick(null);
        await(() -> activity.detailsSubtitle.getText().length() > 0);
        assertEquals("Sample Film Two (2021)", activity.detailsTitle.getText().toString());
        String line = activity.detailsSubtitle.getText().toString();
        // The subtitle must hold library, genre and rating in one line.
        assertTrue(line, line.contains("Film") && line.contains("Comedy") && line.contains("6.5"));
        ArrayList<String> texts = texts(activity.detailsContent);
        assertTrue(texts.toString(), texts.contains("Another short sample film."));
        assertTrue(texts.toString(), texts.contains("Libreria: Film"));

        // "Elenchi": the title searched in the catalogue, listed on the user-lists surface.
        withText(activity.detailsContent, "Elenchi").performClick();
        // From the list menu, searching the title in the catalogue lists it with its year on the
        // user-lists surface.
        clickItem("Titolo nel catalogo");
        await(() -> activity.userListLines.contains("Sample Film Two (2021)"));
        // The library's menu: its latest additions.
        MainActivity.showMediaEntryDetails(activity, film, null);
        await(() -> withText(activity.detailsContent, "Libreria: elenchi e file") != null);
        withText(activity.detailsContent, "Libreria: elenchi e file").performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Ultime aggiunte"));
        clickItem("Ultime aggiunte");
        // The latest additions of the film library are its two sample films, and the list title
        // ends with the menu label.
        await(() -> activity.userListLines.size() == 2);
        assertTrue(activity.userListTitle, activity.userListTitle.endsWith(" · Ultime aggiunte"));
    }

    /** The playback options of an entry set the player to use and the audio in background. */
    @Test
    public void playbackOptionsSetThePlayerAndTheBackgroundAudio() throws Exception {
        MainActivity activity = start();
        View source = new View(activity);
        // A plain view tagged with the entry serves as the click source for the options panel.
        source.setTag(MainActivity.readEntry(activity, 103L));
        MainActivity.panelClick(activity, 9).onClick(source);
        TextView player = activity.panelLayout.findViewWithTag("player_mode");
        player.performClick();
        // Item 1 of the player list must map to the external mode, both on the label and in the
        // settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Esterno", player.getText().toString());
        assertEquals("external", activity.getSharedPreferences(MainActivity.SETTINGS_PREFS, 0).getString("player_mode", ""));
        View yes = activity.panelLayout.findViewWithTag("player_background_audio");
        ((ViewGroup) yes.getParent()).getChildAt(2).performClick();
        // The default given is true, so this check passes only if clicking the third child of the
        // row stored false.
        assertFalse(activity.getSharedPreferences(MainActivity.SETTINGS_PREFS, 0).getBoolean("player_background_audio", true));
        assertFalse(yes.isSelected());
    }

    @Test
    public void favouriteWatchedAndHistoryChangeTheUserStateAndTheGrid() throws Exception {
        MainActivity activity = start();
        activity.loadMedia(1L, false);
        await(() -> gridTitles(activity).size() == 2);

        // Code 5 on Sample Film Two (row 103) makes it a favourite; entry() is called inside each
        // await, so every poll reads the adapter's current items.
        new MainClickListener(activity, entry(activity, "Sample Film Two"), 5).onClick(null);
        await(() -> entry(activity, "Sample Film Two").favorite);
        assertEquals(1L, count(activity, "SELECT COUNT(*) FROM media_favorites WHERE item_id=?", 103L));

        // Code 6 on Sample Film One (row 101) marks it watched, stored as 1 in the watch state.
        new MainClickListener(activity, entry(activity, "Sample Film One"), 6).onClick(null);
        await(() -> entry(activity, "Sample Film One").watched);
        assertEquals(1L, count(activity, "SELECT watched FROM media_watch_state WHERE item_id=?", 101L));

        // A position recorded in the history, then the entry taken out of it (asked first).
        new Thread(new MainActivityCallRunnable(activity, 20000L, entry(activity, "Sample Film Two"), "test")).start();
        // Waits for the 20000 ms position stored by the runnable on its own thread to show up in
        // the grid entry.
        await(() -> entry(activity, "Sample Film Two").positionMs == 20000L);
        assertEquals(1L, count(activity, "SELECT COUNT(*) FROM media_playback_progress WHERE item_id=?", 103L));
        MainActivity.deleteMediaEntry(activity, entry(activity, "Sample Film Two"), null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The removal goes ahead only after the positive button of the confirmation dialog is
        // pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> entry(activity, "Sample Film Two").positionMs == 0L);
        assertEquals(0L, count(activity, "SELECT COUNT(*) FROM media_playback_progress WHERE item_id=?", 103L));
        // Leaving the history clears the position and its progress row but keeps the favourite.
        assertTrue(entry(activity, "Sample Film Two").favorite);
    }

    private static MainActivity start() throws Exception {
        // visible() attaches the window, so clicks and focus behave as on screen.
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static ArrayList<String> gridTitles(MainActivity activity) {
        ArrayList<String> titles = new ArrayList<>();
        // An empty list is returned while the adapter is still null, so await conditions can poll
        // before the first load.
        if (activity.libraryAdapter != null) for (MediaEntry item : activity.libraryAdapter.items) titles.add(item.title);
        return titles;
    }

    private static MediaEntry entry(MainActivity activity, String title) {
        for (MediaEntry item : activity.libraryAdapter.items) if (item.title.equals(title)) return item;
        // A missing title fails the test with a message naming it.
        throw new AssertionError(title + " not in the grid");
    }

    /** The views under group tagged with an entry of that kind. */
    private static List<View> tagged(View view, String kind) {
        // Walks the tree depth-first, the view itself before its children, collecting views whose
        // entry type equals kind; a null view yields an empty list.
        ArrayList<View> found = new ArrayList<>();
        if (view == null) return found;
        if (view.getTag() instanceof MediaEntry && kind.equals(((MediaEntry) view.getTag()).type)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(tagged(((ViewGroup) view).getChildAt(i), kind));
        }
        return found;
    }

    private static ArrayList<String> texts(View view) {
        ArrayList<String> found = new ArrayList<>();
        // Buttons extend TextView, so their labels are collected too, in depth-first order.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The view under view showing text. */
    private static TextView withText(View view, String text) {
        // contentEquals compares the text as characters, so styled text matches as well; the first
        // match in depth-first order is returned, or null if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The item with that label of the latest list dialog, clicked. */
    private static void clickItem(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at the label's position in the dialog's item list.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
    }

    private static long count(MainActivity activity, String sql, long itemId) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        try {
            // The item id is bound as the only argument and the first column of the first row is
            // returned; the handle is closed even when the query fails.
            return DatabaseUtils.longForQuery(db, sql, new String[]{String.valueOf(itemId)});
        } finally {
            db.close();
        }
    }
}
