package com.alrovan.plugin.huanxin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.alrovan.icmp.demo.model.GroupDetailModel;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one login request. Its fields hold that request's arguments, its callback
 * and any pending permission request.
 */
public class ImLoginPlugin extends BasePlugin {
    protected final String TAG = "---";
    private JSONObject jsonObject;
    private CallbackContext callbackContext;
    /**
     * Called only from a successful login, after JavaScript has been answered.
     */
    private ImState imLoginState;

    public ImLoginPlugin(CordovaInterface cordova, JSONObject jsonObject, CallbackContext callbackContext, ImState imState) {
        super(cordova);

        this.jsonObject = jsonObject;
        this.callbackContext = callbackContext;
        this.imLoginState = imState;
    }

    /**
     * Any exception, for example a missing "ext" object, becomes callbackContext.error with its
     * message. saveMineInfo must run before imLogin because it initialises the SDK that
     * EMClient.login uses.
     */
    public void todoLogin() {
        try {
            EMLog.debugMode = true;
            Constant.BASEURL = HuanxinUtil.get().getJSON(jsonObject, "baseUrl");
            Constant.PUSHURL = HuanxinUtil.get().getJSON(jsonObject, "pushUrl");

            // When the base URL is empty, both URLs are reloaded from the values saved by an
            // earlier login. Otherwise both given values are saved for later launches.
            if (TextUtils.isEmpty(Constant.BASEURL) || TextUtils.isEmpty(Constant.BASEURL)) {
                Constant.BASEURL = SharePreferenceUtil.getStringData(cordova.getActivity(), "baseUrl");
                Constant.PUSHURL = SharePreferenceUtil.getStringData(cordova.getActivity(), "pushUrl");
            } else {
                SharePreferenceUtil.setStringData(cordova.getActivity(), "baseUrl", Constant.BASEURL);
                SharePreferenceUtil.setStringData(cordova.getActivity(), "pushUrl", Constant.PUSHURL);

            }
            saveMineInfo(jsonObject);

            //判断是否有读写权限

            if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Logs in with the "username" argument and a fixed password string.
                imLogin(HuanxinUtil.get().getJSON(jsonObject, "username"), "123456", callbackContext);

            } else {
                if (mJSONObject == null) {
                    mJSONObject = jsonObject;
                    mLoginPermissionCallbackContext = callbackContext;
                    // Cordova reports the outcome to onRequestPermissionResult on this instance,
                    // with REQUESTREADWRITE as the request code.
                    cordova.requestPermissions(this, REQUESTREADWRITE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE});
                } else
                    callbackContext.error(0); //需要读写存储卡权限

            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * getJSONObject throws JSONException when "ext" is missing, which aborts the whole login with
     * an error. The token, chatId and pushAppId are stored only when non-empty, so earlier stored
     * values survive a call that omits them.
     */
    private void saveMineInfo(JSONObject jsonObject) throws JSONException {
        String from_user_id = HuanxinUtil.get().getJSON(jsonObject.getJSONObject("ext"), "from_user_id");
        String from_username = HuanxinUtil.get().getJSON(jsonObject.getJSONObject("ext"), "from_username");
        String from_headportrait = HuanxinUtil.get().getJSON(jsonObject.getJSONObject("ext"), "from_headportrait");

        HuanxinUtil.get().setFrom_user_id(from_user_id);
        HuanxinUtil.get().setFrom_username(from_username);
        HuanxinUtil.get().setFrom_headportrait(from_headportrait);

        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "token"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "token", HuanxinUtil.get().getJSON(jsonObject, "token"));
        }
        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "chatId"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "chatId", HuanxinUtil.get().getJSON(jsonObject, "chatId"));
        }

        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "pushAppId"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "pushAppId", HuanxinUtil.get().getJSON(jsonObject, "pushAppId"));
        }
        // The app key stored by the first login takes precedence. The "chatKey" argument is read
        // and saved only when nothing is stored, so a later call with a different key does not
        // replace the stored one.
        String chatKey = SharePreferenceUtil.getStringData(cordova.getActivity(), "easemobKey");
        if (TextUtils.isEmpty(chatKey)) {
            chatKey = HuanxinUtil.get().getJSON(jsonObject, "chatKey");
            SharePreferenceUtil.setStringData(cordova.getActivity(), "easemobKey", chatKey);
        }
        initHuanxin(chatKey);

    }

    /**
     * Auto-login is turned off, so imLogin must be called after each start. An init failure is
     * only printed, and the login goes on with whatever state the SDK already has.
     */
    private void initHuanxin(String easemob_key) {
        try {
            EMOptions options = new EMOptions();
            // 默认添加好友时，是不需要验证的，改成需要验证
            options.setAcceptInvitationAlways(false);
            options.setAppKey(easemob_key);
            options.setAutoLogin(false);
            // For one specific application package, the server settings are replaced through
            // ykPrivateCloud before init.
            if ("com.alrovan.icmp.fdjkyl".equals(cordova.getActivity().getPackageName())) {
                options = ykPrivateCloud(options);
            }
            //初始化
            EaseUI.getInstance().init(cordova.getActivity(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the given options in place and returns that same object. It sets fixed REST and IM
     * servers and an IM port, and turns off DNS configuration, so the SDK uses these servers.
     */
    private EMOptions ykPrivateCloud(EMOptions options) {
        options.setRestServer("a1.private-cloud.example:10003");
        options.setIMServer("im1.private-cloud.example");
        options.setImPort(10008);
        options.enableDNSConfig(false);
        return options;
    }

    private final int REQUESTREADWRITE = 1000;
    private CallbackContext mLoginPermissionCallbackContext;
    private JSONObject mJSONObject;

    /**
     * Any other request code clears the pending arguments and context, then returns. For
     * REQUESTREADWRITE only the first grant result, the write permission, decides the outcome. A
     * missing "username" makes getString throw, and that JSONException propagates to the caller.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode != REQUESTREADWRITE) {
            mLoginPermissionCallbackContext = null;
            mJSONObject = null;
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imLogin(mJSONObject.getString("username"), "123456", mLoginPermissionCallbackContext);
        } else {
            // 取消请求时没有授权结果
            mLoginPermissionCallbackContext.error(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
        }
    }

    /**
     * Sets the crash-report user id first; a failure there is printed and does not stop the login.
     */
    public void imLogin(final String userName, final String password, final CallbackContext callbackContext) {

        try {
            CrashReport.setUserId(userName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = userName;
                    String pw = password;
                    // If either argument is empty, both name and password come from storage, saved
                    // there by the last successful login. For example, an empty username with the
                    // fixed password still logs in with the stored pair.
                    if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                        name = SharePreferenceUtil.getStringData(cordova.getActivity(), "name");
                        pw = SharePreferenceUtil.getStringData(cordova.getActivity(), "password");
                    }
                    final String finalName = name;
                    final String finalPw = pw;
                    LogToFile.e(TAG, "huanxin login start");

                    EMClient.getInstance().login(finalName, finalPw, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            HuanxinUtil.get().dismissProgress();

                            // Stores only the caller's own values, and only when both are
                            // non-empty. A login that used the stored fallback therefore leaves
                            // storage unchanged.
                            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                                SharePreferenceUtil.setStringData(cordova.getActivity(), "name", userName);
                                SharePreferenceUtil.setStringData(cordova.getActivity(), "password", password);
                            }
                            EMClient.getInstance().groupManager().loadAllGroups();
                            EMClient.getInstance().chatManager().loadAllConversations();

                            Log.d(TAG, "登录聊天服务器成功！");
                            LogToFile.e(TAG, "huanxin login success");

                            // JavaScript gets its success result before push handling and group
                            // loading. end() runs last and attaches HuanXinPlugin's listeners.
                            if (callbackContext != null) {
                                callbackContext.success();
                            }
                            // handlePush clears Constant.push, so a pending push target is opened
                            // at most once.
                            if (Constant.push)
                                handlePush();

                            GroupDetailModel.getGroups(cordova.getActivity());

                            imLoginState.end();
                        }

                        @Override
                        public void onProgress(int i, String s) {

                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.d(TAG, "登录聊天服务器失败！");
                            LogToFile.e(TAG, "huanxin login fail," + s);

                            // Error code 204 answers success with "user_not_found"; every other
                            // error answers a plain success with no payload. end() is not called
                            // on either path, so the message listeners stay detached.
                            if (i == 204) {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callbackContext.success("user_not_found");
                                    }
                                });
                            } else {
                                callbackContext.success();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses Constant.uri as an intent URI. It then rebuilds the chat bean so that the logged-in
     * user is always the sender.
     */
    private void handlePush() {
        LogToFile.e(TAG, "push auto skip");
        Constant.push = false;
        Intent intent = null;
        try {
            intent = Intent.parseUri(Constant.uri, Intent.URI_INTENT_SCHEME);
            String type = intent.getStringExtra("type");
            if (!TextUtils.isEmpty(type)) {
                // 1=单聊 2=群聊
                intent.putExtra("type", "singleChat".equals(type) ? 1 : 2);
                ChatParamBean bean = new Gson().fromJson(intent.getStringExtra("bean"), ChatParamBean.class);
                String from_user_id = HuanxinUtil.get().getFrom_user_id();
                String from_username = HuanxinUtil.get().getFrom_username();
                String from_headportrait = HuanxinUtil.get().getFrom_headportrait();
                String to_user_id = bean.getTo_user_id();
                String to_username = bean.getTo_username();
                String to_headportrait = bean.getTo_headportrait();
                String chatid = bean.getChatId();

                // For a single chat, the peer is the sender named in the push bean. For example, a
                // push from user A becomes (me, A). For a group, the bean's own to_* fields and
                // chatId are kept as the target.
                ChatParamBean chatBean = "singleChat".equals(type) ? new ChatParamBean(from_user_id, from_username, from_headportrait, bean.getFrom_user_id(), bean.getFrom_username(), bean.getFrom_headportrait(), chatid)
                        : new ChatParamBean(from_user_id, from_username, from_headportrait, to_user_id, to_username, to_headportrait, chatid);
                intent.putExtra("bean", new Gson().toJson(chatBean));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (HuanxinUtil.get().checkLogin()) {
            // A negative request code means no result is expected back. The activity is started
            // only if HuanxinUtil reports a logged-in state; otherwise a Toast is posted to the UI
            // thread.
            cordova.getActivity().startActivityIfNeeded(intent, -1);
        } else {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "网络出现问题，请尝试重新登录", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
