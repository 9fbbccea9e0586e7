/*
 * Binds the three envelope keys for both Gson and fastjson, so either library fills the same bean.
 */
package cn.com.garrolix.corelib.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every business server answer: {"ErrorCode":0,"Message":"","Data":...}.
 * ErrorCode 0 means success; Data is the payload of type T.
 */
public class Bean_Response<T> {

    /**
     * An int, so an answer without ErrorCode parses as 0 and looks like success.
     */
    @SerializedName("ErrorCode")
    @JSONField(name = "ErrorCode")
    private int errorCode;

    @SerializedName("Message")
    @JSONField(name = "Message")
    private String message;

    @SerializedName("Data")
    @JSONField(name = "Data")
    private T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
