/*
 * Robolectric tests of where WelcomeActivity sends a returning user, plus OpenClickActivity's
 * forwarding of push payloads. lastUser stores a remembered SystemUserModel with a chosen age of
 * last login and a log-off flag. route builds WelcomeActivity with an intent and returns the
 * intent it started next. A recent user who has not logged off is signed in again against the
 * StandInServer and sent to X5WebViewActivity with extra.url "main" and the push payload. A user
 * 168 hours old, a logged-off user, or a token reply without a body all lead to LoginPWActivity.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Date;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.next;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Push payload expected to reach the next screen unchanged in the JMessageExtra extra.
     */
    private static final String PUSH = "{\"link\":\"page/1\"}";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        consent();
        pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Replaces the stored last user, so each call in a test decides the next route.
     */
    private static void lastUser(long hoursAgo, int logOff) {
        SystemUserModel user = new SystemUserModel();
        user.setSystemUserId("u1");
        user.setSystemUserCode(StandInServer.USER);
        user.setPassword(StandInServer.PASSWORD);
        user.setRememberPassword(true);
        // hoursAgo is a long, so the product is computed in long: 168 hours gives 604 800 000 ms
        // before now.
        user.setLoginTime(new Date(System.currentTimeMillis() - hoursAgo * 3600 * 1000));
        user.setLogOff(logOff);
        SystemUserModel.save(user);
    }

    private static Intent route(Intent intent) throws Exception {
        return next(Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get());
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void recentUserIsLoggedInAndOpensMainWithPushPayload() throws Exception {
        lastUser(1, 0);
        // Token and name are cleared so the later reads prove the automatic login set them.
        CurrentUser.getInstance().setToken(null);
        CurrentUser.getInstance().setName(null);
        Intent main = route(new Intent(app(), WelcomeActivity.class).putExtra("JMessageExtra", PUSH));
        assertEquals(X5WebViewActivity.class.getName(), screen(main));
        assertEquals("main", main.getStringExtra("extra.url"));
        assertEquals(PUSH, main.getStringExtra("JMessageExtra"));
        // The first request the server saw is the update check with clientType=1, so it precedes
        // the login requests.
        assertTrue(server.requests().get(0).contains("api/update/GetUpdateInfo?clientType=1"));
        CurrentUser user = CurrentUser.getInstance();
        assertEquals(StandInServer.USER, user.getName());
        assertNotNull(user.getToken());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("api/trtc/GetUserSig")));
        // A www/index.html under the files directory shows the H5 bundle was put in place during
        // this route.
        assertTrue(new File(app().getFilesDir(), "www/index.html").exists());
    }

    @Test
    public void oldOrLoggedOffUserGoesToLoginAndAnOfferedUpdateStillLogsIn() throws Exception {
        // 168 hours old leads to login, while 167 hours below reaches the main page, so the
        // cut-off lies between those two ages.
        lastUser(24 * 7, 0);
        assertEquals(LoginPWActivity.class.getName(), screen(route(null)));
        lastUser(1, 1);
        assertEquals(LoginPWActivity.class.getName(), screen(route(null)));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("/token")));

        // Neither earlier route asked for a token, so the one /token request checked below comes
        // from this route.
        lastUser(24 * 7 - 1, 0);
        // With an app version offered by the server, the recent user still reaches
        // X5WebViewActivity rather than stopping at the offer.
        server.setAppVersion("9.0.0.0", false, "new");
        assertEquals(X5WebViewActivity.class.getName(), screen(route(null)));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/token")));
    }

    @Test
    public void tokenReplyWithoutTokenGoesToLogin() throws Exception {
        lastUser(1, 0);
        // A separate server on a free loopback port (port 0): /token gets a 200 with no body,
        // every other path gets {"ErrorCode":0}.
        HttpServer business = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        business.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/token") ? new byte[0] : "{\"ErrorCode\":0}".getBytes();
            // In com.sun.net.httpserver a length of -1 means no response body, whereas 0 would
            // mean a chunked body of any length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        business.start();
        try {
            // The app's server URL is moved to this local server, so only this route's requests
            // reach it.
            AppUtils.setServerUrl(app(), "http://127.0.0.1:" + business.getAddress().getPort() + "/");
            assertEquals(LoginPWActivity.class.getName(), screen(route(null)));
        } finally {
            // Stopped in finally, so the port is released even when the assertion fails.
            business.stop(0);
        }
    }

    @Test
    public void openClickForwardsPushPayloadFromDataOrExtras() throws Exception {
        // OpenClickActivity takes the payload from the intent's data URI as a string, or from the
        // JMessageExtra extra, and passes it on to WelcomeActivity under JMessageExtra.
        Intent fromData = next(Robolectric.buildActivity(OpenClickActivity.class,
                new Intent().setData(Uri.parse("app://push?id=7"))).setup().get());
        assertEquals(WelcomeActivity.class.getName(), screen(fromData));
        assertEquals("app://push?id=7", fromData.getStringExtra("JMessageExtra"));
        Intent fromExtras = next(Robolectric.buildActivity(OpenClickActivity.class,
                new Intent().putExtra("JMessageExtra", PUSH)).setup().get());
        assertEquals(PUSH, fromExtras.getStringExtra("JMessageExtra"));
    }
}
