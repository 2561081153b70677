/*
 * Checks that the main activity loads the bundled index page and resolves each configured plugin
 * name to the expected class. It also checks that a logOut intent reaches the page as a document
 * event.
 */
package com.alrovan.mobile.oa.shengjing.h5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.TestPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageAndResolvesEveryPlugin() {
        MainActivity activity = TestPage.start();
        CordovaWebView view = TestPage.view(activity);
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) view.getView()).getLastLoadedUrl());
        // Each row pairs a service name with its expected class name. An unresolved service throws
        // a NullPointerException at getClass rather than failing the assertion.
        String[][] services = {
                {"HuanXinPlugin", "com.alrovan.plugin.huanxin.HuanXinPlugin"},
                {"Module", "com.alrovan.module.Module"},
                {"OpenPlugin", "com.alrovan.open.OpenPlugin"},
                {"monitorBeacon", "com.alrovan.monitorBeacon.monitorBeacon"},
                {"FirstPlugin", "cordova.plugin.first.plugin.FirstPlugin"},
                {"cordovaLanSign", "cordova.plugin.lan.sign.cordovaLanSign.cordovaLanSign"}};
        for (String[] s : services) {
            assertEquals(s[1], view.getPluginManager().getPlugin(s[0]).getClass().getName());
        }
    }

    @Test
    public void logOutIntentTellsThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the page to finish loading, so the javascript URL sent later is the last
        // loaded URL.
        TestPage.loaded(controller.get());
        // newIntent delivers onNewIntent to the already-running activity.
        controller.newIntent(new Intent().putExtra("action", "logOut"));
        WebView webView = (WebView) TestPage.view(controller.get()).getView();
        assertEquals("javascript:cordova.fireDocumentEvent('logOut');", shadowOf(webView).getLastLoadedUrl());
    }
}
