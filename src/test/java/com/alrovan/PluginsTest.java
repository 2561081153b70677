/*
 * Robolectric tests that drive cordova plugins through TestPage on a started MainActivity. call
 * sends an action with JSON arguments and records each PluginResult, and await waits for a given
 * number of results and returns the latest. The tests cover echo, stored login data, and the
 * open-app handoff to a live or a cold-started page. They also cover beacon scanning under
 * shadowed location and Bluetooth, and WeChat sign-in, whose reply comes back through
 * WXEntryActivity's broadcast.
 */
package com.alrovan;

import static org.apache.cordova.TestPage.await;
import static org.apache.cordova.TestPage.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.alrovan.mobile.oa.shengjing.h5.MainActivity;
import com.alrovan.mobile.oa.shengjing.h5.wxapi.WXEntryActivity;
import com.alrovan.module.login.OALogin;
import com.alrovan.open.OpenActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import cordova.plugin.lan.sign.cordovaLanSign.cordovaLanSign;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestPage;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * A fresh page from TestPage.start before each test.
     */
    private MainActivity a;

    @Before
    public void start() {
        a = TestPage.start();
    }

    @Test
    public void firstPluginEchoesAndRefusesEmpty() throws Exception {
        assertEquals("你好", await(call(a, "FirstPlugin", "testFirstPlugin", "[\"你好\"]"), 1).getStrMessage());
        // An empty string argument comes back as an ERROR result instead of an echo.
        PluginResult r = await(call(a, "FirstPlugin", "testFirstPlugin", "[\"\"]"), 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
    }

    @Test
    public void moduleLogin() throws Exception {
        new OALogin(a).login("zhang", "pw1");
        assertEquals("{\"user\":\"zhang\",\"pw\":\"pw1\",\"status\":\"1\"}", getLogin());
        // A second login replaces the stored user rather than adding one; updateLoginStatus then
        // only flips status from "1" to "0".
        new OALogin(a).login("li", "pw2");
        assertEquals("{\"user\":\"li\",\"pw\":\"pw2\",\"status\":\"1\"}", getLogin());
        call(a, "Module", "updateLoginStatus", "[]");
        assertEquals("{\"user\":\"li\",\"pw\":\"pw2\",\"status\":\"0\"}", getLogin());
        call(a, "Module", "goBackApp", "[]");
        // goBackApp starts MainActivity; loginOut starts an activity whose action extra is
        // "logOut".
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        new OALogin(a).loginOut(a);
        assertEquals("logOut", shadowOf(a).getNextStartedActivity().getStringExtra("action"));
    }

    private String getLogin() throws JSONException {
        return await(call(a, "Module", "getLogin", "[]"), 1).getStrMessage();
    }

    private static Intent openIntent() {
        // The password holds a double quote, so the expected JSON in LOGIN shows it escaped, and
        // username is reported under the key name.
        return new Intent().putExtra("username", "zhang").putExtra("password", "p\"1");
    }

    private static final String LOGIN = "{\"name\":\"zhang\",\"password\":\"p\\\"1\"}";

    @Test
    public void openLiveAndColdStart() throws Exception {
        // A separate live page that has already called initialize, so the first half covers
        // OpenActivity reaching a running page.
        ActivityController<MainActivity> live = Robolectric.buildActivity(MainActivity.class).setup();
        TestPage.loaded(live.get());
        call(live.get(), "OpenPlugin", "initialize", "[]");
        Robolectric.buildActivity(OpenActivity.class, openIntent()).setup();
        WebView web = (WebView) TestPage.view(live.get()).getView();
        // With a live page, the login JSON is pushed by loading a javascript: URL into its
        // WebView.
        assertEquals("javascript:cordova.plugins.openPlugin.callback_data(" + LOGIN + ")", shadowOf(web).getLastLoadedUrl());
        // 主页面已销毁（进程还在）时冷启动
        live.destroy();
        // With no live page, OpenActivity starts MainActivity and finishes itself.
        OpenActivity open = Robolectric.buildActivity(OpenActivity.class, openIntent()).setup().get();
        Intent main = shadowOf(open).getNextStartedActivity();
        assertTrue(open.isFinishing());
        MainActivity m = TestPage.loaded(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        TestPage.Rec rec = call(m, "OpenPlugin", "initialize", "[]");
        // load()每200毫秒查看一次页面是否已调用initialize
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The cold-started page's initialize result carries the same login JSON once the poll has
        // run.
        assertEquals(LOGIN, rec.results.get(0).getStrMessage());
    }

    @Test
    public void beaconSightingsPushed() throws Exception {
        // A call with no argument at all throws JSONException out of call instead of producing a
        // result.
        assertThrows(JSONException.class, () -> call(a, "monitorBeacon", "coolMethod", "[]"));
        ShadowLocationManager gps = shadowOf(a.getSystemService(LocationManager.class));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, and next with Bluetooth off, the scan answers at once with an empty list.
        assertEquals("[]", await(call(a, "monitorBeacon", "coolMethod", "[\"ibeacon\"]"), 1).getMessage());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(bt).setEnabled(false);
        assertEquals("[]", await(call(a, "monitorBeacon", "coolMethod", "[\"ibeacon\"]"), 1).getMessage());
        shadowOf(bt).setEnabled(true);
        TestPage.Rec rec = call(a, "monitorBeacon", "coolMethod", "[\"ibeacon\"]");
        ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
        // Feeds two sightings to each registered scan callback.
        for (ScanCallback cb : scanner.getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(bt, 1));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(bt, 0xffff));
        }
        // The second push lists both sightings, so each push carries every beacon seen so far, and
        // both pushes keep the callback open.
        PluginResult r = await(rec, 2);
        assertEquals("[{\"major\":\"10\",\"minor\":\"1\",\"rssi\":\"-60\"},"
                + "{\"major\":\"10\",\"minor\":\"65535\",\"rssi\":\"-60\"}]", r.getMessage());
        assertTrue(rec.results.get(0).getKeepCallback() && r.getKeepCallback());
        assertEquals("OK", await(call(a, "monitorBeacon", "stopMonitoringForRegion", "[]"), 1).getStrMessage());
        // stopMonitoringForRegion unregisters every scan callback.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    /** iBeacon广播：major 10 */
    private static ScanResult beacon(BluetoothAdapter bt, int minor) {
        // Bytes 27 and 28 hold minor big-endian: 0xffff is stored as (byte) 0xff twice and
        // reported as 65535. Byte 26, with byte 25 left zero, gives major 10.
        byte[] adv = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15}, 0, adv, 0, 9);
        adv[26] = 10;
        adv[27] = (byte) (minor >> 8);
        adv[28] = (byte) minor;
        adv[29] = (byte) -59;
        // The plugin reports this RSSI of -60, not the value stored in the advertisement.
        return new ScanResult(bt.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(adv), -60, 0);
    }

    @Test
    public void lanSign() throws Exception {
        // The plugin keeps its adapter in a static field, so this reads that same instance and
        // toggles the state the plugin checks.
        BluetoothAdapter bt = ReflectionHelpers.getStaticField(cordovaLanSign.class, "mBluetoothAdapter");
        shadowOf(bt).setEnabled(false);
        TestPage.Rec rec = call(a, "cordovaLanSign", "coolMethod", "[{\"paramStr\":\"s1\"}]");
        // With Bluetooth off, the plugin asks to enable it and sends no result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertTrue(rec.results.isEmpty());
        shadowOf(bt).setEnabled(true);
        assertEquals("{\"err\":\"参数为空\"}", await(call(a, "cordovaLanSign", "coolMethod", "[\"\"]"), 1).getMessage());
        // An empty paramStr is an ERROR result with its own message, distinct from a bare empty
        // string argument.
        PluginResult r = await(call(a, "cordovaLanSign", "coolMethod", "[{\"paramStr\":\"\"}]"), 1);
        assertEquals("{\"err\":\"签到参数paramStr为空!\"}", r.getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        // 广播到来前签到了两次：两个接收者各自解绑
        call(a, "cordovaLanSign", "coolMethod", "[{\"paramStr\":\"s1\",\"miniName\":\"gh_1\"}]");
        // Only the second sign call's callback is followed through.
        rec = call(a, "cordovaLanSign", "coolMethod", "[{\"paramStr\":\"s1\",\"miniName\":\"gh_1\"}]");
        r = await(rec, 1);
        assertEquals("{\"toWechat\":true}", r.getMessage());
        // The first result says the request went to WeChat and keeps the callback open for the
        // reply.
        assertTrue(r.getKeepCallback());
        // 微信返回小程序消息
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "签到成功";
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // onResp broadcasts extMsg and finishes the entry activity.
        wx.onResp(resp);
        assertTrue(wx.isFinishing());
        // The broadcast arrives as the second result, wrapped as wechatMsg.
        assertEquals("{\"wechatMsg\":\"签到成功\"}", await(rec, 2).getMessage());
        assertFalse(shadowOf(a.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.getBroadcastReceiver() instanceof cordovaLanSign.MyBroadcast));
    }
}
