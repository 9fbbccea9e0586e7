/*
 * Shared fixture for the X5WebViewActivity tests. JUnit runs signIn before any subclass @Before,
 * so subclasses can override the user settings it copies into CurrentUser and the static
 * XrmApplication fields. Tests open the activity with open or openMain, call the page's JavaScript
 * bridge through bridge(), and read the activity's last script with page() or awaitPage(). close
 * destroys an activity that is still alive and then stops the server. jpg writes solid-colour test
 * images, and temp gives the activity's temp directory.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static cn.com.garrolix.xrm.AppTestSupport.consent;
import static cn.com.garrolix.xrm.AppTestSupport.login;
import static cn.com.garrolix.xrm.AppTestSupport.pointAt;
import static org.robolectric.Shadows.shadowOf;

/** The X5WebViewActivity tests' start: the stand-in, zhangsan logged in with the user info the login screens keep, the open H5 container. */
public abstract class X5TestBase {
    /**
     * Started fresh in each signIn and stopped in close.
     */
    protected StandInServer server;
    /**
     * Null until a test calls open, so close skips the activity teardown in that case.
     */
    protected ActivityController<X5WebViewActivity> controller;
    /**
     * Assigned together with controller in open.
     */
    protected X5WebViewActivity activity;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start();
        consent();
        pointAt(server);
        login(StandInServer.USER, StandInServer.PASSWORD);
        // Fetched after login, so the request runs in that user's session; its values are copied
        // below.
        RemoteUserModel model = UserManager.getInstance(app()).fetchUserInfo();
        CurrentUser user = CurrentUser.getInstance();
        user.setTenantCode(model.getTenantCode());
        user.setWaterMarkEntity(model.getWaterMark());
        user.setFaceRecognition(model.getFaceRecognition());
        // These XrmApplication fields are static and outlive one test, so each test sets them here
        // from the fetched user info.
        XrmApplication.gPrivacy = model.getPrivacy();
        XrmApplication.gEnableUploadImg2Cloud = model.isEnableUploadImg2Cloud();
        XrmApplication.gEnableDelCameraSrc = model.isEnableDelCameraSrc();
        XrmApplication.gVideoTime = model.getVideoTime();
    }

    @After
    public void close() {
        // Skips tests that already destroyed the activity themselves, so its lifecycle is not
        // driven to destroy twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected X5WebViewActivity open(Intent intent) {
        controller = Robolectric.buildActivity(X5WebViewActivity.class, intent).setup();
        // The assignment's value is returned, so callers can use the activity directly.
        return activity = controller.get();
    }

    protected X5WebViewActivity openMain() {
        return open(new Intent(app(), X5WebViewActivity.class).putExtra("extra.url", "main"));
    }

    /** The bridge as the page sees it. */
    protected X5WebViewActivity.XrmImageData bridge() {
        // The object registered on the WebView under "XrmImageData"; calling its methods stands
        // for the page calling them.
        return (X5WebViewActivity.XrmImageData) shadowOf(activity.mWebView).getJavascriptInterface("XrmImageData");
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The last script the activity ran in the page ("null" if none). */
    protected String page() {
        // String.valueOf turns a missing script into the text "null", so callers can use
        // startsWith without a null check.
        return String.valueOf(shadowOf(activity.mWebView).getLastEvaluatedJavascript());
    }

    /** Waits until the page gets a call of function and returns the whole call. */
    protected String awaitPage(String function) throws Exception {
        // Matching on the name plus "(" keeps a shorter name, such as "onAppImage", from matching
        // a call of "onAppImageSelected(".
        await(() -> page().startsWith(function + "("));
        return page();
    }

    /** A w x h jpg of one colour at dir/name. */
    protected static File jpg(File dir, String name, int w, int h) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fill is red 30, green 60, blue 200, so any pixel with red and green above 200 in a
        // derived image comes from something drawn on top.
        bitmap.eraseColor(Color.rgb(30, 60, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the asserted dimensions do not depend on the quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected File temp() {
        // Environment here is resolved in this package, as android.os.Environment is not imported.
        return Environment.getTempDirectory(activity);
    }
}
