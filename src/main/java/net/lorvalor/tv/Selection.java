/*
 * Holds a list, a label and an index clamped to the list's range. For example, index 7 in a 3-item
 * list becomes 2, -1 becomes 0, and an empty list gives 0.
 */
package net.lorvalor.tv;

import java.util.List;

public final class Selection {
        public final List items;

        public final int index;

        public final String label;

        public Selection(List items, int index, String label) { this.label = label; this.items = items; this.index = Math.max(0, Math.min(index, items.size() - 1)); }
    }
