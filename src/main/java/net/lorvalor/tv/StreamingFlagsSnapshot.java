package net.lorvalor.tv;

import android.content.SharedPreferences;

/**
 * The raw MTProto streaming flags as they were before a benchmark changed them: for each of the
 * four keys whether it was stored and its value.
 */
public final class StreamingFlagsSnapshot {
    public final boolean hadEnabled;
    public final boolean hadForceDisabled;
    public final boolean hadForceTdlibFallback;
    public final boolean hadMaxInflight;
    public final boolean enabled;
    public final boolean forceDisabled;
    public final boolean forceTdlibFallback;
    public final int maxInflight;

    public StreamingFlagsSnapshot(boolean hadEnabled, boolean hadForceDisabled, boolean hadForceTdlibFallback, boolean hadMaxInflight,
            boolean enabled, boolean forceDisabled, boolean forceTdlibFallback, int maxInflight) {
        this.hadEnabled = hadEnabled;
        this.hadForceDisabled = hadForceDisabled;
        this.hadForceTdlibFallback = hadForceTdlibFallback;
        this.hadMaxInflight = hadMaxInflight;
        this.enabled = enabled;
        this.forceDisabled = forceDisabled;
        this.forceTdlibFallback = forceTdlibFallback;
        this.maxInflight = maxInflight;
    }

    /**
     * Writes the stored values back and removes the keys that were absent, so the defaults apply
     * again. Null preferences are left alone.
     */
    public final void restore(SharedPreferences prefs) {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (hadEnabled) editor.putBoolean("raw_mtproto_enabled", enabled);
        else editor.remove("raw_mtproto_enabled");
        if (hadForceDisabled) editor.putBoolean("raw_mtproto_force_disabled", forceDisabled);
        else editor.remove("raw_mtproto_force_disabled");
        if (hadForceTdlibFallback) editor.putBoolean("raw_mtproto_force_tdlib_fallback", forceTdlibFallback);
        else editor.remove("raw_mtproto_force_tdlib_fallback");
        if (hadMaxInflight) editor.putInt("raw_mtproto_max_inflight", maxInflight);
        else editor.remove("raw_mtproto_max_inflight");
        editor.commit();
    }
}
