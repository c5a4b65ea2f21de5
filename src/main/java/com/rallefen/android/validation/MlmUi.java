/*
 * Renders a tree of JSON nodes (each with "type", optional "children", and "text" on "#text"
 * leaves) as styled Android views. Class tokens read through the owner pick colours, padding,
 * backgrounds and typography. Card-like nodes get multi-line spannable text assembled from their
 * descendants. decorate caches its results on each entry through richKey and chromeKey, so
 * repeated calls redo only what changed. The nested ViewGroups switch between stacked and
 * side-by-side layouts at a 600dp width and read the owner's runtimeCollapsed flag.
 */
package com.rallefen.android.validation;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the owner reference, so every helper can be called repeatedly on the same
 * view or node.
 */
final class MlmUi {
    /**
     * Supplies the context, dp conversion, display metrics, class and plain-text extraction, shape
     * drawables and the collapse state that every method here relies on.
     */
    private final BusinessModelView owner;

    public MlmUi(BusinessModelView owner) {
        this.owner = owner;
    }

    /**
     * Opaque ARGB colours (alpha FF) shared by all drawables, spans and text colours below.
     */
    static final int BG = 0xFFF3F6F4;
    static final int BRAND = 0xFF087D70;
    static final int LINE = 0xFFDCE6E1;
    static final int MUTED = 0xFF6B7C77;
    static final int PALE = 0xFFE7F3EE;
    static final int RED = 0xFFB43C36;
    static final int INK = 0xFF172D29;
    static final int WHITE = 0xFFFFFFFF;

    /**
     * Splits on runs of whitespace and compares whole tokens, so has("card active", "active") is
     * true but has("inactive", "active") is false; classes must be non-null.
     */
    public final boolean has(String classes, String target) {
        for (String c : classes.split("\\s+"))
            if (c.equals(target)) return true;
        return false;
    }

