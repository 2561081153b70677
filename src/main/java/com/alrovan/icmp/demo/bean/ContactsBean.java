/*
 * Read-only contact record. It has no setters or constructor, so its fields can only be filled
 * reflectively, for example by a JSON mapper, and stay null otherwise.
 */
package com.alrovan.icmp.demo.bean;

/**
 * 联系人，字段与后台 /im/contacts 一致
 */
public class ContactsBean {
    private String toUserId;
    private String toAccount;
    private String remark;
    private String headImage;

    public String getToUserId() {
        return toUserId;
    }

    public String getToAccount() {
        return toAccount;
    }

    public String getRemark() {
        return remark;
    }

    public String getHeadImage() {
        return headImage;
    }
}
