package w2;

import kotlin.coroutines.Continuation;

/**
 * Owner of a suspend method whose frame is kept in w2; the flow library implements it.
 */
public abstract class i_2 {
    public abstract Object l(Object value, Continuation continuation);
}
