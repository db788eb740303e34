/*
 * Exposes location, permission, notification, battery-whitelist, auto-start, track-smoothing and
 * track-correction features to uni-app JavaScript. Each JS method passes the current instance's
 * context to one of several helpers and adds little logic of its own: PermissionUtil,
 * AppCheckerUtil, AppStartupUtil, GaodeLocManager, AMapSmoothManager, AMapLBSTraceManager, or
 * static AMapLocationClient calls. Methods marked uiThread = false return their value to JS
 * directly. The others either report through a UniJSCallback or return nothing. The two lifecycle
 * overrides pass activity resume and permission results to the AppCheckerUtil and PermissionUtil
 * singletons, which the callback-based checks also use.
 */
package com.velrotor.amaptrack.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.lbstrace.AMapLBSTraceManager;
import com.velrotor.amaptrack.loc.smooth.AMapSmoothManager;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;
import com.velrotor.amaptrack.loc.util.AppStartupUtil;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Holds no fields, so all state between JS calls lives in the helper singletons, not in this
 * module.
 */
public class GaodeLocModule extends UniModule {
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Passes each resume of the host activity, with the current context, to the same
        // AppCheckerUtil singleton that checkNotificationsEnabled and
        // checkIgnoringBatteryOptimizations register their listeners on.
        AppCheckerUtil.getInstance().onResume(mUniSDKInstance.getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system permission result to the PermissionUtil singleton, which
        // checkLocationPermission and checkAlwaysLocationPermission also go through.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 更新隐私条款展示状态
     *
     * @param contains
     * @param show
     */
    @UniJSMethod()
    public void updatePrivacyShow(boolean contains, boolean show) {
        // Both flags go to the AMap SDK unchanged; JS decides when to call this and with which
        // values.
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), contains, show);
    }

    /**
     * 同意隐私条款
     *
     * @param agree
     */
    @UniJSMethod()
    public void updatePrivacyAgree(boolean agree) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), agree);
    }

    /**
     * 判断定位服务是否开启
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean locationServicesEnabled() {
        // Runs off the UI thread, so JS receives the boolean as the call's return value and not
        // through a callback.
        return PermissionUtil.getInstance().locationServicesEnabled(mUniSDKInstance.getContext());
    }

    /**
     * 打开定位设置
     */
    @UniJSMethod()
    public void openLocationSetting() {
        PermissionUtil.getInstance().openLocationSetting(mUniSDKInstance.getContext());
    }

    /**
     * 是否授权定位
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedLocation() {
        // The permission check needs an Activity. With any other context the check is skipped, so
        // false here means either "not granted" or "no Activity available".
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedLocation(activity);
        }

        return false;
    }

    /**
     * 检查定位权限
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // With a non-Activity context no check starts and jsCallback is never called, so JS gets
        // no answer at all.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    // Null is tolerated so JS may start the check without a callback. The reply
                    // has the form {result, msg}, and invoke (not invokeAndKeepAlive) makes it a
                    // single reply.
                    if (jsCallback != null) {
                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("result", result);
                        resultJSON.put("msg", msg);
                        jsCallback.invoke(resultJSON);
                    }
                }
            });
        }
    }

    /**
     * 一直是否授权定位
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        // Same Activity requirement as grantedLocation: without an Activity the answer is false,
        // not a real check.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedAlwaysLocation(activity);
        }

        return false;
    }

    /**
     * 检查一直定位权限
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void checkAlwaysLocationPermission(final UniJSCallback jsCallback) {
        // As in checkLocationPermission, a non-Activity context means no check and no callback.
        // Otherwise the reply has the same {result, msg} form.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkAlwaysLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("result", result);
                        resultJSON.put("msg", msg);
                        jsCallback.invoke(resultJSON);
                    }
                }
            });
        }
    }

    /**
     * 是否允许通知
     *
     * @return 是否允许通知
     */
    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        // A static helper call, not the singleton, so the answer is computed now and returned
        // synchronously.
        return AppCheckerUtil.areNotificationsEnabled(mUniSDKInstance.getContext());
    }

    /**
     * 打开通知设置界面
     */
    @UniJSMethod()
    public void openNotifySetting() {
        AppCheckerUtil.goNotifySetting(mUniSDKInstance.getContext());
    }

    /**
     * 检查通知设置
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void checkNotificationsEnabled(final UniJSCallback jsCallback) {
        // Unlike the permission checks, the reply is a bare boolean, not a JSON object.
        AppCheckerUtil.getInstance().checkNotificationsEnabled(mUniSDKInstance.getContext(),
                new AppCheckerUtil.OnResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (jsCallback != null) {
                            jsCallback.invoke(result);
                        }
                    }
                });
    }

    /**
     * 判断是否在电池白名单
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Battery optimisation (Doze) only exists from API 23 (M). Older devices are reported as
        // already whitelisted, so JS need not special-case them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        } else {
            return true;
        }
    }

    /**
     * 申请加入电池白名单
     */
    @UniJSMethod()
    public void requestIgnoreBatteryOptimizations() {
        // Does nothing below API 23, which matches the true that isIgnoringBatteryOptimizations
        // reports there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    /**
     * 判断是否在电池白名单
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void checkIgnoringBatteryOptimizations(final UniJSCallback jsCallback) {
        // Like checkNotificationsEnabled, the reply is a bare boolean sent once through invoke.
        AppCheckerUtil.getInstance().checkIgnoringBatteryOptimizations(mUniSDKInstance.getContext(),
                new AppCheckerUtil.OnResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (jsCallback != null) {
                            jsCallback.invoke(result);
                        }
                    }
                });
    }

    /**
     * 打开应用设置
     */
    @UniJSMethod()
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }


    /**
     * 设置自启动
     *
     * @param params
     */
    @UniJSMethod()
    public void openAutoStartSetting(JSONObject params) {
        // The params object is passed through as-is; this module reads none of its keys.
        AppStartupUtil.openAutoStartSetting(mUniSDKInstance.getContext(), params);
    }

    /**
     * 初始化
     */
    @UniJSMethod()
    public void initLocation() {
        // Hands the uni-app instance to the manager. Most later calls fetch the manager with
        // getInstance(mUniSDKInstance), but isLocationRunning and both listener setters use the
        // no-argument getInstance().
        GaodeLocManager.getInstance().initLocation(mUniSDKInstance);
    }

    /**
     * 释放资源
     */
    @UniJSMethod()
    public void unInitLocation() {
        // Static call, so it reaches the manager without going through getInstance.
        GaodeLocManager.unInitLocation();
    }

    /**
     * 设置位置返回监听
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void setLocationListener(UniJSCallback jsCallback) {
        // setLocationListener and setLocationCallback are two JS names for the same registration;
        // both end in the manager's setLocationListener.
        GaodeLocManager.getInstance().setLocationListener(jsCallback);
    }

    /**
     * 设置位置返回监听
     *
     * @param jsCallback
     */
    @UniJSMethod()
    public void setLocationCallback(UniJSCallback jsCallback) {
        GaodeLocManager.getInstance().setLocationListener(jsCallback);
    }

    /**
     * 设置定位参数
     *
     * @param optionJson
     */
    @UniJSMethod()
    public void setLocationOption(JSONObject optionJson) {
        // The option JSON is passed on unchanged; how its fields are read is up to
        // GaodeLocManager.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationOption(optionJson);
    }

    /**
     * 开始定位
     */
    @UniJSMethod()
    public void startLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).startLocation();
    }

    /**
     * 结束定位
     */
    @UniJSMethod()
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).stopLocation();
    }

    /**
     * 是否正在定位
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean isLocationRunning() {
        // Unlike isStarted, this fetches the manager without passing the instance.
        return GaodeLocManager.getInstance().isLocationRunning();
    }

    /**
     * 是否已经打开定位
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isStarted();
    }


    /**
     * 开启后台定位
     *
     * @param optionJson
     */
    @UniJSMethod()
    public void enableBackgroundLocation(JSONObject optionJson) {
        // Passes the context separately alongside the option JSON; the manager uses both.
        GaodeLocManager.getInstance(mUniSDKInstance).enableBackgroundLocation(mUniSDKInstance.getContext(), optionJson);
    }

    /**
     * 关闭后台定位
     *
     * @param stopService
     */
    @UniJSMethod()
    public void disableBackgroundLocation(boolean stopService) {
        // stopService is forwarded as given; its effect is decided in the manager.
        GaodeLocManager.getInstance(mUniSDKInstance).disableBackgroundLocation(stopService);
    }

    /**
     * 获取DeviceID
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        // Returns the SDK device id synchronously to JS.
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    /**
     * Synchronous: JS gets whatever JSONObject the manager builds, as the call's return value.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getLastKnownLocation() {
        return GaodeLocManager.getInstance(mUniSDKInstance).getLastKnownLocation();
    }

    /**
     * Synchronous string return to JS, taken from the manager.
     */
    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return GaodeLocManager.getInstance(mUniSDKInstance).getVersion();
    }

    /**
     * 用于设置高德 key
     *
     * @param key
     */
    @UniJSMethod()
    public void setApiKey(String key) {
        // A static SDK setter, so the key applies to AMapLocationClient as a whole, not to one
        // client.
        AMapLocationClient.setApiKey(key);
    }

    /**
     * 设置平滑处理强度。数值范围：(0,6],建议值：4
     *
     * @param intensity
     */
    @UniJSMethod()
    public void setIntensity(int intensity) {
        // The documented range (0,6] is not checked here; any int goes straight to the smoothing
        // singleton.
        AMapSmoothManager.getInstance().setIntensity(intensity);
    }

    /**
     * 设置平滑处理距离阀值。数值范围：(0-30]，建议值：15
     *
     * @param threshhold
     */
    @UniJSMethod()
    public void setThreshhold(float threshhold) {
        // As with setIntensity, the (0-30] range is only advisory; there is no check before
        // forwarding.
        AMapSmoothManager.getInstance().setThreshhold(threshhold);
    }

    /**
     * 设置抽稀精度，为了增加精度，此种算法不会将传入的首尾端的点过滤。数值范围[1,100]，建议值：30。
     *
     * @param noiseThreshhold
     */
    @UniJSMethod()
    public void setNoiseThreshhold(float noiseThreshhold) {
        // The range [1,100] is not enforced here either. This setting and the two above it change
        // the shared AMapSmoothManager, so they affect every later pathOptimize call.
        AMapSmoothManager.getInstance().setNoiseThreshhold(noiseThreshhold);
    }

    /**
     * 轨迹纠偏.
     * 对查询到的轨迹在不影响整体轨迹趋势的情况下，去除明显的噪点数据，剔除了不必要的数据，体积比源轨迹要小。
     *
     * @param jsonArray
     * @return jsonArray 剔除了明显的噪点数据之后的轨迹。
     */
    @UniJSMethod(uiThread = false)
    public JSONArray pathOptimize(JSONArray jsonArray) {

        // Runs off the UI thread and returns the optimised array directly. It uses the intensity
        // and thresholds last set through the setters above.
        return AMapSmoothManager.getInstance().pathOptimize(jsonArray);
    }

    /**
     * 总轨迹里程.
     *
     * @param jsonArray
     * @return 总路线距离
     */
    @UniJSMethod(uiThread = false)
    public float calculateLineDistance(JSONArray jsonArray) {
        // Synchronous; the distance is computed by the smoothing singleton from the given points.
        return AMapSmoothManager.getInstance().calculateLineDistance(jsonArray);
    }


    /**
     * 轨迹纠偏接口<br>
     * jsonObj<br>
     *
     * @param jsonObj   具体包含字段如下<br>
     *                  lineID 请求的ID<br>
     *                  locations 定位点集合<br>
     *                  longitude 经度<br>
     *                  latitude 纬度<br>
     *                  speed 速度<br>
     *                  bearing 角度<br>
     *                  time 时间<br>
     *                  type 坐标类型，不填时为1<br>
     * @param jsCallback javascript 接口回调，返回给调用页面，回调方式如下<br>
     *                   根据不同的type值判断当前是有新点返回还是异常信息回调<br>
     *                   type: onRequestFailed 获取纠偏结果失败<br>
     *                   type: onFinished 纠偏完成<br>
     *                   type: onTraceProcessing 纠偏过程中有点返回<br>
     *                   data json格式字段：<br>
     *                   index 轨迹补点结果点对应的轨迹采集系列点的index值<br>
     *                   lineID 对应请求queryProcessedTrace时输入的lineID<br>
     *                   linepoints 返回纠偏线路上的点的集合<br>
     */
    @UniJSMethod()
    public void queryProcessedTrace(JSONObject jsonObj, final UniJSCallback jsCallback) {
        // Results arrive asynchronously as {type, data} messages. onTraceProcessing may arrive
        // several times before a final onFinished or onRequestFailed.
        AMapLBSTraceManager.getInstance().queryProcessedTrace(mUniSDKInstance.getContext(), jsonObj, jsCallback);
    }

    /**
     * 用于开始接收定位
     *
     * @param jsCallback javascript 接口回调，返回给调用页面，回调方式如下<br>
     *                   locations 数组类型，定位点集合<br>
     *                   rectifications 数组类型，表示纠偏轨迹集合<br>
     *                   errorInfo 错误提示信息<br>
     *                   locations 子项包含 latitude、longitude、speed、bearing、time<br>
     *                   rectifications 子项包含 longitude、latitude
     */
    @UniJSMethod()
    public void startTrace(final UniJSCallback jsCallback) {
        // Replaces any callback kept from an earlier startTrace; updates keep arriving until
        // stopTrace.
        AMapLBSTraceManager.getInstance().startTrace(mUniSDKInstance.getContext(), jsCallback);
    }

    /**
     * 用于停止记录轨迹
     */
    @UniJSMethod()
    public void stopTrace() {
        // After this, further trace status events are no longer sent to JS.
        AMapLBSTraceManager.getInstance().stopTrace(mUniSDKInstance.getContext());
    }

}
