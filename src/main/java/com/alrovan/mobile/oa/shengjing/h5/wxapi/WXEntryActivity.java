/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand each incoming intent to the IWXAPI,
 * which calls back onReq or onResp on this activity. Only mini-program launch responses are acted
 * on: their extMsg is broadcast inside this app under a fixed action. The activity finishes after
 * every response, whether or not it was forwarded.
 */
package com.alrovan.mobile.oa.shengjing.h5.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调：小程序返回的extMsg转发给cordovaLanSign的广播
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 与cordovaLanSign相同的APP_ID
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when this already running
        // activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof WXLaunchMiniProgram.Resp) {
            Intent intent = new Intent("com.alrovan.wechat.mybroadcastreceiver");
            // Limiting the broadcast to getPackageName keeps it inside this app; PluginsTest shows
            // cordovaLanSign's receiver turning the "wx" extra into a wechatMsg result.
            intent.setPackage(getPackageName());
            intent.putExtra("wx", ((WXLaunchMiniProgram.Resp) resp).extMsg);
            sendBroadcast(intent);
        }
        finish();
    }
}
