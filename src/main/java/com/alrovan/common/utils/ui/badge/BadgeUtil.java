package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;

/**
 * 桌面角标：保存数量；有通知时带数量发出，否则发角标广播
 */
public class BadgeUtil {
    public static void sendBadgeNotification(Notification notification, Context context, int count) {
        SharePreferenceUtil.setStringData(context, "badge", String.valueOf(count));
        if (notification != null) {
            notification.number = count;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
            return;
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launcher == null ? "" : launcher.getComponent().getClassName()));
    }
}
