// Stand-in for the IM SDK's EMConversation (the SDK is not served here): messages in memory, in time order.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EMConversation {
    public enum EMConversationType {Chat, GroupChat, ChatRoom}

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    synchronized void add(EMMessage msg) {
        messages.add(msg);
        messages.sort(Comparator.comparingLong(EMMessage::getMsgTime));
    }

    private EMMessage find(String msgId) {
        for (EMMessage m : messages) if (m.getMsgId().equals(msgId)) return m;
        return null;
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) if (m.unread) n++;
        return n;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage m : messages) m.unread = false;
    }

    public synchronized void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    public synchronized EMMessage getMessage(String msgId, boolean markAsRead) {
        EMMessage m = find(msgId);
        if (m != null && markAsRead) m.unread = false;
        return m;
    }

    public synchronized void removeMessage(String msgId) {
        messages.remove(find(msgId));
    }

    public synchronized boolean updateMessage(EMMessage msg) {
        EMMessage old = find(msg.getMsgId());
        if (old == null) return false;
        messages.remove(old);
        add(msg);
        return true;
    }

    public synchronized void clearAllMessages() {
        messages.clear();
    }
}
