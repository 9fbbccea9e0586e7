package cn.com.garrolix.xrm.rtc.ui;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeetingHeadBarViewTest {

    @Test
    public void buttonsReachCallbackAndClockCountsSeconds() throws Exception {
        MeetingHeadBarView bar = new MeetingHeadBarView(AppTestSupport.app());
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
        assertEquals("62:15", bar.timeConversion(3735));
    }
}
