// Stand-in for EasySwipeMenuLayout (com.guanaj, not served here): child 0 is the content, child 1 (if any) the menu shown by a left swipe.
package com.guanaj.easyswipemenulibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class EasySwipeMenuLayout extends ViewGroup {
    private final int slop;
    private boolean canLeftSwipe = true;
    private float downX, downY;
    private int downScroll;

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanLeftSwipe(boolean canLeftSwipe) {
        this.canLeftSwipe = canLeftSwipe;
    }

    // 没有左侧菜单，右滑不打开任何东西
    public void setCanRightSwipe(boolean canRightSwipe) {
    }

    public void resetStatus() {
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0), menu = getChildAt(1);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        if (menu != null) menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, menu.getLayoutParams().width),
                MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0), menu = getChildAt(1);
        content.layout(0, 0, r - l, b - t);
        if (menu != null) menu.layout(r - l, 0, r - l + menu.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Unlike the library's layout, a new touch here does not close a menu left open in another
        // row.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            downScroll = getScrollX();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = e.getX() - downX;
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY) && (canLeftSwipe || downScroll > 0)) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    // 跟手滑动，松手时超过菜单一半则展开，否则收起
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int menuWidth = getChildCount() > 1 ? getChildAt(1).getWidth() : 0;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && (canLeftSwipe || downScroll > 0)) {
            scrollTo(Math.max(0, Math.min(menuWidth, downScroll - (int) (e.getX() - downX))), 0);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Snaps open or closed at once, whereas the library's layout animates this with a
            // scroller.
            scrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
        }
        return true;
    }
}
