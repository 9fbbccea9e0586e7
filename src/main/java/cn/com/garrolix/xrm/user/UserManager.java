/*
 * Wraps user-related server and local storage calls behind one cached manager per Context, kept in
 * a static map. fetchUserInfo makes a blocking GET with CurrentUser's token to the stored server
 * URL, parses the reply envelope and returns its data or throws. clearLocalSystemUsers forwards to
 * SystemUserModel's package-private deleteAll, which only code in this package can reach.
 */
package cn.com.garrolix.xrm.user;

import android.content.Context;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * 用户相关：当前登录用户的信息，本机保存的用户。
 */
public class UserManager {

    private static final HashMap<Context, UserManager> sUserManagers = new HashMap<>();

    private final Context mContext;

    private UserManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a null context; each distinct context gets its own manager, created on
     * first use.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sUserManagers.get(context) == null) {
            sUserManagers.put(context, new UserManager(context));
        }
        return sUserManagers.get(context);
    }

    /**
     * 取当前用户信息（GET api/user/GetCurrentUserInfo，令牌为 CurrentUser 的 token）。A server error
     * is thrown with the server's message.
     */
    public RemoteUserModel fetchUserInfo() throws Exception {
        RestClient client = new RestClient(mContext);
        // The token is read at call time, so CurrentUser must hold it before this runs; the test
        // login sets the token first.
        client.setToken(CurrentUser.getInstance().getToken());
        String json = client.getSync(AppUtils.getServerUrl(mContext) + "api/user/GetCurrentUserInfo");
        Bean_Response<RemoteUserModel> response = new Gson().fromJson(json,
                new TypeToken<Bean_Response<RemoteUserModel>>() {
                }.getType());
        // Gson yields null for an empty body, which is reported with the generic message.
        if (response == null) {
            throw new Exception("获取用户信息失败");
        }
        // A reply with ErrorCode 0 but no Data also fails, so callers never receive null; an empty
        // server message falls back to the generic text.
        if (response.getErrorCode() != 0 || response.getData() == null) {
            throw new Exception(response.getMessage() != null && !response.getMessage().isEmpty()
                    ? response.getMessage() : "获取用户信息失败");
        }
        return response.getData();
    }

    /** 删除本机保存的用户 */
    public void clearLocalSystemUsers() {
        SystemUserModel.deleteAll();
    }
}
