package cn.com.garrolix.xrm.authentication;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * OAuth2 token answer of the "token" endpoint (and Data of api/sms/GetTokenByCode). A non-empty
 * error_msg means no token was given; the login screens show it.
 */
public class AccessTokenModel {

    @SerializedName("access_token")
    @JSONField(name = "access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    @JSONField(name = "refresh_token")
    private String refreshToken;

    /**
     * Set when the token answer carries an error instead of a token.
     */
    @SerializedName("error_msg")
    @JSONField(name = "error_msg")
    private String error_msg;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getError_msg() {
        return error_msg;
    }
}
