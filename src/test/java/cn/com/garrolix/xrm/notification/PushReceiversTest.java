/*
 * Delivers JPush custom messages, alias results and notifications straight to the app's receivers
 * under Robolectric, then checks what reached the notification manager, EventBus, the local
 * message store and the broadcast log. The test instance is registered on the default EventBus in
 * setUp and unregistered in tearDown, so each MessageEvent posted during a test lands in mEvents.
 * setUp also saves user ab-12, not logged off, as the current login. Each delivery is followed by
 * idling the main looper so work the receivers posted has run before the assertions.
 */
package cn.com.garrolix.xrm.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.app.WelcomeActivity;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.MessageEvent;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private static final String LINK = "https://h5.example/#/order/7";
    /**
     * Filled by onMessageEvent while this instance is registered; the checks on it show whether a
     * push was passed on to the app.
     */
    private final List<MessageEvent> mEvents = new ArrayList<>();
    private Application mApp;

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() {
        AppTestSupport.consent();
        mApp = (Application) AppTestSupport.app();
        saveUser("ab-12", 0, 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The id is used as both user id and user code; later moves the login time that many ms ahead
     * so this user counts as the newest login, and logOff sets the log-off flag.
     */
    private static void saveUser(String id, int logOff, long later) {
        SystemUserModel user = new SystemUserModel();
        user.setSystemUserId(id);
        user.setSystemUserCode(id);
        user.setLoginTime(new Date(System.currentTimeMillis() + later));
        user.setLogOff(logOff);
        SystemUserModel.save(user);
    }

    private void push(String id, String contentType, String extra) {
        // The message carries the id, a fixed title and content, the content type and, as extra,
        // the page link.
        JPushInterface.deliverCustomMessage(mApp, Utils_Meeting.INSTANCE.assembleCustomMessage(id, "新任务", "请处理",
                contentType, extra, "", ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Counts the recorded broadcasts whose action is NotificationReceiver.MESSAGE_RECEIVED_ACTION,
     * which is how a push is passed on inside the app.
     */
    private int relays() {
        int count = 0;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            count += NotificationReceiver.MESSAGE_RECEIVED_ACTION.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private String nextStarted() {
        // getNextStartedActivity takes the intent off the queue, so two calls report two separate
        // starts.
        return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linkMessageIsNotifiedKeptAndOpensThePage() {
        push("42", "", LINK);

        // The notification id is the numeric message id, 42.
        Notification notification = notifications().getNotification(42);
        assertEquals("新任务", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens X5WebViewActivity with the link as its data and the
        // message id as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(X5WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LINK, open.getDataString());
        assertEquals("42", open.getStringExtra("message_id"));
        assertTrue(new Gson().toJson(mEvents.get(0)).contains(LINK));
        assertEquals("42", MessageManager.getInstance(mApp).getLocalMessages().get(0).messageId);
        assertEquals(1, relays());
    }

    @Test
    public void typedLinklessOrLoggedOffMessagesAreDropped() {
        // Three pushes that must all be dropped: one with content type "meeting", one with no
        // link, and one arriving after cd-34, logged off and logged in 60 s later, became the
        // newest user.
        push("1", "meeting", LINK);
        push("2", "", "");
        saveUser("cd-34", 1, 60000);
        push("3", "", LINK);

        assertEquals(0, notifications().size());
        assertTrue(mEvents.isEmpty());
        assertTrue(MessageManager.getInstance(mApp).getLocalMessages().isEmpty());
    }

    @Test
    public void aliasResultRegistersOrRetries() {
        saveUser("cd-34", 0, 0);
        saveUser("ef-56", 0, 0);
        PushMessageReceiver receiver = new PushMessageReceiver();
        // Arguments are sequence, error code and alias, the user id without its hyphen; error code
        // 6002 marks cd-34 as registered while 6001 leaves ef-56 unregistered.
        receiver.onAliasOperatorResult(mApp, new JPushMessage(2, 6002, "cd34"));
        receiver.onAliasOperatorResult(mApp, new JPushMessage(3, 6001, "ef56"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SystemUserModel.isJPushRegistered("cd-34"));
        assertFalse(SystemUserModel.isJPushRegistered("ef-56"));
    }

    @Test
    public void notificationsAreRelayedAndOpenTheApp() {
        // A delivered notification is passed on as exactly one broadcast, and opening one starts
        // WelcomeActivity.
        JPushInterface.deliverNotification(mApp, new NotificationMessage());
        JPushInterface.deliverNotificationOpened(mApp, new NotificationMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, relays());
        assertEquals(WelcomeActivity.class.getName(), nextStarted());

        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        new NotificationReceiver().onReceive(mApp, opened);
        assertEquals(WelcomeActivity.class.getName(), nextStarted());

        // A tap on the notification selects tab index 1.
        assertEquals(1, AppTestSupport.tapNotification().getIntExtra("extra.selected.tabindex", 0));
    }
}
