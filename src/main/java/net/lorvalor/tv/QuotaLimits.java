/*
 * Mutable set of quota limits, with a formatter for display.
 */
package net.lorvalor.tv;

public final class QuotaLimits {
    public boolean unlimited;

    public int collectionLimit;

    public int listLimit;

    public int itemsPerListLimit;

    public int watchlistLimit;

    public int favoritesLimit;

    /**
     * Positive values print as numbers. Zero or negative values print "illimitato" when unlimited
     * is set, otherwise "non dichiarato".
     */
    public final String format(int value) {
        return value > 0 ? String.valueOf(value)
                : (this.unlimited ? "illimitato" : "non dichiarato");
    }
}
