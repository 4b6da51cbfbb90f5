package net.lorvalor.tv;

/**
 * A Trakt OAuth token: a plain mutable holder with no validation. Fields stay null or 0 until
 * they are assigned.
 */
public final class CachedFileRecord {
    public String accessToken;
    public String refreshToken;
    public long expiresAtMs;
}
