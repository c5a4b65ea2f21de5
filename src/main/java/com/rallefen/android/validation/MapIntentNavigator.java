/*
 * Builds a bottom-anchored overlay with a text field, a go button and a status line, and turns a
 * typed goal into the selection of a map building. submit hands the text to a single background
 * thread, which asks the router for a catalog route id. By default the router is remote, which
 * asks a chat endpoint to pick one id from the catalog. If that yields an empty string or throws,
 * a local catalog match is used instead. The result goes back to the UI thread and is dropped
 * unless the overlay is still open, visible and on the same request id. cancel, hide and close
 * each raise that id and close any live client.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapIntentNavigator extends FrameLayout {
    /**
     * Returns a catalog route id for the text, or an empty string when none fits; remote uses
     * requestId to give up once the request has been superseded.
     */
    public interface Router { String route(String text, int requestId) throws Exception; }

    final MainActivity activity;
    final LinearLayout box;
    final EditText input;
    final TextView go;
    final TextView status;
    /**
     * One worker thread, and busy allows only one submission in flight, so routing calls never
     * overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Not final, so another Router can be assigned; submit reads it on the worker thread at call
     * time.
     */
    Router router = this::remote;
    /**
     * Written by remote on the worker thread and read by cancel on the UI thread, hence volatile.
     */
    volatile ApiClient client;
    volatile boolean visible;
    /**
     * Set while a submission is pending and cleared when its result arrives or by cancel; while
     * set, further submits are ignored.
     */
    boolean busy;
    volatile boolean closed;
    /**
     * Generation counter: each submit and each cancel increments it, and queued or running work
     * compares it with the id it captured.
     */
    volatile int requestId;

    public MapIntentNavigator(MainActivity activity, FrameLayout root) {
        super(activity);
        this.activity = activity;
        // Starts hidden, and a tap on the full-screen area outside the card hides it; the card
        // itself is clickable so taps inside it do not fall through.
        setVisibility(GONE);
        setTag("map-intent-input");
        setClickable(true);
        setOnClickListener(view -> hide());
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        box.setBackground(activity.buildingCard.fill(0xf2252525, 26));
        box.setClickable(true);
        // Full width, content height, pinned to the bottom of the overlay.
        addView(box, new LayoutParams(-1, -2, Gravity.BOTTOM));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(row, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView close = new TextView(activity);
        close.setText("×"); close.setTextColor(Color.WHITE); close.setTextSize(24);
        close.setGravity(Gravity.CENTER); close.setContentDescription("收起意图导航器");
        close.setOnClickListener(view -> hide());
        row.addView(close, new LinearLayout.LayoutParams(dp(36), dp(44)));
        input = new EditText(activity); input.setTag("map-intent-prompt");
        input.setTextSize(16); input.setTextColor(Color.WHITE); input.setHintTextColor(0xffc0c7c2);
        input.setHint("告诉我你想做什么…"); input.setSingleLine(true); input.setBackgroundColor(Color.TRANSPARENT);
        input.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Input is capped at 2000 characters, and state saving is off, so old text is not restored
        // with the view hierarchy.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) }); input.setSaveEnabled(false);
        row.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        // Every editor action, including the hardware enter key, submits and is consumed.
        input.setOnEditorActionListener((view, actionId, event) -> { submit(); return true; });
        go = new TextView(activity); go.setText("前往"); go.setTextSize(16); go.setTextColor(0xffb7ffcb);
        go.setGravity(Gravity.CENTER); go.setTag("map-intent-go"); go.setOnClickListener(view -> submit());
        row.addView(go, new LinearLayout.LayoutParams(dp(50), dp(44)));
        status = new TextView(activity); status.setTextSize(13); status.setTextColor(0xffddede3);
        status.setPadding(dp(12), dp(4), dp(12), 0); status.setVisibility(GONE); box.addView(status);
        // The overlay adds itself to root at full size, so callers only construct it.
        root.addView(this, new FrameLayout.LayoutParams(-1, -1));
        setOnApplyWindowInsetsListener(this::onApplyInsets);
    }

    /**
     * Pads the overlay so the card clears system bars, cutouts and the keyboard, with floors of
     * 10dp at the sides and 8dp at the bottom; e.g. at density 2 with a 600px keyboard inset,
     * bottom padding is max(16, 600) = 600. The insets are returned unconsumed.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        int left, right, bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            left = value.left; right = value.right; bottom = value.bottom;
        } else { left = insets.getSystemWindowInsetLeft(); right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom(); }
        setPadding(Math.max(dp(10), left), 0, Math.max(dp(10), right), Math.max(dp(8), bottom));
        return insets;
    }

    public final void show() {
        // Ignored after close; the keyboard is posted so it is requested after focus has been
        // taken.
        if (closed) return; visible = true; setVisibility(VISIBLE); requestApplyInsets(); input.requestFocus(); input.post(this::showKeyboard);
    }

    private void showKeyboard() {
        // Skips the keyboard if hide ran between the post and this callback.
        if (!visible) return;
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Synchronized with the block in remote: either remote stored its client before this reads it,
     * so the client is closed here, or remote sees the raised id and throws before opening one.
     */
    public final synchronized void cancel() {
        requestId++; busy = false; go.setEnabled(true); go.setText("前往"); input.setEnabled(true);
        ApiClient current = client;
        if (current != null) current.close();
    }

    public final void close() {
        // Terminal: closed blocks later show and submit calls, and shutdownNow interrupts any
        // running routing task.
        closed = true; hide(); worker.shutdownNow();
    }

    /**
     * Goes through cancel, so the button and input are reset even when nothing is pending.
     */
    public final void hide() { visible = false; cancel(); setVisibility(GONE); ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); }

    public final void submit() {
        if (busy || closed) return;
        String text = input.getText().toString().trim();
        // Whitespace-only text shows a prompt and starts no work.
        if (text.isEmpty()) { message("请描述你想完成的事情"); return; }
        busy = true; int id = ++requestId; go.setEnabled(false); go.setText("…");
        input.setEnabled(false); status.setVisibility(GONE);
        worker.execute(() -> {
            // Re-checked on the worker, since hide or cancel may run while the task waits in the
            // queue.
            if (closed || !visible || id != requestId) return;
            String routedId = "";
            // Any failure, including the cancellation thrown by remote, leaves routedId empty, so
            // the local catalog match is used.
            try { routedId = router.route(text, id); } catch (Exception ignored) { /* catalog fallback remains local */ }
            String targetId = routedId.isEmpty() ? activity.buildingCard.catalog.match(text) : routedId;
            activity.runOnUiThread(() -> {
                // Re-checked because cancel can run while routing is in progress; a stale result
                // must not touch the UI.
                if (closed || !visible || id != requestId) return;
                busy = false; go.setEnabled(true); go.setText("前往"); input.setEnabled(true);
                JSONObject route = activity.buildingCard.catalog.get(targetId);
                // An unknown id, an empty match or a route flagged disabled only shows a
                // suggestion message.
                if (route == null || route.optBoolean("disabled")) { message("可以说：做网站、做短视频、开发交通软件…"); return; }
                // Success only when a loaded building has the id: the text is cleared, the overlay
                // hidden, then the building selected.
                for (ExperienceView.Building building : activity.experience.buildings) if (building.id.equals(targetId)) { input.setText(""); hide(); activity.experience.selectBuilding(building); return; }
                // The route exists but no building with that id has been loaded yet.
                message("地图正在加载，请稍后再试");
            });
        });
    }

    public final String remote(String text, int id) throws Exception {
        BuildingCardCatalog catalog = activity.buildingCard.catalog;
        StringBuilder allowed = new StringBuilder();
        // Whitelist lines have the form "id: label", one per catalog route, placed in the system
        // prompt.
        for (int index = 0; index < catalog.routes.length(); index++) {
            JSONObject route = catalog.routes.getJSONObject(index);
            allowed.append(route.getString("id")).append(": ").append(route.getString("label")).append('\n');
        }
        String system = "You are the AOE World intent router. Select exactly one destination ID from the whitelist that best matches the user's goal. Understand natural language and implied intent across Chinese, English, and Vietnamese. Product clips, clothing shoots, promotional clips, and other short-form video requests belong to video-works. Return only compact JSON in this exact shape: {\"id\":\"destination-id\"}. If no reasonable destination exists, return {\"id\":null}. Never invent an ID.\n\nDestination whitelist:\n" + allowed;
        ApiClient access;
        synchronized (this) {
            // Checked under the same lock cancel takes, so a superseded request never opens a
            // client.
            if (closed || !visible || id != requestId) throw new IOException("canceled");
            access = new ApiClient(activity);
            client = access;
        }
        try {
            // Non-streamed request capped at 64 tokens; the user text is sent as the only user
            // message.
            JSONObject request = new JSONObject().put("model", "openai/gpt-5.6-terra").put("stream", false).put("max_tokens", 64).put("temperature", 1).put("messages", new JSONArray().put(new JSONObject().put("role", "system").put("content", system)).put(new JSONObject().put("role", "user").put("content", text)));
            // Takes choices[0].message.content, or an empty string when content is absent.
            String content = access.json("/api/aoe/chat", "POST", request).getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content", "");
            int start = content.indexOf('{'), end = content.lastIndexOf('}');
            // Parses the span from the first brace to the last, e.g. reply 'ok
            // {"id":"video-works"}' gives "video-works"; without braces, code fences are stripped
            // and the trimmed text is taken as the id.
            String routed = start >= 0 && end > start ? new JSONObject(content.substring(start, end + 1)).optString("id", "") : content.replaceAll("(?s)^```(?:json)?|```$", "").trim();
            // Only an id that exactly matches a catalog route is returned; anything else becomes
            // an empty string.
            for (int index = 0; index < catalog.routes.length(); index++) if (catalog.routes.getJSONObject(index).getString("id").equals(routed)) return routed;
            return "";
        } finally {
            access.close();
            // Clears the shared field only if it still holds this client.
            if (client == access) client = null;
        }
    }

    public final void message(String value) { status.setText(value); status.setVisibility(VISIBLE); }

    /**
     * Converts dp to pixels, rounded; e.g. at density 2.75, dp(12) = 33.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
