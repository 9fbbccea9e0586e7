// Stand-in for a helper shipped in the small video recorder library
// (com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting): posts and removes the app's system
// notifications for meetings and push messages. Type TYPE_MESSAGE is a push message: channel
// "message", a notification id of its own per message id. Every other type is a meeting
// notification: channel "meeting", id MEETING_NOTIFICATION_ID (a new one replaces the last).
// Title and text come from the custom message, the tap opens contentIntent (if any).
package com.mabeijianxi.smallvideorecord2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;

public class Utils_Meeting {

    public static final Utils_Meeting INSTANCE = new Utils_Meeting();

    public static final int TYPE_MESSAGE = 3;
    public static final int MEETING_NOTIFICATION_ID = 1444;
    public static final String CHANNEL_MEETING = "meeting";
    public static final String CHANNEL_MESSAGE = "message";

    private Utils_Meeting() {
    }

    /** A custom message made from its parts, e.g. for a meeting notification. */
    public CustomMessage assembleCustomMessage(String messageId, String title, String message, String contentType,
                                               String extra, String senderId, String appId) {
        CustomMessage customMessage = new CustomMessage();
        customMessage.messageId = messageId;
        customMessage.title = title;
        customMessage.message = message;
        customMessage.contentType = contentType;
        customMessage.extra = extra;
        customMessage.senderId = senderId;
        customMessage.appId = appId;
        return customMessage;
    }

    /**
     * Posts the notification for customMessage (see the class comment) and returns its id.
     * contentIntent is the activity a tap opens; null for none.
     */
    public int buildMeetingNotification(Context context, CustomMessage customMessage, Intent contentIntent, int type) {
        boolean message = type == TYPE_MESSAGE;
        String channelId = message ? CHANNEL_MESSAGE : CHANNEL_MEETING;
        int id = message ? messageNotificationId(customMessage.messageId) : MEETING_NOTIFICATION_ID;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, message ? "消息" : "会议",
                    message ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH));
        }

        int icon = context.getApplicationInfo().icon;
        String title = customMessage.title;
        if (TextUtils.isEmpty(title)) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(customMessage.message)
                .setPriority(message ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (contentIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, id, contentIntent, flags));
        }
        manager.notify(id, builder.build());
        return id;
    }

    public void removeMeetingNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    private static int messageNotificationId(String messageId) {
        int id;
        try {
            id = Integer.parseInt(messageId);
        } catch (NumberFormatException e) {
            id = messageId == null ? 0 : messageId.hashCode();
        }
        return id == MEETING_NOTIFICATION_ID ? id + 1 : id;
    }
}
