/*
 * RecyclerView that swaps visibility with a separate empty view according to the adapter's item
 * count, checking again whenever the adapter or empty view is set or the adapter reports changes.
 */
package com.alrovan.icmp.demo.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 适配器没有数据时显示 emptyView 并隐藏自己
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * Only full changes, insertions and removals trigger a check, the changes this observer
     * handles that can alter the count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkEmpty();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregisters from the old adapter first so its changes no longer reach this view.
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        checkEmpty();
    }

    private void checkEmpty() {
        // Visibility stays untouched until both an empty view and an adapter exist.
        if (emptyView == null || getAdapter() == null) return;
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // GONE, not INVISIBLE, frees this view's layout space for the empty view.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
