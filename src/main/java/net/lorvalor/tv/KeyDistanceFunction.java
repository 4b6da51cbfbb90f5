/*
 * Maps a map entry with a Long key to its absolute distance from the cache's current focusOffset;
 * key 900 with offset 1000 gives 100.
 */
package net.lorvalor.tv;

import java.util.Map;
import java.util.function.ToLongFunction;

public final class KeyDistanceFunction implements ToLongFunction {
    public final StreamCache target;

    public KeyDistanceFunction(StreamCache cache) {
        target = cache;
    }

    @Override
    public final long applyAsLong(Object object) {
        Map.Entry entry = (Map.Entry) object;
        return Math.abs(((Long) entry.getKey()) - target.focusOffset);
    }
}
