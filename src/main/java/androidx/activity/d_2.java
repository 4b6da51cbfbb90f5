/*
 * Cancellable link: cancel removes the callback from the dispatcher's deque and drops this link
 * from that callback's own collection.
 */
package androidx.activity;

import androidx.fragment.app.q_2;

public final class d_2 implements Cancellable {
    public final OnBackPressedDispatcher b;
    public final q_2 a;

    public d_2(OnBackPressedDispatcher callbacks, q_2 task) {
        this.b = callbacks;
        this.a = task;
    }

    @Override // androidx.activity.Cancellable
    public final void cancel() {
        this.b.b.remove(this.a);
        this.a.b.remove(this);
    }
}
