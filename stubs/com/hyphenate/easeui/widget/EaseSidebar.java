// Stand-in for the UI kit's EaseSidebar (the kit is not served here): an A-Z index that scrolls the contact list.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hyphenate.easeui.domain.EaseUser;

public class EaseSidebar extends View {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;

    public EaseSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight() / (float) LETTERS.length();
        paint.setTextSize(h * 0.7f);
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, h * (i + 0.8f), paint);
        }
    }

    // 触摸字母：跳到首字母相同的第一行
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int i = Math.max(0, Math.min(LETTERS.length() - 1, (int) (event.getY() * LETTERS.length() / getHeight())));
        String letter = LETTERS.substring(i, i + 1);
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
            if (((EaseUser) adapter.getItem(p)).getInitialLetter().toUpperCase().startsWith(letter)) {
                listView.setSelection(p);
                break;
            }
        }
        return true;
    }
}
