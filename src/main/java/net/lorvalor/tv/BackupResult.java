package net.lorvalor.tv;

import java.io.File;

/**
 * An encrypted backup written by TvStreamingSupport.createEncryptedBackup: the file, the identity
 * its key was derived from, the backup's uuid and the size of the plain database.
 */
public final class BackupResult {
    public final File file;
    public final BackupIdentity identity;
    public final String backupUuid;
    public final long plainSize;

    public BackupResult(File file, BackupIdentity identity, String backupUuid, long plainSize) {
        this.file = file;
        this.identity = identity;
        this.backupUuid = backupUuid;
        this.plainSize = plainSize;
    }
}
