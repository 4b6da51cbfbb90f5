/*
 * Mutable holder for an account's profile and sync state, whose only logic picks a display label.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class TraktAccount {
    public boolean linked;
    public String username;
    public String displayName;
    public String avatarUrl;
    public String profileUrl;
    public boolean vip;
    public int listCount;
    public long syncedAt;
    public String lastStatus;
    public String message;
    public int pendingCount;
    public boolean autoSyncEnabled;

    public final String getDisplayLabel() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(username)) {
            return "@" + username;
        }
        return linked ? "Account Trakt" : "Non collegato";
    }
}
