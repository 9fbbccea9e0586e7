/*
 * Robolectric tests of X5WebViewActivity as the container of the H5 app, run on the signed-in
 * state X5TestBase prepares. They check the URL loaded from extra.url, app_offline or the intent's
 * data. Push payloads and EventBus messages become onAppPushMessage calls, and network changes
 * become getChangeNetWorkStatus calls only while the activity lives. Further tests cover the
 * offered update being downloaded and installed, the function-privacy dialog in front of image
 * picking, file previews with their failures, and printer connection and logout. Results are read
 * from the last script the activity evaluated in the page.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.luck.picture.lib.PictureSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import cn.com.garrolix.corelib.utils.Utils_Download;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.dialog.DownloadDialog;
import cn.com.garrolix.xrm.dialog.FuncPrivacyDialog;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.print.BluetoothActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.MessageEvent;
import cn.com.garrolix.xrm.version.AppDownloadTask;
import cn.com.garrolix.xrm.version.VersionManager;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static cn.com.garrolix.xrm.AppTestSupport.app;
import static cn.com.garrolix.xrm.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class X5WebViewActivityTest extends X5TestBase {

    @Test
    public void mainPageShowsTheH5AppAndPushMessages() throws Exception {
        open(new Intent(app(), X5WebViewActivity.class).putExtra("extra.url", "main").putExtra("app_offline", 1)
                .putExtra("JMessageExtra", "{\"id\":\"m1\"}"));
        assertEquals("file://" + VersionManager.getInstance(activity).getHtml5Dir() + "/index.html?app_offline=1", shadowOf(activity.mWebView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand
        // before the push payload is checked.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, "");
        assertEquals("onAppPushMessage({\"id\":\"m1\"})", page());
        // The event's link and message id arrive in the page as a JSON object with keys link and
        // messageId.
        EventBus.getDefault().post(new MessageEvent("https://x.example/m/2", "m2"));
        assertEquals("onAppPushMessage({\"link\":\"https://x.example/m/2\",\"messageId\":\"m2\"})", page());

        // The first activity is destroyed before a second one opens with only a data URI, which is
        // then loaded as given.
        controller.pause().stop().destroy();
        open(new Intent(app(), X5WebViewActivity.class).setData(Uri.parse("https://x.example/m/3")));
        assertEquals("https://x.example/m/3", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void networkChangesReachThePageWhileTheActivityLives() throws Exception {
        openMain();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        // with a SIM, mobile data is reported with each signal change, until the network changes again
        String[] states = {"2:wifi", "1:mobile", "0:", "2:wifi, no mobile radio", "1:mobile, SIM", "1:mobile, SIM", "2:wifi, SIM", "1:mobile, SIM"};
        // In each state the first character is the expected status. A SIM is present when the
        // state ends in "SIM"; Wi-Fi is connected when it contains "wifi"; mobile is connected
        // when it contains "mobile", and its info is null when the state ends in "radio". For
        // example, "0:" means no SIM and both networks down, so status 0.
        for (String state : states) {
            phone.setSimState(state.endsWith("SIM") ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
            network.setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, state.contains("wifi")));
            // A null NetworkInfo for TYPE_MOBILE models a device without a mobile radio.
            network.setNetworkInfo(TYPE_MOBILE, state.endsWith("radio") ? null : info(TYPE_MOBILE, state.contains("mobile")));
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // idle runs the receiver's queued work, and runToEndOfTasks also runs anything it
            // scheduled later, before the page is read.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            // The signal change fires after the broadcast, so the last page call may come from
            // either; the expected status must hold in both cases.
            phone.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
            assertTrue(state + " " + page(), page().startsWith("getChangeNetWorkStatus({\"status\":\"" + state.charAt(0) + "\""));
        }
        controller.pause().stop().destroy();
        // After destroy, no phone-state events are listened for and no NetworkChangedReceiver is
        // still registered for connectivity broadcasts.
        assertEquals(PhoneStateListener.LISTEN_NONE, phone.getEventFlags());
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            assertFalse(receiver instanceof NetworkChangedReceiver);
        }
    }

    private static NetworkInfo info(int type, boolean on) {
        // Arguments: detailed state, network type, subtype 0, available, and connected only when
        // on.
        return ShadowNetworkInfo.newInstance(on ? CONNECTED : DISCONNECTED, type, 0, true, on);
    }

    @Test
    public void offeredAppUpdateIsDownloadedAndInstalled() throws Exception {
        // The server offers an app version, so opening the main page leads to the update dialog
        // awaited below.
        server.setAppVersion("1.0.4.2023010101", false, "新版本");
        // Storage write permission is granted in advance, so the download needs no permission
        // screen.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMain();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.showedToast("下载完成"));
        // The install screen is asked for with the APK MIME type, and the file it installs must
        // have content.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(AppDownloadTask.APK_PATH, AppDownloadTask.APK_NAME).length() > 0);
    }

    @Test
    public void functionPrivacyIsAskedUntilAgreed() throws Exception {
        // Storage is granted, so the function-privacy dialog is the only thing between the bridge
        // call and the picker.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMain();
        bridge().chooseImages(2);
        Dialog declined = ShadowDialog.getLatestDialog();
        assertTrue(declined instanceof FuncPrivacyDialog);
        // Declining cancels on the page and starts nothing; the next call shows a new dialog, so
        // declining was not remembered.
        declined.findViewById(R.id.dialog_privacy_negative).performClick();
        assertEquals("onAppImageCanceled()", page());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge().chooseImages(2);
        Dialog agreed = ShadowDialog.getLatestDialog();
        assertNotSame(declined, agreed);
        agreed.findViewById(R.id.dialog_privacy_positive).performClick();
        assertEquals(PictureSelectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The privacy record reaches the server asynchronously, hence the wait; its type 20 is the
        // value this test expects for image picking.
        await(() -> server.privacyLogs().size() == 1);
        assertTrue(server.privacyLogs().get(0).contains("\"type\":20"));

        // After agreeing, a further pick shows no new dialog (the latest is still the agreed one)
        // and goes straight to the picker.
        bridge().chooseImage();
        assertSame(agreed, ShadowDialog.getLatestDialog());
        assertEquals(PictureSelectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewFileDownloadsAndOpensIt() throws Exception {
        openMain();
        // The name "../h5.zip" still ends up directly in DOWNLOAD_ROOT_PATH as h5.zip, so the ".."
        // part does not move the file out of the download root.
        bridge().previewFile(server.baseUrl() + "api/attachment/download/version/" + server.html5FileId(), "../h5.zip");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        // The DownloadDialog closes when the download ends; a finished download is then opened
        // with an ACTION_VIEW intent on the file.
        await(() -> !dialog.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        assertEquals(new File(Utils_Download.Constant.DOWNLOAD_ROOT_PATH, "h5.zip"), file);
        assertTrue(file.length() > 0);

        // "nowhere" has no scheme, and the toast shows java.net.URL's "no protocol" message for
        // it; no viewer is started.
        bridge().previewFile("nowhere", "x.pdf");
        Dialog failed = ShadowDialog.getLatestDialog();
        await(() -> !failed.isShowing());
        assertEquals("no protocol: nowhere", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a server that stops sending after 10 of 100 bytes: the download ends with an error
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The thread sends headers announcing 100 bytes but only 10 of them, then reads until
            // the client closes, with its own 20-second read timeout as an upper bound; the
            // client's read times out first and its message becomes the toast.
            new Thread(() -> {
                try (Socket socket = stalling.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                    socket.setSoTimeout(20000);
                    while (socket.getInputStream().read() != -1) {
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // Port 0 gave the server socket a free port, which the URL reads back.
            bridge().previewFile("http://127.0.0.1:" + stalling.getLocalPort() + "/y.pdf", "y.pdf");
            Dialog stalled = ShadowDialog.getLatestDialog();
            await(() -> !stalled.isShowing());
            assertEquals("Read timed out", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void printerConnectionAndLogoutReachTheirScreens() throws Exception {
        openMain();
        // Runs twice, with OK and then CANCELED, and the page gets onAppPrinterConnected(true) and
        // then (false).
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            bridge().connectPrinter();
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothActivity.class.getName(), intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(intent, result, null);
            assertEquals("onAppPrinterConnected(" + (result == Activity.RESULT_OK) + ")", page());
        }
        // Logout marks the last user as logged off (logOff 1), opens LoginPWActivity and finishes
        // the container.
        bridge().logout();
        assertEquals(1, SystemUserModel.getLastLoginSystemUser().getLogOff());
        assertEquals(LoginPWActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
