/*
 * Holds the IM app's shared constants on top of EaseConstant: REST path templates appended to the
 * base URLs set at runtime, activity request codes, message flags, intent extra keys and
 * account-event strings. Most path templates carry %s or positional %1$s placeholders that
 * String.format fills before use. A few fields are mutable statics that act as process-wide state.
 */
package com.alrovan.icmp.demo.huanxinutil;

import com.hyphenate.easeui.EaseConstant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends EaseConstant so both the library's keys and these are reachable through one class name.
 */
public class Constant extends EaseConstant {
    //im请求地址
    public static String BASEURL;
    //消息推送地址
    public static String PUSHURL;
    //单聊应用推送
    public static final String SINGLEAPPPUSH = "/im/contacts/push";
    //群聊应用推送
    public static final String GROUPAPPPUSH = "/im/groups/%s/push";
    //im联系人
    public static final String CONTACTS = "/im/contacts";
    //好友申请
    public static final String ADDUSER = "/im/contacts/application";
    //删除好友
    public static final String DELETEUSER = "/im/contacts/%s";
    //根据用户名获取用户信息
    public static final String USERINFO = "/im/groups/members/info";
    //IM群
    public static final String GROUPS = "/im/groups/%s";
    //IM群列表
    public static final String GETGROUPS = "/im/groups";
    //群成员
    public static final String MEMBERS = "/im/groups/%s/members";
    /**
     * Same string as MEMBERS; the two differ only in name.
     */
    public static final String QUITGROUP = "/im/groups/%s/members";
    /**
     * Positional placeholders: String.format(REMOVEMEMBERS, "g1", "m2") gives
     * "/im/groups/g1/members/m2".
     */
    public static final String REMOVEMEMBERS = "/im/groups/%1$s/members/%2$s";
    //校正推送
    public static final String CORRECTBADGE = "/notices/correctBadge";
    //修改群通知
    public static final String UPDATENOTIFICATION = "/im/groups/%1$s/notification/%2$s";
    //发消息接口
    public static final String PUSHMESSAGETOUSERS = "/appserver/request/pushMessageToUsers";
    //邮箱分类推送
    public static final String EMAILPUSH = "/notices/pushViaMail";
    //查询是否是单点登录账号
    public static final String EXISTSTATUS = "/%s/exist-status";
    //修改推送为已读
    public static final String PUSHREAD = "/notices/push/read-status/%s";
    //查询待办总数
    public static final String TODOCOUNT = "/workflow/task/todo/count";
    //是否是组织群
    public static final String ISORGGROUP = "/em/organization/org-group/%s";
    //上传头像
    public static final String UPLOADIMAGE = "/file";
    //获取头像
    public static final String GETIMAGE = "/file/%1$s?access_token=%2$s";
    //压缩获取头像
    public static final String COMPRESSIMAGE = "/image/%1$s/thumbnail?width=%2$s&height=%3$s&access_token=%4$s";
//------------------------------------------------------------------
    //删除好友的flag
    public static final int DELETE_USER_FLAG = 413;
    /**
     * Keep it distinct from DELETE_USER_FLAG so results stay separable.
     */
    public static final int SEARCH_MESSAGE_FLAG = 414;
    //数据存储的标识符
    public static ArrayList<String> flags = new ArrayList<>(Arrays.asList("REVOKE_FLAG", "REMOVE_FLAG", "ADD_FLAG", "GROUP_FLAG", "NOTIFY_FLAG"));
    //发送图片时发送的字符
    public static final String FLAG_IMAGE_MESSAGE = "%/IMAGEFLAG/%";
    /**
     * Kept with their exact letter case, which differs from one value to the next.
     */
    public static final String HUAWEI="HUAWEI";
    public static final String XIAOMI="Xiaomi";
    public static final String MEIZU="Meizu";
    //消息扩展（robot）
    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
    public static final String CHAT_ROBOT = "item_robots";
    //chatroom会议类型
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    /**
     * Action strings for contact and group change notifications; sender and receiver must use the
     * same constant.
     */
    public static final String ACTION_CONTACT_CHANAGED = "action_contact_changed";
    public static final String ACTION_GROUP_CHANAGED = "action_group_changed";
    /**
     * Account-event keys, one per reason: removed, conflict, forbidden, kicked by password change,
     * kicked by another device.
     */
    public static final String ACCOUNT_REMOVED = "account_removed";
    public static final String ACCOUNT_CONFLICT = "conflict";
    public static final String ACCOUNT_FORBIDDEN = "user_forbidden";
    public static final String ACCOUNT_KICKED_BY_CHANGE_PASSWORD = "kicked_by_change_password";
    public static final String ACCOUNT_KICKED_BY_OTHER_DEVICE = "kicked_by_another_device";
    /**
     * Mutable statics with no synchronization; their defaults are null, false and 0 until
     * something assigns them.
     */
    public static String uri;
    public static boolean push;
    public static int unReadNum;
    //------------------------音视频会议
    public static final String EXTRA_CONFERENCE_ID = "confId";
    public static final String EXTRA_CONFERENCE_PASS = "password";
    public static final String EXTRA_CONFERENCE_IS_CREATOR = "is_creator";
}
