package net.lorvalor.tv;

/** Esegue su PlayerActivity un'azione che riceve un testo. */
public final class PlayerTask2 implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final String text;

    /**
     * Mode 0 runs dispatchLibraryBotMessage, any other value dispatchCommitRemoteSeekPreview. Note
     * the parameter order: mode, text, activity.
     */
    public PlayerTask2(int mode, String text, PlayerActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                PlayerActivity.dispatchLibraryBotMessage(activity, text);
                break;
            default:
                PlayerActivity.dispatchCommitRemoteSeekPreview(activity, text);
                break;
        }
    }
}
