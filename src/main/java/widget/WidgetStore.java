package widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Data shown by the home-screen widget.
 */
public final class WidgetStore {
    private WidgetStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
    }
}
