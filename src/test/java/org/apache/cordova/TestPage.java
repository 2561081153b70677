package org.apache.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.alrovan.mobile.oa.shengjing.h5.MainActivity;
import com.hyphenate.chat.EMClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the page's side of the Cordova bridge, and waiting for answers (the clock moves on). */
public final class TestPage {

    /** A CallbackContext that records every answer, as the page's callback would receive it. */
    public static class Rec extends CallbackContext {
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

        public Rec() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    }

    public static MainActivity start() {
        return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The page counts as loaded: ends Cordova's 20 s load timeout, whose error dialog would pop up in a later test. */
    public static <T extends CordovaActivity> T loaded(T a) {
        a.appView.stopLoading();
        return a;
    }

    public static CordovaWebView view(CordovaActivity a) {
        return a.appView;
    }

    /** As PluginManager.exec: the service's plug-in gets the raw JSON arguments. */
    public static Rec call(CordovaActivity a, String service, String action, String argsJson) throws JSONException {
        Rec rec = new Rec();
        if (!a.appView.getPluginManager().getPlugin(service).execute(action, argsJson, rec)) {
            rec.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return rec;
    }

    public static PluginResult await(Rec rec, int n) {
        until(() -> rec.results.size() >= n);
        return rec.results.get(n - 1);
    }

    /** Idles the main looper in small steps until the condition holds; fails after 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String imlogin(CordovaActivity a, String baseUrl, String username, String token, String chatId)
            throws JSONException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONObject ext = new JSONObject().put("from_user_id", username).put("from_username", username)
                .put("from_headportrait", "");
        JSONObject args = new JSONObject().put("baseUrl", baseUrl).put("pushUrl", "").put("token", token)
                .put("chatId", chatId).put("chatKey", "test#key").put("username", username).put("ext", ext);
        String answer = await(call(a, "HuanXinPlugin", "imlogin", "[" + args + "]"), 1).getMessage();
        if (answer.equals("\"OK\"")) until(() -> listening(a)); // the listeners are registered right after the answer
        return answer;
    }

    /** Whether the page's HuanXinPlugin is registered as IM connection listener (imlogin adds it last, imlogout removes it last). */
    public static boolean listening(CordovaActivity a) {
        return ((List<?>) ReflectionHelpers.getField(EMClient.getInstance(), "connectionListeners")).contains(
                ReflectionHelpers.getField(a.appView.getPluginManager().getPlugin("HuanXinPlugin"), "emConnectionListener"));
    }
}
