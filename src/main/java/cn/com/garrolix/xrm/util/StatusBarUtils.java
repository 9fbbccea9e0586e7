package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and icon colour of an activity's window. Callers may use it before
 * super.onCreate: the flags go into the window attributes, so no decor view is created early.
 */
public class StatusBarUtils {

    /**
     * Makes the status bar transparent and lets the layout reach under it.
     */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setSystemUiFlags(window, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);
    }

    /**
     * Paints the status bar with color. lightBar asks for dark icons and text, for a light colour.
     */
    public static void setStatusBarColor(Activity activity, int color, boolean lightBar) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        setStatusBarTextColor(activity, lightBar);
    }

    /**
     * dark true gives dark status bar icons and text (for a white bar), false light ones.
     */
    public static void setStatusBarTextColor(Activity activity, boolean dark) {
        setSystemUiFlags(activity.getWindow(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, dark);
    }

    private static void setSystemUiFlags(Window window, int flags, boolean on) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.systemUiVisibility = on ? (lp.systemUiVisibility | flags) : (lp.systemUiVisibility & ~flags);
        window.setAttributes(lp);
    }
}
