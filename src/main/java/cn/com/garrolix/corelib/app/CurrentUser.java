/*
 * Holds the logged-in user's id, name, tokens, tenant code, watermark and face settings as one
 * lazily created instance. The first getInstance reads every field back from a private
 * SharedPreferences file, where the watermark and face entities are kept as JSON text through
 * JsonUtils. The setters change only memory, and save writes all nine values in one synchronous
 * commit, so a value that is set but not saved is lost when the process ends. Both load and save
 * do nothing while the Application context is not yet set.
 */
package cn.com.garrolix.corelib.app;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.garrolix.corelib.model.FaceRecognitionEntity;
import cn.com.garrolix.corelib.model.WaterMarkEntity;
import cn.com.garrolix.corelib.utils.JsonUtils;

/**
 * The logged-in user and its tokens. The setters only change memory; save() persists everything
 * so that the next process start (first getInstance) gets the same user back.
 */
public class CurrentUser {
    private static final String PREFS_NAME = "corelib_current_user";
    /**
     * Created and loaded once, under the class lock in getInstance.
     */
    private static CurrentUser sInstance;

    private String mId;
    private String mName;
    private String mToken;
    private String mRefreshToken;
    private String mNotificationSignalRUrl;
    private String mTenantCode;
    private String mUserSig;
    private WaterMarkEntity mWaterMarkEntity;
    private FaceRecognitionEntity mFaceRecognition;

    private CurrentUser() {
    }

    public static synchronized CurrentUser getInstance() {
        // If getInstance runs before the Application context exists, load finds no preferences and
        // this instance stays empty for the rest of the process, since it is never loaded again.
        if (sInstance == null) {
            sInstance = new CurrentUser();
            sInstance.load();
        }
        return sInstance;
    }

    /**
     * Returns null before CorelibApplication.onCreate has stored its context, which load and save
     * treat as nothing to read or write.
     */
    private static SharedPreferences getPreferences() {
        Context context = CorelibApplication.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return;
        }
        mId = sp.getString("id", null);
        mName = sp.getString("name", null);
        mToken = sp.getString("token", null);
        mRefreshToken = sp.getString("refresh_token", null);
        mNotificationSignalRUrl = sp.getString("notification_signalr_url", null);
        mTenantCode = sp.getString("tenant_code", null);
        mUserSig = sp.getString("user_sig", null);
        String waterMark = sp.getString("water_mark", null);
        // A missing key gives null rather than an empty entity, so callers of getWaterMarkEntity
        // and getFaceRecognition must check for null.
        mWaterMarkEntity = waterMark == null ? null : JsonUtils.parseObject(waterMark, WaterMarkEntity.class);
        String faceRecognition = sp.getString("face_recognition", null);
        mFaceRecognition = faceRecognition == null ? null : JsonUtils.parseObject(faceRecognition, FaceRecognitionEntity.class);
    }

    public synchronized void save() {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return;
        }
        // A null field goes through putString(key, null), which removes that key, so the next load
        // reads it back as null.
        sp.edit()
                .putString("id", mId)
                .putString("name", mName)
                .putString("token", mToken)
                .putString("refresh_token", mRefreshToken)
                .putString("notification_signalr_url", mNotificationSignalRUrl)
                .putString("tenant_code", mTenantCode)
                .putString("user_sig", mUserSig)
                .putString("water_mark", mWaterMarkEntity == null ? null : JsonUtils.toJSONString(mWaterMarkEntity))
                .putString("face_recognition", mFaceRecognition == null ? null : JsonUtils.toJSONString(mFaceRecognition))
                .commit();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setNotificationSignalRUrl(String notificationSignalRUrl) {
        mNotificationSignalRUrl = notificationSignalRUrl;
    }

    public String getTenantCode() {
        return mTenantCode;
    }

    public void setTenantCode(String tenantCode) {
        mTenantCode = tenantCode;
    }

    public void setUserSig(String userSig) {
        mUserSig = userSig;
    }

    public WaterMarkEntity getWaterMarkEntity() {
        return mWaterMarkEntity;
    }

    public void setWaterMarkEntity(WaterMarkEntity waterMarkEntity) {
        mWaterMarkEntity = waterMarkEntity;
    }

    public FaceRecognitionEntity getFaceRecognition() {
        return mFaceRecognition;
    }

    public void setFaceRecognition(FaceRecognitionEntity faceRecognition) {
        mFaceRecognition = faceRecognition;
    }
}
