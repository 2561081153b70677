/*
 * Shows one single or group conversation as a plain two-line list and sends text, forwarded and
 * recall messages into it. onCreate parses the JSON parameter bean, opens or creates the
 * conversation, restores the draft, and may forward a message immediately. Every send, and some
 * events, call refresh, which re-reads all stored messages, marks them read and redraws the list.
 * A long press opens a menu activity whose result code chooses copy, delete, forward, recall or
 * save, so the pressed message is kept in menuMessage between the two calls. @-mentions chosen in
 * the contact picker are held until the next text send and attached to it.
 */
package com.alrovan.icmp.demo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowNormalFileActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.util.FileUtils;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.CustomChatRowProvider;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.alrovan.plugin.huanxin.ChatListPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 聊天页面：type 1 单聊、2 群聊，bean 为 ChatParamBean 的 JSON，forward_msg_id 为要转发的消息
 */
public class ChatActivity extends BaseActivity implements EaseInterface.EaseChatFragmentHelper {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this screen. This way,
     * a newer chat screen that already replaced it is not cleared by an older one's destroy.
     */
    public static ChatActivity activityInstance;
    /**
     * Each child activity gets its own request code so onActivityResult can tell whose result
     * arrived.
     */
    private static final int REQUEST_MENU = 1, REQUEST_DETAILS = 2, REQUEST_GROUP_DETAILS = 3, REQUEST_AT = 4;
    /**
     * Read from the "type" extra with default 1. A value of 1 opens a single chat; any other value
     * opens a group conversation.
     */
    private int chatType;
    private ChatParamBean bean;
    private EMConversation conversation;
    private EaseCustomChatRowProvider provider;
    /**
     * Snapshot of the conversation's messages as of the last refresh; list positions index
     * straight into it.
     */
    private final List<EMMessage> messages = new ArrayList<>();
    private final BaseAdapter adapter = new MessageAdapter();
    private ListView listView;
    private EditText et_input;
    private EMMessage menuMessage;//长按的消息
    /**
     * Holds the user ids picked through @ since the last send. It is replaced with a new empty
     * array after every text send.
     */
    private JSONArray atIds = new JSONArray();//@的人
    private boolean atAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityInstance = this;
        chatType = getIntent().getIntExtra("type", 1);
        // The "bean" extra is required. Gson returns null for a null string, and the next line
        // dereferences the result.
        bean = new Gson().fromJson(getIntent().getStringExtra("bean"), ChatParamBean.class);
        // The conversation id is the peer or group id in to_user_id, and the final true creates
        // the conversation if the client has none yet.
        conversation = EMClient.getInstance().chatManager().getConversation(bean.getTo_user_id(),
                chatType == 1 ? EMConversation.EMConversationType.Chat : EMConversation.EMConversationType.GroupChat, true);
        if (chatType == 2) {
            // Opening a group chat removes that group from the at-me records kept by the
            // at-message helper.
            EaseAtMessageHelper.get(this).removeAtMeGroup(bean.getTo_user_id());
        }
        setTitle(bean.getTo_username());
        setRightText("详情");
        setRightLayoutClickListener(v -> onEnterToChatDetails());
        provider = onSetCustomChatRowProvider();
        listView = findViewById(getId("list"));
        listView.setAdapter(adapter);
        // Adapter positions equal indexes into messages because the adapter's count is
        // messages.size().
        listView.setOnItemClickListener((p, v, i, id) -> onMessageBubbleClick(messages.get(i)));
        listView.setOnItemLongClickListener((p, v, i, id) -> {
            onMessageBubbleLongClick(messages.get(i));
            return true;
        });
        // 恢复草稿
        et_input = findViewById(getId("et_input"));
        // The draft lives under "draft_" plus the conversation id, e.g. "draft_u42". It is shown
        // once and then blanked, and onPause writes it again with whatever is in the box at that
        // moment.
        String draftKey = "draft_" + conversation.conversationId();
        et_input.setText(SharePreferenceUtil.getStringData(this, draftKey));
        SharePreferenceUtil.setStringData(this, draftKey, "");
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Opens the member picker only in group chats, and only when exactly one character was
            // inserted and it is '@'. Pasting longer text, deleting, or appending a picked name
            // plus a space (count above one) does not reopen the picker.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 群聊中输入@选择要提醒的人
                if (chatType == 2 && count == 1 && s.charAt(start) == '@') {
                    startActivityForResult(new Intent(ChatActivity.this, SelectContactsActivity.class).putExtra("type", 1)
                            .putExtra("groupId", bean.getChatId()).putExtra("isSingle", false), REQUEST_AT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Forwarding happens before the first refresh; send() refreshes anyway, so the forwarded
        // message is already listed when the screen appears.
        String forwardId = getIntent().getStringExtra("forward_msg_id");
        if (forwardId != null) {
            forward(EMClient.getInstance().chatManager().getMessage(forwardId));
        }
        refresh();
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("activity_chat"));
    }

