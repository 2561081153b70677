/*
 * Searches one conversation's text messages for a typed substring and returns the tapped message's
 * id as an OK result. ChatActivity then selects that message. Each text change rebuilds the whole
 * list from getAllMessages, and an empty key clears it. If the client has no conversation for the
 * given id, the list stays empty.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * 查找聊天内容：groupId 会话中文本含关键字的消息，点击后把消息 id（msgId）返回给聊天页面
 */
public class GroupSearchMessageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("查找聊天内容");
        // The one-argument lookup does not create a conversation and may return null, which
        // afterTextChanged checks.
        final EMConversation conversation = EMClient.getInstance().chatManager().getConversation(getIntent().getStringExtra("groupId"));
        final TextView tv_no_result = findViewById(getId("tv_no_result"));
        // The base adapter fills text1 with the item's toString, which is then overwritten.
        // Casting the body to a text body is safe here because only TXT messages are ever added.
        final ArrayAdapter<EMMessage> adapter = new ArrayAdapter<EMMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                EMMessage message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.getStringAttribute("from_username", message.getFrom()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(((EMTextMessageBody) message.getBody()).getMessage());
                return view;
            }
        };
        ListView list = findViewById(getId("list"));
        list.setEmptyView(tv_no_result);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, i, id) -> {
            // The result carries just "msgId", which ChatActivity passes to its select method.
            setResult(RESULT_OK, new Intent().putExtra("msgId", adapter.getItem(i).getMsgId()));
            finish();
        });
        EditText et_search = findViewById(getId("et_search"));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matching is a case-sensitive substring test, e.g. key "Hi" matches "Hi there"
                // but not "hi".
                String key = s.toString();
                adapter.clear();
                if (!key.isEmpty() && conversation != null) {
                    for (EMMessage message : conversation.getAllMessages()) {
                        if (message.getType() == EMMessage.Type.TXT && ((EMTextMessageBody) message.getBody()).getMessage().contains(key)) {
                            adapter.add(message);
                        }
                    }
                }
                // tv_no_result is the list's empty view, so the "not found" text is visible only
                // while no message matches. An empty key also blanks the text.
                tv_no_result.setText(key.isEmpty() ? "" : "未找到与" + key + "匹配的结果");
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("activity_group_search_message"));
    }
}
