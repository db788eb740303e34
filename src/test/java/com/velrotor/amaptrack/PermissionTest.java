/*
 * Checks the module's permission flow the way the page runtime drives it: a check call asks the
 * Activity for permissions, answerPermissions plays the user's reply back through
 * onRequestPermissionsResult, and the answers collected by the callback are read by index. The
 * tests expect no answer until the user replies, and the always-location check to ask in two
 * rounds, foreground then background. Location-service detection and the opening of the location
 * settings screen are covered as well.
 */
package com.velrotor.amaptrack;

import android.Manifest;
import android.location.LocationManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends Page {
    /**
     * Reads "result" from the index-th callback answer; this throws a ClassCastException if that
     * answer is not a fastjson JSONObject.
     */
    private Object result(int index) {
        return ((JSONObject) answers.get(index)).get("result");
    }

    @Test
    public void locationDeniedGrantedOrAlreadyGranted() {
        module.checkLocationPermission(callback);
        // The request is still open, so nothing may be answered before the user's reply.
        assertTrue(answers.isEmpty());
        answerPermissions(false);
        assertEquals(false, result(0));
        // A denial must carry a non-empty explanation in "msg".
        assertFalse(((JSONObject) answers.get(0)).getString("msg").isEmpty());

        module.checkLocationPermission(callback);
        answerPermissions(true);
        // The same last request is answered a second time; the count of 2 below means this
        // duplicate reply must add no answer.
        answerPermissions(true);
        assertEquals(2, answers.size());
        assertEquals(true, result(1));
        assertTrue(module.grantedLocation());
        // Permission is already held and no reply is played back, so the answer at index 2 must
        // come straight from the check.
        module.checkLocationPermission(callback);
        assertEquals(true, result(2));
    }

    @Test
    public void alwaysLocationAsksForegroundThenBackground() {
        module.checkAlwaysLocationPermission(callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        // The foreground grant alone must not answer the callback; the module is expected to go on
        // to a second request.
        assertTrue(answers.isEmpty());
        assertTrue(module.grantedLocation());
        assertFalse(module.grantedAlwaysLocation());
        // The last request is now the background one, so the next answerPermissions grants that
        // permission.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        assertEquals(true, result(0));
        assertTrue(module.grantedAlwaysLocation());
    }

    @Test
    public void locationServicesAndSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers off gives false; turning on the network provider alone is enough for
        // true.
        assertFalse(module.locationServicesEnabled());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(module.locationServicesEnabled());
        module.openLocationSetting();
        // Robolectric records started activities instead of launching them, so this reads the
        // intent that the module sent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
