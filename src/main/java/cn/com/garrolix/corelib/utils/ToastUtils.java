/*
 * Builds and shows a Toast on the main thread whatever thread calls, with a short or long duration
 * and optional centering; the four public methods all funnel into one helper.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts that may be shown from any thread.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void shortToast(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT, false);
    }

    public static void longToast(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG, false);
    }

    public static void shortToastCenter(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT, true);
    }

    public static void longToastCenter(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG, true);
    }

    private static void show(final Context context, final String message, final int duration, final boolean center) {
        // A null context is ignored silently, so callers whose screen is gone need no check; a
        // null message shows as an empty toast.
        if (context == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message == null ? "" : message, duration);
                if (center) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        };
        // Off the main thread the task is posted to the main looper, so the toast appears later
        // rather than before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
