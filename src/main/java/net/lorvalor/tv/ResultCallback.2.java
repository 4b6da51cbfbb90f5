package net.lorvalor.tv;

/**
 * Declares no methods, so implementing it requires nothing.
 */
public interface ResultCallback {
}
