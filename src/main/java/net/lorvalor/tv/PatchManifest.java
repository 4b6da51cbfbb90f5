package net.lorvalor.tv;

import java.util.ArrayList;

/**
 * The incremental catalogue manifest read by AppSession.fetchManifest: its patches, variant,
 * latest version and snapshot SHA-256, and the name and message id of the manifest file.
 */
public final class PatchManifest {
    public final ArrayList<PatchInfo> patches;
    public final String variant;
    public final String latestVersion;
    public final String snapshotSha256;
    public final String fileName;
    public final long messageId;

    public PatchManifest(ArrayList<PatchInfo> patches, String variant, String latestVersion, String snapshotSha256, String fileName, long messageId) {
        this.patches = patches;
        this.variant = variant;
        this.latestVersion = latestVersion;
        this.snapshotSha256 = snapshotSha256;
        this.fileName = fileName;
        this.messageId = messageId;
    }
}
