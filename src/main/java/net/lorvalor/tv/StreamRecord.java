/*
 * Immutable named span from start to end with a kind, a group and a flag; name and group default
 * to empty strings.
 */
package net.lorvalor.tv;

public final class StreamRecord {
        public final String name;
        public final String kind;
        public final String group;
        public final long start;
        public final long end;
        public final boolean flagged;

        public StreamRecord(long start, long end, String name, String kind, String group, boolean flagged) {
            this.name = name == null ? "" : name;
            this.start = start;
            this.end = end;
            this.flagged = flagged;
            this.kind = kind;
            this.group = group == null ? "" : group;
        }

        public final String formatKey(long offset) {
            // Joins with pipes, so offset 40, start 100, name clip and end 200 give
            // 40|100|clip|200.
            return offset + "|" + start + "|" + name + "|" + end;
        }
    }
