/*
 * Immutable user identity whose key, display name and label are trimmed and never null, with the
 * username normalized by MainActivity.cleanBotUsernameValue. getLabel picks the text to show, and
 * withUsername returns a copy that carries a new username.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class UserIdentity {
    public final String key;
    public final String displayName;
    public final String username;
    public final String label;

    public UserIdentity(String key, String displayName, String username, String label) {
        this.key = key == null ? "" : key.trim();
        this.displayName = displayName == null ? "" : displayName.trim();
        this.username = MainActivity.cleanBotUsernameValue(username);
        this.label = label == null ? "" : label.trim();
    }

    public final String getLabel() {
        String trimmed = displayName == null ? "" : displayName.trim();
        if (!TextUtils.isEmpty(trimmed)) {
            return trimmed;
        }
        if (!TextUtils.isEmpty(username)) {
            return "@" + username;
        }
        return key;
    }

    public final UserIdentity withUsername(String newUsername) {
        String clean = MainActivity.cleanBotUsernameValue(newUsername);
        if (TextUtils.isEmpty(clean) || clean.equals(username)) {
            return this;
        }
        String nextDisplay = displayName;
        if (TextUtils.isEmpty(nextDisplay) || nextDisplay.equals(key)) {
            nextDisplay = "@" + clean;
        }
        return new UserIdentity(key, nextDisplay, clean, label);
    }
}
