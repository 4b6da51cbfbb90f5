package com.google.android.gms.common.api.internal;

/**
 * An app record under a library name: one read of a library bot's chat in
 * AppSession.requestBotDelivery. parts holds the delivered parts by part number
 * (TreeMap<Integer, ChatTarget2>), announcedParts the part total the bot announced and botError the
 * bot's error reply ("" when none).
 */
public final class BotDeliveryPage {
    public final int announcedParts;
    public final Object parts;
    public final Object botError;

    public BotDeliveryPage(Object parts, int announcedParts, Object botError) {
        this.announcedParts = announcedParts;
        this.parts = parts;
        this.botError = botError;
    }
}
