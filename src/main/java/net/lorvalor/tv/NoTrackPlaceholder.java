package net.lorvalor.tv;

/**
 * The entry a track dialog shows when it has no track to offer.
 */
public final class NoTrackPlaceholder {

    /**
     * The placeholder's action: kind 1 is the LibVLC audio dialog's, any other kind the ExoPlayer
     * track dialog's.
     */
    public static final class Action implements Runnable {
        public final int kind;

        public Action(int kind) {
            this.kind = kind;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 1:
                    PlayerActivity.invokeVlcAudioDialogAction();
                    break;
                default:
                    PlayerActivity.invokeTrackDialogAction();
                    break;
            }
        }
    }
}
