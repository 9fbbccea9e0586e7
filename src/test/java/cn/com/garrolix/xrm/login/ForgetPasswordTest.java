/*
 * Walks the three password-reset screens and the login screen, opening each next activity from the
 * intent the previous one started. Along the way it checks the server's SMS log, stored password
 * and request log. Before each test a fresh StandInServer is started and consent() is run, and
 * after each test the server is stopped.
 */
package cn.com.garrolix.xrm.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.awaitToast;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.next;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static cn.com.garrolix.xrm.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
    private static final String PHONE = StandInServer.USER_PHONE;
    private static final String NEW_PASSWORD = "Xyz789#";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the activity through setup(), so it is created, started and resumed before the test
     * types into it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for the success toast before asking the server which code it sent for PHONE.
     */
    private String sendCode(Activity step1) throws Exception {
        type(step1, R.id.edt_phonenumb, PHONE);
        step1.findViewById(R.id.msg_code_tv).performClick();
        awaitToast("短信验证码发送成功");
        return server.smsCode(PHONE);
    }

    @Test
    public void resetByCodeThenLoginWithNewPassword() throws Exception {
        LoginPWActivity pw = open(LoginPWActivity.class, null);
        type(pw, R.id.edt_rentcode, StandInServer.ENTERPRISE_CODE);
        // Clears the username and then waits for bottom_layout to show, so the forget_pw link is
        // on screen before it is clicked.
        type(pw, R.id.edt_username, "");
        await(() -> pw.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        pw.findViewById(R.id.forget_pw).performClick();
        ForgetPWStep1Activity step1 = open(ForgetPWStep1Activity.class, next(pw));
        String code = sendCode(step1);
        // Exactly one SMS is logged, written as the phone, 1 and the code separated by spaces.
        assertEquals(Collections.singletonList(PHONE + " 1 " + code), server.smsLog());
        type(step1, R.id.edt_phone_code, code);
        step1.findViewById(R.id.btn_login).performClick();
        Intent intent = next(step1);
        // Step 2 receives the phone and the code through intent extras.
        assertEquals(PHONE, intent.getStringExtra(ForgetPWStep2Activity.FORGET_PW_NUMB));
        assertEquals(code, intent.getStringExtra(ForgetPWStep2Activity.FORGET_PW_CODE));

        ForgetPWStep2Activity step2 = open(ForgetPWStep2Activity.class, intent);
        type(step2, R.id.password_edt, NEW_PASSWORD);
        type(step2, R.id.confirm_password_edt, NEW_PASSWORD);
        step2.findViewById(R.id.btn_login).performClick();
        ForgetPWStep3Activity step3 = open(ForgetPWStep3Activity.class, next(step2));
        // The server already holds the new password by the time step 3 is open.
        assertEquals(NEW_PASSWORD, server.password(StandInServer.USER));
        step3.findViewById(R.id.back_login_bt).performClick();
        assertTrue(step3.isFinishing());

        LoginPWActivity login = open(LoginPWActivity.class, next(step3));
        type(login, R.id.edt_username, StandInServer.USER);
        type(login, R.id.edt_password, NEW_PASSWORD);
        ((CheckBox) login.findViewById(R.id.check_privacy)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(X5WebViewActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void wrongCodesStayAndNewPasswordRulesInOrder() throws Exception {
        // This test opens step 1 directly rather than through the login screen, so it points the
        // app at the server itself.
        pointAt(server);
        ForgetPWStep1Activity step1 = open(ForgetPWStep1Activity.class, null);
        step1.findViewById(R.id.msg_code_tv).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Eleven digits starting with 2 count as a wrong number, not a missing one.
        type(step1, R.id.edt_phonenumb, "23800138000");
        step1.findViewById(R.id.msg_code_tv).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Picks a code that must differ from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        String wrong = "000000".equals(sendCode(step1)) ? "111111" : "000000";
        type(step1, R.id.edt_phone_code, wrong);
        step1.findViewById(R.id.btn_login).performClick();
        awaitToast("验证码不正确");
        // A rejected code starts no step 2.
        assertNull(shadowOf(step1).getNextStartedActivity());

        // Step 2 is opened by hand with the wrong code, so that the reset request itself can be
        // refused by the server.
        ForgetPWStep2Activity step2 = open(ForgetPWStep2Activity.class, new Intent()
                .putExtra(ForgetPWStep2Activity.FORGET_PW_NUMB, PHONE).putExtra(ForgetPWStep2Activity.FORGET_PW_CODE, wrong));
        // Each row gives password, confirmation and expected toast, in the order the checks fire.
        // The rows are a blank password, a blank confirmation, a mismatch, four characters against
        // the six minimum, then Abc123_, which is expected to miss a required character class.
        String[][] rules = {{" ", "x", "请输入新密码"}, {"Abc12!", " ", "请输入确认密码"}, {"Abc12!", "Abc12?", "两次密码不一致"},
                {"Ab1!", "Ab1!", "密码至少6位"}, {"Abc123_", "Abc123_", "密码需要包含英文大小写字母、数字、特殊字符"}};
        for (String[] rule : rules) {
            type(step2, R.id.password_edt, rule[0]);
            type(step2, R.id.confirm_password_edt, rule[1]);
            step2.findViewById(R.id.btn_login).performClick();
            assertEquals(rule[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the rule failures sent a reset request.
        assertEquals(0, server.requests().stream().filter(r -> r.contains("ResetPassword")).count());
        type(step2, R.id.password_edt, NEW_PASSWORD);
        type(step2, R.id.confirm_password_edt, NEW_PASSWORD);
        step2.findViewById(R.id.btn_login).performClick();
        awaitToast("验证码不正确");
        // The server refused the wrong code, so the original password stands.
        assertEquals(StandInServer.PASSWORD, server.password(StandInServer.USER));
        assertNull(shadowOf(step2).getNextStartedActivity());
    }
}
