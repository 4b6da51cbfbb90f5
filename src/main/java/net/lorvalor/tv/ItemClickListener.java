/*
 * Sends AdapterView item clicks to MainActivity: kind 0 to onListItemClicked, kind 1 to
 * onGridItemClicked and any other kind to onDrawerItemClicked, with parent, view, position and id
 * passed through unchanged.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final MainActivity activity;

    public ItemClickListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                MainActivity.onListItemClicked(this.activity, parent, view, position, id);
                return;
            case 1:
                MainActivity.onGridItemClicked(this.activity, parent, view, position, id);
                return;
            default:
                MainActivity.onDrawerItemClicked(this.activity, parent, view, position, id);
                return;
        }
    }
}
