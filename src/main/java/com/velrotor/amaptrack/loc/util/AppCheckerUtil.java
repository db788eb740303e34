/*
 * Reports whether notifications are enabled and whether the app is exempt from battery
 * optimisation, and opens the matching settings screens. Each check answers at once when the
 * condition already holds; otherwise it stores its listener in the singleton and opens a screen.
 * The host must call onResume when the page resumes, and that call re-reads the state. A second
 * check made before a resume replaces the stored listener, so only the latest one is answered.
 */
package com.velrotor.amaptrack.loc.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Notification and battery optimisation checks. A check that has to send the user to a settings
 * screen keeps its listener until the page resumes, then answers it once.
 */
public class AppCheckerUtil {
    private static AppCheckerUtil instance = null;

    /**
     * Non-null means a settings screen was opened and its answer is still owed.
     */
    private OnResultListener mNotifyListener = null;
    private OnResultListener mBatteryListener = null;

    public interface OnResultListener {
        void onResult(boolean result);
    }

    private AppCheckerUtil() {
    }

    public static synchronized AppCheckerUtil getInstance() {
        if (instance == null) {
            instance = new AppCheckerUtil();
        }
        return instance;
    }

    public void onResume(Context context) {
        if (mNotifyListener != null) {
            // The field is cleared before the call, so a listener that starts a new check can
            // store itself again, and a second resume answers nothing.
            OnResultListener listener = mNotifyListener;
            mNotifyListener = null;
            listener.onResult(areNotificationsEnabled(context));
        }
        if (mBatteryListener != null) {
            OnResultListener listener = mBatteryListener;
            mBatteryListener = null;
            listener.onResult(isIgnoringBatteryOptimizations(context));
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Before API 24 there is no such query, so notifications count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.areNotificationsEnabled();
        }
        return true;
    }

    public static void goNotifySetting(Context context) {
        // A per-app notification screen exists from O; older versions get the app details screen
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            start(context, intent);
        } else {
            goSelfSetting(context);
        }
    }

    public void checkNotificationsEnabled(Context context, OnResultListener listener) {
        if (areNotificationsEnabled(context)) {
            listener.onResult(true);
            return;
        }
        // The answer comes on the next onResume, whatever the user did on the screen.
        mNotifyListener = listener;
        goNotifySetting(context);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Battery optimisation exists from M; earlier versions always report exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return manager != null && manager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        start(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName())));
    }

    public void checkIgnoringBatteryOptimizations(Context context, OnResultListener listener) {
        if (isIgnoringBatteryOptimizations(context)) {
            listener.onResult(true);
            return;
        }
        mBatteryListener = listener;
        requestIgnoreBatteryOptimizations(context);
    }

    public static void goSelfSetting(Context context) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /** Starts a screen, in a new task where the context is no Activity. */
    public static void start(Context context, Intent intent) {
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's
        // own intent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
