/*
 * Runs a bundled script workbench in an embedded QuickJS engine and connects it to the native page
 * host. show() makes the view visible and calls load(), which checks the account session on the
 * request pool; start() then builds the engine on the logic thread and evaluates the bundle, and
 * scripts call back through NativeHost.call, which call() dispatches. Three kinds of thread
 * cooperate: the main looper for views, the logic looper for engine access, and a four-thread pool
 * for network work. Every load() takes a new epoch, and clear() and cancelEntry() bump it too;
 * most posted callbacks compare a captured epoch with it to drop stale work.
 */
package com.rallefen.android.validation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.QuickJS;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

final class BusinessModel {
  static final String API = "/api/apps/business-model";
  final ConnectedFlow flow;
  final Handler ui = new Handler(Looper.getMainLooper());
  final HandlerThread logicThread = new HandlerThread("AOE-MLM");
  final Handler logic;
  final ExecutorService requests = Executors.newFixedThreadPool(4);
  /**
   * Keyed by "epoch:id", so request ids from an earlier engine cannot collide; a finished task
   * removes its own entry.
   */
  final Map<String, Future<?>> network = new ConcurrentHashMap<>();
  /**
   * Timer runnables keyed by script-assigned id; they are added from call() on the logic thread
   * and cleared in disposeEngine().
   */
  final Map<Integer, Runnable> timers = new HashMap<>();
  Transport transport;
  BusinessModelView view;
  JSRuntime engine;
  JSContext js;
  /**
   * The epoch captured when the current engine was built; renders and responses from the engine
   * are checked against it rather than against the live epoch.
   */
  int engineEpoch;
  /**
   * The interrupt handler compares uptime with this value, and evalJs moves it 8 s ahead before
   * each evaluation.
   */
  long executionDeadline;
  boolean fixtureSkipVideo;
  boolean reloadOnReturn;
  volatile boolean started, closed, loading;
  /**
   * A generation counter; once it changes, results from earlier loads, requests, renders and
   * evaluations are discarded when they arrive.
   */
  volatile int epoch;
  String owner = "", error = "";
  JSONObject tree;
  Drawable background;
  public BusinessModel(ConnectedFlow value) {
    flow = value;
    logicThread.start();
    logic = new Handler(logicThread.getLooper());
    transport = (path, method, body, account) -> flow.api.businessModelRequest(path, method, body, account);
  }
  public final void show() {
    flow.open("business-model");
    // Keeps a mutable copy of the host's original background so hide() can restore it after the
    // flat colour below replaces it; repeated show() calls keep the first copy.
    if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
    flow.host.setBackgroundColor(0xfff5f6f3);
    flow.scroll.setVisibility(View.GONE);
    if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
    if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
    if (view == null) {
      view = new BusinessModelView(this);
      flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }
    view.setVisibility(View.VISIBLE);
    // A running engine is reused only if it was started for the account that is signed in now;
    // otherwise the session is checked again.
    if (started && owner.equals(flow.api.owner)) {
      flow.pending = "";
      resume();
    } else load();
  }
  public final void load() {
    // Calls made while a session check is in flight, or after close(), are ignored.
    if (loading || closed) return;
    loading = true;
    view.status("正在打开层级技术模型…", false);
    // A new epoch per load means an older check still in flight is ignored when it completes.
    int request = ++epoch;
    String account = flow.api.owner;
    requests.execute(() -> {
      try {
        JSONObject session = transport.call(API + "/session", "GET", null, account);
        JSONObject envelope = new JSONObject(session.optString("body"));
        JSONObject user = envelope.optJSONObject("user");
        // A non-200 status, an unauthenticated envelope or a missing user all count as 401, which
        // leads to the account page.
        if (session.optInt("status") != 200 || !envelope.optBoolean("authenticated") || user == null) {
          throw new ApiClient.Failure(401, "session_missing");
        }
        // If an account was signed in when loading began, the session must belong to it; with an
        // empty owner, any user is adopted.
        if (!account.isEmpty() && !account.equals(user.optString("id"))) throw new ApiClient.Failure(401, "account_changed");
        ui.post(() -> {
          if (closed || epoch != request) return;
          loading = false;
          // loading is cleared before this check, so a hidden page can load again when it is
          // shown.
          if (!visible()) return;
          flow.accounts.adopt(user);
          owner = user.optString("id");
          flow.pending = "";
          start();
        });
      } catch (Exception error) {
        ui.post(() -> onLoadFailed(request, error));
      }
    });
  }
  private void onLoadFailed(int request, Exception error) {
    if (closed || epoch != request) return;
    loading = false;
    // Only a 401 redirects to the account page, with this page remembered as pending; any other
    // failure is shown in the view.
    if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401) {
      flow.pending = "business-model";
      flow.showAccount();
    } else view.status(ApiClient.friendly(error), true);
  }
  public final void start() {
    // start reuses the epoch taken by load rather than taking a new one.
    int request = epoch;
    logic.post(() -> {
      if (closed || request != epoch) return;
      try {
        // The previous engine and its timers are released first, so at most one engine exists at a
        // time.
        disposeEngine();
        engineEpoch = request;
        engine = new QuickJS.Builder().build().createJSRuntime();
        engine.setMallocLimit(128 * 1024 * 1024);
        engine.setMaxStackSize(2048 * 1024);
        executionDeadline = SystemClock.uptimeMillis() + 8000;
        // Abort running scripts once the model is closed, reloaded or over its time budget.
        engine.setInterruptHandler(() -> closed || epoch != request || SystemClock.uptimeMillis() > executionDeadline);
        js = engine.createJSContext();
        // Scripts reach native services through NativeHost.call(name, jsonArguments).
        JSObject bridge = js.createJSObject();
        bridge.setProperty("call", js.createJSFunction((context, args) -> context.createJSString(
            call(args[0].cast(JSString.class).getString(), args[1].cast(JSString.class).getString()))));
        js.getGlobalObject().setProperty("NativeHost", bridge);
        evalJs(ApiClient.read(flow.activity.getAssets().open("business-model/workbench.js"), 5 * 1024 * 1024), "business-model.js");
        evalJs("document.documentElement.dataset.aoeEntrySkipped='true'", "native-direct-entry");
        // started is set before __start runs, so a failure in the entry point still leaves the
        // page marked started.
        started = true;
        evalJs("__start()", "entry");
        ui.post(() -> {
          if (epoch != request || view == null) return;
          view.lastWidth = 0;
          view.lastHeight = 0;
          view.viewport();
        });
      } catch (Exception error) {
        fail(error);
      }
    });
  }
  public final void evalJs(String source, String name) {
    // Each evaluation gets a fresh 8-second budget, which the promise jobs it queues share.
    executionDeadline = SystemClock.uptimeMillis() + 8000;
    js.evaluate(source, name);
    int pending = 0;
    // Drains queued promise jobs so asynchronous script work settles before returning; more than
    // 10000 jobs is treated as a runaway loop.
    while (js.executePendingJob()) {
      if (++pending > 10000) throw new IllegalStateException("Asynchronous queue exceeded limit");
    }
  }
  /**
   * Runs on the logic thread inside a script call and returns JSON text for the script to parse
   * ("null" for commands); errors go to fail() and the script still receives "null".
   */
  public final String call(String method, String payload) {
    try {
      JSONObject args = new JSONObject(payload);
      switch (method) {
        case "render":
          // The engine's epoch is captured so that a render from a discarded engine is dropped on
          // the main thread.
          int renderEpoch = engineEpoch;
          ui.post(() -> {
            if (closed || epoch != renderEpoch) return;
            tree = args;
            if (view != null) view.render(args);
          });
          return "null";
        case "request":
          request(args);
          return "null";
        case "cancelRequest":
          Future<?> cancelled = network.remove(epoch + ":" + args.optInt("id"));
          // Cancelling interrupts the worker running the request; an unknown id is ignored.
          if (cancelled != null) cancelled.cancel(true);
          return "null";
        case "timer":
          int id = args.getInt("id");
          // Re-arming an id replaces its earlier pending callback.
          Runnable old = timers.remove(id);
          if (old != null) logic.removeCallbacks(old);
          Runnable timer = () -> {
            timers.remove(id);
            if (js != null && !closed) {
              try {
                evalJs("__timer(" + id + ")", "timer");
              } catch (Exception error) {
                fail(error);
              }
            }
          };
          timers.put(id, timer);
          // The delay is capped at 120000 ms; a missing delay reads as 0, so the timer runs on the
          // next turn of the logic looper.
          logic.postDelayed(timer, Math.min(args.optLong("delay"), 120000L));
          return "null";
        case "cancelTimer":
          Runnable due = timers.remove(args.optInt("id"));
          if (due != null) logic.removeCallbacks(due);
          return "null";
        case "uuid":
          return JSONObject.quote(UUID.randomUUID().toString());
        case "url":
          // Resolves value against base the way a browser URL does: for example, a base path of
          // /x/ with value ../y?q=1#t gives pathname /y, search ?q=1 and hash #t.
          URL parsed = new URL(new URL(args.optString("base", "https://portal.example")), args.getString("value"));
          return new JSONObject()
              .put("href", parsed.toString()).put("origin", parsed.getProtocol() + "://" + parsed.getAuthority())
              .put("pathname", parsed.getPath()).put("search", parsed.getQuery() == null ? "" : "?" + parsed.getQuery())
              .put("hash", parsed.getRef() == null ? "" : "#" + parsed.getRef()).toString();
        case "storageGet":
          // The preferences file is chosen per owner, and a missing key comes back as JSON null.
          String value = preferences().getString(args.getString("key"), null);
          return value == null ? "null" : JSONObject.quote(value);
        case "storageSet":
          preferences().edit().putString(args.getString("key"), args.getString("value")).apply();
          return "null";
        case "storageRemove":
          preferences().edit().remove(args.getString("key")).apply();
          return "null";
        case "formatNumber": {
          JSONObject options = args.optJSONObject("options");
          boolean currency = options != null && "currency".equals(options.optString("style"));
          NumberFormat format = currency ? NumberFormat.getCurrencyInstance(Locale.SIMPLIFIED_CHINESE) : NumberFormat.getNumberInstance(Locale.SIMPLIFIED_CHINESE);
          if (currency) format.setCurrency(Currency.getInstance(options.optString("currency", "CNY")));
          if (options != null) {
            // Without explicit digits, currency allows at most 2 and at least min(2, maximum), so
            // maximumFractionDigits 0 gives minimum 0; plain numbers allow 0 to 3. Digits change
            // only when an options object is given.
            int maximum = options.optInt("maximumFractionDigits", currency ? 2 : 3);
            format.setMinimumFractionDigits(options.optInt("minimumFractionDigits", currency ? Math.min(2, maximum) : 0));
            format.setMaximumFractionDigits(maximum);
          }
          return JSONObject.quote(format.format(args.optDouble("value")));
        }
        case "formatDate": {
          JSONObject options = args.optJSONObject("options");
          // No options gives yyyy/M/d and a short month gives M月d日; otherwise MM/dd gets an
          // optional yyyy/ prefix and HH:mm suffix, so year and hour both present give yyyy/MM/dd
          // HH:mm.
          String pattern = options == null ? "yyyy/M/d" : ("short".equals(options.optString("month")) ? "M月d日" :
              (options.has("year") ? "yyyy/" : "") + "MM/dd" + (options.has("hour") ? " HH:mm" : ""));
          // time is read as epoch milliseconds, and a missing value formats epoch zero.
          return JSONObject.quote(new SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE).format(new Date(args.optLong("time"))));
        }
        case "navigate":
          ui.post(() -> navigateFromMessage(args));
          return "null";
        case "reload":
          // clear() resets started and bumps the epoch, so show() starts a fresh session check
          // instead of resuming.
          ui.post(() -> { clear(); show(); });
          return "null";
        case "accountChanged":
          ui.post(() -> { clear(); flow.pending = "business-model"; flow.showAccount(); });
          return "null";
        case "focus":
        case "scroll":
        case "video":
          ui.post(() -> commandView(method, args));
          return "null";
        case "error":
          fail(new IllegalStateException(args.optString("message")));
          return "null";
        default:
          // Unknown names reach the catch below: the page shows the error and the script gets
          // null.
          throw new IllegalArgumentException("Unsupported native service: " + method);
      }
    } catch (Exception error) {
      fail(error);
    }
    return "null";
  }
  private void navigateFromMessage(JSONObject args) { navigate(args.optString("url")); }
  private void commandView(String method, JSONObject args) { if (view != null) view.command(method, args); }
  public final void navigate(String value) {
    try {
      // Paths starting with a slash are resolved against the portal origin before the path is
      // matched.
      Uri target = Uri.parse(value.startsWith("/") ? "https://portal.example" + value : value);
      String path = target.getPath();
      if (path != null && path.startsWith("/apps/account-center/")) {
        flow.pending = "business-model";
        flow.showAccount();
      } else if (path != null && path.startsWith("/apps/business-model/_identity")) {
        evaluate("__identity()");
      } else if (path != null && (path.contains("world-map") || path.equals("/map/"))) {
        flow.back();
      } else if ("https".equals(target.getScheme()) && target.getHost() != null && target.getUserInfo() == null) {
        flow.activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        // Coming back from the external app rebuilds the page through resume().
        reloadOnReturn = true;
      } else throw new Exception();
    } catch (Exception error) {
      Toast.makeText(flow.activity, "无法打开此地址", Toast.LENGTH_SHORT).show();
    }
  }
  public final void request(JSONObject message) {
    int id = message.optInt("id");
    // The engine epoch and account are captured at request time, so the response goes only to the
    // engine that asked, sent under that account.
    int request = engineEpoch;
    String account = owner;
    String pendingKey = request + ":" + id;
    FutureTask<Void> task = new FutureTask<>(() -> {
      JSONObject response;
      try {
        String url = message.optString("url");
        // Absolute portal URLs are cut down to their path, so the transport sees the same endpoint
        // form as for relative ones.
        if (url.startsWith("https://portal.example/")) url = url.substring("https://portal.example".length());
        response = transport.call(url, message.optString("method", "GET"), message.isNull("body") ? null : message.optString("body"), account);
      } catch (Exception error) {
        // A failure reaches the script as {error: message}, so __response still runs for a task
        // that fails.
        response = new JSONObject();
        try {
          response.put("error", ApiClient.friendly(error));
        } catch (Exception ignored) {
        }
      }
      network.remove(pendingKey);
      // The response JSON is spliced into the script text; evaluate() moves the call back onto the
      // logic thread.
      if (epoch == request && !closed) evaluate("__response(" + id + "," + response + ")");
      return null;
    });
    // The entry is stored before the task is queued, so the task's own removal always comes after
    // the put.
    network.put(pendingKey, task);
    requests.execute(task);
  }
  public final void evaluate(String script) {
    // If clear or reload happens before the post runs, the epoch differs and the script is
    // skipped.
    int request = epoch;
    logic.post(() -> {
      if (js == null || closed || request != epoch) return;
      try {
        evalJs(script, "native-event");
      } catch (Exception error) {
        fail(error);
      }
    });
  }
  public final void event(int id, String type, JSONObject event) {
    // type is quoted as a JS string literal, and a null event is sent as an empty object.
    evaluate("__event(" + id + "," + JSONObject.quote(type) + "," + (event == null ? "{}" : event.toString()) + ")");
  }
  public final void pause() {
    evaluate("__foreground(false)");
    if (view != null) view.pauseVideo();
  }
  public final void resume() {
    // After an external link opens, coming back to a visible page rebuilds it instead of resuming.
    if (visible() && reloadOnReturn) { reloadOnReturn = false; clear(); show(); return; }
    if (visible() && started) {
      evaluate("__foreground(true)");
      if (view != null) {
        view.viewport();
        view.resumeVideo();
      }
    }
  }
  public final boolean back() { return view != null && view.back(); }
  public final boolean visible() { return !closed && flow.visible && flow.page.equals("business-model"); }
  public final SharedPreferences preferences() {
    // One private preferences file per owner, named from the hash code of the owner id.
    return flow.activity.getSharedPreferences("mlm-settings-" + owner.hashCode(), Activity.MODE_PRIVATE);
  }
  public final void clear() {
    // The epoch is bumped first, so callbacks already in flight see it as stale before any state
    // is reset.
    epoch++;
    flow.api.cancelBusinessModelRequests();
    loading = false;
    started = false;
    owner = "";
    tree = null;
    error = "";
    for (Future<?> pending : network.values()) pending.cancel(true);
    network.clear();
    // Disposal is posted so that the engine is closed on the logic thread that uses it.
    logic.post(this::disposeEngine);
    if (view != null) view.reset();
  }
  public final void cancelEntry() {
    // Only an unfinished session check is abandoned; an engine that has started keeps its epoch.
    if (loading) { epoch++; loading = false; }
  }
  public final void hide() {
    pause();
    cancelEntry();
    if (view != null) view.setVisibility(View.GONE);
    if (background != null) { flow.host.setBackground(background); background = null; }
  }
  public final void close() {
    clear();
    closed = true;
    // Interrupts running requests; the logic thread quits only after disposing the engine, and
    // quitSafely still runs messages that are already due.
    requests.shutdownNow();
    logic.post(() -> {
      disposeEngine();
      logicThread.quitSafely();
    });
  }
  public final void disposeEngine() {
    // Pending timer callbacks are removed before the context and runtime are closed, so none can
    // fire on a closed engine.
    for (Runnable timer : timers.values()) logic.removeCallbacks(timer);
    timers.clear();
    if (js != null) {
      js.close();
      js = null;
    }
    if (engine != null) {
      engine.close();
      engine = null;
    }
  }
  public final void fail(Exception error) {
    // On the logic thread, the engine's epoch identifies the run that failed; elsewhere the live
    // epoch is used, and the main-thread check drops errors from a run that has been replaced.
    int request = Looper.myLooper() == logic.getLooper() ? engineEpoch : epoch;
    String summary = error.getClass().getSimpleName() + ": " + error.getMessage();
    ui.post(() -> {
      if (request != epoch || closed) return;
      this.error = summary;
      if (view != null && visible()) view.status("页面未能完成加载，请重试。", true);
    });
  }
  /**
   * load() reads the returned object's status field and parses its body field as JSON text.
   */
  public interface Transport { JSONObject call(String endpoint, String method, String body, String owner) throws IOException, JSONException; }
}
