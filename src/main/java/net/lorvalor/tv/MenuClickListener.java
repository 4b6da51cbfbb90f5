package net.lorvalor.tv;

import android.view.View;

/**
 * The index selects one MainActivity.onMenuClickN handler. 0 to 28 map to their own handler. 29,
 * and every other value including negatives, go to onMenuClick29. As a result, an out-of-range
 * index silently triggers that action instead of failing. A new menu entry needs both a case here
 * and a matching handler in MainActivity. The index is fixed at construction, so each menu item
 * needs its own listener instance.
 */
public final class MenuClickListener        implements View.OnClickListener {
        public final int index;
        public final MainActivity activity;

        public MenuClickListener(MainActivity mainActivity, int index) {
            this.index = index;
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(View view) {
            // Cases match by value, so their descending order has no effect.
            switch (this.index) {
                default: {
                    MainActivity.onMenuClick29((MainActivity)this.activity, (View)view);
                    break;
                }
                case 28: {
                    MainActivity.onMenuClick28((MainActivity)this.activity, (View)view);
                    break;
                }
                case 27: {
                    MainActivity.onMenuClick27((MainActivity)this.activity, (View)view);
                    break;
                }
                case 26: {
                    MainActivity.onMenuClick26((MainActivity)this.activity, (View)view);
                    break;
                }
                case 25: {
                    MainActivity.onMenuClick25((MainActivity)this.activity, (View)view);
                    break;
                }
                case 24: {
                    MainActivity.onMenuClick24((MainActivity)this.activity, (View)view);
                    break;
                }
                case 23: {
                    MainActivity.onMenuClick23((MainActivity)this.activity, (View)view);
                    break;
                }
                case 22: {
                    MainActivity.onMenuClick22((MainActivity)this.activity, (View)view);
                    break;
                }
                case 21: {
                    MainActivity.onMenuClick21((MainActivity)this.activity, (View)view);
                    break;
                }
                case 20: {
                    MainActivity.onMenuClick20((MainActivity)this.activity, (View)view);
                    break;
                }
                case 19: {
                    MainActivity.onMenuClick19((MainActivity)this.activity, (View)view);
                    break;
                }
                case 18: {
                    MainActivity.onMenuClick18((MainActivity)this.activity, (View)view);
                    break;
                }
                case 17: {
                    MainActivity.onMenuClick17((MainActivity)this.activity, (View)view);
                    break;
                }
                case 16: {
                    MainActivity.onMenuClick16((MainActivity)this.activity, (View)view);
                    break;
                }
                case 15: {
                    MainActivity.onMenuClick15((MainActivity)this.activity, (View)view);
                    break;
                }
                case 14: {
                    MainActivity.onMenuClick14((MainActivity)this.activity, (View)view);
                    break;
                }
                case 13: {
                    MainActivity.onMenuClick13((MainActivity)this.activity, (View)view);
                    break;
                }
                case 12: {
                    MainActivity.onMenuClick12((MainActivity)this.activity, (View)view);
                    break;
                }
                case 11: {
                    MainActivity.onMenuClick11((MainActivity)this.activity, (View)view);
                    break;
                }
                case 10: {
                    MainActivity.onMenuClick10((MainActivity)this.activity, (View)view);
                    break;
                }
                case 9: {
                    MainActivity.onMenuClick9((MainActivity)this.activity, (View)view);
                    break;
                }
                case 8: {
                    MainActivity.onMenuClick8((MainActivity)this.activity, (View)view);
                    break;
                }
                case 7: {
                    MainActivity.onMenuClick7((MainActivity)this.activity, (View)view);
                    break;
                }
                case 6: {
                    MainActivity.onMenuClick6((MainActivity)this.activity, (View)view);
                    break;
                }
                case 5: {
                    MainActivity.onMenuClick5((MainActivity)this.activity, (View)view);
                    break;
                }
                case 4: {
                    MainActivity.onMenuClick4((MainActivity)this.activity, (View)view);
                    break;
                }
                case 3: {
                    MainActivity.onMenuClick3((MainActivity)this.activity, (View)view);
                    break;
                }
                case 2: {
                    MainActivity.onMenuClick2((MainActivity)this.activity, (View)view);
                    break;
                }
                case 1: {
                    MainActivity.onMenuClick1((MainActivity)this.activity, (View)view);
                    break;
                }
                case 0: {
                    // Case 0 is the last case, so it needs no break.
                    MainActivity.onMenuClick0((MainActivity)this.activity, (View)view);
                }
            }
        }
    }
