package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One click listener for the panel controls: every selector passes the same scroll view, text
 * view, button, layout and two view arrays to a MainActivity handler.
 */
public final class MainLayoutClickDispatcher implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;

    public final ScrollView scrollView;
    public final TextView textView;
    public final Button button;
    public final LinearLayout layout;

    /**
     * Two view groups the handlers use when switching panels. They are passed by reference, so the
     * handlers see the caller's arrays.
     */
    public final View[] views;
    public final View[] otherViews;

    public MainLayoutClickDispatcher(MainActivity mainActivity, ScrollView scrollView, TextView textView, Button button, LinearLayout linearLayout, View[] viewArr, View[] viewArr2, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.scrollView = scrollView;
        this.textView = textView;
        this.button = button;
        this.layout = linearLayout;
        this.views = viewArr;
        this.otherViews = viewArr2;
    }

    @Override
    public final void onClick(View view) {
        // Selectors run from 0 to 13 explicitly; 14 and above, or any negative value, fall through
        // to hideHelpPanel. A new panel action needs its own case here, and the caller must pass
        // the matching number.
        switch (this.selector) {
            case 0:
                View[] viewArr = this.views;
                View[] viewArr2 = this.otherViews;
                MainActivity.toggleOptionsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr, viewArr2, view);
                return;
            case 1:
                View[] viewArr3 = this.views;
                View[] viewArr4 = this.otherViews;
                MainActivity.showSearchPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr3, viewArr4, view);
                return;
            case 2:
                View[] viewArr5 = this.views;
                View[] viewArr6 = this.otherViews;
                MainActivity.hideSearchPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr5, viewArr6, view);
                return;
            case 3:
                View[] viewArr7 = this.views;
                View[] viewArr8 = this.otherViews;
                MainActivity.showDetailsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr7, viewArr8, view);
                return;
            case 4:
                View[] viewArr9 = this.views;
                View[] viewArr10 = this.otherViews;
                MainActivity.hideDetailsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr9, viewArr10, view);
                return;
            case 5:
                View[] viewArr11 = this.views;
                View[] viewArr12 = this.otherViews;
                MainActivity.showFilterPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr11, viewArr12, view);
                return;
            // Section switch, not a show/hide pair like its neighbours.
            case 6:
                View[] viewArr13 = this.views;
                View[] viewArr14 = this.otherViews;
                MainActivity.switchPanelSection(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr13, viewArr14, view);
                return;
            case 7:
                View[] viewArr15 = this.views;
                View[] viewArr16 = this.otherViews;
                MainActivity.showSettingsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr15, viewArr16, view);
                return;
            case 8:
                View[] viewArr17 = this.views;
                View[] viewArr18 = this.otherViews;
                MainActivity.hideSettingsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr17, viewArr18, view);
                return;
            case 9:
                View[] viewArr19 = this.views;
                View[] viewArr20 = this.otherViews;
                MainActivity.showPlayerPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr19, viewArr20, view);
                return;
            case 10:
                View[] viewArr21 = this.views;
                View[] viewArr22 = this.otherViews;
                MainActivity.hidePlayerPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr21, viewArr22, view);
                return;
            case 11:
                View[] viewArr23 = this.views;
                View[] viewArr24 = this.otherViews;
                MainActivity.showSortPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr23, viewArr24, view);
                return;
            case 12:
                View[] viewArr25 = this.views;
                View[] viewArr26 = this.otherViews;
                MainActivity.hideSortPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr25, viewArr26, view);
                return;
            case 13:
                View[] viewArr27 = this.views;
                View[] viewArr28 = this.otherViews;
                MainActivity.showHelpPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr27, viewArr28, view);
                return;
            default:
                View[] viewArr29 = this.views;
                View[] viewArr30 = this.otherViews;
                MainActivity.hideHelpPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, viewArr29, viewArr30, view);
        }
    }
}
