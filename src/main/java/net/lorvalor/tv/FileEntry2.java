package net.lorvalor.tv;

import java.io.File;

/**
 * Holds one file with its label, size, modification time and path; the file itself may be null.
 */
public final class FileEntry2 {
        public final File file;
        public final String label;
        public final long size;
        public final long modifiedMs;
        public final String path;
        public FileEntry2(File file, String label, long size, long modifiedMs, String path) {
            this.file = file;
            // Null label and path become empty strings, so readers never get null from them.
            this.label = label == null ? "" : label;
            this.size = size;
            this.modifiedMs = modifiedMs;
            this.path = path == null ? "" : path;
        }
    }
