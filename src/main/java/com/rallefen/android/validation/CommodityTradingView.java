/*
 * Builds a scrolling showcase screen from a bundled JSON asset: a fixed header, a hidden section
 * menu, and a column of sections (hero, overview, services, workflow, roles, FAQ, closing) rebuilt
 * from scratch by render. A width change schedules a rebuild, and the reading position survives
 * it: remember stores the current section name plus the fraction scrolled through it, and render
 * scrolls back there once the new layout exists. Buttons hand navigation to the model through
 * navigate, openRole or flow.back, and back() lets the host close the open menu first.
 */
package com.rallefen.android.validation;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommodityTradingView extends FrameLayout {
    final CommodityTrading model;
    /**
     * Insertion order matches the order section() is called, top to bottom; remember depends on
     * this, since the last section whose top is above the scroll position wins.
     */
    final Map<String, View> anchors = new LinkedHashMap<>();
    LinearLayout body;
    LinearLayout menu;
    ScrollView scroll;
    JSONObject data;
    /**
     * Index of the open FAQ answer, or -1 for none; it is kept across render, so an open answer
     * stays open after rotation.
     */
    int expanded = -1;
    /**
     * While rendering is true, remember does nothing, so scroll events raised while the new tree
     * is built and restored cannot overwrite the saved anchor and progress.
     */
    boolean landscape, rendering;
    String anchor = "top";
    float progress;
    int lastWidth;

    public CommodityTradingView(CommodityTrading model) {
        super(model.flow.activity);
        this.model = model;
        setTag("commodity-showcase");
        // If the asset cannot be read or parsed, data stays null and render returns at once,
        // leaving the view empty.
        try { data = new JSONObject(ApiClient.read(getContext().getAssets().open("commodity-trading/content.json"), 1_048_576)); }
        catch (Exception ignored) {}
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change rebuilds; height-only changes are ignored. Posting defers render
        // until after this layout pass, when getWidth and getHeight report the new size.
        if (w > 0 && h > 0 && w != lastWidth) post(this::render);
    }

    /**
     * Returns true when it consumed the press by hiding the menu; false tells the caller to handle
     * back itself.
     */
    public final boolean back() {
        if (menu != null && menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
            return true;
        }
        return false;
    }

    public final void render() {
        if (data == null) { return; }
        // Must run before removeAllViews so the position is read from the old scroll view.
        remember();
        rendering = true;
        removeAllViews();
        anchors.clear();
        // Landscape needs a non-zero height, so an unmeasured view is treated as portrait.
        landscape = getWidth() > getHeight() && getHeight() > 0;
        lastWidth = getWidth();
        LinearLayout root = column();
        addView(root, new LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFF101012);
        header.setPadding(dp(4), 0, dp(6), 0);
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));
        header.addView(button("‹", "commodity-map", false, () -> model.flow.back()), new LinearLayout.LayoutParams(dp(44), -1));
        header.getChildAt(0).setContentDescription("返回地图");
        TextView title = text("拍卖交易系统", 17, Color.WHITE, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The lambda reads the menu field at click time; menu is assigned below before any click
        // can happen.
        header.addView(button("目录", "commodity-menu", false, () -> menu.setVisibility(menu.getVisibility() == VISIBLE ? GONE : VISIBLE)));
        header.addView(button("进入系统", "commodity-enter", true, () -> model.openRole("trade", "")));

        menu = column();
        menu.setBackgroundColor(0xFF101012);
        menu.setVisibility(GONE);
        root.addView(menu, new LinearLayout.LayoutParams(-1, -2));
        // Each key must equal a name passed to section(); jump ignores keys with no anchor. "top"
        // and "closing" are reachable only by scrolling.
        String[] nav = {"overview", "services", "workflow", "roles", "faq"};
        String[] labels = {"概览", "平台能力", "交割", "工作台", "常见问题"};
        for (int i = 0; i < nav.length; i++) {
            String target = nav[i];
            menu.addView(button(labels[i], "commodity-nav-" + target, false, () -> jumpFromMenu(target)));
        }

        scroll = new ScrollView(getContext());
        scroll.setTag("commodity-scroll");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll view take whatever height the header and menu
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        scroll.addView(body, new LayoutParams(-1, -2));

        JSONObject hero = data.optJSONObject("hero");
        LinearLayout heroSection = section("top", 0xFF000000);
        copy(heroSection, hero.optString("brand"), 18, 0xFFD4D4D8, true, 0);
        copy(heroSection, "交易的全部。\n一套就够。", landscape ? 48 : 44, Color.WHITE, true, 24);
        copy(heroSection, hero.optString("body"), 18, 0xFFA1A1A6, false, 22);
        actions(heroSection, hero.optJSONArray("actions"), "hero");
        heroSection.addView(new Orbs(), new LinearLayout.LayoutParams(-1, dp(landscape ? 190 : 230)));

        LinearLayout overview = section("overview", Color.WHITE);
        intro(overview, data.optJSONObject("overview"), false);

        LinearLayout services = section("services", 0xFFF5F5F7);
        copy(services, "六大核心能力", 14, 0xFF6E6E73, true, 0);
        copy(services, "每一种能力，\n都为可信成交而生。", 32, 0xFF1D1D1F, true, 12);
        JSONArray features = data.optJSONArray("services");
        for (int i = 0; i < features.length(); i++) {
            JSONObject item = features.optJSONObject(i);
            // every card after the first one is drawn dark
            boolean alt = i != 0;
            LinearLayout card = column();
            card.setPadding(dp(22), dp(26), dp(22), dp(24));
            card.setBackground(fill(alt ? 0xFF111114 : Color.WHITE, 24));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(18);
            services.addView(card, cardParams);
            copy(card, item.optString("title"), 27, alt ? Color.WHITE : 0xFF1D1D1F, true, 0);
            copy(card, item.optString("body"), 17, alt ? 0xFFA1A1A6 : 0xFF6E6E73, false, 12);
            JSONObject action = item.optJSONObject("action");
            card.addView(button(action.optString("label") + " ›", "commodity-service-" + i, false, () -> model.navigate(action.optString("path"))));
            // Both arrays have six entries indexed by the card position, so the services array
            // must hold at most six items.
            String[] gradient = {"MARKET", "AUCTION", "ATOMIC", "LEDGER", "DELIVERY", "AUDIT"};
            int[] color = {0xFF0071E3, 0xFFED5C9B, 0xFF9F83FF, 0xFF75D7A2, 0xFFF2A155, 0xFFCFC29B};
            copy(card, gradient[i], landscape ? 50 : 40, color[i], true, 24);
        }

        LinearLayout flow = section("workflow", Color.BLACK);
        intro(flow, data.optJSONObject("workflow"), true);
        // Workflow figures come from the top-level "values" array, not from the "workflow" object
        // used for the intro.
        JSONArray values = data.optJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            copy(flow, item.optString("label"), 15, 0xFFA1A1A6, false, 24);
            copy(flow, item.optString("value"), 48, Color.WHITE, true, 8);
            copy(flow, item.optString("body"), 17, 0xFFA1A1A6, false, 8);
        }

        LinearLayout roles = section("roles", 0xFFF5F5F7);
        intro(roles, data.optJSONObject("roles"), false);
        JSONArray plans = data.optJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject item = plans.optJSONObject(i);
            LinearLayout card = column();
            card.setPadding(dp(20), dp(24), dp(20), dp(24));
            card.setBackground(fill(Color.WHITE, 22));
            LinearLayout.LayoutParams planParams = new LinearLayout.LayoutParams(-1, -2);
            planParams.topMargin = dp(18);
            roles.addView(card, planParams);
            copy(card, item.optString("label"), 13, 0xFF6E6E73, true, 0);
            copy(card, item.optString("title"), 26, 0xFF1D1D1F, true, 10);
            copy(card, item.optString("body"), 17, 0xFF6E6E73, false, 14);
            JSONArray featuresPlan = item.optJSONArray("features");
            for (int j = 0; j < featuresPlan.length(); j++) copy(card, "✓  " + featuresPlan.optString(j), 16, 0xFF1D1D1F, false, 12);
            JSONObject action = item.optJSONObject("action");
            card.addView(button(action.optString("label"), "commodity-role-" + i, true, () -> model.navigate(action.optString("path"))));
            copy(card, item.optString("note"), 13, 0xFF6E6E73, false, 12);
        }
        roles.addView(button("进入团队端", "commodity-leader", true, () -> model.openRole("leader", "")));

        LinearLayout faq = section("faq", Color.WHITE);
        copy(faq, "有问题？这里有答案。", 30, 0xFF1D1D1F, true, 0);
        JSONArray questions = data.optJSONArray("faq");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.optJSONObject(i);
            // Copied into an effectively final local so the click lambda captures this iteration's
            // index.
            int index = i;
            TextView question = button(item.optString("question") + "  ＋", "commodity-faq-" + i, false, () -> toggleAnswer(index, questions));
            question.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            question.setTextColor(0xFF1D1D1F);
            faq.addView(question);
            TextView answer = text(item.optString("answer"), 16, 0xFF6E6E73, false);
            answer.setPadding(dp(6), dp(8), dp(6), dp(20));
            answer.setTag("commodity-answer-" + i);
            answer.setVisibility(expanded == i ? VISIBLE : GONE);
            faq.addView(answer);
        }

        LinearLayout closing = section("closing", 0xFF000000);
        intro(closing, data.optJSONObject("closing"), true);
        actions(closing, data.optJSONObject("closing").optJSONArray("actions"), "closing");
        copy(closing, "Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " 拍卖交易系统", 12, 0xFFA1A1A6, false, 32);

        // restore the previous reading position once the new layout is measured
        String restored = anchor;
        // Anchor and progress are captured now, because the posted block runs only after the new
        // views are laid out and have real tops. Example: anchor "faq" with progress 0.5, top 2000
        // and height 800 scrolls to 2400; an unknown anchor scrolls to 0.
        float ratio = progress;
        scroll.post(() -> {
            View target = anchors.get(restored);
            scroll.scrollTo(0, target == null ? 0 : target.getTop() + Math.round(ratio * target.getHeight()));
            // Cleared only after scrollTo, so the scroll event it fires is ignored and later user
            // scrolls update the anchor again.
            rendering = false;
        });
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> remember());
    }

    public final void remember() {
        if (scroll == null || rendering) { return; }
        int y = scroll.getScrollY();
        for (Map.Entry<String, View> entry : anchors.entrySet()) {
            // The dp(2) slack counts a section whose top sits just below the scroll position as
            // already reached. Example: y = 1500 and a section with top 900 and height 1000 give
            // progress 0.6; Math.max(1, …) avoids division by zero for a section with no height
            // yet.
            if (entry.getValue().getTop() <= y + dp(2)) {
                anchor = entry.getKey();
                progress = (float) (y - entry.getValue().getTop()) / Math.max(1, entry.getValue().getHeight());
            }
        }
    }

    private void jumpFromMenu(String target) {
        menu.setVisibility(GONE);
        jump(target);
    }

    public final void jump(String target) {
        View section = anchors.get(target);
        if (section == null) { return; }
        // Setting anchor and progress here means a re-render during the smooth scroll lands on the
        // target section instead of the old position.
        anchor = target;
        progress = 0;
        scroll.smoothScrollTo(0, section.getTop());
    }

    public final void intro(LinearLayout parent, JSONObject item, boolean dark) {
        copy(parent, item.optString("label"), 13, dark ? 0xFFA1A1A6 : 0xFF6E6E73, true, 0);
        copy(parent, item.optString("title"), 30, dark ? Color.WHITE : 0xFF1D1D1F, true, 12);
        copy(parent, item.optString("body"), 17, dark ? 0xFFA1A1A6 : 0xFF6E6E73, false, 18);
    }

    /**
     * A null array adds nothing; the first action is drawn filled as the primary button, and each
     * button's tag ends in its index.
     */
    public final void actions(LinearLayout parent, JSONArray values, String prefix) {
        if (values == null) { return; }
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            parent.addView(button(item.optString("label"), "commodity-" + prefix + "-" + i, i == 0, () -> model.navigate(item.optString("path"))));
        }
    }

    private void toggleAnswer(int index, JSONArray values) {
        // Tapping the open question closes it; tapping another opens that one and closes the rest,
        // so at most one answer is shown.
        expanded = expanded == index ? -1 : index;
        for (int i = 0; i < values.length(); i++) {
            View item = findViewWithTag("commodity-answer-" + i);
            // Answers are looked up by tag in this view's subtree; a missing view is skipped.
            if (item != null) item.setVisibility(expanded == i ? VISIBLE : GONE);
        }
    }

    /**
     * Needs body to exist already; registering in anchors makes the section a target for jump and
     * for position restore.
     */
    public final LinearLayout section(String name, int color) {
        LinearLayout item = column();
        item.setTag("commodity-section-" + name);
        item.setPadding(dp(landscape ? 34 : 22), dp(32), dp(landscape ? 34 : 22), dp(34));
        item.setBackgroundColor(color);
        body.addView(item, new LinearLayout.LayoutParams(-1, -2));
        anchors.put(name, item);
        return item;
    }

    public final LinearLayout column() {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        return item;
    }

    public final void copy(LinearLayout parent, String value, int size, int color, boolean bold, int topMargin) {
        // optString gives an empty string for missing keys, so absent content adds no view and no
        // margin.
        if (value.isEmpty()) { return; }
        TextView item = text(value, size, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topMargin);
        parent.addView(item, params);
    }

    public final TextView text(String value, int size, int color, boolean bold) {
        TextView item = new TextView(getContext());
        item.setText(value);
        // The size is in sp, the TextView default unit; line spacing adds dp(4) and scales by
        // 1.08.
        item.setTextSize(size);
        item.setTextColor(color);
        item.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        item.setIncludeFontPadding(false);
        item.setLineSpacing(dp(4), 1.08f);
        return item;
    }

    public final TextView button(String value, String tag, boolean selected, Runnable action) {
        // Selected buttons get white text on a solid blue fill; others get blue text on a
        // transparent fill. Both sit under a ripple with no mask.
        TextView item = text(value, 15, selected ? Color.WHITE : 0xFF2997FF, true);
        item.setMinHeight(dp(46));
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setTag(tag);
        item.setContentDescription(value);
        item.setFocusable(true);
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x330071E3), fill(selected ? 0xFF0071E3 : 0x00000000, 24), null));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Converts through the flow so all sizes here use the same density scaling.
     */
    public final int dp(float value) { return model.flow.dp(value); }

    public final GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is given in dp and converted to pixels here.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Draws six shaded circles in a three-by-two grid with a short label in each, as decoration
     * hidden from accessibility services.
     */
    public final class Orbs extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public Orbs() {
            super(CommodityTradingView.this.getContext());
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override public final void onDraw(Canvas canvas) {
            // The radius fits both axes. Example: 1050 by 690 pixels gives min(150, 181.6) = 150.
            float radius = Math.min(getWidth() / 7f, getHeight() / 3.8f);
            String[] labels = {"行情", "预拍", "撮合", "资产", "交割", "审计"};
            int[] colors = {0xFF237DD6, 0xFFB6347F, 0xFF734EC1, 0xFF278B6D, 0xFFC27332, 0xFFB3A269};
            for (int i = 0; i < 6; i++) {
                // Columns sit at 19%, 50% and 81% of the width; the first three circles go on the
                // upper row, the rest on the lower row.
                float x = getWidth() * (0.19f + (i % 3) * 0.31f);
                float y = getHeight() * (i < 3 ? 0.34f : 0.73f);
                // The gradient centre is shifted up and left and spread to 1.5 times the radius,
                // so each circle is lit from its upper left and darkens toward its edge.
                paint.setShader(new RadialGradient(x - radius * 0.3f, y - radius * 0.4f, radius * 1.5f,
                        new int[]{colors[i], 0xFF13131A}, null, Shader.TileMode.CLAMP));
                canvas.drawCircle(x, y, radius, paint);
                // The shader is cleared so the label is drawn in plain white, not with the
                // gradient.
                paint.setShader(null);
                paint.setColor(Color.WHITE);
                paint.setTextSize(dp(18));
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline is moved down by dp(6) so the 18dp label sits roughly centred
                // vertically in the circle.
                canvas.drawText(labels[i], x, y + dp(6), paint);
            }
        }
    }
}
