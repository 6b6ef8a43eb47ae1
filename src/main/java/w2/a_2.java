package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of the owner's l across suspension. i receives the value passed on resume.
 */
public final class a_2 extends ContinuationImpl {
    public x2.l_2 h;
    public Object i;
    public int k;
    public final s1.i_2 j;

    public a_2(s1.i_2 owner, Continuation completion) {
        super(completion);
        j = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        i = result;
        // the sign bit tells the suspend function that it is being resumed
        k |= Integer.MIN_VALUE;
        // The null argument is a placeholder, and l reads its state from this frame.
        return j.l(null, this);
    }
}
