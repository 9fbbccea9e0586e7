package cn.com.garrolix.xrm.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Data of the SMS server answers that only say whether the action succeeded: {"isSuccess":true}.
 */
public class BooleanEntity {

    @SerializedName("isSuccess")
    private boolean success;

    @JSONField(name = "isSuccess")
    public boolean isSuccess() {
        return success;
    }
}
