/*
 * Connects the AMap LBSTraceClient to uni-app JavaScript through one shared instance.
 * queryProcessedTrace turns JS point objects into TraceLocation values and sends a one-off
 * correction request. It then turns each TraceListener callback into a {type, data} message.
 * startTrace stores a JS callback and registers this object as the live TraceStatusListener.
 * onTraceStatus feeds that callback repeatedly until stopTrace clears it. Private converters map
 * SDK points to JSON and turn null or empty lists into empty arrays.
 */
package com.velrotor.amaptrack.loc.lbstrace;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceStatusListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TraceStatusListener so that startTrace can register this singleton itself as the SDK
 * listener.
 */
public class AMapLBSTraceManager implements TraceStatusListener {


    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static AMapLBSTraceManager instance = null;
    /**
     * Callback for the live trace started by startTrace. There is only one slot, so a second
     * startTrace replaces the first caller. While it is null, onTraceStatus drops updates.
     */
    private UniJSCallback mTraceCallback = null;

    private AMapLBSTraceManager(){
    }

    /**
     * Checks once without locking and again inside the lock, so two threads racing on first use
     * still get a single instance.
     */
    public static AMapLBSTraceManager getInstance() {
        if (instance == null){
            synchronized (AMapLBSTraceManager.class){
                if (instance == null){
                    instance = new AMapLBSTraceManager();
                }
            }
        }
        return instance;
    }


