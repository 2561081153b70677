/*
 * Tells EaseUI which messages get the custom row: CMD-type messages get row type 1 and all others
 * 0, and a CustomChatRow is built only when the message has a non-empty "cmd_text" attribute.
 * Otherwise getCustomChatRow returns null.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.exceptions.HyphenateException;

public class CustomChatRowProvider implements EaseCustomChatRowProvider{

    Context context;
    public CustomChatRowProvider(Context context) {
        this.context=context;
    }



    @Override
    public int getCustomChatRowType(EMMessage message) {
        if(message.getType() == EMMessage.Type.CMD){
            return 1; //here the row type for your own message, start from 1
        }
        return 0;
    }



    @Override
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
        try {
            // A missing attribute throws and returns null; a present but empty one also falls
            // through to null.
            if(!TextUtils.isEmpty(message.getStringAttribute("cmd_text"))){
                return new CustomChatRow(context, message, position, adapter);
            }
        } catch (HyphenateException e) {
            return null;
        }
        return null;
    }


    /**
     * Matches the one custom type, 1.
     */
    @Override
    public int getCustomChatRowTypeCount() {
        //here can be your custom chat row type count
        return 1;
    }


}
