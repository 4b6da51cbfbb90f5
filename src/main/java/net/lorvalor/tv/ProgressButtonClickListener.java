/*
 * Click listener for a screen with a status text, progress bar, detail text, container and three
 * buttons. It forwards each click, together with a TraktSyncManager, to one of three static
 * MainActivity handlers. The views and manager are captured once at construction, and the mode
 * picks the handler. All three handlers get the same arguments in the same order plus the clicked
 * view, so they work on one shared set of views and differ only in what they do with them.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressButtonClickListener implements View.OnClickListener {
    /**
     * 0 and 1 select the first two handlers, and any other value selects the third.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Passed unchanged to every handler; this class never calls it itself.
     */
    public final TraktSyncManager traktManager;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final TextView detailText;
    public final LinearLayout container;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final Button tertiaryButton;
    public ProgressButtonClickListener(MainActivity activity, TraktSyncManager traktManager, TextView statusText, ProgressBar progressBar, TextView detailText, LinearLayout container, Button primaryButton, Button secondaryButton, Button tertiaryButton, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.traktManager = traktManager;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.detailText = detailText;
        this.container = container;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
    }

    @Override
    public final void onClick(View view) {
        // The locals only mirror the fields, so each call receives exactly the stored values plus
        // the clicked view.
        switch (mode) {
            case 0:
                TraktSyncManager traktManager = this.traktManager;
                TextView statusText = this.statusText;
                ProgressBar progressBar = this.progressBar;
                TextView detailText = this.detailText;
                LinearLayout container = this.container;
                Button primaryButton = this.primaryButton;
                MainActivity.onProgressButtonClick0(activity, traktManager, statusText, progressBar, detailText, container, primaryButton, secondaryButton, tertiaryButton, view);
                break;
            case 1:
                traktManager = this.traktManager;
                statusText = this.statusText;
                progressBar = this.progressBar;
                detailText = this.detailText;
                container = this.container;
                primaryButton = this.primaryButton;
                MainActivity.onProgressButtonClick1(activity, traktManager, statusText, progressBar, detailText, container, primaryButton, secondaryButton, tertiaryButton, view);
                break;
            // Reached for mode 2 and for any value other than 0 or 1.
            default:
                Button secondaryButton = this.secondaryButton;
                traktManager = this.traktManager;
                statusText = this.statusText;
                progressBar = this.progressBar;
                detailText = this.detailText;
                container = this.container;
                primaryButton = this.primaryButton;
        MainActivity.onProgressButtonClick2(activity, traktManager, statusText, progressBar, detailText, container, primaryButton, secondaryButton, tertiaryButton, view);
        }
    }
}
