/*
 * Tests ChangeServerUrlActivity against a StandInServer started for each test, with setUp first
 * filling in the old server's local data. Saving URLs that reach the server switches to them,
 * clears the old messages, menus, user, H5 version and folder, and returns RESULT_OK with
 * is_support_msg_login set. Badly formed or unreachable URLs are refused with a toast and clear
 * nothing, as do saving without changes and switching the custom server off, which close with
 * RESULT_CANCELED. The last test covers a server without SMS login and an empty SMS URL, both
 * closing with RESULT_CANCELED and the flag false.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.menu.SystemMenuManager;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionUtils;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeServerUrlActivityTest {
    private static final String OLD = "http://old.example/";
    private StandInServer server;
    private File h5;

    /** The local data of the old server: URLs, H5 package, a message, a sub-app menu, a user. */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
        AppUtils.setServerUrl(app(), OLD);
        AppUtils.setMsgServerUrl(app(), OLD + "sms/");
        AppUtils.setHtmlVersionCode(app(), "1.0.0.1");
        // The custom-server state starts on, so the switch is on when the screen opens and the
        // third test can turn it off.
        APPServerUriUtil.SetDiyServerState(app(), true);
        h5 = new File(VersionManager.getInstance(app()).getHtml5Dir());
        h5.mkdirs();
        Files.write(new File(h5, "index.html").toPath(), "<html/>".getBytes());
        MessageManager.getInstance(app()).saveMessage("1", "t", "c", "x");
        // One AppKey entry in the saved sub-app JSON is what makes getLocalMenus return exactly
        // one menu.
        VersionUtils.saveJson("[{\"AppKey\":\"crm\"}]", "sub_app_version", app().getFilesDir().getAbsolutePath());
        SystemUserModel user = new SystemUserModel();
        user.setSystemUserId("u1");
        SystemUserModel.save(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ChangeServerUrlActivity open() {
        return Robolectric.buildActivity(ChangeServerUrlActivity.class).setup().get();
    }

    /**
     * Fills all three URL fields, where an empty string leaves a field empty, then presses save.
     */
    private static void save(Activity a, String business, String sms, String custom) {
        ((EditText) a.findViewById(R.id.edt_server_url)).setText(business);
        ((EditText) a.findViewById(R.id.edt_msg_url)).setText(sms);
        ((EditText) a.findViewById(R.id.edt_custom_url)).setText(custom);
        a.findViewById(R.id.btn_save_server_url).performClick();
    }

    private void assertOldDataKept() {
        assertEquals(1, MessageManager.getInstance(app()).getLocalMessages().size());
        assertEquals(1, SystemMenuManager.getInstance(app()).getLocalMenus().size());
        assertNotNull(SystemUserModel.getLastLoginSystemUser());
        assertEquals("1.0.0.1", AppUtils.getHtmlVersionCode(app()));
        assertTrue(new File(h5, "index.html").exists());
    }

    @Test
    public void switchToStandInClearsLocalDataAndReportsSmsLogin() throws Exception {
        ChangeServerUrlActivity a = open();
        String base = server.baseUrl();
        // The business URL is typed without its trailing slash, yet the stored value equals
        // baseUrl(), so the slash is added back.
        save(a, base.substring(0, base.length() - 1), server.smsUrl(), server.customUrl());
        await(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("is_support_msg_login", false));
        assertEquals(base, AppUtils.getServerUrl(app()));
        assertEquals(server.smsUrl(), AppUtils.getMsgServerUrl(app()));
        assertEquals(server.customUrl(), AppUtils.getCustomServerUrl(app()));
        assertTrue(MessageManager.getInstance(app()).getLocalMessages().isEmpty());
        assertTrue(SystemMenuManager.getInstance(app()).getLocalMenus().isEmpty());
        assertNull(SystemUserModel.getLastLoginSystemUser());
        assertEquals("0.0.0.0", AppUtils.getHtmlVersionCode(app()));
        assertFalse(h5.exists());
    }

    @Test
    public void badUrlsAreRefusedAndNothingIsCleared() throws Exception {
        int closed;
        // Port 0 gets a free port from the system; closing the socket at the end of the try leaves
        // a port nothing listens on, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ChangeServerUrlActivity a = open();
        // Each field's format is checked in turn, business, then SMS, then custom: an ftp scheme,
        // "sms" with no scheme and "http:/custom" with a single slash are each refused with a
        // toast naming the field.
        save(a, "ftp://x/", "", "");
        assertEquals("业务模块输入的地址格式不正确", ShadowToast.getTextOfLatestToast());
        save(a, server.baseUrl(), "sms", "");
        assertEquals("短信模块输入的地址格式不正确", ShadowToast.getTextOfLatestToast());
        save(a, server.baseUrl(), "", "http:/custom");
        assertEquals("基础平台模块输入的地址格式不正确", ShadowToast.getTextOfLatestToast());
        save(a, "http://127.0.0.1:" + closed, "", "");
        // A well-formed but unreachable address fails only on the connection attempt; the screen
        // stays open and the old URL and data remain.
        await(() -> "尝试连接失败，请检查地址是否正确配置！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(OLD, AppUtils.getServerUrl(app()));
        assertOldDataKept();
    }

    @Test
    public void unchangedUrlAndSwitchOffCloseWithoutClearing() {
        ChangeServerUrlActivity a = open();
        // Saving with nothing changed closes at once with RESULT_CANCELED and keeps the old URL.
        a.findViewById(R.id.btn_save_server_url).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(OLD, AppUtils.getServerUrl(app()));

        a = open();
        ((Switch) a.findViewById(R.id.server_switch)).setChecked(false);
        a.findViewById(R.id.btn_save_server_url).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // With the switch off, both the business and the SMS URL end up empty, so their
        // concatenation is "", the custom state is off and the old data is kept.
        assertEquals("", AppUtils.getServerUrl(app()) + AppUtils.getMsgServerUrl(app()));
        assertFalse(APPServerUriUtil.GetDiyServerState(app()));
        assertOldDataKept();
    }

    @Test
    public void smsLoginNotSupportedOrNoSmsServer() throws Exception {
        // The server is reachable but does not offer SMS login: the screen still closes,
        // cancelled, with the flag false and a toast.
        server.setSmsLoginSupported(false);
        ChangeServerUrlActivity a = open();
        save(a, server.baseUrl(), server.smsUrl(), "");
        await(a::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("is_support_msg_login", true));
        assertEquals("不支持短信登陆", ShadowToast.getTextOfLatestToast());

        // Putting the old URL back makes the second save a real change again; with no SMS URL it
        // must end after exactly one request and store an empty SMS URL.
        AppUtils.setServerUrl(app(), OLD);
        int asked = server.requests().size();
        a = open();
        save(a, server.baseUrl(), "", "");
        await(a::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("is_support_msg_login", true));
        assertEquals("", AppUtils.getMsgServerUrl(app()));
        assertEquals(asked + 1, server.requests().size());
    }
}
