package tasks;

import android.content.Intent;

import callback.ResultCallback;

import com.syrevex.red1rect.MainActivity;
import com.syrevex.red1rect.VpnService;

/**
 * Run on a worker thread. Kind 4 releases another app's VPN: VpnService establishes and closes a
 * throwaway tunnel, which makes Android revoke the other VPN, and the reply tells whether it went
 * within a bounded wait.
 */
public final class ForeignVpnTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ResultCallback result;

    public ForeignVpnTask(int kind, MainActivity activity, ResultCallback result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(() ->
                activity.startService(new Intent(activity, VpnService.class).setAction("RELEASE")));
        long deadline = System.currentTimeMillis() + 3000L;
        while (activity.isForeignVpnActive() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean released = !activity.isForeignVpnActive();
        activity.runOnUiThread(() -> result.success(released));
    }
}
