// Stand-in for the IM cloud (not served here): lets tests and the start example act as the other side.
package com.hyphenate.chat;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EMServer {
    /** 对方发来一条文本消息：存入当前用户的会话（单聊以发送人、群聊以群 id 为会话 id），计未读，通知消息监听 */
    public static EMMessage deliver(String from, String to, EMMessage.ChatType chatType, String text, Map<String, Object> attributes) {
        EMMessage msg = new EMMessage(EMMessage.Type.TXT, new EMTextMessageBody(text), to);
        msg.from = from;
        msg.direct = EMMessage.Direct.RECEIVE;
        msg.chatType = chatType;
        msg.unread = true;
        if (attributes != null) msg.attributes.putAll(attributes);
        EMChatManager cm = EMClient.getInstance().chatManager();
        cm.save(chatType == EMMessage.ChatType.Chat ? from : to, msg);
        final List<EMMessage> list = new ArrayList<>(Collections.singletonList(msg));
        new Thread(() -> {
            for (EMMessageListener l : cm.listeners) l.onMessageReceived(list);
        }).start();
        return msg;
    }

    /** 服务器断开连接（如 206 在其他设备登录、207 帐号被移除），通知连接监听 */
    public static void disconnect(final int error) {
        EMClient client = EMClient.getInstance();
        client.connected = false;
        new Thread(() -> {
            for (EMConnectionListener l : client.connectionListeners) l.onDisconnected(error);
        }).start();
    }

    /** 群事件：当前用户被移出群、群被解散、禁言名单删除、管理员增删，通知群监听 */
    public static void removeUser(String groupId, String groupName) {
        groupEvent(l -> l.onUserRemoved(groupId, groupName));
    }

    public static void destroyGroup(String groupId, String groupName) {
        groupEvent(l -> l.onGroupDestroyed(groupId, groupName));
    }

    public static void removeMutes(String groupId, List<String> mutes) {
        groupEvent(l -> l.onMuteListRemoved(groupId, mutes));
    }

    public static void addAdmin(String groupId, String administrator) {
        groupEvent(l -> l.onAdminAdded(groupId, administrator));
    }

    public static void removeAdmin(String groupId, String administrator) {
        groupEvent(l -> l.onAdminRemoved(groupId, administrator));
    }

    private static void groupEvent(Consumer<EMGroupChangeListener> event) {
        new Thread(() -> {
            for (EMGroupChangeListener l : EMClient.getInstance().groupManager().listeners) event.accept(l);
        }).start();
    }
}
