// Stand-in for SuperTextView (com.allen.library, not served here): a row with a left icon, left-top/left texts and a right text.
package com.allen.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SuperTextView extends RelativeLayout {
    private final ImageView leftIcon;
    private final TextView leftTop, left, right;

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        leftIcon = new ImageView(context);
        leftIcon.setId(View.generateViewId());
        leftIcon.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(pad * 10 / 3, pad * 10 / 3);
        lp.addRule(CENTER_VERTICAL);
        lp.rightMargin = pad;
        addView(leftIcon, lp);
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        leftTop = new TextView(context);
        leftTop.setVisibility(GONE);
        left = new TextView(context);
        block.addView(leftTop);
        block.addView(left);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RIGHT_OF, leftIcon.getId());
        lp.addRule(CENTER_VERTICAL);
        addView(block, lp);
        right = new TextView(context);
        right.setCompoundDrawablePadding(pad / 2);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        addView(right, lp);

        // 布局里的属性（attrs_stubs.xml），按名字取
        TypedArray a = attr(context, attrs, "sLeftTextString");
        // Only these two layout attributes are read in this stub, whereas the library's
        // SuperTextView reads many more from XML, such as its other texts and icons.
        setLeftString(a.getString(0));
        a.recycle();
        a = attr(context, attrs, "sRightTvDrawableRight");
        setRightTvDrawableRight(a.getDrawable(0));
        a.recycle();
    }

    private static TypedArray attr(Context c, AttributeSet attrs, String name) {
        return c.obtainStyledAttributes(attrs, new int[]{c.getResources().getIdentifier(name, "attr", c.getPackageName())});
    }

    public ImageView getLeftIconIV() {
        leftIcon.setVisibility(VISIBLE);
        return leftIcon;
    }

    public void setLeftString(String text) {
        left.setText(text);
    }

    public void setLeftTopString(String text) {
        leftTop.setText(text);
        leftTop.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setRightString(String text) {
        right.setText(text);
    }

    public String getRightString() {
        return right.getText().toString();
    }

    public void setRightTvDrawableRight(Drawable drawable) {
        right.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
}
