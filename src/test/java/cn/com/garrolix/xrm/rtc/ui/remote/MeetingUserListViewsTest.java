/*
 * Tests the two meeting member panels built on the application context: RemoteUserListView rows
 * show name, department, a status label and colour and an audio icon, and SelectUserListView hides
 * the checkbox of busy colleagues and refuses picks on them. Each check first lays the panel out
 * at 480×800 so the RecyclerView has row views, and after a model is changed in place and
 * notifyDataSetChanged is called it lays out again before reading rows. Both panels report their
 * buttons through callbacks recorded in a list, and the last test checks that a destroyed Activity
 * used to build both panels can still be collected.
 */
package cn.com.garrolix.xrm.rtc.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.com.garrolix.xrm.AppTestSupport;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.rtc.model.SelectUserModel;
import cn.com.garrolix.xrm.rtc.model.UserMessageModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingUserListViewsTest {

    private final Context mApp = AppTestSupport.app();

    /** The list of the panel after a layout pass, so its rows exist. */
    private static RecyclerView laidOut(View panel, int listId) {
        // Measuring and laying out the whole panel, not just the list, gives the RecyclerView a
        // size so it binds rows; getChildAt then follows adapter order.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        return panel.findViewById(listId);
    }

    private static TextView text(RecyclerView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Every member gets the same department, so only the name, status, audio flag and avatar vary;
     * the checked flag is what picks the filled or empty audio icon.
     */
    private static UserMessageModel member(String name, int status, boolean audio, String avatar) {
        UserMessageModel member = new UserMessageModel();
        member.setUserName(name);
        member.setBusinessunitName("销售部");
        member.setUserStatus(status);
        member.setChecked(audio);
        member.setAvatarUrl(avatar);
        return member;
    }

    private static SelectUserModel colleague(String name, int status) {
        SelectUserModel colleague = new SelectUserModel();
        colleague.setUserName(name);
        colleague.setUserStatus(status);
        return colleague;
    }

    @Test
    public void remoteListShowsMembersWithStatusAndAudio() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        File avatar = new File(mApp.getCacheDir(), "avatar.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", avatar);
        List<UserMessageModel> members = Arrays.asList(member("张三", 1, true, "file://" + avatar), member("李四", 2, false, null));
        RemoteUserListView panel = new RemoteUserListView(mApp);
        List<String> actions = new ArrayList<>();
        panel.setRemoteUserListCallback(() -> actions.add("back"));
        panel.setRemoteUser(members);

        RecyclerView list = laidOut(panel, R.id.rv_user_list);
        assertEquals(2, list.getChildCount());
        assertEquals("张三", text(list, 0, R.id.tv_username).getText().toString());
        assertEquals("销售部", text(list, 0, R.id.tv_department).getText().toString());
        // Status 1 shows "发起人" in the selected colour, status 2 shows "未加入" in the default colour,
        // and status 3, set below, shows "已加入" in the selected colour.
        assertEquals("发起人", text(list, 0, R.id.tv_user_status).getText().toString());
        assertEquals(mApp.getColor(R.color.status_selected), text(list, 0, R.id.tv_user_status).getCurrentTextColor());
        assertEquals("未加入", text(list, 1, R.id.tv_user_status).getText().toString());
        assertEquals(mApp.getColor(R.color.status_default), text(list, 1, R.id.tv_user_status).getCurrentTextColor());
        ImageView audioOn = list.getChildAt(0).findViewById(R.id.img_audio);
        ImageView audioOff = list.getChildAt(1).findViewById(R.id.img_audio);
        assertEquals(R.drawable.icon_audio_fill, shadowOf(audioOn.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_audio_unfill, shadowOf(audioOff.getDrawable()).getCreatedFromResId());
        ImageView head = list.getChildAt(0).findViewById(R.id.img_head);
        // Each try advances the clock by 250 ms until the head image holds a bitmap.
        AppTestSupport.await(() -> {
            // Picasso delivers its results in batches, after a delay on the (paused) clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return head.getDrawable() instanceof BitmapDrawable;
        });

        // The panel shows the same list objects it was given, so changing a member in place and
        // calling notifyDataSetChanged is enough to refresh that row.
        members.get(1).setUserStatus(3);
        panel.notifyDataSetChanged();
        list = laidOut(panel, R.id.rv_user_list);
        assertEquals("已加入", text(list, 1, R.id.tv_user_status).getText().toString());
        assertEquals(mApp.getColor(R.color.status_selected), text(list, 1, R.id.tv_user_status).getCurrentTextColor());

        panel.findViewById(R.id.button_back).performClick();
        assertEquals(Arrays.asList("back"), actions);
    }

    @Test
    public void busyColleaguesCannotBePicked() {
        SelectUserListView panel = new SelectUserListView(mApp);
        List<String> actions = new ArrayList<>();
        panel.setUserListCallback(new SelectUserListView.SelectUserListCallback() {
            public void onFinishClick() {
                actions.add("back");
            }

            public void onConfirmClick() {
                actions.add("confirm");
            }

            public void onCheckboxClick(int position) {
                actions.add("pick " + position);
            }
        });
        // Status 1 counts as busy, with the label shown and the checkbox hidden; status 2 hides
        // the label and shows the checkbox; status 3, set later, is busy too.
        List<SelectUserModel> colleagues = Arrays.asList(colleague("王五", 1), colleague("赵六", 2));
        panel.setUserList(colleagues);

        RecyclerView list = laidOut(panel, R.id.select_user_list_recycler_view);
        CheckBox busy = list.getChildAt(0).findViewById(R.id.item_select_user_list_checkbox);
        CheckBox free = list.getChildAt(1).findViewById(R.id.item_select_user_list_checkbox);
        assertEquals("占线中", text(list, 0, R.id.item_select_user_list_status).getText().toString());
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(View.GONE, text(list, 1, R.id.item_select_user_list_status).getVisibility());
        assertEquals(View.VISIBLE, free.getVisibility());
        // Clicking the hidden box directly leaves it unchecked, shows the already-invited prompt
        // and reports no pick, so the final action list holds no "pick 0".
        busy.performClick();
        assertFalse(busy.isChecked());
        assertEquals(mApp.getString(R.string.string_meeting_select_member_prompt_invited), ShadowToast.getTextOfLatestToast());
        // The free colleague at row 1 is reported through onCheckboxClick as "pick 1".
        free.performClick();

        colleagues.get(1).setUserStatus(3);
        panel.notifyDataSetChanged();
        list = laidOut(panel, R.id.select_user_list_recycler_view);
        assertEquals("占线中", text(list, 1, R.id.item_select_user_list_status).getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_select_user_list_checkbox).getVisibility());

        panel.findViewById(R.id.select_user_list_confirm).performClick();
        panel.findViewById(R.id.select_user_list_button_back).performClick();
        // The recorded order follows the clicks: the pick, then confirm, then back.
        assertEquals(Arrays.asList("pick 1", "confirm", "back"), actions);
    }

    @Test
    public void closedMeetingScreenIsNotKeptByTheLists() throws Exception {
        // Both panels are built on the activity itself; after the full pause, stop and destroy
        // sequence, the activity must be collectable.
        ActivityController<Activity> meeting = Robolectric.buildActivity(Activity.class).setup();
        new RemoteUserListView(meeting.get());
        new SelectUserListView(meeting.get());
        WeakReference<Activity> closed = new WeakReference<>(meeting.get());
        meeting.pause().stop().destroy();
        // Dropping the controller removes the test's own strong reference, leaving only the
        // WeakReference checked by assertCollected.
        meeting = null;
        AppTestSupport.assertCollected(closed);
    }
}
