package m0;

import kotlin.coroutines.Continuation;

/**
 * Owner of a suspend method whose frame is kept in w2; the flow library implements it.
 */
public abstract class a_2 {
    public abstract Object l(Object value, Continuation continuation);
}
