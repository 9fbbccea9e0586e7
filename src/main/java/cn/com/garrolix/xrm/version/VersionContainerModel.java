package cn.com.garrolix.xrm.version;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of api/update/GetUpdateInfo: {"ErrorCode":0,"Message":"","Data":VersionModel}.
 */
public class VersionContainerModel {

    @SerializedName("ErrorCode")
    @JSONField(name = "ErrorCode")
    private int errorCode;

    @SerializedName("Message")
    @JSONField(name = "Message")
    private String message;

    @SerializedName("Data")
    @JSONField(name = "Data")
    private VersionModel data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public VersionModel getData() {
        return data;
    }

    public void setData(VersionModel data) {
        this.data = data;
    }
}
