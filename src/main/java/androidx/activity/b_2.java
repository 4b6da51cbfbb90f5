/*
 * Plain holder pairing an arbitrary object with a w_2 value; it has no behavior.
 */
package androidx.activity;

import androidx.lifecycle.w_2;

public final class b_2 {
    public Object a;
    public w_2 b;
}
