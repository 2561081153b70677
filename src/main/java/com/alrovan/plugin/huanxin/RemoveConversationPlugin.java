/*
 * Deletes one IM conversation named by the page's conversationId and blanks its stored draft. It
 * then reports back on the callback the plugin was built with.
 */
package com.alrovan.plugin.huanxin;

import com.hyphenate.chat.EMClient;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除会话插件
 */
public class RemoveConversationPlugin extends BasePlugin {

    private CallbackContext mCallbackContext;

    public RemoveConversationPlugin(CordovaInterface cordova, CallbackContext callbackContext) {
        super(cordova);
        mCallbackContext = callbackContext;
    }

    /**
     * 删除会话及其消息和草稿，然后通知页面刷新列表
     */
    public void removeConversation(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when conversationId is missing, before anything is
        // deleted.
        String id = jsonObject.getString("conversationId");
        EMClient.getInstance().chatManager().deleteConversation(id, true);
        // The draft key is "draft_" plus the conversation id; ChatScreensTest reads the same key.
        SharePreferenceUtil.setStringData(cordova.getActivity(), "draft_" + id, "");
        if (null != mCallbackContext) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK, "11");
            // keepCallback leaves the page callback open, so later results can still be sent on
            // it.
            pr.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pr);
        }
    }
}
