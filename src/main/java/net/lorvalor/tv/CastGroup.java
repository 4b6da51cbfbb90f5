/*
 * Immutable group with a title, a display name and its own copy of a member list, which describe()
 * renders as one line.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class CastGroup {
    public final String title;
    public final String displayName;
    public final ArrayList members;
    /**
     * An empty or null display name falls back to the title. The members go into a new list, so
     * later changes to the caller's list don't show here.
     */
    public CastGroup(ArrayList members, String title, String displayName) { this.title = title; this.displayName = TextUtils.isEmpty(displayName) ? title : displayName; this.members = new ArrayList<>(members); }
    public final String describe() { return displayName + " (" + title + ", porte " + TextUtils.join("/", members) + ")"; }
}
