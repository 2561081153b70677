// Stand-in for the IM SDK's EMChatManager (the SDK is not served here): conversations in memory, per user.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMConversation.EMConversationType;
import com.hyphenate.exceptions.HyphenateException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, Map<String, EMConversation>> store = new HashMap<>();
    final CopyOnWriteArrayList<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** 当前用户的会话表（同步于自身），未登录时为空表 */
    public Map<String, EMConversation> getAllConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) return new HashMap<>();
        synchronized (store) {
            Map<String, EMConversation> map = store.get(user);
            if (map == null) store.put(user, map = Collections.synchronizedMap(new LinkedHashMap<String, EMConversation>()));
            return map;
        }
    }

    /**
     * Does nothing in this stub; in the SDK it loads the stored conversations from the local
     * database into memory.
     */
    public void loadAllConversations() {
    }

    public EMConversation getConversation(String id) {
        return getAllConversations().get(id);
    }

    public EMConversation getConversation(String id, EMConversationType type) {
        EMConversation c = getConversation(id);
        return c != null && c.getType() == type ? c : null;
    }

    public EMConversation getConversation(String id, EMConversationType type, boolean createIfNotExists) {
        Map<String, EMConversation> map = getAllConversations();
        synchronized (map) {
            EMConversation c = map.get(id);
            if (c == null && createIfNotExists) map.put(id, c = new EMConversation(id, type));
            return c;
        }
    }

    public boolean deleteConversation(String id, boolean deleteMessages) {
        // deleteMessages is ignored here; in the SDK, true also deletes the conversation's stored
        // messages.
        return getAllConversations().remove(id) != null;
    }

    public int getUnreadMessageCount() {
        Map<String, EMConversation> map = getAllConversations();
        int n = 0;
        synchronized (map) {
            for (EMConversation c : map.values()) n += c.getUnreadMsgCount();
        }
        return n;
    }

    public EMMessage getMessage(String msgId) {
        Map<String, EMConversation> map = getAllConversations();
        synchronized (map) {
            for (EMConversation c : map.values()) {
                EMMessage m = c.getMessage(msgId, false);
                if (m != null) return m;
            }
        }
        return null;
    }

    public void ackMessageRead(String from, String msgId) throws HyphenateException {
        EMMessage m = getMessage(msgId);
        if (m == null) throw new HyphenateException("message " + msgId + " not found");
        m.acked = true;
    }

    public void downloadThumbnail(EMMessage msg) {
        // 无云端：缩略图即本地文件
    }

    public void sendMessage(EMMessage msg) {
        // Only files the message under its receiver; the SDK also sends it to the server.
        save(msg.getTo(), msg);
    }

    void save(String conversationId, EMMessage m) {
        getConversation(conversationId, EMConversationType.values()[m.chatType.ordinal()], true).add(m);
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }
}
