/*
 * Shows group members in a swipeable list and lets the group owner remove them. convert binds each
 * row's avatar, remark and account, then decides whether the row's swipe menu is enabled by
 * comparing the logged-in account with the first member in the list, which is treated as the
 * owner. Tapping a row opens UserInfoActivity for that member with a shared-element transition.
 * Confirming the delete dialog posts an EventBusReAdd "remove" event with the member, then drops
 * the member from the adapter's list and animates the row away. The context must be an Activity,
 * since both click paths cast it.
 */
package com.alrovan.icmp.demo.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.widget.EaseImageView;
import com.alrovan.icmp.demo.activity.UserInfoActivity;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ItemDragAdapter extends BaseQuickAdapter<GroupMemberBean, BaseViewHolder> {
    /**
     * When true, swiping stays disabled on every row, even for the owner.
     */
    boolean isOrgGroup;
    public Context context;
    public ItemDragAdapter(Context context, List<GroupMemberBean> list, boolean isOrgGroup) {
        super(HuanxinUtil.get().getLayoutId(context, "item_all_group_member"), list);
        this.context=context;
        this.isOrgGroup=isOrgGroup;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final GroupMemberBean item) {
        final EasySwipeMenuLayout esml_main=helper.getView(HuanxinUtil.get().getId(context, "esml_main"));
        EaseImageView view = helper.getView(HuanxinUtil.get().getId(context, "iv_avatar"));
        ImageUtil.loadCircleImage(context, item.getAvatar(), view, item.getRemark());
        helper.setText(HuanxinUtil.get().getId(context, "tv_name"), item.getRemark());
        helper.setText(HuanxinUtil.get().getId(context, "tv_account"), "账号：" + item.getAccount());
        // getData() is non-empty whenever a row is bound, so index 0 exists; the owner check
        // compares the current user with that first entry only.
        if(!getData().get(0).getAccount().equals(EMClient.getInstance().getCurrentUser())){//不是群主,不能左右滑
            esml_main.setCanRightSwipe(false);
            esml_main.setCanLeftSwipe(false);
        }else {//是群主,组织群不能左右滑
            if(isOrgGroup){
                esml_main.setCanRightSwipe(false);
                esml_main.setCanLeftSwipe(false);
            }else {
                // The owner's own row never swipes, so the menu cannot be opened on the owner's
                // own entry.
                if(item.getAccount().equals(EMClient.getInstance().getCurrentUser())){
                    esml_main.setCanRightSwipe(false);
                    esml_main.setCanLeftSwipe(false);
                }else {
                    esml_main.setCanRightSwipe(true);
                    esml_main.setCanLeftSwipe(true);
                }
            }
        }
        helper.getView(HuanxinUtil.get().getId(context, "rl_group")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar view is the shared element under the transition name "head"; the
                // opened screen must use the same name for the animation to pair up.
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(((Activity)context), view, "head");
                // The result goes to the hosting Activity, not to this adapter.
                Intent intent=new Intent(context, UserInfoActivity.class);
                intent.putExtra("huanxinId", item.getAccount());
                intent.putExtra("to_user_id",item.getMemberId());
                ((Activity)context).startActivityForResult(intent, Constant.DELETE_USER_FLAG, compat.toBundle());
            }
        });
        helper.getView(HuanxinUtil.get().getId(context, "tv_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context).setMessage("确定要删除该成员吗?")
                        .setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This is a second guard: the owner's own row is not swipeable,
                                // but the account is still checked here before any removal.
                                if(EMClient.getInstance().getCurrentUser().equals(item.getAccount())){
                                    Toast.makeText(context, "群主不能移除自己", Toast.LENGTH_LONG).show();
                                    esml_main.resetStatus();
                                }else {
                                    EventBusReAdd eventBusReAdd=new EventBusReAdd();
                                    eventBusReAdd.setState("remove");
                                    eventBusReAdd.setContactsBean(item);
                                    // Subscribers receive the member and the state "remove"; this
                                    // adapter makes no network call itself and only updates its
                                    // own list.
                                    EventBus.getDefault().post(eventBusReAdd);
                                    getData().remove(item);
                                    // The item leaves getData() before notifyItemRemoved, so the
                                    // item count already matches when RecyclerView animates the
                                    // removal.
                                    notifyItemRemoved(helper.getAdapterPosition());
                                    Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling closes the open swipe menu so the row returns to its
                                // resting position.
                                esml_main.resetStatus();
                            }
                        }).create();
                dialog.show();
            }
        });
    }
}
