/*
 * Serves the chat actions that JavaScript sends through Cordova. Each call is run on Cordova's
 * thread pool and dispatched by action name to a helper class or a direct platform call. The SDK
 * message listener and connection listener are attached only after a login succeeds, and detached
 * when logout finishes. Two callback contexts are kept between calls. The one saved by
 * addMessageListener receives a kept-open "11" result whenever messages arrive or a login ends.
 * The one saved by loginState is handed to ShowNativeAlertPlugin. correctBadge reports the unread
 * count to the server, then fetches the to-do count and sets the launcher badge to the sum of the
 * two.
 */
package com.alrovan.plugin.huanxin;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.util.NetUtils;
import com.alrovan.common.utils.ui.badge.BadgeUtil;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.huanxinutil.PermissionUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class HuanXinPlugin extends CordovaPlugin implements EMMessageListener {
    /**
     * Holds the most recently constructed plugin, set by the constructor and returned by get().
     * Because it is static, each new construction replaces it.
     */
    private static HuanXinPlugin instance;

    public HuanXinPlugin() {
        super();
        instance = this;
    }

    public static HuanXinPlugin get() {
        return instance;
    }

    /**
     * Always returns true, so Cordova treats every action as handled, including unknown ones. The
     * real work runs later on the thread pool and answers only through callbackContext. PREFS_NAME
     * is refreshed from the preferences on every call, with "NativeStorage" as the default.
     */
    @Override
    public boolean execute(final String actionAsString, final CordovaArgs args, final CallbackContext callbackContext) {

        PREFS_NAME = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // If the first argument is missing or is not JSON text, the error is only printed
                // and jsonObject stays null. An action that reads it then throws, and the second
                // catch reports that exception's message.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(args.get(0).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any exception from an action, including JSONException, becomes an error result
                // carrying the exception's message.
                try {
                    executeAction(actionAsString, jsonObject, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * This field is refreshed on every execute call. onMessageReceived does not use it: it reads
     * the preference again into a local variable of the same name.
     */
    public String PREFS_NAME;

    /**
     * Compares the action string with the Action constants in order. An action that matches none
     * of them sends no result, so the JavaScript callback never fires.
     */
    private void executeAction(String actionAsString, final JSONObject jsonObject, CallbackContext callbackContext) throws JSONException {

        if (Action.imlogin.equals(actionAsString)) {
            // ImLoginPlugin calls end() after a successful login. Only at that point is this
            // plugin registered as message listener and the connection listener attached to the
            // SDK client.
            new ImLoginPlugin(cordova, jsonObject, callbackContext, new ImState() {
                @Override
                public void end() {
                    EMClient.getInstance().chatManager().addMessageListener(HuanXinPlugin.this);
                    EMClient.getInstance().addConnectionListener(emConnectionListener);

                    // Sends "11" only if addMessageListener was called earlier. setKeepCallback
                    // leaves that JavaScript callback open so it can receive later results too.
                    if (mCallbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
                        pluginResult.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pluginResult);
                    }
                }
            }).todoLogin();
        } else if (Action.imlogout.equals(actionAsString)) {
            // end() detaches the same listeners that login attached. ImLogoutPlugin calls it after
            // a successful logout, or at once when the client is missing or not connected.
            new ImLogoutPlugin(cordova, new ImState() {
                @Override
                public void end() {
                    EMClient.getInstance().chatManager().removeMessageListener(HuanXinPlugin.this);
                    EMClient.getInstance().removeConnectionListener(emConnectionListener);
                }
            })
                    .imLogout();

        } else if (Action.chat.equals(actionAsString)) {
            new ChatPlugin(cordova)
                    .toChat(jsonObject);

        } else if (Action.getChatList.equals(actionAsString)) {
            new ChatListPlugin(cordova)
                    .getChatList(callbackContext);

        } else if (Action.addMessageListener.equals(actionAsString)) {
            // Keeps this call's context so that later message arrivals and login completions can
            // push results to it.
            this.mCallbackContext = callbackContext;
            new AddMessageListenerPlugin(cordova, mCallbackContext)
                    .addMessageListener();

        } else if (Action.removeConversation.equals(actionAsString)) {
            // Passes the stored message-listener context rather than this call's own. That stored
            // context is null if addMessageListener never ran.
            new RemoveConversationPlugin(cordova, mCallbackContext)
                    .removeConversation(jsonObject);

        } else if (Action.getWordHeadImage.equals(actionAsString)) {
            new GetWordHeadImagePlugin(cordova)
                    .getWordHeadImage(jsonObject, callbackContext);

        } else if (Action.loginState.equals(actionAsString)) {
            // No result is sent here. The context is held for the connection listener and the
            // showNativeAlert action to use.
            LOG.e(TAG, "loginStateing");
            this.mLoginCallbackContext = callbackContext;

        } else if (Action.showNativeAlert.equals(actionAsString)) {
            // The alert text is the "alertContent" value of the argument object. getString throws
            // when the key is absent, and that exception becomes an error result.
            new ShowNativeAlertPlugin(cordova, mLoginCallbackContext)
                    .showNativeAlert(cordova.getActivity(), jsonObject.getString("alertContent"));

        } else if (Action.autorun.equals(actionAsString)) {
            // autorun and backstagerun call the same settings helper and differ only in the second
            // argument, 1 here and 2 below.
            PermissionUtil.selfStartManagerSettingIntent(cordova.getActivity(), 1);

        } else if (Action.backstagerun.equals(actionAsString)) {
            PermissionUtil.selfStartManagerSettingIntent(cordova.getActivity(), 2);

        } else if (Action.phoneBrand.equals(actionAsString)) {
            // Answers at once with the brand string; it needs no SDK state.
            callbackContext.success(PermissionUtil.getBrand());
        }
    }

    /**
     * Holds the action names that arrive as execute's first argument. They are compared with
     * equals, so matching is case-sensitive.
     */
    static class Action {
        public static String imlogin = "imlogin";
        public static String imlogout = "imlogout";
        public static String chat = "chat";
        public static String getChatList = "getChatList";
        public static String addMessageListener = "addMessageListener";
        public static String removeConversation = "removeConversation";
        public static String getWordHeadImage = "getWordHeadImage";
        public static String loginState = "loginState";
        public static String showNativeAlert = "showNativeAlert";
        public static String autorun = "autorun";
        public static String backstagerun = "backstagerun";
        public static String phoneBrand = "phoneBrand";
    }

    protected final String TAG = "---";
    private CallbackContext mCallbackContext;
    private CallbackContext mLoginCallbackContext;
    /**
     * A single instance is kept so that removeConnectionListener at logout detaches exactly the
     * object that was added at login.
     */
    private MyConnectionListener emConnectionListener = new MyConnectionListener();

    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
            LogToFile.e(TAG, "huanxin onConnected");
            // A restored connection closes the progress indicator that HuanxinUtil shows.
            HuanxinUtil.get().dismissProgress();
        }

        @Override
        public void onDisconnected(final int error) {
            // Every branch can show Toasts or alerts, so the handling is posted to the activity's
            // UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (error == 207) {
                        // 显示帐号已经被移除
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError.USER_REMOVED");

                        // Passes the context saved by the loginState action, which is null if that
                        // action was never called.
                        new ShowNativeAlertPlugin(cordova, mLoginCallbackContext).showNativeAlert(cordova.getActivity(), "您的IM聊天权限已被管理员关闭，请退出后重新登录");

                    } else if (error == 206) {
                        // 帐号在其他设备登录
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError.USER_LOGIN_ANOTHER_DEVICE");

                        Toast.makeText(cordova.getActivity(), "该帐号在其他设备登录", Toast.LENGTH_LONG).show();

                        new ShowNativeAlertPlugin(cordova, mLoginCallbackContext).showNativeAlert(cordova.getActivity(), "您的账号已在其他手机登录，如非本人操作请尽快重新登录后修改密码");

                    } else if (error != 300 && error != 303) {
                        // 错误码 300、303 不做提示
                        LogToFile.e(TAG, "huanxin onDisconnected,EMError:" + error);
                        // For any other code except 300 and 303, the user sees a message only when
                        // the device has no network. With a network, the disconnect is only
                        // logged.
                        if (!NetUtils.hasNetwork(cordova.getActivity())) {

                            Toast.makeText(cordova.getActivity(), "网络不好，请稍后再试", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });
        }
    }

    /**
     * 更新远程未读消息数量
     */
    public void correctBadge(final Context context, int num) throws JSONException {
        Log.e(TAG, System.currentTimeMillis() + ",correctBadge");
        // Skips the request when num equals the cached Constant.unReadNum, so repeated calls with
        // the same count make no HTTP request.
        if (Constant.unReadNum == num) return;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("badgeNum", num);
        // PUTs {"badgeNum": num} to the path under Constant.BASEURL, which ImLoginPlugin sets at
        // login. Errors are ignored, so on failure the cache and the badge stay as they were.
        MyAsyncHttp.put(context, Constant.BASEURL + "/notices/correctBadge", jsonObject, 100, new JsonCallback() {
            @Override
            public void onBefore(int id) {
            }

            @Override
            public void onAfter(int id) {
            }

            @Override
            public void onError(Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // The cache takes the number the server returns, not num. For example, num 5
                    // with a response of "3" stores 3. A non-numeric body throws, is caught, and
                    // skips the to-do fetch.
                    Constant.unReadNum = Integer.parseInt(response);
                    getTodoCount(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 获取待办消息
     */
    private void getTodoCount(final Context context) {
        // Called only after the unread count has been updated, because the badge adds the to-do
        // count to Constant.unReadNum.
        MyAsyncHttp.get(context, Constant.BASEURL + "/workflow/task/todo/count", 100, new JsonCallback() {
            @Override
            public void onBefore(int id) {
            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Exception e, int id) {

            }

            @Override
            public void onResponse(final String response, final int id) {

                try {
                    // The badge shows unread plus to-do. With unReadNum 3 and a response of "4",
                    // the badge shows 7. A body that fails to parse leaves the badge unchanged.
                    int todoCount = Integer.parseInt(response);
                    BadgeUtil.sendBadgeNotification(null, context, Constant.unReadNum + todoCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {

        LogToFile.e(TAG, "onMessageReceived start");

        // Posts a "refresh" event to the default EventBus for any subscribers. This happens before
        // the list is checked, so it also fires for an empty list.
        EventBusReAdd eventBusReAdd = new EventBusReAdd("refresh", null, null);
        EventBus.getDefault().post(eventBusReAdd);

        LogToFile.e(TAG, "mCallbackContext为空=" + (mCallbackContext == null));

        // Notifies the context saved by addMessageListener and keeps it open for later messages.
        if (mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "11");
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }

        // Reads the preference again rather than using the field set by execute; this local
        // shadows that field.
        String PREFS_NAME = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");

        // Mention parsing and the prompt sound run only for a non-empty list.
        if (messages != null && messages.size() > 0) {
            EaseAtMessageHelper.get(cordova.getActivity()).parseMessages(cordova.getActivity(), messages);
            LogToFile.e(TAG, "onMessageReceived" + messages.toString());
            HuanxinUtil.get().messagePromptingSound(cordova.getActivity(), PREFS_NAME);
        }
    }

    /**
     * Required by EMMessageListener. Command, read and change events are not handled.
     */
    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
        // Delivery and recall events are only logged.
        Log.e(TAG, "onMessageDelivered" + messages.toString());
    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {
        Log.e(TAG, "onMessageRecalled" + messages.toString());
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
    }
}
