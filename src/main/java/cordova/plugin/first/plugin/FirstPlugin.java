/*
 * Handles one Cordova action, "testFirstPlugin", by reading the first argument and sending it
 * straight back as success, or an error when it is null or empty; any other action returns false
 * so Cordova reports it as unknown.
 */
package cordova.plugin.first.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FirstPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("testFirstPlugin")) {
            // Throws JSONException when index 0 is absent, which Cordova turns into an error
            // before the echo runs.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // A string of length zero takes the error branch, the same as a null one.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
