/*
 * Runs a bundled QuickJS script on its own handler thread and answers the script's host calls from
 * Android UI, preferences, a network pool and delayed timers. start resets status, then on the
 * logic thread frees any old engine, builds a limited runtime, exposes NativeHost.call and
 * evaluates the script with its pending jobs. page, event and evaluate queue further source onto
 * the same thread. call answers each host request with JSON text, posting UI work to the main
 * thread and sending later results back as script calls. An epoch counter captured by posted
 * tasks, hooks and timers lets start, reset and close turn older work into no-ops.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShortVideoRuntime {
    final ShortVideo owner;
    /**
     * Main-thread handler for view updates, dialogs, toasts and failure reporting.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final HandlerThread thread = new HandlerThread("Demo-ShortVideo");
    /**
     * Engine creation, evaluation, the host calls made during it, timer callbacks and disposal all
     * run as tasks on this looper.
     */
    final Handler logic;
    /**
     * Runs fetch requests off the logic thread; close stops it with shutdownNow.
     */
    final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Pending timer callbacks keyed by the script's timer id, so rescheduling or cancelling an id
     * can remove the queued callback.
     */
    final java.util.Map<Integer, Runnable> timers = new java.util.HashMap<>();
    JSRuntime engine;
    JSContext js;
    /**
     * Last render tree accepted on the main thread for the current epoch; cleared by start and
     * reset.
     */
    volatile JSONObject tree;
    volatile boolean ready;
    volatile boolean starting;
    volatile boolean closed;
    volatile String error = "";
    /**
     * Startup metrics: render count, ms from start to the first render message, ms until the
     * script finished loading, and duration of the latest successful eval.
     */
    volatile int renderMessages;
    volatile long startedAt;
    volatile long firstTreeMs;
    volatile long startupMs;
    volatile long lastEvalMs;
    Transport transport;
    ValueScope values;
    /**
     * Incremented by start, reset and close; work that captured an older value does nothing once
     * it differs.
     */
    volatile int epoch;
    /**
     * Uptime in ms after which the interrupt hook stops the running script; set 30 s ahead at
     * startup, at each eval and after a confirm dialog.
     */
    long deadline;

    public ShortVideoRuntime(ShortVideo owner) {
        this.owner = owner;
        transport = owner.flow.api::request;
        // The thread is started first because HandlerThread.getLooper returns null for a thread
        // that is not alive.
        thread.start();
        logic = new Handler(thread.getLooper());
    }

    public final void start(String path) {
        // Status fields are reset on the caller's thread so readers see a fresh startup at once,
        // before the queued engine work runs.
        starting = true;
        startedAt = SystemClock.uptimeMillis();
        firstTreeMs = 0L;
        startupMs = 0L;
        renderMessages = 0;
        ready = false;
        error = "";
        tree = null;
        // If a later start, reset or close bumps epoch, the task still disposes the previous
        // engine but returns before building a new one.
        int current = ++epoch;
        logic.post(() -> {
            try {
                dispose();
                if (closed || current != epoch)
                    return;
                engine = new QuickJS.Builder().build().createJSRuntime();
                // Caps engine allocations at 384 MiB and the native stack at 4 MiB.
                engine.setMallocLimit(384 * 1024 * 1024);
                engine.setMaxStackSize(4096 * 1024);
                // Set before the interrupt handler is installed so its first checks measure from
                // now rather than from an older deadline.
                deadline = SystemClock.uptimeMillis() + 30000L;
                engine.setInterruptHandler(new QuickJsHooks(this, current));
                js = engine.createJSContext();
                values = new ValueScope(js);
                var host = js.createJSObject();
                host.setProperty("call", js.createJSFunction(new QuickJsHooks(this, current)));
                // Scripts reach every service in call through NativeHost.call(serviceName,
                // jsonText).
                js.getGlobalObject().setProperty("NativeHost", host);
                // Runs the asset script together with all jobs it queues; ready is set only if
                // that succeeds, otherwise fail reports the exception for this epoch.
                eval(ApiClient.read(owner.flow.activity.getAssets().open("short-video/short-video.js"), 5 * 1024 * 1024));
                ready = true;
                starting = false;
                startupMs = SystemClock.uptimeMillis() - startedAt;
            } catch (Exception exception) {
                fail(exception, current);
            }
        });
    }

    public final void page(String value) {
        // JSONObject.quote turns the value into a JS string literal, so quotes in it cannot break
        // the source: a"b becomes __page("a\"b").
        evaluate("__page(" + org.json.JSONObject.quote(value) + ")");
    }

    public final void event(int id, String handler, JSONObject data) {
        // data is inserted as a JSON object literal and null becomes {}; id 3, handler tap and
        // null data give __event(3,"tap",{}).
        evaluate("__event(" + id + "," + org.json.JSONObject.quote(handler) + ","
                + (data == null ? "{}" : data.toString()) + ")");
    }

    public final void evaluate(String source) {
        // Epoch is captured when the call is made, not when the task runs, so source queued before
        // a reset or restart is dropped.
        int current = epoch;
        logic.post(() -> evalIfCurrent(current, source));
    }

    public final void reset() {
        // Incrementing first makes a running script's interrupt check return true and turns queued
        // tasks into no-ops; dispose is posted so it runs on the logic thread after them.
        epoch++;
        ready = false;
        starting = false;
        tree = null;
        logic.post(this::dispose);
    }

    public final void close() {
        // closed is never cleared, so every later check, including a posted start task, returns
        // early.
        closed = true;
        epoch++;
        network.shutdownNow();
        // quitSafely follows dispose in the same task, so the engine is closed before the looper
        // stops.
        logic.post(() -> { dispose(); thread.quitSafely(); });
    }

    private void evalIfCurrent(int current, String source) {
        // js is null between dispose and the next engine build, so queued source never reaches a
        // closed context.
        if (closed || current != epoch || js == null)
            return;
        try {
            eval(source);
        } catch (Exception exception) {
            fail(exception, current);
        }
    }

    public final void eval(String source) {
        // The 30 s deadline restarts for each evaluation and also covers its job drain.
        long started = SystemClock.uptimeMillis();
        deadline = SystemClock.uptimeMillis() + 30000L;
        try {
            js.evaluate(source, "native-short-video");
        } finally {
            values.release();
        }
        var steps = 0;
        boolean pending;
        // executePendingJob returns true while it ran a job; the 30001st job in one eval throws
        // after running, so a script that keeps queueing jobs cannot hold the thread forever.
        do {
            try {
                pending = js.executePendingJob();
            } finally {
                values.release();
            }
            if (pending && ++steps > 30000)
                throw new IllegalStateException("Task queue exceeded");
        } while (pending);
        // Only set when evaluation and draining finished without an exception.
        lastEvalMs = SystemClock.uptimeMillis() - started;
    }

    public final void dispose() {
        // Queued timer callbacks are removed so none fires against a closed context.
        for (var timer : timers.values())
            logic.removeCallbacks(timer);
        timers.clear();
        // The context is closed before the runtime that created it, and values goes with it
        // because its cleaner belongs to that context; the null checks make repeated calls do
        // nothing.
        if (js != null) { js.close(); js = null; values = null; }
        if (engine != null) { engine.close(); engine = null; }
    }

    // Stops the script when the runtime is closed, outdated or past its deadline.
    boolean isInterrupted(int current) {
        // Checked by QuickJS while script runs on the logic thread; epoch and closed are volatile
        // so a reset or close from another thread is seen here.
        return closed || current != epoch || SystemClock.uptimeMillis() > deadline;
    }

    JSValue hostCall(int current, JSContext context, JSValue[] arguments) {
        // The script passes a service name and JSON text; the reply is always a JS string the
        // script must parse.
        return context.createJSString(call(arguments[0].cast(com.shiqi.quickjs.JSString.class).getString(), arguments[1].cast(com.shiqi.quickjs.JSString.class).getString(), current));
    }

    /**
     * Runs inside script execution on the logic thread, so services that touch the UI post their
     * work and return null at once.
     */
    public final String call(String service, String raw, int current) {
        try {
            var data = new JSONObject(raw);
            Object result = null;
            switch (service) {
                // Width and height are in density-independent units: 1080 px at density 2.625
                // gives about 411.43.
                case "config" -> result = new JSONObject().put("path", owner.path).put("width", owner.flow.activity.getResources().getDisplayMetrics().widthPixels / owner.flow.activity.getResources().getDisplayMetrics().density).put("height", owner.flow.activity.getResources().getDisplayMetrics().heightPixels / owner.flow.activity.getResources().getDisplayMetrics().density);
                // Each UI post rechecks the epoch on the main thread, since a reset can happen
                // between posting and running.
                case "route" -> ui.post(() -> { if (current == epoch) owner.route(data.optString("path")); });
                case "storageGet" -> result = owner.preferences().getString(data.getString("key"), null);
                case "storageSet" -> owner.preferences().edit().putString(data.getString("key"), data.getString("value")).apply();
                case "storageRemove" -> owner.preferences().edit().remove(data.getString("key")).apply();
                case "readMedia" -> result = owner.readMedia(data.getString("source"));
                case "pick" -> ui.post(() -> { if (current == epoch) owner.pick(data); });
                case "downloadMedia" -> ui.post(() -> { if (current == epoch) owner.download(data); });
                // Count and first-render time are recorded at once; the tree is stored on the main
                // thread only for the current, open runtime and drawn only if the view exists and
                // is visible.
                case "render" -> { renderMessages++; if (firstTreeMs == 0L) firstTreeMs = SystemClock.uptimeMillis() - startedAt; ui.post(() -> { if (!closed && current == epoch) { tree = data; if (owner.view != null && owner.visible()) owner.view.render(data); } }); }
                case "error" -> fail(new IllegalStateException(data.optString("message")), current);
                // Matching video output URLs are rewritten to another API prefix and returned as
                // media without a request; asset or picked paths come back as media, image/png by
                // extension, else video/mp4; relative or app-origin API URLs go through transport
                // with the flow API's owner as reason; other URLs come back as video media. The
                // reply, or {"error": ...}, reaches the script later as __response(id, json) if
                // still current.
                case "fetch" -> { var owner = this.owner.flow.api.owner; network.execute(() -> { JSONObject response; try { var url = data.getString("url"); response = url.matches("/api/apps/quick-video/video/[A-Za-z0-9_-]+/output/[0-9]+") ? new JSONObject().put("status", 200).put("media", url.replace("/api/apps/quick-video/", "/api/aoe/")).put("mime", "video/mp4") : ShortVideo.assetPath(url) != null || this.owner.picked.contains(url) ? new JSONObject().put("status", 200).put("media", url).put("mime", url.endsWith(".png") ? "image/png" : "video/mp4") : url.startsWith("/api/") || url.startsWith("https://app.example/api/") ? transport.request(url, data.getString("method"), data.isNull("body") ? null : data.getString("body"), data.optJSONObject("headers"), owner) : new JSONObject().put("status", 200).put("media", url).put("mime", "video/mp4"); } catch (Exception exception) { response = new JSONObject(); try { response.put("error", ApiClient.friendly(exception)); } catch (Exception ignored) { } } var reply = response; logic.post(() -> evalIfCurrent(current, "__response(" + data.optInt("id") + "," + reply + ")")); }); }
                // Reusing an id replaces its pending callback. Delay is clamped to 1..120000 ms,
                // so 0 waits 1 ms and 500000 waits 120000. The callback drops its own entry and
                // runs __timer(id) only while the epoch is current and a context exists.
                case "timer" -> { int id = data.getInt("id"); var old = timers.remove(id); if (old != null) logic.removeCallbacks(old); var timer = (Runnable) () -> { timers.remove(id); if (current == epoch && !closed && js != null) try { eval("__timer(" + id + ")"); } catch (Exception exception) { fail(exception, current); } }; timers.put(id, timer); logic.postDelayed(timer, Math.min(120_000L, Math.max(1L, data.optLong("delay")))); }
                case "cancelTimer" -> { var timer = timers.remove(data.getInt("id")); if (timer != null) logic.removeCallbacks(timer); }
                case "uuid" -> result = java.util.UUID.randomUUID().toString();
                // Resolves value against base and returns its parts: value b?q=1#top on a base
                // with path /a/ gives pathname /a/b, search ?q=1, hash #top; port is empty when
                // none is given because getPort returns -1.
                case "url" -> { var url = new java.net.URL(new java.net.URL(data.optString("base", "https://app.example")), data.getString("value")); result = new JSONObject().put("href", url.toString()).put("origin", url.getProtocol() + "://" + url.getAuthority()).put("hostname", url.getHost()).put("host", url.getAuthority()).put("pathname", url.getPath()).put("search", url.getQuery() == null ? "" : "?" + url.getQuery()).put("hash", url.getRef() == null ? "" : "#" + url.getRef()).put("protocol", url.getProtocol() + ":").put("port", url.getPort() >= 0 ? String.valueOf(url.getPort()) : ""); }
                // Always US locale; style picks currency, percent or plain number. When options
                // exist, fraction digits default to 0..3, so 1234.5678 with empty options prints
                // 1,234.568; a missing value is read as NaN.
                case "formatNumber" -> { var options = data.optJSONObject("options"); var format = options != null && options.optString("style").equals("currency") ? java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US) : options != null && options.optString("style").equals("percent") ? java.text.NumberFormat.getPercentInstance(java.util.Locale.US) : java.text.NumberFormat.getNumberInstance(java.util.Locale.US); if (options != null) { if (options.has("currency")) format.setCurrency(java.util.Currency.getInstance(options.getString("currency"))); if (options.has("useGrouping")) format.setGroupingUsed(options.optBoolean("useGrouping")); format.setMinimumFractionDigits(options.optInt("minimumFractionDigits", 0)); format.setMaximumFractionDigits(options.optInt("maximumFractionDigits", 3)); } result = format.format(data.optDouble("value")); }
                case "formatDate", "dateParts" -> result = date(data, service.equals("dateParts"));
                case "navigate" -> ui.post(() -> { if (current == epoch) owner.navigate(data.optString("url")); });
                case "reload" -> ui.post(() -> { if (current == epoch) owner.reload(); });
                // Blocks the script's thread until the dialog is answered or 120 s pass, giving
                // false on timeout or when no dialog is shown; the deadline is renewed so the wait
                // does not trip the interrupt hook. The latch also makes the main thread's write
                // to confirmed visible here.
                case "confirm" -> { var finished = new CountDownLatch(1); var confirmed = new boolean[]{false}; ui.post(() -> showConfirm(current, finished, data, confirmed)); finished.await(120, TimeUnit.SECONDS); deadline = SystemClock.uptimeMillis() + 30000L; result = confirmed[0]; }
                case "notice" -> ui.post(() -> Toast.makeText(owner.flow.activity, data.optString("text"), Toast.LENGTH_SHORT).show());
                case "clipboard" -> ui.post(() -> ((android.content.ClipboardManager) owner.flow.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("Demo Quick Video", data.optString("text"))));
                case "focus", "scroll" -> ui.post(() -> { if (current == epoch && owner.view != null) owner.view.command(service, data); });
                // Unknown services fall into the catch below and reach the script as an __error
                // reply.
                default -> throw new IllegalArgumentException("Unsupported Quick Video service " + service);
            }
            // null becomes the text null, strings are JSON-quoted, and objects, arrays, booleans
            // and numbers use their own text, so config yields an object literal and confirm true
            // or false.
            return result == null ? "null" : result instanceof String text ? org.json.JSONObject.quote(text) : String.valueOf(result);
        } catch (Exception exception) {
            try {
                // Any exception becomes {"__error": message}, where a null message turns into the
                // text null.
                return new JSONObject().put("__error", String.valueOf(exception.getMessage())).toString();
            } catch (Exception ignored) {
                return "null";
            }
        }
    }

    public final Object date(JSONObject request, boolean parts) throws org.json.JSONException {
        // Without options an empty object is used, so the zone falls back to the fixed default and
        // plain formatting to yyyy/MM/dd; an unknown zone id yields GMT and a missing time means 0
        // ms.
        var options = request.optJSONObject("options") == null ? new JSONObject() : request.optJSONObject("options");
        var zone = java.util.TimeZone.getTimeZone(options.optString("timeZone", "Asia/Shanghai"));
        var calendar = java.util.Calendar.getInstance(zone, java.util.Locale.US);
        calendar.setTimeInMillis(request.optLong("time"));
        if (parts) {
            var output = new JSONArray();
            var names = new String[]{"year", "month", "day", "hour", "minute", "second", "weekday"};
            // Only the presence of each key matters, and parts come out in this fixed order
            // whatever the option order.
            for (var name : names) {
                if (!options.has(name))
                    continue;
                // Calendar.MONTH is zero-based, so a raw 2 prints as 03; year pads to 4 digits and
                // the rest to 2.
                var value = name.equals("year") ? calendar.get(java.util.Calendar.YEAR) : name.equals("month") ? calendar.get(java.util.Calendar.MONTH) + 1 : calendar.get(name.equals("day") ? java.util.Calendar.DATE : name.equals("hour") ? java.util.Calendar.HOUR_OF_DAY : name.equals("minute") ? java.util.Calendar.MINUTE : java.util.Calendar.SECOND);
                // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the name
                // table.
                var printed = name.equals("weekday") ? new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1] : String.format(java.util.Locale.US, name.equals("year") ? "%04d" : "%02d", value);
                output.put(new JSONObject().put("type", name).put("value", printed));
            }
            return output;
        }
        // Pieces follow option presence: hour and minute alone give " HH:mm", whose leading space
        // trim removes from the output; a blank pattern falls back to yyyy/MM/dd.
        var pattern = (options.has("year") ? "yyyy/" : "") + (options.has("month") ? "MM/" : "") + (options.has("day") ? "dd" : "") + (options.has("hour") ? " HH" : "") + (options.has("minute") ? ":mm" : "") + (options.has("second") ? ":ss" : "");
        var formatter = new java.text.SimpleDateFormat(pattern.trim().isEmpty() ? "yyyy/MM/dd" : pattern, java.util.Locale.SIMPLIFIED_CHINESE);
        formatter.setTimeZone(zone);
        return formatter.format(calendar.getTime()).trim();
    }

    public final void fail(Exception exception, int current) {
        // Status fields and the view change on the main thread; reports from an older epoch or
        // after close are dropped.
        ui.post(() -> {
            if (current != epoch || closed)
                return;
            starting = false;
            ready = false;
            error = String.valueOf(exception.getMessage());
            if (owner.view != null)
                owner.view.failure();
        });
    }

    private void showConfirm(int current, CountDownLatch finished, JSONObject data, boolean[] confirmed) {
        // Returns at once with confirmed false when the request is stale, the runtime closed or
        // the owner not visible, so call does not wait the full timeout.
        if (current != epoch || closed || !owner.visible()) {
            finished.countDown();
            return;
        }
        // Both buttons, cancel and dismiss count the latch down; extra countDown calls on a latch
        // already at zero have no effect.
        owner.confirmation = new AlertDialog.Builder(owner.flow.activity).setMessage(data.optString("text")).setNegativeButton("取消", (dialog, ignored) -> finished.countDown()).setPositiveButton("确定", (dialog, ignored) -> { confirmed[0] = true; finished.countDown(); }).setOnCancelListener(dialog -> finished.countDown()).create();
        owner.confirmation.setOnDismissListener(dialog -> finished.countDown());
        owner.confirmation.show();
    }

    public interface Transport { JSONObject request(String path, String method, String body, JSONObject headers, String reason) throws java.io.IOException, org.json.JSONException; }

    // Frees QuickJS temporary values through the context's internal cleaner.
    public static final class ValueScope {
        final Object cleaner;
        final java.lang.reflect.Method release;
        /**
         * Reads the context's private cleaner field and the forceClean method declared on the
         * cleaner's superclass; if either is absent the constructor throws, which during start
         * reaches fail.
         */
        public ValueScope(JSContext context) {
            try {
                var field = JSContext.class.getDeclaredField("cleaner");
                field.setAccessible(true);
                cleaner = field.get(context);
                release = cleaner.getClass().getSuperclass().getDeclaredMethod("forceClean");
                release.setAccessible(true);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unsupported QuickJS value lifecycle", exception);
            }
        }
        public final void release() {
            // Called after every evaluate and every pending job in eval; invocation failures are
            // rethrown as IllegalStateException for eval's callers to report.
            try { release.invoke(cleaner); }
            catch (ReflectiveOperationException exception) { throw new IllegalStateException("QuickJS temporary value release failed", exception); }
        }
    }
}
