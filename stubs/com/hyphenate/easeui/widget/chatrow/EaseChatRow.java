// Stand-in for the UI kit's EaseChatRow (the kit is not served here): a chat row built through its hooks.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;

public abstract class EaseChatRow extends LinearLayout {
    protected final Context context;
    protected final EMMessage message;
    protected final int position;
    protected final BaseAdapter adapter;
    protected final LayoutInflater inflater;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        onInflateView();
        onFindViewById();
        // EaseUI runs onSetUpView later, from setUpView, and hooks clicks on the bubble; this stub
        // does both here.
        onSetUpView();
        setOnClickListener(v -> onBubbleClick());
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onSetUpView();

    protected abstract void onBubbleClick();

    protected abstract void onUpdateView();
}
