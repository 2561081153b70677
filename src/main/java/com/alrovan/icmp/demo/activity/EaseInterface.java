package com.alrovan.icmp.demo.activity;

import android.view.View;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

/**
 * Holds EaseChatFragmentHelper, the callbacks a chat page calls to set message attributes, supply
 * a custom chat row provider, and handle bubble and avatar clicks or long presses, the title bar,
 * and extend-menu items.
 */
public class EaseInterface {
    /**
     * 聊天页面的一些操作
     */
    public interface EaseChatFragmentHelper {

        /**
         * 设置自定义的Attribute
         */
        void onSetMessageAttributes(EMMessage message);

        //设置ChatRow的Provider，用于获取自定义ChatRow
        EaseCustomChatRowProvider onSetCustomChatRowProvider();

        //消息气泡框点击事件
        boolean onMessageBubbleClick(EMMessage message);

        //消息气泡框长按事件
        void onMessageBubbleLongClick(EMMessage message);

        //用户头像点击回调
        void onAvatarClick(View v, EMMessage message);

        //用户头像长按回调
        void onAvatarLongClick(String username);

        //当前聊天窗口标题栏点击事件
        void onEnterToChatDetails();

        //点击+后扩展项点击事件
        boolean onExtendMenuItemClick(int itemId, View view);
    }
}
