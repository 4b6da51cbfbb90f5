package com.google.android.gms.common.api.internal;

/**
 * An app record under a library name: one read of a library bot's chat in
 * AppSession.requestBotDelivery. c holds the delivered parts by part number
 * (TreeMap<Integer, ChatTarget2>), b the part total the bot announced and d the bot's error reply
 * ("" when none).
 */
public final class BotDeliveryPage {
    public final int b;
    public final Object c;
    public final Object d;

    public BotDeliveryPage(Object c, int b, Object d) {
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
