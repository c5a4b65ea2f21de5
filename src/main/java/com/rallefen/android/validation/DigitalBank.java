/*
 * Runs the digital-bank page inside a ConnectedFlow host. show() hides the flow's other views,
 * swaps in a flat background, creates the page view once, and then either renders cached content
 * or starts a load. load() queues loadAsset on a single background thread, which reads a JSON file
 * and a PNG from the app assets and posts onLoaded back to the UI thread. The loading flag stops
 * duplicate loads, and the closed flag, set by close(), makes late results be dropped.
 */
package com.rallefen.android.validation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DigitalBank {
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ConnectedFlow flow;
    JSONObject content;
    Bitmap card;
    DigitalBankView view;
    boolean closed;
    boolean loading;
    boolean foreground = true;
    /**
     * Copy of the host background, taken by show() and put back by hide(). hide() clears it so the
     * next show() takes a fresh copy, while repeated show() calls without a hide() keep the first
     * copy.
     */
    Drawable background;

    public DigitalBank(ConnectedFlow flow) {
        this.flow = flow;
    }

    public void show() {
        flow.pending = "";
        flow.open("digital-bank");
        foreground = flow.foreground;
        if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
        flow.host.setBackgroundColor(0xFFF5F5F7);
        flow.scroll.setVisibility(View.GONE);
        if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
        if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
        if (view == null) {
            view = new DigitalBankView(this);
            flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        view.setVisibility(View.VISIBLE);
        // Cached content is rendered directly. Otherwise load() runs, and it does nothing if a
        // load is already in progress or the page is closed.
        if (content != null) view.render();
        else load();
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

    public boolean back() {
        return view != null && view.back();
    }

    void onLoaded(Bitmap loadedCard, JSONObject loadedContent) {
        // The loading flag is reset first so a failed attempt can be retried through load(). When
        // closed, the bitmap is recycled and the view is left untouched.
        loading = false;
        if (closed) {
            if (loadedCard != null) loadedCard.recycle();
            return;
        }
        if (loadedContent == null || loadedCard == null) {
            if (view != null) view.failure();
            return;
        }
        content = loadedContent;
        card = loadedCard;
        // When the page is not visible the result is only cached, and the next show() renders it.
        if (view != null && visible()) view.render();
    }

    public void close() {
        // The flag is set before the worker is shut down, so a result already posted to the UI
        // thread is discarded by onLoaded.
        closed = true;
        pause();
        worker.shutdownNow();
        if (view != null) view.release();
        card = null;
    }

    public void pause() {
        foreground = false;
        if (view != null) view.pause();
    }

    public void resume() {
        foreground = true;
        if (visible() && view != null) view.updateMotion();
    }

    public boolean visible() {
        return flow.visible && flow.page.equals("digital-bank");
    }

    public void load() {
        if (!loading && !closed) {
            loading = true;
            worker.execute(this::loadAsset);
        }
    }

    void loadAsset() {
        JSONObject content = null;
        Bitmap card = null;
        try {
            content = new JSONObject(ApiClient.read(
                    flow.activity.getAssets().open("digital-bank/content.json"), 1 << 20));
            try (InputStream in = flow.activity.getAssets().open("digital-bank/card.png")) {
                card = BitmapFactory.decodeStream(in);
            }
            // A failed decode is turned into an exception, so content can stay set while card is
            // null. onLoaded reports that case as a failure.
            if (card == null) throw new IOException("card decode");
        } catch (Exception ignored) {
            // whatever failed to load stays null and is reported by onLoaded
        }
        Bitmap loadedCard = card;
        JSONObject loadedContent = content;
        // Copies into final locals so the lambda can capture them. onLoaded then runs on the UI
        // thread.
        flow.activity.runOnUiThread(() -> onLoaded(loadedCard, loadedContent));
    }

    public void navigate(String route) {
        // A bare "#" jumps to "top", and "#faq" jumps to "faq". This branch requires view to
        // exist, and any other unmatched route does nothing.
        if (route.startsWith("#")) view.jump(route.length() == 1 ? "top" : route.substring(1));
        else if (route.contains("world-map")) flow.back();
        else if (route.equals("mailto:hello@sample-bank.example")) {
            try {
                flow.activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(route)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(flow.activity, "未找到邮件应用", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
