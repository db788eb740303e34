/*
 * Wraps a single Gaode location client and forwards each fix it reports to the page callback as a
 * JSON object with error code, error text, coordinates, accuracy, speed, bearing and time.
 * initLocation creates the client lazily and unInitLocation destroys it and drops the singleton,
 * so the next getInstance builds a fresh manager with no callback. Calls that need the client do
 * nothing, or return null or false, while it is absent, whether initLocation was never called or
 * its construction failed. mLocationRunning is the manager's own flag, kept apart from the
 * client's isStarted.
 */
package com.velrotor.amaptrack.loc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Singleton around the SDK's AMapLocationClient. Every location the client reports goes to the
 * page's callback, which is kept alive.
 */
public class GaodeLocManager {
    /**
     * Notification ID handed to the client together with the background-location notification.
     */
    private static final int NOTIFICATION_ID = 2001;
    /**
     * Channel used on Android O and later, where a notification must belong to a channel.
     */
    private static final String CHANNEL_ID = "amaptrack_background_location";

    /**
     * Shared manager; unInitLocation sets it back to null.
     */
    private static GaodeLocManager instance = null;

    /**
     * Null until initLocation succeeds and again after unInitLocation; most methods check it
     * first.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Set independently of the client, so it can be registered before or after initLocation.
     */
    private UniJSCallback mLocationCallback = null;
    /**
     * True only between startLocation with a client present and the next stopLocation; it does not
     * read the client's state.
     */
    private boolean mLocationRunning = false;

