/*
 * Creates an avatar image file for a nickname through HuanxinUtil and returns the file's URI
 * string to JS.
 */
package com.alrovan.plugin.huanxin;

import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据内容获取圆形头像
 */
public class GetWordHeadImagePlugin extends BasePlugin {
    public GetWordHeadImagePlugin(CordovaInterface cordova){
        super(cordova);
    }

    /**
     * 获取头像
     */
    public void getWordHeadImage(JSONObject jsonObject,CallbackContext mCallbackContext) throws JSONException {
        // A missing "nickName" throws JSONException, which propagates before any callback result
        // is sent.
        String nickName= jsonObject.getString("nickName");
        File file =  HuanxinUtil.get().generateAvatar(cordova.getActivity(),nickName);
        // File.toURI produces a "file:" URI, which the web layer can load directly.
        mCallbackContext.success(file.toURI().toString());
    }
}
