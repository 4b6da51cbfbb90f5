package net.lorvalor.tv;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

/**
 * Modes 0 and 1 expect view to be a MainActivity, and any other mode expects a SearchView (that
 * case is left out: see below). A mismatch fails the cast on the first text change.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final KeyEvent.Callback view;

    public SearchTextWatcher(KeyEvent.Callback view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    private void ignoreEditableOne(Editable editable) {
    }

    private void ignoreChangeOne(int start, int before, int count, CharSequence sequence) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        switch (mode) {
            case 0:
                // A null sequence becomes an empty query, so scheduleSearch always gets a non-null
                // string.
                String query = sequence == null ? "" : sequence.toString();
                ((MainActivity) view).scheduleSearch(query);
                return;
            case 1:
                String globalQuery = sequence == null ? "" : sequence.toString();
                MainActivity activity = (MainActivity) view;
                // The query is stored before scheduling, so the activity field and the scheduled
                // search use the same text.
                activity.currentGlobalSearchQuery = globalQuery;
                activity.scheduleSearch(activity.currentGlobalSearchQuery);
                return;
            // Left out: appcompat's SearchView keeps these members internal (obfuscated), so this
            // library case can't compile at any version.
            // default:
            //     SearchView searchView = (SearchView) view;
            //     // The assignment stores the current text first. "^ true" negates isEmpty, so
            //     // hasText is true when the field holds at least one character.
            //     boolean hasText = TextUtils.isEmpty(searchView.W = searchView.q.getText()) ^ true;
            //     searchView.w(hasText);
            //     // visibility stays GONE (8) unless all three conditions hold. In that case v_3 is
            //     // hidden and x becomes VISIBLE (0).
            //     int visibility = 8;
            //     if (searchView.V && !searchView.O && !hasText) {
            //         searchView.v_3.setVisibility(8);
            //         visibility = 0;
            //     }
            //     searchView.x.setVisibility(visibility);
            //     searchView.s();
            //     searchView.v();
            //     sequence.toString();
        }
    }

    private void ignoreEditableTwo(Editable editable) {
    }

    private void ignoreEditableThree(Editable editable) {
    }

    private void ignoreChangeThree(int start, int before, int count, CharSequence sequence) {
    }

    private void ignoreChangeTwo(int start, int before, int count, CharSequence sequence) {
    }
}
