/*
 * Builds a scrolling page from a JSON tree made of model.content's "main" and "footer" nodes,
 * turning each node into text, buttons, cards, grids or a drawn Art shape according to its tag and
 * class. A hero section pins its stage while the reader scrolls through it, so the card image
 * scales, tilts and fades overlays in step with scroll progress, and a looping animator makes the
 * card float. render() tears down and rebuilds every view. A generation counter lets it drop stale
 * callbacks, and it restores the position that remember() stores as an anchor id plus a fraction.
 * onSizeChanged posts one rebuild at a time, and updateMotion starts or stops the float animator
 * from visibility and scroll.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DigitalBankView extends FrameLayout {

    static final int INK = 0xff1d1d1f;

    static final int MUTED = 0xff6e6e73;

    static final int BLUE = 0xff0071e3;

    static final int SOFT = 0xfff5f5f7;

    final DigitalBank model;

    /**
     * Maps a section id to its view, in insertion order. A repeated id replaces the view but keeps
     * its first position. remember() and jump() read it, and "top" always maps to body.
     */
    final Map<String, View> anchors = new LinkedHashMap<>();

    /**
     * Holds each link button's tag and its href, filled as links are rendered and cleared on every
     * render.
     */
    final Map<String, String> linkTargets = new LinkedHashMap<>();

    final ArrayList<ImageView> cardViews = new ArrayList<>();

    final ArrayList<View> reveals = new ArrayList<>();

    /**
     * Id of the anchor the reader was last inside, used by render() to restore the position. The
     * default "top" resolves to body.
     */
    String readingAnchor = "top";

    String lastJump = "";

    /**
     * How far the viewport top has passed into readingAnchor, as a fraction of its height. It is
     * not clamped, so it can exceed 1.
     */
    float readingFraction;

    int layoutWidth;

    int layoutHeight;

    /**
     * Incremented on each render. A posted restore compares its captured token with this and gives
     * up if a newer render has started.
     */
    long generation;

    /**
     * Per-render counter that gives each link button a distinct "bank-link-N" tag; render() resets
     * it to 0.
     */
    int links;

    boolean landscape;

    /**
     * Set while a rebuild is posted, so a burst of size changes queues only one render.
     */
    boolean renderQueued;

    /**
     * True from the start of render() until the posted restore runs. Scroll events during layout
     * churn are ignored so they can't overwrite the saved reading position.
     */
    boolean rebuilding;

    LinearLayout bar;

    LinearLayout body;

    LinearLayout menu;

    ScrollView scroll;

    FrameLayout hero;

    FrameLayout stage;

    ImageView heroImage;

    LinearLayout heroIntro;

    LinearLayout heroPayoff;

    LinearLayout heroBottom;

    ValueAnimator floating;

    /**
     * Current value of the float animator, between -1 and 1, which drives the card's bob and tilt.
     */
    float floatValue;

    /**
     * Share of the hero's pinned scroll distance already passed, from 0 at its top to 1 at the
     * end.
     */
    float heroProgress;

    public DigitalBankView(DigitalBank model) {
        // Uses the activity held by model.flow as the view context.
        super(model.flow.activity);
        this.model = model;
        setTag("bank-page");
        setBackgroundColor(SOFT);
    }

    public void render() {
        // Nothing is built until content exists and the view has a size. onSizeChanged calls
        // render again once the view is laid out.
        if (model.content == null) return;
        if (getWidth() == 0 || getHeight() == 0) return;
        // Stops the float animator before the views it animates are removed.
        pause();
        rebuilding = true;
        // The token, anchor and fraction are captured before any clearing, because the posted
        // restore must use the position from before this rebuild.
        final long token = ++generation;
        final String anchor = readingAnchor;
        final float fraction = readingFraction;
        removeAllViews();
        anchors.clear();
        linkTargets.clear();
        cardViews.clear();
        reveals.clear();
        links = 0;
        layoutWidth = getWidth();
        layoutHeight = getHeight();
        landscape = layoutWidth > layoutHeight;

        LinearLayout root = col();
        addView(root, new LayoutParams(-1, -1));

        bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(4), dp(4));
        bar.setBackgroundColor(0xfaf5f5f7);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        TextView back = button("\u2039", "bank-map", false, () -> model.flow.back());
        back.setTextSize(30);
        back.setContentDescription("返回地图");
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView brand = button("Nova Payment", "bank-top", false, () -> jump("top"));
        brand.setTextColor(INK);
        brand.setTextSize(17);
        brand.setPadding(0, 0, 0, 0);
        bar.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        // Toggles the table of contents between visible and gone.
        bar.addView(button("目录", "bank-menu", false, () -> menu.setVisibility(
                menu.getVisibility() == VISIBLE ? GONE : VISIBLE)), new LinearLayout.LayoutParams(-2, -2));
        bar.addView(button("联系团队", "bank-contact", true, () -> jump("contact")),
                new LinearLayout.LayoutParams(-2, -2));

        menu = col();
        menu.setVisibility(GONE);
        menu.setBackgroundColor(SOFT);
        root.addView(menu, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout navigation = new LinearLayout(getContext());
        menu.addView(navigation);
        // These ids must match section ids registered from the content, otherwise jump() does
        // nothing.
        String[] ids = {"overview", "technology", "compare"};
        String[] labels = {"概览", "系统架构", "产品能力"};
        for (int index = 0; index < ids.length; index++) {
            String id = ids[index];
            navigation.addView(button(labels[index], "bank-nav-" + id, false, () -> {
                menu.setVisibility(GONE);
                // The jump is posted so it runs on a later message, after the menu's GONE state
                // has been applied.
                scroll.post(() -> jump(id));
            }), new LinearLayout.LayoutParams(0, dp(48), 1));
        }

        scroll = new ScrollView(getContext());
        scroll.setTag("bank-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = col();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Anchoring "top" to body makes y() return 0 for it.
        anchors.put("top", body);
        // The content must hold a "main" object with a "children" array. If either is missing,
        // optJSONObject or optJSONArray returns null and the next call throws
        // NullPointerException.
        JSONObject main = model.content.optJSONObject("main");
        JSONArray sections = main.optJSONArray("children");
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            String cls = section.optString("cls");
            // Only a child with the exact class "hero" becomes the pinned hero. Every other child
            // becomes a plain section whose class picks its background and padding.
            if (cls.equals("hero")) makeHero(section);
            else section(section, cls);
        }
        section(model.content.optJSONObject("footer"), "site-footer");
        // Aliases "support" to the company section when the content has none. This can store null
        // if "company" is also absent. remember() skips this key, so the alias never becomes the
        // reading anchor.
        if (!anchors.containsKey("support")) anchors.put("support", anchors.get("company"));

        // Restore the previous reading position once the rebuilt layout has been measured.
        scroll.post(() -> {
            // A newer render has run since this was posted, and its own restore will set the
            // position.
            if (token != generation) return;
            View section = anchors.get(anchor);
            if (section == null) scroll.scrollTo(0, 0);
            else scroll.scrollTo(0, y(section) + Math.round(fraction * section.getHeight()));
            // Scroll events are accepted again only after the position is restored, then the hero
            // state and animator are brought up to date for it.
            rebuilding = false;
            updateScroll();
            updateMotion();
        });
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (rebuilding) return;
            remember();
            updateScroll();
        });
    }

    public void makeHero(JSONObject source) {
        // Adds the hero to body and keeps its stage, image and the three text layers in fields,
        // because updateScroll and transformCard move them on every scroll.
        hero = new FrameLayout(getContext());
        hero.setBackgroundColor(SOFT);
        register(source, hero);
        // The stage is the view height minus dp(52), but never less than 430dp in landscape or
        // 590dp in portrait.
        int stageHeight = Math.max(getHeight() - dp(52), dp(landscape ? 430 : 590));
        // The hero is 2.5 stages tall, so the stage stays pinned for 1.5 stage heights of
        // scrolling. With a 700px stage the hero is 1750px and the pinned distance is 1050px.
        body.addView(hero, new LinearLayout.LayoutParams(-1, Math.round(stageHeight * 2.5f)));
        stage = new FrameLayout(getContext());
        stage.setClipChildren(true);
        hero.addView(stage, new FrameLayout.LayoutParams(-1, stageHeight));
        heroImage = cardImage();
        // The image is wider than the view and keeps a 1672:941 aspect ratio. A 1000px-wide
        // portrait view gives 1900 × 1069.
        int width = Math.round(getWidth() * (landscape ? 1.18f : 1.9f));
        int height = Math.round(width * 941f / 1672f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Centers the image vertically at 59% of the stage height.
        params.topMargin = Math.round(stageHeight * 0.59f - height / 2f);
        stage.addView(heroImage, params);
        // A large camera distance keeps transformCard's rotationX/Y tilts mild.
        heroImage.setCameraDistance(dp(1600));

        heroIntro = col();
        heroIntro.setGravity(Gravity.CENTER_HORIZONTAL);
        heroIntro.setPadding(dp(20), dp(landscape ? 22 : 54), dp(20), 0);
        stage.addView(heroIntro, new FrameLayout.LayoutParams(-1, -2));
        TextView eyebrow = text("Nova Payment", 20, MUTED, true);
        eyebrow.setGravity(Gravity.CENTER);
        heroIntro.addView(eyebrow, new LinearLayout.LayoutParams(-1, -2));
        // The hero must contain a node with class "hero-headline", or txt(null) throws. Every "融入
        // " becomes a line break.
        TextView headline = text(txt(find(source, "hero-headline"))
                .replace("融入 ", "融入\n"), landscape ? 36 : 40, INK, true);
        headline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(-1, -2);
        headlineParams.topMargin = dp(14);
        heroIntro.addView(headline, headlineParams);

        heroPayoff = col();
        heroPayoff.setPadding(dp(22), dp(landscape ? 28 : 64), dp(22), 0);
        stage.addView(heroPayoff, new FrameLayout.LayoutParams(-1, -2));
        TextView payoff = text(txt(find(source, "hero-payoff"))
                .replace("与 ", "与\n"), landscape ? 32 : 34, 0xff6554b5, true);
        payoff.setGravity(Gravity.CENTER);
        heroPayoff.addView(payoff);

        heroBottom = col();
        heroBottom.setPadding(dp(24), 0, dp(24), dp(26));
        FrameLayout.LayoutParams bottomParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        stage.addView(heroBottom, bottomParams);
        JSONObject bottom = find(source, "hero-bottom");
        // After the bottom content is rendered, only its direct TextView children are centered;
        // nested ones keep their own gravity.
        children(heroBottom, bottom, false);
        for (int index = 0; index < heroBottom.getChildCount(); index++) {
            View child = heroBottom.getChildAt(index);
            if (child instanceof TextView) ((TextView) child).setGravity(Gravity.CENTER);
        }
    }

    public boolean back() {
        // Consumes the back press only to close an open menu. Returning false lets the caller
        // handle navigation.
        if (menu != null && menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
            return true;
        }
        return false;
    }

    public void resume() {
        updateMotion();
    }

    public void pause() {
        if (floating != null) {
            floating.cancel();
            floating = null;
        }
    }

    public void release() {
        pause();
        // Detaches the shared card bitmap from every image made by cardImage before the views are
        // dropped.
        for (ImageView image : cardViews) image.setImageDrawable(null);
        cardViews.clear();
        removeAllViews();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Skips zero sizes, sizes already rendered, and cases where a rebuild is already queued.
        // Posting means the render reads the size that holds when the message runs.
        if (width <= 0 || height <= 0 || (width == layoutWidth && height == layoutHeight)
                || renderQueued) return;
        renderQueued = true;
        post(() -> {
            renderQueued = false;
            render();
        });
    }

    @Override
    public void onDetachedFromWindow() {
        pause();
        super.onDetachedFromWindow();
    }

    public void renderNode(LinearLayout parent, JSONObject node, boolean dark) {
        // Branches are tried in order and the first match returns, so order decides the outcome.
        // For example, a "p" with class "legal" takes the text branch at size 12 and never reaches
        // the later legal branch. Any node that matches no branch becomes a registered column that
        // recurses into its children.
        String tag = node.optString("tag");
        String cls = node.optString("cls");
        String value = txt(node);
        int color = dark ? SOFT : INK;

        // Every image node shows the model's card bitmap; the node's own attributes are not read.
        if (tag.equals("img")) {
            parent.addView(cardImage(), new LinearLayout.LayoutParams(-1, dp(landscape ? 280 : 220)));
            return;
        }
        if (tag.equals("i") || tag.equals("br") ||
                has(node, "visually-hidden")) return;
        // Decorative classes get an optional muted caption and an Art view of that kind.
        // hero-glow, risk-visual and mini-visual fall to Art's default gradient orb.
        if (cls.equals("hero-glow") || cls.equals("transaction-field") ||
                cls.equals("risk-visual") || cls.equals("privacy-lock") ||
                cls.equals("mini-visual") || cls.equals("mini-bars") ||
                cls.equals("phone-stack")) {
            if (!value.isEmpty()) addText(parent, value, 15,
                    dark ? 0xffc4c4cc : MUTED, true, 16);
            parent.addView(new Art(cls), new LinearLayout.LayoutParams(-1, dp(
                    cls.equals("transaction-field") ? 230 : 180)));
            return;
        }
        if (cls.equals("core") || cls.equals("core ultra") || cls.equals("plan-mark")) {
            LinearLayout mark = col();
            mark.setGravity(Gravity.CENTER);
            // The "ultra" class token or text containing "Treasury" picks the purple-to-blue
            // gradient; anything else gets the near-black one.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, has(node, "ultra") ||
                            value.contains("Treasury") ? new int[]{0xff7155e8, 0xff0787d3} :
                    new int[]{0xff313138, 0xff09090b});
            gradient.setCornerRadius(dp(24));
            mark.setBackground(gradient);
            mark.setPadding(dp(22), dp(30), dp(22), dp(30));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(12);
            params.bottomMargin = dp(18);
            parent.addView(mark, params);
            addText(mark, value.replace("Nova ", "Nova\n"), 30, 0xffffffff, true, 0);
            ((TextView) mark.getChildAt(0)).setGravity(Gravity.CENTER);
            return;
        }
        // Container classes are laid out as a column grid. footer-nav uses the wider footer layout
        // and tags its cells so text inside them shrinks.
        if (cls.equals("engine-grid") || cls.equals("intelligence-grid") ||
                cls.equals("connect-specs") || cls.equals("gallery") ||
                cls.equals("plans") || cls.equals("router-grid") ||
                cls.equals("footer-nav")) {
            grid(parent, node, dark, cls.equals("footer-nav"));
            return;
        }
        if (cls.equals("compact-stage")) {
            parent.addView(cardImage(), new LinearLayout.LayoutParams(-1, dp(landscape ? 320 : 240)));
            JSONArray nodes = node.optJSONArray("children");
            // Only children whose class starts with "dimension" are rendered after the stage
            // image; all others are dropped.
            for (int index = 0; index < nodes.length(); index++)
                if (nodes.optJSONObject(index).optString("cls")
                        .startsWith("dimension")) renderNode(parent,
                        nodes.optJSONObject(index), dark);
            return;
        }
        if (cls.equals("browser-window") || cls.equals("ai-dashboard") ||
                cls.equals("checkout-ui")) {
            LinearLayout inner = card(parent, false);
            addText(inner, value, cls.equals("checkout-ui") ? 22 : 18, INK, true, 0);
            inner.addView(new Art(cls.equals("checkout-ui") ? "check" : "bars"),
                    new LinearLayout.LayoutParams(-1, dp(170)));
            return;
        }
        if (cls.equals("payment-rail")) {
            // Lays out the children as equal-width tiles in one row, with the third tile (index 2)
            // in the highlight color.
            LinearLayout rail = new LinearLayout(getContext());
            rail.setPadding(0, dp(30), 0, dp(20));
            parent.addView(rail);
            JSONArray nodes = node.optJSONArray("children");
            for (int index = 0; index < nodes.length(); index++) {
                TextView item = text(txt(nodes.optJSONObject(index)), 15, 0xffffffff, true);
                item.setGravity(Gravity.CENTER);
                item.setBackground(fill(index == 2 ? 0xff735dff : 0xff27272c, 12));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(60), 1);
                params.setMargins(dp(2), 0, dp(2), 0);
                rail.addView(item, params);
            }
            return;
        }
        if (cls.equals("router-art")) {
            addText(parent, value, 42, 0xff7159db, true, 24);
            return;
        }
        if (tag.equals("a")) {
            String href = node.optString("href");
            // The tag is read back through getTag() to key linkTargets. The "buy" class gives a
            // filled button and keeps it centered; other links are left-aligned.
            TextView button = button(value, "bank-link-" + links++, has(node, "buy"),
                    () -> model.navigate(href));
            linkTargets.put(String.valueOf(button.getTag()), href);
            if (!has(node, "buy")) button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(8);
            parent.addView(button, params);
            return;
        }
        if (Arrays.asList("h1", "h2", "h3", "h4", "p", "li", "text", "strong", "small", "span")
                .contains(tag)) {
            int size = switch (tag) {
                case "h1", "h2" -> 34;
                case "h3" -> 27;
                case "h4" -> 18;
                case "strong" -> 30;
                case "small" -> 13;
                default -> 17;
            };
            if (parent.getTag() != null && parent.getTag().equals("bank-footer-group"))
                size = 14;
            int finalSize = size;
            if (cls.equals("legal") || cls.equals("copyright")) finalSize = 12;
            // List items get a bullet prefix. "p" and "li" use the muted color, or a light gray on
            // dark panels, while other tags use ink or soft. Headings get an 18dp top gap and
            // everything else 12dp.
            addText(parent, (tag.equals("li") ? "•  " : "") + value, finalSize,
                    tag.equals("p") || tag.equals("li") ? dark ? 0xffbdbdc5 : MUTED : color,
                    tag.startsWith("h") || tag.equals("strong"), tag.startsWith("h") ? 18 : 12);
            return;
        }
        if (tag.equals("article") || Arrays.asList("bento", "rail-card", "pairing-stage",
                "connect-spec").contains(cls) || has(node, "bento") || has(node, "gallery-card")) {
            // A card turns dark for the "dark" or "privacy" tokens, for rail-card, or for a
            // gallery card whose text contains "多端统一". Its children inherit that dark flag.
            boolean panel = has(node, "dark") || has(node, "privacy") || cls.equals("rail-card") ||
                    (has(node, "gallery-card") && value.contains("多端统一"));
            LinearLayout inner = card(parent, panel);
            register(node, inner);
            children(inner, node, panel);
            return;
        }
        if (cls.equals("metric-card")) {
            children(card(parent, false), node, false);
            return;
        }
        if (cls.equals("legal") || cls.equals("copyright")) {
            addText(parent, value, 12, MUTED, false, 20);
            return;
        }
        if (cls.equals("dash-chart") || cls.equals("ai-chart")) {
            parent.addView(new Art("bars"), new LinearLayout.LayoutParams(-1, dp(150)));
            return;
        }

        LinearLayout block = col();
        register(node, block);
        parent.addView(block, new LinearLayout.LayoutParams(-1, -2));
        children(block, node, dark);
    }

    public void section(JSONObject source, String cls) {
        // These section classes get the soft gray background and the rest get white. Only "ribbon"
        // uses the tighter 20dp vertical padding.
        boolean gray = Arrays.asList("engines", "pairing", "compare",
                "site-footer", "ribbon", "compact-section").contains(cls);
        LinearLayout section = col();
        section.setBackgroundColor(gray ? SOFT : Color.WHITE);
        // Centers content within a 1040dp column. At density 2, a 2400px-wide view gives (2400 -
        // 2080) / 2 = 160px, and a narrower view falls back to dp(22) = 44px.
        int gutter = Math.max(dp(22), (getWidth() - dp(1040)) / 2);
        section.setPadding(gutter, dp(cls.equals("ribbon") ? 20 : 40), gutter,
                dp(cls.equals("ribbon") ? 20 : 40));
        body.addView(section, new LinearLayout.LayoutParams(-1, -2));
        register(source, section);
        children(section, source, false);
    }

    public void grid(LinearLayout parent, JSONObject source, boolean dark, boolean footer) {
        // The node must have a "children" array. An empty array adds nothing and needs no padding,
        // because 0 % columns is 0.
        JSONArray nodes = source.optJSONArray("children");
        // Uses one column below 600dp and two at or above it. Footer grids use two and three
        // instead.
        int columns = getWidth() >= dp(600) ? 2 : 1;
        if (footer) columns = getWidth() >= dp(600) ? 3 : 2;
        LinearLayout row = null;
        for (int index = 0; index < nodes.length(); index++) {
            int column = index % columns;
            // A new row starts at each multiple of columns. Five items in two columns give rows
            // [0,1], [2,3] and [4 plus one spacer].
            if (column == 0) {
                row = new LinearLayout(getContext());
                row.setBaselineAligned(false);
                parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout cell = col();
            if (footer) cell.setTag("bank-footer-group");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.leftMargin = column == 0 ? 0 : dp(12);
            row.addView(cell, params);
            renderNode(cell, nodes.optJSONObject(index), dark);
        }
        // Pad the last row with empty cells so its columns keep their width.
        if (nodes.length() % columns != 0) {
            // The spacers carry weight 1 like real cells, so the remaining items don't stretch
            // across the row.
            for (int column = nodes.length() % columns; column < columns; column++)
                row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    public LinearLayout card(LinearLayout parent, boolean dark) {
        LinearLayout card = col();
        card.setBackground(fill(dark ? 0xff101014 : SOFT, 24));
        card.setPadding(dp(22), dp(16), dp(22), dp(24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(16);
        parent.addView(card, params);
        return card;
    }

    public TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLineSpacing(dp(3), 1.12f);
        return view;
    }

    public void addText(LinearLayout parent, String value, int size, int color, boolean bold, int top) {
        // Blank or empty text adds nothing, because allMatch on an empty stream is true. Callers
        // that read the child back must allow for that.
        if (value.codePoints().allMatch(Character::isWhitespace)) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(text(value, size, color, bold), params);
    }

    public TextView button(String title, String tag, boolean dark, Runnable action) {
        // The dark variant is a filled blue pill with white text, the light one is transparent
        // with blue text. Both show a translucent blue ripple, and the title doubles as the
        // content description.
        TextView button = text(title, 14, dark ? 0xffffffff : BLUE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setTag(tag);
        button.setContentDescription(title);
        button.setFocusable(true);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x250071e3),
                fill(dark ? BLUE : Color.TRANSPARENT, 24), null));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public LinearLayout col() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public ImageView cardImage() {
        ImageView image = new ImageView(getContext());
        // All card images share the one model.card bitmap, and the list lets release() detach it
        // from every one of them.
        image.setImageBitmap(model.card);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cardViews.add(image);
        return image;
    }

    public void register(JSONObject node, View view) {
        String id = node.optString("id");
        // Nodes without an id are not anchors. A repeated id moves the anchor to the later view.
        if (id.isEmpty()) return;
        view.setTag("bank-section-" + id);
        anchors.put(id, view);
    }

    public void jump(String id) {
        // Does nothing before the first render or for an unknown id, such as a support alias that
        // holds null.
        if (scroll == null) return;
        View section = anchors.get(id);
        if (section == null) return;
        lastJump = id;
        scroll.smoothScrollTo(0, y(section));
    }

    public void updateScroll() {
        if (hero == null || scroll == null) return;
        // Math.max keeps the divisor at least 1. moved is the scroll offset into the hero, clamped
        // to the pinned range.
        int distance = Math.max(1, hero.getHeight() - stage.getHeight());
        float moved = Math.max(0, Math.min(distance, scroll.getScrollY() - hero.getTop()));
        // Moving the stage down by the same amount the hero has scrolled up keeps it fixed on
        // screen.
        stage.setTranslationY(moved);
        heroProgress = moved / distance;
        // At progress 0.5 the intro alpha is max(0, 1 - 1.3) = 0, the payoff alpha is (0.5 - 0.42)
        // × 4 = 0.32, and the bottom layer stays at 0. The payoff is fully shown from 0.67 and the
        // bottom from 0.87.
        heroIntro.setAlpha(Math.max(0, 1 - heroProgress * 2.6f));
        heroIntro.setTranslationY(-dp(80) * heroProgress);
        heroPayoff.setAlpha(Math.min(1, Math.max(0, (heroProgress - 0.42f) * 4)));
        heroPayoff.setTranslationY(dp(70) * (1 - heroProgress));
        heroBottom.setAlpha(Math.min(1, Math.max(0, (heroProgress - 0.62f) * 4)));
        // Layers faded to 0.05 or below are hidden from accessibility services along with their
        // children.
        heroIntro.setImportantForAccessibility(heroIntro.getAlpha() > 0.05
                ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        heroPayoff.setImportantForAccessibility(heroPayoff.getAlpha() > 0.05
                ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        heroBottom.setImportantForAccessibility(heroBottom.getAlpha() > 0.05
                ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        transformCard();
        updateMotion();
    }

    public void updateMotion() {
        // The animator runs only while the page is in the foreground, visible and shown, has been
        // built, the viewport top is above the hero's bottom, and system animations are enabled.
        // In any other case it is cancelled.
        if (!model.foreground || !model.visible() || !isShown() || scroll == null || hero == null
                || scroll.getScrollY() >= hero.getBottom() || !ValueAnimator.areAnimatorsEnabled()) {
            pause();
            return;
        }
        // An animator that is already running is left alone, so repeated calls from scroll events
        // don't restart it.
        if (floating != null) return;
        // Swings from -1 to 1 over 3.6s and back, with no end, easing at each turn.
        floating = ValueAnimator.ofFloat(-1, 1);
        floating.setDuration(3600);
        floating.setRepeatCount(ValueAnimator.INFINITE);
        floating.setRepeatMode(ValueAnimator.REVERSE);
        floating.setInterpolator(new AccelerateDecelerateInterpolator());
        floating.addUpdateListener(animation -> {
            floatValue = (float) animation.getAnimatedValue();
            transformCard();
        });
        floating.start();
    }

    public void transformCard() {
        if (heroImage == null) return;
        // Progress 0 gives scale 0.68, rotationX 2.2 and rotationY -1.2. Progress 1 gives scale 1,
        // rotationX -2.0 and rotationY 1.2. floatValue adds up to ±7dp of vertical bob and ±0.6°
        // of rotationX.
        float scale = 0.68f + 0.32f * heroProgress;
        heroImage.setScaleX(scale);
        heroImage.setScaleY(scale);
        heroImage.setTranslationY(dp(7) * floatValue);
        heroImage.setRotationX(2.2f - 4.2f * heroProgress + 0.6f * floatValue);
        heroImage.setRotationY(-1.2f + 2.4f * heroProgress);
    }

    public void failure() {
        // Replaces the whole page with a message, a retry that reloads the model, and a way back
        // to the map.
        pause();
        removeAllViews();
        LinearLayout message = col();
        message.setGravity(Gravity.CENTER);
        addView(message, new FrameLayout.LayoutParams(-1, -1));
        addText(message, "页面资源暂时无法读取", 18, INK, true, 0);
        message.addView(button("重试", "bank-retry", true, model::load));
        message.addView(button("返回地图", "bank-map", false, () -> model.flow.back()));
    }

    public boolean has(JSONObject node, String name) {
        // Splits the class string on single spaces and matches whole tokens, so "core ultra" has
        // "ultra" but "ultra-x" does not.
        return Arrays.asList(node.optString("cls").split(" ")).contains(name);
    }

    public JSONObject find(JSONObject node, String name) {
        // Searches depth-first in pre-order and returns the first node whose whole class string
        // equals name, or null if none does.
        if (node.optString("cls").equals(name)) return node;
        JSONArray nodes = node.optJSONArray("children");
        if (nodes == null) return null;
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject found = find(nodes.optJSONObject(index), name);
            if (found != null) return found;
        }
        return null;
    }

    public void children(LinearLayout parent, JSONObject node, boolean dark) {
        JSONArray nodes = node.optJSONArray("children");
        // A node without children renders nothing.
        if (nodes == null) return;
        for (int index = 0; index < nodes.length(); index++)
            renderNode(parent, nodes.optJSONObject(index), dark);
    }

    public String txt(JSONObject node) {
        return node.optString("text");
    }

    public int y(View section) {
        // Returns the section's top within body, which is also the scroll position that brings it
        // to the viewport top. The section must be body or a descendant of it, or
        // offsetDescendantRectToMyCoords throws IllegalArgumentException.
        if (section == body) return 0;
        Rect rect = new Rect(0, 0, section.getWidth(), section.getHeight());
        body.offsetDescendantRectToMyCoords(section, rect);
        return rect.top;
    }

    public int dp(float value) {
        return model.flow.dp(value);
    }

    // Remembers the section nearest above the viewport top and how far into it the reader is.
    public void remember() {
        if (rebuilding || scroll == null) return;
        int position = scroll.getScrollY();
        int bestTop = -1;
        for (java.util.Map.Entry<String, View> entry : anchors.entrySet()) {
            // Skips null views and the "support" alias, so a section is never saved under its
            // aliased name.
            if (entry.getValue() == null || entry.getKey().equals("support")) continue;
            int top = y(entry.getValue());
            // Keeps the anchor whose top is lowest but still at or above the viewport top, with
            // 2dp of tolerance, and equal tops go to the later entry. At scrollY 1000, a section
            // at 400 loses to a nested card at 900, giving fraction (1000 - 900) / the card's
            // height.
            if (top > position + dp(2) || top < bestTop) continue;
            bestTop = top;
            readingAnchor = entry.getKey();
            readingFraction = (float) (position - top) / Math.max(1, entry.getValue().getHeight());
        }
    }

    /**
     * Draws one illustration chosen by kind and is hidden from accessibility. Any kind without its
     * own branch gets a radial gradient orb.
     */
    public final class Art extends View {

        final String kind;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        final RectF bounds = new RectF();

        public Art(String kind) {
            super(DigitalBankView.this.getContext());
            this.kind = kind;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            canvas.save();
            // Coordinates are relative to the view's center. Shapes scale with the shorter side so
            // they keep their proportions.
            canvas.translate(width / 2f, height / 2f);
            float size = Math.min(width, height);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            if (kind.equals("bars") || kind.equals("mini-bars") || kind.equals("ai-dashboard")) {
                // Eight fixed bar heights, as fractions of 80% of the view height, all standing on
                // a baseline at 0.4 × height below center. Bar 7 spans from 0.33 × width to 0.405
                // × width.
                float[] values = {0.32f, 0.55f, 0.45f, 0.7f, 0.63f, 0.9f, 0.8f, 0.96f};
                for (int index = 0; index < values.length; index++) {
                    float left = -width * 0.44f + index * width * 0.11f;
                    // Each gradient spans the full bar area, so a bar's color depends on its
                    // vertical position, not on its height.
                    paint.setShader(new LinearGradient(0, -height * 0.4f, 0, height * 0.4f,
                            new int[]{0xff7b61ff, 0xff45cee5}, null, Shader.TileMode.CLAMP));
                    bounds.set(left, height * 0.4f - height * 0.8f * values[index],
                            left + width * 0.075f, height * 0.4f);
                    canvas.drawRoundRect(bounds, dp(5), dp(5), paint);
                }
                paint.setShader(null);
            } else if (kind.equals("privacy-lock")) {
                paint.setColor(0xffa496ff);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(7));
                // A stroked shackle is drawn first, and the filled body covers its lower part.
                bounds.set(-size * 0.13f, -size * 0.23f, size * 0.13f, size * 0.1f);
                canvas.drawRoundRect(bounds, size * 0.14f, size * 0.14f, paint);
                paint.setStyle(Paint.Style.FILL);
                bounds.set(-size * 0.22f, -size * 0.04f, size * 0.22f, size * 0.3f);
                canvas.drawRoundRect(bounds, dp(12), dp(12), paint);
            } else if (kind.equals("check")) {
                paint.setColor(0xffe2f5ea);
                canvas.drawCircle(0, 0, size * 0.32f, paint);
                paint.setColor(0xff1a9c5b);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(6));
                paint.setStrokeCap(Paint.Cap.ROUND);
                Path path = new Path();
                path.moveTo(-size * 0.13f, 0);
                path.lineTo(-size * 0.025f, size * 0.1f);
                path.lineTo(size * 0.17f, -size * 0.13f);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            } else if (kind.equals("transaction-field")) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                // Draws rings at 0.29, 0.42 and 0.55 of size around a rounded purple square with
                // the label.
                for (int index = 1; index <= 3; index++) {
                    paint.setColor(0xff4a406d);
                    canvas.drawCircle(0, 0, size * (0.16f + index * 0.13f), paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff7759df);
                bounds.set(-size * 0.21f, -size * 0.21f, size * 0.21f, size * 0.21f);
                canvas.drawRoundRect(bounds, dp(22), dp(22), paint);
                paint.setColor(0xffffffff);
                paint.setTextSize(dp(29));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText("Nova", 0, dp(10), paint);
            } else if (kind.equals("phone-stack")) {
                paint.setColor(0xff303038);
                bounds.set(-size * 0.3f, -size * 0.46f, size * 0.3f, size * 0.52f);
                canvas.drawRoundRect(bounds, dp(23), dp(23), paint);
                paint.setShader(new LinearGradient(-size * 0.2f, -size * 0.3f,
                        size * 0.2f, size * 0.4f, 0xff755cff, 0xff13bdff, Shader.TileMode.CLAMP));
                // Insets the screen within the dark phone body so a frame of 6dp by 7dp shows
                // around it.
                bounds.inset(dp(6), dp(7));
                canvas.drawRoundRect(bounds, dp(18), dp(18), paint);
                paint.setShader(null);
                paint.setColor(0xffffffff);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(18));
                canvas.drawText("已支付", 0, -dp(12), paint);
                canvas.drawText("¥ 2,680.00", 0, dp(20), paint);
            } else {
                // The orb's radius is 0.38 of size, with the gradient's center shifted up and to
                // the left.
                paint.setShader(new RadialGradient(-size * 0.38f * 0.3f, -size * 0.38f * 0.4f,
                        size * 0.38f * 1.6f, new int[]{0xffeffbff, 0xff9b88ed, 0xff4d33bd, 0xff151022},
                        null, Shader.TileMode.CLAMP));
                canvas.drawCircle(0, 0, size * 0.38f, paint);
                paint.setShader(null);
            }
            canvas.restore();
        }
    }
}
