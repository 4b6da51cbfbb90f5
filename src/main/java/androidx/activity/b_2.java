/*
 * Plain holder pairing an arbitrary object with a ViewModelStore; it has no behavior.
 */
package androidx.activity;

import androidx.lifecycle.ViewModelStore;

public final class b_2 {
    public Object a;
    public ViewModelStore b;
}
