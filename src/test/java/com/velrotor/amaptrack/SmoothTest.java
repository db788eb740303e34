/*
 * Checks the module's track smoothing (pathOptimize) and track length (calculateLineDistance) on
 * synthetic tracks, built as fastjson arrays of latitude/longitude objects. Each test starts from
 * the settings in suggestedSettings and checks how many points survive and where they lie.
 */
package com.velrotor.amaptrack;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SmoothTest extends Page {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty track.
     */
    private final JSONArray track = new JSONArray();

    private void add(double latitude, double longitude) {
        JSONObject point = new JSONObject();
        point.put("latitude", latitude);
        point.put("longitude", longitude);
        track.add(point);
    }

    @Before
    public void suggestedSettings() {
        // These apply before every test; largerNoiseThresholdKeepsFewerPoints overrides the noise
        // threshold afterwards.
        module.setIntensity(4);
        module.setThreshhold(15);
        module.setNoiseThreshhold(30);
    }

    @Test
    public void spikeAndNeedlessPointsGo() {
        for (int i = 0; i < 10; i++) {
            // Ten points go north in 0.0001° (about 11 m) steps, with point 5 pushed 0.005° east
            // (about 430 m at this latitude) as a single spike.
            add(39.9 + i * 0.0001, i == 5 ? 116.405 : 116.4);
        }
        JSONArray optimized = module.pathOptimize(track);
        // Only two points may remain: the spike goes and the straight middle points drop, leaving
        // the first point and the last, at 39.9 + 9 × 0.0001 = 39.9009, 116.4.
        assertEquals(2, optimized.size());
        assertEquals(track.get(0), optimized.get(0));
        assertEquals(39.9009, optimized.getJSONObject(1).getDoubleValue("latitude"), 1e-9);
        assertEquals(116.4, optimized.getJSONObject(1).getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void turnIsKeptAfterTwoPointsOffCourse() {
        for (int i = 0; i < 19; i++) {
            // An L-shaped track: points 0 to 9 go north to 39.9018, then points 10 to 18 go east
            // to 116.4 + 9 × 0.0002 = 116.4018.
            add(39.9 + Math.min(i, 9) * 0.0002, 116.4 + Math.max(i - 9, 0) * 0.0002);
        }
        JSONArray optimized = module.pathOptimize(track);
        // Start, corner and end must all remain.
        assertEquals(3, optimized.size());
        // The 0.0003° tolerance also accepts a kept point next to the exact corner.
        assertEquals(39.9018, optimized.getJSONObject(1).getDoubleValue("latitude"), 0.0003);
        assertEquals(116.4, optimized.getJSONObject(1).getDoubleValue("longitude"), 0.0003);
        assertEquals(116.4018, optimized.getJSONObject(2).getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void largerNoiseThresholdKeepsFewerPoints() {
        for (int i = 0; i < 40; i++) {
            // A northward track that wavers east and west on a sine with an amplitude of 0.0003°
            // (about 26 m) and a period of 16 points.
            add(39.9 + i * 0.0001, 116.4 + 0.0003 * Math.sin(i * Math.PI / 8));
        }
        module.setNoiseThreshhold(3);
        int fine = module.pathOptimize(track).size();
        module.setNoiseThreshhold(60);
        // The test requires only a strict drop in the count, not exact counts.
        assertTrue(fine > module.pathOptimize(track).size());
    }

    @Test
    public void lineDistance() {
        // An empty track must measure exactly 0, and smoothing must give an empty array instead of
        // failing.
        assertEquals(0, module.calculateLineDistance(track), 0);
        assertTrue(module.pathOptimize(track).isEmpty());
        add(39.9, 116.4);
        add(39.905, 116.4);
        add(39.91, 116.4);
        // Two steps of 0.005° in latitude, about 556 m each, give about 1112 m, within 2 m.
        assertEquals(1112, module.calculateLineDistance(track), 2);
    }
}
