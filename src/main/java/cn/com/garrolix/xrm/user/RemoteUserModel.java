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

    @SerializedName("UserId")
    @JSONField(name = "UserId")
    private String userId;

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

    @SerializedName("UserRole")
    @JSONField(name = "UserRole")
    private int userRole;

    @SerializedName("CanLoginApp")
    @JSONField(name = "CanLoginApp")
    private boolean canLoginApp;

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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getNotificationSignalRUrl() {
        return notificationSignalRUrl;
    }

    public void setNotificationSignalRUrl(String notificationSignalRUrl) {
        this.notificationSignalRUrl = notificationSignalRUrl;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public boolean canLoginApp() {
        return canLoginApp;
    }

    public void setCanLoginApp(boolean canLoginApp) {
        this.canLoginApp = canLoginApp;
    }

    public int getTrtcSdkAppId() {
        return trtcSdkAppId;
    }

    public void setTrtcSdkAppId(int trtcSdkAppId) {
        this.trtcSdkAppId = trtcSdkAppId;
    }

    public boolean isEnableUploadImg2Cloud() {
        return enableUploadImg2Cloud;
    }

    public void setEnableUploadImg2Cloud(boolean enableUploadImg2Cloud) {
        this.enableUploadImg2Cloud = enableUploadImg2Cloud;
    }

    public boolean isEnableDelCameraSrc() {
        return enableDelCameraSrc;
    }

    public void setEnableDelCameraSrc(boolean enableDelCameraSrc) {
        this.enableDelCameraSrc = enableDelCameraSrc;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }

    public String getGoogleKey() {
        return googleKey;
    }

    public void setGoogleKey(String googleKey) {
        this.googleKey = googleKey;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }

    public WaterMarkEntity getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMarkEntity waterMark) {
        this.waterMark = waterMark;
    }

    public FaceRecognitionEntity getFaceRecognition() {
        return faceRecognition;
    }

    public void setFaceRecognition(FaceRecognitionEntity faceRecognition) {
        this.faceRecognition = faceRecognition;
    }
}
