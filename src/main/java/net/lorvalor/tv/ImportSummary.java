/*
 * Holds the counts from one import and turns them into an Italian one-line status message through
 * describe.
 */
package net.lorvalor.tv;

import Strings.TextFormat;

public final class ImportSummary {
        public final String name, title;
        public final int fileCount, folderCount, replacedCount;
        public final boolean updated;
        public ImportSummary(int files, int folders, int replaced, String playlist, String room, boolean changed) {
            name = playlist; fileCount = files; folderCount = folders; replacedCount = replaced; updated = changed;
            // Every "@" is removed and the result trimmed; a null room yields an empty title
            // rather than null.
            title = room != null ? room.replace("@", "").trim() : "";
        }
        public final String describe() {
            // When updated is set the counts are ignored and only the "already updated" message is
            // returned.
            if (updated) return TextFormat.concat(name, ": gia' aggiornato");
            StringBuilder value = TextFormat.startBuilder(name, ": ").append(fileCount).append(" file, ").append(folderCount).append(" cartelle importate");
            // The replaced count is added only when positive; file and folder counts appear even
            // when they are zero.
            if (replacedCount > 0) value.append(TextFormat.surround(replacedCount, " (", " sostituiti)"));
            return value.toString();
        }
    }
