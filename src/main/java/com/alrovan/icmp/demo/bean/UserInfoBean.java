/*
 * User profile record. It and its nested code/name pair both implement Serializable because
 * default serialization needs every non-transient field to be serializable, which lets the whole
 * profile travel in an Intent extra. sex and status hold numeric codes with display names.
 * CodeName exposes only its code through a getter.
 */
package com.alrovan.icmp.demo.bean;

import java.io.Serializable;

/**
 * 用户信息，字段与后台用户信息接口一致
 */
public class UserInfoBean implements Serializable {
    private String id;
    private String account;
    private String name;
    private String avatar;
    private String phone;
    private String email;
    private String jobName;
    //性别：0 女，1 男
    private CodeName sex;
    //好友状态：0 好友，1 已申请，3 非好友，4 本人
    private CodeName status;

    public static class CodeName implements Serializable {
        private int code;
        private String name;

        public int getCode() {
            return code;
        }
    }

    public String getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getJobName() {
        return jobName;
    }

    public CodeName getSex() {
        return sex;
    }

    public CodeName getStatus() {
        return status;
    }
}
