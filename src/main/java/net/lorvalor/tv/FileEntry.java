/*
 * Immutable holder for a file with its name, its size and a BackupIdentity kept in the mimeType
 * field.
 */
package net.lorvalor.tv;

import java.io.File;

public final class FileEntry {
    public final File file;
    public final BackupIdentity mimeType;
    public final String fileName;
    public final long size;

    public FileEntry(File file, BackupIdentity mimeType, String fileName, long size) {
        this.file = file;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.size = size;
    }
}
