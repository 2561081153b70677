/*
 * Shows a context menu for a chat message and returns the tapped action as a result code with no
 * data. Both onCreate and setContentView read the "message" extra: the layout is chosen from the
 * message type and its attributes, then items that do not apply are hidden. A touch that reaches
 * the activity outside the menu finishes it with the default RESULT_CANCELED.
 */
package com.alrovan.icmp.demo.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.hyphenate.chat.EMMessage;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;

import org.apache.cordova.CordovaActivity;

/**
 * Context menu for a chat message; the chosen action is returned as the result code
 */
public class ContextMenuActivity extends CordovaActivity {
    /**
     * Codes start at 1, so none clashes with RESULT_CANCELED (0), which the caller gets from an
     * outside touch.
     */
    public static final int RESULT_CODE_COPY = 1;
    public static final int RESULT_CODE_DELETE = 2;
    public static final int RESULT_CODE_FORWARD = 3;
    public static final int RESULT_CODE_RECALL = 4;
    public static final int RESULT_CODE_SAVE = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout before the findViewById calls below.
        setContentView();
        EMMessage message = getIntent().getParcelableExtra("message");
        boolean isChatRoom = getIntent().getBooleanExtra("ischatroom", false);
        // The type is compared by enum ordinal throughout.
        int viewType = message.getType().ordinal();

        if(isChatRoom) {
            // The forward item is hidden in chat rooms, but only when the chosen layout has a view
            // with that id.
            View view = findViewById(HuanxinUtil.get().getId(this,"forward"));
            if (view != null)
                view.setVisibility(View.GONE);
        }

        // Received messages lose the recall item; sent images lose the save item.
        if (message.direct() == EMMessage.Direct.RECEIVE) { // received messages
                findViewById(HuanxinUtil.get().getId(this,"recall")).setVisibility(View.GONE);
        } else {
        	if (viewType == EMMessage.Type.IMAGE.ordinal()) {
        		findViewById(HuanxinUtil.get().getId(this,"save")).setVisibility(View.GONE);
        	}
        }
    }

    protected void setContentView() {
        EMMessage message = getIntent().getParcelableExtra("message");
        int viewType = message.getType().ordinal();
        // Text splits three ways: image-text uses the image menu, plain text that is not a call
        // uses the image menu for big expressions and the text menu otherwise, and call messages
        // use the location menu.
        if (viewType == EMMessage.Type.TXT.ordinal()) {
            if (HuanxinUtil.get().checkImageTextMessage(message)) {
                setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_image"));
            }else if (!message.getBooleanAttribute("is_video_call", false) &&
                    !message.getBooleanAttribute("is_voice_call", false)) {
                if (message.getBooleanAttribute("em_is_big_expression",false)) {
                    setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_image"));
                } else {
                    setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_text"));
                }
            } else {
                setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_location"));
            }
        } else if (viewType == EMMessage.Type.LOCATION.ordinal()) {
            setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_location"));
        } else if (viewType == EMMessage.Type.IMAGE.ordinal()) {
            setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_image"));
        } else if (viewType == EMMessage.Type.VOICE.ordinal()) {
            setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_voice"));
        } else if (viewType == EMMessage.Type.VIDEO.ordinal()) {
            setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_video"));
        } else if (viewType == EMMessage.Type.FILE.ordinal()) {
            // FILE also uses the location menu; a type matched by no branch gets no layout here.
            setContentView(HuanxinUtil.get().getLayoutId(this,"em_context_menu_for_location"));
        }
    }

    //click outside of menu to dismiss it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes it, leaving the result at its default.
        finish();
        return true;
    }

    public void copy(View v) {
        setResult(RESULT_CODE_COPY);
        finish();
    }

    public void delete(View v) {
        setResult(RESULT_CODE_DELETE);
        finish();
    }

    public void forward(View v) {
        setResult(RESULT_CODE_FORWARD);
        finish();
    }
    
    public void recall(View v) {
        setResult(RESULT_CODE_RECALL);
        finish();
    }
    
    public void savePic(View v) {
        setResult(RESULT_CODE_SAVE);
        finish();
    }

}
