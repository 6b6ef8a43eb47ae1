package V1;

import kotlin.coroutines.Continuation;

/**
 * Owner of a suspend method whose frame is kept in w2; the flow library implements it.
 */
public abstract class q_2 {
    public abstract Object g(Object value, Continuation continuation);
}
