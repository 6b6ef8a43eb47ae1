/*
 * Delivers an int result to a ResultCallback when run; QuicPingTask posts it with runOnUiThread
 * and mode 0. Modes 0, 1 and any other value all make the same onResult(result) call.
 */
package app.vpn.bridge;

import callback.ResultCallback;

public final class UiCallbackTask implements Runnable {
    public final int mode;
    public final ResultCallback callback;
    public final int result;

    public UiCallbackTask(ResultCallback callback, int result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                callback.onResult(result);
                return;
            case 1:
                callback.onResult(result);
                return;
            default:
                callback.onResult(result);
                return;
        }
    }
}
