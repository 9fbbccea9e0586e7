package cn.com.garrolix.corelib.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

/**
 * Base of the app's screens: the layout comes from getLayoutResId() and is wired up in
 * initViews(); errors are shown to the user through processException().
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final long BACK_EXIT_INTERVAL = 2000;

    protected CorelibApplication mApplication;
    private RestClient mRestClient;
    private long mLastBackPressedTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CorelibApplication) getApplication();
    }

    /**
     * @return the layout of this screen
     */
    protected abstract int getLayoutResId();

    /**
     * Finds and sets up the views, right after the layout is set.
     */
    protected abstract void initViews();

    /**
     * Sets the layout of getLayoutResId(), then calls initViews().
     */
    protected void setContentView() {
        setContentView(getLayoutResId());
        initViews();
    }

    /**
     * Logs the error and shows its message to the user.
     */
    protected void processException(Throwable e) {
        if (e == null) {
            return;
        }
        Log.e(getClass().getSimpleName(), "processException", e);
        String message = e.getMessage();
        ToastUtils.longToast(this, StringUtils.isNullOrEmpty(message) ? e.toString() : message);
    }

    /**
     * The first back press only asks to press again; a second one within two seconds closes
     * every activity of the app.
     */
    protected void onBackDoublePressed() {
        long now = SystemClock.elapsedRealtime();
        if (mLastBackPressedTime >= 0 && now - mLastBackPressedTime < BACK_EXIT_INTERVAL) {
            mLastBackPressedTime = -1;
            mApplication.exit();
        } else {
            mLastBackPressedTime = now;
            ToastUtils.shortToast(this, "再按一次退出程序");
        }
    }

    /**
     * The HTTP client of this screen, carrying the current user's token.
     */
    public RestClient getRestClient() {
        if (mRestClient == null) {
            mRestClient = new RestClient(this);
        }
        String token = CurrentUser.getInstance().getToken();
        if (!StringUtils.isNullOrEmpty(token)) {
            mRestClient.setToken(token);
        }
        return mRestClient;
    }
}
