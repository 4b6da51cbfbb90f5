/*
 * Checked exception type with no fields or constructors of its own.
 */
package net.lorvalor.tv;

public final class StreamException2 extends Exception {
}
