package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Notification calls of VpnService that exist only from API 26.
 */
public final class r_2 {
    private r_2() {
    }

    public static NotificationChannel a() {
        return new NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void d(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static PendingIntent b(Context context, Intent intent) {
        return PendingIntent.getForegroundService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
