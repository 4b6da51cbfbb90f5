/*
 * Applies a genre chosen in a spinner to MainActivity's library filter, resetting the letter
 * filter and the page cache and then reloading the current library.
 */
package net.lorvalor.tv;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class GenreSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final ArrayList genres;

    public GenreSpinnerListener(MainActivity activity, ArrayList genres) {
        this.activity = activity;
        this.genres = genres;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 and any position past the list mean no genre, giving the empty string. For
        // example, with 3 genres, position 2 selects the third entry and position 3 gives "".
        String newGenre = position <= 0 || position >= genres.size() ? "" : (String) genres.get(position);
        // Reselecting the genre already in use returns here, so no cache clear or reload happens.
        if (TextUtils.equals(activity.currentGenreFilter, newGenre)) {
            return;
        }
        activity.currentGenreFilter = newGenre;
        activity.currentLetterFilter = "";
        activity.restoringLibraryPosition = false;
        activity.clearCurrentLibraryPageCache();
        // The reload runs only when a library id above 0 is set; otherwise the new filter is just
        // stored.
        if (activity.currentLibraryId > 0) {
            activity.loadMedia(activity.currentLibraryId, false);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
