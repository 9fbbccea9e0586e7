/*
 * Main screen with four tabs (dashboard, messages, application, settings) shown as pages of an
 * UnScrollableViewPager. initViews creates the tab buttons and the fragments. onClick keeps
 * mCurrentTabIndex, the selected button and the visible page in step, and refreshes the message or
 * application fragment when switching to it. onCreate starts JPush, sets a push alias for the
 * current user if one is not yet recorded, and registers a receiver that refreshes the message
 * fragment on each push-message broadcast. onDestroy unregisters that receiver.
 */
package cn.com.garrolix.xrm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.widget.UnScrollableViewPager;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.dashboard.DashboardFragment;
import cn.com.garrolix.xrm.menu.ApplicationFragment;
import cn.com.garrolix.xrm.message.MessageFragment;
import cn.com.garrolix.xrm.notification.NotificationReceiver;
import cn.com.garrolix.xrm.setting.SettingFragment;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.jpush.android.api.JPushInterface;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read in onNewIntent. A value of 1 switches to the conversation tab; any other value, or a
     * missing extra (read as -1), leaves the tab as it is.
     */
    public static final String EXTRA_SELECTED_TABINDEX = "extra.selected.tabindex";

    private UnScrollableViewPager viewPager;
    //当前fragment的index
    private int mCurrentTabIndex;
    //默认选中的index
    private static final int DEFAULT_TAB_SELECTED_INDEX = 0;
    /**
     * Array positions match the tab buttons: 0 dashboard, 1 message, 2 application, 3 setting.
     * onResume, onClick and the receiver cast by these positions, so reordering the tabs means
     * changing those casts too.
     */
    private Fragment[] mFragmentArray = new Fragment[4];
    private Button[] mTabs = new Button[4];

    private JPushNotificationReceiver mNotificationReceiver;
    /**
     * onPostResume runs after onResume, so the first onResume after creation sees false and skips
     * the refreshes; only later returns to the activity refresh.
     */
    private boolean mActivityCreated = false;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A failure while building the layout goes to processException instead of ending
            // onCreate, so the push setup below still runs.
            setContentView();
        } catch (Exception e) {
            processException(e);
        }

        JPushInterface.init(getApplicationContext());
        JPushInterface.resumePush(getApplicationContext());
        String userId = CurrentUser.getInstance().getId();
        // The alias is set only when SystemUserModel reports that this user id is not registered
        // yet.
        if (!SystemUserModel.isJPushRegistered(userId)) {
            registerNotificationUser(userId);
        }

        registerNotificationReceiver();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mActivityCreated = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getIntExtra(EXTRA_SELECTED_TABINDEX, -1) == 1) {
            onClick(findViewById(R.id.btn_conversation));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a return, the message fragment is always refreshed, but the application fragment is
        // refreshed only when its tab is the one showing.
        if (mActivityCreated) {
            ((MessageFragment) mFragmentArray[1]).refresh();
            if (mCurrentTabIndex == 2) {
                ((ApplicationFragment) mFragmentArray[2]).refresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNotificationReceiver();
    }

    @Override
    protected void initViews() {
        viewPager = findViewById(R.id.fragment_container);
        mTabs[0] = findViewById(R.id.btn_dashboard);
        mTabs[1] = findViewById(R.id.btn_conversation);
        mTabs[2] = findViewById(R.id.btn_application);
        mTabs[3] = findViewById(R.id.btn_setting);
        for (Button btn : mTabs) {
            btn.setOnClickListener(this);
        }
        mTabs[DEFAULT_TAB_SELECTED_INDEX].setSelected(true);

        mFragmentArray[0] = new DashboardFragment();
        mFragmentArray[1] = new MessageFragment();
        mFragmentArray[2] = new ApplicationFragment();
        mFragmentArray[3] = new SettingFragment();

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragmentArray[position];
            }

            @Override
            public int getCount() {
                return mFragmentArray.length;
            }
        });
        // With four pages, a limit of 3 keeps every other page loaded beside the current one, so
        // the refresh calls made by position reach loaded fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(DEFAULT_TAB_SELECTED_INDEX);
        mCurrentTabIndex = DEFAULT_TAB_SELECTED_INDEX;
    }

    @Override
    public void onBackPressed() {
        onBackDoublePressed();
    }

    private void registerNotificationUser(String userId) {
        // The alias is the user id without hyphens, in lower case; for example "AB-12-cd" becomes
        // "ab12cd".
        String uniqueAlias = userId.replaceAll("-", "").toLowerCase();
        JPushInterface.setAlias(getApplicationContext(), 10001, uniqueAlias);
    }

    private void registerNotificationReceiver() {
        mNotificationReceiver = new JPushNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only affects ordering when the broadcast is sent as an ordered broadcast.
        filter.setPriority(1000);
        filter.addAction(NotificationReceiver.MESSAGE_RECEIVED_ACTION);
        registerReceiver(mNotificationReceiver, filter);
    }

    private void unregisterNotificationReceiver() {
        unregisterReceiver(mNotificationReceiver);
    }


    @Override
    public void onClick(View view) {
        // The index starts from the current tab, so a view with an unknown id keeps it and the
        // method returns at the next check.
        int currentTabIndex = mCurrentTabIndex;
        if (view.getId() == R.id.btn_dashboard) {
            currentTabIndex = 0;
        } else if (view.getId() == R.id.btn_conversation) {
            currentTabIndex = 1;
        } else if (view.getId() == R.id.btn_application) {
            currentTabIndex = 2;
        } else if (view.getId() == R.id.btn_setting) {
            currentTabIndex = 3;
        }
        // Tapping the tab that is already selected does nothing, not even a refresh.
        if (mCurrentTabIndex == currentTabIndex) {
            return;
        }
        // The old button is cleared using mCurrentTabIndex before that field is updated at the end
        // of the method.
        mTabs[mCurrentTabIndex].setSelected(false);
        viewPager.setCurrentItem(currentTabIndex);
        mTabs[currentTabIndex].setSelected(true);

        // Only the message and application tabs reload their data when entered.
        switch (currentTabIndex) {
            case 1:
                ((MessageFragment) mFragmentArray[currentTabIndex]).refresh();
                break;

            case 2:
                ((ApplicationFragment) mFragmentArray[currentTabIndex]).refresh();
                break;

            case 0:
            case 3:
            default:
                break;
        }
        mCurrentTabIndex = currentTabIndex;
    }

    public class JPushNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; only the push-message action refreshes the message
            // fragment.
            if (NotificationReceiver.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                ((MessageFragment) mFragmentArray[1]).refresh();
            }
        }
    }
}
