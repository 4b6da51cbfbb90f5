/*
 * Calls the adapter's callback with the captured entry and position on a key release of DPAD
 * center or Enter.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;

/** Conferma da tastiera/DPAD (centro o invio, al rilascio) su una voce dell'adapter. */
public final class SelectKeyListener implements View.OnKeyListener {
    public final MediaGridAdapter owner;
    public final MediaEntry item;
    public final int position;

    public SelectKeyListener(MediaGridAdapter owner, MediaEntry item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
        MediaGridAdapter owner = this.owner;
        // owner is dereferenced before any key test, so a null owner throws on every key event.
        owner.getClass();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // The press is not consumed and only the release acts, so one press triggers one
            // action. The release is consumed even when no callback is set.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            MediaEntry item = this.item;
            ItemActionCallback listener = owner.listener;
            if (listener != null) {
                listener.onItemAction(item, position);
            }
            return true;
        }
        return false;
    }
}
