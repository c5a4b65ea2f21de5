/*
 * Runs ApiClient against a loopback HTTP server that records each request as one line and answers
 * by path with fixed statuses and bodies. start binds the server to a free port and points the
 * aoe.api property at it before the client is built; stop undoes both. Tests read the seen list to
 * tell which calls reached the network and with which headers, and the client's returns or thrown
 * Failures to see how each status was handled.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules ApiClient rests on, each against a local server that aoe.api points at. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;
    private ApiClient api;
    /** One line per request: method, path and query, override, key, cookie, body. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the property below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single handler takes every path, and answer chooses the reply.
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("aoe.api", "http://127.0.0.1:" + server.getAddress().getPort());
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("aoe.api");
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The full URI keeps the query, which the placeholder-host test expects in the recorded
        // line; the switch below matches on the path alone.
        String path = exchange.getRequestURI().toString(), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var in = exchange.getRequestHeaders();
        // Absent headers are concatenated as null, and an empty body leaves a trailing space after
        // the cookie field.
        seen.add(exchange.getRequestMethod() + " " + path + " " + in.getFirst("X-HTTP-Method-Override") + " "
                + in.getFirst("Idempotency-Key") + " " + in.getFirst("Cookie") + " " + body);
        String text = "{}";
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            // The login reply sets a session cookie, which the placeholder-host test then expects
            // on later requests.
            case "/login" -> exchange.getResponseHeaders().add("Set-Cookie", "aoe_session=t1; Path=/; HttpOnly");
            case "/conflict" -> { status = 409; text = "{\"error\":\"workspace_revision_conflict\",\"message\":\"stale\"}"; }
            case "/full" -> { status = 422; text = "{\"code\":\"favorite_limit\"}"; }
            // An HTML body on a 502 checks that a failure without JSON still ends up with an empty
            // code.
            case "/broken" -> { status = 502; text = "<html>bad gateway</html>"; }
            case "/expired" -> { status = 401; text = "{\"error\":\"session_missing\"}"; }
            default -> { }
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Test
    public void errorBodiesBecomeFailuresWhileRawCallsReturnTheStatus() throws Exception {
        // json throws on a 409 and takes the code from the body's error field; on /full the code
        // comes from a code field instead.
        ApiClient.Failure conflict = assertThrows(ApiClient.Failure.class, () -> api.json("/conflict", "PUT", new JSONObject()));
        assertEquals(409, conflict.status);
        assertEquals("workspace_revision_conflict", conflict.code);
        ApiClient.Failure full = assertThrows(ApiClient.Failure.class, () -> api.json("/full", "PUT", null));
        assertEquals("favorite_limit", full.code);
        ApiClient.Failure broken = assertThrows(ApiClient.Failure.class, () -> api.text("/broken"));
        assertEquals(502, broken.status);
        assertEquals("", broken.code);
        // request does not throw on an error status; it returns the status and the raw body text
        // for the caller to inspect.
        JSONObject raw = api.request("/conflict", "POST", "{}", null, "");
        assertEquals(409, raw.getInt("status"));
        assertEquals("stale", new JSONObject(raw.getString("body")).getString("message"));
    }

    @Test
    public void accountCheckRefusesWithoutRequestAndA401ClearsOwner() throws Exception {
        // With owner u1, a call made for u2 is refused as 401 account_changed by both
        // accountRequest and request, before anything reaches the server.
        api.owner = "u1";
        for (ApiClient.Failure refused : List.of(
                assertThrows(ApiClient.Failure.class, () -> api.accountRequest("/echo", "GET", null, "u2")),
                assertThrows(ApiClient.Failure.class, () -> api.request("/echo", "GET", null, null, "u2")))) {
            assertEquals(401, refused.status);
            assertEquals("account_changed", refused.code);
        }
        assertTrue(seen.isEmpty());
        api.accountRequest("/echo", "GET", null, "u1");
        // The owner's own id and an empty id both pass, which adds two lines to seen.
        api.accountRequest("/echo", "GET", null, "");
        assertEquals(2, seen.size());

        // A 401 from the server clears the owner to empty, after which accountRequest for u1 is
        // refused locally, so seen grows only by the expired call, to 3.
        assertEquals(401, assertThrows(ApiClient.Failure.class, () -> api.json("/expired", "GET", null)).status);
        assertEquals("", api.owner);
        assertThrows(ApiClient.Failure.class, () -> api.accountRequest("/echo", "GET", null, "u1"));
        assertEquals(3, seen.size());
    }

    @Test
    public void placeholderHostsMapOntoTheBaseWithTheSharedSession() throws Exception {
        // The cookie from the login reply is kept where a second client also finds it.
        api.json("/login", "POST", new JSONObject());
        ApiClient other = new ApiClient(RuntimeEnvironment.getApplication());
        // Absolute URLs on the placeholder hosts are sent to the local base with their path and
        // query kept, and they carry the shared cookie.
        other.text("https://app.example/map/?v=2");
        other.request("https://portal.example/api/aoe/auth/profile", "PATCH", new JSONObject().put("displayName", "A"), "k-1");
        assertEquals("GET /map/?v=2 null null aoe_session=t1 ", seen.get(1));
        // PATCH goes out as POST with an X-HTTP-Method-Override header, and the fourth argument
        // becomes the Idempotency-Key.
        assertEquals("POST /api/aoe/auth/profile PATCH k-1 aoe_session=t1 {\"displayName\":\"A\"}", seen.get(2));
        // Clearing the session on one client removes it for the other as well, so the next request
        // sends no cookie.
        other.clearSession();
        api.text("/map/");
        assertTrue(seen.get(3).endsWith(" null "));
    }
}
