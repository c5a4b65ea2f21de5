/*
 * Runs a QuickJS engine on its own background thread and gives scripts one bridge,
 * NativeHost.call(service, jsonBody), which returns JSON text and reaches timers, hashing, URL and
 * date helpers, preferences, the local store and UI actions. Engine work (start-up, evaluation,
 * timers, teardown) is posted to the logic handler, and UI effects are posted to the main-thread
 * handler. An epoch counter ties posted work to one runtime: start, stop and close increment it,
 * and tasks that captured an older value do nothing. Exporting takes three steps: download, then
 * prepareExport opens a document picker, then exportResult receives the chosen Uri and writeExport
 * writes the bytes.
 */
package com.rallefen.android.validation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExchangeRuntime {
    /**
     * The code posts every engine operation to this thread's handler, so the QuickJS context is
     * only used from one thread.
     */
    final HandlerThread thread = new HandlerThread("AOE-Exchange");
    final Handler logic, ui = new Handler(Looper.getMainLooper());
    /**
     * Maps script-chosen timer ids to their pending Runnables, so re-registering or cancelling an
     * id can remove the queued callback; it is only touched on the logic thread.
     */
    final Map<Integer, Runnable> timers = new HashMap<>();
    /**
     * Kept to at most 2000 script route records, with the oldest dropped first; it is synchronized
     * because other threads may read it.
     */
    final JSONArray routeTrace = new JSONArray();
    final CommodityTrading owner;
    JSRuntime engine;
    JSContext js;
    ValueScope values;
    ExchangeLocalStore store;
    int inputSequence;
    volatile boolean ready;
    /**
     * Generation counter that is volatile because both threads read it; a captured value that no
     * longer matches marks a task as stale.
     */
    volatile int epoch;
    /**
     * Reset before each top-level evaluation, so each one, including its pending jobs, gets its
     * own 30 seconds.
     */
    long deadline;
    volatile boolean closed;
    String role = "trade";
    String hash = "";
    String error = "";
    volatile JSONObject tree;
    /**
     * Set by prepareExport and consumed once by exportResult.
     */
    byte[] exportBytes;
    String exportName = "", exportMime = "";

    /** Frees QuickJS temporaries by invoking the context's internal cleaner through reflection. */
    public static final class ValueScope {
        final Object cleaner;
        final Method release;

        public ValueScope(JSContext context) {
            try {
                Field field = JSContext.class.getDeclaredField("cleaner");
                field.setAccessible(true);
                cleaner = field.get(context);
                // forceClean is declared on the cleaner's superclass, so it is looked up there; if
                // the library layout differs, construction fails at once instead of at the first
                // release.
                release = cleaner.getClass().getSuperclass().getDeclaredMethod("forceClean");
                release.setAccessible(true);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Unsupported QuickJS value lifecycle", error);
            }
        }

        /**
         * eval calls this after evaluate and after each pending job, so temporaries are freed step
         * by step during long job queues.
         */
        public final void release() {
            try {
                release.invoke(cleaner);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("QuickJS temporary value release failed", error);
            }
        }
    }

    public ExchangeRuntime(CommodityTrading owner) {
        this.owner = owner;
        thread.start();
        // getLooper waits until the started thread has a looper, so the handler is valid right
        // away.
        logic = new Handler(thread.getLooper());
    }

    /**
     * Role, hash and the flags are set on the calling thread, and the new epoch is captured before
     * posting. The posted task first tears down any previous runtime and then quits if a later
     * start, stop or close has already changed the epoch.
     */
    public final void start(String role, String hash) {
        this.role = role;
        this.hash = hash;
        ready = false;
        error = "";
        tree = null;
        int request = ++epoch;
        logic.post(() -> {
            try {
                dispose();
                if (closed || request != epoch) return;
                store = new ExchangeLocalStore(owner.flow.activity);
                engine = new QuickJS.Builder().build().createJSRuntime();
                // 192 * 1024 * 1024 = 201,326,592 bytes of heap, plus a 4 MiB native stack.
                engine.setMallocLimit(192 * 1024 * 1024);
                engine.setMaxStackSize(4 * 1024 * 1024);
                // The deadline is set before the interrupt handler is installed, so the first
                // script load is also limited to 30 seconds.
                deadline = SystemClock.uptimeMillis() + 30_000L;
                engine.setInterruptHandler(() -> shouldInterrupt(request));
                js = engine.createJSContext();
                values = new ValueScope(js);
                JSObject host = js.createJSObject();
                // Each bridge function captures its own request number, so calls coming from a
                // replaced runtime can be told apart.
                host.setProperty("call", js.createJSFunction((context, args) ->
                        callFromScript(request, context, args)));
                js.getGlobalObject().setProperty("NativeHost", host);
                // NativeHost is registered before exchange.js is evaluated, so the script can call
                // native services while it loads.
                eval(asset("commodity-trading/exchange.js"));
                eval("__startBackend()");
            } catch (Exception error) { fail(error, request); }
        });
    }

    // Aborts script execution once the runtime is stale, closed or past its deadline.
    private boolean shouldInterrupt(int request) {
        // Returning true makes QuickJS abort the running script. For example, an evaluation
        // started at uptime 1000 ms has a deadline of 31000 ms and is interrupted at 31001 ms.
        return closed || request != epoch || SystemClock.uptimeMillis() > deadline;
    }

    /**
     * Two string arguments are expected: a service name and a JSON body. They are read outside
     * call's try block, so missing or non-string arguments throw here instead of returning an
     * __error object.
     */
    private JSValue callFromScript(int request, JSContext context, JSValue[] args) {
        return context.createJSString(call(args[0].cast(JSString.class).getString(),
                args[1].cast(JSString.class).getString(), request));
    }

    private void onTimerFired(int id, int request) {
        // The entry is removed before running, so the fired id can be registered again from inside
        // __timer.
        timers.remove(id);
        if (request == epoch && !closed && js != null)
            try { eval("__timer(" + id + ")"); } catch (Exception e) { fail(e, request); }
    }

    /**
     * The epoch is incremented before teardown is posted, so tasks already queued become stale;
     * the thread stays alive for a later start.
     */
    public final void stop() {
        epoch++;
        logic.post(this::dispose);
        ready = false;
    }

    public final void close() {
        // closed stays set for good. quitSafely runs after dispose, so tasks queued before it
        // still run but return early because closed is set.
        closed = true; epoch++;
        logic.post(() -> {
            dispose();
            thread.quitSafely();
        });
    }

    /**
     * Timers are removed before the context closes, so no callback can evaluate against a closed
     * context. The context is closed before the runtime that owns it, and values is cleared along
     * with it.
     */
    public final void dispose() {
        for (Runnable runnable : timers.values()) logic.removeCallbacks(runnable);
        timers.clear();
        if (js != null) { js.close(); js = null; values = null; }
        if (engine != null) { engine.close(); engine = null; }
        if (store != null) { store.close(); store = null; }
    }

    public final void evaluate(String source) {
        // The epoch is captured when the call is made, so source queued before a restart is
        // dropped instead of running in the new runtime.
        int request = epoch;
        logic.post(() -> evaluateIfCurrent(request, source));
    }

    private void evaluateIfCurrent(int request, String source) {
        if (!closed && request == epoch && js != null)
            try { eval(source); } catch (Exception error) { fail(error, request); }
    }

    /**
     * Evaluates the source and then drains QuickJS pending jobs such as promise reactions,
     * releasing temporaries after each step even when it throws. The 30,001st job throws once it
     * finishes, which stops runaway job chains.
     */
    public final void eval(String source) {
        deadline = SystemClock.uptimeMillis() + 30_000L;
        try {
            js.evaluate(source, "native-exchange");
        } finally {
            values.release();
        }
        int jobs = 0;
        while (true) {
            try {
                if (!js.executePendingJob()) break;
            } finally {
                values.release();
            }
            if (++jobs > 30_000) throw new IllegalStateException("Task queue exceeded");
        }
    }

    /**
     * The caller's meta object is changed in place to add a growing sequence number. The payload
     * is quoted into a JS string literal, so view 3, payload a and an empty meta become
     * __event(3,"a",{"sequence":1}). Errors are dropped.
     */
    public final void event(int view, String payload, JSONObject meta) {
        try {
            if (meta == null) meta = new JSONObject();
            meta.put("sequence", ++inputSequence);
            evaluate("__event(" + view + "," + JSONObject.quote(payload) + "," + meta + ")");
        } catch (Exception ignored) {}
    }

    public final void foreground(boolean visible) {
        // The typeof guard lets client scripts leave __foreground undefined.
        evaluate("if(typeof __foreground==='function')__foreground(" + visible + ")");
    }

    public final void exportResult(Intent data) {
        // The pending bytes are cleared even when the picker was cancelled, so a later result
        // cannot write old data; the write runs on the logic thread, off the UI thread.
        byte[] bytes = exportBytes; exportBytes = null;
        if (bytes == null || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        logic.post(() -> writeExport(uri, bytes));
    }

    /**
     * Runs synchronously inside script evaluation on the logic thread. The result is encoded as
     * "null" for no value, as a quoted JSON string for a String, and otherwise as the value's JSON
     * text. Any exception, including a body that is not a JSON object, becomes
     * {"__error":message,"code":simple class name} instead of being thrown into the script.
     */
    public final String call(String service, String body, int request) {
        try {
            JSONObject input = new JSONObject(body);
            Object output = null;
            switch (service) {
                case "backendReady":
                    // Posted so the client script is evaluated after the current evaluation
                    // returns instead of inside it; ready becomes true only after that script
                    // loads without error.
                    logic.post(() -> {
                        if (!closed && request == epoch)
                            try { eval(asset("commodity-trading/client-" + role + ".js")); ready = true; }
                            catch (Exception error) { fail(error, request); }
                    });
                    break;
                case "route":
                    synchronized (routeTrace) {
                        if (routeTrace.length() >= 2000) routeTrace.remove(0);
                        routeTrace.put(input);
                    }
                    break;
                case "config":
                    // Sizes are reported in density-independent units; for example, 1080 px at
                    // density 3.0 gives 360.0.
                    output = new JSONObject().put("role", role).put("hash", hash)
                            .put("width", owner.flow.activity.getResources()
                                    .getDisplayMetrics().widthPixels /
                                    owner.flow.activity.getResources().getDisplayMetrics().density)
                            .put("height", owner.flow.activity.getResources()
                                    .getDisplayMetrics().heightPixels /
                                    owner.flow.activity.getResources().getDisplayMetrics().density);
                    break;
                case "assetText": output = asset(input.getString("path")); break;
                case "render":
                    // The tree and the view are updated together on the main thread, and only for
                    // the current runtime.
                    ui.post(() -> {
                        if (!closed && request == epoch) {
                            tree = input;
                            if (owner.nativeView != null) owner.nativeView.render(input);
                        }
                    });
                    break;
                case "error": fail(new IllegalStateException(input.optString("message")), request); break;
                // Registering an id again replaces its earlier timer. The delay is clamped to
                // between 1 and 120,000 ms, so a missing delay (read as 0) gives 1 ms and 500000
                // gives 120000.
                case "timer": {
                    int id = input.getInt("id");
                    Runnable old = timers.remove(id); if (old != null) logic.removeCallbacks(old);
                    Runnable task = () -> onTimerFired(id, request);
                    timers.put(id, task);
                    logic.postDelayed(task, Math.min(120_000L, Math.max(1L, input.optLong("delay"))));
                    break;
                }
                case "cancelTimer": {
                    Runnable task = timers.remove(input.getInt("id"));
                    if (task != null) logic.removeCallbacks(task);
                    break;
                }
                case "uuid": output = UUID.randomUUID().toString(); break;
                case "random": {
                    int size = input.getInt("size");
                    // Sizes from 0 to 65,536 bytes inclusive are accepted.
                    if (size < 0 || size > 65_536) throw new IllegalArgumentException();
                    byte[] bytes = new byte[size]; new SecureRandom().nextBytes(bytes);
                    output = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    break;
                }
                case "hash": {
                    String algorithm = input.optString("algorithm", "sha256");
                    // Only SHA-256 is accepted, under either spelling and in any case. Data and
                    // key arrive as Base64, and a missing or null key selects a plain digest
                    // instead of HMAC.
                    if (!algorithm.equalsIgnoreCase("sha256") && !algorithm.equalsIgnoreCase("sha-256"))
                        throw new IllegalArgumentException("Hash rejected");
                    byte[] bytes = Base64.decode(input.getString("data"), Base64.DEFAULT);
                    if (input.isNull("key") || !input.has("key")) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        output = Base64.encodeToString(digest.digest(bytes), Base64.NO_WRAP);
                    } else {
                        Mac mac = Mac.getInstance("HmacSHA256");
                        mac.init(new SecretKeySpec(Base64.decode(input.getString("key"), Base64.DEFAULT), "HmacSHA256"));
                        output = Base64.encodeToString(mac.doFinal(bytes), Base64.NO_WRAP);
                    }
                    break;
                }
                case "url": {
                    // Relative values are resolved against the base. For example, "/a?b=1#c" gives
                    // pathname /a, search ?b=1, hash #c and an empty port, because getPort returns
                    // -1 when no port is given.
                    URL url = new URL(new URL(input.optString("base", "https://app.example")), input.getString("value"));
                    output = new JSONObject().put("href", url.toString())
                            .put("origin", url.getProtocol() + "://" + url.getAuthority())
                            .put("hostname", url.getHost()).put("host", url.getAuthority())
                            .put("pathname", url.getPath())
                            .put("search", url.getQuery() == null ? "" : "?" + url.getQuery())
                            .put("hash", url.getRef() == null ? "" : "#" + url.getRef())
                            .put("protocol", url.getProtocol() + ":")
                            .put("port", url.getPort() < 0 ? "" : String.valueOf(url.getPort()));
                    break;
                }
                case "formatNumber": {
                    JSONObject options = input.optJSONObject("options");
                    // Digit grouping follows the Chinese locale. Fraction limits apply only when
                    // options are given, so with minimumFractionDigits 2, the value 1234.5 becomes
                    // 1,234.50.
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.SIMPLIFIED_CHINESE);
                    if (options != null) {
                        format.setMinimumFractionDigits(options.optInt("minimumFractionDigits", 0));
                        format.setMaximumFractionDigits(options.optInt("maximumFractionDigits", 3));
                    }
                    output = format.format(input.optDouble("value"));
                    break;
                }
                case "formatDate":
                case "dateParts": output = date(input, service.equals("dateParts")); break;
                // A missing key returns null, which reaches the script as the text "null".
                case "storageGet": output = preferences().getString(input.getString("key"), null); break;
                case "storageSet":
                    // apply writes asynchronously, so a failed write is not reported to the
                    // script.
                    preferences().edit().putString(input.getString("key"), input.getString("value")).apply();
                    break;
                case "storageRemove":
                    preferences().edit().remove(input.getString("key")).apply();
                    break;
                case "navigate":
                    ui.post(() -> { if (request == epoch) owner.navigate(input.optString("url")); });
                    break;
                case "reload": ui.post(() -> { if (request == epoch) owner.openRole(role, hash); }); break;
                case "backResult":
                    // owner.show is called only when the script reports that it did not handle the
                    // back action.
                    ui.post(() -> { if (request == epoch && !input.optBoolean("handled")) owner.show(); });
                    break;
                // Notice, clipboard and share are not gated on the epoch, so they still run if the
                // runtime is replaced after posting.
                case "notice": ui.post(() -> Toast.makeText(owner.flow.activity, input.optString("text"), Toast.LENGTH_SHORT).show()); break;
                case "clipboard":
                    ui.post(() -> ((ClipboardManager) owner.flow.activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("AOE", input.optString("text"))));
                    break;
                case "share": ui.post(() -> {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, input.optString("text") + "\n" + input.optString("url"));
                    owner.flow.activity.startActivity(Intent.createChooser(intent, input.optString("title", "分享")));
                }); break;
                case "download":
                    // The data is decoded in full before the 32 MiB (33,554,432 byte) limit is
                    // checked; a larger file returns an __error to the script.
                    byte[] file = Base64.decode(input.getString("data"), Base64.DEFAULT);
                    if (file.length > 32 * 1024 * 1024) throw new IOException("导出文件过大");
                    ui.post(() -> prepareExport(file, input)); break;
                case "focus": case "scroll":
                    ui.post(() -> forwardToNativeView(request, service, input)); break;
                default:
                    // Service names starting with sql, and fs, go to the local store, which start
                    // creates before the engine exists.
                    if (service.startsWith("sql") || service.equals("fs")) output = store.call(service, input);
                    else throw new IllegalArgumentException("Unknown native service: " + service);
            }
            return output == null ? "null" : output instanceof String ?
                    JSONObject.quote((String) output) : String.valueOf(output);
        } catch (Exception error) {
            try { return new JSONObject().put("__error", String.valueOf(error.getMessage()))
                    .put("code", error.getClass().getSimpleName()).toString(); }
            catch (Exception ignored) { return "null"; }
        }
    }

    /**
     * Only the presence of option keys matters, not their values. The time zone defaults to
     * Asia/Shanghai, and a missing time is read as 0 ms.
     */
    public final Object date(JSONObject input, boolean parts) throws JSONException {
        JSONObject options = input.optJSONObject("options"); if (options == null) options = new JSONObject();
        TimeZone zone = TimeZone.getTimeZone(options.optString("timeZone", "Asia/Shanghai"));
        Calendar calendar = Calendar.getInstance(zone, Locale.US); calendar.setTimeInMillis(input.optLong("time"));
        if (!parts) {
            // Pattern pieces are joined in a fixed order. For example, month, day and hour give
            // "MM/dd HH", while hour alone gives " HH", whose leading space is trimmed from the
            // output.
            String pattern = (options.has("year") ? "yyyy/" : "") +
                    (options.has("month") ? "MM/" : "") + (options.has("day") ? "dd" : "") +
                    (options.has("hour") ? " HH" : "") + (options.has("minute") ? ":mm" : "") +
                    (options.has("second") ? ":ss" : "");
            // With no recognised keys, the full date is used.
            if (pattern.trim().isEmpty()) pattern = "yyyy/MM/dd";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE);
            format.setTimeZone(zone); return format.format(calendar.getTime()).trim();
        }
        JSONArray output = new JSONArray();
        // Parts come out in this fixed order whatever order the options use.
        String[] fields = {"year", "month", "day", "hour", "minute", "second", "weekday"};
        for (String field : fields) if (options.has(field)) {
            // Calendar months start at 0, hence the +1. For weekday, the computed number is not
            // used.
            int value = field.equals("year") ? calendar.get(Calendar.YEAR)
                    : field.equals("month") ? calendar.get(Calendar.MONTH) + 1
                    : calendar.get(field.equals("day") ? Calendar.DAY_OF_MONTH
                    : field.equals("hour") ? Calendar.HOUR_OF_DAY
                    : field.equals("minute") ? Calendar.MINUTE : Calendar.SECOND);
            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the name table. The
            // year is padded to four digits and the other fields to two, so month index 0 becomes
            // "01".
            String text = field.equals("weekday") ? new String[]{"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}
                    [calendar.get(Calendar.DAY_OF_WEEK) - 1] : String.format(Locale.US,
                    field.equals("year") ? "%04d" : "%02d", value);
            output.put(new JSONObject().put("type", field).put("value", text));
        }
        return output;
    }

    /**
     * Runs on the main thread. An empty mime falls back to application/octet-stream for the
     * picker's type, and the picker's result comes back through the activity under request code
     * 2118.
     */
    private void prepareExport(byte[] bytes, JSONObject input) {
        exportBytes = bytes;
        exportName = input.optString("name", "交易导出.csv");
        exportMime = input.optString("mime", "application/octet-stream");
        owner.flow.activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(exportMime.isEmpty() ? "application/octet-stream" : exportMime)
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, exportName), 2118);
    }

    private void writeExport(Uri uri, byte[] bytes) {
        try (OutputStream output = owner.flow.activity.getContentResolver().openOutputStream(uri, "w")) {
            // A null stream is turned into an IOException, so the failure toast is shown instead
            // of a crash.
            if (output == null) throw new IOException(); output.write(bytes);
            ui.post(() -> Toast.makeText(owner.flow.activity, "文件已保存", Toast.LENGTH_SHORT).show());
        } catch (Exception error) {
            ui.post(() -> Toast.makeText(owner.flow.activity, "文件未能保存，请重试", Toast.LENGTH_LONG).show());
        }
    }

    private void forwardToNativeView(int request, String type, JSONObject input) {
        // Checked on the main thread, so focus and scroll commands from a replaced runtime are
        // dropped.
        if (request == epoch && owner.nativeView != null)
            owner.nativeView.command(type, input);
    }

    public final String asset(String path) throws IOException {
        // Only paths under commodity-trading/ without ".." are accepted, so script-supplied paths
        // stay inside that asset folder.
        if (!path.startsWith("commodity-trading/") || path.contains("..")) throw new IOException("Asset rejected");
        // 8,388,608 (8 MiB) is passed to ApiClient.read as its limit.
        return ApiClient.read(owner.flow.activity.getAssets().open(path), 8_388_608);
    }
    public final SharedPreferences preferences() {
        // All storage services share this one private preferences file.
        return owner.flow.activity.getSharedPreferences("local-exchange-settings", Context.MODE_PRIVATE);
    }
    private void reportFailure(int request, Exception error) {
        // Failures from stale or closed runtimes are ignored; the message is saved in error before
        // the view is notified.
        if (request != epoch || closed) return;
        String message = this.error = String.valueOf(error.getMessage());
        if (owner.nativeView != null) owner.nativeView.failure(message);
    }
    /**
     * Can be called from any thread, because reporting is always posted to the main thread.
     */
    public final void fail(Exception error, int request) { ui.post(() -> reportFailure(request, error)); }
    public static String base64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    public static byte[] decode(String value) { return Base64.decode(value, Base64.DEFAULT); }
}
