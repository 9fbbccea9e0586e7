/*
 * Carries the user name, old password and new password that SettingManager.changePasswordSync
 * posts.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Body of api/user/ChangePassword.
 */
public class ChangePasswordModel {

    /**
     * Each field has both a Gson and a fastjson name, so the JSON key is UserName, OldPwd or
     * NewPwd whichever of the two libraries serializes the body.
     */
    @SerializedName("UserName")
    @JSONField(name = "UserName")
    private String userName;

    @SerializedName("OldPwd")
    @JSONField(name = "OldPwd")
    private String oldPwd;

    @SerializedName("NewPwd")
    @JSONField(name = "NewPwd")
    private String newPwd;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOldPwd() {
        return oldPwd;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }
}
