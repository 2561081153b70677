/*
 * Shows a chat contact's profile page and the friend actions for it. On create it either renders a
 * UserInfoBean passed in the intent, or fetches the profile by user id, parses it with Gson and
 * renders it through the same setUI path. setUI fills the views and wires phone dialing, the
 * chat-file list and a confirmed clearing of the local Hyphenate conversation, then initTitleRight
 * chooses a title-bar action from the status code. Deleting a friend asks for confirmation, calls
 * the server, clears the local conversation, returns RESULT_OK and finishes. Adding sends a friend
 * request and greys out the button.
 */
package com.alrovan.icmp.demo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseImageView;
import com.alrovan.icmp.demo.bean.UserInfoBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.UserModel;

import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends BaseActivity {
    String huanxinId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A serialized bean in the intent takes precedence, and the id extras are only read when
        // it is absent. The extra is fetched once for the check and again for the cast.
        if (getIntent().getSerializableExtra("bean") != null) {
            UserInfoBean userEntity = (UserInfoBean) getIntent().getSerializableExtra("bean");
            if (userEntity != null) {
                setUI(userEntity);
            }
        } else {
            String toUserId = getIntent().getStringExtra("to_user_id");
            huanxinId = getIntent().getStringExtra("huanxinId");
            // Without a target user id there is nothing to load, so the page closes at once
            // instead of showing empty views.
            if (TextUtils.isEmpty(toUserId)) {
                finish();
            } else {
                baseinfo(toUserId);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout is resolved by its name through getLayoutId rather than through a generated
        // resource constant.
        setContentView(getLayoutId("activity_chat_detail"));
    }


    /**
     * 个人信息
     */
    private void baseinfo(String toUserId) {
        // 请求获取用户信息数据
        UserModel.get().baseinfo(this, toUserId, new JsonCallback() {
            @Override
            public void onBefore(int id) {
                // The progress indicator shown here is paired with dismissProgress in onAfter.
                HuanxinUtil.get().showProgress(UserInfoActivity.this);

            }

            @Override
            public void onAfter(int id) {
                HuanxinUtil.get().dismissProgress();

            }

            @Override
            public void onResponse(String response, int id) {

                // The whole response body is mapped onto UserInfoBean, so the JSON field names
                // must match the bean's fields.
                UserInfoBean userEntity=new Gson().fromJson(response,UserInfoBean.class);
                setUI(userEntity);

            }

            @Override
            public void onError(Exception e, int id) {
                    // A failed request is only logged, so the page stays without profile data.
                    e.printStackTrace();
            }
        });
    }

    /**
     * 加载页面数据
     */
    private void setUI(final UserInfoBean userEntity) {

        setTitle("个人资料");
        // 设置头像
        EaseImageView iv_avatar = findViewById(getId("iv_avatar"));
        ImageUtil.loadCircleImage(this, userEntity.getAvatar(), iv_avatar, userEntity.getName());
        // 设置名称
        TextView tv_name = findViewById(getId("tv_name"));
        tv_name.setText(userEntity.getName());
        // 设置账号
        TextView tv_account = findViewById(getId("tv_account"));
        tv_account.setText("账号：" + userEntity.getAccount());
        // 设置性别
        SuperTextView st_sex = findViewById(getId("st_sex"));
        // A missing sex shows "保密". Code 0 shows "女" and any other code shows "男", so a code of 1
        // or 2 both give "男".
        if (userEntity.getSex()!=null){
            st_sex.setRightString(userEntity.getSex().getCode() == 0 ? "女" : "男");
        }else {
            st_sex.setRightString( "保密");
        }

        // 设置手机号码
        SuperTextView st_phone = findViewById(getId("st_phone"));
        st_phone.setRightString(userEntity.getPhone());
        st_phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the phone row dials only when a number is present, so a blank row does
                // nothing.
                if (!TextUtils.isEmpty(userEntity.getPhone())) {
                    HuanxinUtil.get().dialPhone(UserInfoActivity.this, userEntity.getPhone());
                }
            }
        });

        // 设置邮箱
        SuperTextView st_mail = findViewById(getId("st_mail"));
        st_mail.setRightString(userEntity.getEmail());
        // 设置职位
        SuperTextView st_from = findViewById(getId("st_from"));
        st_from.setRightString(userEntity.getJobName());
        //设置文件
        SuperTextView st_file = findViewById(getId("st_file"));

        //清空聊天记录
        SuperTextView st_clear = findViewById(getId("st_clear"));
        st_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account, not the id, is passed as to_user_id, which makes the account act as
                // the chat partner's identifier.
                startActivity(new Intent(UserInfoActivity.this, ChatFileActivity.class).putExtra("to_user_id", userEntity.getAccount()));
            }
        });

        st_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String st = getResources().getString(
                        getStringId("sure_to_empty_this"));
                // The history is only cleared from the positive button. The negative button has no
                // action and simply closes the dialog.
                new AlertDialog.Builder(UserInfoActivity.this).setMessage(st).setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This clears only the local conversation keyed by the account. The
                        // contact relationship is unchanged.
                        clearGroupHistory(userEntity.getAccount());
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        });
        // This runs last, so the title-bar action is based on the same bean that was just
        // rendered.
        initTitleRight(userEntity);
    }

    /**
     * 加载标题右侧SettingItem
     */
    private void initTitleRight(final UserInfoBean userEntity) {
        // Any exception here, such as a null status, is logged and leaves the title bar without an
        // action.
        try {
            // Status code 4 and any code other than 0 or 3 add no right-hand action.
            if (userEntity.getStatus().getCode() == 4) {
                return;
            }
            if (userEntity.getStatus().getCode() == 0) {// 是好友
                // 设置右侧按钮文字
                setRightText("删除好友");
                setRightLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The bean id identifies the contact on the server, and the account
                        // identifies the local conversation to wipe.
                        deleteFriend(userEntity.getId(), userEntity.getAccount());
                    }
                });
                return;
            }
            if (userEntity.getStatus().getCode() == 3) {// 非好友
                // 设置右侧按钮文字
                setRightText("添加好友");
                setRightLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request type is fixed at 0 for requests made from this page.
                        addFriend(userEntity.getId(), 0);
                    }
                });
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除好友
     */
    private void deleteFriend(String contactId, final String huanxinId) {
        new AlertDialog.Builder(this).setMessage("删除好友同时将删除聊天记录，确定要删除吗？").setCancelable(true).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server contact is deleted with an HTTP DELETE on BASEURL plus
                        // /im/contacts/ followed by the contact id.
                        MyAsyncHttp.delete(UserInfoActivity.this, String.format(Constant.BASEURL + "/im/contacts/%s", contactId), 100,
                                new JsonCallback() {
                                    public void onBefore(int id) {
                                        HuanxinUtil.get().showProgress(UserInfoActivity.this);
                                    }

                                    public void onAfter(int id) {
                                        HuanxinUtil.get().dismissProgress();
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        Toast.makeText(UserInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                                        // Local history is cleared only after the server confirms,
                                        // so a failed request leaves the messages in place.
                                        clearGroupHistory(huanxinId);
                                        // RESULT_OK tells the launching screen that the contact
                                        // was removed, so it can refresh before this page closes.
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(Exception e, int id) {
                                        // On failure the page stays open and the friend can be
                                        // deleted again.
                                        Toast.makeText(UserInfoActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }


    /**********************************
     * 添加好友
     ***************************************/
    private void addFriend(String toUserId, int type) {
        // The request body carries the target user id and the request type.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("toUserId", toUserId);
        param.put("type", type);

        MyAsyncHttp.post(this, Constant.BASEURL + "/im/contacts/application", param, 100, new JsonCallback() {
            public void onBefore(int id) {
                HuanxinUtil.get().showProgress(UserInfoActivity.this);
            }

            public void onAfter(int id) {
                HuanxinUtil.get().dismissProgress();
            }


            @Override
            public void onResponse(String response, int id) {
                Toast.makeText(UserInfoActivity.this, "请求已发送", Toast.LENGTH_LONG).show();
                // 禁止点击,变灰
                getRightLayout().setEnabled(false); // 只是让它不可以点上
                getRightTxt().setTextColor(ContextCompat.getColor(UserInfoActivity.this, getColorId("gray_normal")));
            }

            @Override
            public void onError(Exception e, int id) {
                Toast.makeText(UserInfoActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * 清空聊天记录
     */
    private void clearGroupHistory(String huanxinId) {
        // 获取会话
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(huanxinId, EMConversation.EMConversationType.Chat);
        // A null conversation means there is nothing stored locally for this id, so nothing is
        // cleared.
        if (conversation != null) {
            // 清空此会话的消息
            conversation.clearAllMessages();
        }
    }

    public void sendMessage(View view) {

    }
}
