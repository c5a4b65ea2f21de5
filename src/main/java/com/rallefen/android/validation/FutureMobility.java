/*
 * Runs the future-mobility page inside a ConnectedFlow host. show hides the flow's other content
 * views, saves the host background and switches it to white, adds one FutureMobilityView, and then
 * either renders cached content or starts a load. loadInBackground reads a JSON document and a
 * product image on the single worker and hands both back on the UI thread, where they are kept
 * only if the page has not been closed. hide puts the saved background back. pause and resume
 * track the foreground flag, and close stops the worker and drops the view's children.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class FutureMobility {
    final ConnectedFlow flow;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    FutureMobilityView view;
    JSONObject content;
    Bitmap product;
    /**
     * Set by load and cleared only in the UI-thread callback, so load queues no second read while
     * one is in flight.
     */
    boolean loading;
    boolean closed;
    boolean foreground = true;
    int card;
    String metal = "sky";
    Drawable background;

    public FutureMobility(ConnectedFlow flow) {
        this.flow = flow;
    }

    public void close() {
        closed = true;
        pause();
        worker.shutdownNow();
        if (view != null) view.removeAllViews();
        product = null;
    }

    public void hide() {
        if (view != null) {
            view.pause();
            view.setVisibility(View.GONE);
        }
        if (background != null) {
            flow.host.setBackground(background);
            background = null;
        }
    }

    public void load() {
        if (loading || closed) return;
        loading = true;
        worker.execute(this::loadInBackground);
    }

    public void navigate(String target) {
        // "#" alone jumps to "top" and "#faq" jumps to "faq"; other targets containing world-map
        // go back in the flow, and any other target is ignored.
        if (target.startsWith("#"))
            view.jump(target.length() == 1 ? "top" : target.substring(1));
        else if (target.contains("world-map"))
            flow.back();
    }

    public void pause() { foreground = false; if (view != null) view.pause(); }
    public void resume() { foreground = true; if (visible() && view != null) view.resume(); }

    public void show() {
        flow.pending = "";
        flow.open("future-mobility");
        foreground = flow.foreground;
        // Saves a mutable copy of the host background only once, so repeated show calls keep the
        // first one for hide to restore.
        if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
        flow.host.setBackgroundColor(Color.WHITE);
        flow.scroll.setVisibility(View.GONE);
        if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
        if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
        if (view == null) {
            view = new FutureMobilityView(this);
            flow.host.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setVisibility(View.VISIBLE);
        // Content that is already loaded renders at once; otherwise render comes later from the
        // worker callback.
        if (content != null) view.render(); else load();
    }

    public boolean visible() { return flow.visible && flow.page.equals("future-mobility"); }

    private void loadInBackground() {
        JSONObject loadedContent = null;
        Bitmap loadedProduct = null;
        try {
            loadedContent = new JSONObject(ApiClient.read(
                    flow.activity.getAssets().open("future-mobility/content.json"), 1048576));
            try (InputStream input = flow.activity.getAssets().open("future-mobility/product.png")) {
                loadedProduct = BitmapFactory.decodeStream(input);
            }
        } catch (Exception ignored) { }
        JSONObject finishedContent = loadedContent;
        Bitmap finishedProduct = loadedProduct;
        flow.activity.runOnUiThread(() -> {
            loading = false;
            // After close the decoded bitmap is recycled and not stored.
            if (closed) {
                if (finishedProduct != null) finishedProduct.recycle();
                return;
            }
            if (finishedContent == null || finishedProduct == null) {
                if (view != null) view.failure();
                return;
            }
            content = finishedContent;
            product = finishedProduct;
            // Renders only while the page is visible; resume does not render, but the next show
            // does because content is set by then.
            if (view != null && visible()) view.render();
        });
    }
}
