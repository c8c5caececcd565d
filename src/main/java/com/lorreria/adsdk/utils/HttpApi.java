/*
 * Talks to the ad server with form-encoded POSTs. form builds the body from the caller's pairs
 * plus the stored uuid and the package name, and post sends it synchronously. getConfig and
 * submitData each start a new thread to run post. getConfig turns the reply into a caller-chosen
 * type by reflection and delivers success or failure on the main thread; submitData only logs the
 * result. The server base is read from a system property on every request.
 */
package com.lorreria.adsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 广告服务端接口：POST 表单，回复 {"code":0,"msg":"ok","data":...}
 */
public final class HttpApi {

    private static final String TAG = "HttpApi";
    /**
     * 网络或 HTTP 状态错误
     */
    private static final int CODE_NETWORK_ERROR = -1;
    /**
     * 回复数据解析错误
     */
    private static final int CODE_PARSE_ERROR = -2;

    private HttpApi() {
    }

    /**
     * 服务地址，系统属性 xzyad.server
     */
    public static String getServer() {
        return System.getProperty("xzyad.server", "http://adapi.lorreria.example");
    }

    /**
     * 拉取广告配置（后台线程），data 对象经 clazz 的 (JSONObject) 构造器生成；回调在主线程
     */
    public static <T> void getConfig(Context context, String channelId, Class<T> clazz, Callback<T> callback) {
        // The form is built on the caller's thread, so the request carries the uuid stored at call
        // time, not the one stored when the thread runs.
        String form = form(context, "channelId", channelId);
        new Thread(() -> {
            String body;
            try {
                body = post("/ad/config", form);
            } catch (IOException e) {
                LogUtils.e(TAG, "getConfig: " + e);
                postFail(callback, CODE_NETWORK_ERROR, String.valueOf(e.getMessage()));
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                // A reply without a code field counts as a parse error (-2), not as success. Any
                // non-zero code goes to onFail with the server's msg.
                int code = json.optInt("code", CODE_PARSE_ERROR);
                if (code != 0) {
                    postFail(callback, code, json.optString("msg", ""));
                    return;
                }
                // clazz needs a public constructor that takes a JSONObject. A missing constructor,
                // a missing or non-object data field, or an exception thrown inside the
                // constructor all reach the catch below as CODE_PARSE_ERROR.
                T data = clazz.getConstructor(JSONObject.class).newInstance(json.getJSONObject("data"));
                main(() -> callback.onSuccess(data));
            } catch (Exception e) {
                LogUtils.e(TAG, "getConfig parse: " + e);
                postFail(callback, CODE_PARSE_ERROR, "数据解析失败: " + e);
            }
        }, "xzy_ad_config").start();
    }

    /**
     * 上报数据（后台线程，不回调，出错只记日志）
     *
     * @param type "0" 初始化完成，"2" 支付
     */
    public static void submitData(Context context, String channelId, String payload, String type, String orderId) {
        // add sends null values as empty fields, so a null orderId still produces orderId=.
        String form = form(context, "channelId", channelId, "payload", payload, "type", type, "orderId", orderId);
        new Thread(() -> {
            try {
                LogUtils.i(TAG, "submitData " + type + ": " + post("/ad/report", form));
            } catch (IOException e) {
                LogUtils.e(TAG, "submitData " + type + ": " + e);
            }
        }, "xzy_ad_report").start();
    }

    /**
     * 表单：给出的键值对，加上 uuid 与 packageName
     */
    private static String form(Context context, String... pairs) {
        StringBuilder sb = new StringBuilder();
        // pairs must alternate key and value. An odd count throws ArrayIndexOutOfBoundsException
        // when reading the value after the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            add(sb, pairs[i], pairs[i + 1]);
        }
        add(sb, "uuid", PreferenceHelper.getUUID());
        add(sb, "packageName", context == null ? "" : context.getPackageName());
        return sb.toString();
    }

    private static void add(StringBuilder sb, String key, String value) {
        // The separator goes only between entries, so ("a","1") then ("b","x y") gives a=1&b=x+y.
        if (sb.length() > 0) sb.append('&');
        try {
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String post(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body must be written before getResponseCode, which sends the request and blocks
            // until the status arrives or a 10-second timeout expires.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException, so
            // callers treat it like a network failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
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

    private static <T> void postFail(Callback<T> callback, int code, String msg) {
        main(() -> callback.onFail(code, msg));
    }

    private static void main(Runnable r) {
        // Each post goes to a Handler on the main looper, so callbacks run on the main thread
        // whichever worker thread produced them.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * 请求回调（主线程）
     */
    public interface Callback<T> {
        void onSuccess(T data);

        void onFail(int code, String msg);
    }
}
