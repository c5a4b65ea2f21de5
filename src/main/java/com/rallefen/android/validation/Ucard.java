/*
 * Runs a full-screen card portal page inside a shared ConnectedFlow host. show hides the host's
 * other views and puts a UcardView in their place. It then starts a UcardRuntime fresh, or reuses
 * it, depending on whether the api owner changed. go and back push and pop a stack of earlier
 * paths and hand the path to the runtime, which loads the page if ready or starts otherwise.
 * navigate sorts link strings into in-page anchors, portal routes, sign-in, data export, map
 * return and external https links.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

final class Ucard {
    final ConnectedFlow flow;
    final UcardRuntime runtime;
    UcardView view;
    Drawable background;
    String path = "/";
    /**
     * Holds the owner the runtime was last started for; show compares it with the current api
     * owner to decide whether a fresh start is needed.
     */
    String loadedOwner = "";
    /**
     * Back stack of earlier paths: go pushes only when the path actually changes, and back pops
     * the newest entry.
     */
    final ArrayList<String> history = new ArrayList<>();
    boolean closed;
    AlertDialog confirmation;

    public Ucard(ConnectedFlow flow) {
        this.flow = flow;
        this.runtime = new UcardRuntime(this);
    }

    public final boolean visible() { return flow.visible && flow.page.equals("ucard"); }

    public final void show() {
        flow.pending = "";
        flow.open("ucard");
        // Copies the host's background once, before it is set to white, so hide can restore it;
        // mutate keeps the copy from sharing drawable state.
        if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
        flow.host.setBackgroundColor(Color.WHITE);
        flow.scroll.setVisibility(View.GONE);
        if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
        if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
        if (view == null) {
            view = new UcardView(this);
            flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        view.setVisibility(View.VISIBLE);
        // A different owner forces a fresh start at the current path; with the same owner, an
        // already loaded tree is rendered again without reloading.
        if (!loadedOwner.equals(flow.api.owner)) {
            loadedOwner = flow.api.owner;
            view.loading();
            runtime.start(path);
        } else if (runtime.tree != null) {
            view.render(runtime.tree);
        } else {
            view.loading();
            // Skips starting again while a start is already in progress.
            if (!runtime.starting) runtime.start(path);
        }
    }
    public final void hide() {
        pause();
        if (view != null) view.setVisibility(View.GONE);
        if (background != null) {
            flow.host.setBackground(background);
            // Cleared so the next show captures the background afresh.
            background = null;
        }
    }
    public final void choose() {
        new AlertDialog.Builder(flow.activity).setTitle("ELIO U卡")
            .setItems(new String[] { "用户选卡", "我的 ELIO", "卡商工作台", "平台管理" }, (dialog, which) -> {
                String[] paths = { "/", "/me", "/provider", "/platform" };
                go(paths[which]);
            }).setNegativeButton("取消", null).show();
    }
    public final void go(String to) {
        // For example, going from "/" to "/me" pushes "/", while going to "/me" again pushes
        // nothing.
        if (!to.equals(path)) history.add(path);
        path = to;
        if (view != null) view.scroll.scrollTo(0, 0);
        if (runtime.ready) runtime.page(path);
        else runtime.start(path);
    }
    public final boolean back() {
        // Each back press closes at most one layer, in this order: an open modal, then the
        // confirmation dialog, then one history step; returning false lets the caller handle back
        // itself.
        if (view != null && view.closeModal()) return true;
        if (confirmation != null && confirmation.isShowing()) {
            confirmation.dismiss();
            return true;
        }
        if (history.isEmpty()) return false;
        path = history.remove(history.size() - 1);
        if (runtime.ready) runtime.page(path);
        else runtime.start(path);
        if (view != null) view.scroll.scrollTo(0, 0);
        return true;
    }
    public final void pause() {
        if (confirmation != null) confirmation.dismiss();
    }
    public final void resume() { }
    public final void close() {
        closed = true;
        pause();
        runtime.close();
    }
    public final void reload() {
        if (view != null) view.loading();
        runtime.start(path);
    }
    public final void navigate(String value) {
        try {
            if (value.startsWith("#")) {
                view.anchor(value.substring(1));
                return;
            }
            Uri uri = Uri.parse(value);
            // Site-relative links are resolved against the portal host, so the checks below treat
            // them like absolute portal links.
            if (value.startsWith("/")) uri = Uri.parse("https://portal.example" + value);
            if ("https".equals(uri.getScheme()) && "portal.example".equals(uri.getHost())) {
                String item = uri.getPath();
                if (item.equals("/ucard/api/v1/consumer-data/export")) {
                    runtime.evaluate("__download()");
                    return;
                }
                if (item.equals("/apps/ucard") || item.startsWith("/apps/ucard/") || item.equals("/ucard") || item.startsWith("/ucard/")) {
                    if (item.contains("/_identity")) {
                        flow.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return;
                    }
                    if (item.contains("/auth/sign-in")) {
                        flow.pending = "ucard";
                        flow.showAccount();
                        return;
                    }
                    // For example, "/apps/ucard/me" and "/ucard/me" both become "/me", and a bare
                    // "/ucard" becomes empty, which is then treated as "/".
                    var rawPath = item.replaceFirst("^/(?:apps/)?ucard", "");
                    // A fragment link with no query that points at the page already shown only
                    // scrolls to the anchor instead of reloading.
                    if (uri.getFragment() != null && uri.getQuery() == null && (rawPath.isEmpty() ? "/" : rawPath).equals(Uri.parse(path).getPath())) {
                        view.anchor(uri.getFragment());
                        return;
                    }
                    go(((rawPath.isEmpty() ? "/" : rawPath)
                        + (uri.getQuery() == null ? "" : "?" + uri.getQuery())
                        + (uri.getFragment() == null ? "" : "#" + uri.getFragment())));
                    return;
                }
                if (item.contains("world-map") || item.equals("/map/") || item.equals("/map")) {
                    flow.back();
                    return;
                }
            }
            // Anything else opens externally only if it is https with a host and no user-info
            // part; every other case throws into the toast below.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getAuthority().contains("@")) throw new IllegalArgumentException();
            flow.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(flow.activity, "暂时无法打开此链接", Toast.LENGTH_SHORT).show();
        }
    }
}
