/*
 * Tests VersionManager.updateHtml5IfNecessary against a StandInServer, with the activity's files
 * directory as the install target. The first run installs the HTML5 bundle under www and each
 * sub-app under subapp, and records the sub-apps in sub_app_version.json. A later run fetches only
 * what changed. Other tests cover a server error becoming the exception message, a sub-app that
 * cannot be written being skipped, and a reply without data changing nothing. installed() turns
 * the recorded file into a sorted string that the assertions compare.
 */
package cn.com.garrolix.xrm.version;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.model.ZipEntity;
import cn.com.garrolix.xrm.setting.AboutusActivity;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    private StandInServer mServer;
    private Activity mActivity;
    private File mFiles;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        AppTestSupport.pointAt(mServer);
        // The activity provides a context whose files directory is where the manager writes and
        // where the tests look.
        mActivity = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        mFiles = mActivity.getFilesDir();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The sub-apps sub_app_version.json records, as "AppKey Version". */
    private String installed() {
        // readJson takes the file name without its extension plus the directory. Each entry is
        // parsed into a ZipEntity.
        List<ZipEntity> apps = new Gson().fromJson(VersionUtils.readJson("sub_app_version", mFiles.getPath()),
                new TypeToken<List<ZipEntity>>() {
                }.getType());
        // The TreeSet sorts the entries, so the result does not depend on order in the file. For
        // example, hr 1.0 and crm 1.0 always give "[crm 1.0, hr 1.0]".
        TreeSet<String> keys = new TreeSet<>();
        for (ZipEntity app : apps) {
            keys.add(app.AppKey + " " + app.Version);
        }
        return keys.toString();
    }

    @Test
    public void h5AndSubAppsInstalledThenOnlyChangesFetched() throws Exception {
        mServer.addSubApp("crm", "客户", "1.0");
        mServer.addSubApp("hr", "人事", "1.0");
        // A key containing "../" would point outside subapp if it were joined into a path. Later
        // checks show nothing appears at files/escape and the key is never recorded.
        mServer.addSubApp("../escape", "越界", "1.0");
        VersionManager manager = VersionManager.getInstance(mActivity);
        // The manager keeps the application context rather than the activity passed in.
        assertSame(mActivity.getApplicationContext(), manager.mContext);
        manager.updateHtml5IfNecessary();
        // The update finishes in the background. The version file appearing is the signal it is
        // done.
        AppTestSupport.await(() -> new File(mFiles, "sub_app_version.json").exists());
        assertTrue(mServer.requests().get(0).endsWith("clientType=3&versionCode=0.0.0.0"));
        assertTrue(new File(mFiles, "www/index.html").isFile());
        assertEquals(StandInServer.HTML5_VERSION, AppUtils.getHtmlVersionCode(mActivity));
        assertTrue(new File(mFiles, "subapp/crm/index.html").isFile());
        assertTrue(new File(mFiles, "subapp/hr/index.html").isFile());
        assertFalse(new File(mFiles, "escape").exists());
        assertEquals("[crm 1.0, hr 1.0]", installed());

        mServer.setHtml5Version("1.0.0.2");
        mServer.addSubApp("hr", "人事", "1.1");
        // Counts the requests so far, so only the second update's requests are inspected below.
        int seen = mServer.requests().size();
        manager.updateHtml5IfNecessary();
        AppTestSupport.await(() -> installed().contains("hr 1.1"));
        String requests = mServer.requests().subList(seen, mServer.requests().size()).toString();
        // The second run reports the installed HTML5 version and downloads hr 1.1. It does not
        // download crm, which has not changed.
        assertTrue(requests.contains("versionCode=" + StandInServer.HTML5_VERSION));
        assertTrue(requests.contains("subapp-hr-1.1"));
        assertFalse(requests.contains("subapp-crm"));
        assertEquals("[crm 1.0, hr 1.1]", installed());
        assertEquals("1.0.0.2", AppUtils.getHtmlVersionCode(mActivity));
    }

    @Test
    public void serverErrorCodeBecomesTheMessage() throws Exception {
        // An existing www with an empty stored version makes the server answer with an error. That
        // error text comes back as the message of a RuntimeException thrown by the call itself.
        assertTrue(new File(mFiles, "www").mkdirs());
        AppUtils.setHtmlVersionCode(mActivity, "");
        try {
            VersionManager.getInstance(mActivity).updateHtml5IfNecessary();
            fail();
        } catch (RuntimeException e) {
            assertEquals("versionCode 不能为空", e.getMessage());
        }
    }

    @Test
    public void subAppThatCannotBeWrittenIsSkipped() throws Exception {
        mServer.addSubApp("crm", "客户", "1.0");
        mServer.addSubApp("hr", "人事", "1.0");
        // A plain file at subapp/crm blocks the crm install. hr is still installed, and only hr is
        // recorded.
        assertTrue(new File(mFiles, "subapp").mkdirs());
        assertTrue(new File(mFiles, "subapp/crm").createNewFile());
        VersionManager.getInstance(mActivity).updateHtml5IfNecessary();
        AppTestSupport.await(() -> new File(mFiles, "sub_app_version.json").exists());
        assertTrue(new File(mFiles, "subapp/hr/index.html").isFile());
        assertEquals("[hr 1.0]", installed());
    }

    @Test
    public void replyWithoutDataUpdatesNothing() throws Exception {
        // Port 0 lets the system pick a free port. Each reply has ErrorCode 0 and no Data.
        HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noData.createContext("/", exchange -> {
            byte[] body = "{\"ErrorCode\":0,\"Message\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noData.start();
        try {
            AppUtils.setServerUrl(mActivity, "http://127.0.0.1:" + noData.getAddress().getPort() + "/");
            VersionManager.getInstance(mActivity).updateHtml5IfNecessary();
            // With no Data in the reply, no www directory is created.
            assertFalse(new File(mFiles, "www").exists());
        } finally {
            // Stops the server even if an assertion fails, so the port is released.
            noData.stop(0);
        }
    }
}
