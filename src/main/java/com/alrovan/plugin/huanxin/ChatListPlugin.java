/*
 * Builds the conversation list for JS from the IM SDK's local conversations. loadConversationList
 * keeps those that have messages, sorted newest first. getChatList then turns each into a JSON
 * object with chat type, unread count, a digest of the last message, a formatted time, and title,
 * avatar and ids read from the last message's attributes. Before each digest is built, checkRecall
 * may rewrite local messages. Finally the app badge is reset to the SDK's total unread count and
 * the array is returned in a single success call.
 */
package com.alrovan.plugin.huanxin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMConversation.EMConversationType;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天列表插件
 */
public class ChatListPlugin extends BasePlugin {
    public ChatListPlugin(CordovaInterface cordova){
        super(cordova);
    }

    /**
     * 获取聊天列表
     */
    public void getChatList(CallbackContext mCallbackContext){
        try {
            Log.e("---", "getChatList");
            JSONArray jsonArray = new JSONArray();

            for (EMConversation conversation : loadConversationList()) {
                String toChatUsername = conversation.conversationId();
                // Skips the conversation whose id equals the logged-in user.
                if (toChatUsername.equals(EMClient.getInstance().getCurrentUser())){
                    continue;
                }
                EMMessage lastMessage = conversation.getLastMessage();
                if (lastMessage == null){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                //检查是否有人撤回了消息
                checkRecall(cordova.getActivity(), lastMessage);
                //会话id
                jsonObject.put("toChatUsername",toChatUsername);
                //聊天类型
                if (conversation.getType() == EMConversation.EMConversationType.GroupChat){
                    jsonObject.put("chatType","groupChat");
                }else {
                    jsonObject.put("chatType","singleChat");
                }
                //未读消息数
                jsonObject.put("unreadMessagesCount",conversation.getUnreadMsgCount());
                //最后一条消息
                jsonObject.put("lastMessage",getChatListContent(toChatUsername,lastMessage,conversation.getType(),jsonObject));
                jsonObject.put("conversationId",toChatUsername);
                //最后一条消息的更新时间
                String time = lastMessage.getMsgTime()+"";
                // The epoch milliseconds are first rendered as "yyyy-MM-dd HH:mm" in the device
                // time zone, then passed to formatDateTime.
                String formatDateTime = HuanxinUtil.get().formatDateTime(stampToDate(time));
                jsonObject.put("lastMessageTime",formatDateTime);
                //会话标题
                try {
                    // In a single chat whose last message came from the peer, the from_/to_
                    // attributes describe the peer. So they are read crosswise: title and avatar
                    // come from from_*, from_chatId is the message's to_chatId and to_chatId is
                    // its from_chatId. Only the other branch sets "notification".
                    if (conversation.getType() != EMConversation.EMConversationType.GroupChat && !EMClient.getInstance().getCurrentUser().equals(lastMessage.getFrom())){
                        //标题
                        jsonObject.put("toChatNickName",lastMessage.getStringAttribute("from_username",""));
                        //头像
                        jsonObject.put("headImage",lastMessage.getStringAttribute("from_headportrait",""));
                        //用户id
                        jsonObject.put("from_chatId",lastMessage.getStringAttribute("to_chatId",""));
                        jsonObject.put("to_chatId",lastMessage.getStringAttribute("from_chatId",""));
                    }else {
                        //处理免打扰
                        handleDisturb(lastMessage.getStringAttribute("to_chatId",""),jsonObject);
                        //标题
                        jsonObject.put("toChatNickName",lastMessage.getStringAttribute("to_username",""));
                        //头像
                        jsonObject.put("headImage",lastMessage.getStringAttribute("to_headportrait",""));
                        //用户id
                        jsonObject.put("from_chatId",lastMessage.getStringAttribute("from_chatId",""));
                        jsonObject.put("to_chatId",lastMessage.getStringAttribute("to_chatId",""));
                    }
                    // Reached only if every attribute read succeeded; any failure logs the error
                    // and leaves this conversation out of the result.
                    jsonArray.put(jsonObject);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            HuanXinPlugin.get().correctBadge(cordova.getActivity(), EMClient.getInstance().chatManager().getUnreadMessageCount());
            mCallbackContext.success(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure rejects the whole call with the exception's message.
            mCallbackContext.error(e.getMessage());
        }
    }

    /**
     * 所有会话
     */
    private List<EMConversation> loadConversationList()
    {
        // get all conversations
        Map<String, EMConversation> conversations = null;
        try {
            conversations = EMClient.getInstance().chatManager().getAllConversations();
        }catch (NullPointerException e) {
            // A NullPointerException from the first call is retried once; a second one reaches
            // getChatList's catch.
            conversations = EMClient.getInstance().chatManager().getAllConversations();
        }

        // filter the conversations without messages
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // The last-message times are captured while holding the map's lock, so the sort works on
        // fixed keys.
        synchronized (conversations) {
            for (EMConversation conversation: conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is logged and the list keeps map iteration order.
        try {
            sortConversationByLastChatTime(sortList);
        }catch (Exception e) {
            e.printStackTrace();
        }

        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // Newest first: for times 100 and 200, con2 is greater, so the method returns 1
                // and 200 sorts ahead of 100.
                if (con1.first.equals(con2.first)) {
                    return 0;
                }
                else if (con2.first.longValue() > con1.first.longValue()) {
                    return 1;
                }
                else {
                    return -1;
                }
            }

        });
    }

    /**
     * 检查是否有人撤回了消息
     */
    public static void checkRecall(Context context,EMMessage message){
        String digest = EaseCommonUtils.getMessageDigest(message, context);
        // A digest equal to "REVOKE_FLAG" marks a recall notice whose "msgId" attribute names the
        // message to withdraw.
        if (digest.equals("REVOKE_FLAG")){
            try {
                String msgId = message.getStringAttribute("msgId");
                EMConversation conversation;
                // Group messages and messages sent by this user live under the recipient id;
                // messages received in a single chat live under the sender id.
                if (message.getChatType()== EMMessage.ChatType.GroupChat || EMClient.getInstance().getCurrentUser().equals(message.getFrom())){
                    conversation = EMClient.getInstance().chatManager().getConversation(message.getTo());
                }else {
                    conversation = EMClient.getInstance().chatManager().getConversation(message.getFrom());
                }
                // 当前消息是撤回的命令消息，获取需要撤回消息的ID
                // 本地数据库删除消息
                EMMessage recalled = conversation.getMessage(msgId, true);
                if (recalled != null){
                    // The notice takes the recalled message's time so it keeps that place in the
                    // thread. It is marked read, the original is removed, and updateMessage stores
                    // the changed time.
                    message.setMsgTime(recalled.getMsgTime());
                    conversation.markMessageAsRead(message.getMsgId());
                    conversation.removeMessage(msgId);
                    conversation.updateMessage(message);
                }
            } catch (HyphenateException e) {
                // An SDK error, such as from reading "msgId", is logged and the message is left
                // unchanged.
                e.printStackTrace();
            }
        }
    }


    /**
     * 获取会话列表内容
     * @throws JSONException
     */
    private String getChatListContent(String id,EMMessage lastMessage,EMConversationType type,JSONObject jsonObject) throws JSONException {
        String msg = EaseCommonUtils.getMessageDigest(lastMessage, cordova.getActivity());
        String atContent = "";
        // A group in the @-me set gets a red flag and the "[有人@我]" prefix.
        if (type == EMConversationType.GroupChat && checkAtMessage(id)){
            jsonObject.put("isRedMessage","1");
            atContent = "[有人@我]";
        }

        msg =  HuanxinUtil.get().checkSmile(msg);
        // When the digest matches one of Constant.flags, the text is replaced by the message's
        // "cmd_text" attribute.
        if (Constant.flags.contains(msg)){
            try {
                msg = lastMessage.getStringAttribute("cmd_text");
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        } else {
            //如果是群聊，则在消息前追加消息的发送人
            if (type==EMConversationType.GroupChat) {
                try {
                    String username = lastMessage.getStringAttribute("from_username");
                    // Group messages become "name:text" unless the sender name equals the current
                    // user.
                    if (!username.equals(EMClient.getInstance().getCurrentUser())){
                        msg =  username + ":" + msg;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        String draft = checkDraft(id);
        // A saved draft replaces the text but keeps any @ prefix, e.g. "[有人@我][草稿]hi".
        if (!TextUtils.isEmpty(draft)){
            jsonObject.put("isRedMessage","1");
            msg = "[草稿]"+draft;
        }
        return atContent+msg;
    }

    /**
     * 时间戳转换
     */
    private String stampToDate(String s){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Long.valueOf throws NumberFormatException on non-numeric input; callers pass epoch
        // milliseconds.
        return simpleDateFormat.format(new Date(Long.valueOf(s)));
    }

    /**
     * 处理群组免打扰消息
     * @throws JSONException
     */
    private void handleDisturb(String to_chatId ,JSONObject jsonObject) throws JSONException {
        String notDisturbIds = HuanxinUtil.get().getNotDisturbIds();
        // The muted ids are stored as a JSON list of GroupBean; if parsing gives null, the key is
        // set to 0.
        List<GroupBean> groupBeanList = new Gson().fromJson(notDisturbIds, new TypeToken<List<GroupBean>>(){}.getType());
        if (groupBeanList != null){
            for (GroupBean bean : groupBeanList) {
                if (bean.getId().equals(to_chatId)){
                    // 1 marks the chat as muted.
                    jsonObject.put("notification",1);
                    return;
                }
            }
        }
        jsonObject.put("notification",0);
    }

    /**
     * 检查是否是被@了的消息
     */
    private boolean checkAtMessage(String groupId) {
        Set<String> meList = EaseAtMessageHelper.get(cordova.getActivity()).getAtMeGroups();
        if (meList != null){
            // A null set from the helper counts as not mentioned.
            return meList.contains(groupId);
        }
        return false;
    }

    /**
     * 草稿
     */
    private String checkDraft(String conversationId){
        // Drafts are stored per conversation under "draft_" plus the id; a missing or empty value
        // comes back as "".
        String key = "draft_" + conversationId;
        String draft =  SharePreferenceUtil.getStringData(cordova.getActivity(), key);
        if (!TextUtils.isEmpty(draft)){
            return draft;
        }
        return "";
    }

}
