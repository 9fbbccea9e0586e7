/*
 * Holds one meeting member for display: name, avatar URL, business unit name, a role/join status
 * code and the audio flag, all kept in plain fields behind accessors that add no checks.
 */
package cn.com.garrolix.xrm.rtc.model;

/**
 * A member of the current meeting. userStatus: 1 host, 2 not joined, 3 joined; checked: audio on.
 */
public class UserMessageModel {

    private String userName;

    private String avatarUrl;

    private String businessunitName;

    /**
     * Defaults to 0 when never set, outside the documented 1 to 3.
     */
    private int userStatus;

    /**
     * Defaults to false, which reads as audio off.
     */
    private boolean checked;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getBusinessunitName() {
        return businessunitName;
    }

    public void setBusinessunitName(String businessunitName) {
        this.businessunitName = businessunitName;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
