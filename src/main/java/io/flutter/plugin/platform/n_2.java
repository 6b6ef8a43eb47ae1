package io.flutter.plugin.platform;

import android.net.VpnService;

/**
 * VpnService.Builder call that exists only from API 29.
 */
public final class n_2 {
    private n_2() {
    }

    public static void q(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
