/*
 * Tests the setting tab of MainActivity under Robolectric against a StandInServer. Before each
 * test the server is started, consent is given, the app is pointed at the server, the test user
 * logs in, and MainActivity is opened from a tapped notification and switched to the setting tab.
 * A row click starts a screen, and open builds that screen from the intent the click fired, so it
 * gets the same extras. The tests cover a password change that succeeds, each check that rejects
 * one, the about text, developer options and logout.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.MainActivity;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.login;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static cn.com.garrolix.xrm.AppTestSupport.tapNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.StandInServer.PASSWORD;
import static standin.server.StandInServer.USER;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private StandInServer server;
    private MainActivity main;
    /**
     * Holds the intent that the last open call read. A test can then hand it back to receiveResult
     * as the request being answered.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // The server runs and the app points at it before login, so the login with the server's
        // USER and PASSWORD goes to this server.
        server = StandInServer.start();
        consent();
        pointAt(server);
        login(USER, PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class, tapNotification()).setup().get();
        // Switches MainActivity to the setting tab, where the rows that open and the tests click
        // live.
        main.findViewById(R.id.btn_setting).performClick();
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so the next setUp starts a fresh one with the original
        // password.
        server.stop();
    }

    /** Taps a row of the setting tab and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int row) throws Exception {
        main.findViewById(row).performClick();
        // getNextStartedActivity takes the intent the click queued off Robolectric's queue. Each
        // open therefore sees only the intent from its own click.
        started = shadowOf(main).getNextStartedActivity();
        // The class comes from the intent's component, and T comes from the variable the caller
        // assigns to. If they do not match, the assignment throws ClassCastException.
        return Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
    }

    /**
     * Fills the three fields and clicks the button. Any validation the click runs sees exactly
     * these strings.
     */
    private static void change(Activity a, String old, String newPassword, String confirm) {
        ((EditText) a.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) a.findViewById(R.id.edtNewPassword)).setText(newPassword);
        ((EditText) a.findViewById(R.id.edtFirmPassword)).setText(confirm);
        a.findViewById(R.id.btn_changePassword).performClick();
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        ChangePasswordActivity a = open(R.id.layout_change_password);
        change(a, PASSWORD, "Xyz789!", "Xyz789!");
        // The change request completes asynchronously, so the test waits until the screen finishes
        // itself before checking the outcome.
        await(a::isFinishing);
        assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("Xyz789!", server.password(USER));
        // After the change, the stored password is cleared and remember-password is turned off.
        // The new password is then proven by a real login.
        assertNull(SystemUserModel.getLastLoginSystemUser().getPassword());
        assertFalse(SystemUserModel.getLastLoginSystemUser().isRememberPassword());
        login(USER, "Xyz789!");
    }

    @Test
    public void changePasswordChecksInOrderAndWrongOldPassword() throws Exception {
        ChangePasswordActivity a = open(R.id.layout_change_password);
        // Each call fixes only the input the previous toast complained about, so the toast shows
        // which check runs first. The order is: empty old, empty new, mismatch, then new equal to
        // old.
        change(a, "", "", "");
        assertEquals("原密码不能为空!", ShadowToast.getTextOfLatestToast());
        change(a, PASSWORD, "", "");
        assertEquals("新密码不能为空!", ShadowToast.getTextOfLatestToast());
        change(a, PASSWORD, PASSWORD, "other");
        assertEquals("密码输入不一致!", ShadowToast.getTextOfLatestToast());
        change(a, PASSWORD, PASSWORD, PASSWORD);
        assertEquals("新密码不能与旧密码相同!", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes every local check and is rejected only by the server's
        // reply, which is why the test awaits this toast.
        change(a, "wrong", "Xyz789!", "Xyz789!");
        await(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        // On rejection the screen stays open, and neither the server nor the stored login password
        // changes.
        assertFalse(a.isFinishing());
        assertEquals(PASSWORD, server.password(USER));
        assertEquals(PASSWORD, SystemUserModel.getLastLoginSystemUser().getPassword());
    }

    @Test
    public void aboutDeveloperOptionsAndLogout() throws Exception {
        // Sets the stored HTML version so the about screen has a known value to show.
        AppUtils.setHtmlVersionCode(app(), "1.0.0.7");
        AboutusActivity about = open(R.id.layout_about);
        // The text is the app's version followed by the HTML version in parentheses.
        assertEquals("1.0.3.2022102001(1.0.0.7)", ((TextView) about.findViewById(R.id.txt_version_code)).getText().toString());

        DeveloperActivity dev = open(R.id.layout_develop);
        // Keeps the developer screen's intent. receiveResult needs this original request to match
        // it to the result.
        Intent devIntent = started;
        assertEquals("已注册", ((TextView) dev.findViewById(R.id.chk_jpush_registed)).getText().toString());
        dev.findViewById(R.id.chk_html5_debuggable).performClick();
        // A fresh DeveloperActivity shows the checkbox still checked, so the toggle is kept beyond
        // the instance that changed it.
        dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        assertTrue(((CheckBox) dev.findViewById(R.id.chk_html5_debuggable)).isChecked());
        dev.findViewById(R.id.layout_server).performClick();
        assertEquals(ChangeServerUrlActivity.class.getName(), shadowOf(dev).getNextStartedActivity().getComponent().getClassName());
        // Closing developer mode finishes the screen with RESULT_OK. Once that result reaches
        // MainActivity, the developer row is hidden.
        dev.findViewById(R.id.layout_close_develop).performClick();
        assertTrue(dev.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dev).getResultCode());
        shadowOf(main).receiveResult(devIntent, shadowOf(dev).getResultCode(), shadowOf(dev).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.layout_develop).getVisibility());

        // Logout marks the last user as logged off (logOff 1), starts the password login screen
        // and finishes MainActivity.
        main.findViewById(R.id.btn_logout).performClick();
        assertEquals(1, SystemUserModel.getLastLoginSystemUser().getLogOff());
        assertEquals(LoginPWActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
