package cn.com.garrolix.corelib.utils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion of the app's objects (fastjson, so @JSONField names apply).
 */
public class JsonUtils {

    private JsonUtils() {
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * @return the object of class clazz, null for null or empty text
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    /**
     * A JSON object whose get(name) throws JSONException for a missing name.
     *
     * @throws JSONException when text is not a JSON object
     */
    public static JSONObject parseObject(String text) throws JSONException {
        return new JSONObject(text);
    }
}
