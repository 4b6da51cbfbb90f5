/*
 * Reads byte ranges of a remote file and reports name, readiness and key.
 */
package net.lorvalor.tv;

public interface ReadableSource {
    byte[] readBytes(RemoteFileInfo info, long offset, int length);

    String getName();

    boolean isReady();

    String getKey();

    void close();
}
