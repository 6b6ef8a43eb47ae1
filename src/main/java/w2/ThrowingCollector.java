/*
 * Flow collector that fails on the first emit by rethrowing the stored throwable e unchanged,
 * including checked ones, through an unchecked generic cast; emit never returns normally.
 */
package w2;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ThrowingCollector implements FlowCollector {
    public final Throwable e;

    public ThrowingCollector(Throwable e) {
        this.e = e;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        throw sneakyThrow(e);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
