package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds locals of FlowFunctions.invokeSafely across suspension, including a Throwable. i receives
 * the resumed value.
 */
public final class g_2 extends ContinuationImpl {
    public Throwable h;
    public Object i;
    public int j;

    public g_2(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.i = result;
        // the sign bit tells the suspend function that it is being resumed
        j |= Integer.MIN_VALUE;
        return FlowFunctions.invokeSafely(null, null, null, this);
    }
}
