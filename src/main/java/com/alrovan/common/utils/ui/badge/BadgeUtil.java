/*
 * Publishes an app icon badge count by broadcasting a BADGE_COUNT_UPDATE intent carrying the
 * count, this app's package name and its launcher activity's class name. The class name is sent as
 * an empty string when the package has no launch intent.
 */
package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面角标：发角标广播
 */
public class BadgeUtil {
    public static void sendBadgeNotification(Notification notification, Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launcher == null ? "" : launcher.getComponent().getClassName()));
    }
}
