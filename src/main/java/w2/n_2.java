package w2;

import M.y_2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowKt;

/**
 * Holds locals of FlowKt.first across suspension. j receives the value passed on resume.
 */
public final class n_2 extends ContinuationImpl {
    public kotlin.jvm.internal.Ref.ObjectRef h;
    public y_2 i;
    public Object j;
    public int k;

    public n_2(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.j = result;
        // the sign bit tells the suspend function that it is being resumed
        k |= Integer.MIN_VALUE;
        return FlowKt.first(null, this);
    }
}
