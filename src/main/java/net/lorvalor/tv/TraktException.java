/*
 * Checked exception that carries only a message for Trakt errors.
 */
package net.lorvalor.tv;

public final class TraktException extends Exception {
    public TraktException(String message) {
        super(message);
    }
}
