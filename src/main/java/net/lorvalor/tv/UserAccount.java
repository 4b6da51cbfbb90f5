package net.lorvalor.tv;

/**
 * The stored Trakt account, row 1 of trakt_account. The token fields hold Keystore ciphers, not
 * the tokens themselves. Strings start as "" so an empty table reads as a disconnected account.
 */
public final class UserAccount {
    public String username = "";
    public String displayName = "";
    public boolean connected;
    public String accessTokenCipher = "";
    public String refreshCipher = "";
    public long expiresAtMs;
    public long lastSyncMs;
    public String lastStatus = "";
    public String lastError = "";
}
