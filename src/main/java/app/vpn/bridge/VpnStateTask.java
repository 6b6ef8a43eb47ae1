/*
 * Relays VPN state changes from the main thread. Kind 0 sends "vpn_disconnected" over
 * MainActivity's static EventBridge. Kind 1 calls updateState on VpnTileService.instance. Any
 * other kind, such as the 2 that VpnStartTask posts, sends "vpn_connected". When the static
 * reference is null the call is skipped silently, so such events are dropped.
 */
package app.vpn.bridge;

import channel.EventBridge;

import com.syrevex.red1rect.MainActivity;
import com.syrevex.red1rect.VpnTileService;

public final class VpnStateTask implements Runnable {
    public final int kind;

    public VpnStateTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    EventBridge eventBridge = MainActivity.eventBridge;
                    if (eventBridge != null) {
                        eventBridge.send("vpn_disconnected", null, null);
                    }
                    return;
                }
            case 1:
                {
                    VpnTileService tileService = VpnTileService.instance;
                    if (tileService != null) {
                        tileService.updateState();
                    }
                    return;
                }
            default:
                {
                    EventBridge eventBridge = MainActivity.eventBridge;
                    if (eventBridge != null) {
                        eventBridge.send("vpn_connected", null, null);
                    }
                    return;
                }
        }
    }
}
