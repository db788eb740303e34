/*
 * Checks trace correction and live tracing against a local HTTP server, TraceServiceStub, which
 * returns the submitted points as the corrected line. Before each test the map SDK's protocol and
 * host are pointed at that server; after each test the server stops and the SDK's trace client is
 * destroyed. Answers arrive from SDK threads, so awaitData polls the answers list, letting
 * wall-clock and main-looper time pass, until the wanted index exists; it then checks "type" and
 * returns "data". The tests cover a corrected query, a service that is down, malformed points, and
 * a live trace that must fall silent after stopTrace.
 */
package com.velrotor.amaptrack;

import android.Manifest;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.trace.LBSTraceClient;
import com.velrotor.amaptrack.stubs.TraceServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TraceTest extends Page {
    /**
     * Three points 0.0005° apart going north and 5 s apart (times in milliseconds), under line ID
     * 7; the server returns them unchanged, so the last corrected point is 39.901, 116.4.
     */
    static final String QUERY = "{\"lineID\":7,\"locations\":[{\"latitude\":39.9,\"longitude\":116.4,\"time\":1700000000000},"
            + "{\"latitude\":39.9005,\"longitude\":116.4,\"time\":1700000005000},{\"latitude\":39.901,\"longitude\":116.4,\"time\":1700000010000}]}";
    /**
     * Started anew before every test and stopped after it.
     */
    private TraceServiceStub traceService;

    /** Points the SDK at the trace service stand-in; the SDK speaks HTTPS to apps that target API 28+. */
    static TraceServiceStub startTraceService(android.app.Activity activity) throws Exception {
        activity.getApplicationInfo().targetSdkVersion = 27;
        TraceServiceStub traceService = new TraceServiceStub();
        MapsInitializer.setProtocol(MapsInitializer.HTTP);
        // The port is chosen when the server starts, so it is read back from the server, not
        // fixed.
        MapsInitializer.setHost("127.0.0.1:" + traceService.port());
        return traceService;
    }

    @Before
    public void start() throws Exception {
        traceService = startTraceService(activity);
    }

    @After
    public void stop() {
        traceService.stop();
        // The SDK keeps one trace client a process; each test here has an Application of its own.
        LBSTraceClient.getInstance(activity).destroy();
    }

    private JSONObject awaitData(int index, String type) throws InterruptedException {
        // Up to 50 rounds of a 100 ms sleep plus a second of looper time; if the answer never
        // arrives, the get below throws IndexOutOfBoundsException.
        for (int i = 0; i < 50 && answers.size() <= index; i++) {
            pass(100);
        }
        assertEquals(type, ((JSONObject) answers.get(index)).getString("type"));
        return ((JSONObject) answers.get(index)).getJSONObject("data");
    }

    @Test
    public void correctedTrace() throws Exception {
        module.queryProcessedTrace(JSONObject.parseObject(QUERY), callback);
        // The processing notice and the finished result come as two separate answers, in that
        // order.
        awaitData(0, "onTraceProcessing");
        JSONObject finished = awaitData(1, "onFinished");
        assertEquals(7, finished.getIntValue("lineID"));
        JSONArray linepoints = finished.getJSONArray("linepoints");
        // All three submitted points must come back, because the server corrects nothing.
        assertEquals(3, linepoints.size());
        assertEquals(39.901, linepoints.getJSONObject(2).getDoubleValue("latitude"), 1e-6);
        assertEquals(116.4, linepoints.getJSONObject(2).getDoubleValue("longitude"), 1e-6);
    }

    @Test
    public void serviceDown() throws Exception {
        // Nothing is listening once the server stops, so the query must fail with an answer that
        // carries line ID 7 and a non-empty errorInfo.
        traceService.stop();
        module.queryProcessedTrace(JSONObject.parseObject(QUERY), callback);
        JSONObject failed = awaitData(0, "onRequestFailed");
        assertEquals(7, failed.getIntValue("lineID"));
        assertFalse(failed.getString("errorInfo").isEmpty());
        // A point with a non-numeric latitude and no longitude must also end in onRequestFailed,
        // at answer index 1 with line ID 8.
        module.queryProcessedTrace(JSONObject.parseObject("{\"lineID\":8,\"locations\":[{\"latitude\":\"north\"}]}"), callback);
        assertEquals(8, awaitData(1, "onRequestFailed").getIntValue("lineID"));
    }

    @Test
    public void liveTraceUntilStopped() throws Exception {
        // These conditions for a live trace are set before startTrace: GPS on, fine location
        // granted, and privacy consent shown and agreed.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
        module.startTrace(callback);
        // Feeds up to 40 GPS fixes, 0.0002° (about 22 m) apart going north, each after a 300 ms
        // sleep and a second of looper time, until the first status answer arrives.
        for (int i = 0; i < 40 && answers.isEmpty(); i++) {
            gpsFix(39.91 + i * 0.0002, 116.4);
        }
        JSONObject status = (JSONObject) answers.get(0);
        assertFalse(status.getJSONArray("locations").isEmpty());
        // The first status must hold both raw locations and rectifications.
        assertFalse(status.getJSONArray("rectifications").isEmpty());

        module.stopTrace();
        // Lets any answers already under way arrive before the count is taken.
        pass(500);
        int seen = answers.size();
        for (int i = 0; i < 15; i++) {
            gpsFix(39.92 + i * 0.0002, 116.4);
        }
        // Fifteen more fixes from 39.92 northward must add no answer once the trace has stopped.
        assertEquals(seen, answers.size());
    }
}
