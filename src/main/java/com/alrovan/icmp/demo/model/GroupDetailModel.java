/*
 * Fetches the user's groups and hands HuanxinUtil the JSON of those whose notifications are off.
 * The request goes through MyAsyncHttp; the anonymous callback ignores onBefore and onAfter,
 * parses the response with Gson, keeps the muted groups and serializes them back to JSON.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.bean.GroupBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailModel {
    /**
     * 加载我的群，关闭了通知的群存为免打扰列表（会话列表据此标记）
     */
    public static void getGroups(Context context) {
        MyAsyncHttp.get(context, Constant.BASEURL + Constant.GETGROUPS, 100, new JsonCallback() {
            @Override
            public void onBefore(int id) {
            }

            @Override
            public void onAfter(int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                // The anonymous TypeToken subclass keeps the generic List<GroupBean> type, which
                // Gson needs to build GroupBean elements.
                List<GroupBean> groups = new Gson().fromJson(response, new TypeToken<List<GroupBean>>() {}.getType());
                List<GroupBean> notDisturb = new ArrayList<>();
                for (GroupBean bean : groups) {
                    // Only groups whose isNotification() is false are kept.
                    if (!bean.isNotification()) notDisturb.add(bean);
                }
                // The filtered list is stored as JSON, e.g. "[]" when no group is muted.
                HuanxinUtil.get().setNotDisturbIds(new Gson().toJson(notDisturb));
            }

            @Override
            public void onError(Exception e, int id) {
                // A failure only prints, and setNotDisturbIds is not called.
                e.printStackTrace();
            }
        });
    }
}
