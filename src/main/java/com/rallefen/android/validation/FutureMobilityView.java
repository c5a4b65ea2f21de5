/*
 * Builds a native, scrollable product page from a JSON tree held by the model (`announcement`,
 * `main` and `footer` nodes), turning each node into views according to its `tag` and
 * space-separated `cls` tokens. `render` clears all per-build registries and rebuilds everything,
 * then restores the reader's place through named anchor views and a posted callback guarded by a
 * generation counter. Scrolling drives a progress strip, parallax on two product images and
 * one-time counting animations. A self-reposting frame callback animates some artworks and ticket
 * digits, but runs only while the page is visible, in the foreground and has such views on screen.
 * A nested carousel pages five highlight cards by buttons, dots or horizontal swipes, with the
 * current card kept in `model.card`.
 */
package com.rallefen.android.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root view of the page. Every builder method appends into registries held here (anchors, arts,
 * digits, dots, counts, themes), and `render` empties them first, so they only ever describe the
 * current build.
 */
final class FutureMobilityView extends FrameLayout {
    static final int PAPER = 0xfff5f5f7;
    static final int MUTED = 0xff6e6e73;
    static final int INK = 0xff1d1d1f;
    static final int BLUE = 0xff0071e3;
    static final int YELLOW = 0xffffd400;
    /**
     * Supplies the JSON content, product bitmap, navigation, visibility flags and the shared UI
     * state (`card`, `metal`) that survives rebuilds.
     */
    final FutureMobility model;
    ScrollView scroll;
    LinearLayout body;
    LinearLayout bar;
    View progress;
    /**
     * Named positions for `jump`, `remember` and `restoreReading`. Insertion order matters:
     * `remember` walks it in order and lets a later entry win a tie on equal top.
     */
    final LinkedHashMap<String, View> anchors = new LinkedHashMap<>();
    /**
     * Maps each generated `mobility-link-N` tag to its href; refilled on every render.
     */
    final LinkedHashMap<String, String> linkTargets = new LinkedHashMap<>();
    /**
     * Every artwork made by `art()`, scanned by `frame` and `animatedVisible` for the kinds that
     * animate.
     */
    final ArrayList<FutureMobilityArt> arts = new ArrayList<>();
    final ArrayList<View> reveals = new ArrayList<>();
    /**
     * Ticket digit cells from carousel card 2; `frame` bobs them in a staggered wave.
     */
    final ArrayList<TextView> digits = new ArrayList<>();
    final ArrayList<TextView> dots = new ArrayList<>();
    /**
     * Count labels whose tag carries the target number; `updateScroll` starts their animation the
     * first time each appears on screen.
     */
    final ArrayList<TextView> counts = new ArrayList<>();
    /**
     * Running counter animators, kept so `pause` can finish them at once; each removes itself when
     * it ends.
     */
    final ArrayList<ValueAnimator> counterAnimations = new ArrayList<>();
    /**
     * Tags of counts already animated. `render` does not clear it, so a given count animates only
     * once for the life of this view, even across rebuilds.
     */
    final HashSet<String> counted = new HashSet<>();
    /**
     * Swatch button per metal name, used by `updateTheme` to mark the selected one.
     */
    final HashMap<String, TextView> themes = new HashMap<>();
    TextView prev;
    TextView next;
    View phone;
    Carousel carousel;
    ImageView heroImage;
    ImageView designImage;
    boolean landscape;
    int layoutWidth;
    /**
     * Bumped on each render; a posted restore whose captured value no longer matches belongs to an
     * older build and does nothing.
     */
    int generation;
    int links;
    /**
     * True from the start of `render` until `restoreReading` runs, so scroll events caused by the
     * rebuild itself do not overwrite the saved reading position.
     */
    boolean rebuilding;
    /**
     * Whether a `tick` callback is already posted; prevents `resume` from queuing it twice.
     */
    boolean ticking;
    /**
     * Anchor name plus a fraction of that anchor's height describe the reading position; this
     * survives rebuilds where raw scroll offsets would not, since view heights change with width
     * and orientation.
     */
    String readingAnchor = "top";
    float readingFraction;
    /**
     * Reused by `onscreen` so the per-frame visibility checks allocate nothing.
     */
    final Rect visibleRect = new Rect();
    final Runnable tick = this::frame;

    /**
     * The model's flow activity serves as the context for every view created here.
     */
    public FutureMobilityView(FutureMobility model) {
        super(model.flow.activity);
        this.model = model;
        setBackgroundColor(0xffffffff);
        setClipChildren(true);
    }

    /**
     * Rebuilds the whole page from `model.content`. Returns early when there is no content or no
     * size yet; `onSizeChanged` posts another render once a width is known.
     */
    public final void render() {
        if (model.content == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Stops the frame loop, carousel motion and counters before the views they touch are
        // thrown away.
        pause();
        rebuilding = true;
        generation++;
        removeAllViews();
        anchors.clear();
        linkTargets.clear();
        arts.clear();
        reveals.clear();
        digits.clear();
        dots.clear();
        counts.clear();
        themes.clear();
        links = 0;
        heroImage = null;
        designImage = null;
        // Captured once per build; `section` derives its side margins from it.
        layoutWidth = getWidth();
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Root column stacks the top bar, a 2dp progress strip and the scroll area, which takes
        // all remaining height.
        LinearLayout root = col();
        addView(root, new LayoutParams(-1, -1));

        bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(3), dp(8), dp(3));
        bar.setBackgroundColor(0xfffafafc);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        TextView back = button("‹", "mobility-map", false, () -> model.flow.back());
        back.setTextColor(INK);
        back.setTextSize(29);
        back.setContentDescription("返回到地图");
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView brand = button("TIME App", "mobility-top", false, () -> jump("top"));
        brand.setTextColor(INK);
        brand.setTextSize(18);
        brand.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        brand.setPadding(dp(6), 0, 0, 0);
        bar.addView(brand, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Extra jump buttons only fit in landscape; portrait keeps just back, brand and launch.
        if (landscape) {
            bar.addView(button("概览", "mobility-nav-highlights", false, () -> jump("highlights")));
            bar.addView(button("功能", "mobility-nav-performance", false, () -> jump("performance")));
        }
        bar.addView(button("立即体验", "mobility-launch", true, () -> jump("launch")), new LinearLayout.LayoutParams(-2, dp(44)));

        progress = new View(getContext());
        progress.setBackgroundColor(YELLOW);
        // Pivot at the left edge so `updateScroll`'s scaleX grows the strip rightward from 0 to
        // full width as the page is read.
        progress.setPivotX(0);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));

