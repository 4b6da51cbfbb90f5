/*
 * Carries an exception from background work to one of five MainActivity error handlers, chosen by
 * mode: 0 to 3 call onBackgroundError0 to 3, and any other value calls onBackgroundError4. The
 * activity and the exception are passed unchanged. Which thread run executes on is decided by
 * whoever posts this Runnable.
 */
package net.lorvalor.tv;

public final class ExceptionReporter        implements Runnable {
        public final int mode;
        public final MainActivity activity;
        public final Exception error;

        public ExceptionReporter(MainActivity mainActivity, Exception exception, int mode) {
            this.mode = mode;
            this.activity = mainActivity;
            this.error = exception;
        }

        @Override
        public final void run() {
            switch (this.mode) {
                default: {
                    MainActivity.onBackgroundError4(this.activity, this.error);
                    break;
                }
                case 3: {
                    MainActivity.onBackgroundError3(this.activity, this.error);
                    break;
                }
                case 2: {
                    MainActivity.onBackgroundError2(this.activity, this.error);
                    break;
                }
                case 1: {
                    MainActivity.onBackgroundError1(this.activity, this.error);
                    break;
                }
                case 0: {
                    MainActivity.onBackgroundError0(this.activity, this.error);
                }
            }
        }
    }
