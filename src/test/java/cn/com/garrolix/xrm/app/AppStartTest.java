/*
 * Robolectric tests of WelcomeActivity's first launch, before any privacy consent is stored.
 * Building the activity through setup shows a PrivacyDialog, and the button clicked decides what
 * follows. Declining leaves the stored privacy flag false and finishes the activity. Agreeing
 * stores the flag and clears XrmApplication.mIsInitSuccess. It also opens the ActiveAndroid
 * database inside the app's database directory and creates the meeting notification channel
 * without posting anything. Finally it hands over to LoginPWActivity.
 */
package cn.com.garrolix.xrm.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.dialog.PrivacyDialog;
import cn.com.garrolix.xrm.login.LoginPWActivity;

import static cn.com.garrolix.xrm.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsPrivacyDialogAndDeclineExits() {
        // setup() runs create, start and resume, so a dialog shown during those callbacks is
        // already the latest one ShadowDialog recorded.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_privacy_negative).performClick();
        assertFalse(AppUtils.getShowPrivacy(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void agreeInitialisesSdksKeepsConsentAndRoutesToLogin() throws Exception {
        // Set to true first, so the false read after the click can only come from the agree path
        // resetting it.
        XrmApplication.mIsInitSuccess = true;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The clock is read before the click, so the lower bound checked at the end covers
        // everything the agree path does up to routing.
        long start = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_positive).performClick();
        assertTrue(AppUtils.getShowPrivacy(welcome));
        assertFalse(XrmApplication.mIsInitSuccess);
        // getDatabasePath("x").getParent() is the app's database directory, so this holds only if
        // ActiveAndroid opened its database inside it.
        assertTrue(ActiveAndroid.getDatabase().getPath().startsWith(welcome.getDatabasePath("x").getParent()));
        NotificationManager nm = (NotificationManager) welcome.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(Utils_Meeting.CHANNEL_MEETING));
        // The channel exists, but this shows that creating it did not post a notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(LoginPWActivity.class.getName(), next(welcome).getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 1500); // no last user: the welcome pause
    }
}
