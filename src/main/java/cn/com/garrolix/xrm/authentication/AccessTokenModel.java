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

    @SerializedName("token_type")
    @JSONField(name = "token_type")
    private String tokenType;

    /**
     * Set when the token answer carries an error instead of a token.
     */
    @SerializedName("error_msg")
    @JSONField(name = "error_msg")
    private String error_msg;

    @SerializedName("expires_in")
    @JSONField(name = "expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }
}
