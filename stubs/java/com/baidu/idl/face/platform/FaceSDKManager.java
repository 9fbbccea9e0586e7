// Stand-in for the Baidu face SDK (com.baidu.idl.face.platform.FaceSDKManager): holds the face
// configuration and checks the licence. The licence server always refuses: initialize answers
// initFailure, so no face capture can run.
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {

    /** Error code of initFailure: the licence server refused the licence. */
    public static final int ERROR_LICENSE_REFUSED = -1;

    private static FaceSDKManager sInstance;

    private FaceConfig mFaceConfig = new FaceConfig();

    private FaceSDKManager() {
    }

    public static synchronized FaceSDKManager getInstance() {
        if (sInstance == null) {
            sInstance = new FaceSDKManager();
        }
        return sInstance;
    }

    public FaceConfig getFaceConfig() {
        return mFaceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        mFaceConfig = faceConfig;
    }

    /**
     * Asks the licence server for licenceId (licence file licenseFileName). The answer is always a
     * refusal.
     */
    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        if (callback != null) {
            callback.initFailure(ERROR_LICENSE_REFUSED, "license refused: " + licenseId + " (" + licenseFileName + ")");
        }
    }
}
