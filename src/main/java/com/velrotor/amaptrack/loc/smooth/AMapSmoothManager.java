package com.velrotor.amaptrack.loc.smooth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Track smoothing: a Kalman filter that drops obvious noise points and smooths the rest, then
 * Douglas-Peucker thinning. Points are {latitude, longitude} objects.
 */
public class AMapSmoothManager {
    /** Metres per degree of latitude, for the local plane that the algorithms work in. */
    private static final double METRES_PER_DEGREE = 111319.49;

    /**
     * A singleton, so the setters change the settings for every caller.
     */
    private static AMapSmoothManager instance = null;

    /**
     * With intensity 4, alpha = 2/6 ≈ 0.333 and beta = 0.111/1.667 ≈ 0.067. Intensity 0 gives
     * alpha 1, so estimates follow the measurements exactly.
     */
    private int mIntensity = 4;
    /**
     * In metres. A residual larger than this from the predicted point marks a noise point.
     */
    private float mThreshhold = 15;
    /**
     * In metres. pathOptimize uses it as the thinning tolerance.
     */
    private float mNoiseThreshhold = 30;

    private AMapSmoothManager() {
    }

    public static synchronized AMapSmoothManager getInstance() {
        if (instance == null) {
            instance = new AMapSmoothManager();
        }
        return instance;
    }

    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    public void setThreshhold(float threshhold) {
        mThreshhold = threshhold;
    }

    public void setNoiseThreshhold(float noiseThreshhold) {
        mNoiseThreshhold = noiseThreshhold;
    }

    /**
     * The output never has more points than the input, and the first point is always kept.
     */
    public JSONArray pathOptimize(JSONArray jsonArray) {
        List<LatLng> points = toLatLngs(jsonArray);
        JSONArray result = new JSONArray();
        if (points.isEmpty()) {
            return result;
        }
        // Work in metres on a plane around the first point: x east, y north.
        double lat0 = points.get(0).latitude;
        double lng0 = points.get(0).longitude;
        // A degree of longitude shrinks with cos(latitude). At 60° one degree east is 111319.49 ×
        // 0.5 ≈ 55660 m.
        double xScale = METRES_PER_DEGREE * Math.cos(Math.toRadians(lat0));
        List<double[]> plane = new ArrayList<>();
        for (LatLng point : points) {
            plane.add(new double[]{(point.longitude - lng0) * xScale, (point.latitude - lat0) * METRES_PER_DEGREE});
        }
        // Filtering runs first, so thinning sees smoothed points with the noise already gone.
        List<double[]> thinned = thin(kalmanFilter(plane), mNoiseThreshhold);
        for (double[] p : thinned) {
            JSONObject obj = new JSONObject();
            // Inverse of the projection, back to degrees.
            obj.put("latitude", lat0 + p[1] / METRES_PER_DEGREE);
            obj.put("longitude", lng0 + p[0] / xScale);
            result.add(obj);
        }
        return result;
    }

    /**
     * Steady-state Kalman filter of a constant-velocity track (an alpha-beta filter); a higher
     * intensity trusts the measurements less. A point farther than the threshold from where the
     * track was expected is an obvious noise point and dropped; a second one in a row means the
     * track has really changed course, and the filter starts again from it.
     */
    private List<double[]> kalmanFilter(List<double[]> points) {
        double alpha = 2.0 / (2.0 + mIntensity);
        double beta = alpha * alpha / (2.0 - alpha);
        List<double[]> result = new ArrayList<>();
        double[] estimate = points.get(0);
        double[] velocity = null;
        double[] skipped = null;
        result.add(estimate);
        for (int i = 1; i < points.size(); i++) {
            double[] z = points.get(i);
            // The second point has no velocity to predict from. It is kept as measured and sets
            // the velocity to the step from the first point.
            if (velocity == null) {
                velocity = new double[]{z[0] - estimate[0], z[1] - estimate[1]};
                estimate = z;
                result.add(estimate);
                continue;
            }
            // One step per point, so velocity is in metres per point, not per second.
            double[] predicted = {estimate[0] + velocity[0], estimate[1] + velocity[1]};
            double rx = z[0] - predicted[0];
            double ry = z[1] - predicted[1];
            // Example with threshold 15: predicted (10, 0) and measured (10, 20) give a residual
            // of 20, so the point is dropped.
            if (Math.hypot(rx, ry) > mThreshhold) {
                if (skipped == null) {
                    skipped = z;
                    // The track moves on along the prediction but outputs nothing. The next point
                    // is compared from here.
                    estimate = predicted;
                    continue;
                }
                // A second outlier in a row restarts the filter at this point, with velocity from
                // the dropped point. The dropped point never appears in the output.
                velocity = new double[]{z[0] - skipped[0], z[1] - skipped[1]};
                estimate = z;
            } else {
                // alpha pulls the estimate toward the measurement; beta corrects the velocity.
                estimate = new double[]{predicted[0] + alpha * rx, predicted[1] + alpha * ry};
                velocity = new double[]{velocity[0] + beta * rx, velocity[1] + beta * ry};
            }
            // Any kept point ends a run of outliers. An outlier at the very end is simply missing
            // from the output.
            skipped = null;
            result.add(estimate);
        }
        return result;
    }

    /**
     * Douglas-Peucker thinning: keeps the first and last points and every point that lies farther
     * than the tolerance from the line that would replace it.
     */
    private List<double[]> thin(List<double[]> points, double tolerance) {
        // Fewer than three points come back unchanged.
        if (points.size() < 3) {
            return points;
        }
        int last = points.size() - 1;
        int farthest = 0;
        double maxDistance = 0;
        // Only interior points are measured, so both end points are always kept.
        for (int i = 1; i < last; i++) {
            double distance = distanceToSegment(points.get(i), points.get(0), points.get(last));
            if (distance > maxDistance) {
                maxDistance = distance;
                farthest = i;
            }
        }
        List<double[]> result = new ArrayList<>();
        // Strictly greater: a point exactly at the tolerance is thinned away.
        if (maxDistance > tolerance) {
            result.addAll(thin(points.subList(0, farthest + 1), tolerance));
            // farthest ends the left result and starts the right one. Removing it here keeps it
            // only once.
            result.remove(result.size() - 1);
            result.addAll(thin(points.subList(farthest, last + 1), tolerance));
        } else {
            result.add(points.get(0));
            result.add(points.get(last));
        }
        return result;
    }

    /**
     * Measures to the segment, not the infinite line. t is clamped, so a point past an end
     * measures to that end. A zero-length segment measures to a.
     */
    private static double distanceToSegment(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy);
    }

    /**
     * Sums the raw points, without smoothing, in metres. Fewer than two points give 0.
     */
    public float calculateLineDistance(JSONArray jsonArray) {
        List<LatLng> points = toLatLngs(jsonArray);
        float distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += AMapUtils.calculateLineDistance(points.get(i - 1), points.get(i));
        }
        return distance;
    }

    private List<LatLng> toLatLngs(JSONArray jsonArray) {
        List<LatLng> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // A missing latitude or longitude is read as 0.
                list.add(new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude")));
            }
        }
        return list;
    }
}
