/*
 * Drives the group detail, contact picker and all-members screens under Robolectric against a
 * local backend server. Each test checks what the screens show and what they change in the
 * server's JSON data. Each test logs in through the web page first, then opens screens with
 * open(), which records every controller so stop() can destroy them. Helpers read state back from
 * the server (group, members) and from the screens (grid, shown). until() waits out the
 * asynchronous requests before any assertion. members() folds each member's notification flag into
 * one string, so one assertEquals covers membership and mute state together.
 */
package com.alrovan.icmp.demo.activity;

import static com.alrovan.icmp.demo.activity.Screens.*;
import static org.apache.cordova.TestPage.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.allen.library.SuperTextView;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.easeui.ui.EaseGroupListener;

import org.apache.cordova.TestPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    /**
     * A new server is started for every test by start() and stopped in stop(), after the opened
     * activities are destroyed.
     */
    BackEndServer server;
    /**
     * Holds every controller made by open(), in opening order. JUnit creates a new test instance
     * per test method, so the list starts empty each time and is never cleared.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = BackEndServer.start();
    }

    // 关掉打开的页面，群监听随之注销
    @After
    public void stop() {
        for (ActivityController<?> c : opened) c.destroy();
        server.stop();
    }

    void login(String account, String id) throws Exception {
        // The token is derived from the account, e.g. account 1001's login name gets "token-" plus
        // that name, matching the token the backend data expects.
        TestPage.imlogin(TestPage.start(), server.baseUrl(), account, "token-" + account, id);
    }

    <T extends Activity> T open(Class<T> cls, Intent i) {
        // setClassName pins the component to the app's package so the intent resolves to the
        // requested class. setup() runs create, start and resume before get() returns the
        // activity.
        ActivityController<T> c = Robolectric.buildActivity(cls, i.setClassName("com.alrovan.mobile.oa.shengjing.h5", cls.getName())).setup();
        opened.add(c);
        return c.get();
    }

    // 聊天页面打开群详情的 Intent；等成员和是否组织群两个请求都回来（或失败）
    GroupDetailsActivity details(String groupId) {
        // The conversation id is the group id prefixed with "imgroup", e.g. 2001 gives
        // imgroup2001, the same form used for conversations in the other tests.
        GroupDetailsActivity a = open(GroupDetailsActivity.class, new Intent().putExtra("groupId", groupId).putExtra("huanxinId", "imgroup" + groupId).putExtra("groupName", "项目组"));
        View n = view(a, "st_change_group_name");
        // Returns on the first of three signs: the owner's add button shown, the rename row
        // disabled, or the failure toast. Callers must assert which case they got.
        until(() -> a.getRightLayout().getVisibility() == View.VISIBLE || !n.isEnabled() || "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        return a;
    }

    /**
     * Returns the visibility constant rather than a boolean, so callers compare it with
     * View.VISIBLE or View.GONE.
     */
    static int shown(Activity a, String id) {
        return view(a, id).getVisibility();
    }

    /**
     * Linear scan of the server's live groups array, so edits to the returned object change what
     * the server serves. Returns null when no group has the id, which the dissolve check relies
     * on.
     */
    JsonObject group(String id) {
        for (JsonElement g : server.data().getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("id").getAsString().equals(id)) return g.getAsJsonObject();
        }
        return null;
    }

    String members(String id) {
        String s = "";
        // Each member id is followed by a space when notification is on, or by "- " when it is
        // off, then trimmed. For example, 1001 muted and 1002 not gives "1001- 1002". A missing
        // group throws a NullPointerException here.
        for (JsonElement m : group(id).getAsJsonArray("members")) s += m.getAsJsonObject().get("memberId").getAsString() + (m.getAsJsonObject().get("notification").getAsBoolean() ? " " : "- ");
        return s.trim();
    }

    static int grid(Activity a) {
        // Counts adapter items rather than laid-out children, so the number is available without a
        // layout pass.
        return ((GridView) view(a, "gridview")).getAdapter().getCount();
    }

    static void rename(SuperTextView name, String text) {
        // The click opens an input dialog whose view is the EditText. ok() then presses its
        // positive button and idles.
        name.performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }

    static Intent result(Activity a) {
        // Asserting that the activity is finishing first ensures the result intent read next is
        // the final one.
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void ownerRenamesMutesAddsAndDissolves() throws Exception {
        login("zhangsan", "1001");
        // Removing the third member and adding contact 1004 to the first user leaves a two-member
        // group. It also gives the picker one contact that is not yet in the group.
        group("2001").getAsJsonArray("members").remove(2);
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("contacts").add("1004");
        GroupDetailsActivity a = details("2001");
        assertEquals(3, grid(a));
        assertEquals(View.VISIBLE, shown(a, "btn_exitdel_grp"));
        assertEquals(View.GONE, shown(a, "btn_exit_grp"));
        // 改群名：空名不提交
        SuperTextView name = view(a, "st_change_group_name");
        assertEquals("项目组", name.getRightString());
        // A single space is treated as empty: only the toast appears, and the name is unchanged.
        rename(name, " ");
        assertEquals("群名称不能为空", ShadowToast.getTextOfLatestToast());
        rename(name, "新项目组");
        until(() -> "新项目组".equals(name.getRightString()));
        assertEquals("新项目组", name.getRightString());
        assertEquals("新项目组", group("2001").get("groupName").getAsString());
        // 消息免打扰
        view(a, "rl_switch_block_groupmsg").performClick();
        // The not-disturb list prints its ids in quotes, so the wait matches the quoted group id.
        until(() -> String.valueOf(HuanxinUtil.get().getNotDisturbIds()).contains("\"2001\""));
        // The mute is stored on the server as 1001's notification flag turning off, shown here as
        // "1001- 1002".
        assertEquals("1001- 1002", members("2001"));
        assertTrue(HuanxinUtil.get().getNotDisturbIds().contains("\"2001\""));
        // 添加成员：选择页面（已在群里的不可选）的结果经请求 0 回来
        a.getRightLayout().performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // existName carries the current member ids, which the picker marks as not selectable.
        assertEquals(Arrays.asList("1001", "1002"), pick.getStringArrayListExtra("existName"));
        SelectContactsActivity s = open(SelectContactsActivity.class, pick);
        assertTrue(s.getRightTxt().isShown());
        ListView l = list(s);
        until(() -> l.getChildCount() > 0 && ((ImageView) view(l.getChildAt(0), "avatar")).getDrawable() != null);
        // The first tapped name is already a member, so only the two new names come back. The
        // result string starts with a space.
        for (String n : new String[]{"李四", "王五", "赵六"}) tap(s, n);
        s.getRightLayout().performClick();
        assertEquals(" 王五 赵六", result(s).getStringExtra("name"));
        // Feeds the picker's result back to the details page as the answer to its pick request.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result(s));
        until(() -> grid(a) == 5);
        assertEquals("1001- 1002 1003 1004", members("2001"));
        assertEquals(5, grid(a));
        // The renamed title survives the member reload.
        assertEquals("新项目组", name.getRightString());
        // 解散
        view(a, "btn_exitdel_grp").performClick();
        // Confirming dissolve removes the group from the server data and finishes the page with
        // RESULT_OK.
        assertEquals("确定解散群组吗?", shadowOf(dialog()).getMessage().toString());
        ok();
        until(a::isFinishing);
        assertNull(group("2001"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void memberClearsHistoryAndExits() throws Exception {
        login("lisi", "1002");
        // Delivers one group message first, so there is history to clear.
        EMServer.deliver("zhangsan", "imgroup2001", EMMessage.ChatType.GroupChat, "大家好", Collections.<String, Object>emptyMap());
        GroupDetailsActivity a = details("2001");
        assertEquals(View.GONE, shown(a, "btn_exitdel_grp"));
        view(a, "clear_all_history").performClick();
        ok();
        // After the clear the conversation still exists but holds no messages, and the page stays
        // open.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation("imgroup2001").getAllMessages().size());
        assertFalse(a.isFinishing());
        // 禁言名单变化时重新载入成员
        int n = grid(a);
        // Editing the server data alone does not refresh the grid. The mute-list change event
        // makes the page reload, and the grid then drops by one.
        group("2001").getAsJsonArray("members").remove(2);
        EMServer.removeMutes("2001", Collections.singletonList("wangwu"));
        until(() -> grid(a) == n - 1);
        view(a, "btn_exit_grp").performClick();
        ok();
        until(a::isFinishing);
        // After leaving, only 1001 remains on the server, and the local conversation for the group
        // is gone.
        assertEquals("1001", members("2001"));
        assertNull(EMClient.getInstance().chatManager().getConversation("imgroup2001"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void orgGroupEmptyAndFailedAnswers() throws Exception {
        login("zhangsan", "1001");
        // Group 2002 shows four cells, and for the owner it shows neither the add button nor the
        // exit button.
        GroupDetailsActivity a = details("2002");
        assertEquals(4, grid(a));
        assertEquals(View.GONE, a.getRightLayout().getVisibility());
        assertEquals(View.GONE, shown(a, "btn_exit_grp"));
        // Removing index 0 three times strips the first three members before the page is reopened.
        group("2002").getAsJsonArray("members").remove(0);
        group("2002").getAsJsonArray("members").remove(0);
        group("2002").getAsJsonArray("members").remove(0);
        a = details("2002");
        assertEquals(1, grid(a));
        assertEquals(View.GONE, shown(a, "btn_exit_grp") | shown(a, "btn_exitdel_grp") | a.getRightLayout().getVisibility());
        // Unknown group 9999 ends in the failure toast, and the grid still holds one cell.
        a = details("9999");
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(a));
    }

    @Test
    public void allMembersOwnerDeletesAndOpensUser() throws Exception {
        login("zhangsan", "1001");
        GroupDetailsActivity a = details("2001");
        GridView g = view(a, "gridview");
        // Builds grid cell 3 straight from the adapter, with no layout needed, and clicks its
        // all-members control.
        view(g.getAdapter().getView(3, null, g), "tv_all").performClick();
        // Replays the intent the details page started into a real AllGroupMemberActivity.
        AllGroupMemberActivity m = open(AllGroupMemberActivity.class, shadowOf(a).getNextStartedActivity());
        RecyclerView rv = view(m, "rv_list");
        until(() -> rv.getChildCount() > 0);
        assertEquals(3, rv.getChildCount());
        // Deleting the second row and confirming removes that member on the server. Both the list
        // and the details grid shrink.
        view(rv.getChildAt(1), "tv_delete").performClick();
        ok();
        until(() -> grid(a) == 3);
        assertEquals("1001 1003-", members("2001"));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(3, grid(a));
        // Clicking the first row starts UserInfoActivity with that member's id.
        view(rv.getChildAt(0), "rl_group").performClick();
        Intent u = shadowOf(m).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), u.getComponent().getClassName());
        assertEquals("1001", u.getStringExtra("to_user_id"));
        // 别的群的移出、解散不关闭本页；被移出本群时关闭
        int[] seen = {0};
        EaseGroupListener after = new EaseGroupListener() {
            public void onUserRemoved(String groupId, String groupName) { seen[0]++; }
            public void onGroupDestroyed(String groupId, String groupName) { seen[0]++; }
        };
        EMClient.getInstance().groupManager().addGroupChangeListener(after);
        EMServer.removeUser("imgroup2002", "其他群");
        EMServer.destroyGroup("imgroup2002", "其他群");
        until(() -> seen[0] == 2);
        EMClient.getInstance().groupManager().removeGroupChangeListener(after);
        assertFalse(a.isFinishing());
        // Being removed from the page's own group finishes it.
        EMServer.removeUser("imgroup2001", "项目组");
        until(a::isFinishing);
    }

    // ChatActivity 输入 @ 时打开的选择页面
    @Test
    public void pickAtAllDeleteAndVideo() throws Exception {
        login("zhangsan", "1001");
        // With type 1, confirming with nothing selected returns the "atall" flag. list(s) only
        // waits for the adapter to load.
        SelectContactsActivity s = open(SelectContactsActivity.class, new Intent().putExtra("type", 1).putExtra("groupId", "2001").putExtra("isSingle", false));
        list(s);
        s.getRightLayout().performClick();
        assertEquals("atall", result(s).getStringExtra("@flag"));
        // Type 3 returns the selected user ids as a string array.
        s = open(SelectContactsActivity.class, new Intent().putExtra("type", 3).putExtra("groupId", "2001"));
        tap(s, "王五");
        s.getRightLayout().performClick();
        assertArrayEquals(new String[]{"wangwu"}, result(s).getStringArrayExtra("list"));
        // Type 5 in single-select mode returns one id in the same array form.
        s = open(SelectContactsActivity.class, new Intent().putExtra("type", 5).putExtra("isSingle", true));
        tap(s, "李四");
        s.getRightLayout().performClick();
        assertArrayEquals(new String[]{"lisi"}, result(s).getStringArrayExtra("list"));
    }

    // ChatActivity 转发消息时打开的选择页面
    @Test
    public void forwardToGroup() throws Exception {
        login("zhangsan", "1001");
        ChatParamBean bean = new ChatParamBean("zhangsan", "张三", "", "lisi", "李四", "", "1002");
        // Forwarding mode shows the list header. Its change-group row starts a second picker for a
        // result, which is opened directly here.
        SelectContactsActivity s = open(SelectContactsActivity.class, new Intent().putExtra("type", 4).putExtra("isSingle", true).putExtra("forward_msg_id", "m1").putExtra("bean", bean));
        assertEquals(View.VISIBLE, shown(s, "list_head"));
        view(s, "stv_change_group").performClick();
        SelectContactsActivity g = open(SelectContactsActivity.class, shadowOf(s).getNextStartedActivityForResult().intent);
        tap(g, "项目组");
        // Tapping the group asks for confirmation with the group name in the message.
        assertEquals("确定转发给 项目组 吗？", shadowOf(dialog()).getMessage().toString());
        ok();
        Intent c = shadowOf(g).getNextStartedActivity();
        // Confirming starts the group chat with type 2 and finishes the picker with RESULT_OK. The
        // bean extra is a JSON string, so its target id is matched by substring.
        assertEquals(2, c.getIntExtra("type", 0));
        assertTrue(c.getStringExtra("bean").contains("\"to_user_id\":\"imgroup2001\""));
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
    }
}
