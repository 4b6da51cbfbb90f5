/*
 * Runnable that runs one of twenty-two PlayerActivity commands, selected by an integer code fixed
 * at construction. Each command receives nothing but the activity, so a PlayerCommand carries no
 * other state.
 */
package net.lorvalor.tv;

public final class PlayerCommand implements Runnable {
    /**
     * Final, so a given PlayerCommand always runs the same command however often it is posted.
     */
    public final int code;
    public final PlayerActivity activity;

    public PlayerCommand(PlayerActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 20 each call the runCommand of the same number. 21 and every out-of-range
        // value, negative ones included, call runCommand21, so an out-of-range code runs that
        // command rather than throwing. For example, code 25 runs runCommand21, and so does code
        // -1.
        switch (code) {
            case 0: {
                PlayerActivity.runCommand0(activity);
                break;
            }
            case 1: {
                PlayerActivity.runCommand1(activity);
                break;
            }
            case 2: {
                PlayerActivity.runCommand2(activity);
                break;
            }
            case 3: {
                PlayerActivity.runCommand3(activity);
                break;
            }
            case 4: {
                PlayerActivity.runCommand4(activity);
                break;
            }
            case 5: {
                PlayerActivity.runCommand5(activity);
                break;
            }
            case 6: {
                PlayerActivity.runCommand6(activity);
                break;
            }
            case 7: {
                PlayerActivity.runCommand7(activity);
                break;
            }
            case 8: {
                PlayerActivity.runCommand8(activity);
                break;
            }
            case 9: {
                PlayerActivity.runCommand9(activity);
                break;
            }
            case 10: {
                PlayerActivity.runCommand10(activity);
                break;
            }
            case 11: {
                PlayerActivity.runCommand11(activity);
                break;
            }
            case 12: {
                PlayerActivity.runCommand12(activity);
                break;
            }
            case 13: {
                PlayerActivity.runCommand13(activity);
                break;
            }
            case 14: {
                PlayerActivity.runCommand14(activity);
                break;
            }
            case 15: {
                PlayerActivity.runCommand15(activity);
                break;
            }
            case 16: {
                PlayerActivity.runCommand16(activity);
                break;
            }
            case 17: {
                PlayerActivity.runCommand17(activity);
                break;
            }
            case 18: {
                PlayerActivity.runCommand18(activity);
                break;
            }
            case 19: {
                PlayerActivity.runCommand19(activity);
                break;
            }
            case 20: {
                PlayerActivity.runCommand20(activity);
                break;
            }
            default: {
                PlayerActivity.runCommand21(activity);
                break;
            }
        }
    }
}
