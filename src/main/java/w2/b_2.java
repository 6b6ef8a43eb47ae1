package w2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the state of the owner's a across suspension. i receives the resumed value.
 */
public final class b_2 extends ContinuationImpl {
    public v2.r_2 h;
    public Object i;
    public int k;
    public final c_2 j;

    public b_2(c_2 owner, ContinuationImpl completion) {
        super(completion);
        j = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.i = result;
        // the sign bit tells the suspend function that it is being resumed
        k |= Integer.MIN_VALUE;
        return j.a(null, this);
    }
}
