/*
 * Checks the location providers and the runtime location permissions, and requests any that are
 * missing. Each check answers at once when its permission is already granted; otherwise it stores
 * its listener and calls requestPermissions. The host must forward the activity's
 * onRequestPermissionsResult here, where the request code picks which listener to answer. The
 * always path may take two requests, foreground and then background, before its listener is
 * answered, and each path holds only one pending listener.
 */
package com.velrotor.amaptrack.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.velrotor.amaptrack.loc.util.AppCheckerUtil;

/**
 * Location services and location permission checks. A check that has to ask the user keeps its
 * listener until the runtime hands the answer back through onRequestPermissionsResult.
 */
public class PermissionUtil {
    /**
     * Distinct codes let the single result method tell the three requests apart.
     */
    private static final int REQUEST_LOCATION = 0x1A01;
    private static final int REQUEST_ALWAYS_FOREGROUND = 0x1A02;
    private static final int REQUEST_ALWAYS_BACKGROUND = 0x1A03;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static PermissionUtil instance = null;

    private OnPermissionListener mLocationListener = null;
    private OnPermissionListener mAlwaysListener = null;
    private Activity mAlwaysActivity = null;

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }

    private PermissionUtil() {
    }

    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    /**
     * Either GPS or the network provider being on counts as location services enabled.
     */
    public boolean locationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void openLocationSetting(Context context) {
        AppCheckerUtil.start(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Coarse location alone counts as granted.
     */
    public boolean grantedLocation(Activity activity) {
        return granted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean grantedAlwaysLocation(Activity activity) {
        // From Q, background location is a separate permission; before Q, foreground permission
        // already means always.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return grantedLocation(activity) && granted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return grantedLocation(activity);
    }

    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        if (grantedLocation(activity)) {
            // An empty message means success; only denials carry text.
            listener.onCompleted(true, "");
            return;
        }
        mLocationListener = listener;
        activity.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
    }

    /**
     * Asks for foreground location first where it is missing: from Android R the system grants
     * background location only after it.
     */
    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        if (grantedAlwaysLocation(activity)) {
            listener.onCompleted(true, "");
            return;
        }
        mAlwaysListener = listener;
        mAlwaysActivity = activity;
        if (grantedLocation(activity)) {
            // Foreground is already granted, so only the background permission is requested.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_ALWAYS_BACKGROUND);
        } else {
            activity.requestPermissions(LOCATION_PERMISSIONS, REQUEST_ALWAYS_FOREGROUND);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any granted entry counts, so granting coarse alone passes; an empty array, which the
        // platform returns when the request is interrupted, counts as denied.
        boolean result = anyGranted(grantResults);
        // Results with an unknown code or no pending listener are ignored.
        if (requestCode == REQUEST_LOCATION && mLocationListener != null) {
            OnPermissionListener listener = mLocationListener;
            mLocationListener = null;
            listener.onCompleted(result, result ? "" : "location permission denied");
        } else if ((requestCode == REQUEST_ALWAYS_FOREGROUND || requestCode == REQUEST_ALWAYS_BACKGROUND)
                && mAlwaysListener != null) {
            OnPermissionListener listener = mAlwaysListener;
            // The activity is kept for the second step, and the fields are cleared before
            // re-entering the check, which stores them again if it needs to ask.
            Activity activity = mAlwaysActivity;
            mAlwaysListener = null;
            mAlwaysActivity = null;
            // Granting foreground leads to a second check: before Q, grantedAlwaysLocation then
            // holds and the listener gets true at once; from Q, a background request follows.
            if (result && requestCode == REQUEST_ALWAYS_FOREGROUND) {
                // Foreground granted: go on to background location.
                checkAlwaysLocationPermission(activity, listener);
            } else {
                // A background result, or a denied foreground request, ends the flow; either
                // denial uses the background message.
                listener.onCompleted(result, result ? "" : "background location permission denied");
            }
        }
    }

    private static boolean anyGranted(int[] grantResults) {
        if (grantResults != null) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean granted(Context context, String permission) {
        // Using this process's own pid and uid checks the app's own grant.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
