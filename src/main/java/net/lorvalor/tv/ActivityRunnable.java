package net.lorvalor.tv;

/**
 * Runs exactly one static MainActivity method, chosen by methodId, and passes it the stored
 * activity.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int methodId;

    /**
     * The activity is held strongly for as long as this runnable is referenced or queued.
     */
    public ActivityRunnable(MainActivity activity, int methodId) {
        this.methodId = methodId;
        this.activity = activity;
    }

    // Esegue l'azione di MainActivity indicata da methodId.
    @Override
    public final void run() {
        // Ids 0 to 28 each select one method. Any other id, including negative ones, runs
        // MainActivity.e. Renumbering a case changes behaviour for every place that builds this
        // runnable with that id.
        switch (this.methodId) {
            case 0:
                MainActivity.ec(this.activity);
                return;
            case 1:
                MainActivity.J6(this.activity);
                return;
            case 2:
                MainActivity.tb(this.activity);
                return;
            case 3:
                MainActivity.X3(this.activity);
                return;
            case 4:
                MainActivity.Ba(this.activity);
                return;
            case 5:
                MainActivity.E6(this.activity);
                return;
            case 6:
                MainActivity.Ra(this.activity);
                return;
            case 7:
                MainActivity.c8(this.activity);
                return;
            case 8:
                MainActivity.b4(this.activity);
                return;
            case 9:
                MainActivity.J8(this.activity);
                return;
            case 10:
                MainActivity.K8(this.activity);
                return;
            case 11:
                MainActivity.v5(this.activity);
                return;
            case 12:
                MainActivity.C6(this.activity);
                return;
            case 13:
                MainActivity.Ja(this.activity);
                return;
            case 14:
                MainActivity.Zc(this.activity);
                return;
            case 15:
                MainActivity.i1(this.activity);
                return;
            case 16:
                MainActivity.Ea(this.activity);
                return;
            case 17:
                MainActivity.S8(this.activity);
                return;
            case 18:
                MainActivity.Y9(this.activity);
                return;
            case 19:
                MainActivity.i8(this.activity);
                return;
            case 20:
                MainActivity.W9(this.activity);
                return;
            case 21:
                MainActivity.Ka(this.activity);
                return;
            case 22:
                MainActivity.O3(this.activity);
                return;
            case 23:
                MainActivity.Bb(this.activity);
                return;
            case 24:
                MainActivity.C0(this.activity);
                return;
            case 25:
                MainActivity.bd(this.activity);
                return;
            case 26:
                MainActivity.x8(this.activity);
                return;
            case 27:
                MainActivity.g3(this.activity);
                return;
            case 28:
                MainActivity.E8(this.activity);
                return;
            default:
                MainActivity.e(this.activity);
        }
    }
}
