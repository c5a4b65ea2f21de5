package com.rallefen.android.validation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Drives a currency-conversion screen hosted in a ConnectedFlow. show() replaces the host's other
 * views with a CrossBorderView and either renders cached content or calls load(). load() reads a
 * JSON asset on a single background thread and delivers the result to the UI thread through
 * onContentLoaded. The rate, the converted amount and the label are computed on demand from the
 * loaded "rates" object and the amount, from and to fields. ready() shows timed feedback guarded
 * by an epoch counter, and close() marks the screen closed so that late callbacks do nothing.
 */
final class CrossBorder {
    Drawable background;
    /**
     * Set by close(), after which the content and timeout callbacks return without touching the
     * view.
     */
    boolean closed;
    /**
     * Null until the first successful read; rate(), ready() and received() need it to be set.
     */
    JSONObject content;
    /**
     * Bumped by each ready() call, so only the timeout that carries the current value may end the
     * feedback.
     */
    int feedbackEpoch;
    /**
     * True from load() until onContentLoaded runs, so calling load() again while a read is pending
     * starts no second read.
     */
    boolean loading;
    /**
     * Becomes true on the first swap() and stays true, which switches rateText() from its fixed
     * label to a computed one.
     */
    boolean quoteChanged;
    /**
     * Uptime in milliseconds until which the feedback from ready() applies; reset to 0 when the
     * current timeout fires.
     */
    long readyUntil;
    CrossBorderView view;
    /**
     * A single thread, so reads run one at a time; close() shuts it down for good.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean foreground = true;
    /**
     * Initial amount and currency pair; parseAmount strips the comma, which gives 10000.
     */
    String amount = "10,000";
    String from = "CNY";
    String to = "VND";
    final ConnectedFlow flow;

    public static void $r8$lambda$3CmImf2_dVcHT8H6Y9SBa7VKxuE(CrossBorder crossBorder) {
        crossBorder.readContent();
    }

    public static void $r8$lambda$P_FmVKg9H1uYV_XjwdW2r_FVXOE(CrossBorder crossBorder, JSONObject object) {
        crossBorder.onContentLoaded(object);
    }

    public static void $r8$lambda$pirJXJenwvSht5wajbRXk9yXSxY(CrossBorder crossBorder, int value) {
        crossBorder.onFeedbackTimeout(value);
    }

    public CrossBorder(ConnectedFlow srcFlow) {
        this.flow = srcFlow;
    }

    /**
     * Formats with grouping, up to the given number of optional decimals, US symbols and half-up
     * rounding. Example: format(1234.5, 0) gives "1,235" and format(1234.5, 2) gives "1,234.5".
     * A decimals of 0 or less means no decimals.
     */
    public static String format(double value, int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        String repeat = "";
        if (decimals > 0) {
            StringBuilder fraction = new StringBuilder(".");
            if (decimals < 0) {
                throw new IllegalArgumentException("count is negative: " + decimals);
            }
            if (decimals != 0) {
                if (decimals == 1) {
                    repeat = "#";
                } else {
                    if (1 > Integer.MAX_VALUE / decimals) {
                        throw new OutOfMemoryError("Repeating 1 bytes String " + decimals
                                + " times will produce a String exceeding maximum size.");
                    }
                    // Builds one optional digit per decimal, so format(x, 3) uses the pattern
                    // "#,##0.###" and trailing zeros are dropped.
                    StringBuilder hashes = new StringBuilder(decimals);
                    for (int k = 0; k < decimals; k++) {
                        hashes.append("#");
                    }
                    repeat = hashes.toString();
                }
            }
            fraction.append(repeat);
            repeat = fraction.toString();
        }
        pattern.append(repeat);
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat(pattern.toString(), decimalFormatSymbols);
        // DecimalFormat rounds half-even by default; half-up makes 2.5 round to 3 instead of 2.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    public static double parseAmount(String value) {
        // Parses the longest numeric prefix of the value (commas removed); 0 when there is none.
        Pattern tokenPattern = Pattern.compile("^[+-]?(?:Infinity|(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)");
        String commaStripped = value.replace(",", "");

        // skip leading whitespace
        int prefixIndex = 0;
        int strLen = commaStripped.length();
        while (prefixIndex < strLen) {
            // Steps by code point, so a surrogate pair is never split while leading whitespace is
            // skipped.
            int cp = commaStripped.codePointAt(prefixIndex);
            if (!Character.isWhitespace(cp)) {
                break;
            }
            prefixIndex += Character.charCount(cp);
        }

        // Example: " 1,234.5kg" loses its comma and its leading space, the anchored pattern
        // matches "1234.5", and 1234.5 is returned; "abc" matches nothing and gives 0, while
        // "Infinity" gives positive infinity.
        Matcher matcher = tokenPattern.matcher(commaStripped.substring(prefixIndex, strLen));
        try {
            double num = 0;
            if (matcher.find()) {
                num = Double.parseDouble(matcher.group());
            }
            return num;
        } catch (NumberFormatException e) {
            // no parseable number
            return 0.0d;
        }
    }

