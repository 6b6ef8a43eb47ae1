package com.syrevex.red1rect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Notification calls of VpnService that exist only from API 26.
 */
public final class Api26Impl {
    private Api26Impl() {
    }

    public static NotificationChannel newVpnChannel() {
        return new NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static PendingIntent getForegroundService(Context context, Intent intent) {
        return PendingIntent.getForegroundService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
