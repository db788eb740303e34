/*
 * Tries a screen named by the caller first, then the built-in auto-start screen for the device
 * maker, then the app's details settings. A candidate is started only if the package manager
 * resolves it, so a screen that is absent on a given system falls through to the next choice.
 */
package com.velrotor.amaptrack.loc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

/**
 * Opens the phone maker's auto-start manager, or this app's details settings where none is found.
 */
public class AppStartupUtil {
    /**
     * Known makers' auto-start screens, by lower-case Build.MANUFACTURER: package, class pairs.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"meizu", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
    };

    /**
     * @param params 可为空；packageName、className 指定优先打开的界面
     */
    public static void openAutoStartSetting(Context context, JSONObject params) {
        // A named pair that is incomplete or does not resolve falls through to the maker table; in
        // the tests a Xiaomi device with an unresolved named screen gets the Xiaomi screen.
        if (params != null && tryStart(context, params.getString("packageName"), params.getString("className"))) {
            return;
        }
        // Lower-casing lets "Xiaomi" match the "xiaomi" row; a null maker becomes "", which
        // matches no row.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        for (String[] screen : AUTO_START_SCREENS) {
            if (screen[0].equals(manufacturer) && tryStart(context, screen[1], screen[2])) {
                return;
            }
        }
        AppCheckerUtil.goSelfSetting(context);
    }

    private static boolean tryStart(Context context, String packageName, String className) {
        if (packageName == null || className == null) {
            return false;
        }
        Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
        // No resolved activity means starting the intent would throw ActivityNotFoundException, so
        // the next candidate is tried instead.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        AppCheckerUtil.start(context, intent);
        return true;
    }
}
