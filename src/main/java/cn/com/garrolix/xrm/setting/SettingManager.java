/*
 * Provides settings-related server calls through one cached manager per Context kept in a static
 * map. tryConnect probes an address with one blocking GET on a client derived from the shared
 * ServiceGenerator client, with 10 s connect and read timeouts. changePasswordSync posts the
 * password change with the current user's token to the stored server URL, parses the reply
 * envelope and throws on failure. Both methods block the calling thread, so callers run them off
 * the main thread.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 设置相关：尝试连接服务器，修改密码。
 */
public class SettingManager {

    private static final String TAG = "SettingManager";
    /**
     * Every Context passed to getInstance stays in this map as a key together with its manager.
     */
    private static final HashMap<Context, SettingManager> sSettingManagers = new HashMap<>();

    private final Context mContext;

    private SettingManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a null context; synchronized so two threads cannot create two managers for
     * the same context.
     */
    public static synchronized SettingManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sSettingManagers.get(context) == null) {
            sSettingManagers.put(context, new SettingManager(context));
        }
        return sSettingManagers.get(context);
    }

    /**
     * 尝试连接：true when a server answers at the address (any HTTP status), false when the
     * address is not a valid http(s) url or nothing answers within 10 s.
     */
    public boolean tryConnect(String url) {
        // newBuilder keeps the shared client's configuration and only overrides the two timeouts
        // for this probe.
        OkHttpClient client = ServiceGenerator.getHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        try {
            // An address that is not a valid http or https URL makes the builder throw, and the
            // catch below turns that into false.
            Request request = new Request.Builder().url(url).get().build();
            Response response = client.newCall(request).execute();
            // Closing releases the connection; the status code is never read, so a 404 or 500
            // reply still counts as reachable.
            response.close();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "tryConnect " + url + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * 修改密码（POST api/user/ChangePassword）；服务器拒绝时抛出其消息。
     */
    public void changePasswordSync(ChangePasswordModel model) throws Exception {
        RestClient client = new RestClient(mContext);
        client.setToken(CurrentUser.getInstance().getToken());
        // The server URL is used as a prefix, so it must end with "/" for the path to join
        // correctly.
        String json = client.postSync(AppUtils.getServerUrl(mContext) + "api/user/ChangePassword", model);
        Bean_Response<Object> response = new Gson().fromJson(json, new TypeToken<Bean_Response<Object>>() {
        }.getType());
        // Gson gives null for an empty reply body, which is reported with the generic failure
        // text.
        if (response == null) {
            throw new Exception("修改密码失败");
        }
        if (response.getErrorCode() != 0) {
            // Any nonzero ErrorCode fails; an empty server message falls back to the generic text.
            throw new Exception(TextUtils.isEmpty(response.getMessage()) ? "修改密码失败" : response.getMessage());
        }
    }
}
