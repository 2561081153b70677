/*
 * Drives the group-details screen: loads members, renames the group, toggles notifications, adds
 * and removes members, exits or dissolves the group and clears chat history, reporting results to
 * the attached GroupDetailViewInterface. Requests go through MyAsyncHttp with sign 100 and the
 * inner Callback, which shows progress in onBefore, hides it in onAfter and toasts on error.
 * memberList, filled by getGroupMembers, is read by addMember and exitGroup and reloaded after
 * each member change. Callbacks call getmMvpView() directly, so the view must stay attached while
 * requests are pending.
 */
package com.alrovan.icmp.demo.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovan.icmp.demo.activity.AllGroupMemberActivity;
import com.alrovan.icmp.demo.activity.ChatFileActivity;
import com.alrovan.icmp.demo.activity.GroupSearchMessageActivity;
import com.alrovan.icmp.demo.activity.SelectContactsActivity;
import com.alrovan.icmp.demo.activity.UserInfoActivity;
import com.alrovan.icmp.demo.bean.EventBusClose;
import com.alrovan.icmp.demo.bean.EventBusGroupName;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.model.GroupDetailModel;
import com.alrovan.icmp.demo.model.GroupModel;
import com.alrovan.icmp.demo.presenter.interfaces.GroupDetailViewInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群详情: groupId 为后台群id, huanxinId 为环信会话id
 */
public class GroupDetailPersenter extends AbstractMvpPersenter<GroupDetailViewInterface> {
    /**
     * groupId builds backend URLs; huanxinId goes to the chat SDK and to chat screens.
     */
    private String groupId, huanxinId;
    private boolean isOrgGroup;
    /**
     * Starts empty so the listeners and getMemberList work before the first load; each load
     * replaces the list instead of changing it.
     */
    private ArrayList<GroupMemberBean> memberList = new ArrayList<>();

    public GroupDetailPersenter(JSONObject param) {
        // optString returns "" for a missing key, so neither id is null.
        groupId = param.optString("groupId");
        huanxinId = param.optString("huanxinId");
    }

    public List<GroupMemberBean> getMemberList() {
        return memberList;
    }

    private String url(String path, Object... args) {
        // Fills the path's format specifiers from args in order, then puts BASEURL in front.
        return Constant.BASEURL + String.format(path, args);
    }

    /**
     * 获取群成员(群主在首位), 再查询是否组织群
     */
    public void getGroupMembers(final Activity activity) {
        GroupModel.get().getGroupMembers(activity, groupId, new Callback(activity) {
            @Override
            public void onResponse(String response, int id) {
                // The whole list is replaced; exitGroup treats element 0 as the owner.
                memberList = new Gson().fromJson(response, new TypeToken<ArrayList<GroupMemberBean>>() {}.getType());
                // Also caches the list in HuanxinUtil's map under the backend group id.
                HuanxinUtil.get().getGroupMemberMap().put(groupId, memberList);
                getmMvpView().setGroupUI();
                // With no members the add button is hidden and the org-group lookup is skipped, so
                // isOrgGroup keeps its previous value.
                if (memberList.isEmpty()) {
                    getmMvpView().hideAddBtn();
                    return;
                }
                // The lookup is a separate request with its own progress and error handling.
                MyAsyncHttp.get(activity, url(Constant.ISORGGROUP, groupId), 100, new Callback(activity) {
                    @Override
                    public void onResponse(String response, int id) {
                        // The trimmed body is read as a boolean: only "true", in any case, counts
                        // as an org group.
                        isOrgGroup = Boolean.parseBoolean(response.trim());
                        if (isOrgGroup) {
                            getmMvpView().hideAddBtn();
                        } else {
                            getmMvpView().showAddBtn();
                        }
                    }
                });
            }
        });
    }

