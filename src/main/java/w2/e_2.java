package w2;

import kotlin.coroutines.Continuation;

/**
 * A collector of flow values. g is its suspend emit.
 */
public interface e_2 {
    Object g(Object value, Continuation continuation);
}