        scroll = new ScrollView(getContext());
        scroll.setTag("mobility-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 lets the ScrollView fill whatever the bar and strip leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = col();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout announce = col();
        announce.setPadding(dp(18), dp(12), dp(18), dp(8));
        announce.setBackgroundColor(PAPER);
        add(body, announce, 0);
        children(announce, model.content.optJSONObject("announcement"), false);
        // Only direct TextView children of the announcement are restyled small and centered; text
        // nested inside child layouts keeps the sizes `node` gave it.
        for (int index = 0; index < announce.getChildCount(); index++) {
            View child = announce.getChildAt(index);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
            }
        }

        // `main` is flattened into the body through `children`, while the footer node is built as
        // a section so it gets section padding, background and the `footer` anchor.
        children(body, model.content.optJSONObject("main"), false);
        section(body, model.content.optJSONObject("footer"));

        // Copies taken now so the posted restore uses this build's generation and the position
        // saved before the rebuild, even if fields change meanwhile.
        int renderedGeneration = generation;
        String anchor = readingAnchor;
        float fraction = readingFraction;
        // Posted so it runs after layout; `topInBody` needs measured positions to turn the anchor
        // and fraction back into a scroll offset.
        scroll.post(() -> restoreReading(renderedGeneration, anchor, fraction));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!rebuilding) {
                remember();
                updateScroll();
            }
        });
    }

    /**
     * Starts the frame loop only when it is not already running, the page is visible and in the
     * foreground, system animations are on, and at least one animated view is on screen.
     */
    public final void resume() {
        if (ticking || !model.visible() || !model.foreground || !ValueAnimator.areAnimatorsEnabled()
            || !animatedVisible()) {
            return;
        }
        ticking = true;
        postOnAnimation(tick);
    }

    /**
     * Removes any queued frame, snaps the carousel to its current card and finishes all counter
     * animations.
     */
    public final void pause() {
        removeCallbacks(tick);
        ticking = false;
        if (carousel != null) {
            carousel.stop();
        }
        // Iterates a copy because `end()` fires each animator's end listener, which removes it
        // from `counterAnimations` during the loop; ending also jumps each counter to its final
        // value.
        for (ValueAnimator animator : new ArrayList<>(counterAnimations)) {
            animator.end();
        }
        counterAnimations.clear();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Rebuilds only on a width change or before the first build; a height-only change keeps
        // the current views. Posted so the rebuild happens outside the size-change pass.
        if (width != oldWidth || scroll == null) {
            post(this::render);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }

    /**
     * One animation step. `ticking` is cleared first so the closing `resume` can post the next
     * frame, or let the loop stop when nothing animated is visible.
     */
    public final void frame() {
        ticking = false;
        if (!model.visible() || !model.foreground || getVisibility() != VISIBLE
            || !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        // Time in seconds, wrapped every 180 s so the float stays precise; uptime 200500 ms gives
        // 20500 % ... → 20.5 s.
        float time = (SystemClock.uptimeMillis() % 180000) / 1000f;
        for (FutureMobilityArt art : arts) {
            // Only radar, core and signal artworks animate here; the other kinds (sos, map, night)
            // are drawn once and left alone.
            if ((art.kind.equals("radar") || art.kind.equals("core") || art.kind.equals("signal")) && onscreen(art)) {
                art.phase = time;
                art.invalidate();
            }
        }
        for (int index = 0; index < digits.size(); index++) {
            TextView digit = digits.get(index);
            if (onscreen(digit)) {
                // Sine moved into 0..1, each digit lagging the previous by 0.45 rad; at time 0
                // digit 0 gets 0.5, so it sits 1.5dp above rest, and the lift never exceeds 3dp.
                double wave = Math.sin(time * 2.6 - index * 0.45) * 0.5 + 0.5;
                digit.setTranslationY(dp(-3) * (float) wave);
            }
        }
        resume();
    }

    /**
     * Decides whether a frame loop is worth running: true as soon as one animating artwork or one
     * ticket digit is on screen.
     */
    public final boolean animatedVisible() {
        for (FutureMobilityArt art : arts) {
            if ((art.kind.equals("radar") || art.kind.equals("core") || art.kind.equals("signal")) && onscreen(art)) {
                return true;
            }
        }
        for (TextView digit : digits) {
            if (onscreen(digit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown names are ignored. The reading position is set up front; scroll events during the
     * smooth scroll then refine it through `remember`.
     */
    public final void jump(String name) {
        View target = anchors.get(name);
        if (target == null) {
            return;
        }
        scroll.smoothScrollTo(0, topInBody(target));
        readingAnchor = name;
        readingFraction = 0;
    }

    // Restores the reading position after a rebuild, unless a newer rebuild has started meanwhile.
    private void restoreReading(int renderedGeneration, String anchor, float fraction) {
        if (renderedGeneration != generation) {
            return;
        }
        View target = anchors.get(anchor);
        // Missing anchor falls back to the top. Example: anchor top 1200px, height 800px, fraction
        // 0.25 gives 1200 + 200 = 1400.
        int restored = target == null ? 0 : topInBody(target) + Math.round(fraction * target.getHeight());
        scroll.scrollTo(0, restored);
        // Cleared only after `scrollTo`, so the scroll change it causes is still ignored by the
        // listener and cannot overwrite the position being restored.
        rebuilding = false;
        updateScroll();
        resume();
    }

    /**
     * Records the last anchor whose top is at or above the current scroll plus 5dp, together with
     * how far into that anchor the reader is. Example: scroll 1400px, anchor top 1200px, height
     * 800px gives fraction 0.25.
     */
    public final void remember() {
        int current = scroll.getScrollY();
        int bestTop = -1;
        for (Map.Entry<String, View> entry : anchors.entrySet()) {
            int top = topInBody(entry.getValue());
            // `>=` lets a nested anchor starting at the same top as its enclosing section, and
            // listed after it, replace it.
            if (top <= current + dp(5) && top >= bestTop) {
                bestTop = top;
                readingAnchor = entry.getKey();
                // Height floored at 1 so an unmeasured anchor gives a finite fraction instead of
                // dividing by zero.
                readingFraction = (float) (current - top) / Math.max(1, entry.getValue().getHeight());
            }
        }
    }

    public final void updateScroll() {
        if (scroll == null) {
            return;
        }
        // Fraction of scrollable distance read, capped at 1; scroll 500px with body 3000px and
        // viewport 1000px gives 0.25. The divisor is floored at 1 for bodies shorter than the
        // viewport.
        progress.setScaleX(Math.min(1, scroll.getScrollY()
            / (float) Math.max(1, body.getHeight() - scroll.getHeight())));
        if (heroImage != null) {
            // Parallax: the hero drifts down at 13% of the scroll, at most 40dp, and shrinks by
            // scroll/16000dp, capped at 5.5%, a cap reached after 880dp of scrolling.
            heroImage.setTranslationY(Math.min(dp(40), scroll.getScrollY() * .13f));
            heroImage.setScaleX(1 - Math.min(.055f, scroll.getScrollY() / (float) dp(16000)));
            heroImage.setScaleY(heroImage.getScaleX());
        }
        if (designImage != null) {
            // `focus` is how far the design image's center lies above the viewport center, as a
            // fraction of viewport height clamped to ±1, mapped to an offset of up to 28dp; a
            // centered image gets no offset.
            int top = topInBody(designImage) - scroll.getScrollY();
            float focus = scroll.getHeight() / 2f - top - designImage.getHeight() / 2f;
            float ratio = Math.max(-1, Math.min(1, focus / scroll.getHeight()));
            designImage.setTranslationY(ratio * dp(-28));
        }
        for (TextView count : counts) {
            String tag = String.valueOf(count.getTag());
            // Each count starts at most once, the first time it is on screen; its tag keys
            // `counted`.
            if (!onscreen(count) || counted.contains(tag)) {
                continue;
            }
            counted.add(tag);
            // The tag is marked even when animations are off, so the label simply keeps the final
            // text set in `node`.
            if (ValueAnimator.areAnimatorsEnabled()) {
                // The target number is the suffix of the "mobility-count-" tag.
                int target = Integer.parseInt(tag.substring(tag.lastIndexOf('-') + 1));
                ValueAnimator animator = ValueAnimator.ofInt(0, target);
                animator.setDuration(1000);
                animator.addUpdateListener(value -> applyCounterText(count, target, value));
                counterAnimations.add(animator);
                // Self-removal keeps `counterAnimations` holding only running animators; it also
                // fires when `pause` ends them early.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        counterAnimations.remove(animator);
                    }
                });
                animator.start();
            }
        }
        // Scrolling may bring animated art into view, so the frame loop is offered a restart.
        resume();
    }

    /**
     * Writes the animated integer with the same unit `node` used for the static text: target 2
     * appends " min", target 100 appends "%", others nothing; value 42 of target 100 shows "42%".
     */
    private static void applyCounterText(TextView count, int target, ValueAnimator value) {
        String unit = target == 2 ? " min" : target == 100 ? "%" : "";
        count.setText(value.getAnimatedValue() + unit);
    }

    /**
     * Builds a padded, full-width block for a `section` or `footer` node. Class tokens choose dark
     * styling, centered content and background; its id, plus the `closer` and `footer` cases,
     * become jump anchors.
     */
    public final void section(LinearLayout parent, JSONObject node) {
        boolean dark = has(node, "mobility");
        boolean hero = has(node, "hero");
        boolean centered = hero || has(node, "design-intro") || has(node, "final");
        LinearLayout section = col();
        // Keeps content inside a 1020dp column: on a screen 1200dp wide the margins are
        // (1200−1020)/2 = 90dp; narrow screens get the 20dp minimum.
        int margin = Math.max(dp(20), (layoutWidth - dp(1020)) / 2);
        section.setPadding(margin, dp(hero ? 48 : node.optString("tag").equals("footer") ? 28 : 64),
            margin, dp(64));
        // Black for `mobility` sections, light grey for highlights, closer, essentials and the
        // footer, white otherwise.
        int background = dark ? 0xff000000
            : has(node, "highlights") || has(node, "closer") || has(node, "essentials")
                || node.optString("tag").equals("footer") ? 0xfff5f5f7 : 0xffffffff;
        section.setBackgroundColor(background);
        // Hero replaces the plain background with a white-to-grey vertical gradient.
        if (hero) {
            section.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffffffff, 0xffffffff, 0xfff7f7f9}));
        }
        add(parent, section, 0);
        register(node, section);
        if (has(node, "closer")) {
            anchors.put("closer", section);
        }
        if (node.optString("tag").equals("footer")) {
            anchors.put("footer", section);
        }
        if (centered) {
            section.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        children(section, node, dark);
        // Centering runs after `children` so it reaches every TextView the section just built.
        if (centered) {
            centerText(section);
        }
    }

    /**
     * Centers TextViews recursively, but only descends through LinearLayouts; text inside
     * FrameLayouts such as the hero stage, carousel or phone mock-up keeps its own gravity.
     */
    public final void centerText(LinearLayout parent) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child instanceof TextView) {
                ((TextView) child).setGravity(Gravity.CENTER);
            } else if (child instanceof LinearLayout) {
                centerText((LinearLayout) child);
            }
        }
    }

    /**
     * Turns one JSON node into views. Hidden nodes and `br` give nothing; the first matching
     * branch wins, so class checks earlier in the chain take priority over plain tag checks later
     * on. Unmatched nodes are treated as containers and flattened into the parent.
     */
    public final void node(LinearLayout parent, JSONObject node, boolean dark) {
        if (node.optBoolean("hidden")) {
            return;
        }
        String tag = node.optString("tag");
        String className = node.optString("cls");
        int ink = dark ? 0xfff5f5f7 : INK;
        if (tag.equals("br")) {
            return;
        }
        if (tag.equals("section") || tag.equals("footer")) {
            section(parent, node);
            return;
        }
        if (has(node, "hero-stage")) {
            hero(parent, node);
        } else if (has(node, "cards-viewport")) {
            makeCarousel(parent, node);
        } else if (has(node, "carousel-controls")) {
            return;
        } else if (has(node, "viewer")) {
            viewer(parent, node);
        } else if (has(node, "night-map")) {
            night(parent, node);
        } else if (tag.equals("img")) {
            ImageView productImage = product(node.optString("label"));
            add(parent, productImage, 24);
            // Height is set after `add`, which is what creates the layout params.
            productImage.getLayoutParams().height = dp(landscape ? 420 : 300);
            if (has(node, "design-product")) {
                designImage = productImage;
            }
        } else if (has(node, "performance-grid") || has(node, "essential-grid") || has(node, "foot-links")) {
            // Footer link grids always use two columns; performance and essential grids use two
            // only in landscape.
            grid(parent, node, dark, has(node, "foot-links") || landscape ? 2 : 1);
        } else if (has(node, "performance-card") || has(node, "essential")) {
            LinearLayout card = col();
            boolean cardDark = has(node, "dark");
            card.setPadding(dp(26), dp(30), dp(26), dp(26));
            // Dark cards are near-black and their children get light text; essential cards are
            // white, other performance cards light grey.
            int cardBackground = cardDark ? 0xff0b0b0d
                : has(node, "essential") ? 0xffffffff : 0xfff5f5f7;
            card.setBackground(fill(cardBackground, 28));
            add(parent, card, 20);
            register(node, card);
            children(card, node, cardDark);
        } else if (has(node, "core-art") || has(node, "sos-ring")) {
            View rings = art(has(node, "core-art") ? "core" : "sos");
            add(parent, rings, 8);
            rings.getLayoutParams().height = dp(260);
            if (has(node, "sos-ring")) {
                rings.setContentDescription("SOS");
            }
        } else if (has(node, "stat")) {
            LinearLayout stat = col();
            stat.setPadding(0, dp(18), 0, dp(16));
            add(parent, stat, 14);
            View line = new View(getContext());
            line.setBackgroundColor(0xffd3d3d8);
            stat.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
            children(stat, node, dark);
        } else if (!node.optString("count").isEmpty()) {
            String count = node.optString("count");
            TextView number = text(count.equals("2") ? "2 min" : count.equals("100") ? "100%" : count,
                44, 0xffac8900, true);
            number.setTag("mobility-count-" + count);
            counts.add(number);
            add(parent, number, 16);
        } else if (has(node, "ledger-row")) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            add(parent, row, 18);
            JSONArray ledgerChildren = node.optJSONArray("children");
            // Whitespace `text` nodes are skipped; the child at JSON index 0 gets ink color, later
            // ones bold green text aligned right, all sharing the row's width equally.
            for (int index = 0; index < ledgerChildren.length(); index++) {
                JSONObject child = ledgerChildren.optJSONObject(index);
                if (child.optString("tag").equals("text")) {
                    continue;
                }
                TextView cell = text(txt(child), 14, index == 0 ? INK : 0xff1e8b5d, index > 0);
                row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
                if (index > 0) {
                    cell.setGravity(Gravity.END);
                }
            }
        } else if (has(node, "bubble")) {
            TextView bubble = text(txt(node), 14,
                has(node, "three") ? 0xffffffff : INK, false);
            bubble.setPadding(dp(16), dp(14), dp(16), dp(14));
            // Class `two` makes a yellow bubble, `three` a dark one with white text, others a
            // light grey one.
            int bubbleBackground = has(node, "two") ? YELLOW
                : has(node, "three") ? 0xff111111 : 0xffe8e8ed;
            bubble.setBackground(fill(bubbleBackground, 20));
            add(parent, bubble, 16);
            reveals.add(bubble);
        } else if (has(node, "design-callout")) {
            LinearLayout callout = col();
            callout.setPadding(dp(14), dp(8), dp(14), dp(8));
            callout.setBackground(fill(0xfff8f8f5, 12));
            add(parent, callout, 12);
            children(callout, node, dark);
        } else if (tag.equals("a")) {
            TextView button = link(node);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                has(node, "primary") || has(node, "secondary") || has(node, "hero-buy") ? -2 : -1, -2);
            params.topMargin = dp(8);
            parent.addView(button, params);
        } else if (Arrays.asList("h1", "h2", "h3", "p", "small", "strong", "b", "span", "text").contains(tag)) {
            String value = txt(node);
            if (value.isEmpty()) {
                return;
            }
            // Example: an `h2` in landscape without `hero-brand` gets 48sp; a `p` marked
            // `foot-note` gets 12sp.
            float size = tag.equals("h1") ? 30
                : tag.equals("h2") ? (has(node, "hero-brand") ? 46 : landscape ? 48 : 36)
                : tag.equals("h3") ? 27 : has(node, "foot-note") || tag.equals("small") ? 12 : 16;
            // Body copy (`p`, `small`) uses muted grey, a lighter grey on dark sections;
            // everything else uses the section's ink.
            int color = tag.equals("p") || tag.equals("small") ? dark ? 0xffa8a8af : MUTED : ink;
            TextView label = text(value, size, color, tag.startsWith("h") || tag.equals("b") || tag.equals("strong"));
            // For `h1`, the text before the first newline is greyed; a newline at index 0 leaves
            // it uncolored.
            if (tag.equals("h1")) {
                SpannableString spannable = new SpannableString(value);
                int separator = value.indexOf('\n');
                if (separator > 0) {
                    spannable.setSpan(new ForegroundColorSpan(0xff707078), 0, separator,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                label.setText(spannable);
            }
            if (has(node, "hero-kicker")) {
                label.setTextSize(12);
                label.setPadding(dp(14), dp(10), dp(14), dp(10));
                GradientDrawable pill = fill(0xfffafafc, 24);
                pill.setStroke(dp(1), 0xffe3e3e6);
                label.setBackground(pill);
            }
            // The gradient spans the label's width, so it is rebuilt on each layout change once
            // that width is known.
            if (has(node, "hero-brand")) {
                label.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                    oldRight, oldBottom) -> applyShimmer(label, view, left, top, right, bottom, oldLeft, oldTop,
                    oldRight, oldBottom));
            }
            add(parent, label, tag.equals("h2") ? 20 : tag.equals("h3") ? 8 : 12);
        } else if (className.equals("cash-amount") || className.equals("cash-note")) {
            return;
        } else if (tag.equals("i")) {
            return;
        } else {
            children(parent, node, dark);
        }
    }

    /**
     * Only the label's current width is used; the gradient runs from its left edge to that width
     * and clamps beyond.
     */
    private static void applyShimmer(TextView label, View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        label.getPaint().setShader(new LinearGradient(0, 0, label.getWidth(), 0,
            new int[]{0xff1d1d1f, 0xff777b82, 0xffb38f00, 0xff1d1d1f},
            null, Shader.TileMode.CLAMP));
        label.invalidate();
    }

    /**
     * Builds the carousel from `highlight-card` children of `cards-track`, then a control row with
     * five dots and arrows. Card indices count only highlight cards, and the layout code expects
     * five of them.
     */
    public final void makeCarousel(LinearLayout parent, JSONObject node) {
        carousel = new Carousel();
        add(parent, carousel, 24);
        carousel.getLayoutParams().height = dp(landscape ? 440 : 480);
        JSONArray cards = find(node, "cards-track").optJSONArray("children");
        for (int index = 0; index < cards.length(); index++) {
            JSONObject card = cards.optJSONObject(index);
            if (has(card, "highlight-card")) {
                // Passing the current size numbers highlight cards 0,1,2… regardless of any other
                // children in the track.
                carousel.addCard(card, carousel.cards.size());
            }
        }
        LinearLayout controls = new LinearLayout(getContext());
        controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        add(parent, controls, 22);
        LinearLayout pagination = new LinearLayout(getContext());
        pagination.setGravity(Gravity.CENTER);
        pagination.setBackground(fill(0xffe7e7ea, 25));
        controls.addView(pagination, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Exactly five dots, matching the 0..4 clamp in `go` and the limits in `updateControls`.
        for (int index = 0; index < 5; index++) {
            final int target = index;
            TextView dot = button("•", "mobility-dot-" + index, false, () -> carousel.go(target, true));
            dot.setPadding(0, 0, 0, 0);
            dot.setTextSize(23);
            dot.setContentDescription("查看第 " + (index + 1) + " 个看点");
            pagination.addView(dot, new LinearLayout.LayoutParams(0, dp(44), 1));
            dots.add(dot);
        }
        // Arrows step from `model.card`; `go` clamps the result, so pressing past either end stays
        // put.
        prev = button("‹", "mobility-prev", false, () -> carousel.go(model.card - 1, true));
        next = button("›", "mobility-next", false, () -> carousel.go(model.card + 1, true));
        prev.setTextSize(27);
        next.setTextSize(27);
        prev.setContentDescription("上一张");
        next.setContentDescription("下一张");
        controls.addView(prev, new LinearLayout.LayoutParams(dp(44), dp(44)));
        controls.addView(next, new LinearLayout.LayoutParams(dp(44), dp(44)));
        updateControls();
    }

    /**
     * Builds a phone mock-up with a map artwork, a bottom panel from `viewer-panel`, and colour
     * swatches that restyle the phone frame. The block is registered as the `viewer` anchor.
     */
    public final void viewer(LinearLayout parent, JSONObject node) {
        LinearLayout viewer = col();
        viewer.setGravity(Gravity.CENTER);
        add(parent, viewer, 24);
        viewer.setPadding(dp(12), dp(26), dp(12), dp(24));
        viewer.setBackground(fill(0xffffffff, 28));
        anchors.put("viewer", viewer);
        // In landscape, `viewer-spec` children are shown in a row, all left specs before all right
        // specs; in portrait these specs are not built at all.
        if (landscape) {
            LinearLayout copyRow = new LinearLayout(getContext());
            add(viewer, copyRow, 0);
            for (String position : new String[]{"left", "right"}) {
                for (int index = 0; index < node.optJSONArray("children").length(); index++) {
                    JSONObject spec = node.optJSONArray("children").optJSONObject(index);
                    if (has(spec, "viewer-spec") && has(spec, position)) {
                        LinearLayout half = col();
                        children(half, spec, false);
                        copyRow.addView(half, new LinearLayout.LayoutParams(0, -2, 1));
                    }
                }
            }
        }
        phone = new FrameLayout(getContext());
        phone.setTag("mobility-viewer-phone");
        phone.setPadding(dp(8), dp(8), dp(8), dp(8));
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(dp(256), dp(480));
        phoneParams.topMargin = dp(20);
        viewer.addView(phone, phoneParams);
        FrameLayout screen = new FrameLayout(getContext());
        screen.setBackground(fill(0xffe4e9e0, 36));
        screen.setClipToOutline(true);
        ((FrameLayout) phone).addView(screen, new FrameLayout.LayoutParams(-1, -1));
        // The map fills the top 310dp of the screen; the panel is pinned to the bottom and may
        // overlap it on short screens.
        screen.addView(art("map"), new FrameLayout.LayoutParams(-1, dp(310)));
        View island = new View(getContext());
        island.setBackground(fill(0xff111111, 16));
        FrameLayout.LayoutParams islandParams = new FrameLayout.LayoutParams(dp(86), dp(24), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        islandParams.topMargin = dp(12);
        screen.addView(island, islandParams);
        LinearLayout panel = col();
        panel.setPadding(dp(20), dp(20), dp(20), dp(22));
        panel.setBackground(fill(0xfffbfbf8, 26));
        JSONArray panelChildren = find(node, "viewer-panel").optJSONArray("children");
        for (int index = 0; index < panelChildren.length(); index++) {
            JSONObject child = panelChildren.optJSONObject(index);
            // `viewer-button` children become plain yellow blocks without click handlers; other
            // children go through `node`.
            if (has(child, "viewer-button")) {
                TextView button = text(txt(child), 14, INK, true);
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(10), dp(14), dp(10), dp(14));
                button.setBackground(fill(YELLOW, 14));
                add(panel, button, 18);
            } else {
                node(panel, child, false);
            }
        }
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        panelParams.setMargins(dp(8), 0, dp(8), dp(8));
        screen.addView(panel, panelParams);
        LinearLayout palette = new LinearLayout(getContext());
        palette.setGravity(Gravity.CENTER);
        add(viewer, palette, 22);
        JSONArray swatches = find(node, "viewer-controls").optJSONArray("children");
        for (int index = 0; index < swatches.length(); index++) {
            JSONObject swatch = swatches.optJSONObject(index);
            String metal = swatch.optString("metal");
            // Controls without a `metal` attribute are not shown as swatches.
            if (metal.isEmpty()) {
                continue;
            }
            // Selection is stored on the model so it survives rebuilds, then applied at once.
            TextView button = button("●", "mobility-theme-" + metal, false, () -> {
                model.metal = metal;
                updateTheme();
            });
            button.setContentDescription(swatch.optString("label"));
            button.setPadding(0, 0, 0, 0);
            button.setTextSize(30);
            button.setTextColor(metal.equals("sky") ? 0xff9dcbd0
                : metal.equals("gold") ? 0xffd9bd65
                : metal.equals("white") ? 0xffd3d3cf : 0xff252527);
            themes.put(metal, button);
            palette.addView(button, new LinearLayout.LayoutParams(dp(50), dp(48)));
        }
        // Initial styling from whatever metal the model already holds.
        updateTheme();
    }

    /**
     * Repaints the phone frame with a diagonal gradient for `model.metal` and rings the matching
     * swatch in blue. Does nothing before a viewer exists; any unrecognised metal, such as `sky`,
     * uses the default palette.
     */
    public final void updateTheme() {
        if (phone == null) {
            return;
        }
        int[] colors;
        switch (model.metal) {
            case "gold":
                colors = new int[]{0xffe4d28c, 0xfffff6d1, 0xff9c8133, 0xffe9d991};
                break;
            case "black":
                colors = new int[]{0xff55555a, 0xff171719, 0xff050506, 0xff65656a};
                break;
            case "white":
                colors = new int[]{0xfff3f3ee, 0xffffffff, 0xffa6a6a1, 0xfff5f5ef};
                break;
            default:
                colors = new int[]{0xffb7d4da, 0xfff3f7f8, 0xff7d9aa0, 0xffdbe6e8};
                break;
        }
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        body.setCornerRadius(dp(43));
        phone.setBackground(body);
        for (Map.Entry<String, TextView> entry : themes.entrySet()) {
            GradientDrawable selected = fill(0, 26);
            boolean current = entry.getKey().equals(model.metal);
            if (current) {
                selected.setStroke(dp(2), BLUE);
            }
            entry.getValue().setBackground(selected);
            // Selected state is set alongside the ring so the swatch's state matches its look.
            entry.getValue().setSelected(current);
        }
    }

    /**
     * Layers the product image over a fixed-height stage and pins up to three `hero-chip` cards
     * around it: the first at the start 170dp down, the second at the end 75dp down, and any later
     * one at the end 260dp down.
     */
    public final void hero(LinearLayout parent, JSONObject node) {
        FrameLayout stage = new FrameLayout(getContext());
        add(parent, stage, 20);
        stage.getLayoutParams().height = dp(landscape ? 440 : 340);
        heroImage = product("三部展示 TIME 城市出行界面的智能手机");
        stage.addView(heroImage, new FrameLayout.LayoutParams(dp(landscape ? 900 : 660), -1,
            Gravity.CENTER));
        JSONArray children = node.optJSONArray("children");
        int chipIndex = 0;
        for (int index = 0; index < children.length(); index++) {
            JSONObject child = children.optJSONObject(index);
            if (!has(child, "hero-chip")) {
                continue;
            }
            LinearLayout chip = col();
            chip.setPadding(dp(10), dp(10), dp(10), dp(10));
            chip.setBackground(fill(0xeeffffff, 14));
            children(chip, child, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(112), -2,
                (chipIndex == 0 ? Gravity.START : Gravity.END) | Gravity.TOP);
            params.topMargin = dp(chipIndex == 0 ? 170 : chipIndex == 1 ? 75 : 260);
            stage.addView(chip, params);
            // The third chip is hidden in portrait, where the narrower stage leaves it no room.
            if (chipIndex == 2 && !landscape) {
                chip.setVisibility(GONE);
            }
            chipIndex++;
        }
    }

    /**
     * Dark rounded card with the night map art on top, copy from `night-copy` below and the
     * `network-status` text last; outline clipping makes the art follow the rounded corners.
     */
    public final void night(LinearLayout parent, JSONObject node) {
        LinearLayout card = col();
        card.setBackground(fill(0xff101012, 26));
        card.setClipToOutline(true);
        add(parent, card, 24);
        View mapArt = art("night");
        add(card, mapArt, 0);
        mapArt.getLayoutParams().height = dp(landscape ? 320 : 310);
        LinearLayout lower = col();
        lower.setPadding(dp(24), dp(10), dp(24), dp(24));
        add(card, lower, 0);
        children(lower, find(node, "night-copy"), true);
        TextView status = text(txt(find(node, "network-status")), 12, 0xffb9b9bf, false);
        status.setPadding(dp(24), 0, dp(24), dp(24));
        add(card, status, 10);
    }

    /**
     * Lays out non-text children in rows of `columns` equal-weight cells, with a 16dp gap before
     * each cell after the first in a row. With two columns, cells 0–1 share a row and cell 2
     * starts the next; a lone last cell fills its whole row.
     */
    public final void grid(LinearLayout parent, JSONObject node, boolean dark, int columns) {
        JSONArray children = node.optJSONArray("children");
        LinearLayout row = null;
        int column = 0;
        for (int index = 0; index < children.length(); index++) {
            JSONObject child = children.optJSONObject(index);
            if (child.optString("tag").equals("text")) {
                continue;
            }
            if (column % columns == 0) {
                row = new LinearLayout(getContext());
                row.setBaselineAligned(false);
                add(parent, row, 0);
            }
            LinearLayout cell = col();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (column % columns > 0) {
                params.leftMargin = dp(16);
            }
            row.addView(cell, params);
            node(cell, child, dark);
            column++;
        }
    }

    /**
     * Builds every child of `node` into `parent`; a null node or one without `children` adds
     * nothing.
     */
    public final void children(LinearLayout parent, JSONObject node, boolean dark) {
        if (node == null) {
            return;
        }
        JSONArray children = node.optJSONArray("children");
        if (children == null) {
            return;
        }
        for (int index = 0; index < children.length(); index++) {
            node(parent, children.optJSONObject(index), dark);
        }
    }

    /**
     * Depth-first search, checking the node itself first, returning the first node whose classes
     * include `className`, or null.
     */
    public final JSONObject find(JSONObject node, String className) {
        if (has(node, className)) {
            return node;
        }
        JSONArray children = node.optJSONArray("children");
        if (children == null) {
            return null;
        }
        for (int index = 0; index < children.length(); index++) {
            JSONObject found = find(children.optJSONObject(index), className);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * True only for an exact token of `cls` split on single spaces; `hero` does not match
     * `hero-stage`.
     */
    public final boolean has(JSONObject node, String className) {
        return Arrays.asList(node.optString("cls").split(" ")).contains(className);
    }

    public final String txt(JSONObject node) {
        return node == null ? "" : node.optString("text");
    }

    /**
     * Shared TextView factory: font padding removed, 3dp extra line spacing, kerning on, and an
     * optional bold sans-serif face.
     */
    public final TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.0f);
        view.setFontFeatureSettings("kern");
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return view;
    }

    /**
     * Ids come from a counter reset on each render, so the same content yields the same link ids
     * after a rebuild.
     */
    public final TextView link(JSONObject node) {
        String id = "mobility-link-" + links++;
        String href = node.optString("href");
        linkTargets.put(id, href);
        boolean primary = has(node, "hero-buy") || has(node, "primary");
        TextView button = button(txt(node), id, primary, () -> model.navigate(href));
        if (has(node, "secondary")) {
            GradientDrawable flat = fill(0, 25);
            flat.setStroke(dp(1), BLUE);
            button.setBackground(flat);
        }
        return button;
    }

    /**
     * Every button is a bold centered TextView at least 44dp tall with a ripple over a rounded
     * fill, blue for primary and transparent otherwise; its tag names it.
     */
    public final TextView button(String value, String tag, boolean primary, Runnable action) {
        TextView button = text(value, 14, primary ? 0xffffffff : BLUE, true);
        button.setTag(tag);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(15), dp(8), dp(15), dp(8));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3371AAFF), fill(primary ? BLUE : 0, 28), null));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * All product images share the model's single bitmap; an empty description falls back to a
     * default one.
     */
    public final ImageView product(String description) {
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(model.product);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(description.isEmpty() ? "TIME App 多角度产品视觉" : description);
        return image;
    }

    /**
     * Every artwork goes through here so the frame loop can find it.
     */
    public final FutureMobilityArt art(String kind) {
        FutureMobilityArt artwork = new FutureMobilityArt(getContext(), kind);
        arts.add(artwork);
        return artwork;
    }

    /**
     * Appends a full-width, wrap-height child with a top margin given in dp.
     */
    public final void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    /**
     * Nodes with an id get a `mobility-section-` tag and become jump anchors; a repeated id
     * replaces the earlier view but keeps the earlier slot in anchor order.
     */
    public final void register(JSONObject node, View view) {
        String id = node.optString("id");
        if (!id.isEmpty()) {
            view.setTag("mobility-section-" + id);
            anchors.put(id, view);
        }
    }

    /**
     * Top of `view` in body coordinates, which equals the scroll offset that brings it to the top;
     * `view` must be inside `body`, or the offset call throws IllegalArgumentException.
     */
    public final int topInBody(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        body.offsetDescendantRectToMyCoords(view, rect);
        return rect.top;
    }

    /**
     * True when the view and all its ancestors are shown and at least one row of it lies inside
     * the window's visible area.
     */
    public final boolean onscreen(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(visibleRect)
            && visibleRect.height() > 0;
    }

    public final LinearLayout col() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Disables and dims an arrow at either end of 0..4 and draws the current dot as a bar; it
     * returns early until the carousel controls exist.
     */
    public final void updateControls() {
        if (prev == null) {
            return;
        }
        prev.setEnabled(model.card > 0);
        next.setEnabled(model.card < 4);
        prev.setAlpha(model.card > 0 ? 1 : .3f);
        next.setAlpha(model.card < 4 ? 1 : .3f);
        for (int index = 0; index < dots.size(); index++) {
            dots.get(index).setSelected(model.card == index);
            dots.get(index).setTextColor(model.card == index ? INK : 0xff8d8d92);
            dots.get(index).setText(model.card == index ? "━" : "•");
        }
    }

    /**
     * Replaces the page with an error message, a retry button that calls `model.load`, and a
     * button back to the map.
     */
    public final void failure() {
        removeAllViews();
        LinearLayout panel = col();
        panel.setGravity(Gravity.CENTER);
        addView(panel, new LayoutParams(-1, -1));
        add(panel, text("页面资源暂时无法读取", 18, INK, true), 0);
        add(panel, button("重试", "mobility-retry", true, model::load), 12);
        add(panel, button("返回地图", "mobility-map", false, () -> model.flow.back()), 12);
    }

    /**
     * Converts dp to rounded pixels using the display density.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stacks all cards full-size in one frame and slides them horizontally. `position` is a
     * fractional card index driven by taps, swipes and animation, while `model.card` holds the
     * settled card.
     */
    public final class Carousel extends FrameLayout {
        final ArrayList<FrameLayout> cards = new ArrayList<>();
        float position;
        ValueAnimator motion;
        float startX;
        float startY;
        float delta;
        boolean horizontal;

        public Carousel() {
            super(FutureMobilityView.this.getContext());
            setTag("mobility-carousel");
            setClipChildren(true);
            // Starts at the model's card so a rebuilt carousel shows the card the reader left on.
            position = model.card;
        }

        /**
         * Card looks depend on index: 0 shows the product image, 1 radar and 4 signal art, 2 a
         * ticket with four digit cells, 3 a yellow cash card. Cards 1 and 2 are dark with white
         * copy.
         */
        public final void addCard(JSONObject node, int index) {
            FrameLayout card = new FrameLayout(getContext());
            card.setTag("mobility-card-" + index);
            boolean cardDark = index == 1 || index == 2;
            int background = index == 3 ? 0xffffd400
                : cardDark ? 0xff101012 : index == 4 ? 0xffe8efeb : 0xffffffff;
            card.setBackground(fill(background, 26));
            card.setClipToOutline(true);
            addView(card, new LayoutParams(-1, -1));
            cards.add(card);
            if (index == 0) {
                card.addView(product("TIME App 的地图、路线和司机匹配界面"),
                    new FrameLayout.LayoutParams(-1, dp(320), Gravity.CENTER));
            } else if (index == 1 || index == 4) {
                card.addView(art(index == 1 ? "radar" : "signal"), new FrameLayout.LayoutParams(-1, -1));
            } else if (index == 2) {
                LinearLayout ticket = col();
                ticket.setGravity(Gravity.CENTER);
                ticket.setPadding(dp(14), dp(25), dp(14), dp(25));
                GradientDrawable ticketBackground = fill(0xff080809, 30);
                ticketBackground.setStroke(dp(3), 0xff909094);
                ticket.setBackground(ticketBackground);
                FrameLayout.LayoutParams ticketParams = new FrameLayout.LayoutParams(dp(250), dp(270),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                ticketParams.bottomMargin = dp(-20);
                card.addView(ticket, ticketParams);
                ticket.addView(text("你的乘车码", 13, 0xffa9a9af, false));
                LinearLayout numberRow = new LinearLayout(getContext());
                add(ticket, numberRow, 18);
                for (String value : new String[]{"2", "7", "4", "9"}) {
                    TextView digit = text(value, 27, 0xffffd400, true);
                    digit.setGravity(Gravity.CENTER);
                    digit.setBackground(fill(0xff202022, 12));
                    LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(0, dp(52), 1);
                    digitParams.setMargins(dp(3), 0, dp(3), 0);
                    numberRow.addView(digit, digitParams);
                    // Registering the digits here is what makes them bob in `frame`.
                    digits.add(digit);
                }
            } else if (index == 3) {
                TextView amount = text(txt(find(node, "cash-amount")), 82, INK, true);
                amount.setGravity(Gravity.CENTER);
                card.addView(amount, new FrameLayout.LayoutParams(-1, dp(160), Gravity.CENTER));
                TextView note = text(txt(find(node, "cash-note")), 13, 0xff59501e, true);
                note.setGravity(Gravity.CENTER);
                note.setPadding(dp(15), 0, dp(15), dp(36));
                card.addView(note, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            }
            // The copy sits at the bottom of card 0, under its image, and at the top of every
            // other card.
            TextView copy = text(txt(find(node, "card-copy")), landscape ? 30 : 27,
                cardDark ? 0xffffffff : INK, true);
            copy.setPadding(dp(26), dp(index == 0 ? 8 : 48), dp(24), dp(index == 0 ? 28 : 0));
            card.addView(copy, new FrameLayout.LayoutParams(-1, -2, index == 0 ? Gravity.BOTTOM : Gravity.TOP));
            // US locale keeps the zero-padded index in ASCII digits: index 0 shows "01 / 05".
            TextView counter = text(String.format(Locale.US, "%02d / 05", index + 1), 10,
                cardDark ? 0xff98989c : MUTED, true);
            counter.setGravity(Gravity.END);
            counter.setPadding(0, dp(18), dp(24), 0);
            card.addView(counter, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        }

        /**
         * Clamps the target to 0..4 (go(7) settles on 4) and animates from the current fractional
         * position, so a new request mid-drag or mid-animation continues smoothly instead of
         * jumping.
         */
        public final void go(int target, boolean animated) {
            model.card = Math.max(0, Math.min(4, target));
            updateControls();
            if (motion != null) {
                motion.cancel();
            }
            // Without animation, or with system animations off, cards snap straight to the target.
            if (!animated || !ValueAnimator.areAnimatorsEnabled()) {
                position = model.card;
                positionCards();
                return;
            }
            motion = ValueAnimator.ofFloat(position, model.card);
            motion.setDuration(500);
            motion.setInterpolator(new PathInterpolator(.28f, .11f, .32f, 1));
            motion.addUpdateListener(value -> onMotionUpdate(value));
            motion.start();
        }

        private void onMotionUpdate(ValueAnimator value) {
            position = (float) value.getAnimatedValue();
            positionCards();
        }

        /**
         * Card offsets depend on width, so a resize snaps to the settled card.
         */
        @Override
        public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            position = model.card;
            positionCards();
        }

        /**
         * Places each card `pitch` (width plus a 24dp gap) per index away from `position`. At
         * position 1.5, card 1 sits half a pitch left with distance 0.5, scale 0.97 and alpha
         * 0.74; cards a full step or more away bottom out at 0.94 and 0.48.
         */
        public final void positionCards() {
            float pitch = getWidth() + dp(24);
            for (int index = 0; index < cards.size(); index++) {
                View card = cards.get(index);
                card.setTranslationX((index - position) * pitch);
                float distance = Math.min(1, Math.abs(index - position));
                float scale = 1 - .06f * distance;
                card.setScaleX(scale);
                card.setScaleY(scale);
                card.setAlpha(1 - .52f * distance);
                // Only the settled card is exposed to accessibility; off-screen cards and their
                // children are hidden.
                card.setImportantForAccessibility(index == model.card ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }

        /**
         * Cancels any slide and snaps to the settled card; called by `pause`.
         */
        public final void stop() {
            if (motion != null) {
                motion.cancel();
            }
            position = model.card;
            positionCards();
        }

        /**
         * Takes over the gesture from children once the finger has moved over 8dp horizontally and
         * more sideways than vertically; vertical drags stay with the ScrollView. After that,
         * later events are intercepted because `horizontal` stays true.
         */
        @Override
        public final boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                delta = 0;
                horizontal = false;
                if (motion != null) {
                    motion.cancel();
                }
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - startX) > dp(8)
                && Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) {
                horizontal = true;
                // Stops the enclosing ScrollView from claiming the rest of a horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return horizontal;
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                delta = 0;
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // During a horizontal drag the cards follow the finger: a drag of one full pitch
                // to the left moves `position` one card forward.
                delta = event.getX() - startX;
                if (!horizontal && Math.abs(delta) > dp(8) && Math.abs(delta) > Math.abs(event.getY() - startY)) {
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (horizontal) {
                    position = model.card - delta / (float) (getWidth() + dp(24));
                    positionCards();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // On release, a horizontal drag beyond 70dp moves one card (leftward drags go
                // forward); shorter drags and cancels settle back on the current card.
                go(model.card + (action == MotionEvent.ACTION_UP && horizontal
                    && Math.abs(delta) > dp(70) ? (delta < 0 ? 1 : -1) : 0), true);
                // A release that never became horizontal counts as a tap.
                if (!horizontal && action == MotionEvent.ACTION_UP) {
                    super.performClick();
                }
                // Resets the gesture and hands scroll interception back to the ScrollView.
                horizontal = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            return true;
        }

        /**
         * Reports the click as handled so taps and accessibility clicks on the carousel are
         * consumed.
         */
        @Override
        public final boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
