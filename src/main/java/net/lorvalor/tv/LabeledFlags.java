/*
 * Immutable label text with enabled and visible flags; a null text is stored as an empty string,
 * so readers never see null.
 */
package net.lorvalor.tv;

public final class LabeledFlags {
    public final String text;
    public final boolean enabled;
    public final boolean visible;

    public LabeledFlags(String text, boolean enabled, boolean visible) {
        this.text = text == null ? "" : text;
        this.enabled = enabled;
        this.visible = visible;
    }
}
