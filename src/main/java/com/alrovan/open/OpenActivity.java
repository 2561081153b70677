/*
 * Relays a username and password from the launching intent to the web layer and finishes without
 * showing any UI. If OpenPlugin still holds a WebView, the login JSON is passed straight to a JS
 * function. Otherwise MainActivity is started with that JSON in the "name" extra, and load later
 * hands it to OpenPlugin's stored callback once JS has registered it.
 */
package com.alrovan.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alrovan.mobile.oa.shengjing.h5.MainActivity;

import org.json.JSONObject;

/**
 * 中转Activity
 */
public class OpenActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
    	String username = getIntent().getStringExtra("username");
		String password = getIntent().getStringExtra("password");
		// values are quoted and escaped so they cannot break out of the JSON / script
		String loginData = "{\"name\":" + JSONObject.quote(String.valueOf(username)) + "," + "\"password\":" + JSONObject.quote(String.valueOf(password)) + "}";
        if (OpenPlugin.cordovaWebView != null ) {
            //activity没有被杀
            String js = "javascript:cordova.plugins.openPlugin.callback_data(" + loginData +")";
            OpenPlugin.cordovaWebView.loadUrl(js);
            finish();
        }else {
            //app被杀了
            Intent mainIntent = new Intent(OpenActivity.this,MainActivity.class);
            // load reads this "name" extra back after the cold start.
            mainIntent.putExtra("name",loginData);
            startActivity(mainIntent);
            finish();
        }
    }

    public static void load(final Intent intent) {
        // Does nothing when the intent carries no "name" extra.
        if (null != intent.getStringExtra("name")) {
            final String name = intent.getStringExtra("name");
            // The Handler binds to the calling thread's Looper, so load must run on a thread that
            // has one.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OpenPlugin.callbackContext != null) {
                        OpenPlugin.callbackContext.success(name);
                    }else {
                        // Re-posts the same Runnable every 200 ms with no limit until JS has
                        // called the plugin's "initialize" action.
                        handler.postDelayed(this,200);
                    }
                }
            },0);
        }
    }
}
