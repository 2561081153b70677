/*
 * Launches a WeChat mini program for sign-in from a Cordova call and reports back to JavaScript in
 * up to two steps. The call first gets an immediate result saying whether WeChat was opened; when
 * it was, the callback is kept open and a broadcast receiver is registered. When the matching app
 * broadcast arrives, the receiver forwards its "wx" extra as a final result and unregisters
 * itself. The plugin method and the static receiver share the callback and activity through static
 * fields, so only the latest call's callback receives results.
 */
package cordova.plugin.lan.sign.cordovaLanSign;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 打开微信小程序签到 */
public class cordovaLanSign extends CordovaPlugin {

    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private static Activity pushActivity;
    private static CallbackContext pushCallback;

    private static MyBroadcast receiver;
    /**
     * Request code passed with the Bluetooth enable request.
     */
    private static final int SEARCH_CODE = 291;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 暴露的方法
        if (action.equals("coolMethod")) {
            // Throws JSONException when index 0 is absent, so a call with no argument fails before
            // coolMethod runs.
            args.getString(0);
            this.coolMethod(args, callbackContext);
            return true;
        }

        // 方法名找不到,返回false
        return false;
    }

    // 小程序签到
    private void coolMethod(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // With Bluetooth off, only the enable dialog is started and this callback gets no result
        // in this branch.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.getActivity().startActivityForResult(intent, SEARCH_CODE);
        } else {
            // Stored statically so backMsg and the static receiver can reach them; a newer call
            // overwrites both.
            pushCallback = callbackContext;
            pushActivity = cordova.getActivity();
            JSONObject backJson = new JSONObject();
            // 获取js传过来的参数        // 完整Json数据
            if (args.optJSONObject(0) == null) {
                backJson.put("err", "参数为空");
                // 参数不返回true
                backMsg(backJson, false, PluginResult.Status.ERROR);
                return;
            }
            // The first argument is a JSON object here.
            JSONObject argsJsonObj = (JSONObject) args.get(0);

            // 获取传过来的参数中签到参数
            String paramStr = MyJsonUtils.getString(argsJsonObj, "paramStr");
            // A missing key also yields "" from MyJsonUtils, so absent and empty paramStr both end
            // here.
            if ("".equals(paramStr)) {
                backJson.put("err", "签到参数paramStr为空!");
                // 参数不返回true
                backMsg(backJson, false, PluginResult.Status.ERROR);
                return;
            }

            // 获取小程序id
            String miniName = MyJsonUtils.getString(argsJsonObj, "miniName");

            //APP_ID 替换为你的应用从官方网站申请到的合法appID
            String APP_ID = "YOUR_WECHAT_APP_ID";

            // 实例化IWXAPI对象
            IWXAPI api = WXAPIFactory.createWXAPI(cordova.getActivity(), APP_ID, false);

            // 将该app注册到微信
            api.registerApp(APP_ID);

            // With paramStr "abc" the path below becomes "pages/index/index?para=abc".
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

            //填小程序的原始id
            req.userName = miniName ;

            //拉起小程序页面的可带参路径，不填默认拉起小程序首页。对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
            req.path = "pages/index/index?para="+paramStr;

            // 可选打开mini版本。默认正式版
            req.miniprogramType = 0;

            // 判断是否成功跳转微信
            boolean isJump = api.sendReq(req);

            // Sent under "toWechat" so the caller learns whether the request was handed to WeChat.
            backJson.put("toWechat", isJump);

            if (!isJump) {
                // keepCallback false ends the call here, since no broadcast is awaited.
                backMsg(backJson, false, PluginResult.Status.OK);
                return;
            }

            // keepCallback true leaves the callback open for the later broadcast result.
            backMsg(backJson, true, PluginResult.Status.OK);

            // Registered only after the first result, so the receiver is live only when WeChat was
            // opened.
            IntentFilter filter = new IntentFilter("com.alrovan.wechat.mybroadcastreceiver");
            receiver = new MyBroadcast();
            // From API 33 the receiver is marked not exported, so other apps' broadcasts do not
            // reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cordova.getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                cordova.getActivity().registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Sends through pushCallback, not a parameter, so coolMethod must set pushCallback before
     * calling this.
     */
    private void backMsg(JSONObject json, boolean isKeepCallBack, PluginResult.Status status) {
        PluginResult pluginResult = new PluginResult(status, json);
        // 是否保持通信（为true时可以多次返回信息进行监听）
        pluginResult.setKeepCallback(isKeepCallBack);
        pushCallback.sendPluginResult(pluginResult);
    }

    // 广播监听
    public static class MyBroadcast extends BroadcastReceiver {
        /**
         * Unregisters itself first so each registration delivers at most one result.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 解绑（只解绑自己，后注册的接收者各自解绑）
            pushActivity.unregisterReceiver(this);
            // 获取消息
            String wx_msg = intent.getExtras().getString("wx");
            JSONObject jsonObj = new JSONObject();
            try {
                // The "wx" extra becomes "wechatMsg" in the result.
                jsonObj.put("wechatMsg", wx_msg);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                //返回true可以多次调用
                result.setKeepCallback(false);
                // Guards against a callback that was never set.
                if (pushCallback != null) {
                    pushCallback.sendPluginResult(result);
                }
            } catch (JSONException ignored) { }
        }
    }
}
