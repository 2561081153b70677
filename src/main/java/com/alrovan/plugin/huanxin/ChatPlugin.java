/*
 * Opens the native chat screen from a JSON request. Sender and recipient fields are read into a
 * ChatParamBean, with "to_chatId" used when "chatId" is empty. The bean travels as a Gson string
 * in the intent's "bean" extra. ChatActivity is started only when HuanxinUtil reports a login;
 * otherwise a toast is shown and nothing is started.
 */
package com.alrovan.plugin.huanxin;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alrovan.icmp.demo.activity.ChatActivity;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天插件
 */
public class ChatPlugin extends BasePlugin {
    public ChatPlugin(CordovaInterface cordova){
        super(cordova);
    }

    /**
     * 进入会话页面
     * @throws JSONException
     */
    public void toChat(JSONObject jsonObject) throws JSONException {
        String chatType = HuanxinUtil.get().getJSON(jsonObject,"chatType");
        String from_user_id = HuanxinUtil.get().getJSON(jsonObject,"from_user_id");
        String from_username = HuanxinUtil.get().getJSON(jsonObject,"from_username");
        String from_headportrait =  HuanxinUtil.get().getJSON(jsonObject,"from_headportrait");
        String to_user_id = HuanxinUtil.get().getJSON(jsonObject,"to_user_id");
        String to_username = HuanxinUtil.get().getJSON(jsonObject,"to_username");
        String to_headportrait = HuanxinUtil.get().getJSON(jsonObject,"to_headportrait");
        String chatId = HuanxinUtil.get().getJSON(jsonObject,"chatId");
        // An empty or missing "chatId" falls back to "to_chatId".
        if (TextUtils.isEmpty(chatId)){
            chatId = HuanxinUtil.get().getJSON(jsonObject,"to_chatId");
        }
        ChatParamBean chatParamBean = new ChatParamBean(from_user_id,from_username, from_headportrait
                ,to_user_id,to_username,to_headportrait,chatId);
        Intent intent = new Intent(cordova.getActivity(), ChatActivity.class);
        // Only the exact text "singleChat" gives type 1; any other or missing chatType gives 2.
        intent.putExtra("type", "singleChat".equals(chatType) ? 1 : 2);
        intent.putExtra("bean", new Gson().toJson(chatParamBean));
        if (!HuanxinUtil.get().checkLogin()) {
            // The toast is posted through runOnUiThread, so this works when the method is called
            // off the main thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "网络出现问题，请尝试重新登录", Toast.LENGTH_LONG).show();
                }
            });
            // No result is sent to JS on either path, because this method takes no callback.
            return;
        }
        cordova.getActivity().startActivity(intent);
    }
}
