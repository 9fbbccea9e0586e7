// Stand-in for the JPush SDK (cn.jpush.android.service.JPushMessageReceiver): the base class of the
// app's push receiver. It turns the stand-in service's broadcasts (JPushInterface.ACTION_RECEIVE_EVENT,
// sent to the subclass the manifest registers) into the callbacks below. The base callbacks do
// nothing; subclasses override what they need.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /** Events of the ACTION_RECEIVE_EVENT broadcasts. */
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_CONNECTED = "connected";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String EVENT_NOTIFICATION_OPENED = "notification_opened";
    public static final String EVENT_ALIAS = "alias";

    /** Extras of the ACTION_RECEIVE_EVENT broadcasts. */
    public static final String EXTRA_EVENT = "cn.jpush.android.standin.EVENT";
    public static final String EXTRA_PAYLOAD = "cn.jpush.android.standin.PAYLOAD";
    public static final String EXTRA_TEXT = "cn.jpush.android.standin.TEXT";
    public static final String EXTRA_FLAG = "cn.jpush.android.standin.FLAG";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_RECEIVE_EVENT.equals(intent.getAction())) {
            return;
        }
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (event == null) {
            return;
        }
        switch (event) {
            case EVENT_REGISTER:
                onRegister(context, intent.getStringExtra(EXTRA_TEXT));
                break;
            case EVENT_CONNECTED:
                onConnected(context, intent.getBooleanExtra(EXTRA_FLAG, false));
                break;
            case EVENT_MESSAGE:
                onMessage(context, (CustomMessage) intent.getSerializableExtra(EXTRA_PAYLOAD));
                break;
            case EVENT_NOTIFICATION_ARRIVED:
                onNotifyMessageArrived(context, (NotificationMessage) intent.getSerializableExtra(EXTRA_PAYLOAD));
                break;
            case EVENT_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, (NotificationMessage) intent.getSerializableExtra(EXTRA_PAYLOAD));
                break;
            case EVENT_ALIAS:
                onAliasOperatorResult(context, (JPushMessage) intent.getSerializableExtra(EXTRA_PAYLOAD));
                break;
            default:
                break;
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    /** Not sent by the stand-in (it keeps no notifications of its own). */
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    /** Not sent by the stand-in (it runs no SDK commands). */
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    /** Not sent by the stand-in (no tag operations). */
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    /** Not sent by the stand-in (no tag operations). */
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    /** Not sent by the stand-in (no mobile number operations). */
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
