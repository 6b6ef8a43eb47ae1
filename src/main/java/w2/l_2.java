package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of the owner's l across suspension. h receives the value passed on resume.
 */
public final class l_2 extends ContinuationImpl {
    public Object h;
    public int i;
    public V1.m_2 k;
    public final m0.a_2 j;

    public l_2(m0.a_2 owner, Continuation completion) {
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
