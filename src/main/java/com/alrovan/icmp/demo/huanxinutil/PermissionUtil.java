/*
 * Opens a vendor's auto-start (type 1) or background-run settings screen for this app, choosing
 * the component from the manufacturer that getBrand returns. Unknown brands, and screens that fail
 * to start, fall back to the app-details settings page.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtil {
    public static String getBrand() {
        return Build.MANUFACTURER;
    }

    /**
     * 打开厂商的自启动（1）或后台运行（2）设置页，其他厂商或打不开时打开应用详情
     */
    public static void selfStartManagerSettingIntent(Context context, int type) {
        String component = null;
        String brand = getBrand();
        // Brands match ignoring case, and any type other than 1 selects the background-run page.
        if (Constant.HUAWEI.equalsIgnoreCase(brand)) {
            component = type == 1 ? "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity" : "com.huawei.systemmanager/.power.ui.HwPowerManagerActivity";
        } else if (Constant.XIAOMI.equalsIgnoreCase(brand)) {
            component = type == 1 ? "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity" : "com.miui.powerkeeper/.ui.HiddenAppsConfigActivity";
        } else if (Constant.MEIZU.equalsIgnoreCase(brand)) {
            component = type == 1 ? "com.meizu.safe/.permission.SmartBGActivity" : "com.meizu.safe/.powerui.PowerAppPermissionActivity";
        }
        // If startActivity throws, for example because the component does not exist on the device,
        // the exception is swallowed and control falls through to the app-details intent.
        if (component != null) try {
            // unflattenFromString splits at "/", and a class part that starts with "." is resolved
            // relative to the package before the slash.
            context.startActivity(new Intent().setComponent(ComponentName.unflattenFromString(component))
                    .putExtra("package_name", context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (Exception ignored) {
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start these screens.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
