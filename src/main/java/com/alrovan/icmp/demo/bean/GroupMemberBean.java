/*
 * Group member record filled by reflective deserialization. avatar is the only field with a
 * setter, so callers can replace it after loading. The other fields, including notification (false
 * when unset), stay exactly as read.
 */
package com.alrovan.icmp.demo.bean;

/**
 * 群成员，字段与后台 /im/groups/{id}/members 一致
 */
public class GroupMemberBean {
    private String memberId;
    private String account;
    private String nickName;
    private String remark;
    private String avatar;
    //是否接收群消息通知（false 为免打扰）
    private boolean notification;

    public String getMemberId() {
        return memberId;
    }

    public String getAccount() {
        return account;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRemark() {
        return remark;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isNotification() {
        return notification;
    }
}
