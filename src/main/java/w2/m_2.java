package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of the owner's g across suspension. i receives the resumed value, and l keeps an
 * extra local.
 */
public final class m_2 extends ContinuationImpl {
    public V1.m_2 h;
    public Object i;
    public int j;
    public Object l;
    public final V1.m_2 k;

    public m_2(V1.m_2 owner, Continuation completion) {
        super(completion);
        k = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.i = result;
        // the sign bit tells the suspend function that it is being resumed
        j |= Integer.MIN_VALUE;
        return k.g(null, this);
    }
}