    public View.OnClickListener updateGroupName(final Activity activity, final String currentName) {
        // Each click opens a fresh dialog prefilled with currentName, the name captured when this
        // listener was built, not any later rename.
        return v -> {
            final EditText editText = new EditText(activity);
            editText.setText(currentName);
            new AlertDialog.Builder(activity).setTitle("修改群名称").setView(editText).setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> {
                        final String name = editText.getText().toString().trim();
                        // A blank name is refused with a toast and no request is sent.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity, "群名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // Sends {"groupName": name} with PUT to the group's URL.
                            MyAsyncHttp.put(activity, url(Constant.GROUPS, groupId), new JSONObject().put("groupName", name), 100, new Callback(activity) {
                                @Override
                                public void onResponse(String response, int id) {
                                    // The screen and EventBus subscribers get the new name only
                                    // after the server accepts it.
                                    getmMvpView().setGroupName(name);
                                    EventBus.getDefault().post(new EventBusGroupName(name));
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).show();
        };
    }

    /**
     * 修改消息免打扰, 然后刷新免打扰群列表
     */
    public void updateNotification(final Activity activity, boolean checked) {
        // The path gets the inverted switch state, e.g. checked true formats false into the URL.
        MyAsyncHttp.put(activity, url(Constant.UPDATENOTIFICATION, groupId, !checked), new JSONObject(), 100, new Callback(activity) {
            @Override
            public void onResponse(String response, int id) {
                // Refetches all groups so HuanxinUtil's muted-group list reflects the change.
                GroupDetailModel.getGroups(activity);
            }
        });
    }

    public View.OnClickListener shareFile(final Activity activity) {
        // The file and message-search screens get the chat id, not the backend id.
        return v -> activity.startActivity(new Intent(activity, ChatFileActivity.class).putExtra("to_user_id", huanxinId));
    }

    public View.OnClickListener searchMessage(final Activity activity) {
        return v -> activity.startActivityForResult(new Intent(activity, GroupSearchMessageActivity.class).putExtra("groupId", huanxinId), Constant.SEARCH_MESSAGE_FLAG);
    }

    public View.OnClickListener addMember(final Activity activity) {
        return v -> {
            // Collects the member ids of the last loaded list for the picker's existName extra;
            // before any load it is empty.
            ArrayList<String> exist = new ArrayList<>();
            for (GroupMemberBean bean : memberList) {
                exist.add(bean.getMemberId());
            }
            activity.startActivityForResult(new Intent(activity, SelectContactsActivity.class).putExtra("type", 2)
                    .putExtra("isSingle", true).putExtra("existName", exist), 0);
        };
    }

    public View.OnClickListener allMember(final Activity activity) {
        // isOrgGroup is the last lookup's result, false until one succeeds.
        return v -> activity.startActivity(new Intent(activity, AllGroupMemberActivity.class).putExtra("groupId", groupId)
                .putExtra("huanxinId", huanxinId).putExtra("isOrgGroup", isOrgGroup));
    }

    public void toUserInfo(Activity activity, ImageView avatar, TextView name, String memberId, String account) {
        // The avatar is shared under the transition name "head" for a scene transition into
        // UserInfoActivity.
        ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, avatar, "head");
        activity.startActivity(new Intent(activity, UserInfoActivity.class).putExtra("to_user_id", memberId).putExtra("huanxinId", account), compat.toBundle());
    }

    public void addMembersToGroup(final Activity activity, String[] accounts, String names) {
        HashMap<String, Object> params = new HashMap<>();
        // The ids go out as a JSON array under memberIds; on success the member list is reloaded
        // with its own request.
        params.put("memberIds", Arrays.asList(accounts));
        MyAsyncHttp.post(activity, url(Constant.MEMBERS, groupId), params, 100, new Callback(activity) {
            @Override
            public void onResponse(String response, int id) {
                getGroupMembers(activity);
            }
        });
    }

    public void rmGroupMembers(final Activity activity, String memberId) {
        // The member id fills the pattern's second specifier; on success the members are reloaded.
        MyAsyncHttp.delete(activity, url(Constant.REMOVEMEMBERS, groupId, memberId), 100, new Callback(activity) {
            @Override
            public void onResponse(String response, int id) {
                getGroupMembers(activity);
            }
        });
    }

    /**
     * 群主解散群, 其他成员退出群
     */
    public void exitGroup(final Activity activity) {
        // Compares element 0's account with the logged-in chat user, so memberList must be loaded
        // and non-empty or get(0) throws.
        boolean owner = memberList.get(0).getAccount().equals(EMClient.getInstance().getCurrentUser());
        // The owner deletes the group's URL; any other member calls the quit URL.
        MyAsyncHttp.delete(activity, url(owner ? Constant.GROUPS : Constant.QUITGROUP, groupId), 100, new Callback(activity) {
            @Override
            public void onResponse(String response, int id) {
                // Deletes the local conversation with its messages, closes the screen and posts
                // EventBusClose.
                EMClient.getInstance().chatManager().deleteConversation(huanxinId, true);
                getmMvpView().viewClose(true);
                EventBus.getDefault().post(new EventBusClose());
            }
        });
    }

    public void clearGroupHistory(Activity activity) {
        // Acts on local chat data only: no server request and no progress display.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(huanxinId);
        // A missing conversation is skipped; the refresh event and the toast follow either way.
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        EventBus.getDefault().post(new EventBusReAdd("refresh", null, null));
        Toast.makeText(activity, HuanxinUtil.get().getStringId(activity, "messages_are_empty"), Toast.LENGTH_SHORT).show();
    }

    /**
     * 请求期间显示进度, 失败时提示
     */
    private abstract class Callback extends JsonCallback {
        Activity activity;

        Callback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onBefore(int id) {
            // As an inner class, Callback reaches the enclosing presenter's view; each request
            // gets one onBefore and one onAfter.
            getmMvpView().showProgress();
        }

        @Override
        public void onAfter(int id) {
            getmMvpView().dismissProgress();
        }

        @Override
        public void onError(Exception e, int id) {
            // Shows only a generic toast, ignoring the exception, and onAfter still hides the
            // progress.
            Toast.makeText(activity, "请求失败", Toast.LENGTH_SHORT).show();
        }
    }
}
