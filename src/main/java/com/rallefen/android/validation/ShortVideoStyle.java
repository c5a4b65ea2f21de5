/*
 * Turns CSS-like style maps, given as JSONObject, into Android rendering. Lengths and colors are
 * parsed from CSS strings. apply sets padding, backgrounds, borders, elevation and text attributes
 * on a View, and rich builds a styled SpannableStringBuilder from a JSON node tree. Lengths are
 * evaluated in density-independent units by the nested Expression parser against the host
 * ShortVideoView's size, and are memoized in a cache that is cleared whenever that size changes.
 * The nested drawables Gradients, Edges and Rings, and the ExactLine span, are created by apply
 * and rich to paint what a single GradientDrawable cannot.
 */
package com.rallefen.android.validation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShortVideoStyle {
    /**
     * Host view whose size and display density drive every length; its definitions and last fields
     * feed the shell-ring check in apply.
     */
    final ShortVideoView view;

    /**
     * Memo of parsed lengths keyed by the raw string plus the reference, holding up to 4096
     * entries; only successful parses are stored.
     */
    final LruCache<String, Float> lengths = new LruCache<>(4096);
    /**
     * Host size the cache was filled under; the initial -1 forces the first length call to clear
     * the cache and record the size, since vw, vh and % results depend on it.
     */
    int lengthWidth = -1, lengthHeight = -1;

    public ShortVideoStyle(ShortVideoView v) { view = v; }

    /**
     * Reads key from a style map and converts it to pixels; a missing key gives an empty string,
     * which length maps to fallback.
     */
    public int px(JSONObject s, String key, int ref, int fallback) {
        return px(s.optString(key), ref, fallback);
    }

    /**
     * The pixel reference is turned into dp, the expression is evaluated in dp, and the result is
     * scaled back by density and rounded. With density 2 and ref 400, "50%" is 50% of 200dp, which
     * is 100dp, returned as 200; "10px" returns 20.
     */
    public int px(String v, float ref, int fallback) {
        float value = length(v, ref / density(), Float.NaN);
        return Float.isNaN(value) ? fallback : Math.round(value * density());
    }

    /** 解析 CSS 长度，支持 calc / min / max / clamp 表达式；无法解析时返回 fallback。 */
    public float length(String v, float ref, float fallback) {
        // Keywords that have no fixed length yield fallback without touching the cache.
        if (v == null || v.isEmpty() || v.equals("auto") || v.equals("none") || v.equals("normal")
                || v.equals("max-content") || v.equals("min-content")
                || v.equals("inherit") || v.equals("initial") || v.equals("unset")) return fallback;
        // A resize invalidates every cached vw, vh or % result, so the whole cache is dropped.
        if (lengthWidth != view.getWidth() || lengthHeight != view.getHeight()) {
            lengths.evictAll(); lengthWidth = view.getWidth(); lengthHeight = view.getHeight();
        }
        // The reference is part of the key because the same "50%" differs with each parent size.
        String key = v + "|" + ref;
        Float cached = lengths.get(key); if (cached != null) return cached;
        // Parse errors, such as a unit with no number or an unknown function, land in the catch
        // and return fallback uncached, so they are parsed again on each call.
        try {
            float value = new Expression(v, ref, width(), height()).read();
            lengths.put(key, value); return value;
        } catch (Exception e) { return fallback; }
    }

    public float density() { return view.getResources().getDisplayMetrics().density; }
    public float width() { return view.getWidth() / density(); }
    public float height() { return view.getHeight() / density(); }

    /**
     * Recursive-descent evaluator sharing the cursor pos. read calls add, add handles + and - over
     * mul, and mul handles * and / over term, so multiplication binds tighter. With parent 200,
     * "calc(50% - 2*4px)" gives 100 - 8 = 92.
     */
    public static final class Expression {
        final String text; final float parent, vw, vh; int pos;
        public Expression(String text, float parent, float vw, float vh) { this.text = text.trim(); this.parent = parent; this.vw = vw; this.vh = vh; }
        /**
         * Any unparsed text left after the sum makes the whole expression invalid.
         */
        public float read() { float value = add(); space(); if (pos != text.length()) throw new IllegalArgumentException(); return value; }
        public float add() { float value = mul(); while (true) { if (take('+')) value += mul(); else if (take('-')) value -= mul(); else return value; } }
        public float mul() { float value = term(); while (true) { if (take('*')) value *= term(); else if (take('/')) value /= term(); else return value; } }
        public void space() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }
        public boolean take(char c) { space(); if (pos < text.length() && text.charAt(pos) == c) { pos++; return true; } return false; }
        public float term() {
            // A term is a unary minus, a parenthesized sum, a named function call, or a number
            // with an optional unit.
            space(); if (take('-')) return -term();
            if (take('(')) { float value = add(); if (!take(')')) throw new IllegalArgumentException(); return value; }
            // Letters before any digit mean a function name, which must be followed by parentheses
            // holding one or more comma-separated sums.
            int start = pos; while (pos < text.length() && Character.isLetter(text.charAt(pos))) pos++;
            if (pos > start) {
                String name = text.substring(start, pos); if (!take('(')) throw new IllegalArgumentException();
                List<Float> args = new ArrayList<>(); do args.add(add()); while (take(',')); if (!take(')')) throw new IllegalArgumentException();
                // calc keeps only its first argument. clamp(a, b, c) is max(a, min(b, c)), so
                // clamp(10px, 50%, 40px) with parent 200 gives 40.
                if (name.equals("calc")) return args.get(0);
                if (name.equals("min")) return Collections.min(args);
                if (name.equals("max")) return Collections.max(args);
                if (name.equals("clamp")) return Math.max(args.get(0), Math.min(args.get(1), args.get(2)));
                // Unknown function names throw, so length returns fallback without caching; px
                // turns it into its default.
                throw new IllegalArgumentException();
            }
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            // An empty digit run makes parseFloat throw, which length turns into its fallback.
            float value = Float.parseFloat(text.substring(start, pos));
            start = pos; while (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '%')) pos++;
            String unit = text.substring(start, pos);
            // Units scale into dp: vw and vh are hundredths of the host's dp width and height, %
            // is a hundredth of parent, rem and em are a fixed 16, and px, no unit or any other
            // unit is 1.
            return value * switch (unit) { case "vw" -> vw / 100f; case "vh", "svh", "dvh" -> vh / 100f; case "%" -> parent / 100f; case "rem", "em" -> 16f; default -> 1f; };
        }
    }

    /** CSS 常用颜色解析：命名色、#RGB/#RRGGBB、带透明度的 rgb/rgba 与 color-mix。 */
    public static int color(String raw, int fallback) {
        // Gradients return fallback so callers can pass a sentinel and detect non-colors.
        if (raw == null || raw.isEmpty() || raw.contains("gradient(")) return fallback;
        try {
            String v = raw.trim();
            if (v.equals("transparent") || v.equals("none")) return Color.TRANSPARENT;
            if (v.startsWith("color-mix(")) {
                // After "color-mix(" and the final parenthesis are stripped, the first part names
                // the interpolation space and is not read. The second part holds the first color
                // and an optional weight after its last space, and the third holds the second
                // color.
                List<String> p = split(v.substring(10, v.length() - 1), ',');
                String first = p.get(1); int s = first.lastIndexOf(' ');
                float amount = s < 0 ? .5f : Float.parseFloat(first.substring(s + 1).replace("%", "")) / 100f;
                int left = color(s >= 0 ? first.substring(0, s) : first, fallback), right = color(p.get(2), fallback);
                // Each channel, alpha included, is weighted linearly: color-mix(in srgb, #ff0000
                // 25%, #0000ff) gives red round(63.75)=64 and blue round(191.25)=191. A part that
                // fails to parse contributes the fallback's channels.
                return Color.argb(Math.round(Color.alpha(left) * amount + Color.alpha(right) * (1 - amount)),
                        Math.round(Color.red(left) * amount + Color.red(right) * (1 - amount)),
                        Math.round(Color.green(left) * amount + Color.green(right) * (1 - amount)),
                        Math.round(Color.blue(left) * amount + Color.blue(right) * (1 - amount)));
            }
            if (v.startsWith("rgb")) {
                String[] part = v.substring(v.indexOf('(') + 1, v.lastIndexOf(')')).split(",");
                // A fourth component is a 0–1 alpha scaled to 0–255, so rgba(10, 20, 30, 0.5) gets
                // alpha 128; the color channels must be plain integers.
                int alpha = part.length > 3 ? Math.round(Float.parseFloat(part[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(part[0].trim()), Integer.parseInt(part[1].trim()), Integer.parseInt(part[2].trim()));
            }
            // Short hex is doubled per digit, so "#abc" becomes "#aabbcc" before parseColor, which
            // also handles long hex and named colors.
            if (v.matches("#[0-9a-fA-F]{3}")) v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
            return Color.parseColor(v);
        } catch (Exception e) { return fallback; }
    }

    /** 按分隔符切分，括号内的分隔符不参与切分。 */
    public static List<String> split(String v, char separator) {
        // Tracks parenthesis depth so separators inside rgb(...) or nested gradients stay in one
        // piece: "a, rgb(1,2,3), b" yields three parts. Empty segments between adjacent separators
        // are skipped, and every part is trimmed.
        List<String> out = new ArrayList<>(); int start = 0, depth = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == separator && depth == 0) { if (i > start) out.add(v.substring(start, i).trim()); start = i + 1; }
        }
        if (start < v.length()) out.add(v.substring(start).trim());
        return out;
    }

    /** 构建结构化富文本。 */
    public CharSequence rich(JSONObject node) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Spans for each text run are added first; the root style's line height is then applied
        // over the whole text.
        append(out, node);
        JSONObject css = node.optJSONObject("style");
        if (css != null && out.length() > 0) {
            // Font-size percentages resolve against the host width in dp, matching how append
            // sizes text runs.
            float fontSize = length(css.optString("font-size", "16px"), width(), 16);
            // A bare number multiplies the font size, so "1.5" with a 16px font gives 24. Other
            // values resolve with the font size as reference, and an unparsable one yields NaN and
            // no span.
            String height = css.optString("line-height"); float line = height.matches("[0-9.]+") ? Float.parseFloat(height) * fontSize : length(height, fontSize, Float.NaN);
            // The dp line height is converted to pixels for ExactLine.
            if (!Float.isNaN(line)) out.setSpan(new ExactLine(Math.round(line * density())), 0, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }


    /**
     * Walks the node tree depth-first, appending text in document order. A br node adds a newline,
     * a #text node adds its text, and any other node only recurses into its children.
     */
    public void append(SpannableStringBuilder out, JSONObject node) {
        if (node.optString("type").equals("br")) { out.append('\n'); return; }
        int start = out.length();
        if (node.optString("type").equals("#text")) {
            String whiteSpace = node.optJSONObject("style") == null ? "" : node.optJSONObject("style").optString("white-space"); String text = node.optString("text");
            // pre and pre-wrap keep text verbatim; pre-line collapses runs of spaces, tabs and
            // carriage returns but keeps newlines; any other value also folds newlines into a
            // single space.
            out.append(whiteSpace.equals("pre") || whiteSpace.equals("pre-wrap") ? text : text.replaceAll(whiteSpace.equals("pre-line") ? "[\\t\\r ]+" : "[\\t\\r\\n ]+", " "));
        } else {
            JSONArray children = node.optJSONArray("children"); if (children != null) for (int i = 0; i < children.length(); i++) append(out, children.optJSONObject(i));
        }
        JSONObject css = node.optJSONObject("style");
        // Only non-empty text nodes get spans, covering just the characters they appended, so a
        // container's style never reaches its descendants here.
        if (css != null && start != out.length() && node.optString("type").equals("#text")) {
            out.setSpan(new ForegroundColorSpan(color(css.optString("color"), 0xff1d1d1f)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size span is in dip, as its true flag requests.
            out.setSpan(new AbsoluteSizeSpan(Math.round(length(css.optString("font-size", "16px"), width(), 16)), true), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // optInt falls back to 400 for a non-numeric weight, so only numeric weights of 600 or
            // more turn bold.
            if (css.optInt("font-weight", 400) >= 600) out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** 把常见 CSS 样式应用到 Android View。 */
    public void apply(View view, JSONObject s) {
        // Percent paddings, radii and borders resolve against the host width, kept at least 1 so a
        // host not yet laid out still gives a reference.
        int reference = Math.max(this.view.getWidth(), 1);
        view.setPadding(px(s, "padding-left", reference, 0), px(s, "padding-top", reference, 0), px(s, "padding-right", reference, 0), px(s, "padding-bottom", reference, 0));
        // background is the source for gradient detection, while the solid fill prefers
        // background-color. A gradient string gets color's transparent fallback, which leaves the
        // fill empty beneath the gradient layer.
        String background = s.optString("background", s.optString("background-color", "transparent"));
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color(s.optString("background-color", background), Color.TRANSPARENT));
        // The first radius token sets a uniform radius, which also feeds the gradient clip and the
        // clipToOutline check.
        int radius = px(s.optString("border-radius").split(" ")[0], reference, 0); drawable.setCornerRadius(Math.max(0, radius));
        // 多个角半径值按 GradientDrawable 的左上、右上、右下、左下展开。
        String[] corners = s.optString("border-radius").split(" +");
        if (corners.length > 1) {
            float[] radii = new float[8];
            for (int i = 0; i < 4; i++) {
                // Missing entries follow the CSS shorthand: two values "a b" give corners a, b, a,
                // b, and three values "a b c" give a, b, c, b. Each corner uses the same x and y
                // radius.
                String value = corners[i < corners.length ? i : (i == 3 && corners.length > 1 ? 1 : 0)];
                float radiusValue = px(value, reference, 0);
                radii[i * 2] = radiusValue;
                radii[i * 2 + 1] = radiusValue;
            }
            drawable.setCornerRadii(radii);
        }
        // The uniform stroke uses border-color, else border-top-color; without border-width its
        // width is 0.
        drawable.setStroke(Math.max(0, px(s, "border-width", reference, 0)), color(s.optString("border-color", s.optString("border-top-color", "transparent")), 0));
        // 声明了独立方向的边框且没有统一 border-width 时，用 Edges 逐边绘制。
        boolean separateBorder = (s.has("border-bottom-width") || s.has("border-top-width") || s.has("border-left-width") || s.has("border-right-width")) && !s.has("border-width");
        // 渐变背景作为底层，纯色与描边叠加其上。
        Drawable shell = background.contains("gradient(") ? new LayerDrawable(new Drawable[]{new Gradients(background, Math.max(0, radius)), drawable}) : drawable;
        // Views whose definition carries the class aoe-unified-shell get the Rings pattern layered
        // over the background, chosen by the theme field of the host's last object.
        JSONObject definition = this.view.definitions.get(view);
        if (definition != null && definition.optJSONObject("attrs") != null && Arrays.asList(definition.optJSONObject("attrs").optString("class").split(" ")).contains("aoe-unified-shell")) { JSONObject last = this.view.last; boolean light = last != null && last.optString("theme").equals("light"); shell = new LayerDrawable(new Drawable[]{shell, new Rings(light, density())}); }
        // TextureView 不设置背景。
        if (!(view instanceof TextureView)) view.setBackground(separateBorder ? new LayerDrawable(new Drawable[]{shell, new Edges(s, this)}) : shell);
        // 有 box-shadow 时用固定 elevation 近似阴影。
        if (s.has("box-shadow") && !s.optString("box-shadow").equals("none")) {
            // Elevation is a fixed 3dp in pixels whatever the shadow value, with the background as
            // outline so the shadow follows the rounded shape.
            view.setElevation(px("3px", reference, 0));
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        } else view.setElevation(0);
        // z-index 经对数压缩后映射为 translationZ。
        view.setTranslationZ((float) Math.log1p(Math.max(0, s.optDouble("z-index", 0))));
        // overflow: hidden 且有圆角时按背景轮廓裁剪。
        view.setClipToOutline(s.optString("overflow").equals("hidden") && radius > 0);
        // min-height percentages resolve against the host height, not its width.
        view.setMinimumHeight(Math.max(0, px(s, "min-height", this.view.getHeight(), 0)));
        float opacity = (float) s.optDouble("opacity", 1);
        // Disabled views are capped at 45% opacity, so opacity 1 becomes 0.45 while opacity 0.3
        // stays 0.3.
        view.setAlpha(view.isEnabled() ? opacity : Math.min(opacity, .45f));
        if (view instanceof TextView text) {
            // The dp font size is applied as sp, so it also scales with the user's font-size
            // setting.
            float size = length(s.optString("font-size", "16px"), width(), 16); text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            text.setTextColor(color(s.optString("color"), 0xff1d1d1f));
            int weight;
            // A non-numeric weight maps "bold" to 700 and anything else to 400.
            try { weight = Integer.parseInt(s.optString("font-weight", "400")); } catch (Exception e) { weight = s.optString("font-weight").equals("bold") ? 700 : 400; }
            String family = s.optString("font-family");
            // 按 font-family 选择系统字体族。
            String base = family.contains("monospace") ? "monospace" : family.contains("Georgia") ? "serif" : "sans-serif";
            Typeface typeface = Typeface.create(base, Typeface.NORMAL);
            // From API 28 the exact numeric weight and italic are used; older versions only
            // distinguish bold at 600 or more and drop italic.
            text.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(typeface, weight, s.optString("font-style").equals("italic")) : Typeface.create(base, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
            // 关闭字体额外的上下留白。
            text.setIncludeFontPadding(false);
            // Underline is both set and cleared, so reapplying a style without it removes an
            // earlier underline.
            text.setPaintFlags(s.optString("text-decoration").contains("underline") ? text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : text.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            float lineHeight = length(s.optString("line-height"), size, Float.NaN); String height = s.optString("line-height");
            if (height.matches("[0-9.]+")) lineHeight = Float.parseFloat(height) * size;
            // 保持默认行距。
            text.setLineSpacing(0, 1);
            String spacing = s.optString("letter-spacing");
            // Android letter spacing is in em: "0.05em" is used as 0.05, and other lengths are
            // divided by the font size, so "2px" at size 16 gives 0.125.
            text.setLetterSpacing(spacing.endsWith("em") ? length(spacing.replace("em", ""), 1, 0) : length(spacing, size, 0) / size);
            // 居中声明映射为水平居中，right 映射为 END，其余为 START；垂直方向始终居中。
            text.setGravity((s.optString("text-align").equals("center") || s.optString("place-items").equals("center") || s.optString("justify-content").equals("center") ? Gravity.CENTER_HORIZONTAL : s.optString("text-align").equals("right") ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Overlay of thin concentric circles centered 7% across and 12% down a height capped at 800dp.
     * Radii step by 5dp until they pass the bounds diagonal, so the whole area is covered; the
     * light flag picks between two fixed translucent colors.
     */
    public static final class Rings extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final boolean light; private final float density;
        public Rings(boolean light, float density) { this.light = light; this.density = density; }
        @Override public void draw(Canvas c) { Rect b = getBounds(); c.save(); c.clipRect(b); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(.7f * density); p.setColor(light ? 0x084F8A65 : 0x086AA67E); float x = b.left + b.width() * .07f, y = b.top + Math.min(b.height(), 800 * density) * .12f, r = 5 * density; while (r < Math.hypot(b.width(), b.height())) { c.drawCircle(x, y, r, p); r += 5 * density; } c.restore(); }
        /**
         * Alpha and color filter requests leave the drawing unchanged.
         */
        @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter f) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Draws each side's border as a filled strip inside the bounds, using border-<side>-width and
     * border-<side>-color. Percentages resolve against the bounds width, and where two sides meet,
     * the strips overlap at the corner.
     */
    public static final class Edges extends Drawable {
        private final JSONObject style; private final ShortVideoStyle css; private final Paint paint = new Paint();
        public Edges(JSONObject style, ShortVideoStyle css) { this.style = style; this.css = css; }
        @Override public void draw(Canvas c) { Rect b = getBounds(); for (String side : new String[]{"top", "right", "bottom", "left"}) { int width = css.px(style, "border-" + side + "-width", b.width(), 0); paint.setColor(color(style.optString("border-" + side + "-color"), 0)); if (width <= 0) continue; switch (side) { case "top" -> c.drawRect(b.left, b.top, b.right, b.top + width, paint); case "bottom" -> c.drawRect(b.left, b.bottom - width, b.right, b.bottom, paint); case "right" -> c.drawRect(b.right - width, b.top, b.right, b.bottom, paint); default -> c.drawRect(b.left, b.top, b.left + width, b.bottom, paint); } } }
        @Override public void setAlpha(int a) { paint.setAlpha(a); } @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Paints a comma-separated list of linear and radial gradient layers, clipped to a rounded
     * rectangle of the given radius; entries without "gradient(" are skipped.
     */
    public static final class Gradients extends Drawable {
        private final List<String> layers; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final float radius;
        public Gradients(String raw, float radius) { layers = split(raw, ','); this.radius = radius; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds(); if (b.isEmpty()) return; canvas.save(); Path clip = new Path(); clip.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW); canvas.clipPath(clip);
            // CSS 中先声明的层位于最上方，因此倒序绘制。
            for (int li = layers.size() - 1; li >= 0; li--) { String layer = layers.get(li); if (!layer.contains("gradient(")) continue; try { List<String> parts = split(layer.substring(layer.indexOf('(') + 1, layer.lastIndexOf(')')), ','); boolean radial = layer.startsWith("radial"); String direction = color(parts.get(0), Integer.MIN_VALUE) != Integer.MIN_VALUE || parts.get(0).startsWith("color-mix") ? "" : parts.remove(0); List<Integer> cs = new ArrayList<>(); List<Float> os = new ArrayList<>(); for (String part : parts) { Matcher stop = java.util.regex.Pattern.compile("\\s+([0-9.]+)%$").matcher(part); float offset = Float.NaN; if (stop.find()) { offset = Float.parseFloat(stop.group(1)) / 100; part = part.substring(0, stop.start()); } int value = color(part, Integer.MIN_VALUE); if (value != Integer.MIN_VALUE) { cs.add(value); os.add(offset); } } if (cs.size() < 2) continue; float[] stops = new float[cs.size()]; for (int i = 0; i < stops.length; i++) stops[i] = os.get(i); if (Float.isNaN(stops[0])) stops[0] = 0; if (Float.isNaN(stops[stops.length - 1])) stops[stops.length - 1] = 1; for (int i = 1; i < stops.length - 1; i++) if (Float.isNaN(stops[i])) { int left = i - 1, right = i + 1; while (right < stops.length && Float.isNaN(stops[right])) right++; for (int j = i; j < right; j++) stops[j] = stops[left] + (stops[right] - stops[left]) * (j - left) / (right - left); i = right - 1; }
                // By here each stop has an offset. A missing first offset is 0 and a missing last
                // is 1, and a run of missing interior offsets is spaced evenly between known
                // neighbors, so [0, ?, ?, 1] becomes [0, 0.333, 0.667, 1]. The first argument was
                // taken as the direction only if it is not itself a color.
                int[] colors = cs.stream().mapToInt(Integer::intValue).toArray();
                // The radial center comes from "at X% Y%", defaulting to 50% 50%. The default
                // radius reaches the farthest corner, at least 1px, and "ellipse W% H%" sets
                // separate radii from the bounds width and height.
                if (radial) { float cx = .5f, cy = .5f; Matcher p = java.util.regex.Pattern.compile("at\\s+([-0-9.]+)%\\s+([-0-9.]+)%").matcher(direction); if (p.find()) { cx = Float.parseFloat(p.group(1)) / 100; cy = Float.parseFloat(p.group(2)) / 100; } float x = b.left + b.width() * cx, y = b.top + b.height() * cy, rx = (float) Math.max(1, Math.hypot(b.width() * Math.max(cx, 1 - cx), b.height() * Math.max(cy, 1 - cy))), ry = rx; Matcher e = java.util.regex.Pattern.compile("ellipse\\s+([0-9.]+)%\\s+([0-9.]+)%").matcher(direction); if (e.find()) { rx = Math.max(1, b.width() * Float.parseFloat(e.group(1)) / 100); ry = Math.max(1, b.height() * Float.parseFloat(e.group(2)) / 100); }
                    // A unit gradient at the origin is scaled by rx and ry, then moved to the
                    // center, which lets a circular RadialGradient draw an ellipse.
                    RadialGradient gradient = new RadialGradient(0, 0, 1, colors, stops, Shader.TileMode.CLAMP); Matrix matrix = new Matrix(); matrix.setScale(rx, ry); matrix.postTranslate(x, y); gradient.setLocalMatrix(matrix); paint.setShader(gradient);
                } else {
                    Matcher degrees = java.util.regex.Pattern.compile("([0-9.]+)deg").matcher(direction);
                    // Angles run clockwise from 0deg pointing up; keywords map right to 90, left
                    // to 270, top to 0, and anything else to 180. The half-length puts the corners
                    // on 0% and 100%: 90deg on a 200x100 box gives length 100, running from the
                    // left edge to the right edge at mid height.
                    double angle = Math.toRadians(degrees.find() ? Double.parseDouble(degrees.group(1)) : direction.contains("right") ? 90 : direction.contains("left") ? 270 : direction.contains("top") ? 0 : 180), sin = Math.sin(angle), cos = -Math.cos(angle), length = (Math.abs(b.width() * sin) + Math.abs(b.height() * cos)) / 2, cx = b.exactCenterX(), cy = b.exactCenterY();
                    paint.setShader(new LinearGradient((float) (cx - length * sin), (float) (cy - length * cos), (float) (cx + length * sin), (float) (cy + length * cos), colors, stops, Shader.TileMode.CLAMP));
                }
                // 单层解析或绘制失败时只跳过该层。
                canvas.drawRect(b, paint);
            } catch (RuntimeException ignored) { }
            }
            // Clearing the shader leaves the reused paint without a gradient between draws, since
            // every drawn layer sets its own.
            paint.setShader(null);
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Forces each line the span covers to exactly height pixels, splitting the difference evenly
     * around the font's ascent-to-descent span. For height 48 with ascent -30 and descent 8, the
     * extra 10 moves ascent to -35 and descent to 13; top and bottom are set equal to them so no
     * extra leading is added.
     */
    public static final class ExactLine implements LineHeightSpan {
        private final int height;
        public ExactLine(int height) { this.height = height; }
        @Override public void chooseHeight(CharSequence text, int start, int end, int spanstart, int v, Paint.FontMetricsInt fm) {
            int needed = height - (fm.descent - fm.ascent), half = needed / 2;
            fm.ascent -= half; fm.descent = fm.ascent + height; fm.bottom = fm.descent; fm.top = fm.ascent;
        }
    }
}
