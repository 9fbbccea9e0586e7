/*
 * Hosts MeetingHeadBarView as the content of a plain Activity and checks that its plus, camera and
 * user-list buttons reach the matching HeadBarCallback methods in click order. The clock started
 * by startTime is watched reaching 00:01 and then 00:02; after the view is removed from its parent
 * the shown time must not change over two 1.5 s waits. timeConversion(3735) gives "62:15": 62
 * minutes and 15 seconds, with minutes not folded into hours.
 */
package cn.com.garrolix.xrm.rtc.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingHeadBarViewTest {

    @Test
    public void buttonsReachCallbackAndClockCountsSeconds() throws Exception {
        Activity meeting = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingHeadBarView bar = new MeetingHeadBarView(meeting);
        // Attaching the view to a window is what makes the later removeView a real detach.
        meeting.setContentView(bar);
        List<String> clicks = new ArrayList<>();
        bar.setHeadBarCallback(new MeetingHeadBarView.HeadBarCallback() {
            public void onSwitchCameraClick() {
                clicks.add("camera");
            }

            public void onPlusClick() {
                clicks.add("plus");
            }

            public void onUserListClick() {
                clicks.add("users");
            }
        });
        bar.findViewById(R.id.button_header_plus).performClick();
        bar.findViewById(R.id.button_header_camera).performClick();
        bar.findViewById(R.id.button_header_userlist).performClick();
        assertEquals(Arrays.asList("plus", "camera", "users"), clicks);

        TextView time = bar.findViewById(R.id.tv_showtime);
        bar.startTime();
        AppTestSupport.await(() -> "00:01".equals(time.getText().toString()));
        AppTestSupport.await(() -> "00:02".equals(time.getText().toString()));
        // the meeting screen closes: the clock stops
        ((ViewGroup) bar.getParent()).removeView(bar);
        // Real time passes and the main looper is idled twice; equal text before and after shows
        // no tick ran once the view was detached.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = time.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, time.getText().toString());
        assertEquals("62:15", bar.timeConversion(3735));
    }
}
