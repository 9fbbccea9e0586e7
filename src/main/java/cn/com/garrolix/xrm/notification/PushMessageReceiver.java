/*
 * Receives callbacks from the JPush library by extending JPushMessageReceiver. Most callbacks only
 * log the message as JSON. A custom message is turned into a notification, saved through
 * MessageManager and posted on EventBus. A tapped notification opens WelcomeActivity. An alias
 * result either records the alias as registered or sets the alias again.
 */
package cn.com.garrolix.xrm.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.app.WelcomeActivity;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.MessageEvent;
import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting;

import org.greenrobot.eventbus.EventBus;

/**
 * 消息接收器。
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        Log.e(TAG, "[onMessage] " + JsonUtils.toJSONString(customMessage));

        processCustomMessage(context, customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        //打开自定义的Activity
        Log.e(TAG, "[onNotifyMessageOpened] " + JsonUtils.toJSONString(message));

        // Runs from a receiver context, hence FLAG_ACTIVITY_NEW_TASK; any Throwable, including a
        // failed activity start, is only printed so the callback still returns normally.
        try {
            Intent i = new Intent(context, WelcomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + JsonUtils.toJSONString(message));
    }


    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.d(TAG, "[onNotifyMessageDismiss] " + JsonUtils.toJSONString(message));
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.d(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.d(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {

    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onTagOperatorResult] " + jPushMessage.getAlias());
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onAliasOperatorResult] " + JsonUtils.toJSONString(jPushMessage));

        // Code 0 records the alias through SystemUserModel, and code 6002 calls setAlias again
        // with sequence 10001 and the same alias. Every other error code is logged above and then
        // dropped without a retry.
        switch (jPushMessage.getErrorCode()) {
            case 0:
                SystemUserModel.updateJPushRegistered(jPushMessage.getAlias());
                break;
            case 6002:
                // 重试
                JPushInterface.setAlias(context, 10001, jPushMessage.getAlias());
                break;
        }
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
        Log.d(TAG, "[onMobileNumberOperatorResult] " + JsonUtils.toJSONString(jPushMessage));
    }

    /**
     * 处理自定义消息。
     * @param context
     * @param customMessage
     */
    private void processCustomMessage(Context context, CustomMessage customMessage){
        // Acts only when contentType is empty, extra is non-empty and the last logged-in user's
        // logOff flag is not 1; any other message is dropped. extra is parsed as a URI and becomes
        // the data of the intent for X5WebViewActivity.
        if(TextUtils.isEmpty(customMessage.contentType) && !TextUtils.isEmpty(customMessage.extra) && 1 != SystemUserModel.getLastLoginSystemUser().getLogOff()){
            Intent intent=new Intent();
            intent.setClass(context, X5WebViewActivity.class);
            intent.setData(Uri.parse(customMessage.extra));
            intent.putExtra("message_id",customMessage.messageId);
            // With CLEAR_TOP, activities above an existing X5WebViewActivity in the task are
            // closed instead of another copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The intent is handed to Utils_Meeting to build the notification, with 3 as its last
            // argument. The message is then stored, and an event carrying extra and the message ID
            // is posted for any subscriber.
            Utils_Meeting.INSTANCE.buildMeetingNotification(context,customMessage,intent,3);
            MessageManager.getInstance(context).saveMessage(customMessage.messageId, customMessage.title, customMessage.message, customMessage.extra);

            EventBus.getDefault().post(new MessageEvent(customMessage.extra,customMessage.messageId));
        }
    }
}
