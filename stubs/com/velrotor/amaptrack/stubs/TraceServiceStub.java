// Stand-in for Gaode's trace correction service, which these machines cannot reach: answers
// POST /v4/grasproad/driving on loopback with the submitted points as the corrected line and the
// distance along them. Point the SDK at it with MapsInitializer.setProtocol(MapsInitializer.HTTP)
// and MapsInitializer.setHost("127.0.0.1:" + port()).
package com.velrotor.amaptrack.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class TraceServiceStub {
    private final HttpServer server;

    /** Starts the service on loopback, on a port chosen now. */
    public TraceServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v4/grasproad/driving", TraceServiceStub::correct);
        // Each exchange on its own thread, so that a connection that never sends a request line
        // (the SDK's HTTPS calls) holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Request body: [{"x":lng,"y":lat,"ag":bearing,"tm":secs,"sp":speed},...]. */
    private static void correct(HttpExchange exchange) throws IOException {
        JSONArray submitted = JSON.parseArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray points = new JSONArray();
        double distance = 0;
        LatLng previous = null;
        for (int i = 0; i < submitted.size(); i++) {
            JSONObject item = submitted.getJSONObject(i);
            LatLng point = new LatLng(item.getDoubleValue("y"), item.getDoubleValue("x"));
            if (previous != null) {
                distance += AMapUtils.calculateLineDistance(previous, point);
            }
            previous = point;
            JSONObject corrected = new JSONObject();
            corrected.put("x", point.longitude);
            corrected.put("y", point.latitude);
            points.add(corrected);
        }
        JSONObject data = new JSONObject();
        data.put("distance", Math.round(distance));
        data.put("points", points);
        JSONObject answer = new JSONObject();
        answer.put("errcode", 0);
        answer.put("errmsg", "OK");
        answer.put("data", data);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
