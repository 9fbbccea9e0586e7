/*
 * Covers SMS-code login: reaching LoginMSGActivity from the password screen, sending a code,
 * logging in to the main page, and the failures along the way. Each test starts a StandInServer,
 * runs consent() and clears the current user's name, then stops the server afterwards. The last
 * test also runs its own HttpServer that answers 204 with no body, to see how an empty token reply
 * is reported.
 */
package cn.com.garrolix.xrm.login;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.NormalWebViewActivity;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.awaitToast;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.next;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static cn.com.garrolix.xrm.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginMSGActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
        // With the name cleared, the later check on CurrentUser shows that the login itself set
        // it.
        CurrentUser.getInstance().setName(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void smsLinkCodeSentAndLoginWithCodeOpensMain() throws Exception {
        LoginPWActivity pw = Robolectric.buildActivity(LoginPWActivity.class).setup().get();
        type(pw, R.id.edt_rentcode, StandInServer.ENTERPRISE_CODE);
        type(pw, R.id.edt_username, "");
        await(() -> pw.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        pw.findViewById(R.id.msg_login).performClick();
        // The enterprise code typed on the password screen is expected to travel on as the
        // rentcode extra.
        Intent intent = next(pw);
        assertEquals(StandInServer.ENTERPRISE_CODE, intent.getStringExtra("rentcode"));

        LoginMSGActivity a = Robolectric.buildActivity(LoginMSGActivity.class, intent).setup().get();
        type(a, R.id.edt_phonenumb, StandInServer.USER_PHONE);
        TextView label = a.findViewById(R.id.msg_code_tv);
        label.performClick();
        awaitToast("短信验证码发送成功");
        // After a successful send the label is expected to turn into a countdown.
        assertTrue(label.getText().toString().endsWith("秒后重新发送"));
        type(a, R.id.edt_phone_code, server.smsCode(StandInServer.USER_PHONE));
        ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
        a.findViewById(R.id.btn_login).performClick();
        Intent main = next(a);
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
        // The main activity is asked to load main through the extra.url extra.
        assertEquals("main", main.getStringExtra("extra.url"));
        assertEquals(StandInServer.USER, CurrentUser.getInstance().getName());
        // AppUtils is expected to return the phone used for this login.
        assertEquals(StandInServer.USER_PHONE, AppUtils.getMsgPhoneNumb(a));
    }

    @Test
    public void phoneChecksWrongCodeAndAgreementLinks() throws Exception {
        // The screen is opened without the password screen first, so the app is pointed at the
        // server here.
        pointAt(server);
        LoginMSGActivity a = Robolectric.buildActivity(LoginMSGActivity.class).setup().get();
        View send = a.findViewById(R.id.msg_code_tv);
        send.performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edt_phonenumb, "12800138000");
        send.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Neither rejected number reached the server, so no SMS was logged.
        assertTrue(server.smsLog().isEmpty());

        type(a, R.id.edt_phonenumb, StandInServer.USER_PHONE);
        send.performClick();
        awaitToast("短信验证码发送成功");
        // Types a code that must differ from the one sent: 111111 when the real one is 000000,
        // else 000000.
        type(a, R.id.edt_phone_code, "000000".equals(server.smsCode(StandInServer.USER_PHONE)) ? "111111" : "000000");
        ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
        a.findViewById(R.id.btn_login).performClick();
        awaitToast("验证码不正确");

        TextView agreement = a.findViewById(R.id.user_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The agreement links are ClickableSpans, not URLSpans. The one at index 1 is expected to
        // open NormalWebViewActivity with the privacy_url extra.
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(agreement);
        Intent page = next(a);
        assertEquals(NormalWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.vendor.example/privacy_salesone.html", page.getStringExtra("privacy_url"));
    }

    @Test
    public void emptyTokenReplyShowsTheStatusCode() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends headers only, so the token reply arrives with status 204 and no
            // body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            // Points the SMS server URL at this local server instead of the one started in setUp.
            AppUtils.setMsgServerUrl(app(), "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            LoginMSGActivity a = Robolectric.buildActivity(LoginMSGActivity.class).setup().get();
            type(a, R.id.edt_phonenumb, StandInServer.USER_PHONE);
            type(a, R.id.edt_phone_code, "123456");
            ((CheckBox) a.findViewById(R.id.check_privacy)).setChecked(true);
            a.findViewById(R.id.btn_login).performClick();
            // The toast waited for is 204, the status this server answered with.
            awaitToast("204");
        } finally {
            // Stopped with no delay whether or not the assertion passed, so the port is freed.
            empty.stop(0);
        }
    }
}
