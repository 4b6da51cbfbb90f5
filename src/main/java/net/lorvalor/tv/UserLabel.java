/*
 * Immutable user name holder. Its title falls back to the numeric id when blank, and
 * displayLabel() gives title (@username) when a username is set.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class UserLabel {
    public final long userId;
    public final String title;
    public final String username;
    /**
     * Title and username are trimmed, and a null username becomes "". For example, a title of only
     * spaces with id 42 becomes "42".
     */
    public UserLabel(long userId, String title, String username) { this.userId = userId; this.title = title == null || title.trim().isEmpty() ? String.valueOf(userId) : title.trim(); this.username = username == null ? "" : username.trim(); }
    /**
     * With an empty username, the label is built through Strings.TextFormat from the title, the id
     * and brackets instead of the @ form.
     */
    public final String displayLabel() { return TextUtils.isEmpty(username) ? Strings.TextFormat.build(Strings.TextFormat.builder(title, "  ("), userId, ")") : title + " (@" + username + ")"; }
}
