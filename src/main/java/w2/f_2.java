package w2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Holds locals of FlowFunctions.emitAll across suspension. l receives the value passed on resume.
 */
public final class f_2 extends ContinuationImpl {
    public FlowCollector h;
    public kotlinx.coroutines.channels.ReceiveChannel i;
    public kotlinx.coroutines.channels.ChannelIterator j;
    public boolean k;
    public Object l;
    public int m;

    public f_2(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.l = result;
        // the sign bit tells the suspend function that it is being resumed
        m |= Integer.MIN_VALUE;
        // The null and false arguments are placeholders, and the real state is kept in this frame.
        return FlowFunctions.emitAll(null, null, false, this);
    }
}
