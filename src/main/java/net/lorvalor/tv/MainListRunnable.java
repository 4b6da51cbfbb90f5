/*
 * Runnable that calls one of four MainActivity list handlers with a stored payload and a boolean
 * flag. The action code picks the handler and also decides how the payload is cast.
 */
package net.lorvalor.tv;

import java.util.List;

public final class MainListRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Object payload;
    public final boolean flag;

    public MainListRunnable(MainActivity mainActivity, Object obj, boolean flag, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.payload = obj;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.loadMusicOnBackground(this.activity, (List) this.payload, this.flag);
                return;
            case 1:
                MainActivity.applyMusicLists(this.activity, (List) this.payload, this.flag);
                return;
            case 2:
                MainActivity.publishUserContentAdapter(this.activity, (List) this.payload, this.flag);
                return;
            // For any code other than 0 to 2 the payload must be a String. A List here makes the
            // cast throw ClassCastException.
            default:
                MainActivity.showMusicListError(this.activity, (String) this.payload, this.flag);
                return;
        }
    }
}
