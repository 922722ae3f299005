/* Stand-in for the host app's utilities (not part of the app): hides the system bars. */
package com.caltania.core;

import android.app.Activity;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public final class AppUtils {
    private AppUtils() {}

    public static void hideSystemUI(Activity activity) {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
