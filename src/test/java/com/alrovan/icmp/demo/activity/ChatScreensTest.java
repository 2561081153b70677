/*
 * Robolectric tests of the chat screens, driven from a MainActivity page against a BackEndServer
 * started for each test, whose data() the tests read back. Each test logs the IM client in with
 * the server's base URL. Screens are built from the intents that the page or another screen
 * starts, and results are handed between screens with back or receiveResult. ctl always holds the
 * controller of the last screen built by open.
 */
package com.alrovan.icmp.demo.activity;

import static com.alrovan.icmp.demo.activity.Screens.*;
import static org.apache.cordova.TestPage.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.CustomChatRow;
import com.alrovan.icmp.demo.huanxinutil.GlideRoundCornerTransform;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.alrovan.mobile.oa.shengjing.h5.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMServer;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.model.EaseImageCache;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowNormalFileActivity;
import com.hyphenate.easeui.utils.EaseImageUtils;

import org.apache.cordova.TestPage;
import de.greenrobot.event.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * The page whose HuanXinPlugin calls open the chat screens.
     */
    MainActivity page;
    BackEndServer server;
    ActivityController<? extends Activity> ctl;

    @Before
    public void login() throws Exception {
        page = TestPage.start();
        server = BackEndServer.start();
        // Logs in as the test account with its token and its server chat id.
        TestPage.imlogin(page, server.baseUrl(), "zhangsan", "token-zhangsan", "1001");
        // The EMClient singleton keeps conversations across tests, so they are cleared and each
        // test starts empty.
        EMClient.getInstance().chatManager().getAllConversations().clear();
    }

    @After
    public void stop() {
        // Stops the server after each test.
        server.stop();
    }

    // 页面的 chat 调用打开的聊天页面
    ChatActivity chat(String type, String to, String name, String chatId) throws Exception {
        // The argument uses single quotes and bare keys, which org.json parsing accepts. chatId is
        // the peer's server id, and to_user_id is its IM account and conversation id.
        TestPage.call(page, "HuanXinPlugin", "chat", "[{chatType:'" + type + "',from_user_id:'zhangsan',from_username:'张三',to_user_id:'"
                + to + "',to_username:'" + name + "',to_headportrait:'h.png',chatId:'" + chatId + "'}]");
        return open(ChatActivity.class);
    }

    // 打开最近一个被启动的页面
    Intent next() {
        // A one-element array because the lambda must write a local. getNextStartedActivity
        // removes the intent it returns, so consecutive calls give different intents, and the
        // tests also read starts made by other screens through it.
        Intent[] i = {null};
        until(() -> (i[0] = shadowOf(page).getNextStartedActivity()) != null);
        return i[0];
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(cls, next());
    }

    <T extends Activity> T open(Class<T> cls, Intent i) {
        // Fails at once when the started screen is not the expected class.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup runs create, start and resume; the controller is kept in ctl for later lifecycle
        // steps.
        ctl = Robolectric.buildActivity(cls, i).setup();
        return cls.cast(ctl.get());
    }

    // 子页面的结果交回父页面
    static void back(Activity parent, Activity child) {
        // The child's own intent is passed as the request so receiveResult can match the parent's
        // pending request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static EMConversation conv(String id) {
        return EMClient.getInstance().chatManager().getConversation(id);
    }

    static String body(EMMessage m) {
        return ((EMTextMessageBody) m.getBody()).getMessage();
    }

    static String row(ListView l, int i) {
        // Builds a fresh row view for position i with a null convertView and joins text1 and
        // text2, giving "sender|body".
        View v = l.getAdapter().getView(i, null, l);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /**
     * Appends to the input, then calls sendText with a null view as the send button would.
     */
    void send(ChatActivity c, String text) {
        ((EditText) view(c, "et_input")).append(text);
        c.sendText(null);
    }

    Intent longPress(ChatActivity c, int i) {
        ListView l = view(c, "list");
        // Calls the long-click listener directly, passing the position as the id too; next then
        // returns the menu screen's intent.
        l.getOnItemLongClickListener().onItemLongClick(l, null, i, i);
        return next();
    }

    // 通知和自定义消息行长按没有菜单
    void noMenu(ChatActivity c, int i) {
        ListView l = view(c, "list");
        l.getOnItemLongClickListener().onItemLongClick(l, null, i, i);
        // Checked at once without polling, since a menu start would already be recorded.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    // 可见的文字，依次以 | 结尾
    static String texts(View v) {
        // A hidden view contributes nothing, its children included. A TextView ends the descent,
        // and group children are visited in order, so visible TextViews "A", "" and "B" give
        // "A|B|".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "|" : "";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    JsonObject user(String account) {
        // Scans the server's users array for the account and returns null when none matches.
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("account").getAsString().equals(account)) return e.getAsJsonObject();
        }
        return null;
    }

    static void refresh() {
        // Posted after messages are added straight through chatManager, before the list is read.
        EventBus.getDefault().post(new EventBusReAdd("refresh", null, null));
    }

    static Map<String, Object> from(String name) {
        // Attribute map for EMServer.deliver that sets the sender's display name.
        return Collections.<String, Object>singletonMap("from_username", name);
    }

    @Test
    public void singleChat() throws Exception {
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        assertEquals("李四", text(c, "title"));
        send(c, "你好");
        // The sent message carries both names, both chat ids and the peer's avatar as string
        // attributes.
        EMMessage sent = conv("lisi").getLastMessage();
        assertEquals("你好", body(sent));
        for (String kv : new String[]{"from_username=张三", "from_chatId=1001", "to_username=李四", "to_headportrait=h.png", "to_chatId=1002"}) {
            assertEquals(kv, kv.split("=")[0] + "=" + sent.getStringAttribute(kv.split("=")[0], null));
        }
        // 收到的消息
        EMMessage got = EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "在吗", from("李四"));
        ListView list = view(c, "list");
        // Opening the chat marks incoming messages read, so the unread count must drop to 0.
        until(() -> list.getCount() == 2 && conv("lisi").getUnreadMsgCount() == 0);
        assertEquals("张三|你好", row(list, 0));
        assertEquals("李四|在吗", row(list, 1));
        assertEquals(0, conv("lisi").getUnreadMsgCount());
        // 自定义消息行
        Constructor<EMMessage> k = EMMessage.class.getDeclaredConstructor(EMMessage.Type.class, EMMessageBody.class, String.class);
        k.setAccessible(true);
        EMMessage cmd = k.newInstance(EMMessage.Type.CMD, null, "lisi");
        cmd.setAttribute("cmd_text", "李四加入了聊天");
        EMClient.getInstance().chatManager().sendMessage(cmd);
        refresh();
        View custom = list.getAdapter().getView(2, null, list);
        assertTrue(custom instanceof CustomChatRow);
        assertEquals("李四加入了聊天", ((TextView) ((ViewGroup) custom).getChildAt(0)).getText().toString());
        noMenu(c, 2);
        // 长按菜单的结果：复制、撤回、删除、转发
        shadowOf(c).receiveResult(longPress(c, 0), ContextMenuActivity.RESULT_CODE_COPY, null);
        assertEquals("你好", ((ClipboardManager) c.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        shadowOf(c).receiveResult(longPress(c, 0), ContextMenuActivity.RESULT_CODE_RECALL, null);
        EMMessage revoke = conv("lisi").getAllMessages().get(0);
        // Recall replaces the message with a REVOKE_FLAG text whose msgId attribute names the
        // recalled message; the row then shows a notice and has no menu.
        assertEquals("REVOKE_FLAG", body(revoke));
        assertEquals(sent.getMsgId(), revoke.getStringAttribute("msgId"));
        assertEquals("张三|张三撤回了一条消息", row(list, 0));
        assertEquals("李四|在吗", row(list, 1));
        noMenu(c, 0);
        shadowOf(c).receiveResult(longPress(c, 1), ContextMenuActivity.RESULT_CODE_DELETE, null);
        // Deleting row 1 leaves the notice and the custom row, and the message is gone from the
        // conversation as well.
        assertEquals(2, list.getCount());
        assertNull(conv("lisi").getMessage(got.getMsgId(), false));
        send(c, "转发我");
        // The message just sent is row 2, after the notice and the custom row.
        shadowOf(c).receiveResult(longPress(c, 2), ContextMenuActivity.RESULT_CODE_FORWARD, null);
        Intent fw = next();
        // type 4 with isSingle and forward_msg_id marks a single-message forward, and bean carries
        // the current chat's parameters.
        assertEquals(4, fw.getIntExtra("type", 0));
        assertTrue(fw.getBooleanExtra("isSingle", false));
        assertEquals(conv("lisi").getLastMessage().getMsgId(), fw.getStringExtra("forward_msg_id"));
        assertEquals("lisi", ((ChatParamBean) fw.getSerializableExtra("bean")).getTo_user_id());
        // 转发给王五：选人页确认后关闭本页，打开与王五的聊天，消息随之发出
        SelectContactsActivity s = open(SelectContactsActivity.class, fw);
        tap(s, "王五");
        ok();
        assertTrue(c.isFinishing());
        // The newly opened chat is the one held in ChatActivity.activityInstance.
        assertSame(open(ChatActivity.class), ChatActivity.activityInstance);
        assertEquals("转发我", body(conv("wangwu").getLastMessage()));
        assertEquals("王五", conv("wangwu").getLastMessage().getStringAttribute("to_username"));
    }

    @Test
    public void draft() throws Exception {
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        send(c, "你好");
        ((EditText) view(c, "et_input")).setText("草稿");
        // Destroying the screen stores the input as a draft and clears activityInstance;
        // getChatList then previews it with a draft prefix.
        ctl.pause().stop().destroy();
        assertNull(ChatActivity.activityInstance);
        assertTrue(TestPage.await(TestPage.call(page, "HuanXinPlugin", "getChatList", "[{}]"), 1).getMessage().contains("[草稿]草稿"));
        c = chat("singleChat", "lisi", "李四", "1002");
        assertEquals("草稿", text(c, "et_input"));
        // Reopening refills the input and blanks the stored draft_ key.
        assertEquals("", SharePreferenceUtil.getStringData(c, "draft_lisi"));
    }

    @Test
    public void groupChat() throws Exception {
        // A group message whose em_at_list names this account puts the group in the at-me set;
        // opening its chat removes it.
        EMServer.deliver("lisi", "imgroup2001", EMMessage.ChatType.GroupChat, "@张三 看看",
                Collections.<String, Object>singletonMap("em_at_list", new JSONArray("['zhangsan']")));
        until(() -> EaseAtMessageHelper.get(page).getAtMeGroups().contains("imgroup2001"));
        assertTrue(EaseAtMessageHelper.get(page).getAtMeGroups().contains("imgroup2001"));
        ChatActivity g = chat("groupChat", "imgroup2001", "项目组", "2001");
        assertFalse(EaseAtMessageHelper.get(page).getAtMeGroups().contains("imgroup2001"));
        // 输入 @ 选人
        ((EditText) view(g, "et_input")).append("@");
        SelectContactsActivity s = open(SelectContactsActivity.class);
        // Typing @ opens the contact picker with type 1 and the group's server id.
        assertEquals("1|2001", s.getIntent().getIntExtra("type", 0) + "|" + s.getIntent().getStringExtra("groupId"));
        tap(s, "李四");
        back(g, s);
        // Picking a member inserts "@", the name and a space; the sent message's em_at_list holds
        // the member's IM account.
        assertEquals("@李四 ", text(g, "et_input"));
        g.sendText(null);
        EMMessage m = conv("imgroup2001").getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, m.getChatType());
        assertEquals("[\"lisi\"]", m.getJSONArrayAttribute("em_at_list").toString());
        // 群详情，返回查找到的消息
        view(g, "right_layout").performClick();
        Intent d = next();
        // Group details receive the server group id, the IM group id and the group name.
        assertEquals(GroupDetailsActivity.class.getName() + "|2001|imgroup2001|项目组", d.getComponent().getClassName() + "|"
                + d.getStringExtra("groupId") + "|" + d.getStringExtra("huanxinId") + "|" + d.getStringExtra("groupName"));
        shadowOf(g).receiveResult(d, Activity.RESULT_OK, new Intent().putExtra("msgId", m.getMsgId()));
        // A result naming msgId makes the chat check that message's row, here row 1; a result with
        // no data leaves the chat open.
        assertEquals(1, ((ListView) view(g, "list")).getCheckedItemPosition());
        shadowOf(g).receiveResult(d, Activity.RESULT_OK, null);
        assertFalse(g.isFinishing());
    }

    @Test
    public void searchMessage() throws Exception {
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        send(c, "项目进度");
        send(c, "你好");
        view(c, "right_layout").performClick();
        ChatDetailsActivity d = open(ChatDetailsActivity.class);
        // search takes a view as a click handler, so null is passed; it opens the message search
        // screen.
        d.search(null);
        GroupSearchMessageActivity s = open(GroupSearchMessageActivity.class);
        EditText et = view(s, "et_search");
        ListView sl = view(s, "list");
        et.setText("没有");
        // Filtering runs on each text change; a miss empties the list and shows a notice naming
        // the query.
        assertEquals(0, sl.getCount());
        assertEquals(View.VISIBLE, view(s, "tv_no_result").getVisibility());
        assertEquals("未找到与没有匹配的结果", text(s, "tv_no_result"));
        et.setText("进度");
        assertEquals(1, sl.getCount());
        assertEquals("张三|项目进度", row(sl, 0));
        sl.performItemClick(null, 0, 0);
        back(d, s);
        back(c, d);
        // The chosen result passes through details back to the chat, which checks row 0, the
        // matched message.
        assertEquals(0, ((ListView) view(c, "list")).getCheckedItemPosition());
        assertFalse(c.isFinishing());
    }

    @Test
    public void chatDetailsAndUserInfo() throws Exception {
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        send(c, "你好");
        view(c, "right_layout").performClick();
        ChatDetailsActivity d = open(ChatDetailsActivity.class);
        // Details load asynchronously, so the test waits until the name is filled.
        until(() -> !text(d, "tv_name").isEmpty());
        assertEquals("李四|账号：lisi|删除好友|", texts(view(d, "tv_name")) + texts(view(d, "tv_account")) + texts(view(d, "btn_state")));
        view(d, "st_file").performClick();
        Intent f = next();
        // The file entry opens the file list for the peer's IM account.
        assertEquals(ChatFileActivity.class.getName() + "lisi", f.getComponent().getClassName() + f.getStringExtra("to_user_id"));
        // 清空聊天记录，聊天页随之刷新
        view(d, "st_clear").performClick();
        ok();
        assertEquals(0, conv("lisi").getAllMessages().size());
        assertEquals(0, ((ListView) view(c, "list")).getCount());
        // 个人资料：拨号、删除好友后详情页和聊天页都关闭
        view(d, "rl_head").performClick();
        UserInfoActivity u = open(UserInfoActivity.class);
        // Profile fields come from the server's user data.
        assertEquals("性别|女|手机|13800000002|邮箱|lisi@example.com|职位|工程师|", texts(view(u, "st_sex")) + texts(view(u, "st_phone"))
                + texts(view(u, "st_mail")) + texts(view(u, "st_from")));
        view(u, "st_phone").performClick();
        // Tapping the phone row starts a dial intent with a tel: URI.
        assertEquals("tel:13800000002", next().getDataString());
        assertEquals("删除好友", text(u, "right_txt"));
        // Sent after the clear, so the later empty conversation shows that deleting the friend
        // clears messages too.
        send(c, "再见");
        view(u, "right_layout").performClick();
        ok();
        until(u::isFinishing);
        assertEquals(0, conv("lisi").getAllMessages().size());
        // The server's contacts for this account no longer hold the peer's chat id.
        assertFalse(user("zhangsan").getAsJsonArray("contacts").toString().contains("1002"));
        back(d, u);
        // The profile's result finishes details, and the details result in turn finishes the chat.
        assertTrue(d.isFinishing());
        back(c, d);
        assertTrue(c.isFinishing());
    }

    @Test
    public void userInfoById() throws Exception {
        // Opened directly with a server id and an IM account, for a user who is not yet a contact.
        UserInfoActivity u = open(UserInfoActivity.class, new Intent(page, UserInfoActivity.class).putExtra("to_user_id", "1004").putExtra("huanxinId", "zhaoliu"));
        until(() -> !text(u, "tv_name").isEmpty());
        assertEquals("赵六|账号：zhaoliu|性别|保密|手机|邮箱|职位|会计|", texts(view(u, "tv_name")) + texts(view(u, "tv_account"))
                + texts(view(u, "st_sex")) + texts(view(u, "st_phone")) + texts(view(u, "st_mail")) + texts(view(u, "st_from")));
        assertEquals("添加好友", text(u, "right_txt"));
        view(u, "right_layout").performClick();
        // The button is disabled once the request is sent, and the server records the id under
        // applied.
        until(() -> !view(u, "right_layout").isEnabled());
        assertTrue(user("zhangsan").getAsJsonArray("applied").toString().contains("1004"));
        view(u, "st_file").performClick();
        // Here the file entry passes the IM account as to_user_id.
        assertEquals("zhaoliu", next().getStringExtra("to_user_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatFiles() throws Exception {
        // Native graphics give real pixels, which pixel comparisons need.
        File doc = new File(page.getFilesDir(), "report.pdf"), img = new File(page.getFilesDir(), "photo.png");
        Files.write(doc.toPath(), new byte[]{1});
        Files.copy(Paths.get("stubs/standin/backend/3001.png"), img.toPath());
        // The file, the image and the three texts tagged with an image id are listed; the plain
        // text is not.
        EMMessage[] ms = {EMMessage.createFileSendMessage(doc.getPath(), "lisi"), EMMessage.createImageSendMessage(img.getPath(), false, "lisi"),
                EMMessage.createTxtSendMessage("图", "lisi"), EMMessage.createTxtSendMessage("图", "lisi"), EMMessage.createTxtSendMessage("图", "lisi"),
                EMMessage.createTxtSendMessage("你好", "lisi")};
        ms[2].setAttribute(Constant.FLAG_IMAGE_MESSAGE, "3001");
        ms[3].setAttribute(Constant.FLAG_IMAGE_MESSAGE, "3002");
        ms[4].setAttribute(Constant.FLAG_IMAGE_MESSAGE, "abc");
        for (EMMessage m : ms) {
            m.setAttribute("from_username", "张三");
            EMClient.getInstance().chatManager().sendMessage(m);
        }
        ChatFileActivity f = open(ChatFileActivity.class, new Intent(page, ChatFileActivity.class).putExtra("to_user_id", "lisi"));
        RecyclerView rv = view(f, "rv_list");
        EditText et = view(f, "et_search");
        et.setText("report");
        // Searching runs on the send editor action, not on typing, and an empty query lists every
        // row again.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(1, rv.getAdapter().getItemCount());
        et.setText("xyz");
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("未找到与xyz匹配的结果|", texts(view(f, "tv_no_result")));
        et.setText("");
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The RecyclerView creates child views only after measure and layout.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1200);
        // File and image rows show a name and the sender; tagged text rows show only the sender.
        assertEquals("report.pdf|张三|photo.png|张三|张三|张三|张三|", texts(rv));
        // 缩略图：本地图片，两张不同的图文图片，未知 id 没有图
        ImageView[] icons = new ImageView[5];
        for (int i = 0; i < 5; i++) icons[i] = ((SuperTextView) ((ViewGroup) rv.getChildAt(i)).getChildAt(0)).getLeftIconIV();
        // Waits for the asynchronous loads; icons[4] belongs to the unknown id.
        until(() -> icons[1].getDrawable() != null && icons[2].getDrawable() != null && icons[3].getDrawable() != null);
        assertNotEquals(pixel(icons[2]), pixel(icons[3]));
        assertNull(icons[4].getDrawable());
        // 打开文件、图片、图文
        ((ViewGroup) rv.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW + doc.getName(), next().getAction() + doc.getName());
        ((ViewGroup) rv.getChildAt(1)).getChildAt(0).performClick();
        assertNotNull(((ImageView) view(open(EaseShowBigImageActivity.class), "image")).getDrawable());
        ((ViewGroup) rv.getChildAt(2)).getChildAt(0).performClick();
        // A tagged text row opens a server thumbnail URL with a fixed size and the access token.
        assertTrue(next().getStringExtra("httpUrl").startsWith(server.baseUrl() + "/image/3001/thumbnail?width=250&height=350&access_token=token-zhangsan"));
        // 原图已是目标大小时裁剪结果就是原图，它归 Glide 所有，不能回收
        Bitmap src = BitmapFactory.decodeFile(img.getPath());
        new GlideRoundCornerTransform(page).transform(page, BitmapResource.obtain(src, Glide.get(page).getBitmapPool()), src.getWidth(), src.getHeight());
        assertFalse(src.isRecycled());
        // 行在缩略图解码时换绑别的消息：解码结果不落到这一行；图文行不留上一条的文件名
        File img2 = new File(page.getFilesDir(), "photo2.png");
        Files.copy(Paths.get("stubs/standin/backend/3002.png"), img2.toPath());
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createImageSendMessage(img2.getPath(), false, "lisi"));
        // Created only, so its adapter is used detached; the holder is inflated into the first
        // list.
        ChatFileActivity f2 = Robolectric.buildActivity(ChatFileActivity.class, new Intent(page, ChatFileActivity.class).putExtra("to_user_id", "lisi")).create().get();
        RecyclerView.Adapter ad = ((RecyclerView) view(f2, "rv_list")).getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(0));
        // Position 5 is the image sent last and position 1 is photo.png, so once photo2's
        // thumbnail reaches the cache, the holder must still show row 1's centre pixel.
        ad.bindViewHolder(h, 5);
        ad.bindViewHolder(h, 1);
        until(() -> EaseImageCache.getInstance().get(EaseImageUtils.getThumbnailImagePath(img2.getPath())) != null);
        assertEquals(pixel(icons[1]), pixel(((SuperTextView) ((ViewGroup) h.itemView).getChildAt(0)).getLeftIconIV()));
        ad.bindViewHolder(h, 0);
        ad.bindViewHolder(h, 2);
        assertEquals("张三|", texts(h.itemView));
    }

    static int pixel(ImageView v) {
        // Assumes a BitmapDrawable and samples its centre pixel.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    // 长按第 i 条打开菜单，点 click 项：返回菜单可见的项
    String menu(ChatActivity c, int i, String click, int code) {
        // The content root's first child holds one TextView per menu item.
        ContextMenuActivity m = open(ContextMenuActivity.class, longPress(c, i));
        ViewGroup g = (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        String shown = texts(g);
        for (int k = 0; k < g.getChildCount(); k++) {
            if (((TextView) g.getChildAt(k)).getText().equals(click)) g.getChildAt(k).performClick();
        }
        // Checks the result code of the clicked item and that the menu closed.
        assertEquals(code, shadowOf(m).getResultCode());
        assertTrue(m.isFinishing());
        return shown;
    }

    @Test
    public void contextMenu() throws Exception {
        ChatActivity c = chat("singleChat", "lisi", "李四", "1002");
        send(c, "你好");
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "在吗", from("李四"));
        Map<String, Object> pic = new HashMap<>(from("李四"));
        pic.put(Constant.FLAG_IMAGE_MESSAGE, "3001");
        EMServer.deliver("lisi", "zhangsan", EMMessage.ChatType.Chat, "图", pic);
        // At this point the rows are own text, received text and received tagged text; the own
        // image and own file are added next.
        until(() -> ((ListView) view(c, "list")).getCount() == 3 && conv("lisi").getUnreadMsgCount() == 0);
        File img = new File(page.getFilesDir(), "a.png");
        Files.write(img.toPath(), new byte[]{1});
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createImageSendMessage(img.getPath(), false, "lisi"));
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createFileSendMessage(img.getPath(), "lisi"));
        refresh();
        // Items depend on the row. Own text has all four, received text has no recall, tagged text
        // trades copy for save image, the own image has no copy, and the own file has only delete
        // and recall.
        assertEquals("复制|删除|转发|撤回|", menu(c, 0, "复制", ContextMenuActivity.RESULT_CODE_COPY));
        assertEquals("复制|删除|转发|", menu(c, 1, "删除", ContextMenuActivity.RESULT_CODE_DELETE));
        assertEquals("删除|转发|保存图片|", menu(c, 2, "保存图片", ContextMenuActivity.RESULT_CODE_SAVE));
        assertEquals("删除|转发|撤回|", menu(c, 3, "转发", ContextMenuActivity.RESULT_CODE_FORWARD));
        assertEquals("删除|撤回|", menu(c, 4, "撤回", ContextMenuActivity.RESULT_CODE_RECALL));
        // 点击打开图文、图片、文件
        ListView l = view(c, "list");
        l.performItemClick(null, 2, 2);
        assertTrue(next().getStringExtra("httpUrl").startsWith(server.baseUrl() + "/image/3001/thumbnail?width=250&height=350"));
        l.performItemClick(null, 3, 3);
        // The image opens a viewer whose uri extra points at the local file.
        assertTrue(next().getParcelableExtra("uri").toString().endsWith("a.png"));
        l.performItemClick(null, 4, 4);
        // While the file exists it opens with ACTION_VIEW; once deleted, the file screen opens
        // instead.
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        img.delete();
        l.performItemClick(null, 4, 4);
        assertEquals(EaseShowNormalFileActivity.class.getName(), next().getComponent().getClassName());
        // 图文消息保存图片：从服务器取它的图片
        shadowOf(c).receiveResult(longPress(c, 2), ContextMenuActivity.RESULT_CODE_SAVE, null);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到"));
        // The toast is a six-character prefix followed by the saved path, and the saved image is
        // 250 wide, the thumbnail width in the URL.
        assertEquals(250, ImageIO.read(new File(ShadowToast.getTextOfLatestToast().substring(6))).getWidth());
    }
}
