package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * Adapts q_2 to d_2 by forwarding l to the wrapped instance.
 */
public final class o_2 implements d_2, x2.i_2 {
    public final q_2 e;

    public o_2(q_2 e) {
        this.e = e;
    }

    @Override
    public final Object l(e_2 collector, Continuation continuation) {
        e.l(collector, continuation);
        // the call is always reported as suspended
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
