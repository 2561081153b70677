/*
 * Exercises the chat plugin through the Cordova bridge of a started main page against the local
 * backend. It covers login and logout, chat list order and badge, the message listener,
 * conversation removal, disconnect alerts, settings intents and brand. Every action goes through
 * hx(), and each answer is a Rec that await(rec, n) reads once its n-th result exists. The server
 * and page are new for each test. stop() waits for any login to settle and logs out, so the shared
 * chat client state does not carry into the next test.
 */
package com.alrovan.plugin.huanxin;

import static org.apache.cordova.TestPage.await;
import static org.apache.cordova.TestPage.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.alrovan.icmp.demo.activity.ChatActivity;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.alrovan.mobile.oa.shengjing.h5.MainActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.easeui.model.EaseAtMessageHelper;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestPage;
import org.apache.cordova.TestPage.Rec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import standin.backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class HuanXinPluginTest {
    /**
     * Rec status values are ordinals, so OK is stored as one to compare with.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private BackEndServer server;
    private MainActivity a;
    /**
     * Set by onEvent while the test is registered on the default EventBus. It is volatile so a
     * write from the posting thread is visible to the test thread.
     */
    private volatile String refreshed;

    @Before
    public void start() throws Exception {
        server = BackEndServer.start();
        a = TestPage.start();
    }

    @After
    public void stop() throws Exception {
        // 登录做完再退出，并等退出线程做完，免得它清掉下一个测试的会话
        until(() -> !EMClient.getInstance().isConnected() || TestPage.listening(a));
        if (TestPage.listening(a)) hx("imlogout", "");
        until(() -> !EMClient.getInstance().isConnected() && !TestPage.listening(a));
        server.stop();
    }

    private Rec hx(String action, String arg) throws Exception {
        // Wraps the argument in a JSON array and swaps single quotes for double, so tests write
        // JSON inline, e.g. {username:'x'} becomes [{username:"x"}].
        return TestPage.call(a, "HuanXinPlugin", action, "[" + arg.replace('\'', '"') + "]");
    }

    private void login() throws Exception {
        // imlogin answers with a JSON string, so a successful result is the quoted "OK".
        assertEquals("\"OK\"", TestPage.imlogin(a, server.baseUrl(), "zhangsan", "token-zhangsan", "1001"));
    }

    private Rec loginState() throws Exception {
        Rec r = hx("loginState", "");
        // Waits until the plugin holds this exact Rec as its login callback, so later alerts and
        // disconnects answer it.
        until(() -> ReflectionHelpers.getField(HuanXinPlugin.get(), "mLoginCallbackContext") == r);
        return r;
    }

    private Intent started() {
        Intent[] i = {null};
        // The array lets the lambda keep the intent it polled. Each poll consumes one started
        // intent.
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static AlertDialog dialog(AlertDialog old) {
        // Waits for a dialog different from old, so a second alert is not confused with the first.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Map<String, Object> attrs(String... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Called by EventBus through reflection when this test registers itself.
     */
    public void onEvent(EventBusReAdd e) {
        refreshed = e.getState();
    }

    @Test
    public void imloginSavesSettingsAndLoadsNotDisturb() throws Exception {
        // Clearing the list first proves the login itself reloads the not-disturb ids from the
        // backend.
        HuanxinUtil.get().setNotDisturbIds(null);
        login();
        assertEquals("zhangsan", EMClient.getInstance().getCurrentUser());
        assertEquals("zhangsan", SharePreferenceUtil.getStringData(a, "name"));
        assertEquals("token-zhangsan", SharePreferenceUtil.getStringData(a, "token"));
        until(() -> String.valueOf(HuanxinUtil.get().getNotDisturbIds()).contains("\"2002\""));
        // 再次登录不带 baseUrl：用保存的
        Constant.BASEURL = null;
        Rec m = hx("addMessageListener", "");
        await(m, 1);
        assertEquals(OK, await(hx("imlogin", "{username:'zhangsan',ext:{}}"), 1).getStatus());
        // The listener answers once on registration and again when the login completes. The test
        // waits for that second answer before checking the URL.
        await(m, 2); // 登录做完（登记监听时再报一次）
        assertEquals(server.baseUrl(), Constant.BASEURL);
    }

    @Test
    public void imloginEmptyUserIsNotFound() throws Exception {
        // An empty username answers user_not_found.
        assertEquals("\"user_not_found\"", TestPage.imlogin(a, server.baseUrl(), "", "token-zhangsan", "1001"));
    }

    @Test
    public void imloginAsksStoragePermission() throws Exception {
        String login = "{baseUrl:'" + server.baseUrl() + "',username:'zhangsan',ext:{}}";
        // 请求被取消：没有授权结果
        Rec cancelled = hx("imlogin", login);
        until(() -> shadowOf(a).getLastRequestedPermission() != null);
        // Empty result arrays, as after a cancelled request, make the login answer ERROR.
        a.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(PluginResult.Status.ERROR.ordinal(), await(cancelled, 1).getStatus());
        Rec first = hx("imlogin", login);
        // The retry's permission request uses code 1. Granting it lets that login answer OK.
        until(() -> shadowOf(a).getLastRequestedPermission().requestCode == 1);
        a.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("\"OK\"", await(first, 1).getMessage());
    }

    @Test
    public void imlogoutClearsNameAndListeners() throws Exception {
        login();
        hx("imlogout", "");
        // Logout clears the saved name, disconnects and removes the listener.
        until(() -> SharePreferenceUtil.getStringData(a, "name").isEmpty() && !EMClient.getInstance().isConnected() && !TestPage.listening(a));
        Rec rec = hx("addMessageListener", "");
        await(rec, 1);
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "hi", null);
        TestPage.idle(300);
        // Only the registration result arrives, so the delivered message got no answer after
        // logout.
        assertEquals(1, rec.results.size());
    }

    @Test
    public void chatOpensChatActivityOnlyWhenLoggedIn() throws Exception {
        String bean = "{chatType:'groupChat',from_user_id:'1001',to_user_id:'imgroup2001',to_username:'项目组',to_chatId:'2001'}";
        hx("chat", bean);
        // Before login the chat action only shows the network toast and starts nothing.
        until(() -> "网络出现问题，请尝试重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        login();
        hx("chat", bean);
        Intent i = started();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        // The group chat intent has type 2 and a bean carrying the group conversation id and
        // chatId.
        assertEquals(2, i.getIntExtra("type", 0));
        JSONObject b = new JSONObject(i.getStringExtra("bean"));
        assertEquals("imgroup2001", b.getString("to_user_id"));
        assertEquals("2001", b.getString("chatId"));
    }

    @Test
    public void chatListNewestFirstThenBadge() throws Exception {
        login();
        // Clearing conversations and setting unReadNum to -1 ensures the counts and the badge
        // below come only from these three messages.
        EMClient.getInstance().chatManager().getAllConversations().clear();
        Constant.unReadNum = -1;
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "你好", attrs("from_username", "李四",
                "from_headportrait", "h2", "from_chatId", "1002", "to_chatId", "1001")).setMsgTime(1000);
        EMServer.deliver("lisi", "imgroup2002", EMMessage.ChatType.GroupChat, "开会", attrs("from_username", "李四",
                "from_chatId", "1002", "to_chatId", "2002", "to_username", "综合部")).setMsgTime(3000);
        EMMessage sent = EMMessage.createTxtSendMessage("在吗", "wangwu");
        sent.setAttribute("from_chatId", "1001");
        sent.setAttribute("to_chatId", "1003");
        sent.setAttribute("to_username", "王五");
        EMClient.getInstance().chatManager().sendMessage(sent);
        sent.setMsgTime(2000);
        // A saved draft under "draft_" plus the conversation id replaces that entry's last message
        // with a draft-marked text.
        SharePreferenceUtil.setStringData(a, "draft_wangwu", "稍等");

        JSONArray list = new JSONArray(await(hx("getChatList", ""), 1).getMessage());
        assertEquals(3, list.length());
        JSONObject g = list.getJSONObject(0), w = list.getJSONObject(1), l = list.getJSONObject(2);
        // The group entry has one unread message, the sender's name before the text, and
        // notification 1.
        assertEquals("groupChat|1|李四:开会|综合部|1", g.get("chatType") + "|" + g.get("unreadMessagesCount") + "|"
                + g.get("lastMessage") + "|" + g.get("toChatNickName") + "|" + g.get("notification"));
        // The sent chat shows its draft and notification 0.
        assertEquals("wangwu|[草稿]稍等|王五|0", w.get("conversationId") + "|" + w.get("lastMessage") + "|"
                + w.get("toChatNickName") + "|" + w.get("notification"));
        assertEquals("singleChat|1|你好|李四|h2|1001|1002", l.get("chatType") + "|" + l.get("unreadMessagesCount") + "|"
                + l.get("lastMessage") + "|" + l.get("toChatNickName") + "|" + l.get("headImage") + "|"
                + l.get("from_chatId") + "|" + l.get("to_chatId"));
        // 未读 2 报给后台（返回 2+2 条通知），加待办 3 = 桌面角标 7
        until(() -> !shadowOf(a.getApplication()).getBroadcastIntents().isEmpty());
        Intent badge = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
        assertEquals(7, badge.getIntExtra("badge_count", 0));
        // The server stores the unread total 2 as the first user's badge.
        assertEquals(2, server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("badge").getAsInt());
    }

    @Test
    public void messageListenerAnswersEachDelivery() throws Exception {
        login();
        EventBus.getDefault().register(this);
        Rec rec = hx("addMessageListener", "");
        // Registering answers "11". Each delivery answers "11" again with keepCallback set, so the
        // callback stays live.
        assertEquals("\"11\"", await(rec, 1).getMessage());
        // A group message with the ALL at-list vibrates for 200 ms, marks the group as at-me and
        // posts a "refresh" EventBusReAdd.
        EMServer.deliver("lisi", "imgroup2001", EMMessage.ChatType.GroupChat, "@所有人 开会", attrs("em_at_list", "ALL"));
        assertEquals("\"11\"", await(rec, 2).getMessage());
        assertTrue(rec.results.get(1).getKeepCallback());
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        until(() -> shadowOf(v).getMilliseconds() == 200);
        assertTrue(EaseAtMessageHelper.get(a).getAtMeGroups().contains("imgroup2001"));
        assertEquals("refresh", refreshed);
        // Unregistering keeps this test instance from receiving events in later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void removeConversationDropsMessagesAndDraft() throws Exception {
        login();
        Rec rec = hx("addMessageListener", "");
        await(rec, 1);
        EMServer.deliver("wangwu", "zhangsan", EMMessage.ChatType.Chat, "hi", attrs("from_chatId", "1003", "to_chatId", "1001"));
        await(rec, 2);
        SharePreferenceUtil.setStringData(a, "draft_wangwu", "草稿");
        JSONArray list = new JSONArray(await(hx("getChatList", ""), 1).getMessage());
        for (int i = 0; i < list.length(); i++) {
            // Passes the chat list entry itself back as the removeConversation argument.
            if ("wangwu".equals(list.getJSONObject(i).getString("conversationId"))) hx("removeConversation", list.getString(i));
        }
        // Removal answers the listener a third time, deletes the conversation and empties its
        // draft.
        assertEquals("\"11\"", await(rec, 3).getMessage());
        assertNull(EMClient.getInstance().chatManager().getConversation("wangwu"));
        assertEquals("", SharePreferenceUtil.getStringData(a, "draft_wangwu"));
    }

    @Test
    public void wordHeadImageIsAFile() throws Exception {
        // The answer is a file URI, and the generated image must exist there.
        String uri = await(hx("getWordHeadImage", "{nickName:'张三'}"), 1).getStrMessage();
        assertTrue(new File(URI.create(uri)).exists());
    }

    @Test
    public void nativeAlertConfirmAnswersLoginState() throws Exception {
        // Confirming the native alert answers the pending login-state callback with OK and keeps
        // it open.
        Rec state = loginState();
        hx("showNativeAlert", "{alertContent:'请重新登录'}");
        AlertDialog d = dialog(null);
        assertEquals("请重新登录", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OK, await(state, 1).getStatus());
        assertTrue(state.results.get(0).getKeepCallback());
    }

    @Test
    public void disconnectAlertsAndNoNetworkToast() throws Exception {
        login();
        Rec state = loginState();
        // Each disconnect code shows its own alert text. Waiting on the state callback after the
        // first alert lets the second one be recognised as new.
        EMServer.disconnect(207);
        AlertDialog d = dialog(null);
        assertEquals("您的IM聊天权限已被管理员关闭，请退出后重新登录", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(state, 1);
        EMServer.disconnect(206);
        assertEquals("您的账号已在其他手机登录，如非本人操作请尽快重新登录后修改密码", shadowOf(dialog(d)).getMessage());
        assertEquals("该帐号在其他设备登录", ShadowToast.getTextOfLatestToast());
        // With no active network, disconnect code 2 only shows the network toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EMServer.disconnect(2);
        until(() -> "网络不好，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsScreens() throws Exception {
        // autorun opens the app details settings screen.
        hx("autorun", "");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        // With this manufacturer set, backstagerun targets that vendor's system manager package
        // instead.
        ShadowBuild.setManufacturer(Constant.HUAWEI);
        hx("backstagerun", "");
        assertEquals("com.huawei.systemmanager", started().getComponent().getPackageName());
    }

    @Test
    public void phoneBrand() throws Exception {
        ShadowBuild.setManufacturer(Constant.XIAOMI);
        // phoneBrand answers with the manufacturer string as set.
        assertEquals(Constant.XIAOMI, await(hx("phoneBrand", ""), 1).getStrMessage());
    }
}
