/*
 * Packs the arguments of one of two deferred calls into a Runnable, so they can be posted and
 * later forwarded to a static handler on MainActivity or PlayerActivity. Each constructor fixes
 * kind, and run() switches on it to cast the shared fields back to the types that constructor
 * stored. The fields have no fixed meaning of their own: payload, extra, value and mode hold
 * different arguments for each kind.
 */
package net.lorvalor.tv;

import android.app.Activity;

import java.util.ArrayList;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object payload;
    public final Object extra;
    public final long value;
    public final int mode;

    public ActivityTask(MainActivity activity, long value, MediaEntry entry, ThemeInfo theme, int mode) {
        this.kind = 0;
        this.activity = activity;
        this.value = value;
        this.payload = entry;
        this.extra = theme;
        this.mode = mode;
    }

    public ActivityTask(PlayerActivity activity, int mode, long value, InternalStreamHandle handle, ArrayList queue) {
        this.kind = 1;
        this.activity = activity;
        this.mode = mode;
        this.value = value;
        this.payload = handle;
        this.extra = queue;
    }

    @Override
    public final void run() {
        // Only the MainActivity constructor sets kind 0, and only the PlayerActivity constructor
        // sets kind 1, which lands in default; on that path mode is passed on as the stream index.
        switch (this.kind) {
            case 0: {
                MainActivity target = (MainActivity) this.activity;
                long nanos = this.value;
                MediaEntry entry = (MediaEntry) this.payload;
                ThemeInfo theme = (ThemeInfo) this.extra;
                MainActivity.applyThemeToEntry(target, nanos, entry, theme, this.mode);
            } break;
            default: {
                PlayerActivity target = (PlayerActivity) this.activity;
                int index = this.mode;
                long nanos = this.value;
                InternalStreamHandle internalStreamHandle = (InternalStreamHandle) this.payload;
                ArrayList queue = (ArrayList) this.extra;
                PlayerActivity.runOpenTelegramCoreStream(target, index, nanos, internalStreamHandle, queue);
                break;
            }
        }
    }
}
