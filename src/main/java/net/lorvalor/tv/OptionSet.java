/*
 * Immutable label paired with an array of string values, where null inputs become empty ones.
 */
package net.lorvalor.tv;

public final class OptionSet {
    public final String label;
    public final String[] values;
    /**
     * Both branches do the same thing, so the mode has no effect. A null label becomes "" and a
     * null array becomes an empty array, while a non-null array is stored as given, not copied.
     */
    public OptionSet(String label, String[] values, int mode) {
        switch (mode) {
            case 1:
                this.label = label == null ? "" : label;
                this.values = values == null ? new String[0] : values;
                break;
            default:
                this.label = label == null ? "" : label;
                this.values = values == null ? new String[0] : values;
                break;
        }
    }
}
