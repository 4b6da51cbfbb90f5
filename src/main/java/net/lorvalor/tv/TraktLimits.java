/*
 * Mutable record of detected service limits that formats them as one Italian summary line.
 */
package net.lorvalor.tv;

public final class TraktLimits {
    public long detectedAt;
    public int collectionLimit;
    public int watchlistLimit;
    public int favoritesLimit;
    public int listLimit;
    public int itemsPerListLimit;
    public boolean vip;

    public String formatLimit(int limit) {
        // Any positive limit prints as its number. Zero or a negative value means no limit was
        // declared, which shows as unlimited for VIP and as undeclared otherwise.
        if (limit > 0) return String.valueOf(limit);
        return vip ? "illimitato" : "non dichiarato";
    }

    public String describe() {
        // A detectedAt of zero or less means the limits were never read, so a prompt is returned
        // instead of the values.
        if (detectedAt <= 0L) {
            return "Non ancora rilevato. Apri questa pagina online o avvia una sincronizzazione per leggere i limiti reali.";
        }
        return (vip ? "VIP / illimitato dove Trakt non dichiara un limite" : "Free / non VIP")
                + " - Collection " + formatLimit(collectionLimit)
                + ", liste " + formatLimit(listLimit)
                + ", elementi per lista " + formatLimit(itemsPerListLimit)
                + ", watchlist " + formatLimit(watchlistLimit)
                + ", preferiti " + formatLimit(favoritesLimit) + ".";
    }
}
