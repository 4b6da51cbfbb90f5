/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package net.lorvalor.tv;

public final class StreamException3 extends Exception {

    public StreamException3(String message) {
        super(message);
    }
}
