package cn.com.garrolix.xrm.rtc.model;

import android.content.Context;
import android.text.TextUtils;

/**
 * The app's facade over the TRTC meeting service. The service itself is a server that is not part
 * of this app, so login only checks the credentials the meeting rooms are later opened with.
 */
public class TRTCMeeting {

    /** Error code answered when the app id, user id or signature is missing. */
    private static final int ERROR_INVALID_PARAM = -1;

    private static TRTCMeeting sInstance;

    private TRTCMeeting() {
    }

    /**
     * One instance for the whole app. The context is not kept: nothing here needs it.
     */
    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCMeeting();
        }
        return sInstance;
    }

    /**
     * Answers code 0 when app id, user id and signature are all present, otherwise an error code.
     * The callback runs on the calling thread.
     */
    public synchronized void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        int code;
        String msg;
        if (sdkAppId == 0 || TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            code = ERROR_INVALID_PARAM;
            msg = "login fail, sdkAppId, userId and userSig must not be empty";
        } else {
            code = 0;
            msg = "login success";
        }
        callback.onCallback(code, msg);
    }
}