    /**
     * Depth-first pre-order search that returns the first match in document order; a null type or
     * cls acts as a wildcard.
     */
    public final JSONObject find(JSONObject node, String type, String cls) {
        if (node == null) return null;
        // The node itself is tested before its children, so with both filters null the node is
        // returned unchanged.
        if ((type == null || type.equals(node.optString("type"))) && (cls == null || has(owner.cls(node), cls))) return node;
        JSONArray children = node.optJSONArray("children");
        // A missing "children" array counts as no children; non-object entries come back null from
        // optJSONObject and the recursive call returns null for them.
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = find(children.optJSONObject(i), type, cls);
            if (found != null) return found;
        }
        return null;
    }

    /** Appends the trimmed value as a new styled line; blank values are skipped. */
    public final void append(SpannableStringBuilder out, String value, int sizeSp, int color, boolean bold) {
        // Trims by code point with Character.isWhitespace rather than String.trim, stepping by
        // charCount so surrogate pairs are never split.
        if (value == null) return;
        int start = 0;
        // start moves past each leading whitespace code point, so for "  ab" it ends at 2.
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            if (!Character.isWhitespace(value.codePointAt(i))) break;
            start = i + Character.charCount(value.codePointAt(i));
        }
        int end = value.length();
        // Scans backwards but never crosses start, so an all-whitespace value leaves start equal
        // to end and an empty result.
        for (int i = end; i > start; i -= Character.charCount(value.codePointBefore(i))) {
            if (!Character.isWhitespace(value.codePointBefore(i))) break;
            end = i - Character.charCount(value.codePointBefore(i));
        }
        // Blank values add neither text nor a newline, so the output holds no empty lines.
        if (value.substring(start, end).isEmpty()) return;
        // The separator goes only between lines and sits outside the spans set below.
        if (out.length() > 0) out.append('\n');
        int spanStart = out.length();
        out.append(value.substring(start, end));
        // AbsoluteSizeSpan takes pixels, so sp is scaled by scaledDensity to honour the user's
        // font scale; 18sp at a scaledDensity of 2.0 gives 36px. EXCLUSIVE_EXCLUSIVE keeps later
        // appended lines from inheriting the style.
        out.setSpan(new AbsoluteSizeSpan(Math.round(sizeSp * owner.getResources().getDisplayMetrics().scaledDensity)),
                spanStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new ForegroundColorSpan(color), spanStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) out.setSpan(new StyleSpan(Typeface.BOLD), spanStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Builds multi-line styled text for known card layouts, or returns null when the node has none. */
    public final CharSequence rich(JSONObject node, String kind) {
        // Every branch that returns builds into text. A metric with no number falls through with text
        // still empty.
        String cls = owner.cls(node);
        // Every branch below writes into this one builder, so one that falls through must leave it
        // empty.
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Project cards: a status line, the first h3 as title, the first p as description, then
        // one line with the project-meta children joined by a dotted separator.
        if (has(cls, "project-card")) {
            append(text, owner.plain(find(node, null, "status")), 11, BRAND, true);
            append(text, owner.plain(find(node, "h3", null)), 18, INK, true);
            append(text, owner.plain(find(node, "p", null)), 13, MUTED, false);
            JSONObject meta = find(node, null, "project-meta");
            JSONArray items = meta == null ? null : meta.optJSONArray("children");
            StringJoiner metaText = new StringJoiner("    ·    ");
            for (int i = 0; items != null && i < items.length(); i++) {
                // Items whose text is blank are not added, so the separator never doubles up.
                String value = owner.plain(items.optJSONObject(i)).strip();
                for (int j = 0; j < value.length(); j++) if (!Character.isWhitespace(value.codePointAt(j))) {
                    metaText.add(value);
                    break;
                }
            }
            // With no meta items the joiner yields an empty string, and append skips it.
            append(text, metaText.toString(), 11, MUTED, false);
            return text;
        }
        // The first strong child holds the number. Text leaves before the first leaf equal to it
        // form the label, and those after it form the detail. For leaves "Members", "120", "+5
        // this week" and strong "120", the lines are "Members", "120" and "+5 this week".
        if (has(cls, "metric") || has(cls, "metric-card") || has(cls, "admin-metric")) {
            JSONObject number = find(node, "strong", null);
            String numberText = owner.plain(number);
            boolean before = true;
            String label = "", detail = "";
            ArrayList<JSONObject> parts = new ArrayList<>();
            leaves(node, parts);
            for (JSONObject leaf : parts) {
                String s = owner.plain(leaf).strip();
                if (s.isEmpty()) continue;
                // Only the first leaf matching the number splits label from detail; later matching
                // leaves go into detail.
                if (before && s.equals(numberText)) {
                    before = false;
                    continue;
                }
                // Label pieces are joined with no space, while detail pieces are joined with a
                // single space.
                if (before) label += s;
                else detail = detail + (detail.isEmpty() ? "" : " ") + s;
            }
            if (!numberText.isEmpty()) {
                append(text, label, 12, MUTED, false);
                append(text, numberText, 25, INK, true);
                append(text, detail, 11, MUTED, false);
                return text;
            }
        }
        // Prefers a strong title with a small subtitle. Otherwise it uses the first two text
        // leaves, at 12sp and then 11sp. With no leaves it returns an empty builder rather than
        // null.
        if (has(cls, "runtime-brand") || has(cls, "admin-user")) {
            JSONObject strong = find(node, "strong", null), small = find(node, "small", null);
            if (strong != null) {
                append(text, owner.plain(strong), 15, INK, true);
                append(text, owner.plain(small), 11, MUTED, false);
                return text;
            }
            ArrayList<JSONObject> parts = new ArrayList<>();
            leaves(node, parts);
            for (int i = 0; i < Math.min(2, parts.size()); i++) append(text, owner.plain(parts.get(i)), i == 0 ? 12 : 11, MUTED, false);
            return text;
        }
        // A label/value pair: an unclassed div with exactly two children, a span followed by a
        // strong.
        JSONArray children = node.optJSONArray("children");
        if (cls.isEmpty() && node.optString("type").equals("div") && children != null && children.length() == 2
                && children.optJSONObject(0).optString("type").equals("span")
                && children.optJSONObject(1).optString("type").equals("strong")) {
            append(text, owner.plain(children.optJSONObject(0)), 12, MUTED, false);
            append(text, owner.plain(children.optJSONObject(1)), 16, INK, true);
            return text;
        }
        // A span holding both strong and small shows them first, then every other text leaf as
        // extra muted lines.
        if (node.optString("type").equals("span") && find(node, "strong", null) != null && find(node, "small", null) != null) {
            JSONObject strong = find(node, "strong", null), small = find(node, "small", null);
            append(text, owner.plain(strong), 14, INK, true);
            append(text, owner.plain(small), 12, MUTED, false);
            appendRemaining(text, node, strong, small);
            return text;
        }
        // Choice buttons with a strong title and a p description; the title turns BRAND when the
        // class has "selected".
        if (kind.equals("button") && find(node, "strong", null) != null && find(node, "p", null) != null) {
            JSONObject strong = find(node, "strong", null), paragraph = find(node, "p", null);
            append(text, owner.plain(strong), 16, has(cls, "selected") ? BRAND : INK, true);
            append(text, owner.plain(paragraph), 13, MUTED, false);
            appendRemaining(text, node, strong, paragraph);
            return text;
        }
        // Null tells decorate to leave the view's own text unchanged.
        return null;
    }

    /**
     * Skips the header and meta subtrees by reference identity, which works because find returns
     * the tree's own JSONObject instances. svg subtrees are skipped too, and each other "#text"
     * leaf becomes its own 12sp muted line.
     */
    public final void appendRemaining(SpannableStringBuilder out, JSONObject node, JSONObject header, JSONObject meta) {
        if (node == header || node == meta || node.optString("type").equals("svg")) return;
        if (node.optString("type").equals("#text")) {
            append(out, node.optString("text"), 12, MUTED, false);
            return;
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) appendRemaining(out, children.optJSONObject(i), header, meta);
    }

    /**
     * Collects "#text" nodes in document order, including those inside svg subtrees, which
     * appendRemaining skips.
     */
    public final void leaves(JSONObject node, List<JSONObject> out) {
        if (node == null) return;
        if (node.optString("type").equals("#text")) {
            out.add(node);
            return;
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) leaves(children.optJSONObject(i), out);
    }

    /**
     * Ripple colour is BRAND's RGB at alpha 0x18. The white mask gives the same radius as the
     * content shape, so the ripple stays inside the rounded corners.
     */
    public final Drawable button(int fill, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x18087D70),
                owner.shape(fill, stroke, radius), owner.shape(WHITE, 0, radius));
    }

    /**
     * Forwards to the owner so the nested view classes convert dp the same way as the owner does.
     */
    public final int dp(float value) {
        return owner.dp(value);
    }

    /** Header row (title and collapse button side by side) above the navigation on narrow screens; a plain column on wide ones. */
    public final class Sidebar extends ViewGroup {
        /**
         * Needs the owner's activity to exist, since it is the view's context.
         */
        public Sidebar() {
            super(owner.activity);
            setPadding(dp(12), dp(10), dp(12), dp(10));
            setBackground(surface(WHITE, LINE, 16));
        }

        @Override
        public final void onMeasure(int wSpec, int hSpec) {
            // Width left inside the horizontal padding, shared by all children.
            int available = View.MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
            // Wide mode follows the owner's width in dp, not this view's width, unlike Workspace
            // and Home.
            boolean wide = owner.widthDp() >= 600;
            int stacked = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = available;
                // On narrow screens child 0 gets the width less 92dp, at least 80dp, and child 2
                // gets 84dp, leaving an 8dp gap. With 300dp available the title gets 208dp.
                if (!wide && i == 0) width = Math.max(dp(80), available - dp(92));
                else if (!wide && i == 2) width = dp(84);
                // An UNSPECIFIED height lets each child report its natural height.
                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (wide) {
                    // Wide mode sums heights plus 8dp after every child, including the last.
                    stacked += child.getMeasuredHeight() + dp(8);
                }
            }
            // The narrow height is one row, the taller of children 0 and 2, plus 8dp and child 1's
            // height. With any other child count, stacked stays 0 here.
            if (!wide && getChildCount() == 3) {
                stacked = Math.max(getChildAt(0).getMeasuredHeight(), getChildAt(2).getMeasuredHeight()) + dp(8)
                        + getChildAt(1).getMeasuredHeight();
            }
            // Takes the spec's width whatever its mode; the height is padding plus content.
            setMeasuredDimension(View.MeasureSpec.getSize(wSpec), getPaddingTop() + stacked + getPaddingBottom());
        }

        @Override
        public final void onLayout(boolean changed, int l, int t, int r, int b) {
            int left = getPaddingLeft(), top = getPaddingTop();
            boolean wide = owner.widthDp() >= 600;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Child 2 is pinned to the top-right corner inside the padding, beside the title.
                if (!wide && i == 2) {
                    int spaceRight = r - l - getPaddingRight();
                    child.layout(spaceRight - child.getMeasuredWidth(), getPaddingTop(), spaceRight,
                            getPaddingTop() + child.getMeasuredHeight());
                    continue;
                }
                // Child 1 starts below the taller of children 0 and 2 plus 8dp, matching
                // onMeasure; narrow layout expects at least three children.
                if (!wide && i == 1) top = getPaddingTop() + Math.max(getChildAt(0).getMeasuredHeight(),
                        getChildAt(2).getMeasuredHeight()) + dp(8);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                // Later children stack below with 8dp gaps, as in the wide measurement.
                top += child.getMeasuredHeight() + dp(8);
            }
        }

        @Override
        public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Sidebar beside the content on wide screens, stacked vertically otherwise. */
    public final class Workspace extends ViewGroup {
        public Workspace() {
            super(owner.activity);
        }

        @Override
        public final void onMeasure(int wSpec, int hSpec) {
            int width = View.MeasureSpec.getSize(wSpec), gap = dp(14);
            // On wide screens the sidebar is 74dp when collapsed and 180dp otherwise; on narrow
            // screens it fills the width. At 800dp expanded, the content gets 800 - 180 - 14 =
            // 606dp.
            int sidebar = width >= dp(600) ? (owner.runtimeCollapsed ? dp(74) : dp(180)) : width;
            int high = 0, low = 0;
            boolean wide = width >= dp(600);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Math.max(1, ...) keeps the content spec positive when the width barely exceeds
                // the sidebar.
                int childWidth = wide ? (i == 0 ? sidebar : Math.max(1, width - sidebar - gap)) : width;
                child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Wide height is the tallest child; narrow height is the sum of the children plus
                // a gap between each pair.
                if (wide) high = Math.max(high, child.getMeasuredHeight());
                else low += child.getMeasuredHeight() + (i > 0 ? gap : 0);
            }
            setMeasuredDimension(width, wide ? high : low);
        }

        @Override
        public final void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats onMeasure's width test and sidebar formula; the two must stay equal or the
            // content will overlap the sidebar.
            int gap = dp(14), sidebar = (r - l) >= dp(600) ? (owner.runtimeCollapsed ? dp(74) : dp(180)) : 0;
            boolean wide = (r - l) >= dp(600);
            int y = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // On wide screens every child after the first starts at the same x, beside the
                // sidebar.
                int left = wide && i > 0 ? sidebar + gap : 0;
                // The gap goes before each child except the first, matching the narrow height sum.
                if (!wide && i > 0) y += gap;
                int top = wide ? 0 : y;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                if (!wide) y += child.getMeasuredHeight();
            }
        }

        @Override
        public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** On wide screens the first two children share a row (the first on the right) and the third sits below. */
    public final class Home extends ViewGroup {
        public Home() {
            super(owner.activity);
        }

        @Override
        public final void onMeasure(int wSpec, int hSpec) {
            int width = View.MeasureSpec.getSize(wSpec), gap = dp(14);
            boolean wide = width >= dp(600);
            int side = 0, stacked = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Wide: child 0 gets 218dp and child 1 the rest less the gap (700dp gives 468dp);
                // the other children get the full width.
                int childWidth = wide && i < 2 ? dp(218) : width;
                if (wide && i == 1) childWidth = width - dp(218) - gap;
                child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (wide && i < 2) side = Math.max(side, child.getMeasuredHeight());
                else stacked += child.getMeasuredHeight() + (i > 0 ? gap : 0);
            }
            // Wide height is the taller of the first two children, plus the gap, plus child 2;
            // getChildAt(2) must exist.
            setMeasuredDimension(width, wide ? side + gap + getChildAt(2).getMeasuredHeight() : stacked);
        }

        @Override
        public final void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l, gap = dp(14), y = 0;
            boolean wide = width >= dp(600);
            // The shared row height that both onLayout and the centring below use.
            int row = wide ? Math.max(getChildAt(0).getMeasuredHeight(), getChildAt(1).getMeasuredHeight()) : 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Child 0 is right-aligned and child 1 starts at 0, which puts the first child on
                // the right.
                int left = wide && i == 0 ? width - child.getMeasuredWidth() : 0;
                // The first two are centred vertically in the row; with a row of 200 and a child
                // of 160, top is 20. Later children all start at row + gap.
                int top = wide ? (i < 2 ? (row - child.getMeasuredHeight()) / 2 : row + gap) : y;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                // y advances in both modes but is read only when narrow.
                y += child.getMeasuredHeight() + gap;
            }
        }

        @Override
        public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Caps the dialog height and gives the scrolling child whatever room the other children leave. */
    public final class Dialog extends LinearLayout {
        public Dialog() {
            super(owner.activity);
            setOrientation(VERTICAL);
        }

        @Override
        public final void onMeasure(int wSpec, int hSpec) {
            // Caps the dialog at the owner's height less 48dp, never below 160dp.
            int max = Math.max(dp(160), owner.getHeight() - dp(48));
            // Starts with the vertical padding and adds each non-scroll child so the scroll child
            // receives only the leftover space.
            int plain = getPaddingTop() + getPaddingBottom();
            View scroll = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // If several ScrollViews exist, the last one is kept; all of them are left out of
                // the first pass.
                if (child instanceof ScrollView) {
                    scroll = child;
                    continue;
                }
                // measureChild applies the child's LayoutParams with no margins.
                measureChild(child, wSpec, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
                plain += child.getMeasuredHeight();
            }
            if (scroll != null) {
                // Resets to WRAP_CONTENT first so a height fixed in an earlier pass doesn't keep
                // the content from shrinking or growing.
                scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Offers the leftover space, at least 64dp, as AT_MOST; with a 600px cap and 200px
                // of other children the scroll gets at most 400px.
                measureChild(scroll, wSpec, View.MeasureSpec.makeMeasureSpec(Math.max(dp(64), max - plain), View.MeasureSpec.AT_MOST));
                // Fixing the measured height lets LinearLayout's own pass give the scroll child
                // exactly that space.
                scroll.getLayoutParams().height = scroll.getMeasuredHeight();
            }
            // Re-measures every child within the cap; the scroll child now has a fixed height.
            super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
        }
    }

    public final class Navigation extends ScrollView {
        public Navigation() {
            super(owner.activity);
            // Content stays at its natural height instead of being stretched to fill the viewport.
            setFillViewport(false);
            setVerticalScrollBarEnabled(true);
            // Keeps the scrollbar visible so users can tell the list scrolls.
            setScrollbarFadingEnabled(false);
        }

        @Override
        public final void onMeasure(int wSpec, int hSpec) {
            // Wide: the owner's height less 210dp, at least 128dp. Narrow: 64dp when collapsed,
            // 140dp otherwise.
            int height = owner.widthDp() >= 600
                    ? Math.max(dp(128), owner.getHeight() - dp(210))
                    : dp(owner.runtimeCollapsed ? 64 : 140);
            // AT_MOST lets short lists shrink below the limit; the limit never drops under 64dp.
            super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(Math.max(dp(64), height), View.MeasureSpec.AT_MOST));
        }
    }

    /** Bar chart whose bar heights come from each child's style height. */
    public final class Bars extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Last node passed to update; until then onDraw shows only the grid lines.
         */
        JSONObject node;

        public Bars() {
            super(owner.activity);
            setMinimumHeight(dp(128));
        }

        /**
         * Stores the node, sets the content description from each child's "title" prop, and
         * invalidates so onDraw redraws from it.
         */
        public final void update(JSONObject source) {
            node = source;
            StringJoiner labels = new StringJoiner("；");
            JSONArray children = source.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++)
                labels.add(owner.props(children.optJSONObject(i)).optString("title"));
            setContentDescription(labels.toString());
            invalidate();
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always 132dp tall, whatever the height spec asks for.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), dp(132));
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            JSONArray bars = node == null ? null : node.optJSONArray("children");
            int count = bars == null ? 0 : bars.length();
            float width = getWidth(), bottom = getHeight() - dp(10);
            paint.setColor(LINE);
            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < 4; i++) canvas.drawLine(0, bottom - i * dp(32), width, bottom - i * dp(32), paint);
            if (count == 0) return;
            // Each bar gets an equal slot across the width.
            float step = width / count;
            for (int i = 0; i < count; i++) {
                JSONObject bar = bars.optJSONObject(i);
                JSONObject style = owner.props(bar).optJSONObject("style");
                // The style "height" is taken as dp; it defaults to 8 when the style or height is
                // missing.
                float height = dp(style == null ? 8 : (float) style.optDouble("height", 8));
                // A substring match, so any class containing "bonus" gets the BRAND colour.
                paint.setColor(owner.cls(bar).contains("bonus") ? BRAND : 0xFFB3DACC);
                // Bars fill 64% of the slot, capped at 36dp, and are centred in it; 5 bars over
                // 300px give 60px slots and 38.4px bars unless 36dp is smaller.
                float bar_width = Math.min(dp(36), step * 0.64f);
                float left = i * step + (step - bar_width) / 2;
                // Math.min clips a bar taller than the baseline at the top edge instead of drawing
                // it off-view.
                canvas.drawRoundRect(left, bottom - Math.min(bottom, height), left + bar_width, bottom, dp(4), dp(4), paint);
            }
        }
    }

    public final class SwitchTrack extends Drawable {
        /**
         * Fixed at construction, so each state change needs a new drawable.
         */
        final boolean on;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SwitchTrack(boolean on) {
            this.on = on;
        }

        @Override
        public final void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            paint.setColor(on ? BRAND : 0xFFC4D2CC);
            // A 38x22dp pill centred in the bounds, drawn the same size whatever the bounds are.
            canvas.drawRoundRect(cx - dp(19), cy - dp(11), cx + dp(19), cy + dp(11), dp(11), dp(11), paint);
            paint.setColor(WHITE);
            // The 8dp-radius knob sits 8dp right of centre when on and 8dp left when off.
            canvas.drawCircle(cx + (on ? dp(8) : -dp(8)), cy, dp(8), paint);
        }

        @Override
        public final void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public final int getOpacity() {
            // TRANSLUCENT because pixels outside the pill and knob are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Compact items show one large centred glyph at 21sp; full items use left-aligned 13sp text.
     * Active items get a PALE fill with no stroke.
     */
    public final void navigation(TextView view, JSONObject node, boolean compact) {
        boolean active = has(owner.cls(node), "active");
        view.setMinHeight(dp(44));
        view.setTextSize(compact ? 21 : 13);
        view.setGravity(compact ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        padding(view, 12, 9);
        view.setTextColor(active ? BRAND : INK);
        view.setBackground(button(active ? PALE : WHITE, active ? 0 : LINE, 10));
    }

    /**
     * StateListDrawable uses the first state that matches, so focused comes before disabled, and
     * the empty set last catches all other states.
     */
    public final Drawable field() {
        StateListDrawable selector = new StateListDrawable();
        GradientDrawable focused = owner.shape(WHITE, BRAND, 12);
        // Widens the focused border to 2dp, whatever width owner.shape gave it.
        focused.setStroke(owner.dp(2), BRAND);
        selector.addState(new int[] { android.R.attr.state_focused }, focused);
        selector.addState(new int[] { -android.R.attr.state_enabled }, owner.shape(BG, LINE, 12));
        selector.addState(new int[] {}, owner.shape(WHITE, LINE, 12));
        return selector;
    }

    /**
     * style keys the one-time chrome. cacheKey adds the display text, so rich text is rebuilt only
     * when class, kind or text change.
     */
    public final void decorate(BusinessModelView.Entry entry, JSONObject node) {
        String cls = owner.cls(node);
        String style = cls + "|" + entry.kind;
        // EditText subclasses TextView, so it is excluded here and styled as a field below.
        if (entry.view instanceof TextView && !(entry.view instanceof EditText)) {
            String cacheKey = style + "|" + owner.display(node);
            if (!cacheKey.equals(entry.richKey)) {
                // A null result is cached as well, so rich is not rerun for nodes with no rich
                // layout.
                entry.richText = rich(node, entry.kind);
                entry.richKey = cacheKey;
            }
            if (entry.richText != null) {
                TextView text = (TextView) entry.view;
                text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                // TextUtils.equals compares content, so an unchanged text is not set again.
                if (!TextUtils.equals(text.getText(), entry.richText)) text.setText(entry.richText);
                if (has(cls, "metric") || has(cls, "metric-card") || has(cls, "admin-metric")) {
                    text.setGravity(Gravity.START | Gravity.TOP);
                    padding(entry.view, 14, 12);
                    entry.view.setBackground(owner.shape(WHITE, LINE, 16));
                }
            }
            // Exact class match; the SwitchTrack background shows the state instead of text.
            if (cls.equals("toggle") || cls.equals("toggle on")) ((TextView) entry.view).setText("");
            if (has(cls, "collapse-button")) {
                TextView collapse = (TextView) entry.view;
                // Runs before the chromeKey check so the glyph and the content description track
                // runtimeCollapsed on every call. The description switches between two fixed
                // strings.
                collapse.setText(owner.runtimeCollapsed ? "☰" : owner.plain(node));
                entry.view.setContentDescription(owner.runtimeCollapsed ? "展开菜单" : "收起菜单");
            }
        }
        // Everything below runs once per class and kind pair; a view decorated again with the same
        // pair keeps its earlier chrome.
        if (style.equals(entry.chromeKey)) return;
        entry.chromeKey = style;
        if (entry.view instanceof EditText) {
            entry.view.setBackground(field());
            padding(entry.view, 12, 11);
            ((EditText) entry.view).setTextSize(15);
            ((EditText) entry.view).setTextColor(INK);
            ((EditText) entry.view).setHintTextColor(MUTED);
            entry.view.setMinimumHeight(dp(46));
        }
        if (entry.view instanceof Spinner) {
            entry.view.setBackground(field());
            padding(entry.view, 8, 4);
            entry.view.setMinimumHeight(dp(46));
        }
        // Applies only to group entries that have a children container.
        if (entry.view instanceof ViewGroup && entry.children != null && entry.kind.equals("group")) {
            if (owner.isCard(cls)) {
                padding(entry.view, 14, 14);
                entry.view.setBackground(owner.shape(WHITE, LINE, 16));
            }
            if (has(cls, "topbar")) {
                padding(entry.view, 16, 6);
                entry.view.setBackgroundColor(BG);
            }
            if (cls.equals("hero")) padding(entry.view, 0, 0);
            if (has(cls, "builder-steps")) {
                padding(entry.view, 14, 14);
                entry.view.setBackground(owner.shape(PALE, 0, 16));
            }
            if (has(cls, "runtime-sidebar")) {
                padding(entry.view, 10, 10);
                entry.view.setBackground(owner.shape(WHITE, LINE, 16));
            }
            if (has(cls, "admin-header") || has(cls, "builder-header")) padding(entry.view, 2, 8);
            if (has(cls, "dialog")) padding(entry.view, 2, 2);
            if (has(cls, "dialog-footer") || has(cls, "builder-footer")) padding(entry.view, 0, 10);
            // Substring matches, so any class containing "message" or "alert" qualifies; an
            // "error" token selects the tinted background.
            if (cls.contains("message") || cls.contains("alert")) {
                padding(entry.view, 12, 10);
                entry.view.setBackground(owner.shape(has(cls, "error") ? 0xFFFFEFED : PALE, 0, 12));
            }
            // Exact class string, so a user message with any extra token doesn't match.
            if (cls.equals("mlm-assistant-message user")) {
                padding(entry.view, 12, 10);
                entry.view.setBackground(owner.shape(PALE, 0, 14));
            }
        }
        // Padding and the surface go on the inner children container while elevation goes on the
        // outer view; entry.children must be non-null here.
        if (entry.kind.equals("assistant-scroll")) {
            entry.children.setPadding(dp(16), dp(12), dp(16), dp(12));
            entry.children.setBackground(owner.shape(WHITE, LINE, 20));
            entry.view.setElevation(dp(8));
        }
    }

    /**
     * Sets the base typography first, then applies class overrides in order, so later blocks win.
     * An error class, for example, replaces a badge's colour and background.
     */
    public final void text(TextView view, JSONObject node, String kind) {
        String type = node.optString("type"), cls = owner.cls(node);
        boolean button = kind.equals("button");
        // Matches h1 through h6 exactly, since String.matches tests the whole string.
        boolean heading = type.matches("h[1-6]");
        view.setIncludeFontPadding(false);
        // Extra line spacing in pixels: 2dp for buttons and 4dp otherwise.
        view.setLineSpacing(dp(button ? 2 : 4), 1);
        view.setTextColor(INK);
        view.setTypeface(Typeface.create(heading || button || type.equals("strong") ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        // Sizes are in sp: buttons 14, h1 23, h2 20, h3 17, small 12, and 14 for everything else,
        // including h4 to h6.
        view.setTextSize(button ? 14 : type.equals("h1") ? 23
                : type.equals("h2") ? 20 : type.equals("h3") ? 17
                : type.equals("small") ? 12 : 14);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Clears minimums from earlier calls, since views can be restyled for a different node.
        view.setMinHeight(0);
        view.setMinWidth(0);
        padding(view, 0, 2);
        if (type.equals("p") || type.equals("small")) view.setTextColor(MUTED);
        if (button) {
            boolean filled = has(cls, "primary-button") || has(cls, "mlm-assistant-launcher"),
                    active = has(cls, "active") || has(cls, "selected");
            view.setMinHeight(dp(filled ? 48 : 44));
            padding(view, 14, 10);
            view.setGravity(Gravity.CENTER);
            // Text colour priority: filled, then danger, then active, then default.
            view.setTextColor(filled ? WHITE : has(cls, "danger") ? RED : active ? BRAND : INK);
            view.setBackground(button(filled ? BRAND : active ? PALE : WHITE, filled ? 0 : active ? BRAND : LINE, 12));
            // Project cards replace the generic button chrome with a left-aligned card.
            if (has(cls, "project-card") || has(cls, "new-project-card")) {
                view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                padding(view, 16, 14);
                view.setBackground(button(WHITE, LINE, 16));
            }
            if (has(cls, "brand") || has(cls, "map-return-button")) {
                view.setTextColor(BRAND);
                view.setMinHeight(dp(44));
                padding(view, 10, 8);
                view.setBackground(button(PALE, 0, 12));
            }
            if (has(cls, "mlm-assistant-launcher")) {
                view.setTextSize(13);
                view.setMinHeight(dp(44));
                padding(view, 14, 8);
                view.setElevation(dp(3));
                view.setBackground(button(BRAND, 0, 22));
            }
            if (has(cls, "collapse-button")) {
                view.setTextColor(BRAND);
                view.setBackground(button(PALE, 0, 10));
            }
        }
        if (cls.equals("brand") && !button) {
            view.setTextSize(20);
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            view.setBackgroundColor(Color.TRANSPARENT);
            padding(view, 0, 8);
        }
        if (has(cls, "icon-button")) {
            // Replaces the node's text with the owner's icon for it.
            view.setText(owner.icon(node));
            view.setTextSize(23);
            view.setMinWidth(dp(44));
            view.setMinHeight(dp(44));
            padding(view, 8, 6);
            view.setBackground(button(BG, 0, 12));
        }
        if (cls.equals("toggle") || cls.equals("toggle on")) {
            view.setText("");
            view.setMinWidth(dp(48));
            view.setMinHeight(dp(44));
            // An "aria-label" prop wins; otherwise one of two fixed strings is chosen by the " on"
            // suffix.
            view.setContentDescription(owner.props(node).optString("aria-label", cls.endsWith(" on") ? "已开启，点按关闭" : "已关闭，点按开启"));
            view.setBackground(new SwitchTrack(cls.endsWith(" on")));
        }
        // Badges match by substring, while status, eyebrow, autosave and feature-toggle-status
        // match as whole tokens.
        if (!button && (cls.contains("badge") || has(cls, "status") || has(cls, "eyebrow") || has(cls, "autosave")
                || has(cls, "feature-toggle-status"))) {
            view.setTextSize(11);
            view.setTextColor(BRAND);
            padding(view, 8, 4);
            view.setBackground(owner.shape(PALE, 0, 7));
        }
        if (has(cls, "error") || has(cls, "form-error") || has(cls, "builder-error")) {
            view.setTextColor(RED);
            view.setBackground(owner.shape(0xFFFFEFED, 0, 10));
            padding(view, 12, 10);
        }
        if (has(cls, "success")) view.setTextColor(BRAND);
        if (type.equals("pre") || type.equals("code")) {
            view.setTypeface(Typeface.MONOSPACE);
            view.setTextSize(12);
            view.setTextColor(MUTED);
            padding(view, 10, 10);
            view.setBackground(owner.shape(BG, 0, 10));
        }
        if (type.equals("li") && has(cls, "active")) {
            view.setTextSize(12);
            padding(view, 8, 7);
            view.setTextColor(BRAND);
            view.setBackground(owner.shape(WHITE, 0, 9));
        }
        // "empty" matches as a substring, so any class containing it gets the centred placeholder
        // look.
        if (cls.contains("empty") || has(cls, "panel-loading")) {
            view.setTextColor(MUTED);
            view.setGravity(Gravity.CENTER);
            padding(view, 16, 20);
            view.setBackground(owner.shape(BG, 0, 12));
        }
    }

    /**
     * Thin alias of owner.shape, used by the nested views.
     */
    public final GradientDrawable surface(int fill, int stroke, int radius) {
        return owner.shape(fill, stroke, radius);
    }

    /**
     * Skips setPadding when the left and top already match, checking only those two sides because
     * all four are set symmetrically.
     */
    public final void padding(View view, int horizontal, int vertical) {
        if (view.getPaddingLeft() != dp(horizontal) || view.getPaddingTop() != dp(vertical))
            view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }
}
