package com.velrotor.amaptrack;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.velrotor.amaptrack.loc.GaodeLocModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.robolectric.Shadows.shadowOf;

/** One page as the uni-app runtime sets it up: an Activity and the module bound to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Page {
    protected Activity activity;
    protected Application app;
    protected GaodeLocModule module;
    protected LocationManager locationManager;
    /** What the page's callbacks received, in order. */
    protected final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Both ways of calling back are recorded alike, so tests cannot tell a one-shot answer from a
     * kept-alive one.
     */
    protected final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            answers.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };

    @Before
    public void openPage() {
        // setup() takes the Activity to resumed, so permission requests made through it are
        // recorded by its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (Application) activity.getApplicationContext();
        module = new GaodeLocModule();
        // Set here as the runtime would set it, before any call on the module.
        module.mUniSDKInstance = new AbsSDKInstance(activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The user answers the last permission request; the runtime hands the result to the module. */
    protected void answerPermissions(boolean grant) {
        // Needs a permission request to have been made first, since the request is used without a
        // check.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granted in the application before the module hears of it, so checks the module makes
            // while handling the result already see the grant. A denial leaves the application's
            // permissions as they are.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the SDK's threads run for the given time, then the main looper for a second. */
    protected static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The device's GPS reports a fix; the SDK takes one without satellites for a mock. */
    protected void gpsFix(double latitude, double longitude) throws InterruptedException {
        // Gives the SDK's threads time before each fix, so consecutive fixes do not arrive
        // together.
        pass(300);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setAltitude(50);
        Bundle extras = new Bundle();
        // With a satellite count the fix is not taken for a mock.
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        // Both clocks say now, so the fix is current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
    }
}
