package net.lorvalor.tv;

public final class QuotaLimits {
    public boolean unlimited;

    public int firstLimit;

    public int secondLimit;

    public int thirdLimit;

    public int fourthLimit;

    public int fifthLimit;

    /**
     * Positive values print as numbers. Zero or negative prints "illimitato" when unlimited and
     * "non dichiarato" otherwise.
     */
    public final String formatLimit(int value) {
        return value > 0 ? String.valueOf(value)
                : (this.unlimited ? "illimitato" : "non dichiarato");
    }
}
