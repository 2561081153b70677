/*
 * Shows a group chat's details screen: a grid of member avatars with a view-all tile, a
 * do-not-disturb switch, rename, shared files, message search, clear history, and exit or dissolve
 * buttons. The activity is the view half of an MVP pair. It builds GroupDetailPersenter from the
 * intent's groupId and huanxinId extras and passes most clicks to listeners or methods of that
 * presenter. The presenter's member list is the shared state that both the grid and the owner
 * checks read. Group events from the EMClient group manager either close the screen or reload the
 * members.
 */
package com.alrovan.icmp.demo.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseGroupListener;
import com.hyphenate.easeui.widget.EaseExpandGridView;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.presenter.GroupDetailPersenter;
import com.alrovan.icmp.demo.presenter.interfaces.GroupDetailViewInterface;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsActivity extends AbstractMvpActivity<GroupDetailViewInterface, GroupDetailPersenter> implements View.OnClickListener, GroupDetailViewInterface {
    /**
     * Set to the newest screen in initView and cleared in onDestroy, so other code can reach an
     * open details screen without a reference.
     */
    public static GroupDetailsActivity instance;
    String TAG = "GroupDetailsActivity";
    private GridAdapter membersAdapter;
    private Button exitBtn, deleteBtn;
    private SwitchCompat switchButton;
    /**
     * Resource id of the block row, looked up by name on every click in onClick and stored here.
     */
    static int rl_switch_block_groupmsgId;
    private RelativeLayout rl_switch_block_groupmsg, clearAllHistory;
    private SuperTextView st_share_files, st_search_message;
    private EaseExpandGridView userGridview;
    /**
     * Kept so onDestroy can unregister the same object that onCreate registered.
     */
    GroupChangeListener groupChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is attached, because it assigns userGridview and the other
        // views used later.
        initView();
        groupChangeListener = new GroupChangeListener();
        EMClient.getInstance().groupManager().addGroupChangeListener(groupChangeListener);
        //显示群组成员
        membersAdapter = new GridAdapter(this, getLayoutId("em_grid_owner"), getPresenter().getMemberList());
        // The adapter starts with the presenter's current member list. setGroupUI later hands it
        // the list again through refreshMembersAdapter so the grid redraws.
        userGridview.setAdapter(membersAdapter);

        // 获取群详情
        getPresenter().getGroupMembers(this);
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("em_activity_group_details"));
    }

    private void initView() {
        instance = this;
        clearAllHistory = findViewById(getId("clear_all_history"));
        exitBtn = findViewById(getId("btn_exit_grp"));
        deleteBtn = findViewById(getId("btn_exitdel_grp"));
        rl_switch_block_groupmsg = findViewById(getId("rl_switch_block_groupmsg"));
        switchButton = findViewById(getId("switch_btn"));
        st_share_files = findViewById(getId("st_share_files"));
        st_search_message = findViewById(getId("st_search_meessage"));
        userGridview = findViewById(getId("gridview"));

        setTitle("群聊详情");
        getRightLayout().setVisibility(View.GONE);
    }

    @Override
    protected GroupDetailPersenter createPresenter() {
        // A missing extra gives null, and JSONObject.put removes the key on a null value, so that
        // key is left out rather than failing.
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("groupId", getIntent().getStringExtra("groupId"));
            paramObj.put("huanxinId", getIntent().getStringExtra("huanxinId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new GroupDetailPersenter(paramObj);
    }

    @Override
    public void setGroupUI() {
        // Finds the rename row again on each call, shows the intent's groupName, and binds the
        // presenter's rename listener with that name as its starting value.
        SuperTextView updateGroupName = findViewById(getId("st_change_group_name"));
        updateGroupName.setRightString(getIntent().getStringExtra("groupName"));
        updateGroupName.setOnClickListener(getPresenter().updateGroupName(this, updateGroupName.getRightString()));

        //刷新成员
        refreshMembersAdapter();

        //判断该用户消息免打扰状态
        for (GroupMemberBean groupMemberBean : getPresenter().getMemberList()) {
            // Only the current user's entry sets the switch. It is checked when that member's
            // notification flag is false. If the user is not in the list, the switch keeps its
            // state.
            if (groupMemberBean.getAccount().equals(EMClient.getInstance().getCurrentUser())) {
                if (groupMemberBean.isNotification()) {
                    switchButton.setChecked(false);
                } else {
                    switchButton.setChecked(true);
                }
                break;
            }
        }
        try {
            // The first member of the presenter's list is treated as the owner: the owner sees
            // dissolve, everyone else sees exit. On an empty list get(0) throws, the catch logs
            // it, and both buttons keep their current visibility.
            exitBtn.setVisibility(isCurrentOwner(getPresenter().getMemberList().get(0)) ? View.GONE : View.VISIBLE);
            deleteBtn.setVisibility(isCurrentOwner(getPresenter().getMemberList().get(0)) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRightImageResource(getDrawableId("ease_type_select_btn_nor"));

        rl_switch_block_groupmsg.setOnClickListener(this);
        clearAllHistory.setOnClickListener(this);
        st_share_files.setOnClickListener(getPresenter().shareFile(this));
        st_search_message.setOnClickListener(getPresenter().searchMessage(this));
        // The header's right area becomes the add-member button. initView hid it, and showAddBtn
        // or hideAddBtn decide whether it appears.
        setRightLayoutClickListener(getPresenter().addMember(this));

        // 设置 消息免打扰状态
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is attached only after the initial state above has been applied, so
                // on the first call that setChecked sends no update. Each later change sends the
                // new checked state to the presenter.
                getPresenter().updateNotification(GroupDetailsActivity.this, buttonView.isChecked());
            }
        });
    }

    @Override
    public void hideAddBtn() {
        // Hides adding and exiting, and disables the rename row so its presenter listener cannot
        // open.
        getRightLayout().setVisibility(View.GONE);
        exitBtn.setVisibility(View.GONE);
        SuperTextView updateGroupName = findViewById(getId("st_change_group_name"));
        updateGroupName.setEnabled(false);
    }

    @Override
    public void showAddBtn() {
        getRightLayout().setVisibility(View.VISIBLE);
        // Same owner rule as setGroupUI, but with no try around it, so the member list must not be
        // empty when this runs.
        exitBtn.setVisibility(isCurrentOwner(getPresenter().getMemberList().get(0)) ? View.GONE : View.VISIBLE);
        deleteBtn.setVisibility(isCurrentOwner(getPresenter().getMemberList().get(0)) ? View.VISIBLE : View.GONE);
        SuperTextView updateGroupName = findViewById(getId("st_change_group_name"));
        updateGroupName.setEnabled(true);
    }

    @Override
    public void showProgress() {
        HuanxinUtil.get().showProgress(this);
    }

    @Override
    public void dismissProgress() {
        HuanxinUtil.get().dismissProgress();
    }

    @Override
    public void viewClose(boolean isOK) {
        // The caller gets RESULT_OK only when isOK is true; otherwise the result stays whatever
        // was set before.
        if (isOK) {
            setResult(RESULT_OK);
        }
        // 结束当前 activity
        finish();
    }

    @Override
    public void setGroupName(String groupName) {
        SuperTextView updateGroupName = findViewById(getId("st_change_group_name"));
        updateGroupName.setRightString(groupName);
        // 后续刷新成员时 setGroupUI 读取的群名也随之更新
        getIntent().putExtra("groupName", groupName);
        // Rebinds the rename listener so the next rename starts from the new name rather than the
        // one captured in setGroupUI.
        updateGroupName.setOnClickListener(getPresenter().updateGroupName(this, updateGroupName.getRightString()));
    }

    @Override
    public FragmentManager getMineFragmentManager() {
        return getFragmentManager();
    }

    /**
     * Compares the member's account with the logged-in account. The caller decides which member
     * counts as the owner.
     */
    private boolean isCurrentOwner(GroupMemberBean groupMemberBean) {
        return groupMemberBean.getAccount().equals(EMClient.getInstance().getCurrentUser());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped, including cancelled pickers, before data is
        // looked at.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // 添加群成员的intent
            case 0:
                // Only this branch checks for null data. The search branch forwards data as it is.
                if (data == null) {
                    return;
                }
                final String[] accounts = data.getStringArrayExtra("list");
                // Starts from the name extra. If a members list is present, that is replaced by
                // the nicknames joined with commas, so nicknames A, B and C give "A,B,C".
                String addMemberNames = data.getStringExtra("name");
                ArrayList<EaseUser> users;
                try {
                    users = (ArrayList<EaseUser>) data.getSerializableExtra("members");
                    if (users != null) {
                        addMemberNames = "";
                        for (int i = 0; i < users.size(); i++) {
                            if (i == 0) {
                                addMemberNames += users.get(i).getNickname();
                            } else {
                                addMemberNames += "," + users.get(i).getNickname();
                            }
                        }
                    }
                } catch (Exception e) {
                    // If the members extra is not an ArrayList, the cast throws here and the name
                    // extra is kept.
                    e.printStackTrace();
                }
                getPresenter().addMembersToGroup(this, accounts, addMemberNames);
                break;
            case 5:
                String newDescription = data.getStringExtra("data");
                break;
            case Constant.SEARCH_MESSAGE_FLAG:
                // Hands the search result back to this screen's caller and closes, so the caller
                // gets the found message.
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新群组成员
     */
    private void refreshMembersAdapter() {
        // Posted to the UI thread so callers on other threads can trigger a redraw safely.
        runOnUiThread(new Runnable() {
            public void run() {
                membersAdapter.refresh(getPresenter().getMemberList());
            }
        });
    }

    /**
     * 点击退出群组按钮
     *
     * @param view
     */
    public void exitGroup(View view) {
        // The confirm button calls the presenter's exitGroup; cancel only dismisses.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("确定退出群聊吗?").setCancelable(true).setPositiveButton("确定", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getPresenter().exitGroup(GroupDetailsActivity.this);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertDialog.show();
    }

    /**
     * 点击解散群组按钮
     *
     * @param view
     */
    public void exitDeleteGroup(View view) {
        // Same confirm flow as exitGroup with the dissolve wording; confirm calls the same
        // presenter method.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("确定解散群组吗?").setCancelable(true).setPositiveButton("确定", new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                getPresenter().exitGroup(GroupDetailsActivity.this);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved from resource names on every click, then compared with the clicked
        // view's id.
        rl_switch_block_groupmsgId = getId("rl_switch_block_groupmsg");
        int clearAllHistoryId = getId("clear_all_history");
        if (v.getId() == rl_switch_block_groupmsgId) {
            //屏蔽或取消屏蔽群组
            toggleBlockGroup();
        } else if (v.getId() == clearAllHistoryId) {
            String message = getResources().getString(getStringId("sure_to_empty_this"));
            // Asks before clearing, since the presenter's clearGroupHistory is only called from
            // the confirm button.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setPositiveButton("确定", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getPresenter().clearGroupHistory(GroupDetailsActivity.this);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            alertDialog.show();
        }
    }

    /**
     * 切换消息免打扰状态
     */
    private void toggleBlockGroup() {
        // A tap on the row flips the switch by hand, then sends the resulting state to the
        // presenter.
        if (switchButton.isChecked()) {
            switchButton.setChecked(false);
        } else {
            switchButton.setChecked(true);
        }
        getPresenter().updateNotification(GroupDetailsActivity.this, switchButton.isChecked());
    }


    /**
     * Events are matched against the huanxinId extra, not groupId. Only the removal and destroy
     * callbacks check the id. The admin and mute-removed callbacks reload members for any group,
     * and the rest only log or do nothing.
     */
    private class GroupChangeListener extends EaseGroupListener {

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            // Closes the screen when the user is removed from the shown group or it is destroyed,
            // since its details no longer apply.
            if (groupId.equals(getIntent().getStringExtra("huanxinId"))) {
                finish();
            }
        }

        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            if (groupId.equals(getIntent().getStringExtra("huanxinId"))) {
                finish();
            }
        }


        @Override
        public void onMuteListRemoved(String groupId, List<String> mutes) {
            //禁言名单删除
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onAdminAdded(String groupId, String administrator) {
            // Reloads the member list so the grid reflects the new admin.
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onAdminRemoved(String groupId, String administrator) {
            getPresenter().getGroupMembers(GroupDetailsActivity.this);
        }

        @Override
        public void onMemberJoined(String groupId, String member) {
            // Only logged; the grid is not refreshed on joins or exits.
            EMLog.d(TAG, "onMemberJoined");
        }

        @Override
        public void onMemberExited(String groupId, String member) {
            EMLog.d(TAG, "onMemberExited");
        }

        @Override
        public void onAnnouncementChanged(String groupId, String announcement) {
        }

        @Override
        public void onInvitationAccepted(String groupId, String invitee, String reason) {
        }

        @Override
        public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
        }

        @Override
        public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {
        }

        @Override
        public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {
        }

        @Override
        public void onSharedFileDeleted(String groupId, String fileId) {
        }

    }


    @Override
    public void back(View v) {
        // Both back paths always report RESULT_OK to the caller, whatever happened on this screen.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * group adapter
     *
     */
    private class GridAdapter extends BaseAdapter {

        /**
         * Layout inflated for each grid cell, given by the activity as em_grid_owner.
         */
        private int layoutRes;

        Context context;
        List<GroupMemberBean> list;

        public void refresh(List<GroupMemberBean> list) {
            // Swaps in the new list reference and asks the grid to redraw.
            this.list = list;
            notifyDataSetChanged();
        }

        public GridAdapter(Context context, int layoutRes, List<GroupMemberBean> list) {
            this.layoutRes = layoutRes;
            this.context = context;
            this.list = list;
        }

        public int getCount() {
            // Shows at most 14 members plus the view-all tile. A list of 3 gives 4 cells; a list
            // of 20 gives 15 cells, with positions 0 to 13 as members and 14 as the tile.
            if (list.size() > 14) {
                return 15;
            }
            return list.size() + 1;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view = convertView;
            // Views are recycled: a new cell inflates the layout and stores its child views in a
            // ViewHolder tag, and a reused cell reads them back.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with no parent, so the layout's root layout parameters are not applied
                // from the grid.
                view = LayoutInflater.from(context).inflate(layoutRes, null);
                holder.imageView = view.findViewById(getId("iv_avatar"));
                holder.textView = view.findViewById(getId("tv_name"));
                holder.button = view.findViewById(getId("button_avatar"));
                holder.rl_all = view.findViewById(getId("rl_all"));
                holder.tv_all = view.findViewById(getId("tv_all"));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                // 最后一个item，查看全部成员
                if (position == getCount() - 1) {
                    holder.button.setVisibility(View.GONE);
                    holder.rl_all.setVisibility(View.VISIBLE);
                    holder.tv_all.setOnClickListener(getPresenter().allMember(GroupDetailsActivity.this));
                } else // 普通item，显示群成员
                {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.rl_all.setVisibility(View.GONE);
                    // Held final so the click listener below uses this cell's member. The listener
                    // is set again on every bind because cells are reused for other positions.
                    final GroupMemberBean groupMemberBean = list.get(position);
                    holder.textView.setText(groupMemberBean.getRemark());

                    ImageUtil.loadCircleImage(GroupDetailsActivity.this, groupMemberBean.getAvatar(), holder.imageView, groupMemberBean.getRemark());
                    holder.button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the member's profile, passing the avatar and name views along
                            // with the member id and account.
                            getPresenter().toUserInfo(GroupDetailsActivity.this, holder.imageView, holder.textView, groupMemberBean.getMemberId(), groupMemberBean.getAccount());
                        }
                    });
                }
            } catch (Exception e) {
                // Any bind error is logged, and the cell is returned in whatever state it reached.
                e.printStackTrace();
            }

            return view;
        }

        class ViewHolder {
            LinearLayout button;
            ImageView imageView;
            TextView textView;
            RelativeLayout rl_all;
            TextView tv_all;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so group events stop reaching a finishing screen.
        EMClient.getInstance().groupManager().removeGroupChangeListener(groupChangeListener);
        super.onDestroy();
        // Cleared so the static reference does not outlive this screen.
        instance = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread. It asks the presenter to remove the member whose id
     * comes in the event's contact.
     */
    public void onEventMainThread(EventBusReAdd messageEvent) {
        getPresenter().rmGroupMembers(GroupDetailsActivity.this, messageEvent.getContactsBean().getMemberId());
    }

}
