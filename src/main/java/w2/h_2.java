package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Holds the state of the owner's l across suspension. Here h, not i, receives the resumed value.
 */
public final class h_2 extends ContinuationImpl {
    public Object h;
    public int i;
    public Object k;
    public FlowCollector l;
    public final i_2 j;

    public h_2(i_2 owner, Continuation completion) {
        super(completion);
        j = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        h = result;
        // the sign bit tells the suspend function that it is being resumed
        i |= Integer.MIN_VALUE;
        return j.l(null, this);
    }
}
