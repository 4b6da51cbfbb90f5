/*
 * Checked exception that carries only a message string, with no cause.
 */
package net.lorvalor.tv;

public final class StreamException extends Exception {
    public StreamException(String message) {
        super(message);
    }
}
