/*
 * Builds a scrolling magazine page in code from a JSON asset that the constructor reads once. Each
 * call to render() tears down and rebuilds every view. Each section helper appends a tagged block
 * to the scroll body and registers it in the anchors map. remember() uses that map to record which
 * section is at the top of the viewport and how far through it the scroll is, so a rebuild can
 * return to the same spot. A generation counter, bumped by render, gate and release, lets posted
 * callbacks and background image decodes ignore results from an earlier build. The edition choice,
 * expanded cards, carousel index and decoded bitmaps live in fields, not views, so they outlast
 * each rebuild.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native news magazine page. It restores its scroll anchor and carousel position when it is rebuilt. */
final class GrowthNewsView extends FrameLayout {
    /**
     * Palette shared across sections as ARGB ints; other colours are written inline where used.
     */
    static final int INK = 0xff1d1d1f;
    static final int MUTED = 0xff6e6e73;
    static final int BLUE = 0xff0071e3;
    static final int LIGHT = 0xfff5f5f7;

    final GrowthNews model;
    final MainActivity activity;
    /**
     * Two worker threads decode image assets off the main thread. release() shuts the pool down
     * and nothing recreates it, so no image can load after release.
     */
    final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Decoded bitmaps keyed by asset path, kept across rebuilds so a re-render reuses them instead
     * of decoding again. Workers insert into it while holding the map's own monitor.
     */
    final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    /**
     * Asset paths whose open or decode threw inside a worker are recorded here.
     */
    final Set<String> failedImages = ConcurrentHashMap.newKeySet();
    /**
     * Section name to section view, in insertion order, which is page order. remember() depends on
     * that order, because the last section whose top is above the scroll position wins. Cleared by
     * every render and gate.
     */
    final Map<String, View> anchors = new LinkedHashMap<>();
    /**
     * Indices of highlight cards in their expanded state. Kept across rebuilds and emptied only by
     * resetPosition.
     */
    final Set<Integer> expanded = new HashSet<>();
    JSONObject content;
    ScrollView scroll;
    LinearLayout body;
    LinearLayout bar;
    LinearLayout editionArea;
    HorizontalScrollView carousel;
    ViewGroup focusTrack;
    TextView previous;
    TextView next;
    TextView brief;
    TextView deep;
    TextView editionCopy;
    /**
     * Saved scroll position: a section name, the pixel offset into it, and that offset as a
     * fraction of the section's height. render restores from the fraction because section heights
     * change when orientation changes.
     */
    String anchor = "top";
    int anchorOffset;
    float anchorProgress;
    int edition;
    int cardIndex;
    /**
     * Incremented by render, gate and release. Work that captured an older value treats itself as
     * stale and drops its result.
     */
    int generation;
    /**
     * Width seen at the last accepted size change. Together with landscape, it lets onSizeChanged
     * skip rebuilds when neither has changed.
     */
    int lastWidth;
    boolean landscape;
    /**
     * True while a rebuild or its scroll restore is pending. remember() ignores scroll events in
     * that window so layout churn cannot overwrite the saved anchor.
     */
    boolean restoring;
    boolean released;

    /**
     * Reads the bundled JSON through ApiClient.read with a limit argument of 1024 * 1024. Any
     * exception leaves content null, which render() turns into a status gate. The constructor
     * builds no page views itself; render() must be called for that.
     */
    public GrowthNewsView(GrowthNews model) {
        super(model.flow.activity);
        this.model = model;
        activity = model.flow.activity;
        setTag("growth-news");
        setBackgroundColor(0xffffffff);
        try {
            content = new JSONObject(ApiClient.read(activity.getAssets().open("news/content.json"), 1024 * 1024));
        } catch (Exception ignored) {
            // render() shows a status gate when the content could not be read.
        }
    }

