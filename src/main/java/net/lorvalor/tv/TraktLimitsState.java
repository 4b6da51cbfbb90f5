/*
 * Mutable holder for a Trakt account's plan flags, list and item limits, and message.
 */
package net.lorvalor.tv;

public final class TraktLimitsState {
    public boolean vip;
    public boolean checked;
    public boolean limited;
    public String plan;
    public int listLimit;
    public int itemLimit;
    public String message;
}
