package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Adapts q_2 to a Flow by forwarding collect to the wrapped instance's l.
 */
public final class o_2 implements Flow, x2.i_2 {
    public final q_2 e;

    public o_2(q_2 e) {
        this.e = e;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        e.l(collector, continuation);
        // the call is always reported as suspended
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
