/*
 * Keeps a process-wide map of pending entries keyed by id.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class PendingRequestRegistry {
    public static final HashMap pending = new HashMap<>();

    public static synchronized TimedEntry take(String id) {
        // A null or empty id returns null without touching the map.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return (TimedEntry) pending.remove(id);
    }
}