    /**
     * 对轨迹数据进行纠偏<br>
     *            jsonObj<br>
     *            具体包含字段如下<br>
     *            lineID         请求的ID<br>
     *            locations      定位点集合<br>
     *           longitude       经度<br>
     *           latitude        纬度<br>
     *           speed           速度<br>
     *           bearing         角度<br>
     *           time            时间<br>
     *            type           坐标类型，不填时为1<br>
     * @param jsCallback javascript 接口回调，返回给调用页面，回调方式如下<br>
     *                                     根据不同的type值判断当前是有新点返回还是异常信息回调<br>
     *                                     type: onRequestFailed   获取纠偏结果失败<br>
     *                                             json格式字段：<br>
     *                                             lineID 对应请求queryProcessedTrace时输入的lineID<br>
     *                                             errorInfo 错误信息<br>
     *                                       type: onFinished   纠偏完成<br>
     *                                             json格式字段：<br>
     *                                             lineID 对应请求queryProcessedTrace时输入的lineID<br>
     *                                             linepoints 返回纠偏线路上的点的集合<br>
     *                                             distance 线路距离<br>
     *                                             waitingtime 停留时间<br>
     *                                       type: onTraceProcessing 纠偏过程中有点返回<br>
     *                                             json格式字段：<br>
     *                                             lineID 对应请求queryProcessedTrace时输入的lineID<br>
     *                                                     index  轨迹补点结果点对应的轨迹采集系列点的index值<br>
     *                                                     segments 返回纠偏线路上的点的集合<br>
     */
    public void queryProcessedTrace(Context context, JSONObject jsonObj, final UniJSCallback jsCallback) {
        // Any failure, such as malformed location entries, is reported as onRequestFailed.
        try {
            // The SDK client is fetched with the caller's context on every request instead of
            // being kept in a field.
            LBSTraceClient traceClient = LBSTraceClient.getInstance(context);
            // With a null jsonObj nothing is sent and jsCallback is never invoked.
            if (traceClient != null && jsonObj != null) {
                int lineID = jsonObj.getIntValue("lineID");
                JSONArray jsonArrayLocations = jsonObj.getJSONArray("locations");
                List<TraceLocation> locationList = convertToTraceLocations(jsonArrayLocations);
                // getIntValue alone would turn a missing type into 0, so containsKey picks the
                // default. For example, {"lineID":3} is sent with type 1, and {"type":2} with type
                // 2.
                int type = jsonObj.containsKey("type") ? jsonObj.getIntValue("type") : 1;
                traceClient.queryProcessedTrace(lineID, locationList, type, new TraceListener() {
                    @Override
                    public void onRequestFailed(int lineID, String errorInfo) {
                        // Ends the request: invoke releases the JS callback, so no later event can
                        // reach it.
                        if (jsCallback != null) {
                            JSONObject resultJSON = new JSONObject();
                            resultJSON.put("type", "onRequestFailed");
                            JSONObject dataJSON = new JSONObject();
                            dataJSON.put("lineID", lineID);
                            dataJSON.put("errorInfo", errorInfo);
                            resultJSON.put("data", dataJSON);
                            jsCallback.invoke(resultJSON);
                        }
                    }

                    @Override
                    public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
                        if (jsCallback != null) {
                            JSONObject resultJSON = new JSONObject();
                            resultJSON.put("type", "onTraceProcessing");
                            JSONObject dataJSON = new JSONObject();
                            dataJSON.put("lineID", lineID);
                            dataJSON.put("index", index);
                            dataJSON.put("segments",convertLatLngs(segments));
                            resultJSON.put("data", dataJSON);
                            // invokeAndKeepAlive keeps the JS callback registered, so later
                            // processing events and the final onFinished can still use it.
                            jsCallback.invokeAndKeepAlive(resultJSON);
                        }
                    }

                    @Override
                    public void onFinished(int lineID, List<LatLng> linepoints, int distance, int waitingtime) {
                        if (jsCallback != null) {
                            JSONObject resultJSON = new JSONObject();
                            resultJSON.put("type", "onFinished");
                            JSONObject dataJSON = new JSONObject();
                            dataJSON.put("lineID", lineID);
                            dataJSON.put("linepoints", convertLatLngs(linepoints));
                            dataJSON.put("distance",distance);
                            dataJSON.put("waitingtime",waitingtime);
                            resultJSON.put("data", dataJSON);
                            // Final message of a successful request; plain invoke releases the
                            // callback.
                            jsCallback.invoke(resultJSON);
                        }
                    }
                });


            }
        } catch (Exception ex) {
            // Covers exceptions thrown while building the request, such as unreadable location
            // entries. They are reported in the same onRequestFailed form the SDK uses.
            ex.printStackTrace();
            if (jsCallback != null) {
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("type", "onRequestFailed");
                JSONObject dataJSON = new JSONObject();
                // Sends back the raw lineID value (null if missing), not the parsed int, because
                // parsing it may be what failed.
                dataJSON.put("lineID", jsonObj == null ? null : jsonObj.get("lineID"));
                // String.valueOf gives the exception class name followed by its message.
                dataJSON.put("errorInfo", String.valueOf(ex));
                resultJSON.put("data", dataJSON);
                jsCallback.invoke(resultJSON);
            }
        }
    }

    /**
     * 用于开始接收定位、轨迹记录<br>
     * @param jsCallback javascript 接口回调，返回给调用页面，回调方式如下<br>
     *                                locations  数组类型，定位点集合<br>
     *                                rectifications 数组类型，表示纠偏轨迹集合<br>
     *                                errorInfo 错误提示信息<br>
     *                                locations<br>
     *                                longitude    经度<br>
     *                                latitude     纬度<br>
     *                                speed        速度<br>
     *                                bearing      方向角<br>
     *                                time         时间<br>
     *                                rectifications<br>
     *                                子项包含 longitude、latitude<br>
     */

    public void startTrace(Context context, final UniJSCallback jsCallback) {
        try
        {
            LBSTraceClient traceClient = LBSTraceClient.getInstance(context);
            if (traceClient != null) {
                // The callback is stored before the SDK starts, so the very first status event has
                // somewhere to go.
                mTraceCallback = jsCallback;
                // This singleton is passed as the listener, so every status event goes through
                // onTraceStatus.
                traceClient.startTrace(this);
            }
        }
        catch (Exception ex) {
            // Failures here are only logged; JS gets no error message through jsCallback.
            ex.printStackTrace();
        }
    }

    /**
     * 用于停止记录轨迹<br>
     */
    public void stopTrace(Context context) {

        try
        {
            LBSTraceClient traceClient = LBSTraceClient.getInstance(context);
            if (traceClient != null){
                traceClient.stopTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when stopTrace threw, so status events that arrive later are dropped.
        mTraceCallback = null;
    }

    /**
     * 轨迹状态的监听
     *
     * @param locations
     * @param rectifications
     * @param errorInfo
     */
    @Override
    public void onTraceStatus(List<TraceLocation> locations, List<LatLng> rectifications, String errorInfo)
    {
        // Null before any startTrace and after stopTrace, in which case the event is ignored.
        if (mTraceCallback != null) {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("locations", convertTraceLocations(locations));
            resultJSON.put("rectifications", convertLatLngs(rectifications));
            resultJSON.put("errorInfo", errorInfo);

            // invokeAndKeepAlive is needed because the same callback receives every status event
            // for as long as the trace runs.
            mTraceCallback.invokeAndKeepAlive(resultJSON);
        }
    }


    /**
     * traceLocations JSONARRAY to List<TraceLocation>
     *
     * @param jsonArray
     * @return
     */
    private List<TraceLocation> convertToTraceLocations(JSONArray jsonArray) {
        // Always returns a list. A null or empty array gives an empty list, which is still sent to
        // the SDK.
        List<TraceLocation> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                // fastjson maps each object's fields by name onto a new TraceLocation. An entry
                // that cannot be read this way throws, and queryProcessedTrace reports that as
                // onRequestFailed.
                list.add(JSON.toJavaObject(jsonArray.getJSONObject(i), TraceLocation.class));
            }
        }

        return list;
    }

    /**
     * traceLocations array to jsonArray
     *
     * @param locations
     * @return
     */
    private JSONArray convertTraceLocations(List<TraceLocation> locations) {
        // Never returns null, so JS always receives an array even when the SDK passes null.
        JSONArray array = new JSONArray();
        if (locations != null && locations.size() > 0) {
            for (TraceLocation item : locations) {
                array.add(convertTraceLocation(item));
            }
        }

        return array;
    }

    /**
     * TraceLocation to jsonObject
     *
     * @param location
     * @return
     */
    private JSONObject convertTraceLocation(TraceLocation location) {
        JSONObject obj = new JSONObject();
        // A null location becomes an empty object, not a skipped entry, so the array keeps its
        // length and order.
        if (location != null) {
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            obj.put("speed", location.getSpeed());
            obj.put("bearing", location.getBearing());
            obj.put("time", location.getTime());
        }
        return obj;
    }

    /**
     * List<LatLng> to jsonArray
     * @param rectifications
     * @return
     */
    private JSONArray convertLatLngs(List<LatLng> rectifications) {
        // A null or empty list gives an empty array, never null, so JS can iterate over it without
        // checking.
        JSONArray array = new JSONArray();
        if (rectifications != null && rectifications.size() > 0) {
            for (LatLng item : rectifications) {
                array.add(convertLatLng(item));
            }
        }

        return array;
    }

    /**
     * LatLng to jsonObject
     *
     * @param latLng
     * @return
     */
    private JSONObject convertLatLng(LatLng latLng) {
        JSONObject obj = new JSONObject();
        // A null point becomes {}, keeping its position in the array.
        if (latLng != null) {
            obj.put("latitude", latLng.latitude);
            obj.put("longitude", latLng.longitude);
        }
        return obj;
    }

}
