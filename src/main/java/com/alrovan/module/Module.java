/*
 * Cordova plugin that answers three actions from JavaScript: getLogin sends the stored login row
 * back as a JSON string, goBackApp starts the app's MainActivity, and updateLoginStatus marks the
 * stored login as logged out. execute keeps the latest callback in a field, and backResult answers
 * through it.
 */
package com.alrovan.module;

import android.content.Intent;

import com.alrovan.module.login.OALogin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that exposes the stored OA login to JavaScript.
 */
public class Module extends CordovaPlugin {
    private CallbackContext callback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = callbackContext;

        // When no login row exists, no result is sent for this call.
        if (action.equals("getLogin")) {
            OALogin login = new OALogin(cordova.getActivity());
            OALogin.OaLgoin oaLgoin = login.getLogin();
            if (oaLgoin != null) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("user", oaLgoin.getName());
                    ret.put("pw", oaLgoin.getPw());
                    ret.put("status", oaLgoin.getStatus());
                    backResult(false, ret);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        if (action.equals("goBackApp")) {
            oaBackToApp();
        }

        if (action.equals("updateLoginStatus")) {
            new OALogin(cordova.getActivity()).updateLoginStatus();
        }

        // Returns true for every action, including unknown ones, so Cordova never reports an
        // invalid action.
        return true;
    }


    public void backResult(boolean saveCallBack, JSONObject object) {
        // The object is sent in its string form, so JavaScript receives text to parse.
        PluginResult pr = new PluginResult(PluginResult.Status.OK, object.toString());

        pr.setKeepCallback(saveCallBack);//保存callback关键
        callback.sendPluginResult(pr);//返回结果
    }

    public void oaBackToApp() {

        try {
            // Looks up MainActivity by name inside the current package; a missing class is only
            // printed.
            Class mainActivity = Class.forName(cordova.getActivity().getPackageName() + ".MainActivity");
            Intent intent = new Intent(cordova.getActivity(), mainActivity);
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
