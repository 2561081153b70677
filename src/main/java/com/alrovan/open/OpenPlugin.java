/*
 * Keeps two statics that OpenActivity reads: the current WebView, set when the plugin is created,
 * and the JS callback, set by the "initialize" action. Both are cleared when the owning page is
 * destroyed. OpenActivity then takes its cold-start path and does not call JS on a dead WebView.
 */
package com.alrovan.open;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova插件
 */
public class OpenPlugin extends CordovaPlugin {

    /**
     * 用来缓存js层的回调
     */
    public static CallbackContext callbackContext;

    /**
     * 缓存Webview ，用于调用js
     */
    public static CordovaWebView cordovaWebView;

    /**
     * Cordova插件的初始化
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Recorded statically so OpenActivity can run JS without holding a plugin instance.
        cordovaWebView = webView;
    }

    /**
     * 页面销毁时清掉缓存，OpenActivity 改走冷启动，登录数据不会交给已销毁的页面
     */
    @Override
    public void onDestroy() {
        // Clears the statics only when they belong to this instance's WebView, so a newer
        // instance's values survive.
        if (cordovaWebView == webView) {
            cordovaWebView = null;
            callbackContext = null;
        }
    }

    /**
     * Cordova插件执行操作的入口
     * @param action            js调到native的标识，这样通过action字符串可以判断是执行哪个操作
     * @param args              数据参数，js传到native的数据
     * @param callbackContext   用作回调，回调js
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("initialize")) {
            // Stored without sending a result, so the callback stays open until OpenActivity.load
            // calls success on it.
            OpenPlugin.callbackContext = callbackContext;
            return true;
        }
        // Any other action returns false, which Cordova reports to JS as an invalid action.
        return false;
    }
}
