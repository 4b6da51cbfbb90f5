/*
 * Single click listener class shared by MainActivity's menu entries. The index given at
 * construction selects which of thirty static onMenuClickN handlers receives the activity and the
 * clicked view. Indices 0 to 28 call the handler with the same number. Any other value, including
 * 29, negative numbers and numbers above 29, calls onMenuClick29. The index is the only thing that
 * tells entries apart, so two entries built with the same index do the same thing.
 */
package net.lorvalor.tv;

import android.view.View;

public final class MenuClickListener        implements View.OnClickListener {
        /**
         * Fixed for the listener's lifetime; to change an entry's action, set a new listener built
         * with another index.
         */
        public final int index;
        public final MainActivity activity;

        public MenuClickListener(MainActivity mainActivity, int index) {
            this.index = index;
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(View view) {
            // Cases run from 28 down to 0 with default first. The order has no effect, because
            // every case except the last ends with break. Case 0, being last, needs none.
            switch (this.index) {
                // Default also catches out-of-range values, so a mistyped index silently runs the
                // onMenuClick29 action instead of failing. A new handler beyond 29 needs its own
                // case, because default already claims 29 and every other value.
                default: {
                    MainActivity.onMenuClick29(this.activity, view);
                    break;
                }
                case 28: {
                    MainActivity.onMenuClick28(this.activity, view);
                    break;
                }
                case 27: {
                    MainActivity.onMenuClick27(this.activity, view);
                    break;
                }
                case 26: {
                    MainActivity.onMenuClick26(this.activity, view);
                    break;
                }
                case 25: {
                    MainActivity.onMenuClick25(this.activity, view);
                    break;
                }
                case 24: {
                    MainActivity.onMenuClick24(this.activity, view);
                    break;
                }
                case 23: {
                    MainActivity.onMenuClick23(this.activity, view);
                    break;
                }
                case 22: {
                    MainActivity.onMenuClick22(this.activity, view);
                    break;
                }
                case 21: {
                    MainActivity.onMenuClick21(this.activity, view);
                    break;
                }
                case 20: {
                    MainActivity.onMenuClick20(this.activity, view);
                    break;
                }
                case 19: {
                    MainActivity.onMenuClick19(this.activity, view);
                    break;
                }
                case 18: {
                    MainActivity.onMenuClick18(this.activity, view);
                    break;
                }
                case 17: {
                    MainActivity.onMenuClick17(this.activity, view);
                    break;
                }
                case 16: {
                    MainActivity.onMenuClick16(this.activity, view);
                    break;
                }
                case 15: {
                    MainActivity.onMenuClick15(this.activity, view);
                    break;
                }
                case 14: {
                    MainActivity.onMenuClick14(this.activity, view);
                    break;
                }
                case 13: {
                    MainActivity.onMenuClick13(this.activity, view);
                    break;
                }
                case 12: {
                    MainActivity.onMenuClick12(this.activity, view);
                    break;
                }
                case 11: {
                    MainActivity.onMenuClick11(this.activity, view);
                    break;
                }
                case 10: {
                    MainActivity.onMenuClick10(this.activity, view);
                    break;
                }
                case 9: {
                    MainActivity.onMenuClick9(this.activity, view);
                    break;
                }
                case 8: {
                    MainActivity.onMenuClick8(this.activity, view);
                    break;
                }
                case 7: {
                    MainActivity.onMenuClick7(this.activity, view);
                    break;
                }
                case 6: {
                    MainActivity.onMenuClick6(this.activity, view);
                    break;
                }
                case 5: {
                    MainActivity.onMenuClick5(this.activity, view);
                    break;
                }
                case 4: {
                    MainActivity.onMenuClick4(this.activity, view);
                    break;
                }
                case 3: {
                    MainActivity.onMenuClick3(this.activity, view);
                    break;
                }
                case 2: {
                    MainActivity.onMenuClick2(this.activity, view);
                    break;
                }
                case 1: {
                    MainActivity.onMenuClick1(this.activity, view);
                    break;
                }
                case 0: {
                    MainActivity.onMenuClick0(this.activity, view);
                }
            }
        }
    }
