package com.rallefen.android.validation.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The backend stand-in: the app's server, played on 127.0.0.1 with in-memory state for the start and the tests. Each
 * area's endpoints live in a class of their own, registered in the constructor. Handlers run one at a time.
 */
public final class Backend {
    interface Handler { void handle(Call call) throws Exception; }

    final HttpServer server;
    final ExecutorService threads = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "backend"); thread.setDaemon(true); return thread; });
    final Accounts accounts;
    final Projects projects = new Projects();
    final CanvasStudio canvas;
    final ImageStudio images;
    final QuickVideo videos;

    Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        route("/", call -> { throw call.notFound(); });
        accounts = new Accounts(this);
        new Favorites(this);
        new Chat(this);
        new MapSite(this);
        new PresentationStudio(this);
        new AccountCenter(this);
        new ContentStudio(this);
        new AdCraft(this);
        new WebsiteBuilder(this);
        images = new ImageStudio(this);
        canvas = new CanvasStudio(this);
        videos = new QuickVideo(this);
        new Ucard(this);
        new BusinessModel(this);
        server.start();
    }

    public static Backend start() { return start(0); }

    public static Backend start(int port) {
        try { return new Backend(port); } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); threads.shutdownNow(); }

    public static void main(String[] args) {
        System.out.println("Backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).base());
    }

    /** Serves every path under prefix; a Failure becomes its error answer, anything else a 500. */
    void route(String prefix, Handler handler) {
        server.createContext(prefix, exchange -> {
            Call call = new Call(this, exchange);
            try {
                synchronized (this) { handler.handle(call); }
            } catch (Failure failure) {
                call.error(failure.status, failure.code, failure.getMessage(), failure.extra);
            } catch (Exception error) {
                call.error(500, "server_error", String.valueOf(error), null);
            } finally {
                exchange.close();
            }
        });
    }

    /** An error answer: status, the code ApiClient reads, a message and any fields the caller adds. */
    static final class Failure extends Exception {
        final int status; final String code; final JSONObject extra;
        Failure(int status, String code, String message) { this(status, code, message, null); }
        Failure(int status, String code, String message, JSONObject extra) { super(message); this.status = status; this.code = code; this.extra = extra; }
    }

    /** One request: its method (PATCH arrives as POST with X-HTTP-Method-Override), path, body and session. */
    static final class Call {
        final Backend backend; final HttpExchange exchange; final String method, path;
        String body;

        Call(Backend backend, HttpExchange exchange) {
            this.backend = backend; this.exchange = exchange; path = exchange.getRequestURI().getPath();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = exchange.getRequestMethod().equals("POST") && override != null ? override.toUpperCase() : exchange.getRequestMethod();
        }

        String text() throws IOException {
            if (body == null) body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return body;
        }

        JSONObject json() throws Exception {
            String text = text().trim();
            try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (Exception error) { throw new Failure(400, "invalid_json", "The body is not a JSON object."); }
        }

        String cookie(String name) {
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
                for (String part : header.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) return pair[1];
                }
            return "";
        }

        /** The signed-in user, or a 401 session_missing. */
        JSONObject user() throws Failure { return backend.accounts.user(this); }

        Failure notFound() { return new Failure(404, "not_found", "No such endpoint: " + method + " " + path); }

        void send(int status, String type, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        }

        void send(String type, String text) throws IOException { send(200, type, text.getBytes(StandardCharsets.UTF_8)); }

        void json(int status, JSONObject value) throws IOException { send(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8)); }

        void json(JSONObject value) throws IOException { json(200, value); }

        void error(int status, String code, String message, JSONObject extra) throws IOException {
            try {
                JSONObject value = extra == null ? new JSONObject() : new JSONObject(extra.toString());
                json(status, value.put("error", code).put("message", message));
            } catch (org.json.JSONException impossible) { throw new IOException(impossible); }
        }
    }
}
