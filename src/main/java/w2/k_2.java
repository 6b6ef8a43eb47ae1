package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of the owner's g across suspension. j receives the resumed value, and h keeps
 * another reference.
 */
public final class k_2 extends ContinuationImpl {
    public V1.q_2 h;
    public Object i;
    public Object j;
    public int l;
    public final V1.q_2 k;

    public k_2(V1.q_2 owner, Continuation completion) {
        super(completion);
        k = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.j = result;
        // the sign bit tells the suspend function that it is being resumed
        l |= Integer.MIN_VALUE;
        return k.g(null, this);
    }
}
