/*
 * Comparator for address strings that ranks them with LocalStreamServer.classifyLanAddress, lower
 * rank first, and breaks ties alphabetically with a null treated as an empty string.
 */
package net.lorvalor.tv;

import java.util.Comparator;

/**
 * Orders strings by LocalStreamServer.classifyLanAddress.
 */
public final class SortComparator implements Comparator {
    public final LocalStreamServer sorter;

    public SortComparator(LocalStreamServer sorter) {
        this.sorter = sorter;
    }

    @Override
    public final int compare(Object first, Object second) {
        String left = (String) first;
        String right = (String) second;
        // Ordina per rango, a parita' in ordine alfabetico.
        int diff = LocalStreamServer.classifyLanAddress(left) - LocalStreamServer.classifyLanAddress(right);
        return diff == 0 ? (left == null ? "" : left).compareTo(right == null ? "" : right) : diff;
    }
}
