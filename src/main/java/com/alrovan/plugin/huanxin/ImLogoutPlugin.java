/*
 * Logs the user out of the chat SDK and calls ImState.end when that is finished or when no
 * connection exists. When the client is missing or not connected, end() runs at once and the
 * stored name and password are kept.
 */
package com.alrovan.plugin.huanxin;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;

import org.apache.cordova.CordovaInterface;

public class ImLogoutPlugin extends BasePlugin {
    private ImState imState;
    public ImLogoutPlugin(CordovaInterface cordova, ImState imState) {
        super(cordova);
        this.imState = imState;
    }

    public void imLogout(){
        try {
            if (EMClient.getInstance() != null) {
                if (EMClient.getInstance().isConnected()) {
                    final String TAG = "---";
                    LogToFile.e(TAG, "huanxin logout start");
                    // Passes true to logout. On success it clears the stored name and password
                    // before end() runs. On error it only logs, so end() is not called and the
                    // listeners stay attached.
                    EMClient.getInstance().logout(true, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            LogToFile.e(TAG, "huanxin logout onSuccess");
                            SharePreferenceUtil.setStringData(cordova.getActivity(), "name", "");
                            SharePreferenceUtil.setStringData(cordova.getActivity(), "password", "");

                            // Exceptions thrown by end() are swallowed on every path, so they
                            // cannot reach the SDK callback or the caller.
                            try {
                                imState.end();
                            }catch (Exception e){}

                        }

                        @Override
                        public void onProgress(int i, String s) {

                        }

                        @Override
                        public void onError(int i, String s) {
                            LogToFile.e(TAG, "huanxin logout onError,"+s);
                        }
                    });
                }else{
                    try {
                        imState.end();
                    }catch (Exception e){}
                }
            }else {
                try {
                    imState.end();
                }catch (Exception e){}
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