    private void onContentLoaded(
            JSONObject content
    ) {
        // Cleared before the closed check so that load() can be tried again after a failed read.
        this.loading = false;
        if (this.closed) {
            return;
        }
        // A null result means the asset read or the parse failed in readContent.
        if (content == null) {
            if (this.view != null) {
                this.view.failure();
                return;
            }
            return;
        }
        // Stored even while the screen is hidden, so the next show() renders it without reading
        // again.
        this.content = content;
        if (this.view == null || !this.visible()) {
            return;
        }
        this.view.render();
    }

    // Runs on the worker thread and hands the parsed content (or null) back to the UI thread.
    private void readContent() {
        JSONObject object = null;
        // Any exception from opening, reading or parsing leaves object null, which onContentLoaded
        // then reports as a failure.
        try {
            object = new JSONObject(ApiClient.read(this.flow.activity.getAssets().open("cross-border/content.json"), 1048576));
        } catch (Exception e) {
        }
        JSONObject loaded = object;
        // The result is delivered on the UI thread, where the view is updated.
        this.flow.activity.runOnUiThread(() -> onContentLoaded(loaded));
    }

    private void onFeedbackTimeout(int value) {
        // Example: two ready() calls set the epoch to 1 and then 2; the first timer fires with 1,
        // fails this check and leaves the newer feedback running.
        if (value == this.feedbackEpoch && !this.closed) {
            this.readyUntil = 0L;
            if (this.view != null) {
                this.view.updateQuote();
            }
        }
    }

    public final boolean back() {
        return this.view != null && this.view.back();
    }

    public final void close() {
        // Set first so that any content or timeout callback already queued returns early.
        this.closed = true;
        pause();
        this.handler.removeCallbacksAndMessages(null);
        // Interrupts a read in progress; load() stops submitting reads because closed is set.
        this.worker.shutdownNow();
        if (this.view != null) {
            this.view.removeAllViews();
        }
    }

    public final void hide() {
        if (this.view != null) {
            this.view.pause();
            this.view.setVisibility(View.GONE);
        }
        // Restores the background captured by show() and clears it, so the next show() captures a
        // fresh copy.
        Drawable savedBackground = this.background;
        if (savedBackground != null) {
            this.flow.host.setBackground(savedBackground);
            this.background = null;
        }
    }

    public final void load() {
        if (!this.loading && !this.closed) {
            this.loading = true;
            this.worker.execute(this::readContent);
        }
    }

