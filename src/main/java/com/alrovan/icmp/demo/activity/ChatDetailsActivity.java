/*
 * Shows a chat partner's details page: reads a ChatParamBean and a display mode from the intent,
 * fetches that user's profile through UserModel, then fills in the avatar, name, account and state
 * button and wires the row clicks. onCreate must run handleData first, and if the "bean" extra is
 * absent the page finishes before any view is touched. The view fields bound in initView are used
 * later by setUI, which runs only when the profile response parses. The rows lead to user info,
 * chat files, clearing the history or message search, and OK results from user info and search are
 * passed back up before this page finishes.
 */
package com.alrovan.icmp.demo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseImageView;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.UserInfoBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.model.UserModel;

import de.greenrobot.event.EventBus;

public class ChatDetailsActivity extends BaseActivity {
    /**
     * Null when the intent carries no "bean" extra; onCreate then finishes the page at once.
     */
    private ChatParamBean mContacts;//传递过来的信息
    /**
     * Defaults to 1 when no "type" extra is given; any value other than 1 or 2 leaves the button
     * with its layout text.
     */
    private int mType;// 1：显示发消息；2：按好友状态显示
    private Button btn_state;
    SuperTextView st_file, st_clear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleData();//初始化数据
        if (mContacts == null) {
            finish();
            return;
        }
        // Views must be bound before baseinfo, because its response callback uses the fields
        // filled here.
        initView();//初始化控件
        // chatId keys the profile request, while to_user_id keys the conversation, the file list
        // and the search.
        baseinfo(mContacts.getChatId());
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("activity_chat_details"));
    }

    //初始化传递过来的数据
    private void handleData() {
        mType = getIntent().getIntExtra("type", 1);
        mContacts = (ChatParamBean) getIntent().getSerializableExtra("bean");
    }

    // 清空消息
    private void clearGroupHistory() {
        // The conversation is looked up as a single chat keyed by to_user_id. When none exists,
        // nothing is cleared, but the refresh event and the toast still go out.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(mContacts.getTo_user_id(), EMConversation.EMConversationType.Chat);
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        // Posted even when no conversation was found, so listeners refresh in both cases.
        EventBusReAdd eventBusReAdd = new EventBusReAdd("refresh", null, null);
        EventBus.getDefault().post(eventBusReAdd);
        Toast.makeText(this, getStringId("messages_are_empty"), Toast.LENGTH_SHORT).show();
    }

    private void message() {
        btn_state.setText("发消息");
    }

    private void friend() {
        btn_state.setText("删除好友");
    }

    private void stranger() {
        btn_state.setText("添加好友");
    }

    /**
     * Fills the btn_state, st_file and st_clear fields that setUI later reads.
     */
    private void initView() {
        btn_state = findViewById(getId("btn_state"));
        st_file = findViewById(getId("st_file"));
        st_clear = findViewById(getId("st_clear"));
        setTitle("聊天详情");
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Loads the profile for chatId, with a progress dialog shown before the request and
     * dismissed after it. Errors are only printed, so the page keeps its layout defaults.
     */
    private void baseinfo(String chatId) {
        // The callback runs onBefore, then onResponse or onError, then onAfter, so the progress
        // dialog closes on both outcomes.
        UserModel.get().baseinfo(this, chatId, new JsonCallback() {
            @Override
            public void onBefore(int id) {
                HuanxinUtil.get().showProgress(ChatDetailsActivity.this);
            }

            @Override
            public void onAfter(int id) {
                HuanxinUtil.get().dismissProgress();
            }

            @Override
            public void onResponse(String response, int id) {
                // Only a non-null parsed bean updates the page; otherwise it keeps its layout
                // defaults.
                UserInfoBean userInfoBean = new Gson().fromJson(response, UserInfoBean.class);
                if (userInfoBean != null) {
                    setUI(userInfoBean);
                }
            }

            @Override
            public void onError(Exception e, int id) {
                e.printStackTrace();
            }
        });
    }

    private void setUI(final UserInfoBean userInfoBean) {
        EaseImageView iv_avatar = findViewById(getId("iv_avatar"));
        ImageUtil.loadCircleImage(ChatDetailsActivity.this, userInfoBean.getAvatar(), iv_avatar, userInfoBean.getName());
        TextView tv_name = findViewById(getId("tv_name"));
        tv_name.setText(userInfoBean.getName());
        TextView tv_account = findViewById(getId("tv_account"));
        tv_account.setText("账号：" + userInfoBean.getAccount());
        RelativeLayout rl_head = findViewById(getId("rl_head"));
        // Mode 1 always shows the send-message text; mode 2 looks at the friend status.
        switch (mType) {
            case 1:
                message();
                break;
            case 2:
                try {
                    // Status code 0 counts as a friend, as in UserInfoActivity. A missing status throws
                    // here and is caught, so the button keeps its layout text.
                    if (userInfoBean.getStatus().getCode() == 0) {
                        friend();
                    } else {
                        stranger();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // These listeners are set only after a profile loads, so until then the three rows have no
        // click handlers from this code.
        rl_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatDetailsActivity.this, UserInfoActivity.class);
                intent.putExtra("bean", userInfoBean);
                // Matched in onActivityResult, which then finishes this page too.
                startActivityForResult(intent, Constant.DELETE_USER_FLAG);
            }
        });
        st_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes to_user_id, which ChatFileActivity reads as its conversation id.
                startActivity(new Intent(ChatDetailsActivity.this, ChatFileActivity.class).putExtra("to_user_id", mContacts.getTo_user_id()));
            }
        });
        st_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only the positive button clears the history.
                String string = getResources().getString(getStringId("sure_to_empty_this"));
                new AlertDialog.Builder(ChatDetailsActivity.this)
                        .setMessage(string)
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearGroupHistory();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        });
    }

    public void search(View view) {
        // On success the search result is passed back with "search_flag" added.
        startActivityForResult(new Intent(this, GroupSearchMessageActivity.class).putExtra("groupId", mContacts.getTo_user_id()), Constant.SEARCH_MESSAGE_FLAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and the page stays open.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constant.DELETE_USER_FLAG) {
                // A delete result goes up without data, unlike a search result, which carries the
                // returned intent.
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == Constant.SEARCH_MESSAGE_FLAG) {
                // The search page's own intent becomes this page's result, with the flag added so
                // the caller can tell it from a delete.
                data.putExtra("search_flag", true);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