    /**
     * Recall checks run over every stored message before the list is copied. Marking all messages
     * read on each refresh means any visit or send clears the unread count.
     */
    private void refresh() {
        for (EMMessage m : conversation.getAllMessages()) {
            ChatListPlugin.checkRecall(this, m);
        }
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        conversation.markAllMessagesAsRead();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only an event whose state is "refresh" reloads the list; other states are ignored.
     */
    public void onEventMainThread(EventBusReAdd event) {
        if ("refresh".equals(event.getState())) {
            refresh();
        }
    }

    /**
     * Updating the bean as well as the title makes later messages carry the new name through
     * onSetMessageAttributes.
     */
    public void onEventMainThread(EventBusGroupName event) {
        bean.setTo_username(event.getValue());
        setTitle(event.getValue());
    }

    public void sendText(View view) {
        String text = et_input.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, bean.getTo_user_id());
        if (atAll) {
            message.setAttribute("em_at_list", "ALL");
        } else if (atIds.length() > 0) {
            message.setAttribute("em_at_list", atIds);
        }
        atAll = false;
        atIds = new JSONArray();
        et_input.setText("");
        send(message);
    }

    /**
     * The group type must be set before sendMessage. The shared sender and receiver attributes are
     * added to every outgoing message here, and the following refresh shows the new message.
     */
    private void send(EMMessage message) {
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        onSetMessageAttributes(message);
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    // 转发：把原消息的内容发到当前会话
    private void forward(EMMessage source) {
        // Rebuilds a new message from the source body and sends it to this conversation. Only
        // image, file and text bodies are forwarded; any other body type returns without sending.
        String to = bean.getTo_user_id();
        EMMessageBody body = source.getBody();
        EMMessage message;
        // The image branch must stay before the file branch, because the image body is also
        // handled as a file body (it is cast to one here) and would otherwise be resent as a plain
        // file.
        if (body instanceof EMImageMessageBody) {
            message = EMMessage.createImageSendMessage(((EMFileMessageBody) body).getLocalUrl(), false, to);
        } else if (body instanceof EMFileMessageBody) {
            message = EMMessage.createFileSendMessage(((EMFileMessageBody) body).getLocalUrl(), to);
        } else if (body instanceof EMTextMessageBody) {
            message = EMMessage.createTxtSendMessage(((EMTextMessageBody) body).getMessage(), to);
            // Keeping the image tag on a text forward keeps image-text messages in that form, so
            // the recipient's list still treats them as image-text.
            String imageTag = source.getStringAttribute(Constant.FLAG_IMAGE_MESSAGE, null);
            if (imageTag != null) {
                message.setAttribute(Constant.FLAG_IMAGE_MESSAGE, imageTag);
            }
        } else {
            return;
        }
        send(message);
    }

    /**
     * Checks and scrolls to every message with that id. If none matches, or msgId is null, nothing
     * changes.
     */
    private void select(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                listView.setItemChecked(i, true);
                listView.setSelection(i);
            }
        }
    }

    /**
     * Menu results are handled before the RESULT_OK check because the menu's result code is itself
     * the chosen action. After that, any non-OK result is dropped. Any other OK result carrying
     * data, such as one from the group details screen, is treated as a found message id. An OK
     * result without data from the single-chat details screen closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MENU) {
            onMenuResult(resultCode);
        } else if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode == REQUEST_AT) {
            String name;
            // An "atall" flag sets atAll; otherwise one id is added. The name is appended after
            // the '@' the user typed, e.g. "@" becomes "@Li ".
            if ("atall".equals(data.getStringExtra("@flag"))) {
                atAll = true;
                name = getString(getStringId("all_members"));
            } else {
                atIds.put(data.getStringExtra("userId"));
                name = data.getStringExtra("name");
            }
            et_input.append(name + " ");
        } else if (data != null) {
            // 查找聊天内容的结果：选中该消息
            select(data.getStringExtra("msgId"));
        } else if (requestCode == REQUEST_DETAILS) {
            // 好友已删除
            finish();
        }
    }

    /**
     * menuMessage must already be set, which onMessageBubbleLongClick does just before opening the
     * menu. The copy case casts the body to a text body.
     */
    private void onMenuResult(int resultCode) {
        String msgId = menuMessage.getMsgId();
        switch (resultCode) {
            case ContextMenuActivity.RESULT_CODE_COPY:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                        ClipData.newPlainText(null, ((EMTextMessageBody) menuMessage.getBody()).getMessage()));
                break;
            case ContextMenuActivity.RESULT_CODE_DELETE:
                conversation.removeMessage(msgId);
                refresh();
                break;
            // Forwarding hands the message id to the contact picker without waiting for a result;
            // this screen is not involved in the actual send.
            case ContextMenuActivity.RESULT_CODE_FORWARD:
                startActivity(new Intent(this, SelectContactsActivity.class).putExtra("type", 4).putExtra("isSingle", true)
                        .putExtra("forward_msg_id", msgId).putExtra("bean", bean));
                break;
            // A recall is itself a text message with body "REVOKE_FLAG", the target's msgId and a
            // notice text. The adapter shows cmd_text in place of any digest listed in
            // Constant.flags.
            case ContextMenuActivity.RESULT_CODE_RECALL:
                EMMessage message = EMMessage.createTxtSendMessage("REVOKE_FLAG", bean.getTo_user_id());
                message.setAttribute("msgId", msgId);
                message.setAttribute("cmd_text", bean.getFrom_username() + "撤回了一条消息");
                send(message);
                break;
            case ContextMenuActivity.RESULT_CODE_SAVE:
                savePic();
                break;
        }
    }

    // 保存图片到相册目录：图片消息取本地文件，图文消息从服务器取它的图片
    private void savePic() {
        // menuMessage is copied to a final local so a later long press cannot change the message
        // mid-save. The work runs on a new thread because it reads files or the network. An image
        // message copies its local file under the body's file name, while an image-text message
        // downloads imageTextUrl into "<tag>.png". Any exception shows the failure toast, and the
        // toast is posted back to the UI thread.
        final EMMessage message = menuMessage;
        new Thread(() -> {
            String text;
            try {
                boolean image = message.getBody() instanceof EMImageMessageBody;
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                File file = new File(dir, image ? ((EMImageMessageBody) message.getBody()).getFileName()
                        : message.getStringAttribute(Constant.FLAG_IMAGE_MESSAGE) + ".png");
                try (InputStream in = image ? new FileInputStream(((EMImageMessageBody) message.getBody()).getLocalUrl())
                        : new URL(HuanxinUtil.get().imageTextUrl(message)).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                text = "图片已保存到" + file.getPath();
            } catch (Exception e) {
                text = "保存失败";
            }
            final String toast = text;
            runOnUiThread(() -> Toast.makeText(this, toast, Toast.LENGTH_SHORT).show());
        }).start();
    }

    /**
     * The draft is saved on every pause, including when a child screen such as the menu or a
     * picker opens. It is restored only in onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 离开时保存草稿
        SharePreferenceUtil.setStringData(this, "draft_" + conversation.conversationId(), et_input.getText().toString());
    }

    @Override
    public void onDestroy() {
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Every outgoing message carries both parties' names, avatars and chat ids, with this user's
     * chat id read from the "chatId" preference. The adapter labels rows with from_username.
     */
    @Override
    public void onSetMessageAttributes(EMMessage message) {
        message.setAttribute("from_username", bean.getFrom_username());
        message.setAttribute("from_headportrait", bean.getFrom_headportrait());
        message.setAttribute("from_chatId", SharePreferenceUtil.getStringData(this, "chatId"));
        message.setAttribute("to_username", bean.getTo_username());
        message.setAttribute("to_headportrait", bean.getTo_headportrait());
        message.setAttribute("to_chatId", bean.getChatId());
    }

    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        return new CustomChatRowProvider(this);
    }

    /**
     * An image opens by local uri when the file exists; otherwise its message id and expected path
     * are passed so the viewer can fetch it. A local file opens directly, and a missing one opens
     * the file screen with the message. Image-text messages pass the compressed image URL and tag.
     * False means the message type is not handled; the list's click listener ignores the return
     * value.
     */
    @Override
    public boolean onMessageBubbleClick(EMMessage message) {
        // 与聊天文件页一样打开图片、文件和图文消息
        Intent intent = new Intent(this, EaseShowBigImageActivity.class);
        if (message.getBody() instanceof EMImageMessageBody) {
            File f = new File(((EMImageMessageBody) message.getBody()).getLocalUrl());
            if (f.exists()) {
                intent.putExtra("uri", Uri.fromFile(f));
            } else {
                intent.putExtra("messageId", message.getMsgId()).putExtra("localUrl", f.getPath());
            }
        } else if (message.getBody() instanceof EMNormalFileMessageBody) {
            File f = new File(((EMNormalFileMessageBody) message.getBody()).getLocalUrl());
            if (f.exists()) {
                FileUtils.openFile(f, this);
                return true;
            }
            intent = new Intent(this, EaseShowNormalFileActivity.class).putExtra("msg", message);
        } else if (HuanxinUtil.get().checkImageTextMessage(message)) {
            intent.putExtra("httpUrl", HuanxinUtil.get().imageTextUrl(message)).putExtra("id", message.getStringAttribute(Constant.FLAG_IMAGE_MESSAGE, ""));
        } else {
            return false;
        }
        startActivity(intent);
        return true;
    }

    /**
     * Custom rows (provider type above zero) and notices whose digest is in Constant.flags get no
     * menu. menuMessage is set only when the menu really opens.
     */
    @Override
    public void onMessageBubbleLongClick(EMMessage message) {
        // 通知（撤回等）和自定义消息行没有菜单
        if (provider.getCustomChatRowType(message) > 0 || Constant.flags.contains(EaseCommonUtils.getMessageDigest(message, this))) {
            return;
        }
        menuMessage = message;
        startActivityForResult(new Intent(this, ContextMenuActivity.class).putExtra("message", message).putExtra("ischatroom", false), REQUEST_MENU);
    }

    @Override
    public void onAvatarClick(View v, EMMessage message) {
    }

    @Override
    public void onAvatarLongClick(String username) {
    }

    /**
     * A single chat opens the user details screen, where an OK result without data closes this
     * chat. A group chat opens group details, where an OK result with a msgId selects that
     * message.
     */
    @Override
    public void onEnterToChatDetails() {
        if (chatType == 1) {
            startActivityForResult(new Intent(this, ChatDetailsActivity.class).putExtra("bean", bean).putExtra("type", 2), REQUEST_DETAILS);
        } else {
            startActivityForResult(new Intent(this, GroupDetailsActivity.class).putExtra("groupId", bean.getChatId())
                    .putExtra("huanxinId", bean.getTo_user_id()).putExtra("groupName", bean.getTo_username()), REQUEST_GROUP_DETAILS);
        }
    }

    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {
        return false;
    }

    // 消息列表：自定义消息用 provider 的行，其余显示发送人和摘要
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids shift whenever refresh reorders or removes
            // messages.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = messages.get(position);
            // The provider's own row is returned as-is when it is non-null; a null row falls back
            // to the plain two-line layout.
            if (provider.getCustomChatRowType(message) > 0) {
                EaseChatRow row = provider.getCustomChatRow(message, position, this);
                if (row != null) {
                    return row;
                }
            }
            // A recycled custom EaseChatRow lacks text1 and text2, so it is never reused for a
            // plain row.
            if (convertView == null || convertView instanceof EaseChatRow) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_activated_2, parent, false);
            }
            String digest = EaseCommonUtils.getMessageDigest(message, ChatActivity.this);
            // Notices listed in Constant.flags show their cmd_text attribute instead, falling back
            // to the digest when the attribute is missing. The sender label falls back to the
            // sender id.
            if (Constant.flags.contains(digest)) {
                digest = message.getStringAttribute("cmd_text", digest);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(message.getStringAttribute("from_username", message.getFrom()));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(digest);
            return convertView;
        }
    }
}