    public final void navigate(String target) {
        // Needs view to be set; a bare "#" jumps to "top", while "#rates" jumps to "rates".
        if (target.startsWith("#")) {
            this.view.jump(target.length() == 1 ? "top" : target.substring(1));
            return;
        }
        if (target.contains("world-map")) {
            this.flow.back();
            return;
        }
        // Only this exact path opens an external browser; any other target falls through and does
        // nothing.
        if (target.equals("/apps/gow/")) {
            try {
                this.flow.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example".concat(target))).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.flow.activity,
                        "\u672a\u627e\u5230\u53ef\u6253\u5f00\u6b64\u9875\u9762\u7684\u6d4f\u89c8\u5668", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void pause() {
        this.foreground = false;
        if (this.view != null) {
            this.view.pause();
        }
    }

    public final double rate() {
        // Needs content with a "rates" object; the result is the value for from divided by the
        // value for to, with a missing currency counted as 1.0, so CNY 2.0 and VND 0.5 give a rate
        // of 4.0.
        JSONObject rates = this.content.optJSONObject("rates");
        return rates.optDouble(this.from, 1.0d) / rates.optDouble(this.to, 1.0d);
    }

    public final String rateText() {
        // Until a swap, the default pair shows this fixed text instead of a value computed from
        // content.
        if (!this.quoteChanged && this.from.equals("CNY") && this.to.equals("VND")) {
            return "1 CNY = 3,451.20 VND";
        }
        // VND rates show 2 decimals and all other rates show 4, so a rate of 0.00029 reads
        // "0.0003".
        return "1 " + this.from + " = " + format(rate(), this.to.equals("VND") ? 2 : 4) + " " + this.to;
    }

    public final void ready() {
        // A new epoch for each call makes the timers from earlier calls stale.
        int myEpoch = feedbackEpoch + 1;
        this.feedbackEpoch = myEpoch;
        long now = SystemClock.uptimeMillis();
        // Uses feedbackMs from content, or 2200 ms when it is absent; content and view must
        // already be set.
        this.readyUntil = this.content.optLong("feedbackMs", 2200L) + now;
        this.view.updateQuote();
        this.handler.postDelayed(() -> onFeedbackTimeout(myEpoch),
                this.content.optLong("feedbackMs", 2200L));
    }

    public final String received() {
        // Example: an amount of "10,000" at a rate of 3451.2 into VND gives 34512000, formatted
        // with no decimals as "34,512,000"; other target currencies keep 2 decimals.
        return format(CrossBorder.parseAmount(this.amount) * rate(), this.to.equals("VND") ? 0 : 2);
    }

    public final void resume() {
        this.foreground = true;
        if (visible()) {
            if (this.view != null) {
                this.view.updateQuote();
                this.view.updateMotion();
            }
        }
    }

    public final void show() {
        this.flow.pending = "";
        this.flow.open("cross-border");
        this.foreground = this.flow.foreground;
        if (this.background == null) {
            // Captured only once per show/hide cycle; mutate() gives the copy its own state, so
            // changes to it do not reach other drawables that share the original state.
            this.background = this.flow.host.getBackground().getConstantState().newDrawable().mutate();
        }
        this.flow.host.setBackgroundColor(-657929);
        this.flow.scroll.setVisibility(View.GONE);
        View contentView = this.flow.contentView;
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        View imagesView = this.flow.images.view;
        if (imagesView != null) {
            imagesView.setVisibility(View.GONE);
        }
        // The view is created and added to the host once, then reused on later shows.
        if (this.view == null) {
            this.view = new CrossBorderView(this);
            this.flow.host.addView(this.view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        this.view.setVisibility(View.VISIBLE);
        // Cached content is rendered directly; otherwise a read starts, and onContentLoaded
        // renders the result if the page is still visible.
        if (this.content != null) {
            this.view.render();
        } else {
            load();
        }
    }

    public final void swap() {
        // Makes rateText() stop using the fixed label; swapping twice restores the pair but not
        // the fixed label.
        this.quoteChanged = true;
        String previousFrom = this.from;
        this.from = this.to;
        this.to = previousFrom;
        if (this.view != null) {
            this.view.updateQuote();
        }
    }

    public final boolean visible(
    ) {
        // Both the flow being visible and its current page being this screen are required;
        // onContentLoaded and resume() use this check to skip view updates.
        return this.flow.visible && this.flow.page.equals("cross-border");
    }

}
