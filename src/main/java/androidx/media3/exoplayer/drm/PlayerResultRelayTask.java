package androidx.media3.exoplayer.drm;

import java.util.ArrayList;

import net.lorvalor.tv.PlayerActivity;

/**
 * An app runnable under a media3 name: hands a background result of PlayerActivity back to the UI
 * thread. Kind 4 is the raw MTProto code request (result, phone, onReady, onClosed); any other kind
 * is the failed Telegram core stream (generation, title, error, parts).
 */
public final class PlayerResultRelayTask implements Runnable {
    public final PlayerActivity activity;
    public final int value;
    public final String text;
    public final Object first;
    public final Object second;
    public final int kind;

    public PlayerResultRelayTask(PlayerActivity activity, int value, String text, Object first, Object second, int kind) {
        this.activity = activity;
        this.value = value;
        this.text = text;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                PlayerActivity.relayRawMtprotoCodeRequest(value, (Runnable) first, (Runnable) second, text, activity);
                break;
            default:
                PlayerActivity.relayTelegramCoreStream(activity, value, text, (Exception) first, (ArrayList) second);
                break;
        }
    }
}
