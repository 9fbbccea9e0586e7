/*
 * Maps the current-user reply onto fields through both Gson and fastjson key names and exposes
 * them only through getters, so values arrive only by deserialization, for example in
 * UserManager.fetchUserInfo. A key missing from the reply leaves the Java default: null for
 * strings and objects, 0 for ints and false for booleans. An absent UserRole or CanLoginApp
 * therefore already reads as a user who may not enter the app.
 */
package cn.com.garrolix.xrm.user;

import cn.com.garrolix.corelib.model.FaceRecognitionEntity;
import cn.com.garrolix.corelib.model.WaterMarkEntity;
import cn.com.garrolix.xrm.model.Privacy;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user's profile and app settings, as api/user/GetCurrentUserInfo answers them.
 * userRole 0 and canLoginApp false both keep the user out of the app.
 */
public class RemoteUserModel {

    /**
     * Becomes the SystemUserId under which the user is stored locally and the user id of
     * CurrentUser after login.
     */
    @SerializedName("UserId")
    @JSONField(name = "UserId")
    private String userId;

    /**
     * Becomes the display name set on CurrentUser after login.
     */
    @SerializedName("UserName")
    @JSONField(name = "UserName")
    private String username;

    @SerializedName("AvatarUrl")
    @JSONField(name = "AvatarUrl")
    private String avatarUrl;

    @SerializedName("TenantCode")
    @JSONField(name = "TenantCode")
    private String tenantCode;

    @SerializedName("NotificationSignalRUrl")
    @JSONField(name = "NotificationSignalRUrl")
    private String notificationSignalRUrl;

    /**
     * 0 when the key is missing, which is the value that keeps the user out.
     */
    @SerializedName("UserRole")
    @JSONField(name = "UserRole")
    private int userRole;

    /**
     * false when the key is missing, which also keeps the user out.
     */
    @SerializedName("CanLoginApp")
    @JSONField(name = "CanLoginApp")
    private boolean canLoginApp;

    /**
     * 0 when absent; TRTCMeeting.login rejects an app id of 0 with its invalid-parameter code.
     */
    @SerializedName("TrtcSdkAppId")
    @JSONField(name = "TrtcSdkAppId")
    private int trtcSdkAppId;

    @SerializedName("EnableUploadImg2Cloud")
    @JSONField(name = "EnableUploadImg2Cloud")
    private boolean enableUploadImg2Cloud;

    @SerializedName("EnableDelCameraSrc")
    @JSONField(name = "EnableDelCameraSrc")
    private boolean enableDelCameraSrc;

    @SerializedName("VideoResolution")
    @JSONField(name = "VideoResolution")
    private int videoResolution;

    @SerializedName("VideoTime")
    @JSONField(name = "VideoTime")
    private int videoTime;

    @SerializedName("GoogleKey")
    @JSONField(name = "GoogleKey")
    private String googleKey;

    /**
     * Nested objects stay null when the reply omits them, so callers must null-check them before
     * use.
     */
    @SerializedName("Privacy")
    @JSONField(name = "Privacy")
    private Privacy privacy;

    @SerializedName("WaterMark")
    @JSONField(name = "WaterMark")
    private WaterMarkEntity waterMark;

    @SerializedName("FaceRecognition")
    @JSONField(name = "FaceRecognition")
    private FaceRecognitionEntity faceRecognition;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getNotificationSignalRUrl() {
        return notificationSignalRUrl;
    }

    public int getUserRole() {
        return userRole;
    }

    /**
     * Named without the get/is prefix; Gson fills the field directly, so the name does not affect
     * parsing.
     */
    public boolean canLoginApp() {
        return canLoginApp;
    }

    public int getTrtcSdkAppId() {
        return trtcSdkAppId;
    }

    public boolean isEnableUploadImg2Cloud() {
        return enableUploadImg2Cloud;
    }

    public boolean isEnableDelCameraSrc() {
        return enableDelCameraSrc;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public String getGoogleKey() {
        return googleKey;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public WaterMarkEntity getWaterMark() {
        return waterMark;
    }

    public FaceRecognitionEntity getFaceRecognition() {
        return faceRecognition;
    }
}
