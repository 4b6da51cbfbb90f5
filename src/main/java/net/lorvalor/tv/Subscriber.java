package net.lorvalor.tv;

/**
 * Marks a listener of AppSession's Telegram status (MainActivityCallback).
 */
public interface Subscriber {
}
