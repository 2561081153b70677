/*
 * Reads a JSON field as text, giving a fallback instead of an exception when the object is null,
 * the key is absent or the read fails.
 */
package cordova.plugin.lan.sign.cordovaLanSign;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonUtils {
    public static String getString(JSONObject obj, String key) {
        // The fallback here is the empty string, so callers test for "" to detect a missing key.
        return MyJsonUtils.getString(obj, key, "");
    }

    public static String getString(JSONObject obj, String key, String noObjValue) {
        if (obj == null || !obj.has(key)) {
            return noObjValue;
        }
        try {
            // Any value type is stringified, so a number 5 comes back as "5".
            return obj.get(key).toString();
        } catch (JSONException e){
            e.printStackTrace();
            return noObjValue;
        }
    }
}
