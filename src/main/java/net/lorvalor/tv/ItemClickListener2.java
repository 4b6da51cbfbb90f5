/*
 * On click, calls the adapter's ItemActionCallback with the captured entry and position.
 */
package net.lorvalor.tv;

import android.view.View;

/** Inoltra il clic su una voce al callback dell'adapter, se presente. */
public final class ItemClickListener2 implements View.OnClickListener {
    public final MediaGridAdapter owner;
    public final MediaEntry item;
    public final int position;

    public ItemClickListener2(MediaGridAdapter owner, MediaEntry item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override public void onClick(View view) {
        MediaEntry item = this.item;
        MediaGridAdapter owner = this.owner;
        // The listener is read from the adapter when the click happens, so a callback set after
        // construction is used. When it is null, the click does nothing.
        ItemActionCallback listener = owner.listener;
        if (listener != null) {
            listener.onItemAction(item, position);
        }
    }
}
