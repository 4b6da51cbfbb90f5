/*
 * Accepts only names that start with the fixed backup prefix, matched case-sensitively; the
 * directory argument is ignored.
 */
package net.lorvalor.tv;

import java.io.File;
import java.io.FilenameFilter;

public final class BackupDbFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String str) {
        return str.startsWith("lorvalor_media.db.before-remote-");
    }
}
