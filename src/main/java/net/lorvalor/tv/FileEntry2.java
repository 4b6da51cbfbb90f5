package net.lorvalor.tv;

import java.io.File;

/**
 * Holds one downloaded file with its name, the id of the message that carried it, its size and the
 * message caption; the file itself may be null.
 */
public final class FileEntry2 {
        public final File file;
        public final String name;
        public final long messageId;
        public final long size;
        public final String caption;
        public FileEntry2(File file, String name, long messageId, long size, String caption) {
            this.file = file;
            // Null name and caption become empty strings, so readers never get null from them.
            this.name = name == null ? "" : name;
            this.messageId = messageId;
            this.size = size;
            this.caption = caption == null ? "" : caption;
        }
    }
