/*
 * Shows a modal native alert with the given text. When its single button is pressed, it sends "ok"
 * to the page callback held since construction.
 */
package com.alrovan.plugin.huanxin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/**
 * 原生提示框插件
 */
public class ShowNativeAlertPlugin extends BasePlugin {

    private CallbackContext mCallbackContext;

    public ShowNativeAlertPlugin(CordovaInterface cordova, CallbackContext callbackContext) {
        super(cordova);
        mCallbackContext = callbackContext;
    }

    /**
     * 在主线程弹出提示框，点击确定后通知页面
     */
    public void showNativeAlert(final Context context, final String text) {
        // The dialog is built on the main thread, so the work is posted there from whatever thread
        // the plugin call arrives on.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder uses the context passed in, not the cordova activity.
                new AlertDialog.Builder(context)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != mCallbackContext) {
                                    PluginResult pr = new PluginResult(PluginResult.Status.OK, "ok");
                                    // keepCallback keeps the same callback usable for the results
                                    // of later alerts.
                                    pr.setKeepCallback(true);
                                    mCallbackContext.sendPluginResult(pr);
                                }
                            }
                        }).show();
            }
        });
    }
}
