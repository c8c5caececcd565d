// Stand-in for the app's server and the ad SDK's server (not served here).
// This is a stand-in: one small HTTP server on 127.0.0.1 that answers every path the app and the
// ad SDK request, starting from a data file and keeping all changes in memory while it runs.
package com.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 替身服务器：应用接口 /app/...、协议页面、文件 /files/... 以及广告接口 /ad/...。
 * Answers {"code":200,"msg":...,"data":...} (ad paths: code 0); wrong input gets another code
 * and a Chinese message, always with HTTP status 200.
 */
public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path filesDir;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    // ---- state, guarded by this ----
    private final JsonArray scenes;
    private final JsonObject version;
    private final JsonObject control;
    private final String wxQr;
    private final JsonObject adConfig;
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // phone -> account
    private final Map<String, String> tokens = new HashMap<>();                       // token -> phone
    private final Map<String, String> codes = new HashMap<>();                        // phone -> code
    private final List<Map<String, String>> openReports = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Map<String, String>> adReports = new ArrayList<>();

    private StandInServer(Path dataFile, int port) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        Path dataDir = dataFile.toAbsolutePath().getParent();
        filesDir = dataDir.resolve(str(data, "filesDir", "files")).normalize();
        scenes = data.has("scenes") ? data.getAsJsonArray("scenes") : new JsonArray();
        version = data.has("version") ? data.getAsJsonObject("version") : new JsonObject();
        control = data.has("control") ? data.getAsJsonObject("control") : new JsonObject();
        wxQr = str(data, "wxQr", "");
        adConfig = data.has("adConfig") ? data.getAsJsonObject("adConfig") : new JsonObject();
        if (data.has("accounts")) {
            for (JsonElement e : data.getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject();
                newAccount(str(a, "phonenumber", ""), str(a, "password", ""));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 with the given data file; port 0 takes any free port. */
    public static StandInServer start(Path dataFile, int port) {
        try {
            return new StandInServer(dataFile, port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;" */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The lines logged so far (one per request, plus e.g. "sms 13800000000 code 123456"). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Args: data file (default stubs/server/data.json), port (default 18080). */
    public static void main(String[] args) {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        StandInServer server = start(dataFile, port);
        System.out.println("stand-in server on " + server.url());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(ex);
            addLog(ex.getRequestMethod() + " " + path);
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
                return;
            }
            if (path.equals("/app/protocol/user")) {
                sendHtml(ex, "用户协议");
                return;
            }
            if (path.equals("/app/protocol/privacy")) {
                sendHtml(ex, "隐私条款");
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(path, form);
            }
            if (answer == null) {
                sendJson(ex, 404, fail(404, "接口不存在"));
            } else {
                sendJson(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, fail(500, "服务器错误"));
        } finally {
            ex.close();
        }
    }

    /** The JSON answer of an API path, or null for an unknown path. */
    private Object answer(String path, Map<String, String> f) {
        switch (path) {
            case "/app/sso/registered": return register(f);
            case "/app/sso/login": return login(f);
            case "/app/sso/logout":
                tokens.remove(f.getOrDefault("app_sso_token", ""));
                return ok(null);
            case "/app/member/getMemberInfo": return memberInfo(f);
            case "/app/member/forgetPassword": return forgetPassword(f);
            case "/app/member/destroy": return destroy(f);
            case "/app/resources/sendAuthCode": return sendAuthCode(f);
            case "/app/resources/getAppMaterialList": return materialList(f);
            case "/app/resources/getAppMaterialInfo": return materialInfo(f);
            case "/app/resources/getAppVersionInfo": {
                JsonObject v = version.deepCopy();
                v.addProperty("appDownloadUrl", abs(str(version, "appDownloadUrl", "")));
                return ok(v);
            }
            case "/app/resources/getAppControlInfo": return ok(control.deepCopy());
            case "/app/resources/appOpenScreenDataReport":
                openReports.add(f);
                addLog("open report " + f.getOrDefault("deviceUniqueCode", ""));
                return ok(null);
            case "/app/resources/getSysCustomerService": {
                JsonObject o = new JsonObject();
                o.addProperty("wxQr", abs(wxQr));
                return ok(o);
            }
            case "/app/feedback/add": return feedback(f);
            case "/ad/config": {
                JsonObject c = adConfig.deepCopy();
                if (c.has("downloadUrl")) c.addProperty("downloadUrl", abs(str(c, "downloadUrl", "")));
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                o.addProperty("msg", "ok");
                o.add("data", c);
                return o;
            }
            case "/ad/report": {
                adReports.add(f);
                addLog("ad report type " + f.getOrDefault("type", "") + " orderId " + f.getOrDefault("orderId", ""));
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                o.addProperty("msg", "ok");
                return o;
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject register(Map<String, String> f) {
        String phone = f.getOrDefault("phonenumber", "");
        String password = f.getOrDefault("password", "");
        if (!phone.matches("\\d{11}")) return fail(500, "手机号格式错误");
        if (accounts.containsKey(phone)) return fail(500, "手机号已注册");
        if (password.isEmpty()) return fail(500, "密码不能为空");
        if (!password.equals(f.getOrDefault("repassword", ""))) return fail(500, "两次密码不一致");
        newAccount(phone, password);
        addLog("registered " + phone);
        return ok(null);
    }

    private JsonObject login(Map<String, String> f) {
        Map<String, String> account = accounts.get(f.getOrDefault("phonenumber", ""));
        if (account == null) return fail(500, "账号不存在");
        if (!account.get("password").equals(f.getOrDefault("password", ""))) return fail(500, "密码错误");
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, account.get("phonenumber"));
        JsonObject o = new JsonObject();
        o.addProperty("app_sso_token", token);
        return ok(o);
    }

    private JsonObject memberInfo(Map<String, String> f) {
        String phone = tokens.get(f.getOrDefault("app_sso_token", ""));
        Map<String, String> account = phone == null ? null : accounts.get(phone);
        if (account == null) return fail(401, "登录已失效");
        JsonObject o = new JsonObject();
        o.addProperty("userName", account.get("userName"));
        o.addProperty("memberFlag", account.get("memberFlag"));
        o.addProperty("vipExpirationTime", account.get("vipExpirationTime"));
        o.addProperty("phonenumber", phone);
        return ok(o);
    }

    private JsonObject sendAuthCode(Map<String, String> f) {
        String phone = f.getOrDefault("phonenumber", "");
        if (!phone.matches("\\d{11}")) return fail(500, "手机号格式错误");
        if (!accounts.containsKey(phone)) return fail(500, "账号不存在");
        // The six-digit code is only written to the request log and to standard output; no text
        // message leaves this process, so a caller can read the code back through log().
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone, code);
        String line = "sms " + phone + " code " + code;
        addLog(line);
        System.out.println(line);
        return ok(null);
    }

    private JsonObject forgetPassword(Map<String, String> f) {
        String phone = f.getOrDefault("phonenumber", "");
        String password = f.getOrDefault("password", "");
        Map<String, String> account = accounts.get(phone);
        if (account == null) return fail(500, "账号不存在");
        String code = codes.get(phone);
        if (code == null || !code.equals(f.getOrDefault("code", ""))) return fail(500, "验证码错误");
        if (password.isEmpty()) return fail(500, "密码不能为空");
        account.put("password", password);
        codes.remove(phone);
        return ok(null);
    }

    private JsonObject destroy(Map<String, String> f) {
        String phone = tokens.get(f.getOrDefault("app_sso_token", ""));
        if (phone == null || !accounts.containsKey(phone)) return fail(401, "登录已失效");
        if (!phone.equals(f.getOrDefault("phonenumber", ""))) return fail(500, "账号与登录信息不符");
        accounts.remove(phone);
        codes.remove(phone);
        tokens.values().removeIf(phone::equals);
        addLog("destroyed " + phone);
        return ok(null);
    }

    private void newAccount(String phone, String password) {
        Map<String, String> a = new HashMap<>();
        a.put("phonenumber", phone);
        a.put("password", password);
        a.put("userName", "棋友" + phone.substring(Math.max(0, phone.length() - 4)));
        a.put("memberFlag", "0");
        a.put("vipExpirationTime", "");
        accounts.put(phone, a);
    }

    // ---------------------------------------------------------------- materials

    private JsonObject materialList(Map<String, String> f) {
        String abbr = f.getOrDefault("scenesAbbreviation", "");
        for (JsonElement s : scenes) {
            JsonObject scene = s.getAsJsonObject();
            if (!abbr.equals(str(scene, "scenesAbbreviation", ""))) continue;
            JsonArray list = new JsonArray();
            for (JsonElement m : scene.getAsJsonArray("materials")) {
                list.add(material(scene, m.getAsJsonObject(), false));
            }
            return ok(list);
        }
        return fail(500, "场景不存在");
    }

    private JsonObject materialInfo(Map<String, String> f) {
        String id = f.getOrDefault("materialId", "");
        for (JsonElement s : scenes) {
            JsonObject scene = s.getAsJsonObject();
            for (JsonElement m : scene.getAsJsonArray("materials")) {
                JsonObject material = m.getAsJsonObject();
                if (!id.equals(str(material, "materialId", ""))) continue;
                // The view count goes up only in memory, on the scene data loaded at start, so a
                // restart brings back the counts from the data file.
                long views = Long.parseLong(str(material, "materialClickVolume", "0")) + 1;
                material.addProperty("materialClickVolume", String.valueOf(views));
                return ok(material(scene, material, true));
            }
        }
        return fail(500, "资源不存在");
    }

    private JsonObject material(JsonObject scene, JsonObject m, boolean withPreview) {
        JsonObject o = new JsonObject();
        o.addProperty("materialId", str(m, "materialId", ""));
        o.addProperty("materialName", str(m, "materialName", ""));
        o.addProperty("materialCover", abs(str(m, "materialCover", "")));
        o.addProperty("materialClickVolume", str(m, "materialClickVolume", "0"));
        o.addProperty("materialFavourite", str(m, "materialFavourite", "0"));
        o.addProperty("scenesAbbreviation", str(scene, "scenesAbbreviation", ""));
        o.addProperty("scenesName", str(scene, "scenesName", ""));
        if (withPreview) o.addProperty("materialPreview", abs(str(m, "materialPreview", "")));
        return o;
    }

    private JsonObject feedback(Map<String, String> f) {
        String text = f.getOrDefault("problemDescription", "").trim();
        String email = f.getOrDefault("contactEmail", "").trim();
        if (text.isEmpty() && email.isEmpty()) return fail(500, "请填写问题描述或联系邮箱");
        feedbacks.add(f);
        addLog("feedback " + email);
        return ok(null);
    }

    // ---------------------------------------------------------------- output

    private void sendFile(HttpExchange ex, String name) throws IOException {
        Path file = filesDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.startsWith(filesDir)
                || !Files.isRegularFile(file)) {
            sendJson(ex, 404, fail(404, "文件不存在"));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Content-MD5", md5(body));
        send(ex, 200, body);
    }

    private void sendHtml(HttpExchange ex, String title) throws IOException {
        // Both protocol paths get the same fixed placeholder page with only the title changed; no
        // agreement text is served.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>本页面由替身服务器提供，内容仅作示意。</p>"
                + "<p>使用本应用即表示您已阅读并同意本" + title + "。</p></body></html>";
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, html.getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msg", "操作成功");
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** A file name made absolute on this server; full URLs and "" stay as they are. */
    private String abs(String name) {
        if (name.isEmpty() || name.startsWith("http://") || name.startsWith("https://")) return name;
        return url() + "/files/" + name;
    }

    private void addLog(String line) {
        log.add(line);
    }

    /** Query string and url-encoded body, UTF-8; later keys win. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), form);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), form);
        }
        return form;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static String md5(byte[] body) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
