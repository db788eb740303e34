/*
 * Drives the module's notification, battery and auto-start calls under Robolectric. Each started
 * settings screen is read back from the application's shadow, and the listener answers are read
 * from answers. The tests check both the immediate answer and the one deferred until the page
 * resumes.
 */
package com.velrotor.amaptrack;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AppCheckerTest extends Page {
    /**
     * Pops the oldest started intent, so successive calls read the screens in the order they were
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationsAtOnceOrAfterSettings() {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are still enabled here, so this answers true at once and starts no screen.
        module.checkNotificationsEnabled(callback);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(module.areNotificationsEnabled());
        // Now disabled, so the listener is stored and the settings screen opens; openNotifySetting
        // then queues a second identical screen.
        module.checkNotificationsEnabled(callback);
        module.openNotifySetting();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
        // Only the immediate answer has arrived; the deferred one is still pending.
        assertEquals(Arrays.asList(true), answers);
        shadowOf(notifications).setNotificationsEnabled(true);
        module.onActivityResume();
        // The second resume answers nothing because the first one cleared the listener, leaving
        // exactly two answers.
        module.onActivityResume();
        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void batteryAfterTheRequest() {
        // A plain request opens the system dialog but stores no listener.
        module.requestIgnoreBatteryOptimizations();
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(app.getPackageName(), request.getData().getSchemeSpecificPart());
        // Not yet exempt, so the same request screen opens again and the answer waits.
        module.checkIgnoringBatteryOptimizations(callback);
        assertEquals(request.getAction(), nextStarted().getAction());
        // Nothing has been answered before the resume.
        assertEquals(0, answers.size());
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        module.onActivityResume();
        assertEquals(Arrays.asList(true), answers);
        module.openSetting();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void autoStartNamedOrMakerScreenElseAppDetails() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The maker's screen is not registered with the package manager, so it fails to resolve
        // and the app details screen opens instead.
        module.openAutoStartSetting(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        ComponentName maker = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName named = new ComponentName("com.example.guard", "com.example.guard.Startup");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maker);
        JSONObject params = JSONObject.parseObject("{\"packageName\":\"com.example.guard\",\"className\":\"com.example.guard.Startup\"}");
        // The named component is not registered yet, so the Xiaomi row from the maker table is
        // used.
        module.openAutoStartSetting(params);
        assertEquals(maker, nextStarted().getComponent());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(named);
        // Once the named screen resolves, it wins over the maker's screen.
        module.openAutoStartSetting(params);
        assertEquals(named, nextStarted().getComponent());
    }
}
