/*
 * Handles broadcasts from the JPush library by intent action. A received notification and a
 * received custom message are both relayed as a local broadcast with MESSAGE_RECEIVED_ACTION. A
 * tapped notification opens MainActivity with tab index 1 if a task of this package is found, and
 * WelcomeActivity otherwise. Any exception thrown while dispatching is shown to the user as a long
 * toast instead of propagating.
 */
package cn.com.garrolix.xrm.notification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.app.MainActivity;
import cn.com.garrolix.xrm.app.WelcomeActivity;
import cn.jpush.android.api.JPushInterface;

import java.util.List;

/**
 * 显示通知的广播接受者。
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Android通知栏消息被点击后的动作类型。
     */
    public static final int ACTION_URL = 1;

    /**
     * Android极光自定义消息动作标识。
     */
    public static final String MESSAGE_RECEIVED_ACTION = "jpush.message.action";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Any action other than these three falls through and does nothing.
            if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                processNotification(context);
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                processMessage(context);
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                processNotificationAction(context, bundle);
            }
        } catch (Exception e){
            ToastUtils.longToast(context, e.getMessage());
        }
    }

    /**
     * 收到推送。
     * @param context
     */
    private void processNotification(Context context) {
        // 发出自定义消息
        context.sendBroadcast(new Intent(MESSAGE_RECEIVED_ACTION));
    }

    private void processMessage(Context context) {
        // 发出自定义消息
        context.sendBroadcast(new Intent(MESSAGE_RECEIVED_ACTION));
    }

    /**
     * 通知栏消息被点击。
     * @param context
     * @param bundle
     */
    private void processNotificationAction(Context context, Bundle bundle) {
        // 判断app进程是否存活
        if (isAppRunning(context, context.getPackageName())) {
            // 如果存活的话，重启MainActivity
            Intent launch = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; the same holds for the welcome branch below.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(MainActivity.EXTRA_SELECTED_TABINDEX, 1);
            context.startActivity(launch);
        } else {
            // 如果不存活，启动启动页
            Intent launch = new Intent(context, WelcomeActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    /**
     * 判断app进程是否存活。
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(100) returns at most 100 tasks. The loop returns true as soon as one
        // task's base activity belongs to packageName, so a package with no task in that list
        // reads as not running.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
        if (list.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
