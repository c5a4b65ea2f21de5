/*
 * Shows a growth news page inside the ConnectedFlow host and loads the signed-in session on a
 * single background thread before rendering it. show() saves the host background, hides the other
 * content views and starts load(), which bumps epoch and queues readSession. That result returns
 * to the UI thread through applySession, which renders the page, shows an error or sends the user
 * to account sign-in. hide(), clear() and close() also bump epoch, so any read still in flight is
 * discarded when it arrives.
 */
package com.rallefen.android.validation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class GrowthNews {
    public interface Session { JSONObject read() throws Exception; }
    public interface External { void open(String value); }
    static final String PAGE = "/apps/growth-discovery/?lang=zh-CN";
    final ConnectedFlow flow;
    /**
     * One thread, so queued session reads run one at a time in order; close() shuts it down, after
     * which load() returns early.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    Session session;
    External external;
    Drawable previousBackground;
    GrowthNewsView view;
    /**
     * Generation counter: a result is applied only if its captured value still equals this. For
     * example, load sets 3, hide makes it 4, and the late result tagged 3 is dropped.
     */
    int epoch;
    boolean loading;
    boolean ready;
    boolean closed;
    String notice = "";
    /**
     * User id last rendered; empty means none yet, which stops the first successful load from
     * resetting the view position.
     */
    String owner = "";

    public GrowthNews(ConnectedFlow flow) {
        this.flow = flow;
        session = () -> growthSession(flow);
        external = value -> openExternal(flow, value);
    }

    public final void show() {
        // Saved only once, so a second show() before hide() keeps the original background rather
        // than the white one set below.
        if (previousBackground == null) previousBackground = flow.host.getBackground().getConstantState().newDrawable().mutate();
        flow.open("growth");
        flow.scroll.setVisibility(View.GONE);
        if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
        if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
        flow.host.setBackgroundColor(Color.WHITE);
        if (view == null) {
            view = new GrowthNewsView(this);
            flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        view.setVisibility(View.VISIBLE);
        // load() calls view.gate without a null check, so it relies on the view created above.
        load();
    }

    public final void hide() {
        epoch++;
        loading = false;
        if (previousBackground != null) {
            flow.host.setBackground(previousBackground);
            previousBackground = null;
        }
        if (view != null) view.setVisibility(View.GONE);
    }

    public final void close() {
        closed = true;
        epoch++;
        worker.shutdownNow();
        if (view != null) view.release();
    }

    public final void clear() {
        epoch++;
        ready = false;
        loading = false;
        owner = "";
        if (view != null) {
            view.resetPosition();
            view.gate("请重新登录后打开。", true);
        }
    }

    public final void load() {
        if (loading || closed) return;
        loading = true;
        ready = false;
        notice = "正在打开 AOE NEWS…";
        view.gate(notice, false);
        int current = ++epoch;
        // Captured now so applySession can tell if the account changed while the read was running.
        String requestOwner = flow.api.owner;
        worker.execute(() -> readSession(current, requestOwner));
    }

    public final boolean visible() {
        return !closed && flow.visible && flow.page.equals("growth");
    }

    // Runs on the worker thread; the result is handed back to the UI thread.
    void readSession(int current, String requestOwner) {
        Exception failure = null;
        JSONObject value = null;
        try {
            value = session.read();
            // An unauthenticated reply, or one lacking a user id, is turned into a 401 failure, so
            // it takes the same sign-in path in applySession as a rejected request.
            if (!value.optBoolean("authenticated") || value.optJSONObject("user") == null
                    || value.optJSONObject("user").optString("id").isEmpty()) {
                throw new ApiClient.Failure(401, "session_missing");
            }
        } catch (Exception error) {
            failure = error;
        }
        // Copied into effectively final locals because the lambda below captures them.
        Exception result = failure;
        JSONObject loaded = value;
        flow.activity.runOnUiThread(() -> applySession(current, result, requestOwner, loaded));
    }

    void applySession(int current, Exception failure, String requestOwner, JSONObject value) {
        // Results that are stale or closed are dropped, and loading is left as it is. An off-screen
        // result only clears loading, so the next show() can start a fresh read.
        if (closed || current != epoch) return;
        loading = false;
        if (!visible()) return;

        if (failure != null) {
            notice = ApiClient.friendly(failure);
            ready = false;
            if (failure instanceof ApiClient.Failure && ((ApiClient.Failure) failure).status == 401) {
                flow.clearAccount();
                flow.pending = "growth";
                flow.showAccount();
            } else {
                view.gate(notice, true);
            }
            return;
        }

        if (!requestOwner.equals(flow.api.owner)) {
            notice = "账户已变化，请重新打开。";
            view.gate(notice, true);
            return;
        }

        JSONObject user = value.optJSONObject("user");
        String nextOwner = user.optString("id");
        // Position is reset only when one known user is replaced by a different one.
        if (!owner.isEmpty() && !owner.equals(nextOwner)) {
            view.resetPosition();
        }

        flow.accounts.adopt(user);
        owner = nextOwner;
        flow.pending = "";
        ready = true;
        notice = "";
        view.render();
    }

    public final void openNews() {
        if (visible() && ready) external.open("https://news.example/");
    }

    static JSONObject growthSession(ConnectedFlow flow) throws Exception {
        return flow.api.growthSession();
    }

    void openExternal(ConnectedFlow flow, String value) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            flow.activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            if (view != null) view.message("未找到浏览器，请稍后重试。");
        }
    }
}
