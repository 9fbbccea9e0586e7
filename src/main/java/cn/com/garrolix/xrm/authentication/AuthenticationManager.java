package cn.com.garrolix.xrm.authentication;

import android.content.Context;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 认证：账号密码换取令牌（OAuth2 password grant），TRTC 的 UserSig。
 */
public class AuthenticationManager {

    private static final String TAG = "AuthenticationManager";
    private static final HashMap<Context, AuthenticationManager> sAuthenticationManagers = new HashMap<>();

    private final Context mContext;

    private AuthenticationManager(Context context) {
        mContext = context;
    }

    public static synchronized AuthenticationManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sAuthenticationManagers.get(context) == null) {
            sAuthenticationManagers.put(context, new AuthenticationManager(context));
        }
        return sAuthenticationManagers.get(context);
    }

    /**
     * POST token (form grant_type=password, username, password). A refused login (HTTP 400) is
     * thrown with the server's answer as the message, e.g.
     * {"error":"invalid_grant","error_description":"..."}, which the login screens parse.
     */
    public AccessTokenModel authSync(String username, String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", username);
        form.put("password", password);
        String json = new RestClient(mContext).postFormSync(AppUtils.getServerUrl(mContext) + "token", form);
        return new Gson().fromJson(json, AccessTokenModel.class);
    }

    /**
     * 当前用户（CurrentUser 的 token）的 TRTC UserSig：GET api/trtc/GetUserSig，Data 为签名。The
     * signature only serves meetings, so a failure gives null instead of failing the login.
     */
    public String getUserSig() {
        try {
            RestClient client = new RestClient(mContext);
            client.setToken(CurrentUser.getInstance().getToken());
            String json = client.getSync(AppUtils.getServerUrl(mContext) + "api/trtc/GetUserSig");
            Bean_Response<String> response = new Gson().fromJson(json, new TypeToken<Bean_Response<String>>() {
            }.getType());
            if (response != null && response.getErrorCode() == 0) {
                return response.getData();
            }
            Log.e(TAG, "getUserSig: " + (response != null ? response.getMessage() : json));
        } catch (Exception e) {
            Log.e(TAG, "getUserSig: " + e.getMessage());
        }
        return null;
    }
}
