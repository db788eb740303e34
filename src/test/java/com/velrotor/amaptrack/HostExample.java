package com.velrotor.amaptrack;

import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapsInitializer;
import com.velrotor.amaptrack.stubs.TraceServiceStub;

import org.junit.Test;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app runtime's part for one page and calls the module as the page would, printing
 * what each call gave. Run it with the README's example command.
 */
public class HostExample extends Page {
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
        System.out.println("grantedLocation -> " + module.grantedLocation());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        module.initLocation();
        module.setLocationOption(JSON.parseObject("{\"locationMode\":\"Device_Sensors\",\"interval\":1000}"));
        module.setLocationListener(printer("location"));
        module.startLocation();
        for (int i = 0; i < 4; i++) {
            gpsFix(39.9 + i * 0.0001, 116.4);
        }
        pass(500);
        module.stopLocation();
        System.out.println("isLocationRunning -> " + module.isLocationRunning());

        JSONArray track = new JSONArray();
        for (int i = 0; i < 6; i++) {
            JSONObject point = new JSONObject();
            point.put("latitude", 39.9 + i * 0.0005);
            point.put("longitude", i == 3 ? 116.41 : 116.4);
            track.add(point);
        }
        System.out.println("track -> " + track);
        System.out.println("pathOptimize -> " + module.pathOptimize(track));
        System.out.println("calculateLineDistance -> " + module.calculateLineDistance(track));

        // The SDK speaks HTTPS to apps that target API 28 or newer; the stand-in speaks HTTP.
        activity.getApplicationInfo().targetSdkVersion = 27;
        TraceServiceStub traceService = TraceServiceStub.start();
        MapsInitializer.setProtocol(MapsInitializer.HTTP);
        MapsInitializer.setHost("127.0.0.1:" + traceService.port());
        JSONObject query = new JSONObject();
        query.put("lineID", 7);
        query.put("locations", JSON.parseArray("[{\"latitude\":39.9,\"longitude\":116.4,\"speed\":10,\"bearing\":0,"
                + "\"time\":1700000000000},{\"latitude\":39.9005,\"longitude\":116.4,\"speed\":10,\"bearing\":0,"
                + "\"time\":1700000005000},{\"latitude\":39.901,\"longitude\":116.4,\"speed\":10,\"bearing\":0,"
                + "\"time\":1700000010000}]"));
        module.queryProcessedTrace(query, printer("queryProcessedTrace"));
        for (int i = 0; i < 20; i++) {
            pass(100);
        }
        traceService.stop();
    }
}