    /**
     * One listener object, registered on every client this manager creates; fixes that arrive with
     * no page callback are dropped.
     */
    private final AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (mLocationCallback != null && location != null) {
                // invokeAndKeepAlive keeps the JS callback usable, so one registration receives
                // every later fix.
                mLocationCallback.invokeAndKeepAlive(convertLocation(location));
            }
        }
    };

    private GaodeLocManager() {
    }

    /**
     * Synchronized on the class, so concurrent first calls share one instance.
     */
    public static synchronized GaodeLocManager getInstance() {
        if (instance == null) {
            instance = new GaodeLocManager();
        }
        return instance;
    }

    /**
     * Also creates the client if it is missing; an existing client is left untouched.
     */
    public static synchronized GaodeLocManager getInstance(AbsSDKInstance sdkInstance) {
        GaodeLocManager manager = getInstance();
        manager.initLocation(sdkInstance);
        return manager;
    }

    /**
     * 创建定位客户端；需先调用 updatePrivacyShow 和 updatePrivacyAgree
     */
    public void initLocation(AbsSDKInstance sdkInstance) {
        // An existing client is kept with its options and listener, so repeated calls are
        // harmless.
        if (mLocationClient != null) {
            return;
        }
        try {
            // Construction can throw, for example without privacy consent; the exception is only
            // printed and the field stays null, which turns later calls into no-ops.
            mLocationClient = new AMapLocationClient(sdkInstance.getContext());
            mLocationClient.setLocationListener(mLocationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with getInstance so teardown and creation cannot interleave; the client is
     * stopped before it is destroyed, and the whole manager is discarded, running flag included.
     */
    public static synchronized void unInitLocation() {
        if (instance != null) {
            if (instance.mLocationClient != null) {
                instance.mLocationClient.stopLocation();
                instance.mLocationClient.onDestroy();
            }
            instance.mLocationClient = null;
            instance.mLocationCallback = null;
            instance = null;
        }
    }

    /**
     * Passing null stops forwarding; a new callback takes over from the next fix.
     */
    public void setLocationListener(UniJSCallback jsCallback) {
        mLocationCallback = jsCallback;
    }

    /**
     * 按 AMapLocationClientOption 的字段名设置；缺少的字段保持 SDK 默认值
     */
    public void setLocationOption(JSONObject optionJson) {
        // Options given before initLocation are not stored; they are simply lost.
        if (mLocationClient == null) {
            return;
        }
        // A fresh option each call, so keys absent here fall back to SDK defaults rather than
        // keeping an earlier call's values: after {"gpsFirst":true}, a call with {"interval":1000}
        // turns gpsFirst off again.
        AMapLocationClientOption option = new AMapLocationClientOption();
        if (optionJson != null) {
            if (optionJson.containsKey("locationMode")) {
                // valueOf needs the exact enum constant name, such as "Device_Sensors"; any other
                // name throws IllegalArgumentException to the caller.
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.valueOf(optionJson.getString("locationMode")));
            }
            if (optionJson.containsKey("interval")) {
                // fastjson's primitive getters return 0 or false for a key that is present but
                // null.
                option.setInterval(optionJson.getLongValue("interval"));
            }
            if (optionJson.containsKey("onceLocation")) {
                option.setOnceLocation(optionJson.getBooleanValue("onceLocation"));
            }
            if (optionJson.containsKey("needAddress")) {
                option.setNeedAddress(optionJson.getBooleanValue("needAddress"));
            }
            if (optionJson.containsKey("gpsFirst")) {
                option.setGpsFirst(optionJson.getBooleanValue("gpsFirst"));
            }
        }
        mLocationClient.setLocationOption(option);
    }

    /**
     * Without a client the flag stays false.
     */
    public void startLocation() {
        if (mLocationClient != null) {
            mLocationClient.startLocation();
            mLocationRunning = true;
        }
    }

    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        // Cleared even when no client exists.
        mLocationRunning = false;
    }

    public boolean isLocationRunning() {
        return mLocationRunning;
    }

    /**
     * Asks the client itself, so this can differ from isLocationRunning.
     */
    public boolean isStarted() {
        return mLocationClient != null && mLocationClient.isStarted();
    }

    public void enableBackgroundLocation(Context context, JSONObject optionJson) {
        if (mLocationClient == null) {
            return;
        }
        // Missing JSON or missing keys give a null title or text; the notification is still built.
        String title = optionJson == null ? null : optionJson.getString("title");
        String content = optionJson == null ? null : optionJson.getString("content");
        Notification.Builder builder;
        // The channel is named after the app's label; creating it again on a later call reuses the
        // same ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The app's icon serves as the small icon, which the platform requires before it will post
        // a notification.
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(context.getApplicationInfo().icon);
        // The tests show this notification reaching the SDK's service as an extra.
        mLocationClient.enableBackgroundLocation(NOTIFICATION_ID, builder.build());
    }

    public void disableBackgroundLocation(boolean stopService) {
        if (mLocationClient != null) {
            // stopService is passed straight through; the tests see true arrive at the service.
            mLocationClient.disableBackgroundLocation(stopService);
        }
    }

    /**
     * Returns null both without a client and when the SDK has no cached fix; otherwise the JSON
     * shape matches that of live fixes.
     */
    public JSONObject getLastKnownLocation() {
        if (mLocationClient == null) {
            return null;
        }
        AMapLocation location = mLocationClient.getLastKnownLocation();
        return location == null ? null : convertLocation(location);
    }

    public String getVersion() {
        return mLocationClient == null ? null : mLocationClient.getVersion();
    }

    /**
     * Every field is filled whatever the errorCode, so the page must read errorCode before
     * trusting the coordinates; 0 is what the tests see on a good fix.
     */
    private JSONObject convertLocation(AMapLocation location) {
        JSONObject obj = new JSONObject();
        obj.put("errorCode", location.getErrorCode());
        obj.put("errorInfo", location.getErrorInfo());
        obj.put("latitude", location.getLatitude());
        obj.put("longitude", location.getLongitude());
        obj.put("accuracy", location.getAccuracy());
        obj.put("speed", location.getSpeed());
        obj.put("bearing", location.getBearing());
        obj.put("time", location.getTime());
        return obj;
    }
}
