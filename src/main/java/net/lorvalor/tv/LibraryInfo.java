/*
 * Plain record for a library; displayTitle prefixes "Lorvalor - " to the trimmed title, or to
 * "Libreria " plus the id when the title is null or empty.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import net.lorvalor.tv.TextFormat;

public final class LibraryInfo {
    public long libraryId;
    public String title;
    public String sourceName;
    public int count;

    public final String displayTitle() {
        return TextFormat.concat("Lorvalor - ", TextUtils.isEmpty(this.title) ? "Libreria " + this.libraryId : this.title.trim());
    }
}
