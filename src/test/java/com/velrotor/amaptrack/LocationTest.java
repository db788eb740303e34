/*
 * Exercises the module's location calls under Robolectric. Before each test, fine location is
 * granted, GPS is enabled and privacy consent is given; after each, unInitLocation runs, so every
 * test starts with a fresh manager. The tests cover fixes reaching the page callback, the case
 * without consent, SDK information and re-initialisation, and the background-location notification
 * handed to the SDK's service.
 */
package com.velrotor.amaptrack;

import android.Manifest;
import android.app.Notification;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClientOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends Page {
    @Before
    public void consent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Consent comes before any client is created; nothingStartsWithoutConsent withdraws
        // agreement afterwards.
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
    }

    @After
    public void release() {
        // Drops the singleton so the next test's initLocation builds a new client.
        module.unInitLocation();
    }

    @Test
    public void gpsFixesReachThePage() throws Exception {
        module.initLocation();
        module.setLocationOption(JSON.parseObject("{\"locationMode\":\"Device_Sensors\",\"interval\":1000}"));
        module.setLocationListener(callback);
        module.startLocation();
        // The manager's flag is set as soon as startLocation runs with a client.
        assertTrue(module.isLocationRunning());
        for (int i = 0; i < 3; i++) {
            gpsFix(39.9, 116.4);
        }
        pass(500);
        module.stopLocation();
        assertFalse(module.isLocationRunning());
        // The last answer is the most recent fix delivered.
        JSONObject location = (JSONObject) answers.get(answers.size() - 1);
        assertEquals(0, location.getIntValue("errorCode"));
        // The SDK turns GPS coordinates into Gaode's, some hundred metres off.
        assertEquals(39.9, location.getDoubleValue("latitude"), 0.01);
        assertEquals(116.4, location.getDoubleValue("longitude"), 0.01);
        // The last known location has the same latitude as the last delivered fix.
        assertEquals(location.get("latitude"), module.getLastKnownLocation().get("latitude"));
    }

    @Test
    public void nothingStartsWithoutConsent() {
        // Without agreement the client cannot be built, so every call below behaves as if there
        // were no client.
        module.updatePrivacyAgree(false);
        module.initLocation();
        module.startLocation();
        assertFalse(module.isStarted());
        assertFalse(module.isLocationRunning());
        assertNull(module.getVersion());
    }

    @Test
    public void sdkCallsAndReinit() throws Exception {
        assertTrue(module.getDeviceId().startsWith("##amap"));
        module.setApiKey("page-key");
        assertEquals("page-key", AMapLocationClientOption.getAPIKEY());
        assertEquals("6.5.1", module.getVersion());
        // After teardown, a new client can be built and started again without setting options or a
        // listener.
        module.unInitLocation();
        module.initLocation();
        module.startLocation();
        pass(500);
        assertTrue(module.isStarted());
    }

    @Test
    public void backgroundLocation() throws Exception {
        module.initLocation();
        module.enableBackgroundLocation(JSON.parseObject("{\"title\":\"Tracking\",\"content\":\"On a trip\"}"));
        pass(500);
        // The SDK hands the notification and the stop flag to its service as extras "h" and "j".
        Notification notification = shadowOf(app).getNextStartedService().getParcelableExtra("h");
        // Title and content from the JSON reach the notification unchanged.
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On a trip", notification.extras.getString(Notification.EXTRA_TEXT));
        module.disableBackgroundLocation(true);
        pass(500);
        // The true passed to disableBackgroundLocation arrives at the service as its stop flag.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("j", false));
    }
}
