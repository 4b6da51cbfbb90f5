/*
 * Click listener that forwards the clicked view, a MainActivity and a boolean fixed at
 * construction to MainActivity.onFlagButtonClick. The view comes first in that call, unlike the
 * other listeners here, which put the activity first.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ViewClickListener        implements View.OnClickListener {
        public final MainActivity activity;
        public final boolean enabled;

        public ViewClickListener(MainActivity mainActivity, boolean enabled) {
            this.activity = mainActivity;
            this.enabled = enabled;
        }

        @Override
        public final void onClick(View view) {
            MainActivity.onFlagButtonClick(view, this.activity, this.enabled);
        }
    }
