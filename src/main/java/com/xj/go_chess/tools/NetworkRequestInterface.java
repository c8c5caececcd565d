/*
 * Sends one form-encoded POST per instance and turns the JSON reply into a list of Bean objects.
 * Callers chain getInterface, setUrl, addData and getState, then requestData runs send on a shared
 * four-thread pool; send calls postForm for the body, parses code, msg and data, and posts at most
 * one callback to the main thread. Transport, HTTP status and parse failures map to onError, a
 * reply code other than 200 maps to onAbnormal, and 200 maps to onSuccess.
 */
package com.xj.go_chess.tools;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 网络请求: POST 表单到 服务器地址 + 路径, 应答 {"code":200,"msg":"...","data":...}。
 * 回调都在主线程执行。
 */
public class NetworkRequestInterface {
    /** 服务器地址的系统属性名 */
    public static final String SERVER_PROPERTY = "go_chess.server";
    /**
     * Used when the system property is not set.
     */
    private static final String DEFAULT_SERVER = "http://api.appvendor.example";
    private static final int TIMEOUT = 10000;
    /**
     * Up to four requests run at once; daemon threads don't keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "network-request");
        t.setDaemon(true);
        return t;
    });

    private String url = "";
    /**
     * Insertion order is kept, so parameters go out in the order addData was called; a repeated
     * key replaces the earlier value in its original position.
     */
    private final Map<String, String> data = new LinkedHashMap<>();
    private State state;

    /** 请求结果回调 */
    public interface State {
        void onSuccess(ArrayList<Bean> list);

        void onAbnormal(String code, String msg);

        void onError();
    }

    /** 新建一个请求 */
    public static NetworkRequestInterface getInterface() {
        return new NetworkRequestInterface();
    }

    /** 服务器地址: 系统属性 go_chess.server, 默认厂商地址 */
    public static String getServer() {
        // Read on every request, so changing the property affects every later request.
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /** 接口路径, 如 "/app/sso/login" */
    public NetworkRequestInterface setUrl(String path) {
        this.url = path;
        return this;
    }

    /** 添加表单参数, null 按空串发送 */
    public NetworkRequestInterface addData(String key, String value) {
        data.put(key, value == null ? "" : value);
        return this;
    }

    /**
     * Stores the callback; without one the request still runs but no result is delivered.
     */
    public NetworkRequestInterface getState(State state) {
        this.state = state;
        return this;
    }

    /** 在后台线程发送请求 */
    public void requestData() {
        EXECUTOR.execute(this::send);
    }

    private void send() {
        ArrayList<Bean> list = new ArrayList<>();
        String code;
        String msg;
        try {
            JSONObject json = new JSONObject(postForm());
            // String.valueOf makes a numeric 200 and a string "200" compare equal below; a missing
            // code throws and ends in onError.
            code = String.valueOf(json.get("code"));
            // A missing or null msg becomes an empty string.
            msg = json.isNull("msg") ? "" : json.optString("msg", "");
            // An object yields one Bean, an array one Bean per element, and anything else,
            // including a missing data key, an empty list; an array element that is not an object
            // throws and ends in onError.
            Object d = json.opt("data");
            if (d instanceof JSONObject) {
                list.add(new Bean((JSONObject) d));
            } else if (d instanceof JSONArray) {
                JSONArray array = (JSONArray) d;
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Bean(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            runOnMain(() -> state.onError());
            return;
        }
        if ("200".equals(code)) {
            runOnMain(() -> state.onSuccess(list));
        } else {
            runOnMain(() -> state.onAbnormal(code, msg));
        }
    }

    /** 发送表单并返回应答正文, HTTP 状态不是 200 时抛出异常 */
    private String postForm() throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : data.entrySet()) {
            // Example: a=1 and b="x y" encode to a=1&b=x+y.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The path is appended directly to the server string, so the slash between them must come
        // from one of the two.
        HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it again.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            // Non-200 statuses throw here and reach onError, so onAbnormal only sees codes from
            // the JSON body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** 切回主线程执行回调 */
    private void runOnMain(Runnable r) {
        // With no callback nothing is posted, so the result is dropped.
        if (state == null) return;
        new Handler(Looper.getMainLooper()).post(r);
    }
}
