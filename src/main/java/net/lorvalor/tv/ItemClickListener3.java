/*
 * Passes each click, along with the media entry and enabled flag captured at construction, to
 * MainActivity.onItemFlagClick.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ItemClickListener3 implements View.OnClickListener {
        public final MainActivity activity;
        public final MediaEntry item;
        public final boolean enabled;
        public ItemClickListener3(MainActivity owner,
                           MediaEntry target,
                           boolean itemEnabled) {
            activity = owner;
            item = target;
            enabled = itemEnabled;
        }
        @Override public void onClick(View view) { MainActivity.onItemFlagClick(activity, enabled, item, view); }
    }
