/*
 * Runs one contact-picker screen whose mode comes from the intent's "type" extra: mention a
 * member, add or delete group members, add video participants, or forward a message to a user or
 * to a group. onCreate reads the extras, sets the title and right-hand button for the mode, then
 * fetches data: contacts when "isSingle" is true, group members otherwise, or, in group-forward
 * mode only, the group list from initView. Each fetch parses a JSON array into beans and calls
 * setUI, which turns the beans into sorted EaseUser rows, binds the adapter and sidebar, and
 * installs the click handlers. Picks leave the screen either as a setResult intent or, in the
 * forward modes, by starting ChatActivity with the filled ChatParamBean as JSON.
 */
package com.alrovan.icmp.demo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allen.library.SuperTextView;
import com.google.gson.Gson;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseContactAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseSidebar;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.ContactsBean;
import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.ContactModel;
import com.alrovan.icmp.demo.model.GroupModel;
import com.alrovan.plugin.huanxin.HuanXinPlugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactsActivity extends BaseActivity {
    ListView listView;
    EaseSidebar sidebar;
    EaseContactAdapter contactAdapter;
    /**
     * Mode taken from the "type" extra, defaulting to TYPE_GROUPADD (2); it decides the title, the
     * data source, the row click action and the right-button action.
     */
    private int mType;
    /**
     * Rows on screen, rebuilt by handleList on every setUI call; list-view positions index
     * straight into it.
     */
    private List<EaseUser> contactList;

    /**
     * 1.@标记,2.群聊天
     */
    private final int TYPE_ATFLAG = 1, TYPE_GROUPADD = 2, TYPE_GROUPDELETE = 3, TYPE_FORWARD = 4,
            TYPE_VIDEOADD = 5, TYPE_FORWARDGROUP = 6;
    /**
     * Passed to the adapter and read by the right-button handler to build the returned usernames,
     * nicknames and users.
     */
    private ArrayList<EaseUser> mChoiceList;//选择的成员
    /**
     * Null until the contacts response arrives; handleList loops over it, so setUI may run only
     * after getContacts has filled it.
     */
    private ArrayList<ContactsBean> mListContacts;//所有联系人
    /**
     * Null until the group-member response arrives; handleList reads it in the same way when
     * isSingle is false.
     */
    private ArrayList<GroupMemberBean> mListMembers;
    /**
     * Read from the intent in both forward modes, then passed on to ChatActivity and to the nested
     * group picker.
     */
    String forward_msg_id;
    /**
     * Starts empty in handleData and is replaced by the getGroups response.
     */
    private ArrayList<GroupBean> groupBeans;
    /**
     * Forward target carrier; a confirmed row writes its user, name, avatar and chat id here
     * before it is sent as JSON.
     */
    ChatParamBean mChatParamBean;
    /**
     * Request code for the nested group picker; onActivityResult closes this screen only for this
     * code.
     */
    int forwardGroupFlag = 8900;
    /**
     * Chooses between the contact list (true) and the group-member list (false, the default) for
     * modes 1 to 5.
     */
    boolean isSingle = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleData();
        initView();
        // Modes 1 to 5 load data here; mode 6 loads its groups from initView instead. handleData
        // must run first because both this check and initView's switch read mType and isSingle.
        // Example: type 4 with isSingle true calls getContacts.
        if (mType < TYPE_FORWARDGROUP) {
            if (isSingle) {
                getContacts();
            } else {
                // The group id comes from the "groupId" extra and is also the key under which the
                // members are cached.
                getGroupMember(getIntent().getStringExtra("groupId"));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("activity_select_contacts"));
    }

    private void handleData() {
        mType = getIntent().getIntExtra("type", TYPE_GROUPADD);
        isSingle = getIntent().getBooleanExtra("isSingle", false);
        mChoiceList = new ArrayList<EaseUser>();
        groupBeans = new ArrayList<GroupBean>();

    }

    private void initView() {
        listView = findViewById(getId("list"));
        sidebar = findViewById(getId("sidebar"));
        // Each mode sets its own title and right-button state; the forward modes hide the right
        // button because a row tap does the whole job.
        switch (mType) {
            case TYPE_ATFLAG:
                setTitle("选择要提醒的人");
                getRightLayout().setVisibility(View.VISIBLE);
                getRightTxt().setText(getStringId("all_members"));
                break;
            case TYPE_GROUPADD:
                setTitle("选择联系人");
                getRightLayout().setVisibility(View.VISIBLE);
                getRightTxt().setText("确定");
                break;
            case TYPE_GROUPDELETE:
                setTitle("聊天成员");
                getRightLayout().setVisibility(View.VISIBLE);
                getRightTxt().setText("删除");
                break;
            // In single forward mode a header row is shown that switches to picking a group
            // instead.
            case TYPE_FORWARD:
                forward_msg_id = getIntent().getStringExtra("forward_msg_id");
                mChatParamBean = (ChatParamBean) getIntent().getSerializableExtra("bean");
                setTitle("选择要转发的人");
                getRightLayout().setVisibility(View.GONE);
                LinearLayout listhead = findViewById(getId("list_head"));
                SuperTextView stvChangegroup = findViewById(getId("stv_change_group"));
                listhead.setVisibility(View.VISIBLE);
                stvChangegroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reopens this same activity in group-forward mode with the same message
                        // id and bean. startActivityForResult lets onActivityResult close this
                        // screen once a group forward succeeds.
                        Intent intent = new Intent(SelectContactsActivity.this, SelectContactsActivity.class);
                        intent.putExtra("forward_msg_id", forward_msg_id);
                        intent.putExtra("type", TYPE_FORWARDGROUP);
                        intent.putExtra("bean", mChatParamBean);
                        intent.putExtra("isSingle", false);
                        startActivityForResult(intent, forwardGroupFlag);
                    }
                });
                break;
            case TYPE_VIDEOADD:
                setTitle("选择联系人");
                getRightLayout().setVisibility(View.VISIBLE);
                getRightTxt().setText("确定");
                break;
            case TYPE_FORWARDGROUP:
                forward_msg_id = getIntent().getStringExtra("forward_msg_id");
                mChatParamBean = (ChatParamBean) getIntent().getSerializableExtra("bean");
                setTitle("选择要转发的群");
                getRightLayout().setVisibility(View.GONE);
                // Group mode fetches here because onCreate skips every type at or above
                // TYPE_FORWARDGROUP.
                getGroups();
                break;
            default:
                break;
        }
    }

    private void setUI() {
        // A missing "existName" extra becomes an empty list so the adapter always gets a list;
        // "count" defaults to 0.
        ArrayList<String> list = getIntent().getStringArrayListExtra("existName");
        if (list == null) {
            list = new ArrayList<>();
        }
        // Must come before the adapter is built, because the adapter is given the contactList that
        // handleList creates.
        handleList();
        contactAdapter = new EaseContactAdapter(this, getLayoutId("ease_row_contact"), contactList, mType, list, mChoiceList, getIntent().getIntExtra("count", 0));
        listView.setAdapter(contactAdapter);
        sidebar.setListView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes contactList, which handleList has already sorted. The
                // adapter was built from that same list, so rows and positions line up.
                EaseUser user = contactList.get(position);
                itemClickByType(user);
            }
        });
        setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mention mode the right button picks the whole group and returns "atall" under
                // "@flag" instead of a member.
                if (mType == TYPE_ATFLAG) {
                    setResult(RESULT_OK, new Intent().putExtra("@flag", "atall"));
                    finish();
                } else {
                    // With nothing chosen the screen closes without setResult, so the caller gets
                    // the default RESULT_CANCELED. Names are joined with a leading space: picks
                    // "Ann" and "Bo" give " Ann Bo".
                    if (mChoiceList != null && mChoiceList.size() > 0) {
                        String[] memberlist = new String[mChoiceList.size()];
                        String nickNames = "";
                        for (int i = 0; i < mChoiceList.size(); i++) {
                            memberlist[i] = mChoiceList.get(i).getUsername();
                            nickNames += " " + mChoiceList.get(i).getNickname();
                        }
                        setResult(RESULT_OK, new Intent().putExtra("list", memberlist).putExtra("name", nickNames).putExtra("members", mChoiceList));
                    }
                    finish();
                }
            }
        });

    }

    /**
     * Converts the bean list for the current mode into EaseUser rows, then sorts them by initial
     * letter.
     */
    private void handleList() {
        contactList = new ArrayList<>();
        if (mType < TYPE_FORWARDGROUP) {//多个联系人或群
            if (isSingle) {
                for (ContactsBean bean : mListContacts) {
                    EaseUser user;
                    // Group-add rows use the user id as username; the other modes use the account.
                    // The chat id is always the user id.
                    if (mType == TYPE_GROUPADD) {
                        user = new EaseUser(bean.getToUserId());
                    } else {
                        user = new EaseUser(bean.getToAccount());
                    }
                    user.setChatId(bean.getToUserId());
                    user.setNickname(bean.getRemark());
                    user.setAvatar(bean.getHeadImage());
                    // The sort letter is the spelling of the first character of the trimmed
                    // remark, so each remark must have at least one non-blank character or
                    // substring throws.
                    user.setInitialLetter(HuanxinUtil.get().getSpells(bean.getRemark().trim().substring(0, 1)));
                    contactList.add(user);
                }
            } else {
                for (GroupMemberBean bean : mListMembers) {
                    EaseUser user = new EaseUser(bean.getAccount());
                    user.setChatId(bean.getMemberId());
                    user.setNickname(bean.getRemark());
                    user.setAvatar(bean.getAvatar());
                    user.setInitialLetter(HuanxinUtil.get().getSpells(bean.getRemark().trim().substring(0, 1)));
                    contactList.add(user);
                }
            }
        } else if (mType == TYPE_FORWARDGROUP) {//多个群
            // Group rows use the group id as username and the bean's id as chat id; no initial
            // letter is set for them.
            for (GroupBean bean : groupBeans) {
                EaseUser user = new EaseUser(bean.getGroupId());
                user.setAvatar(bean.getHeadImage());
                user.setNickname(bean.getGroupName());
                user.setChatId(bean.getId());
                contactList.add(user);
            }
        }
        //按首字母排序好友列表
        Collections.sort(contactList, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser o1, EaseUser o2) {
                // Uses the default-locale Collator, so the letter order follows the device
                // locale's collation rules.
                Collator cmp = Collator.getInstance();
                return cmp.getCollationKey(o1.getInitialLetter()).compareTo(cmp.getCollationKey(o2.getInitialLetter()));
            }
        });
    }

    /**
     * Handles a row tap for the modes that act on a single pick; the other modes leave taps to the
     * adapter and the right button.
     */
    private void itemClickByType(final EaseUser easeUser) {
        // A mention returns the tapped member's nickname and username right away.
        if (mType == TYPE_ATFLAG) {
            setResult(RESULT_OK, new Intent().putExtra("name", easeUser.getNickname()).putExtra("userId", easeUser.getUsername()));
            finish();
        } else if (TYPE_FORWARD == mType) {
            // Single forward asks for confirmation, with the target's nickname formatted into the
            // confirm string.
            new AlertDialog.Builder(this)
                    .setMessage(getString(getStringId("confirm_forward_to"), easeUser.getNickname()))
                    .setCancelable(true)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (easeUser == null) {
                                return;
                            }
                            // Closes the chat screen currently recorded, if any; any exception
                            // here is ignored so the forward still goes on.
                            try {
                                ChatActivity.activityInstance.finish();
                            } catch (Exception e) {
                            }
                            Intent intent = new Intent(SelectContactsActivity.this, ChatActivity.class);
                            // Type 1 tells ChatActivity the forward target is a user; the group
                            // branch sends 2.
                            intent.putExtra("type", 1);
                            intent.putExtra("forward_msg_id", forward_msg_id);
                            // Fills the shared bean with the tapped row's identity, then sends it
                            // to the new chat screen as a Gson JSON string.
                            mChatParamBean.setTo_user_id(easeUser.getUsername());
                            mChatParamBean.setTo_username(easeUser.getNickname());
                            mChatParamBean.setTo_headportrait(easeUser.getAvatar());
                            mChatParamBean.setChatId(easeUser.getChatId());
                            intent.putExtra("bean", new Gson().toJson(mChatParamBean));
                            startActivity(intent);

                            // Closes without a result; the new ChatActivity is now the destination
                            // screen.
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).create().show();

        } else if (mType == TYPE_FORWARDGROUP) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(getStringId("confirm_forward_to"), easeUser.getNickname()))
                    .setCancelable(true)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (easeUser == null) {
                                return;
                            }
                            try {
                                ChatActivity.activityInstance.finish();
                            } catch (Exception e) {
                            }
                            Intent intent = new Intent(SelectContactsActivity.this, ChatActivity.class);
                            intent.putExtra("type", 2);
                            intent.putExtra("forward_msg_id", forward_msg_id);
                            mChatParamBean.setTo_user_id(easeUser.getUsername());
                            mChatParamBean.setTo_username(easeUser.getNickname());
                            mChatParamBean.setTo_headportrait(easeUser.getAvatar());
                            mChatParamBean.setChatId(easeUser.getChatId());
                            intent.putExtra("bean", new Gson().toJson(mChatParamBean));
                            startActivity(intent);
                            // RESULT_OK tells the forward screen that launched this one, with
                            // request code forwardGroupFlag, to close as well.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {


                }
            }).create().show();

        }


    }

    /**
     * When the nested group picker returns RESULT_OK under forwardGroupFlag, this forward screen
     * closes too. Backing out of the picker returns RESULT_CANCELED and keeps this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == forwardGroupFlag) {
                finish();
            }
        }
    }

    public void confirm(View view) {

    }

    /**
     * Fetches a group's members, fills in missing avatars, shows them, and caches the list in
     * HuanxinUtil's member map under groupId.
     */
    private void getGroupMember(final String groupId) {
        GroupModel.get().getGroupMembers(this, groupId, new JsonCallback() {
            @Override
            public void onBefore(int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    mListMembers = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is cast to JSONObject and mapped to a bean by Gson
                        // through its JSON text.
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        GroupMemberBean bean = new Gson().fromJson(item.toString(), GroupMemberBean.class);
                        if (TextUtils.isEmpty(bean.getAvatar())) {
                            // A member with no avatar gets an image generated from its nickname,
                            // and that file's path is stored as its avatar.
                            bean.setAvatar(HuanxinUtil.get().generateAvatar(SelectContactsActivity.this, bean.getNickName()).getPath());
                        }
                        mListMembers.add(bean);
                    }
                    // An empty response leaves the list unbound and skips the cache, so nothing
                    // appears.
                    if (mListMembers.size() > 0) {
                        setUI();
                        // The cache is written only after setUI has run on the same list.
                        HuanxinUtil.get().getGroupMemberMap().put(groupId, mListMembers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the user's contacts into mListContacts and shows them through setUI when at least
     * one arrives.
     */
    private void getContacts() {
        ContactModel.get().getContacts(this, new JsonCallback() {
            @Override
            public void onBefore(int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    mListContacts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        ContactsBean bean = new Gson().fromJson(item.toString(), ContactsBean.class);
                        mListContacts.add(bean);
                    }
                    // With zero contacts setUI never runs, so the screen stays empty.
                    if (mListContacts.size() > 0) {
                        setUI();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the group list from the "/im/groups" endpoint, passing 100 as the request id, and
     * shows it through setUI.
     */
    public void getGroups() {
        MyAsyncHttp.get(this, Constant.BASEURL + "/im/groups", 100, new JsonCallback() {
            @Override
            public void onBefore(int id) {

            }

            @Override
            public void onAfter(int id) {

            }

            @Override
            public void onError(Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    groupBeans = new ArrayList<GroupBean>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws JSONException for a non-object element, which the
                        // outer catch logs.
                        JSONObject item = jsonArray.getJSONObject(i);
                        GroupBean bean = new Gson().fromJson(item.toString(), GroupBean.class);
                        groupBeans.add(bean);
                        // Runs after every parsed group, so the list is rebuilt from all groups
                        // read so far; the last run shows the full list.
                        if (groupBeans.size() > 0) {
                            setUI();
                        }
                    }
                    try {
                        // Hands the plugin an empty message list after the groups load; any
                        // exception from it is ignored.
                        HuanXinPlugin.get().onMessageReceived(new ArrayList<EMMessage>());
                    } catch (Exception e) {

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
