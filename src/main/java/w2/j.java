/*
 * Coroutine frame for m0.a_2's l: its fields keep l's locals across suspension, and h takes the
 * resumed value. invokeSuspend re-enters j.l with a null first argument and this frame.
 */
package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

public final class j extends ContinuationImpl {
    public Object h;
    public int i;
    public m0.a_2 k;
    public FlowCollector l;
    public x2.l_2 m;
    public final m0.a_2 j;

    public j(m0.a_2 owner, Continuation completion) {
        super(completion);
        j = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.h = result;
        // the sign bit tells the suspend function that it is being resumed
        i |= Integer.MIN_VALUE;
        return j.l(null, this);
    }
}
