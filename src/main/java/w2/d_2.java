package w2;

import kotlin.coroutines.Continuation;

/**
 * Single suspend method l, taking an e_2 and a continuation. o_2 implements it.
 */
public interface d_2 {
    Object l(e_2 collector, Continuation continuation);
}
