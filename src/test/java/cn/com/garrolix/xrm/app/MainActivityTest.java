/*
 * Robolectric tests of MainActivity for a user who has logged in. Before each test a StandInServer
 * is started, consent is stored, the app is pointed at that server and its default user logs in;
 * after each test the server stops. The tab buttons move the ViewPager to pages 0, 1 and 2 and
 * switch which button is selected. JPush custom messages fill the message list newest first, and
 * the application page lists sub-apps from the JSON VersionUtils saved. The tests also check the
 * two-press back exit and count alias broadcasts to show the JPush alias is set once per user.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.version.VersionUtils;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.login;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static cn.com.garrolix.xrm.AppTestSupport.tapNotification;
import static com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting.INSTANCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh server for each test, stopped in tearDown so one test's server does not outlive it.
     */
    private StandInServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
        pointAt(server);
        // The id login returns is kept to check JPush registration for that same user.
        userId = login(StandInServer.USER, StandInServer.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts the view with this id to ListView, so it is meant only for list ids such as
     * message_list.
     */
    private static ListAdapter list(MainActivity m, int id) {
        return ((ListView) m.findViewById(id)).getAdapter();
    }

    /**
     * Counts every broadcast the application has sent whose event extra is EVENT_ALIAS since the
     * test began, so results are running totals: 1 after the first build, still 1 after the
     * second, 2 after another user logs in.
     */
    private static long aliasRequests() {
        return shadowOf((android.app.Application) app()).getBroadcastIntents().stream()
                .filter(i -> JPushMessageReceiver.EVENT_ALIAS.equals(i.getStringExtra(JPushMessageReceiver.EXTRA_EVENT))).count();
    }

    @Test
    public void tabsShowPushedMessagesAndSubApps() {
        // Opened with the notification-tap intent, the activity starts on page 0 with the
        // dashboard button selected.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, tapNotification()).setup().get();
        ViewPager pager = m.findViewById(R.id.fragment_container);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(m.findViewById(R.id.btn_dashboard).isSelected());
        assertTrue(SystemUserModel.isJPushRegistered(userId));

        // Ids 11 and 12 with titles "first" and "second"; the list shows the later one first, so
        // item 0 is titled "second".
        JPushInterface.deliverCustomMessage(m, INSTANCE.assembleCustomMessage("11", "first", "a", "", "https://x/1", null, null));
        JPushInterface.deliverCustomMessage(m, INSTANCE.assembleCustomMessage("12", "second", "b", "", "https://x/2", null, null));
        // The list is read only after the main looper's queued tasks have run, so updates posted
        // there are included.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter messages = list(m, R.id.message_list);
        assertEquals(2, messages.getCount());
        assertEquals("second", ((MessageManager.MessageModel) messages.getItem(0)).title);

        m.findViewById(R.id.btn_conversation).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(m.findViewById(R.id.btn_conversation).isSelected());
        assertFalse(m.findViewById(R.id.btn_dashboard).isSelected());

        // The JSON is saved under "sub_app_version" before the Application tab is tapped, so that
        // page reads two entries; only the second has pageName and query.
        VersionUtils.saveJson("[{\"AppKey\":\"crm\",\"name\":\"客户\"},{\"AppKey\":\"oa\",\"pageName\":\"home.html\",\"query\":\"a=1\"}]",
                "sub_app_version", app().getFilesDir().getAbsolutePath());
        m.findViewById(R.id.btn_application).performClick();
        assertEquals(2, pager.getCurrentItem());
        ListView apps = m.findViewById(R.id.application_list);
        assertEquals(2, apps.getAdapter().getCount());
        apps.performItemClick(null, 1, 1);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file://" + app().getFilesDir().getAbsolutePath() + "/subapp/oa/home.html?a=1", next.getStringExtra("extra.url"));
    }

    @Test
    public void newIntentSelectsMessagesAndBackTwiceExits() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tapNotification()).setup();
        MainActivity m = c.get();
        // The message is saved straight through MessageManager rather than delivered by JPush, so
        // the list holds exactly this one.
        MessageManager.getInstance(m).saveMessage("13", "quiet", "c", "e");
        // A new tap intent on a running activity switches to page 1, while the first launch with
        // the same intent stayed on page 0.
        c.newIntent(tapNotification());
        assertEquals(1, ((ViewPager) m.findViewById(R.id.fragment_container)).getCurrentItem());
        assertEquals(1, list(m, R.id.message_list).getCount());

        // The first press only shows the asserted toast and keeps the activity; a second press
        // right after finishes it.
        m.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void aliasIsSetOncePerUser() throws Exception {
        // A second build for the same user sends no new alias request; only a login by a different
        // user raises the count.
        Robolectric.buildActivity(MainActivity.class, tapNotification()).setup();
        assertEquals(1, aliasRequests());
        Robolectric.buildActivity(MainActivity.class, tapNotification()).setup();
        assertEquals(1, aliasRequests());

        // The server must know the new user before login can succeed.
        server.addUser("wangwu", "Abc123!", null, true);
        login("wangwu", "Abc123!");
        Robolectric.buildActivity(MainActivity.class, tapNotification()).setup();
        assertEquals(2, aliasRequests());
    }
}
