/*
 * Reads and writes strings in the private "huanxin" SharedPreferences file, caching the
 * application Context for callers that have none.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
    //最近一次传入的 Context（应用级），供没有 Context 的调用使用
    static Context app;

    static SharedPreferences sp(Context context) {
        // A null context reuses the cached one, so at least one earlier call must have passed a
        // Context.
        if (context != null) app = context.getApplicationContext();
        return app.getSharedPreferences("huanxin", Context.MODE_PRIVATE);
    }

    public static String getStringData(Context context, String key) {
        // A missing key reads as "".
        return sp(context).getString(key, "");
    }

    public static void setStringData(Context context, String key, String value) {
        // apply updates memory at once and writes to disk asynchronously.
        sp(context).edit().putString(key, value).apply();
    }
}
