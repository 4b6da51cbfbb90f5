package net.lorvalor.tv;

/**
 * Who a user-state backup belongs to (TvStreamingSupport.buildUserCredentials and
 * buildAccountCredentials): the install or account uuid, the hashed licence and device ids and the
 * Telegram account. The backup key is derived from these values.
 */
public final class BackupIdentity {
    public final String userUuid;
    public final String licenseHash;
    public final String deviceHash;
    public final String telegramUserId;
    public final String username;

    public BackupIdentity(String userUuid, String licenseHash, String deviceHash, String telegramUserId, String username) {
        this.userUuid = userUuid;
        this.licenseHash = licenseHash;
        this.deviceHash = deviceHash;
        this.telegramUserId = telegramUserId;
        this.username = username;
    }
}
