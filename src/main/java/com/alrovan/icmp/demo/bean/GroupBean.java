/*
 * Read-only group record filled only by reflective deserialization. It keeps the backend id and
 * the chat group id as two separate values. notification stays false unless the source sets it.
 */
package com.alrovan.icmp.demo.bean;

/**
 * 群，字段与后台 /im/groups 一致：id 为后台群 id，groupId 为 IM 群 id
 */
public class GroupBean {
    private String id;
    private String groupId;
    private String groupName;
    private String headImage;
    //当前用户是否接收群消息通知（false 为免打扰）
    private boolean notification;

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHeadImage() {
        return headImage;
    }

    public boolean isNotification() {
        return notification;
    }
}
