/*
 * Routes back presses to the q_2 callbacks held in a deque, newest first, and runs a
 * DelayedRunnable fallback when none is enabled. addCallback reads the owner's lifecycle state
 * and, unless it is already destroyed, attaches a lifecycle-bound cancellable to the callback.
 */
package androidx.activity;

import androidx.fragment.app.q_2;
import androidx.fragment.app.z_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import bridge.DelayedRunnable;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    /**
     * Registered callbacks in insertion order; onBackPressed walks from the tail, so the latest
     * registration gets the first chance.
     */
    public final ArrayDeque b = new ArrayDeque<>();
    public final DelayedRunnable a;

    public OnBackPressedDispatcher(DelayedRunnable activity) {
        this.a = activity;
    }

    public final void addCallback(final LifecycleOwner callbacks, final q_2 task) {
        Lifecycle lifecycle = callbacks.getLifecycle();
        // An owner that is already destroyed gets no cancellable, so the call returns with nothing
        // attached.
        if (((LifecycleRegistry) lifecycle).c == androidx.lifecycle.f_2.DESTROYED) {
            return;
        }
        task.b.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, task));
    }

    public final void onBackPressed() {
        // The most recently added enabled callback handles the press; otherwise the fallback runs.
        Iterator<q_2> descendingIterator = this.b.descendingIterator();
        while (true) {
            if (!descendingIterator.hasNext()) {
                DelayedRunnable runnable = this.a;
                // With no fallback, a press that no callback handles does nothing.
                if (runnable == null) {
                    return;
                }
                runnable.run();
                return;
            }
            q_2 next = descendingIterator.next();
            if (next.a) {
                z_2 task = next.c;
                task.I();
                // After I() runs, task.l.a picks which of two calls handles the press; either way
                // the loop stops at the first enabled callback.
                if (task.l.a) {
                    task.b();
                    return;
                } else {
                    task.k.b();
                    return;
                }
            }
        }
    }
}
