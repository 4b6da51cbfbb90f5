/*
 * Click listener shared by MainActivity's panel controls. It captures a scroll view, a label, a
 * button, a container layout and two view arrays. On click it passes all of them, plus the clicked
 * view, to one static MainActivity handler chosen by the selector. Because every handler receives
 * the full set, one instance type can drive showing, hiding and switching for many panels. The
 * handlers then decide which of the captured views they touch.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainLayoutClickDispatcher implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;

    /**
     * These single views are captured once. A handler always acts on these exact instances even if
     * the activity later inflates replacements.
     */
    public final ScrollView scrollView;
    public final TextView textView;
    public final Button button;
    public final LinearLayout layout;

    /**
     * Both arrays are stored by reference. Element changes made by the caller or by a handler are
     * seen by later clicks on any listener sharing the same arrays.
     */
    public final View[] views;
    public final View[] otherViews;

    /**
     * Every argument is stored unchecked. A null here reaches the handler unchanged on each click.
     */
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
        // Cases 0–13 each map to one handler. Every case passes the same eight arguments in the
        // same order, so a handler's parameter list must match that order.
        switch (this.selector) {
            case 0:
                // The clicked view is passed last, so a handler can tell which control fired when
                // one listener is attached to several.
                MainActivity.toggleOptionsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 1:
                MainActivity.showSearchPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 2:
                MainActivity.hideSearchPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 3:
                MainActivity.showDetailsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 4:
                MainActivity.hideDetailsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 5:
                MainActivity.showFilterPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 6:
                MainActivity.switchPanelSection(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 7:
                MainActivity.showSettingsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 8:
                MainActivity.hideSettingsPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 9:
                MainActivity.showPlayerPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 10:
                MainActivity.hidePlayerPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 11:
                MainActivity.showSortPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 12:
                MainActivity.hideSortPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            case 13:
                MainActivity.showHelpPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
                return;
            // Selector 14 and every unlisted value hide the help panel.
            default:
                MainActivity.hideHelpPanel(this.activity, this.scrollView, this.textView, this.button, this.layout, this.views, this.otherViews, view);
        }
    }
}
