/*
 * Cordova host activity that loads the launch page and hands the launching intent, and each later
 * one, to OpenActivity.load; an intent whose action extra is logOut also fires a logOut document
 * event in the web page.
 */
package com.alrovan.mobile.oa.shengjing.h5;

import android.content.Intent;
import android.os.Bundle;

import com.alrovan.open.OpenActivity;

import org.apache.cordova.CordovaActivity;

/**
 * 启动页：承载H5页面的Cordova容器
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest intent from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * 其他应用登录(OpenActivity)与原生页面登出(OALogin.loginOut)都通过Intent回到这里
     */
    private void handleIntent(Intent intent) {
        OpenActivity.load(intent);
        if ("logOut".equals(intent.getStringExtra("action"))) {
            // Runs cordova.fireDocumentEvent inside the page, so web code listening for 'logOut'
            // can react.
            appView.loadUrl("javascript:cordova.fireDocumentEvent('logOut');");
        }
    }
}
