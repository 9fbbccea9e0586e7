// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface): the push service's entry point.
// There is no push server: the registration id is made once on the device and kept in
// SharedPreferences, setAlias answers the app's JPushMessageReceiver with
// onAliasOperatorResult (error code 0), and messages reach the app through deliverCustomMessage /
// deliverNotification / deliverNotificationOpened (what the push server would send; used by a run
// or a test). Events go out as broadcasts to the receivers the app's manifest registers: the
// JPushMessageReceiver subclass (intent filter ACTION_RECEIVE_EVENT) and, for receivers that
// listen to them, the plain actions ACTION_MESSAGE_RECEIVED, ACTION_NOTIFICATION_RECEIVED and
// ACTION_NOTIFICATION_OPENED (no extras: the app's receiver reads only the action).
package cn.jpush.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JPushInterface {

    /** Action of the stand-in's broadcasts to the app's JPushMessageReceiver. */
    public static final String ACTION_RECEIVE_EVENT = "cn.jpush.android.intent.RECEIVE_EVENT";
    /** Plain broadcasts for receivers registered for them (no JPushMessageReceiver needed). */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "cn.jpush.android.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static boolean sDebugMode;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /**
     * Starts the push service: makes the registration id on the first run (the receiver then gets
     * onRegister) and tells the receiver it is connected.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        boolean created = id == null;
        if (created) {
            id = getRegistrationID(app);
        }
        debug("init, registrationId=" + id);
        if (created) {
            sendEvent(app, JPushMessageReceiver.EVENT_REGISTER, null, id, false);
        }
        sendEvent(app, JPushMessageReceiver.EVENT_CONNECTED, null, null, true);
    }

    /**
     * The id the push server knows this device by. Made (random) on the first call and kept, so it
     * stays the same for the installation.
     */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    /** The stand-in's push never stops, so there is nothing to resume. */
    public static void resumePush(Context context) {
        debug("resumePush");
    }

    /** Page statistics hook; the stand-in collects no statistics. */
    public static void onResume(Context context) {
        debug("onResume " + context.getClass().getName());
    }

    /** Page statistics hook; the stand-in collects no statistics. */
    public static void onPause(Context context) {
        debug("onPause " + context.getClass().getName());
    }

    /**
     * Binds the alias to this device. The receiver gets onAliasOperatorResult with the sequence,
     * error code 0 and the alias.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        Context app = context.getApplicationContext();
        debug("setAlias " + sequence + " " + alias);
        sendEvent(app, JPushMessageReceiver.EVENT_ALIAS, new JPushMessage(sequence, 0, alias), null, false);
    }

    /**
     * What the push server does for a custom message: the receiver gets onMessage, receivers of
     * ACTION_MESSAGE_RECEIVED get that broadcast.
     */
    public static void deliverCustomMessage(Context context, CustomMessage message) {
        Context app = context.getApplicationContext();
        sendEvent(app, JPushMessageReceiver.EVENT_MESSAGE, message, null, false);
        sendToReceivers(app, new Intent(ACTION_MESSAGE_RECEIVED));
    }

    /**
     * What the push server does for a notification that arrives: the receiver gets
     * onNotifyMessageArrived, receivers of ACTION_NOTIFICATION_RECEIVED get that broadcast.
     */
    public static void deliverNotification(Context context, NotificationMessage message) {
        Context app = context.getApplicationContext();
        sendEvent(app, JPushMessageReceiver.EVENT_NOTIFICATION_ARRIVED, message, null, false);
        sendToReceivers(app, new Intent(ACTION_NOTIFICATION_RECEIVED));
    }

    /**
     * What happens when the user taps a push notification: the receiver gets
     * onNotifyMessageOpened, receivers of ACTION_NOTIFICATION_OPENED get that broadcast.
     */
    public static void deliverNotificationOpened(Context context, NotificationMessage message) {
        Context app = context.getApplicationContext();
        sendEvent(app, JPushMessageReceiver.EVENT_NOTIFICATION_OPENED, message, null, false);
        sendToReceivers(app, new Intent(ACTION_NOTIFICATION_OPENED));
    }

    private static void sendEvent(Context app, String event, Serializable payload, String text, boolean flag) {
        Intent intent = new Intent(ACTION_RECEIVE_EVENT)
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, event)
                .putExtra(JPushMessageReceiver.EXTRA_TEXT, text)
                .putExtra(JPushMessageReceiver.EXTRA_FLAG, flag);
        if (payload != null) {
            intent.putExtra(JPushMessageReceiver.EXTRA_PAYLOAD, payload);
        }
        sendToReceivers(app, intent);
    }

    /** Sends the intent to each receiver of this app whose manifest filter takes its action. */
    private static void sendToReceivers(Context app, Intent intent) {
        for (ComponentName component : findReceivers(app, intent.getAction())) {
            app.sendBroadcast(new Intent(intent).setComponent(component));
        }
    }

    private static List<ComponentName> findReceivers(Context app, String action) {
        List<ComponentName> result = new ArrayList<>();
        Intent query = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> infos = app.getPackageManager().queryBroadcastReceivers(query, 0);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo != null) {
                    result.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
            }
        }
        return result;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void debug(String text) {
        if (sDebugMode) {
            Log.d(TAG, text);
        }
    }
}
