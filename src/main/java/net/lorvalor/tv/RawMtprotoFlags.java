/*
 * Loads the streaming switches from the lorvalor_streaming_flags preferences into a read-once
 * snapshot. From that snapshot it decides whether a file of a given size may take the raw path,
 * and it can write a subset of keys back to their defaults. A change saved later, including one
 * made by resetFlags, is seen only by a new instance from load.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Streaming flags read once from the "lorvalor_streaming_flags" preferences. Fields never change
 * after construction.
 */
public final class RawMtprotoFlags {
    public final boolean rawMtprotoEnabled;
    public final boolean rawMtprotoForceDisabled;
    public final boolean cdnEnabled;
    public final boolean prefetchEnabled;
    public final int maxInflight;
    public final boolean legacyDeviceMode;
    public final long minFileSize;
    public final boolean forceTdlibFallback;
    public final boolean grammersResolverEnabled;
    public final boolean capabilityCheckEnabled;

    public RawMtprotoFlags(SharedPreferences prefs) {
        rawMtprotoEnabled = prefs.getBoolean("raw_mtproto_enabled", true);
        rawMtprotoForceDisabled = prefs.getBoolean("raw_mtproto_force_disabled", false);
        cdnEnabled = prefs.getBoolean("raw_mtproto_cdn_enabled", false);
        prefetchEnabled = prefs.getBoolean("raw_mtproto_prefetch_enabled", true);
        // The in-flight count is clamped into the range 1 to 4: a stored 0 gives 1, a stored 9
        // gives 4, and an absent key gives 2.
        maxInflight = Math.max(1, Math.min(4, prefs.getInt("raw_mtproto_max_inflight", 2)));
        legacyDeviceMode = prefs.getBoolean("raw_mtproto_legacy_device_mode", false);
        // A negative minimum size is treated as 0, which lets every non-negative file size pass
        // the size check.
        minFileSize = Math.max(0L, prefs.getLong("raw_mtproto_min_file_size", 0L));
        forceTdlibFallback = prefs.getBoolean("raw_mtproto_force_tdlib_fallback", false);
        grammersResolverEnabled = prefs.getBoolean("raw_mtproto_grammers_resolver_enabled", false);
        capabilityCheckEnabled = prefs.getBoolean("streaming_device_capability_check_enabled", true);
    }

    public static RawMtprotoFlags load(Context context) {
        // A null context, or one with no application context, leads to EmptyPreferences.EMPTY, so
        // every flag takes its coded default instead of the load failing.
        Context appContext = context == null ? null : context.getApplicationContext();
        SharedPreferences prefs = appContext == null
                ? null
                : appContext.getSharedPreferences("lorvalor_streaming_flags", Context.MODE_PRIVATE);
        return new RawMtprotoFlags(prefs == null ? EmptyPreferences.EMPTY : prefs);
    }

    public static void resetFlags(Activity activity) {
        Context appContext = activity.getApplicationContext();
        if (appContext == null) {
            return;
        }
        // Only five keys are rewritten; the cdn, max in-flight, legacy mode, grammers resolver and
        // capability check keys keep their stored values. apply saves asynchronously, and
        // instances that already exist keep their old values.
        appContext.getSharedPreferences("lorvalor_streaming_flags", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("raw_mtproto_enabled", true)
                .putBoolean("raw_mtproto_force_disabled", false)
                .putBoolean("raw_mtproto_force_tdlib_fallback", false)
                .putBoolean("raw_mtproto_prefetch_enabled", true)
                .putLong("raw_mtproto_min_file_size", 0L)
                .apply();
    }

    /**
     * Raw is allowed only when it is enabled, neither force switch is set, and the size reaches
     * the minimum. For example, with minFileSize 1000, a size of 999 is refused and 1000 is
     * accepted.
     */
    public final boolean isRawEligible(long fileSize) {
        return rawMtprotoEnabled
                && !rawMtprotoForceDisabled
                && !forceTdlibFallback
                && fileSize >= minFileSize;
    }

    public final String describe() {
        return "raw_mtproto_enabled=" + rawMtprotoEnabled
                + " raw_mtproto_force_disabled=" + rawMtprotoForceDisabled
                + " raw_mtproto_cdn_enabled=" + cdnEnabled
                + " raw_mtproto_prefetch_enabled=" + prefetchEnabled
                + " raw_mtproto_max_inflight=" + maxInflight
                + " raw_mtproto_legacy_device_mode=" + legacyDeviceMode
                + " raw_mtproto_min_file_size=" + minFileSize
                + " raw_mtproto_force_tdlib_fallback=" + forceTdlibFallback
                + " raw_mtproto_grammers_resolver_enabled=" + grammersResolverEnabled
                + " streaming_device_capability_check_enabled=" + capabilityCheckEnabled;
    }
}
