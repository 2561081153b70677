/*
 * Singleton that requests a group's member list from the backend through MyAsyncHttp, leaving
 * parsing to the callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class GroupModel {
    private static final GroupModel instance = new GroupModel();

    public static GroupModel get() {
        return instance;
    }

    //群成员（GroupMemberBean 数组，群主在前）
    public void getGroupMembers(Context context, String groupId, JsonCallback callback) {
        // MEMBERS is a format pattern filled with the group id, and BASEURL is then placed in
        // front of the result.
        MyAsyncHttp.get(context, Constant.BASEURL + String.format(Constant.MEMBERS, groupId), 100, callback);
    }
}
