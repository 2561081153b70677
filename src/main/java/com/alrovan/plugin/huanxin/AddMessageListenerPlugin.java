/*
 * Sends the fixed result "11" to the callback given at construction. It keeps the callback open
 * and logs to both a file and logcat.
 */
package com.alrovan.plugin.huanxin;

import android.util.Log;

import com.alrovan.icmp.demo.huanxinutil.LogToFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

public class AddMessageListenerPlugin extends BasePlugin {

    private CallbackContext mCallbackContext;

    public AddMessageListenerPlugin(CordovaInterface cordova, CallbackContext callbackContext) {
        super(cordova);
        mCallbackContext = callbackContext;
    }

    public void addMessageListener() {
        LogToFile.e("---", "addMessageListener start");
        Log.e("---", "addMessageListener start");

        if (null != mCallbackContext) {
            LogToFile.e("---", "mCallbackContext is not null");
            PluginResult pr = new PluginResult(PluginResult.Status.OK, "11");
            // Leaves the JS callback open so it can receive further results.
            pr.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pr);
        }
    }
}
