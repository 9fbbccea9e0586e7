package cn.com.garrolix.xrm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.app.MainActivity;
import cn.com.garrolix.xrm.app.WelcomeActivity;
import cn.com.garrolix.xrm.app.XrmApplication;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: consent as the welcome screen gives it, the server URLs, waiting for background work. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user agreed to the privacy terms: the SDKs are initialised as WelcomeActivity does it. */
    public static void consent() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        XrmApplication.getInstance().initSDK();
        AppUtils.setShowPrivacy(app(), true);
    }

    /** Stores the stand-in's business, SMS and custom server URLs as the enterprise-code lookup does. */
    public static void pointAt(StandInServer server) {
        AppUtils.setServerUrl(app(), server.baseUrl());
        AppUtils.setMsgServerUrl(app(), server.smsUrl());
        AppUtils.setCustomServerUrl(app(), server.customUrl());
    }

    /** Logs the user in at the stored server as LoginPWActivity leaves it: token, CurrentUser, remembered SystemUserModel. */
    public static String login(String name, String password) throws Exception {
        CurrentUser user = CurrentUser.getInstance();
        user.setToken(AuthenticationManager.getInstance(app()).authSync(name, password).getAccessToken());
        RemoteUserModel remote = UserManager.getInstance(app()).fetchUserInfo();
        SystemUserModel model = new SystemUserModel();
        model.setSystemUserId(remote.getUserId());
        model.setSystemUserCode(name);
        model.setPassword(password);
        model.setRememberPassword(true);
        model.setLoginTime(new Date());
        SystemUserModel.save(model);
        user.setId(remote.getUserId());
        user.setName(remote.getUsername());
        user.save();
        return remote.getUserId();
    }

    /**
     * The app runs (its own task) and the user taps a pushed notification: returns the MainActivity
     * intent that the "notification opened" broadcast starts.
     */
    public static Intent tapNotification() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), WelcomeActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        JPushInterface.deliverNotificationOpened(app(), new NotificationMessage());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf((Application) app()).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("the tap started no MainActivity");
            }
        } while (!MainActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the garbage collector until the referent is gone: nothing keeps it any more. */
    public static void assertCollected(Reference<?> reference) throws InterruptedException {
        for (int i = 0; i < 20 && reference.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        if (reference.get() != null) {
            throw new AssertionError("still referenced: " + reference.get());
        }
    }

    /** Types into an EditText as a user does: focus first (the field left loses focus), then the text. */
    public static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    /** Waits until the activity has started another one and returns (consumes) its intent. */
    public static Intent next(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
