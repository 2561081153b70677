/*
 * Singleton that requests one user's information from the backend through MyAsyncHttp, leaving
 * parsing to the callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;
import android.net.Uri;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class UserModel {
    private static final UserModel instance = new UserModel();

    public static UserModel get() {
        return instance;
    }

    //用户信息（UserInfoBean）
    public void baseinfo(Context context, String userId, JsonCallback callback) {
        // Uri.encode escapes the id for the query string, so a space, for example, becomes %20.
        MyAsyncHttp.get(context, Constant.BASEURL + Constant.USERINFO + "?userId=" + Uri.encode(userId), 100, callback);
    }
}
