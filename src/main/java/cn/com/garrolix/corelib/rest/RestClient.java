package cn.com.garrolix.corelib.rest;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Blocking HTTP calls to the business server (run them off the main thread). JSON goes through
 * JsonUtils. With a token set, every call carries "Authorization: Bearer <token>". An answer
 * outside 2xx throws an IOException with the server's message.
 */
public class RestClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String mToken;

    /**
     * The calls need nothing from the context; it is taken so every screen creates its client
     * the same way.
     */
    public RestClient(Context context) {
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * @return the answer's body text
     */
    public String getSync(String url) throws IOException {
        return execute(newRequest(url).get().build());
    }

    /**
     * @return the answer's body parsed into clazz
     */
    public <T> T getObjectSync(String url, Class<T> clazz) throws IOException {
        return JsonUtils.parseObject(getSync(url), clazz);
    }

    /**
     * Posts body as JSON.
     *
     * @return the answer's body text
     */
    public String postSync(String url, Object body) throws IOException {
        return execute(newRequest(url).post(RequestBody.create(JSON, JsonUtils.toJSONString(body))).build());
    }

    /**
     * Posts the fields as application/x-www-form-urlencoded.
     *
     * @return the answer's body text
     */
    public String postFormSync(String url, Map<String, String> form) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return execute(newRequest(url).post(builder.build()).build());
    }

    private Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json");
        if (!TextUtils.isEmpty(mToken)) {
            builder.header("Authorization", "Bearer " + mToken);
        }
        return builder;
    }

    private String execute(Request request) throws IOException {
        Response response = ServiceGenerator.getHttpClient().newCall(request).execute();
        try {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                throw new IOException(errorMessage(response, text));
            }
            return text;
        } finally {
            response.close();
        }
    }

    /**
     * The envelope's Message when there is one, else the body itself (an OAuth error body stays
     * whole, so the caller can read error_description from it), else the HTTP status.
     */
    private static String errorMessage(Response response, String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject json = new JSONObject(text);
                String message = json.isNull("Message") ? null : json.optString("Message");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
            } catch (Exception e) {
                // not a JSON object
            }
            return text;
        }
        return "HTTP " + response.code() + " " + response.message();
    }
}
