/*
 * Hosts a QuickJS script for a Ucard owner and connects it to Android: the script calls
 * NativeHost.call(type, payload), call() answers with JSON text, and side effects are posted to
 * other threads. The logic HandlerThread owns the engine, context, timers and every eval. The
 * main-thread Handler handles views, dialogs and toasts, and a three-thread pool runs fetches and
 * file writes. Each posted task captures epoch as a token and drops its script work once start()
 * or close() has bumped it, so results from an old session cannot reach a new one. evaluate()
 * skips scripts until start() has built a context, and close() ends the runtime for good.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.QuickJS;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UcardRuntime {
    /**
     * Main-thread handler; view updates, dialogs, toasts, clipboard changes and fail() reports are
     * posted here.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final HandlerThread thread = new HandlerThread("AOE-Ucard");
    /**
     * Handler on the worker thread's looper; the engine is created, evaluated and closed only
     * through posts to it, so the QuickJS objects and the plain HashMap of timers are used from
     * one thread.
     */
    final Handler logic;
    /**
     * Runs fetch requests and export writes away from both the UI and logic threads; close() shuts
     * it down.
     */
    final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Pending script timers, keyed by a script-chosen id; an entry is removed when it fires or is
     * cancelled.
     */
    final Map<Integer, Runnable> timers = new HashMap<>();
    JSRuntime engine;
    JSContext js;
    /**
     * Bound to the current context; start() replaces it, and dispose() clears it along with the
     * context.
     */
    ValueScope values;
    final Ucard owner;
    Transport transport;
    /**
     * ready becomes true only after the startup script and its pending jobs finish without error;
     * fail() clears it and starting.
     */
    volatile boolean ready;
    volatile boolean starting;
    volatile boolean closed;
    /**
     * Session generation: start() and close() increment it, and posted work compares its captured
     * token against it to drop stale results.
     */
    volatile int epoch;
    volatile String error = "";
    /**
     * Last render tree accepted on the UI thread for the current session; start() clears it.
     */
    volatile JSONObject tree;
    /**
     * Bytes waiting for the create-document result; a download request sets them on the UI thread
     * and exportResult takes them once.
     */
    byte[] exportBytes;
    /**
     * Startup metrics in uptime milliseconds; firstTreeMs and startupMs stay 0 until measured.
     */
    volatile long startedAt;
    volatile long firstTreeMs;
    volatile long startupMs;
    /**
     * Absolute uptime after which the interrupt handler aborts running script; each eval and each
     * finished confirm wait moves it 30 seconds ahead.
     */
    long deadline;
    volatile int renderMessages;
    volatile long lastEvalMs;

    /**
     * Performs one request for a fetch call and returns its JSON answer; the last argument is the
     * session owner read when the script issued the fetch.
     */
    public interface Transport {
        JSONObject request(
                String url,
                String method,
                String body,
                JSONObject headers,
                String owner)
                throws IOException, JSONException;
    }

    public UcardRuntime(Ucard owner) {
        this.owner = owner;
        // Defaults to the owner's API client; the field is not final, so it can be reassigned.
        transport = owner.flow.api::request;
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        thread.start();
        logic = new Handler(thread.getLooper());
    }

    /**
     * Resets status and timing on the calling thread, then builds a fresh engine on the logic
     * thread; each call supersedes any earlier session.
     */
    public final void start(String mount) {
        starting = true;
        startedAt = SystemClock.uptimeMillis();
        firstTreeMs = 0;
        startupMs = 0;
        renderMessages = 0;
        ready = false;
        error = "";
        tree = null;
        // The token ties everything this start creates to this generation; a later start or close
        // invalidates it.
        int token = ++epoch;
        logic.post(
                () -> {
                    try {
                        // The previous engine and its timers are torn down before the staleness
                        // check, so a superseded start still frees them.
                        dispose();
                        if (closed || token != epoch) return;
                        engine = new QuickJS.Builder().build().createJSRuntime();
                        // Caps the script heap at 192 MiB and the native stack at 4 MiB.
                        engine.setMallocLimit(192 * 1024 * 1024);
                        engine.setMaxStackSize(4 * 1024 * 1024);
                        deadline = SystemClock.uptimeMillis() + 30_000;
                        // QuickJS polls this handler while script runs; returning true aborts
                        // execution once the runtime is closed, a newer start has begun, or the
                        // deadline has passed.
                        engine.setInterruptHandler(() -> closed || token != epoch
                                || SystemClock.uptimeMillis() > deadline);
                        js = engine.createJSContext();
                        values = new ValueScope(js);
                        JSObject host = js.createJSObject();
                        // Exposes NativeHost.call(type, payload) to the script. It runs
                        // synchronously inside the evaluating call on the logic thread and hands
                        // back call()'s JSON text as a JS string.
                        host.setProperty(
                                "call",
                                js.createJSFunction((ctx, args) -> {
                                    String response = call(
                                            args[0].cast(JSString.class).getString(),
                                            args[1].cast(JSString.class).getString(),
                                            token);
                                    return ctx.createJSString(response);
                                }));
                        js.getGlobalObject().setProperty("NativeHost", host);
                        // Runs the bundled script and drains its promise jobs; an exception here
                        // skips setting the ready flags and goes to fail().
                        eval(
                                ApiClient.read(
                                        owner.flow.activity.getAssets().open("ucard/ucard.js"),
                                        4 * 1024 * 1024));
                        ready = true;
                        starting = false;
                        // Startup time covers the wait in the logic queue, disposal, engine
                        // creation and the first evaluation.
                        startupMs = SystemClock.uptimeMillis() - startedAt;
                    } catch (Exception e) {
                        fail(e, token);
                    }
                });
    }

    /** Frees temporary QuickJS values through the context's private cleaner. */
    public static final class ValueScope {
        final Object cleaner;
        final Method release;

        public ValueScope(JSContext context) {
            try {
                // If JSContext lacks this private field, or the cleaner's superclass lacks
                // forceClean, construction throws IllegalStateException, and start() reports it
                // through fail().
                Field field = JSContext.class.getDeclaredField("cleaner");
                field.setAccessible(true);
                cleaner = field.get(context);
                release = cleaner.getClass().getSuperclass().getDeclaredMethod("forceClean");
                release.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unsupported QuickJS value lifecycle", e);
            }
        }

        /**
         * eval calls this after every evaluate and after every pending job.
         */
        public final void release() {
            try {
                release.invoke(cleaner);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("QuickJS temporary value release failed", e);
            }
        }
    }

    /**
     * Runs one script and then every promise job it queued, all on the logic thread; lastEvalMs is
     * updated only when both succeed.
     */
    public final void eval(String script) {
        long begin = SystemClock.uptimeMillis();
        // Each evaluation gets its own 30-second budget, which the interrupt handler checks.
        deadline = SystemClock.uptimeMillis() + 30_000;
        try {
            js.evaluate(script, "native-ucard");
        } finally {
            // Released in finally, so temporaries are freed even when the script throws.
            values.release();
        }
        // Drains the job queue until executePendingJob reports that nothing ran; a script that
        // keeps queuing work throws once more than 30,000 jobs have run in one drain.
        int steps = 0;
        while (true) {
            boolean more;
            try {
                more = js.executePendingJob();
            } finally {
                values.release();
            }
            if (!more) break;
            if (++steps > 30_000) {
                throw new IllegalStateException("Task queue exceeded");
            }
        }
        lastEvalMs = SystemClock.uptimeMillis() - begin;
    }

    public final void dispose() {
        // Must run on the logic thread: it removes timer callbacks from that handler and empties
        // the map that only that thread touches.
        for (Runnable timer : timers.values()) logic.removeCallbacks(timer);
        timers.clear();
        // The context is closed before the runtime that created it.
        if (js != null) {
            js.close();
            js = null;
            values = null;
        }
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    public final void close() {
        // Setting closed and bumping epoch first makes the interrupt handler abort running script
        // and makes queued tasks return early; disposal still happens on the logic thread.
        closed = true;
        epoch++;
        // Interrupts requests in flight; later network.execute calls are rejected, and a fetch
        // call reports that back as an __error result.
        network.shutdownNow();
        logic.post(
                () -> {
                    dispose();
                    // quitSafely lets messages already queued run first; they see closed and skip
                    // their script work.
                    thread.quitSafely();
                });
    }

    public final void page(String path) {
        // JSONObject.quote yields an escaped, double-quoted literal that the script reads as a
        // string, e.g. path home becomes __page("home").
        evaluate("__page(" + JSONObject.quote(path) + ")");
    }

    /**
     * Builds a __event call, and a null event becomes an empty object, e.g. id 3, name tap and a
     * null event give __event(3,"tap",{}).
     */
    public final void event(int id, String name, JSONObject event) {
        evaluate(
                "__event("
                        + id
                        + ","
                        + JSONObject.quote(name)
                        + ","
                        + (event == null ? "{}" : event.toString())
                        + ")");
    }

    /**
     * Queues a script on the logic thread. The epoch read now drops the script if start or close
     * happens before it runs, and it is skipped while no context exists.
     */
    public final void evaluate(String script) {
        int token = epoch;
        logic.post(
                () -> {
                    try {
                        if (!closed && token == epoch && js != null) eval(script);
                    } catch (Exception e) {
                        fail(e, token);
                    }
                });
    }

    /**
     * Writes the pending export to the document named by the intent. The bytes are taken and
     * cleared first, so a second result, or one without a data URI, writes nothing.
     */
    public final void exportResult(Intent intent) {
        byte[] bytes = exportBytes;
        exportBytes = null;
        if (bytes != null && intent != null && intent.getData() != null) {
            network.execute(
                    () -> {
                        try (OutputStream stream =
                                owner.flow.activity
                                        .getContentResolver()
                                        .openOutputStream(intent.getData(), "w")) {
                            // openOutputStream may return null, and turning that into an exception
                            // sends it to the failure toast.
                            if (stream == null) {
                                throw new IOException();
                            }
                            stream.write(bytes);
                            // Toasts are posted to the main thread because this runs on a pool
                            // thread; the success path uses a short toast and the catch path a
                            // long one.
                            ui.post(
                                    () ->
                                            Toast.makeText(
                                                            owner.flow.activity,
                                                            "文件已保存",
                                                            Toast.LENGTH_SHORT)
                                                    .show());
                        } catch (Exception e) {
                            ui.post(
                                    () ->
                                            Toast.makeText(
                                                            owner.flow.activity,
                                                            "文件未能保存，请重试",
                                                            Toast.LENGTH_LONG)
                                                    .show());
                        }
                    });
        }
    }

    /**
     * Runs on the logic thread when a script timer elapses. The id is removed first so the map
     * holds only pending timers, and the script is called only if the timer's session is still
     * current.
     */
    final void fireTimer(int id, int token) {
        timers.remove(id);
        if (token == epoch && !closed && js != null) {
            try {
                eval("__timer(" + id + ")");
            } catch (Exception e) {
                fail(e, token);
            }
        }
    }

    /**
     * Positive-button handler for confirm dialogs; the flag is set before the latch is released,
     * so the waiting thread sees true once await returns.
     */
    static void confirmPositive(
            boolean[] confirmed, CountDownLatch latch, DialogInterface dialog, int which) {
        confirmed[0] = true;
        latch.countDown();
    }

    /**
     * Runs on the logic thread inside a NativeHost.call from script. It returns JSON text: "null"
     * for no result, a quoted literal for String results, and String.valueOf for booleans and JSON
     * values.
     */
    public final String call(String type, String payload, int token) {
        try {
            // Every type expects a JSON object payload; invalid JSON ends in the __error reply.
            JSONObject request = new JSONObject(payload);
            Object result;
            switch (type) {
                // Screen size in density-independent units, e.g. 1080 pixels wide at density 3.0
                // gives width 360.0.
                case "config":
                    result =
                            new JSONObject()
                                    .put("path", owner.path)
                                    .put(
                                            "width",
                                            owner.flow.activity
                                                    .getResources()
                                                    .getDisplayMetrics()
                                                    .widthPixels
                                                    / owner.flow
                                                            .activity
                                                            .getResources()
                                                            .getDisplayMetrics()
                                                            .density)
                                    .put(
                                            "height",
                                            owner.flow.activity
                                                    .getResources()
                                                    .getDisplayMetrics()
                                                    .heightPixels
                                                    / owner.flow
                                                            .activity
                                                            .getResources()
                                                            .getDisplayMetrics()
                                                            .density);
                    break;
                case "render":
                    // The counter and first-render time are written on the logic thread;
                    // firstTreeMs is measured from startedAt and recorded only once per start.
                    renderMessages++;
                    if (firstTreeMs == 0) firstTreeMs = SystemClock.uptimeMillis() - startedAt;
                    ui.post(
                            () -> {
                                if (!closed && token == epoch) {
                                    tree = request;
                                    // The tree is stored for the current session even when the
                                    // view is missing or hidden; it is drawn only when both checks
                                    // pass.
                                    if (owner.view != null && owner.visible()) {
                                        owner.view.render(request);
                                    }
                                }
                            });
                    result = null;
                    break;
                // Lets the script report its own failure, which marks the runtime failed through
                // fail().
                case "error":
                    fail(new IllegalStateException(request.optString("message")), token);
                    result = null;
                    break;
                case "fetch":
                    // Read now on the logic thread, so the request carries the owner that was
                    // current when the script issued it.
                    String sessionOwner = owner.flow.api.owner;
                    network.execute(
                            () -> {
                                JSONObject response;
                                // A missing or null body is sent as null, and headers may be
                                // absent; any failure becomes a response object holding only an
                                // error text from ApiClient.friendly.
                                try {
                                    response =
                                            transport.request(
                                                    request.getString("url"),
                                                    request.getString("method"),
                                                    request.isNull("body")
                                                            ? null
                                                            : request.getString("body"),
                                                    request.optJSONObject("headers"),
                                                    sessionOwner);
                                } catch (Exception e) {
                                    response = new JSONObject();
                                    try {
                                        response.put("error", ApiClient.friendly(e));
                                    } catch (Exception ignored) {
                                    }
                                }
                                JSONObject finished = response;
                                // The reply returns to the logic thread and is delivered as
                                // __response(id, json) only if the session is still current; a
                                // missing id arrives as 0.
                                logic.post(
                                        () -> {
                                            if (!closed && token == epoch && js != null) {
                                                try {
                                                    eval(
                                                            "__response("
                                                                    + request.optInt("id")
                                                                    + ","
                                                                    + finished
                                                                    + ")");
                                                } catch (Exception e) {
                                                    fail(e, token);
                                                }
                                            }
                                        });
                            });
                    result = null;
                    break;
                case "timer":
                    // Rescheduling an id replaces its pending callback. The delay is clamped to 1
                    // to 120,000 ms, so 0 or a missing delay fires after 1 ms and 500,000 fires
                    // after 120,000.
                    int id = request.getInt("id");
                    Runnable old = timers.remove(id);
                    if (old != null) logic.removeCallbacks(old);
                    Runnable next = () -> fireTimer(id, token);
                    timers.put(id, next);
                    logic.postDelayed(
                            next, Math.min(120_000L, Math.max(1L, request.optLong("delay"))));
                    result = null;
                    break;
                // Cancelling an unknown or already-fired id does nothing.
                case "cancelTimer":
                    Runnable cancelled = timers.remove(request.getInt("id"));
                    if (cancelled != null) logic.removeCallbacks(cancelled);
                    result = null;
                    break;
                case "uuid":
                    result = UUID.randomUUID().toString();
                    break;
                case "url":
                    // Resolves value against base, or against a fixed default base, and returns
                    // its parts. For example, query q=1 gives search ?q=1, a missing fragment
                    // gives an empty hash, and an absent port gives an empty string instead of -1.
                    URL url =
                            new URL(
                                    new URL(request.optString("base", "https://service.example")),
                                    request.getString("value"));
                    result =
                            new JSONObject()
                                    .put("href", url.toString())
                                    .put("origin", url.getProtocol() + "://" + url.getAuthority())
                                    .put("hostname", url.getHost())
                                    .put("host", url.getAuthority())
                                    .put("pathname", url.getPath())
                                    .put(
                                            "search",
                                            url.getQuery() == null
                                                    ? ""
                                                    : "?" + url.getQuery())
                                    .put(
                                            "hash",
                                            url.getRef() == null ? "" : "#" + url.getRef())
                                    .put("protocol", url.getProtocol() + ":")
                                    .put(
                                            "port",
                                            url.getPort() < 0 ? "" : String.valueOf(url.getPort()));
                    break;
                case "formatNumber":
                    JSONObject options = request.optJSONObject("options");
                    // Style picks a US currency, percent or plain formatter; without options the
                    // formatter's own defaults apply.
                    NumberFormat number =
                            options != null && options.optString("style").equals("currency")
                                    ? NumberFormat.getCurrencyInstance(Locale.US)
                                    : options != null && options.optString("style").equals("percent")
                                            ? NumberFormat.getPercentInstance(Locale.US)
                                            : NumberFormat.getNumberInstance(Locale.US);
                    if (options != null) {
                        // An unknown currency code makes Currency.getInstance throw, which gives
                        // an __error reply.
                        if (options.has("currency")) {
                            number.setCurrency(Currency.getInstance(options.getString("currency")));
                        }
                        if (options.has("useGrouping")) {
                            number.setGroupingUsed(options.optBoolean("useGrouping"));
                        }
                        // With options present, fraction digits default to a minimum of 0 and a
                        // maximum of 3 for every style. For example, 1234.5678 with empty options
                        // gives 1,234.568, and 0.256 in percent style gives 25.6%.
                        number.setMinimumFractionDigits(
                                options.optInt("minimumFractionDigits", 0));
                        number.setMaximumFractionDigits(
                                options.optInt("maximumFractionDigits", 3));
                    }
                    result = number.format(request.optDouble("value"));
                    break;
                case "formatDate":
                case "dateParts":
                    result = date(request, type.equals("dateParts"));
                    break;
                // Navigation and reload run on the main thread and are dropped if a new session
                // started in the meantime.
                case "navigate":
                    ui.post(
                            () -> {
                                if (token == epoch) owner.navigate(request.optString("url"));
                            });
                    result = null;
                    break;
                case "reload":
                    ui.post(
                            () -> {
                                if (token == epoch) owner.reload();
                            });
                    result = null;
                    break;
                // Blocks the logic thread, and with it the running script, until the user answers
                // or 120 seconds pass; a timeout yields false.
                case "confirm":
                    CountDownLatch latch = new CountDownLatch(1);
                    boolean[] approved = {false};
                    ui.post(
                            () -> {
                                // With a stale session, a closed runtime or a hidden owner, no
                                // dialog appears and the answer is false.
                                if (token != epoch || closed || !owner.visible()) {
                                    latch.countDown();
                                    return;
                                }
                                // Cancel, back and dismissal all release the latch without
                                // approving; countDown calls after the first have no effect.
                                owner.confirmation =
                                        new AlertDialog.Builder(owner.flow.activity)
                                                .setMessage(request.optString("text"))
                                                .setNegativeButton("取消", (dialog, which) -> latch.countDown())
                                                .setPositiveButton("确定", (dialog, which) -> confirmPositive(approved, latch, dialog, which))
                                                .setOnCancelListener(dialog -> latch.countDown())
                                                .create();
                                owner.confirmation.setOnDismissListener(
                                        dialog -> latch.countDown());
                                owner.confirmation.show();
                            });
                    latch.await(120, TimeUnit.SECONDS);
                    // The wait happened inside script execution, so the interrupt deadline is
                    // pushed out again; otherwise a long wait would abort the script as soon as
                    // the call returns.
                    deadline = SystemClock.uptimeMillis() + 30_000;
                    result = approved[0];
                    break;
                case "notice":
                    ui.post(
                            () ->
                                    Toast.makeText(
                                                    owner.flow.activity,
                                                    request.optString("text"),
                                                    Toast.LENGTH_SHORT)
                                            .show());
                    result = null;
                    break;
                // Places the text on the clipboard as plain text under a fixed label.
                case "clipboard":
                    ui.post(
                            () ->
                                    ((android.content.ClipboardManager)
                                                    owner.flow.activity.getSystemService(
                                                            Context.CLIPBOARD_SERVICE))
                                            .setPrimaryClip(
                                                    android.content.ClipData.newPlainText(
                                                            "ELIO",
                                                            request.optString("text"))));
                    result = null;
                    break;
                case "download":
                    // Invalid Base64 throws and comes back as __error, and decoded data over 8 MiB
                    // (8,388,608 bytes) is refused.
                    byte[] bytes = Base64.decode(request.getString("data"), Base64.DEFAULT);
                    if (bytes.length > 8 * 1024 * 1024) {
                        throw new IOException("Export too large");
                    }
                    // The bytes wait in exportBytes while the create-document picker runs, and
                    // exportResult writes them to the URI it is given; the file name defaults to
                    // ELIO.json.
                    ui.post(
                            () -> {
                                exportBytes = bytes;
                                owner.flow.activity.startActivityForResult(
                                        new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                .setType("application/json")
                                                .addCategory(Intent.CATEGORY_OPENABLE)
                                                .putExtra(
                                                        Intent.EXTRA_TITLE,
                                                        request.optString("name", "ELIO.json")),
                                        2120);
                            });
                    result = null;
                    break;
                // Focus and scroll commands go straight to the view with their type and payload.
                case "focus":
                case "scroll":
                    ui.post(
                            () -> {
                                if (token == epoch && owner.view != null) {
                                    owner.view.command(type, request);
                                }
                            });
                    result = null;
                    break;
                // Unknown types fail the call and return an __error object naming the type.
                default:
                    throw new IllegalArgumentException("Unsupported UCard service " + type);
            }
            if (result == null) return "null";
            return result instanceof String
                    ? JSONObject.quote((String) result)
                    : String.valueOf(result);
        } catch (Exception e) {
            // Any exception becomes {"__error": message}; a null message turns into the text null
            // through String.valueOf.
            try {
                return new JSONObject()
                        .put("__error", String.valueOf(e.getMessage()))
                        .toString();
            } catch (Exception ignored) {
                return "null";
            }
        }
    }

    /**
     * Formats request.time, in milliseconds and 0 when absent, in options.timeZone for formatDate,
     * or returns a list of type and value parts for dateParts; only which option keys are present
     * matters, not their values.
     */
    public final Object date(JSONObject request, boolean parts) throws JSONException {
        JSONObject options = request.optJSONObject("options");
        if (options == null) options = new JSONObject();
        // An unrecognized zone id makes TimeZone.getTimeZone fall back to GMT, and a missing one
        // uses the fixed default.
        TimeZone zone =
                TimeZone.getTimeZone(options.optString("timeZone", "Asia/Shanghai"));
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        calendar.setTimeInMillis(request.optLong("time"));
        if (parts) {
            JSONArray out = new JSONArray();
            String[] keys = {
                "year", "month", "day", "hour", "minute", "second", "weekday"
            };
            for (String key : keys) {
                // Parts come out in the fixed order year, month, day, hour, minute, second,
                // weekday, each only if its key is present; e.g. month and day for 5 March give
                // month 03 and day 05.
                if (!options.has(key)) continue;
                // Calendar months start at 0, hence the +1.
                int value =
                        key.equals("year")
                                ? calendar.get(Calendar.YEAR)
                                : key.equals("month")
                                        ? calendar.get(Calendar.MONTH) + 1
                                        : calendar.get(
                                                key.equals("day")
                                                        ? Calendar.DAY_OF_MONTH
                                                        : key.equals("hour")
                                                                ? Calendar.HOUR_OF_DAY
                                                                : key.equals("minute")
                                                                        ? Calendar.MINUTE
                                                                        : Calendar.SECOND);
                // Weekday uses a short English name from DAY_OF_WEEK, where 1 is Sunday; year is
                // padded to four digits and the rest to two.
                String text = key.equals("weekday")
                        ? new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[
                                calendar.get(Calendar.DAY_OF_WEEK) - 1]
                        : String.format(
                                Locale.US,
                                key.equals("year") ? "%04d" : "%02d",
                                value);
                out.put(new JSONObject().put("type", key).put("value", text));
            }
            return out;
        }
        // Builds a pattern from the present keys, e.g. year, month, day, hour and minute give
        // yyyy/MM/dd HH:mm.
        String pattern =
                (options.has("year") ? "yyyy/" : "")
                        + (options.has("month") ? "MM/" : "")
                        + (options.has("day") ? "dd" : "")
                        + (options.has("hour") ? " HH" : "")
                        + (options.has("minute") ? ":mm" : "")
                        + (options.has("second") ? ":ss" : "");
        // Drops a slash left before a space or at the end, e.g. year and month give yyyy/MM/ then
        // yyyy/MM, and year with hour gives yyyy HH.
        pattern = pattern.replaceAll("/(?= |$)", "");
        // With no matching keys the pattern falls back to yyyy/MM/dd; a pattern that starts with a
        // space, such as hour and minute alone, leaves a leading space that the final trim
        // removes.
        SimpleDateFormat format = new SimpleDateFormat(
                pattern.trim().isEmpty() ? "yyyy/MM/dd" : pattern,
                Locale.SIMPLIFIED_CHINESE);
        // Without this the formatter would use the device's default zone rather than the requested
        // one.
        format.setTimeZone(zone);
        return format.format(calendar.getTime()).trim();
    }

    /**
     * Reports a failure on the main thread and ignores stale or closed sessions; otherwise it
     * marks the runtime not ready, keeps the message in error, and tells the view.
     */
    public final void fail(Exception e, int token) {
        ui.post(
                () -> {
                    if (token != epoch || closed) return;
                    starting = false;
                    ready = false;
                    error = String.valueOf(e.getMessage());
                    if (owner.view != null) owner.view.failure();
                });
    }
}
