/*
 * Holds one version-check record that fastjson maps to and from JSON. Each getter and setter pair
 * carries the same @JSONField name, so the JSON keys are set by the annotations and not by the
 * Java member names. The private m-prefixed fields take their keys from the FN_ constants. The
 * three public fields use literal keys equal to their own names. SubApps holds a list of ZipEntity
 * items, the same list type that VersionUtils.diffSubApps compares.
 */
package cn.com.garrolix.xrm.version;

import cn.com.garrolix.xrm.model.ZipEntity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class VersionModel {

    /**
     * JSON key names. Both accessors of a field share one constant, so changing a value renames
     * that key for parsing and for output at once.
     */
    private static final String FN_VERSION_CODE = "VersionCode";

    private static final String FN_FILE_ID = "FileId";
    private static final String FN_FORCE_UPDATE = "IsForceUpdate";
    private static final String FN_UPDATE_COMMENT = "UpdateComment";
    private static final String FN_IS_UPDATE = "IsUpdate";

    private String mFileId;

    private String mVersionCode;
    private boolean mForceUpdate;

    private String mUpdateComment;

    private boolean mIsUpdate;

    /**
     * These fields are public and can also be read or set directly. Their JSON keys still come
     * from the annotated accessors below.
     */
    public String DownloadUrl;
    public boolean EnableSubApp;
    public ArrayList<ZipEntity> SubApps;
    @JSONField(name = "DownloadUrl")
    public String getDownloadUrl() {
        return DownloadUrl;
    }

    @JSONField(name = "DownloadUrl")
    public void setDownloadUrl(String downloadUrl) {
        DownloadUrl = downloadUrl;
    }
    @JSONField(name = "EnableSubApp")
    public boolean isEnableSubApp() {
        return EnableSubApp;
    }

    @JSONField(name = "EnableSubApp")
    public void setEnableSubApp(boolean enableSubApp) {
        EnableSubApp = enableSubApp;
    }
    @JSONField(name = "SubApps")
    public ArrayList<ZipEntity> getSubApps() {
        return SubApps;
    }

    @JSONField(name = "SubApps")
    public void setSubApps(ArrayList<ZipEntity> subApps) {
        SubApps = subApps;
    }

    @JSONField(name = FN_IS_UPDATE)
    public boolean isUpdate() {
        return mIsUpdate;
    }

    /**
     * The setter is named setIsUpdate while the getter is isUpdate. The shared annotation still
     * binds both to the "IsUpdate" key.
     */
    @JSONField(name = FN_IS_UPDATE)
    public void setIsUpdate(boolean isNeeded) {
        this.mIsUpdate = isNeeded;
    }

    @JSONField(name = FN_UPDATE_COMMENT)
    public String getUpdateComment() {
        return mUpdateComment;
    }

    @JSONField(name = FN_UPDATE_COMMENT)
    public void setUpdateComment(String updateComment) {
        this.mUpdateComment = updateComment;
    }

    @JSONField(name = FN_FORCE_UPDATE)
    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    /**
     * The same pairing as above: setIsForceUpdate and isForceUpdate are joined through the
     * "IsForceUpdate" key.
     */
    @JSONField(name = FN_FORCE_UPDATE)
    public void setIsForceUpdate(boolean forceUpdate) {
        this.mForceUpdate = forceUpdate;
    }


    @JSONField(name = FN_FILE_ID)
    public String getFileId() {
        return mFileId;
    }

    @JSONField(name = FN_FILE_ID)
    public void setFileId(String fileId) {
        this.mFileId = fileId;
    }

    @JSONField(name = FN_VERSION_CODE)
    public String getVersionCode() {
        return mVersionCode;
    }

    @JSONField(name = FN_VERSION_CODE)
    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }

}
