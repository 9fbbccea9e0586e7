/*
 * Drives LoginPWActivity under Robolectric against a StandInServer that each test starts in setUp
 * and stops in tearDown, which answers the app's requests and records them for later checks. The
 * first test goes from an enterprise code lookup through a password login into X5WebViewActivity,
 * then reopens the screen to see the saved login restored. The second walks the login checks in
 * the order the screen applies them, plus the settings screen result and an unknown code. The
 * third removes the active network so the login is judged against the last saved user, with no
 * token request.
 */
package cn.com.garrolix.xrm.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.awaitToast;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.next;
import static cn.com.garrolix.xrm.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginPWActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
        // Clears the shared CurrentUser name, so the later check that it equals USER proves this
        // test's login set it, not an earlier test.
        CurrentUser.getInstance().setName(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enterpriseCodeThenPasswordLoginOpensMain() throws Exception {
        LoginPWActivity a = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        type(a, R.id.edt_rentcode, StandInServer.ENTERPRISE_CODE);
        type(a, R.id.edt_username, StandInServer.USER);
        View links = a.findViewById(R.id.bottom_layout);
        // Typing the enterprise code starts a lookup whose result the test cannot call directly;
        // the bottom links becoming visible is the sign it has come back, and only then are the
        // business and SMS URLs asserted.
        await(() -> links.getVisibility() == View.VISIBLE);
        assertEquals(server.baseUrl(), AppUtils.getServerUrl(a));
        assertEquals(server.smsUrl(), AppUtils.getMsgServerUrl(a));

        type(a, R.id.edt_password, StandInServer.PASSWORD);
        ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
        // The privacy box is checked first; without it the click only shows the privacy toast, as
        // the second test shows.
        a.findViewById(R.id.btn_login).performClick();
        Intent main = next(a);
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("main", main.getStringExtra("extra.url"));
        // Besides opening the main page, a successful login leaves www/index.html under the app's
        // files directory.
        assertTrue(new File(a.getFilesDir(), "www/index.html").exists());
        assertEquals(StandInServer.USER, CurrentUser.getInstance().getName());
        // This stored user record is what the second activity start below reads back into the
        // three fields.
        SystemUserModel user = SystemUserModel.getLastLoginSystemUser();
        assertEquals(StandInServer.USER, user.getSystemUserCode());

        // the next start shows the remembered user with the password filled in
        LoginPWActivity again = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        assertEquals(StandInServer.ENTERPRISE_CODE, ((EditText) again.findViewById(R.id.edt_rentcode)).getText().toString());
        assertEquals(StandInServer.USER, ((EditText) again.findViewById(R.id.edt_username)).getText().toString());
        assertEquals(StandInServer.PASSWORD, ((EditText) again.findViewById(R.id.edt_password)).getText().toString());
    }

    /**
     * True if any recorded request contains "/token"; the tests use a false result to show a
     * refused login never got as far as asking the server for a token.
     */
    private boolean tokenAsked() {
        return server.requests().stream().anyMatch(r -> r.contains("/token"));
    }

    @Test
    public void settingsResultLookupErrorsAndLoginRules() throws Exception {
        LoginPWActivity a = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        View links = a.findViewById(R.id.bottom_layout);
        // The settings screen is started for a result; feeding back RESULT_OK with
        // is_support_msg_login true must show the bottom links at once, without any lookup.
        a.findViewById(R.id.system_setting_layout).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeServerUrlActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("is_support_msg_login", true));
        assertEquals(View.VISIBLE, links.getVisibility());

        View login = a.findViewById(R.id.btn_login);
        // The enterprise code is checked before the username: with the code empty, a blank
        // username and a password, the code hint is the toast shown; a single space counts as
        // empty.
        type(a, R.id.edt_username, " ");
        type(a, R.id.edt_password, "x");
        login.performClick();
        assertEquals(a.getString(R.string.rentcode_hint), ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_rentcode, "nosuch");
        // Typing into the username field again comes after the unknown code; the lookup answers
        // with a toast naming the code and hides the links.
        type(a, R.id.edt_username, " ");
        awaitToast("企业编号 nosuch 不存在");
        assertEquals(View.GONE, links.getVisibility());
        type(a, R.id.edt_password, "x");
        login.performClick();
        assertEquals(a.getString(R.string.username_hint), ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_username, StandInServer.USER);
        type(a, R.id.edt_password, " ");
        login.performClick();
        // A password of one space is refused like an empty one, after the username check has
        // passed.
        assertEquals(a.getString(R.string.password_hint), ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_password, "wrong");
        login.performClick();
        // All fields filled but the privacy box unchecked: only the privacy toast, and no token
        // request is sent.
        assertEquals("请先阅读和同意隐私条款", ShadowToast.getTextOfLatestToast());
        assertFalse(tokenAsked());

        // the code is known by now: looked up again on the second host at login
        server.addEnterprise("nosuch", true);
        ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
        login.performClick();
        awaitToast("用户名或密码不正确");
        // The request list is the failure message, so a failed match prints every request the
        // server saw.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("GET https://baseurl.example:82/api/v2/appurl?code=nosuch")));
        // The server accepts this account, but the app refuses it with its own toast.
        type(a, R.id.edt_username, StandInServer.NO_APP_USER);
        type(a, R.id.edt_password, StandInServer.NO_APP_PASSWORD);
        login.performClick();
        awaitToast("当前账号不允许登录APP，请联系系统管理员!");
        // The settings intent was already taken off the queue by getNextStartedActivity, so null
        // here means neither login attempt started any screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void offlineLoginComparesWithLastUser() throws Exception {
        // With no active network info the screen takes the offline path for the rest of this test.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginPWActivity a = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        type(a, R.id.edt_rentcode, StandInServer.ENTERPRISE_CODE);
        type(a, R.id.edt_username, StandInServer.USER);
        type(a, R.id.edt_password, StandInServer.PASSWORD);
        ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
        a.findViewById(R.id.btn_login).performClick();
        // Offline and no saved last user yet, so the login is refused.
        assertEquals("请先到有网的地区登录！", ShadowToast.getTextOfLatestToast());

        SystemUserModel last = new SystemUserModel();
        last.setSystemUserId("u1");
        last.setSystemUserCode(StandInServer.USER);
        last.setPassword(StandInServer.PASSWORD);
        last.setLoginTime(new Date());
        SystemUserModel.save(last);
        ConfigurationManager cm = new ConfigurationManager(app());
        // 16 days back is 16 × 24 × 3600 × 1000 = 1,382,400,000 ms; that age is refused as too
        // long offline.
        cm.setLongMillis("offline_time", System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        LoginPWActivity b = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        type(b, R.id.edt_rentcode, StandInServer.ENTERPRISE_CODE);
        type(b, R.id.edt_username, StandInServer.USER);
        type(b, R.id.edt_password, StandInServer.PASSWORD);
        ((CheckBox) b.findViewById(R.id.check_privacy)).setChecked(true);
        View login = b.findViewById(R.id.btn_login);
        login.performClick();
        assertEquals("离线模式操作时间太长，请先连网登录", ShadowToast.getTextOfLatestToast());
        // Resetting the offline time to now lets the next clicks get past the age check to the
        // password comparison.
        cm.setLongMillis("offline_time", System.currentTimeMillis());
        type(b, R.id.edt_password, "Abc123?");
        login.performClick();
        assertEquals("账号密码与上一次登录的不一致!", ShadowToast.getTextOfLatestToast());
        type(b, R.id.edt_password, StandInServer.PASSWORD);
        login.performClick();
        Intent main = shadowOf(b).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
        // The offline login passes app_offline = 2 to the main screen and takes the user id u1
        // from the saved record, all without a token request.
        assertEquals(2, main.getIntExtra("app_offline", 0));
        assertEquals("u1", CurrentUser.getInstance().getId());
        assertFalse(tokenAsked());
    }
}