    /**
     * Does nothing after release. It saves the current position, bumps the generation, replaces
     * all children with a fixed top bar over a scroll view, and appends the sections. The saved
     * position is restored in a posted step once layout has run.
     */
    public final void render() {
        if (released) return;
        if (content == null) {
            gate("本机新闻资源无法读取，请重新安装更新。", false);
            return;
        }
        // Captures the position while the old scroll view is still attached; after removeAllViews
        // there would be nothing to read.
        remember();
        final int renderId = ++generation;
        removeAllViews();
        anchors.clear();
        // Needs a positive height, so a view that has not been measured renders in portrait.
        landscape = getWidth() > getHeight() && getHeight() > 0;
        final LinearLayout root = column();
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), 0, dp(6), 0);
        bar.setBackgroundColor(0xfaffffff);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        // -1 in these layout params is MATCH_PARENT and -2 is WRAP_CONTENT.
        final TextView back = button("\u2039", "news-map", INK, () -> model.flow.back());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), -1));
        // Replaces the description that button() copied from the glyph with a spoken label.
        bar.getChildAt(0).setContentDescription("返回地图");
        final TextView title = text("LUMEN NEWS", 17, INK, true);
        title.setTag("news-brand");
        // Zero width with weight 1 lets the title take all space the fixed-size buttons leave.
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(button("概览", "news-overview", MUTED, () -> jump("top")));
        bar.addView(button("焦点", "news-focus", INK, () -> jump("highlights")));
        TextView subscribe = button("订阅", "news-subscribe", 0xffffffff, () -> jump("subscribe"));
        subscribe.setBackground(fill(BLUE, 24));
        LinearLayout.LayoutParams subscribeParams = new LinearLayout.LayoutParams(dp(58), dp(44));
        subscribeParams.setMargins(dp(3), 0, 0, 0);
        bar.addView(subscribe, subscribeParams);

        scroll = new ScrollView(activity);
        scroll.setTag("news-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Zero height with weight 1 makes the scroll view fill everything below the 56dp bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        scroll.addView(body, new LayoutParams(-1, -2));
        // The order of these calls sets both the visual order and the iteration order of anchors
        // that remember() relies on.
        hero();
        highlights();
        newsroom();
        photoStory();
        intelligence();
        editions();
        values();
        subscribe();
        // Stays true until the posted restore runs, so scroll callbacks fired during the first
        // layout do not replace the saved anchor.
        restoring = true;
        // Copied to locals so the posted restore uses the position saved before this rebuild, even
        // if the fields change first.
        final String targetAnchor = anchor;
        final float targetProgress = anchorProgress;
        // Posted so it runs after layout, when getTop and getHeight are real. Example: progress
        // 0.25 in a section at top 1200 with height 800 scrolls to 1400. A missing anchor falls
        // back to 0.
        scroll.post(() -> {
            // A newer render, a gate or release has replaced this build, so its restore must not
            // touch the current views.
            if (renderId != generation || released) return;
            View target = anchors.get(targetAnchor);
            scroll.scrollTo(0, target == null ? 0 : target.getTop() + Math.round(targetProgress * target.getHeight()));
            restoring = false;
            // Runs only after layout, because carousel positions come from measured card widths.
            // It jumps without animation.
            positionCarousel(false);
        });
        // Installed last, so every user scroll from here on updates the saved anchor.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> remember());
    }


    /**
     * Replaces the whole page with a back button, the title and a status line. It also adds a
     * retry button wired to model.load when retry is true. Nulling scroll turns remember() into a
     * no-op. Bumping the generation cancels any pending restore and image callbacks from the
     * previous page.
     */
    public final void gate(String status, boolean retry) {
        remember();
        generation++;
        removeAllViews();
        scroll = null;
        anchors.clear();
        LinearLayout root = column();
        root.setPadding(dp(24), dp(18), dp(24), dp(24));
        addView(root, new LayoutParams(-1, -1));
        root.addView(button("‹ 返回地图", "news-map", INK, () -> model.flow.back()));
        addText(root, "LUMEN NEWS", 32, INK, true, 36);
        TextView statusText = text(status, 17, MUTED, false);
        statusText.setTag("news-status");
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(20);
        root.addView(statusText, statusParams);
        if (retry) root.addView(button("重新连接", "news-retry", BLUE, model::load));
    }

    /**
     * Opening section, registered as anchor "top". It holds a subscribe link, a gradient wordmark,
     * the edition line, the lead feature beside or above a rail of smaller features, and the
     * breaking lines.
     */
    public final void hero() {
        LinearLayout section = section("top", 0xffffffff);
        section.setPadding(dp(20), dp(16), dp(20), dp(32));
        addText(section, "加入 LUMEN NEWS，第一时间获取全球重要现场与深度报道。", 13, MUTED, false, 0);
        section.addView(button("立即订阅 ›", "news-ribbon-subscribe", BLUE, () -> jump("subscribe")));
        TextView wordmark = text("LUMEN NEWS", landscape ? 76 : 56, INK, true);
        // The gradient width depends on layout, so the shader is rebuilt on every layout change.
        // It spans the smaller of the view width and the measured text width, and never less than
        // 1px. Example: a 300px view with 420px of text gets a 300px gradient, with the last
        // colour clamped beyond it.
        wordmark.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                wordmark.getPaint().setShader(new LinearGradient(0, 0, Math.max(1, Math.min(right - left, wordmark.getPaint().measureText("LUMEN NEWS"))), 0,
                        new int[]{0xff1541d7, 0xff7b36da, 0xffdc347e, 0xfff17426}, null, Shader.TileMode.CLAMP)));
        wordmark.setLetterSpacing(-0.065f);
        section.addView(wordmark);
        addText(section, content.optString("edition"), 12, MUTED, false, 10);

        LinearLayout columns = new LinearLayout(activity);
        // Landscape puts the lead and the rail side by side at weights 1.7 to 1; portrait stacks
        // them full width.
        columns.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams columnsParams = new LinearLayout.LayoutParams(-1, -2);
        columnsParams.topMargin = dp(24);
        section.addView(columns, columnsParams);
        columns.addView(feature(content.optJSONObject("lead"), true),
                landscape ? new LinearLayout.LayoutParams(0, -2, 1.7f) : new LinearLayout.LayoutParams(-1, -2));
        ViewGroup rail = column();
        LinearLayout.LayoutParams railParams = landscape ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2);
        railParams.leftMargin = landscape ? dp(16) : 0;
        railParams.topMargin = landscape ? 0 : dp(16);
        columns.addView(rail, railParams);
        for (int index = 0; index < content.optJSONArray("rail").length(); index++) {
            LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(-1, -2);
            // Only cards after the first get the 12dp gap, so the rail lines up with the lead's
            // top edge.
            card.topMargin = index == 0 ? 0 : dp(12);
            rail.addView(feature(content.optJSONArray("rail").optJSONObject(index), false), card);
        }
        addText(section, "BREAKING", 12, 0xffb22222, true, 20);
        for (int i = 0; i < content.optJSONArray("breaking").length(); i++) {
            addText(section, content.optJSONArray("breaking").optString(i), 13, MUTED, false, 9);
        }
    }

    /**
     * Builds a full-bleed photo card with a darkening overlay and its text pinned to the bottom.
     * Wide cards use a 460dp minimum height and 34sp titles; narrow ones use 260dp and 25sp. The
     * body line is added only when non-empty.
     */
    public final FrameLayout feature(JSONObject data, boolean wide) {
        FrameLayout card = new FrameLayout(activity);
        card.setMinimumHeight(dp(wide ? 460 : 260));
        card.setBackground(fill(0xff000000, 22));
        card.setClipToOutline(true);
        card.addView(photo(data, wide ? 460 : 260), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        // The overlay darkens toward the bottom, where the white text sits.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x08000000, 0x22000000, 0xf0000000}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = column();
        text.setPadding(dp(24), dp(52), dp(24), dp(26));
        addText(text, data.optString("label"), 12, 0xffdddddf, true, 0);
        addText(text, data.optString("title"), wide ? 34 : 25, 0xffffffff, true, 12);
        if (!data.optString("body").isEmpty()) addText(text, data.optString("body"), 16, 0xffdddddf, false, 18);
        card.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return card;
    }

    /**
     * Builds the horizontally scrolling highlight cards and the previous/next arrows. It also
     * keeps cardIndex in step with manual swipes through the carousel's scroll listener.
     */
    public final void highlights() {
        LinearLayout section = section("highlights", LIGHT);
        title(section, "先睹今日焦点。", false);
        section.addView(button("观看 LUMEN 影像故事 ↗", "news-photo-link", BLUE, () -> jump("photo-story")));
        carousel = new HorizontalScrollView(activity);
        carousel.setTag("news-carousel");
        carousel.setHorizontalScrollBarEnabled(false);
        carousel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        focusTrack = new LinearLayout(activity);
        carousel.addView(focusTrack, new FrameLayout.LayoutParams(-2, -2));
        section.addView(carousel, new LinearLayout.LayoutParams(-1, -2));
        // Landscape cards are a fixed 304dp. Portrait uses the view width in dp minus 58, clamped
        // to 230..330. Example: 1080px at density 2.75 gives 392.7 - 58 = 334.7, clamped to 330dp.
        // A width of 0 before layout gives 230.
        final int cardWidth = dp(landscape ? 304 : Math.max(230, Math.min(330, getWidth() / getResources().getDisplayMetrics().density - 58)));
        for (int index = 0; index < content.optJSONArray("highlights").length(); index++) {
            // Final copy of the loop index for the toggle lambda.
            final int position = index;
            JSONObject data = content.optJSONArray("highlights").optJSONObject(index);
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(fill(0xff000000, 26));
            card.setClipToOutline(true);
            card.setTag("news-card-" + index);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, dp(landscape ? 360 : 440));
            cardParams.rightMargin = dp(14);
            focusTrack.addView(card, cardParams);
            card.addView(photo(data, 440), new FrameLayout.LayoutParams(-1, -1));
            LinearLayout text = column();
            text.setPadding(dp(22), dp(26), dp(22), dp(70));
            text.setTag("news-card-copy-" + index);
            card.addView(text, new FrameLayout.LayoutParams(-1, -1));
            addText(text, data.optString("label"), 13, 0xffffffff, true, 0);
            addText(text, data.optString("title"), 26, 0xffffffff, true, 10);
            // The starting glyph comes from the expanded set, so a card expanded before a rebuild
            // still shows its close mark.
            TextView expand = button(expanded.contains(index) ? "×" : "+", "news-expand-" + index, 0xffffffff,
                    () -> toggleCard(position));
            expand.setTextSize(25);
            expand.setContentDescription("展开或收起" + data.optString("label"));
            expand.setBackground(fill(0xdd323235, 24));
            FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(dp(48), dp(48),
                    Gravity.BOTTOM | Gravity.END);
            expandParams.setMargins(0, 0, dp(16), dp(16));
            card.addView(expand, expandParams);
            // Applies the overlay for the card's saved expanded state.
            updateCard(index);
        }
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        previous = button("‹", "news-previous", INK, () -> moveCard(-1));
        next = button("›", "news-next", INK, () -> moveCard(1));
        previous.setContentDescription("上一张焦点");
        next.setContentDescription("下一张焦点");
        toolbar.addView(previous, new LinearLayout.LayoutParams(dp(52), dp(52)));
        toolbar.addView(next, new LinearLayout.LayoutParams(dp(52), dp(52)));
        section.addView(toolbar);
        // Derives cardIndex from the scroll offset over one step, which is the first card's width
        // plus its 14dp margin. Example: step 900, x 1300 rounds 1.44 to card 1, then clamps to
        // maxCard().
        carousel.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (focusTrack.getChildCount() > 0) {
                int step = focusTrack.getChildAt(0).getWidth() + dp(14);
                cardIndex = Math.max(0, Math.min(maxCard(), Math.round(x / (float) Math.max(1, step))));
                updateArrows();
            }
        });
        // Runs before layout, so its result is provisional; the posted restore in render()
        // recomputes it through positionCarousel.
        updateArrows();
    }

    /**
     * Dark section with a newsroom panel, a drawn map, the signal list, paragraphs and two fixed
     * statistics.
     */
    public final void newsroom() {
        LinearLayout section = section("newsroom", 0xff000000);
        title(section, "实时报道系统。\n快，更有判断力。", true);
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(20), dp(20), dp(24));
        panel.setBackground(fill(0xff111b21, 22));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.topMargin = dp(24);
        section.addView(panel, panelParams);
        addText(panel, "LUMEN / LIVE NEWSROOM     ● 新闻编辑台在线", 12, 0xff8ae8bd, true, 0);
        JSONObject room = content.optJSONObject("newsroom");
        addText(panel, room.optString("title"), 25, 0xffffffff, true, 22);
        addText(panel, room.optString("body"), 16, 0xffb7c7d3, false, 14);
        final JSONArray cities = room.optJSONArray("cities");
        // Draws a grid every 28dp and four markers at fixed fractional positions, labelled with
        // the first four city names. JSONArray.optString returns an empty string for indices past
        // the end, so a shorter list draws unlabelled markers.
        View map = new View(activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override public final void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                paint.setColor(0x18ffffff);
                paint.setStrokeWidth(dp(0.5f));
                for (int x = 0; x < getWidth(); x += dp(28)) canvas.drawLine(x, 0, x, getHeight(), paint);
                for (int y = 0; y < getHeight(); y += dp(28)) canvas.drawLine(0, y, getWidth(), y, paint);
                // Marker positions as fractions of the view size. Example: a 600px-wide view
                // places the first marker at x 72.
                float[] xs = {0.12f, 0.53f, 0.19f, 0.57f}, ys = {0.35f, 0.20f, 0.75f, 0.66f};
                paint.setTypeface(Typeface.MONOSPACE); paint.setTextSize(dp(10));
                for (int i = 0; i < 4; i++) {
                    float x = getWidth() * xs[i], y = getHeight() * ys[i];
                    paint.setColor(0x225ac8fa);
                    canvas.drawCircle(x, y, dp(12), paint);
                    paint.setColor(0xff5ac8fa);
                    canvas.drawCircle(x, y, dp(4), paint);
                    paint.setColor(0xffc7c7cc);
                    canvas.drawText(cities.optString(i), x + dp(10), y + dp(3), paint);
                }
            }
        };
        // Screen readers get the whole city list as its JSON text.
        map.setContentDescription(cities.toString());
        panel.addView(map, new LinearLayout.LayoutParams(-1, dp(190)));
        addText(panel, "LATEST SIGNALS / 最新信号", 13, 0xff9fb5c6, true, 26);
        for (int index = 0; index < content.optJSONArray("signals").length(); index++) {
            JSONObject signal = content.optJSONArray("signals").optJSONObject(index);
            addText(panel, signal.optString("time"), 12, 0xff84b8d8, true, 18);
            addText(panel, signal.optString("title"), 17, 0xffffffff, true, 8);
            addText(panel, signal.optString("body"), 13, 0xffa9bcc8, false, 8);
        }
        JSONArray paragraphs = room.optJSONArray("paragraphs");
        for (int index = 0; index < paragraphs.length(); index++) addText(section, paragraphs.optString(index), 17, 0xffbbbbc0, false, 22);
        LinearLayout statsRow = new LinearLayout(activity);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
        statsParams.topMargin = dp(30);
        section.addView(statsRow, statsParams);
        String[] numbers = {"24", "36+"}, labels = {"小时全球新闻流\n持续更新", "城市现场与合作信源\n组成报道网络"};
        for (int index = 0; index < 2; index++) {
            LinearLayout stat = column();
            stat.setPadding(0, 0, dp(10), 0);
            statsRow.addView(stat, new LinearLayout.LayoutParams(0, -2, 1));
            TextView number = text(numbers[index], 48, 0xffffffff, true);
            number.setTag("news-stat-" + index);
            // Single line keeps the 48sp figure from wrapping inside its half-width column.
            number.setSingleLine(true);
            stat.addView(number);
            addText(stat, labels[index], 14, 0xffbbbbc0, false, 10);
        }
    }

    /**
     * Light section with one wide feature card, then each story's label, title and body, then the
     * editorial copy.
     */
    public final void photoStory() {
        LinearLayout section = section("photo-story", LIGHT);
        title(section, "新闻不只发生在头条，\n也发生在每一天。", false);
        LinearLayout.LayoutParams featureParams = new LinearLayout.LayoutParams(-1, -2);
        featureParams.topMargin = dp(24);
        section.addView(feature(content.optJSONObject("photoStory"), true), featureParams);
        for (int index = 0; index < content.optJSONArray("stories").length(); index++) {
            JSONObject story = content.optJSONArray("stories").optJSONObject(index);
            addText(section, story.optString("label"), 12, MUTED, true, 24);
            addText(section, story.optString("title"), 20, INK, true, 8);
            addText(section, story.optString("body"), 13, MUTED, false, 8);
        }
        addText(section, content.optString("editorialCopy"), 17, MUTED, false, 28);
    }

    /**
     * Dark section with one card per intelligence entry; a card shows an image only when its entry
     * has an image key.
     */
    public final void intelligence() {
        LinearLayout section = section("intelligence", 0xff000000);
        addText(section, "LUMEN Intelligence", 15, 0xffaaaaaf, true, 0);
        addText(section, "每天都在帮助你，\n更轻松地理解世界。", 30, 0xffffffff, true, 14);
        for (int index = 0; index < content.optJSONArray("intelligence").length(); index++) {
            JSONObject data = content.optJSONArray("intelligence").optJSONObject(index);
            LinearLayout card = column();
            card.setPadding(dp(20), dp(20), dp(20), dp(24));
            // The first card is a solid rounded fill. Index 1 gets a blue diagonal gradient, and
            // every later index gets the same second colour pair.
            card.setBackground(index == 0 ? fill(0xff141b26, 22)
                    : new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{index == 1 ? 0xff021c4d : 0xff252345, index == 1 ? 0xff006aa9 : 0xffa63867}));
            card.setClipToOutline(true);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(20);
            section.addView(card, cardParams);
            if (data.has("image")) card.addView(photo(data, 220));
            addText(card, data.optString("title"), 25, 0xffffffff, true, 16);
            addText(card, data.optString("body"), 17, 0xffdddddf, false, 12);
        }
    }

    /**
     * Builds two edition cards from the first two entries, two toggle buttons and a description
     * line. It then re-applies the saved edition so the choice survives rebuilds.
     */
    public final void editions() {
        LinearLayout section = section("editions", 0xffffffff);
        title(section, "两种节奏。无限视野。", false);
        editionArea = new LinearLayout(activity);
        editionArea.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams(-1, -2);
        areaParams.topMargin = dp(24);
        areaParams.bottomMargin = dp(landscape ? 40 : 18);
        section.addView(editionArea, areaParams);
        for (int index = 0; index < 2; index++) {
            JSONObject data = content.optJSONArray("editions").optJSONObject(index);
            LinearLayout card = story(data, true);
            card.setTag("news-edition-card-" + index);
            GradientDrawable background = fill(0xffffffff, 16);
            background.setStroke(dp(1), 0xffdedee2);
            card.setBackground(background);
            TextView logo = text(data.optString("brand"), 25, INK, true);
            logo.setPadding(dp(18), dp(20), dp(18), dp(16));
            // Inserted at position 0 so the brand name sits above the photo that story() may have
            // added.
            card.addView(logo, 0);
            JSONArray lines = data.optJSONArray("lines");
            for (int line = 0; line < lines.length(); line++) {
                TextView item = text(lines.optString(line), 14, MUTED, false); item.setPadding(dp(18), 0, dp(18), dp(14));
                card.addView(item);
            }
            LinearLayout.LayoutParams cardParams = landscape ? new LinearLayout.LayoutParams(0, -2, 1)
                    : new LinearLayout.LayoutParams(-1, -2);
            // Only the second card gets a gap: on the left in landscape, on top in portrait.
            cardParams.leftMargin = landscape && index == 1 ? dp(20) : 0;
            cardParams.topMargin = !landscape && index == 1 ? dp(18) : 0;
            editionArea.addView(card, cardParams);
        }
        LinearLayout choice = new LinearLayout(activity);
        choice.setGravity(Gravity.CENTER);
        brief = button("晨间简报", "news-brief", INK, () -> chooseEdition(0));
        deep = button("深度周刊", "news-deep", INK, () -> chooseEdition(1));
        choice.addView(brief, new LinearLayout.LayoutParams(0, dp(52), 1));
        choice.addView(deep, new LinearLayout.LayoutParams(0, dp(52), 1));
        section.addView(choice, new LinearLayout.LayoutParams(-1, dp(52)));
        editionCopy = text("", 17, MUTED, false); editionCopy.setPadding(0, dp(22), 0, 0);
        section.addView(editionCopy);
        // Must run after brief, deep and editionCopy are assigned, because chooseEdition writes to
        // all three.
        chooseEdition(edition);
    }

    /**
     * Section registered as "about": a link that scrolls to the subscribe section, then icon,
     * title and body for each value entry.
     */
    public final void values() {
        LinearLayout section = section("about", LIGHT);
        title(section, "为什么选择 LUMEN NEWS。", false);
        section.addView(button("了解我们的编辑准则 ›", "news-principles", BLUE, () -> jump("subscribe")));
        for (int index = 0; index < content.optJSONArray("values").length(); index++) {
            JSONObject data = content.optJSONArray("values").optJSONObject(index);
            addText(section, data.optString("icon"), 36, BLUE, false, 24);
            addText(section, data.optString("title"), 23, INK, true, 12);
            addText(section, data.optString("body"), 17, MUTED, false, 12);
        }
    }

    /**
     * Adds the blue subscribe section, whose button calls model.openNews. It then adds a separate
     * footer section with its own "footer" anchor.
     */
    public final void subscribe() {
        LinearLayout section = section("subscribe", BLUE);
        title(section, "世界在发生。\nLUMEN 在现场。", true);
        addText(section, "现在订阅，保持知情，也保持判断。", 18, 0xffffffff, false, 18);
        final TextView action = button("进入 LUMEN NEWS ↗", "news-external", BLUE, model::openNews);
        action.setBackground(fill(0xffffffff, 28));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(52));
        actionParams.topMargin = dp(24);
        section.addView(action, actionParams);
        LinearLayout footer = section("footer", LIGHT);
        addText(footer, content.optString("disclaimer"), 12, MUTED, false, 0);
        // Year comes from the device clock at the time the page is built.
        addText(footer, "Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " LUMEN NEWS. 保留所有权利。",
                12, MUTED, false, 20);
        LinearLayout links = new LinearLayout(activity);
        String[] names = {"隐私政策", "使用条款", "联系我们"};
        for (int index = 0; index < 3; index++) {
            // All three footer links scroll back to the top section.
            links.addView(button(names[index], "news-footer-" + index, MUTED, () -> jump("top")),
                    new LinearLayout.LayoutParams(0, -2, 1));
        }
        footer.addView(links);
        addText(footer, "LUMEN NEWS / GLOBAL", 12, MUTED, true, 12);
    }

    /**
     * Appends a padded, full-width block to the scroll body and records it as an anchor. A
     * repeated name would replace the view in the map but keep the key's first position in
     * LinkedHashMap order.
     */
    public final LinearLayout section(String name, int color) {
        LinearLayout section = column();
        section.setPadding(dp(20), dp(32), dp(20), dp(36));
        section.setBackgroundColor(color);
        section.setTag("news-section-" + name);
        body.addView(section, new LinearLayout.LayoutParams(-1, -2));
        anchors.put(name, section);
        return section;
    }

    public final LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public final void title(LinearLayout section, String titleText, boolean dark) {
        // Heading at 32sp in landscape and 29sp in portrait; dark selects white text for dark
        // backgrounds.
        addText(section, titleText, landscape ? 32 : 29, dark ? 0xffffffff : INK, true, 0);
    }

    /**
     * Rounded light card with an optional image and text block. The image is 260dp for wide
     * landscape, 220dp for wide portrait and 155dp otherwise.
     */
    public final LinearLayout story(JSONObject data, boolean wide) {
        LinearLayout story = column();
        story.setBackground(fill(LIGHT, 18));
        story.setClipToOutline(true);
        if (data.has("image")) story.addView(photo(data, wide ? (landscape ? 260 : 220) : 155));
        LinearLayout text = column();
        text.setPadding(dp(18), dp(18), dp(18), dp(20));
        story.addView(text);
        addText(text, data.optString("label"), 12, MUTED, true, 0);
        addText(text, data.optString("title"), wide ? 26 : 20, INK, true, 8);
        if (!data.optString("body").isEmpty()) addText(text, data.optString("body"), 16, MUTED, false, 12);
        return story;
    }

    /**
     * Adds a full-width text row whose top margin is given in dp and converted here.
     */
    public final void addText(LinearLayout parent, String value, float size, int color, boolean bold, int topDp) {
        TextView view = text(value, size, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    public final TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        // setTextSize with one argument interprets the size in sp. Line spacing adds 3dp on top of
        // a 1.08 multiplier.
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.08f);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Every tappable control is built here: centred bold text, a tag for lookup, at least 48dp in
     * each direction, and a ripple over a transparent rounded fill. Clicks are dropped once
     * released is set.
     */
    public final TextView button(String value, String tag, int color, Runnable action) {
        TextView view = text(value, 14, color, true);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        view.setMinHeight(dp(48));
        view.setMinWidth(dp(48));
        view.setContentDescription(value);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220071e3), fill(0x00000000, 24), null));
        view.setOnClickListener(ignored -> { if (!released) action.run(); });
        return view;
    }

    /**
     * Rounded solid background; the radius is given in dp.
     */
    public final GradientDrawable fill(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    /**
     * Set.remove returns false when the index was absent, in which case it is added, so one call
     * flips the state before the card is redrawn.
     */
    private void toggleCard(int index) { if (!expanded.remove(index)) expanded.add(index); updateCard(index); }
    /**
     * Clamps the target into 0..maxCard() before scrolling. Example: index 0 with delta -1 stays
     * 0.
     */
    public final void moveCard(int delta) { cardIndex = Math.max(0, Math.min(maxCard(), cardIndex + delta)); positionCarousel(true); }

    public final void updateArrows() {
        // previous is null until highlights() has run, so there is nothing to update yet.
        if (previous == null) return;
        // Disabled arrows are dimmed to 35% opacity as well as made unclickable.
        previous.setEnabled(cardIndex > 0); previous.setAlpha(previous.isEnabled() ? 1f : 0.35f);
        next.setEnabled(cardIndex < maxCard()); next.setAlpha(next.isEnabled() ? 1f : 0.35f);
    }
    /**
     * Finds the card by its child index in the track and ignores indices with no child. Expanded
     * cards get a flat dark overlay; collapsed ones get a gradient, and the button flips between
     * the two glyphs.
     */
    public final void updateCard(int index) {
        if (focusTrack == null) return;
        View card = focusTrack.getChildAt(index);
        if (card == null) return;
        View copy = card.findViewWithTag("news-card-copy-" + index);
        if (expanded.contains(index)) copy.setBackgroundColor(0xc2000000);
        else copy.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0x00000000, 0x22000000}));
        TextView expand = card.findViewWithTag("news-expand-" + index);
        if (expand != null) { expand.setText(expanded.contains(index) ? "×" : "+"); expand.setSelected(expanded.contains(index)); }
    }

    /**
     * The last index that can sit at the left edge while the track still fills the viewport.
     * Example: 6 cards with a step of 900 in a 2000px carousel show 2 at once, giving max index 4.
     * Before layout the carousel width is 0, so the count falls back to 1 visible.
     */
    public final int maxCard() {
        if (focusTrack == null || focusTrack.getChildCount() == 0) return 0;
        int step = focusTrack.getChildAt(0).getWidth() + dp(14);
        int visible = Math.max(1, carousel.getWidth() / Math.max(1, step));
        return Math.max(0, focusTrack.getChildCount() - visible);
    }

    public final void positionCarousel(boolean smooth) {
        if (carousel == null || focusTrack.getChildCount() == 0) return;
        // Re-clamped here because a width change since the index was saved can lower the maximum.
        cardIndex = Math.min(cardIndex, maxCard());
        // Cards share one width and a 14dp right margin, so index times step is the card's left
        // edge.
        int x = cardIndex * (focusTrack.getChildAt(0).getWidth() + dp(14));
        if (smooth) carousel.smoothScrollTo(x, 0); else carousel.scrollTo(x, 0);
        updateArrows();
    }

    public final void jump(String name) {
        View target = anchors.get(name);
        // Sets the anchor at once, so a rebuild before the smooth scroll settles still targets
        // this section. Later scroll events then refine it through remember().
        if (target != null) { anchor = name; anchorOffset = 0; anchorProgress = 0; scroll.smoothScrollTo(0, target.getTop()); }
    }

    /**
     * Stores the value even before the edition views exist, so the next editions() call applies
     * it. In landscape the unchosen card fades to 62%, tilts 2 degrees away from the other and
     * drops 22dp; portrait resets all of these. Any running animation is cancelled first so rapid
     * taps do not compete.
     */
    public final void chooseEdition(int value) {
        edition = value;
        if (editionArea == null) return;
        for (int i = 0; i < editionArea.getChildCount(); i++) {
            View card = editionArea.getChildAt(i); boolean chosen = i == value;
            card.animate().cancel();
            card.animate().alpha(landscape && !chosen ? .62f : 1f)
                    .rotation(landscape && !chosen ? (i == 0 ? -2f : 2f) : 0f)
                    .translationY(landscape && !chosen ? dp(22) : 0f)
                    .setDuration(ValueAnimator.areAnimatorsEnabled() ? 260 : 0).start();
        }
        brief.setBackground(fill(value == 0 ? INK : LIGHT, 26));
        brief.setTextColor(value == 0 ? 0xffffffff : INK); brief.setSelected(value == 0);
        deep.setBackground(fill(value == 1 ? INK : LIGHT, 26));
        deep.setTextColor(value == 1 ? 0xffffffff : INK); deep.setSelected(value == 1);
        editionCopy.setText(value == 0 ? "五分钟掌握世界要点。精炼、准确、信息密度恰到好处，为每一天建立清晰坐标。"
                : "从一个问题出发，走进报道、数据与人物。每周一次，完整理解值得深入的故事。");
    }

    /**
     * Returns an image sized to the given dp height at once. A cached bitmap is set immediately;
     * otherwise a worker decodes the asset and posts the result back. An empty path leaves the
     * placeholder colour.
     */
    public final ImageView photo(JSONObject data, int heightDp) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(fill(0xffd7ddd8, 0));
        image.setContentDescription(data.optString("alt"));
        image.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(heightDp)));
        final String path = data.optString("image");
        if (path.isEmpty()) return image;
        // The path is stored as the tag so a late result is applied only if this view still
        // expects that path.
        image.setTag(path);
        Bitmap cached = bitmaps.get(path);
        if (cached != null) image.setImageBitmap(cached);
        else {
            // Captured so a decode that finishes after a rebuild is dropped instead of filling a
            // detached view.
            final int requestGeneration = generation;
            images.execute(() -> {
                try {
                    // Checked again on the worker, since another task may have cached this path
                    // after the check on the main thread.
                    Bitmap bitmap = bitmaps.get(path);
                    if (bitmap == null) {
                        // Read the bounds first, then decode with a power-of-two sample so neither side exceeds 1440px.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try (InputStream stream = activity.getAssets().open(path)) {
                            BitmapFactory.decodeStream(stream, null, options);
                        }
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides fit within 1440px. Example:
                        // 4000x3000 goes 1, 2, 4 and stops at 1000x750.
                        while (options.outWidth / options.inSampleSize > 1440 || options.outHeight / options.inSampleSize > 1440) {
                            options.inSampleSize *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        try (InputStream stream = activity.getAssets().open(path)) {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                        // A null decode is turned into an exception so it lands in the failure set
                        // like a read error.
                        if (bitmap == null) throw new IOException();
                        // Two workers can decode the same path at once; the first bitmap stored
                        // wins and the duplicate is recycled.
                        synchronized (bitmaps) {
                            Bitmap existing = bitmaps.get(path);
                            if (existing == null) bitmaps.put(path, bitmap);
                            else { bitmap.recycle(); bitmap = existing; }
                        }
                    }
                    final Bitmap loaded = bitmap;
                    post(() -> {
                        if (!released && requestGeneration == generation && path.equals(image.getTag())) image.setImageBitmap(loaded);
                    });
                } catch (Exception e) {
                    failedImages.add(path);
                }
            });
        }
        return image;
    }

    /**
     * Records the last section in page order whose top is at or above the scroll position plus
     * 4dp. Example: y 1500 with sections at 0, 900 and 1800 picks the second, with offset 600 and
     * progress 600 over its height. Does nothing while scroll is null or a restore is pending.
     */
    public final void remember() {
        if (scroll == null || restoring) return;
        int y = scroll.getScrollY();
        for (Map.Entry<String, View> entry : anchors.entrySet()) {
            if (entry.getValue().getTop() <= y + dp(4)) {
                anchor = entry.getKey(); anchorOffset = y - entry.getValue().getTop();
                anchorProgress = (float) anchorOffset / Math.max(1, entry.getValue().getHeight());
            }
        }
    }

    /**
     * Returns every saved view state to its defaults; the next render then opens at the top with
     * the first edition and all cards collapsed.
     */
    public final void resetPosition() { anchor = "top"; anchorOffset = 0; anchorProgress = 0; edition = 0; cardIndex = 0; expanded.clear(); }
    public final void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    /**
     * All dp conversions go through model.flow.dp.
     */
    public final int dp(float value) { return model.flow.dp(value); }

    /**
     * Rebuilds the page when the width or the orientation changes, and ignores zero sizes and
     * height-only changes. It saves the position first and blocks further saves, then posts the
     * rebuild. If the model is not visible or ready when the post runs, it lifts the block without
     * rebuilding. While the model is not ready, lastWidth is left unchanged.
     */
    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); if (w <= 0 || h <= 0) return;
        boolean nextLandscape = w > h; if (w == lastWidth && nextLandscape == landscape) return;
        if (!model.ready) return; remember(); restoring = true; lastWidth = w; post(() -> {
            if (model.visible() && model.ready) render(); else restoring = false;
        });
    }

    /**
     * After this, clicks and pending callbacks are ignored and the worker pool is stopped; the
     * view cannot be used again.
     */
    public final void release() { released = true; generation++; images.shutdownNow(); bitmaps.clear(); }
}
