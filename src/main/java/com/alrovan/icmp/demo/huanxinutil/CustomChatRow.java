/*
 * Draws a chat row whose only content is the message's "cmd_text" string attribute. EaseChatRow
 * drives the hooks: the layout is inflated into this row, the content TextView is found, and then
 * onSetUpView fills it, so setup needs content to be found already.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.exceptions.HyphenateException;

public class CustomChatRow extends EaseChatRow{

    /**
     * Set in onFindViewById and null before that, so setup must run after it.
     */
    private TextView content;

    public CustomChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(HuanxinUtil.get().getLayoutId(context, "ease_row_custom_message"), this);
    }

    @Override
    protected void onFindViewById() {
        content = findViewById(HuanxinUtil.get().getId(context, "content"));
    }

    @Override
    protected void onSetUpView() {
        // A missing attribute throws HyphenateException, and the text is then cleared.
        try {
            content.setText(message.getStringAttribute("cmd_text"));
        } catch (HyphenateException e) {
            e.printStackTrace();
            content.setText("");
        }
    }

    /**
     * Clicks on the bubble do nothing.
     */
    @Override
    protected void onBubbleClick() {
    }

    @Override
    protected void onUpdateView() {
    }
}
