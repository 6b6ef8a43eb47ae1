package w2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

/**
 * Static suspend helpers whose frames are g_2 and f_2, handed on to kotlinx-coroutines.
 */
public final class FlowFunctions {
    private FlowFunctions() {
    }

    /**
     * Runs action(collector, cause). What the action throws carries cause as suppressed.
     */
    public static Object invokeSafely(FlowCollector collector, Function3 action, Throwable cause,
            Continuation continuation) {
        try {
            return action.invoke(collector, cause, continuation);
        } catch (Throwable thrown) {
            if (cause != null && cause != thrown) thrown.addSuppressed(cause);
            throw thrown;
        }
    }

    /**
     * Emits each element of the channel into the collector; consume cancels the channel after.
     */
    public static Object emitAll(FlowCollector collector, ReceiveChannel channel, boolean consume,
            Continuation continuation) {
        Flow flow = consume ? FlowKt.consumeAsFlow(channel) : FlowKt.receiveAsFlow(channel);
        return FlowKt.emitAll(collector, flow, continuation);
    }
}
