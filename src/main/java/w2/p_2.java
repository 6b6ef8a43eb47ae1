/*
 * Coroutine frame for q_2's l: fields h to m keep its locals across suspension, and o carries the
 * label together with the resume flag. invokeSuspend stores the resumed value in m, re-enters n.l
 * with a null collector, and returns COROUTINE_SUSPENDED rather than l's own result.
 */
package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowCollector;

public final class p_2 extends ContinuationImpl {
    public q_2 h;
    public FlowCollector i;
    public s_2 j;
    public Job k;
    public Object l;
    public Object m;
    public int o;
    public final q_2 n;

    public p_2(q_2 owner, Continuation completion) {
        super(completion);
        n = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.m = result;
        // the sign bit tells the suspend function that it is being resumed
        this.o |= Integer.MIN_VALUE;
        n.l(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
