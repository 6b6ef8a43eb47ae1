package callback;

import channel.Reply;

/**
 * A channel reply that also takes the probes' int results.
 */
public interface ResultCallback extends Reply {
    default void onResult(int result) {
        success(result);
    }
}
