/*
 * A mutable holder for one device-code authorization: the two codes, the verification address, the
 * expiry and the polling timing.
 */
package net.lorvalor.tv;

public final class DeviceCodeInfo {
    public String deviceCode;
    public String userCode;
    public String verificationUrl;
    public long expiresAtMillis;
    public long intervalSeconds;
    public long nextPollMillis;
}
