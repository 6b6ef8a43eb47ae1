package com.syrevex.red1rect;

import android.net.VpnService;

/**
 * VpnService.Builder call that exists only from API 29.
 */
public final class Api29Impl {
    private Api29Impl() {
    }

    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
