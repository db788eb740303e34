/*
 * Runs a page's whole sequence in one test: privacy consent, the permission check, location with
 * fake GPS fixes, smoothing and distance on a short track, and a processed-trace query against a
 * stub service. Each result is printed instead of asserted, so the output shows what a page would
 * receive.
 */
package com.velrotor.amaptrack;

import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.amaptrack.stubs.TraceServiceStub;

import org.junit.Test;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app runtime's part for one page (Page) and calls the module as the page would,
 * printing what each call gave. Run it with the README's example command.
 */
public class HostExample extends Page {
    /**
     * Keep-alive calls print the same way as single ones, so every location fix gets its own line.
     */
    static UniJSCallback printer(final String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void runPage() throws Exception {
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
        module.checkLocationPermission(printer("checkLocationPermission"));
        answerPermissions(true);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        module.setLocationOption(JSON.parseObject("{\"locationMode\":\"Device_Sensors\",\"interval\":1000}"));
        module.setLocationListener(printer("location"));
        module.startLocation();
        for (int i = 0; i < 4; i++) {
            // Latitude steps of 0.0001 degrees, about 11 m each (0.0001 × 111,319 m).
            System.out.println("GPS fix " + (39.9 + i * 0.0001) + ",116.4");
            gpsFix(39.9 + i * 0.0001, 116.4);
        }
        pass(1000);
        System.out.println("getLastKnownLocation -> " + module.getLastKnownLocation());
        module.stopLocation();
        System.out.println("isLocationRunning -> " + module.isLocationRunning());

        JSONArray track = new JSONArray();
        // Six points 0.0005 degrees apart, about 56 m north each; point 3 jumps 0.01 degrees east,
        // roughly 854 m at this latitude (111,319 × cos 39.9° × 0.01), a single sideways spike.
        for (int i = 0; i < 6; i++) {
            JSONObject point = new JSONObject();
            point.put("latitude", 39.9 + i * 0.0005);
            point.put("longitude", i == 3 ? 116.41 : 116.4);
            track.add(point);
        }
        System.out.println("track " + track);
        System.out.println("pathOptimize -> " + module.pathOptimize(track));
        System.out.println("calculateLineDistance -> " + module.calculateLineDistance(track));

        TraceServiceStub traceService = TraceTest.startTraceService(activity);
        System.out.println("queryProcessedTrace " + TraceTest.QUERY);
        module.queryProcessedTrace(JSON.parseObject(TraceTest.QUERY), printer("queryProcessedTrace"));
        // Time is run forward in twenty steps so the query's callback can print before the stub
        // stops.
        for (int i = 0; i < 20; i++) {
            pass(100);
        }
        traceService.stop();
    }
}
