package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last VPN start parameters, kept for the quick-settings tile.
 */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static SharedPreferences open(Context context) {
        return context.getSharedPreferences("vpn_last_start", Context.MODE_PRIVATE);
    }
}
