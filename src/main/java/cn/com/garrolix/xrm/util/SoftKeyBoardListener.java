package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's visible window height to tell when the soft keyboard opens or closes. A
 * shrink or growth of more than 200 px between two layouts counts as the keyboard showing or
 * hiding; smaller changes (status bar, toolbars) only update the height kept.
 */
public class SoftKeyBoardListener {

    private static final String TAG = "SoftKeyBoardListener";
    private static final int KEYBOARD_MIN_HEIGHT = 200;

    private final View mRootView;
    private int mRootViewVisibleHeight;
    private boolean mKeyboardShown;

    public SoftKeyBoardListener(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (mRootViewVisibleHeight == 0) {
                    mRootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (mRootViewVisibleHeight == visibleHeight) {
                    return;
                }
                if (mRootViewVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT) {
                    mKeyboardShown = true;
                    Log.d(TAG, "keyboard shown, height = " + (mRootViewVisibleHeight - visibleHeight));
                } else if (visibleHeight - mRootViewVisibleHeight > KEYBOARD_MIN_HEIGHT && mKeyboardShown) {
                    mKeyboardShown = false;
                    Log.d(TAG, "keyboard hidden, height = " + (visibleHeight - mRootViewVisibleHeight));
                }
                mRootViewVisibleHeight = visibleHeight;
            }
        });
    }
}
