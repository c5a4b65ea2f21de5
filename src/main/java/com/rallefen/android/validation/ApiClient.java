package com.rallefen.android.validation;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP client. Relative paths and the app's placeholder hosts go to one backend,
 * https://portal.example unless the system property aoe.api names another base. The session is a
 * cookie jar shared by every instance and kept in SharedPreferences across starts.
 */
final class ApiClient {
    static final String BASE = "https://portal.example", JSON = "application/json; charset=utf-8";
    static final Set<String> HOSTS = Set.of("portal.example", "app.example", "qv.example", "video.example",
            "studio.example", "service.example", "news.example");
    static final int LIMIT = 32 << 20, VIDEO_LIMIT = 128 << 20;

    /** A non-2xx answer; code is the error body's "error", else its "code", else "". */
    static class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code.isEmpty() ? "HTTP " + status : code);
            this.status = status;
            this.code = code;
        }
    }

    /** Receives the whole streamed text so far, not the latest piece. */
    interface Chunk { void accept(String textSoFar); }

    /** The account the app believes is signed in; "" when signed out or after any 401. */
    volatile String owner = "";
    private final SharedPreferences cookies;
    /** The account center's saved choices; their locale picks the language of a refused sign-in. */
    private static volatile SharedPreferences accountUi;
    private final Set<HttpURLConnection> live = ConcurrentHashMap.newKeySet(), business = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    ApiClient(Context context) {
        cookies = context.getSharedPreferences("api-session", Context.MODE_PRIVATE);
        accountUi = context.getSharedPreferences("account-ui", Context.MODE_PRIVATE);
    }

    /** Reads the whole stream as UTF-8, fails past max bytes, and always closes it. */
    static String read(InputStream in, int max) throws IOException {
        return new String(CanvasMedia.readBytes(in, max), StandardCharsets.UTF_8);
    }

    static String friendly(Exception error) {
        if (error instanceof Failure failure) {
            if (failure.code.equals("invalid_credentials"))
                return "en".equals(accountUi.getString("locale", "")) ? "Wrong username or password." : "用户名或密码错误。";
            if (failure.status == 401 || failure.code.startsWith("account_changed")) return "登录已失效，请重新登录。";
            if (failure.status == 409) return "内容已在其他地方更新，请刷新后重试。";
            if (failure.status == 413) return "内容过大，请缩小后重试。";
            if (failure.status == 429) return "服务繁忙，请稍后重试。";
            if (failure.status >= 500) return "服务暂时不可用，请稍后重试。";
            return "请求未被接受，请检查后重试。";
        }
        if (error instanceof SocketTimeoutException) return "网络超时，请稍后重试。";
        if (error instanceof UnknownHostException || error instanceof ConnectException) return "网络不可用，请检查网络连接。";
        if (error instanceof JSONException) return "数据格式异常，请稍后重试。";
        return "操作未完成，请重试。";
    }

    JSONObject json(String path, String method, JSONObject body) throws IOException, JSONException {
        return request(path, method, body, null);
    }

    JSONObject request(String path, String method, JSONObject body) throws IOException, JSONException {
        return json(path, method, body);
    }

    JSONObject canvasJson(String path, String method, JSONObject body) throws IOException, JSONException {
        return json(path, method, body);
    }

    /** A non-empty key travels as Idempotency-Key, so a resubmission is recognised. */
    JSONObject request(String path, String method, JSONObject body, String key) throws IOException, JSONException {
        return call(path, method, body == null ? null : utf8(body.toString()), JSON, key);
    }

    /** json, refused without a request when a non-empty expected account is not owner. */
    JSONObject accountRequest(String path, String method, JSONObject body, String expected) throws IOException, JSONException {
        check(expected);
        return json(path, method, body);
    }

    JSONObject presentationJson(String path, String method, JSONObject body, String expected) throws IOException, JSONException {
        return accountRequest(path, method, body, expected);
    }

    JSONObject adcraftJson(String path, String method, JSONObject body, String expected) throws IOException, JSONException {
        return accountRequest(path, method, body, expected);
    }

    JSONObject growthSession() throws IOException, JSONException { return json("/api/aoe/auth/session", "GET", null); }

    String text(String path) throws IOException { return new String(get(path, 8 << 20), StandardCharsets.UTF_8); }

    /** Raw call for the script fetch bridges: {status, body}, never thrown on an HTTP status. */
    JSONObject request(String url, String method, String body, JSONObject headers, String expected) throws IOException, JSONException {
        return raw(url, method, body, headers, expected, false);
    }

    JSONObject businessModelRequest(String endpoint, String method, String body, String expected) throws IOException, JSONException {
        return raw(endpoint, method, body, null, expected, true);
    }

    void cancelBusinessModelRequests() { for (HttpURLConnection connection : business) connection.disconnect(); }

    /** Streams the chat reply (server-sent events), handing onText the text so far. */
    String generate(JSONArray messages, Chunk onText) throws IOException, JSONException {
        HttpURLConnection connection = open("/api/apps/content-studio/ai/chat", "POST");
        try {
            connection.setRequestProperty("Accept", "text/event-stream");
            int status = send(connection, utf8(new JSONObject().put("messages", messages).put("stream", true).toString()), JSON);
            if (status / 100 != 2) throw failure(status, body(connection, status));
            StringBuilder text = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                if (data.equals("[DONE]")) return text.toString();
                JSONObject choice = new JSONObject(data).getJSONArray("choices").optJSONObject(0);
                JSONObject delta = choice == null ? null : choice.optJSONObject("delta");
                String piece = delta == null ? "" : delta.optString("content");
                if (!piece.isEmpty()) onText.accept(text.append(piece).toString());
            }
            throw new IOException("reply ended early");
        } finally {
            done(connection);
        }
    }

    /** POST /api/aoe/image: JSON without references, else multipart with one file part each. */
    JSONObject submitImage(JSONObject payload, List<ImageAssets.Reference> refs) throws IOException, JSONException {
        return refs.isEmpty() ? json("/api/aoe/image", "POST", payload) : multipart("/api/aoe/image", payload, refs);
    }

    JSONObject submitImageFile(String path, JSONObject fields, ImageAssets.Reference ref) throws IOException, JSONException {
        return multipart(path, fields, List.of(ref));
    }

    byte[] imageBytes(String src) throws IOException { return canvasBytes(src, LIMIT); }

    byte[] readPrivateImage(String src) throws IOException { return imageBytes(src); }

    /** A data: URI is decoded; anything else is fetched, with the session on the app's hosts. */
    byte[] canvasBytes(String path, int max) throws IOException {
        return path.startsWith("data:") ? WebsiteTemplate.bytes(path, max) : get(path, max);
    }

    /** Streams a GET to out, stopping with an IOException once cancelled or past 128 MiB. */
    void accountVideo(String url, File out, BooleanSupplier cancelled) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        try {
            int status = send(connection, null, null);
            if (status / 100 != 2) throw failure(status, body(connection, status));
            try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(out)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.getAsBoolean()) throw new IOException("canceled");
                    if ((total += count) > VIDEO_LIMIT) throw new IOException("video too large");
                    file.write(buffer, 0, count);
                }
            }
        } finally {
            done(connection);
        }
    }

    void readPrivateVideo(String url, File out, BooleanSupplier cancelled) throws IOException { accountVideo(url, out, cancelled); }

    /** An unconnected GET of a website template asset, with the session; the caller connects it. */
    HttpURLConnection websiteAsset(String source) throws IOException {
        return connect(WebsiteTemplate.publicUrl(source).toString(), "GET");
    }

    void clearSession() {
        cookies.edit().clear().apply();
        owner = "";
    }

    /** Aborts this instance's calls in flight and refuses new ones; the shared session stays. */
    void close() {
        closed = true;
        for (HttpURLConnection connection : live) connection.disconnect();
    }

    private void check(String expected) throws Failure {
        if (expected != null && !expected.isEmpty() && !expected.equals(owner)) throw new Failure(401, "account_changed");
    }

    private JSONObject call(String path, String method, byte[] body, String type, String key) throws IOException, JSONException {
        HttpURLConnection connection = open(path, method);
        try {
            if (key != null && !key.isEmpty()) connection.setRequestProperty("Idempotency-Key", key);
            int status = send(connection, body, type);
            String text = body(connection, status);
            if (status / 100 != 2) throw failure(status, text);
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } finally {
            done(connection);
        }
    }

    private JSONObject raw(String url, String method, String body, JSONObject headers, String expected, boolean tracked) throws IOException, JSONException {
        check(expected);
        HttpURLConnection connection = open(url, method);
        if (tracked) business.add(connection);
        try {
            String type = JSON;
            if (headers != null) for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase("Content-Type")) type = headers.getString(key);
                else connection.setRequestProperty(key, headers.getString(key));
            }
            int status = send(connection, body == null ? null : utf8(body), type);
            return new JSONObject().put("status", status).put("body", body(connection, status));
        } finally {
            done(connection);
        }
    }

    private JSONObject multipart(String path, JSONObject fields, List<ImageAssets.Reference> refs) throws IOException, JSONException {
        String boundary = "aoe-" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + fields.get(key) + "\r\n"));
        }
        for (ImageAssets.Reference ref : refs) {
            out.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + ref.name
                    + "\"\r\nContent-Type: " + ref.mime + "\r\n\r\n"));
            out.write(Files.readAllBytes(ref.file.toPath()));
            out.write(utf8("\r\n"));
        }
        out.write(utf8("--" + boundary + "--\r\n"));
        return call(path, "POST", out.toByteArray(), "multipart/form-data; boundary=" + boundary, null);
    }

    private byte[] get(String path, int max) throws IOException {
        HttpURLConnection connection = open(path, "GET");
        try {
            int status = send(connection, null, null);
            if (status / 100 != 2) throw failure(status, body(connection, status));
            return CanvasMedia.readBytes(connection.getInputStream(), max);
        } finally {
            done(connection);
        }
    }

    /** Maps the app's hosts onto aoe.api when it is set, and carries the cookie jar to them. */
    private HttpURLConnection connect(String path, String method) throws IOException {
        if (closed) throw new IOException("closed");
        URL url = new URL(path.startsWith("/") ? BASE + path : path);
        String base = System.getProperty("aoe.api");
        if (base != null && HOSTS.contains(url.getHost())) url = new URL(base + url.getFile());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // HttpURLConnection refuses PATCH; the server reads the override header.
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        if (own(url)) {
            StringBuilder jar = new StringBuilder();
            for (Map.Entry<String, ?> cookie : cookies.getAll().entrySet())
                jar.append(jar.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
            if (jar.length() > 0) connection.setRequestProperty("Cookie", jar.toString());
        }
        return connection;
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection connection = connect(path, method);
        live.add(connection);
        if (closed) {
            done(connection);
            throw new IOException("closed");
        }
        return connection;
    }

    private void done(HttpURLConnection connection) {
        live.remove(connection);
        business.remove(connection);
        connection.disconnect();
    }

    /** Sends the body, keeps the session cookies, and drops owner on a 401. */
    private int send(HttpURLConnection connection, byte[] body, String type) throws IOException {
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        int status = connection.getResponseCode();
        if (own(connection.getURL())) for (int i = 1; connection.getHeaderField(i) != null; i++) {
            if (!"Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) continue;
            String header = connection.getHeaderField(i), pair = header.split(";", 2)[0];
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = pair.substring(0, equals).trim(), value = pair.substring(equals + 1).trim();
            if (value.isEmpty() || header.toLowerCase(Locale.ROOT).matches(".*;\\s*max-age=0\\b.*")) cookies.edit().remove(name).apply();
            else cookies.edit().putString(name, value).apply();
        }
        if (status == 401) owner = "";
        if (closed) throw new IOException("closed");
        return status;
    }

    private String body(HttpURLConnection connection, int status) throws IOException {
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? "" : read(in, LIMIT);
    }

    private static Failure failure(int status, String text) {
        JSONObject error;
        try { error = new JSONObject(text); } catch (JSONException notJson) { error = new JSONObject(); }
        return new Failure(status, error.optString("error", error.optString("code", "")));
    }

    private static boolean own(URL url) {
        String base = System.getProperty("aoe.api");
        return HOSTS.contains(url.getHost()) || base != null && base.endsWith("//" + url.getAuthority());
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
