/*
 * Converts style data held in JSON objects, with CSS-like property names and string values, into
 * Android rendering: it parses colors and lengths, builds spanned text from a node tree, and
 * configures a target view's padding, background, elevation, clipping, alpha and text attributes.
 * Lengths pass through length, which evaluates them in dp with the nested Expression parser
 * against the owning view's size and caches the results until that size changes; px converts them
 * to pixels with the display density. apply stacks a GradientDrawable for fill, corners and
 * uniform stroke, optionally over Gradients layers and under Edges per-side borders, and rich
 * applies ExactLine for fixed line heights.
 */
package com.rallefen.android.validation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class UcardStyle {
    /**
     * The cache is keyed by raw string plus parent size; lengthWidth and lengthHeight record the
     * view size it was filled at, and their initial -1 makes the first length call clear and
     * record.
     */
    final LruCache<String, Float> lengths = new LruCache<>(4096);  int lengthWidth = -1, lengthHeight = -1;
    final UcardView view;

    /**
     * The parent size is converted from px to dp, the length is evaluated in dp, then the result
     * is scaled back and rounded; with density 2, "10px" gives 10 dp and returns 20, and "50%" of
     * size 300 gives 75 dp and returns 150.
     */
    public final int px(String v, float size, int f) {
        float n = length(v, size / density(), Float.NaN);
        return Float.isNaN(n) ? f : Math.round(n * density());
    }

    /**
     * A missing key yields an empty string, which length treats as a fallback, so f is returned.
     */
    public final int px(JSONObject style, String k, int size, int f) {
        return px(style.optString(k), size, f);
    }

    public UcardStyle(UcardView view) {
        this.view = view;
    }

    /**
     * Null, empty or gradient values return fallback, "transparent" and "none" return 0, and any
     * parse exception also returns fallback.
     */
    public static int color(String raw, int fallback) {
        if (raw == null || raw.isEmpty() || raw.contains("gradient(")) return fallback;
        try {
            String color = raw.trim();
            if (color.equals("transparent") || color.equals("none")) return 0;
            // The first 10 characters "color-mix(" and the final ")" are stripped; part 0 is the
            // colour space and is ignored. For "color-mix(in srgb, #ff0000 25%, #0000ff)" the
            // amount is 0.25, so red is round(63.75)=64 and blue is round(191.25)=191.
            if (color.startsWith("color-mix(")) {
                List<String> mixParts = split(color.substring(10, color.length() - 1), ',');
                String first = mixParts.get(1);
                int space = first.lastIndexOf(' ');
                float amount = space < 0 ? 0.5f : Float.parseFloat(first.substring(space + 1).replace("%", "")) / 100f;
                int left = color(space < 0 ? first : first.substring(0, space), fallback);
                int right = color(mixParts.get(2), fallback);
                return Color.argb(
                        Math.round(Color.alpha(left) * amount + Color.alpha(right) * (1f - amount)),
                        Math.round(Color.red(left) * amount + Color.red(right) * (1f - amount)),
                        Math.round(Color.green(left) * amount + Color.green(right) * (1f - amount)),
                        Math.round(Color.blue(left) * amount + Color.blue(right) * (1f - amount))
                );
            }
            // Only comma-separated arguments work; "rgb(1 2 3)" yields one part, throws on
            // parts[1] and falls back. A fourth part is alpha in 0..1, so 0.5 becomes 128.
            if (color.startsWith("rgb")) {
                String[] parts = color.substring(color.indexOf('(') + 1, color.lastIndexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            // Three-digit hex is doubled per digit, "#0af" becoming "#00aaff", because
            // Color.parseColor does not accept the short form.
            if (color.matches("#[0-9a-fA-F]{3}")) {
                color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
            }
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Separators inside parentheses are ignored, so "rgb(1,2,3), red" gives ["rgb(1,2,3)", "red"].
     * Zero-length segments such as between ",," or after a trailing separator are dropped, but a
     * whitespace-only segment is kept as "".
     */
    public static List<String> split(String value, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '(')  depth++;
            if (ch == ')') depth--;
            if (ch == separator && depth == 0) {
                if (i > start) parts.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (start < value.length()) parts.add(value.substring(start).trim());
        return parts;
    }

    /**
     * Recursion builds the text depth first: "br" adds a newline, "#text" adds its text, and any
     * other node only recurses into its children. s marks where this node's text starts, so spans
     * cover exactly that range.
     */
    public final void append(SpannableStringBuilder sb, JSONObject node) {
        String type = node.optString("type");
        if (type.equals("br")) {
            sb.append('\n');
            return;
        }
        int s = sb.length();
        if (type.equals("#text")) {
            String text = node.optString("text");
            String white = node.optJSONObject("style") == null ? "" : node.optJSONObject("style").optString("white-space");
            // By default runs of tabs, CRs, newlines and spaces become one space; pre-line keeps
            // newlines, so "a \n  b" becomes "a \n b"; pre and pre-wrap keep the text unchanged.
            sb.append(white.equals("pre") || white.equals("pre-wrap") ? text : text.replaceAll(white.equals("pre-line") ? "[\\t\\r ]+" : "[\\t\\r\\n ]+", " "));
        } else {
            JSONArray kids = node.optJSONArray("children");
            if (kids != null) for (int i = 0; i < kids.length(); i++) append(sb, kids.optJSONObject(i));
        }
        JSONObject style = node.optJSONObject("style");
        // Spans are set only on text nodes that added characters, so an element's own style never
        // reaches its descendants here.
        if (style != null && s != sb.length() && type.equals("#text")) {
            int e = sb.length();
            sb.setSpan(new ForegroundColorSpan(color(style.optString("color"), 0xFF1D1D1F)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Percentages resolve against the view width in dp, and the size span is in dip units.
            float textSize = length(style.optString("font-size", "16px"), width(), 16f);
            sb.setSpan(new AbsoluteSizeSpan(Math.round(textSize), true), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style.optInt("font-weight", 400) >= 600) {
                sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * size is the view width in px, at least 1, used as the parent for padding, radius and border
     * percentages.
     */
    public final void apply(android.view.View target, JSONObject style) {
        int size = Math.max(view.getWidth(), 1);
        int pl = px(style, "padding-left", size, 0);
        int pr = px(style, "padding-right", size, 0);
        int pt = px(style, "padding-top", size, 0);
        int pb = px(style, "padding-bottom", size, 0);
        target.setPadding(pl, pt, pr, pb);

        // The background shorthand decides whether a gradient is drawn; the fill prefers
        // background-color, and a gradient string passed to color yields transparent.
        String bg = style.optString("background", style.optString("background-color", "transparent"));
        GradientDrawable backgroundColor = new GradientDrawable();
        backgroundColor.setColor(color(style.optString("background-color", bg), Color.TRANSPARENT));
        // The first border-radius token sets a uniform radius, which per-corner radii replace when
        // more than one token is given.
        String corner = style.optString("border-radius").split(" ")[0];
        int radius = px(corner, size, 0);
        backgroundColor.setCornerRadius(Math.max(0, radius));

        String[] borderRadius = style.optString("border-radius").split(" +");
        if (borderRadius.length > 1) {
            float[] radii = new float[8];
            for (int i = 0; i < 4; i++) {
                // Missing corners copy CSS shorthand: "8px 4px" gives top-left 8, top-right 4,
                // bottom-right 8, bottom-left 4, and with three tokens the bottom-left reuses
                // token 1. Each corner fills an x and y slot.
                int index = i < borderRadius.length ? i : i == 3 && borderRadius.length > 1 ? 1 : 0;
                float value = px(borderRadius[index], size, 0);
                radii[i * 2] = value;
                radii[i * 2 + 1] = value;
            }

            backgroundColor.setCornerRadii(radii);
        }

        // The stroke colour is taken from border-color, then border-top-color, then transparent.
        backgroundColor.setStroke(Math.max(0, px(style, "border-width", size, 0)), color(style.optString("border-color", style.optString("border-top-color", "transparent")), Color.TRANSPARENT));
        // Per-side borders are drawn separately unless a uniform border-width is given
        boolean border = (style.has("border-bottom-width") || style.has("border-top-width") || style.has("border-left-width") || style.has("border-right-width")) && !style.has("border-width");
        Drawable layerZero = backgroundColor;

        // LayerDrawable draws its first layer at the bottom, so the gradient sits under the plain
        // fill and stroke.
        if (bg.contains("gradient(")) {
            Drawable[] gradients = {new Gradients(bg, Math.max(0, radius)), layerZero};
            layerZero = new LayerDrawable(gradients);
        }

        // Edges is the last layer, so per-side borders draw over the background.
        if (border) {
            Drawable[] edges = {layerZero, new Edges(style, this)};
            layerZero = new LayerDrawable(edges);
        }

        target.setBackground(layerZero);

        // Any box-shadow except "none" maps to a fixed 3dp elevation, and the background outline
        // lets the shadow follow the rounded shape.
        if (style.has("box-shadow") && !style.optString("box-shadow").equals("none")) {
            target.setElevation(px("3px", size, 0));
            target.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        } else {
            target.setElevation(0);
        }

        // Clipping needs both overflow hidden and a positive first radius.
        target.setClipToOutline(style.optString("overflow").equals("hidden") && radius > 0);
        // min-height percentages resolve against the view height rather than its width.
        target.setMinimumHeight(Math.max(0, px(style, "min-height", view.getHeight(), 0)));

        float opacity = (float) style.optDouble("opacity", 1);
        // A disabled target is capped at 0.45 alpha even when opacity is higher.
        target.setAlpha(target.isEnabled() ? opacity : Math.min(opacity, 0.45f));
        if (target instanceof TextView text) {
            float textSize = length(style.optString("font-size", "16px"), width(), 16f);
            // The size computed in dp-based CSS units is applied as sp.
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize);
            text.setTextColor(color(style.optString("color"), 0xFF1D1D1F));
            int weight;
            // A numeric weight is used directly; otherwise "bold" maps to 700 and any other word
            // to 400.
            try {
                weight = Integer.parseInt(style.optString("font-weight", "400"));
            } catch (Exception e) {
                weight = style.optString("font-weight").equals("bold") ? 700 : 400;
            }

            // Only monospace and Georgia are recognised; every other family becomes sans-serif.
            String fontFamily = style.optString("font-family"), family = fontFamily.contains("monospace") ? "monospace" : fontFamily.contains("Georgia") ? "serif" : "sans-serif";
            Typeface base = Typeface.create(family, Typeface.NORMAL);
            // API 28+ honours the exact weight and italic; older versions only choose bold at 600
            // or above and drop italic.
            text.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(base, weight, style.optString("font-style").equals("italic")) : Typeface.create(family, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
            text.setIncludeFontPadding(false);
            text.setPaintFlags(style.optString("text-decoration").contains("underline") ? text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : text.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            float line = length(style.optString("line-height"), textSize, Float.NaN);
            String lh = style.optString("line-height");
            if (lh.matches("[0-9.]+")) line = Float.parseFloat(lh) * textSize;
            text.setLineSpacing(0, 1);

            String ls = style.optString("letter-spacing");
            // "0.1em" is stripped to 0.1 and read as a plain number; other values are divided by
            // the text size, so "2px" at 16 gives 0.125 em, and an empty value gives 0.
            text.setLetterSpacing(ls.endsWith("em") ? length(ls.replace("em", ""), 1, 0) : length(ls, textSize, 0) / textSize);
            // Centering comes from text-align, place-items or justify-content; vertical centering
            // is always added.
            text.setGravity((style.optString("text-align").equals("center") || style.optString("place-items").equals("center") || style.optString("justify-content").equals("center") ? Gravity.CENTER_HORIZONTAL : style.optString("text-align").equals("right") ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        }
    }

    public final float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * View height in dp, used as the vh base.
     */
    public final float height() {
        return view.getHeight() / density();
    }

    /**
     * CSS keywords return fallback without parsing. The cache is cleared whenever the view size
     * changes, because vw and vh values depend on it; failed parses are never cached and are
     * re-evaluated on each call.
     */
    public final float length(String raw, float size, float fallback) {
        if (raw == null || raw.isEmpty() || raw.equals("auto") || raw.equals("none") || raw.equals("normal") || raw.equals("max-content") || raw.equals("min-content")
                || raw.equals("inherit") || raw.equals("initial") || raw.equals("unset")) return fallback;
        if (lengthWidth != view.getWidth() || lengthHeight != view.getHeight()) {
            lengths.evictAll();
            lengthWidth = view.getWidth();
            lengthHeight = view.getHeight();
        }
        String key = raw + "|" + size;
        Float cached = lengths.get(key);
        if (cached != null) return cached;
        try {
            float value = new Expression(raw, size, width(), height()).read();
            lengths.put(key, value);
            return value;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A unitless line-height multiplies the font size, so "1.5" at 16 gives 24 dp. Other values
     * are lengths with the font size as their percentage base, converted to px and spanned over
     * the whole text.
     */
    public final java.lang.CharSequence rich(JSONObject node) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        append(builder, node);
        JSONObject style = node.optJSONObject("style");
        if (style != null && builder.length() > 0) {
            float size = length(style.optString("font-size", "16px"), width(), 16f);
            String lh = style.optString("line-height");
            float line = lh.matches("[0-9.]+") ? Float.parseFloat(lh) * size : length(lh, size, Float.NaN);
            if (!Float.isNaN(line)) builder.setSpan(new ExactLine(Math.round(line * density())), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public final float width() {
        // View width in dp, used as the vw base and for font-size percentages.
        return view.getWidth() / density();
    }

    // Evaluates CSS lengths, including calc(), min(), max() and clamp()
    public static final class Expression {
        final String source;
        final float parent, vw, vh;
        int pos;

        /**
         * Grammar: add is mul joined by + or -, mul is term joined by * or /, and term is a unary
         * minus, a bracket group, a function call or a number with a unit. "calc(100% - 2*8px)"
         * with parent 300 gives 300 - 16 = 284.
         */
        public Expression(String source, float parent, float vw, float vh) {
            this.source = source.trim();
            this.parent = parent;
            this.vw = vw;
            this.vh = vh;
        }

        public final float add() {
            float value = mul();
            for (;;) {
                if (take('+')) value += mul();
                else if (take('-')) value -= mul();
                else return value;
            }
        }

        /**
         * Division by zero follows float rules and gives infinity or NaN instead of throwing.
         */
        public final float mul() {
            float value = term();
            for (;;) {
                if (take('*'))      value *= term();
                else if (take('/')) value /= term();
                else                return value;
            }
        }

        /**
         * Leftover input throws, so "10px foo" makes length return its fallback.
         */
        public final float read() {
            float value = add();
            space();
            if (pos != source.length()) throw new IllegalArgumentException();
            return value;
        }

        public final void space() {
            while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) pos++;
        }

        /**
         * Whitespace is skipped first, so operators may be surrounded by spaces.
         */
        public final boolean take(char c) {
            space();
            if (pos < source.length() && source.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        public final float term() {
            space();
            // Unary minus recurses, so "--4" reads as 4.
            if (take('-')) return -term();
            if (take('(')) {
                float inner = add();
                if (!take(')')) throw new IllegalArgumentException();
                return inner;
            }
            // A run of letters is a function name and must be followed by "(", otherwise the
            // expression throws.
            int named = pos;
            while (pos < source.length() && Character.isLetter(source.charAt(pos))) pos++;
            if (pos > named) {
                String fn = source.substring(named, pos);
                if (!take('(')) throw new IllegalArgumentException();
                List<Float> args = new ArrayList<>();
                do {
                    args.add(add());
                } while (take(','));
                if (!take(')')) throw new IllegalArgumentException();
                // calc returns its first argument. Unknown function names throw, so length returns
                // fallback without caching.
                if (fn.equals("calc")) return args.get(0);
                if (fn.equals("min"))  return Collections.min(args);
                if (fn.equals("max"))  return Collections.max(args);
                // clamp(min, value, max) keeps value within the two bounds.
                if (fn.equals("clamp"))
                    return Math.max(args.get(0), Math.min(args.get(1), args.get(2)));
                throw new IllegalArgumentException();
            }
            while (pos < source.length()
                    && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) pos++;
            // With no digits, parsing the empty string throws NumberFormatException, which length
            // catches.
            float number = Float.parseFloat(source.substring(named, pos));
            int unitStart = pos;
            while (pos < source.length()
                    && (Character.isLetter(source.charAt(pos)) || source.charAt(pos) == '%')) pos++;
            String unit = source.substring(unitStart, pos);
            // em and rem are fixed at 16 regardless of parent; px and any unknown unit use factor
            // 1. "2em" gives 32, "50vw" with vw 360 gives 180.
            float factor = switch (unit) {
                case "%"    -> parent / 100f;
                case "em","rem" -> 16f;
                case "vw"   -> vw / 100f;
                case "vh","svh","dvh" -> vh / 100f;
                default -> 1f;
            };
            return number * factor;
        }
    }

    /**
     * Layers are drawn last to first so the first listed ends on top, all clipped to a rounded
     * rectangle; a layer that fails to parse is skipped by the catch, and the one Paint is reused
     * for each layer.
     */
    public static final class Gradients extends Drawable {
        final float radius; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final List<String> layers;
        public Gradients(String value, float radius) { layers = split(value, ','); this.radius = radius; }
        public final void setAlpha(int alpha) { paint.setAlpha(alpha); }
        public final void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public final void draw(Canvas canvas) {
            Rect box = getBounds(); if (box.isEmpty()) return;
            canvas.save();
            Path path = new Path();
            path.addRoundRect(new RectF(box), radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
            for (int layer = layers.size() - 1; layer >= 0; layer--) {
                String value = layers.get(layer); if (!value.contains("gradient(")) continue;
                try {
                    List<String> stops = split(value.substring(value.indexOf('(') + 1, value.lastIndexOf(')')), ',');
                    boolean radial = value.startsWith("radial");
                    // The first entry stays a colour stop if it parses as a colour or is a
                    // color-mix; otherwise it is removed as the direction or shape header.
                    String header = color(stops.get(0), Integer.MIN_VALUE) != Integer.MIN_VALUE || stops.get(0).startsWith("color-mix") ? "" : stops.remove(0);
                    List<Integer> colors = new ArrayList<>();
                    List<Float> position = new ArrayList<>();
                    for (String stopValue : stops) {
                        // A trailing " NN%" sets the stop position, so "red 40%" gives 0.4 and the
                        // colour "red"; stops whose colour fails are dropped.
                        Matcher matcher = Pattern.compile("\\s+([0-9.]+)%$").matcher(stopValue);
                        float place = Float.NaN;
                        if (matcher.find()) {
                            place = Float.parseFloat(matcher.group(1)) / 100f;
                            stopValue = stopValue.substring(0, matcher.start());
                        }

                        int color = color(stopValue, Integer.MIN_VALUE);
                        if (color == Integer.MIN_VALUE) continue;
                        colors.add(color);
                        position.add(place);
                    }

                    // A layer with fewer than two colours is not drawn.
                    if (colors.size() < 2) continue;
                    float[] offsets = new float[colors.size()];
                    for (int i = 0; i < offsets.length; i++) offsets[i] = position.get(i);
                    // The ends default to 0 and 1, and unpositioned inner stops are interpolated:
                    // [0, NaN, NaN, 0.9] becomes [0, 0.3, 0.6, 0.9].
                    if (Float.isNaN(offsets[0])) offsets[0] = 0f;
                    if (Float.isNaN(offsets[offsets.length - 1])) offsets[offsets.length - 1] = 1f;
                    // Spread stops without a position evenly between their positioned neighbours
                    for (int i = 1; i < offsets.length - 1; i++) {
                        if (!Float.isNaN(offsets[i])) continue;
                        int previous = i - 1, next = i + 1;
                        while (next < offsets.length - 1 && Float.isNaN(offsets[next])) next++;
                        for (int missing = i; missing < next; missing++) offsets[missing] = offsets[previous] + (offsets[next] - offsets[previous]) * (missing - previous) / (float) (next - previous);
                        i = next - 1;
                    }

                    int[] hex = colors.stream().mapToInt(Integer::intValue).toArray();
                    if (radial) {
                        // The centre comes from "at X% Y%", defaulting to 50% 50%, and the radius
                        // reaches the farthest corner: a 200x100 box centred at 25% 50% gives
                        // hypot(150, 50) ≈ 158.1.
                        Matcher matcher = Pattern.compile("at\\s+([0-9.]+)%\\s+([0-9.]+)%").matcher(header);
                        boolean found = matcher.find();
                        float x = found ? Float.parseFloat(matcher.group(1)) / 100f : .5f;
                        float y = found ? Float.parseFloat(matcher.group(2)) / 100f : .5f;
                        float cx = box.left + box.width() * x, cy = box.top + box.height() * y;
                        float far = Math.max(x, 1 - x) * box.width(), low = Math.max(y, 1 - y) * box.height();
                        paint.setShader(new RadialGradient(cx, cy, (float) Math.max(1, Math.hypot(far, low)), hex, offsets, Shader.TileMode.CLAMP));
                    } else {
                        Matcher matcher = Pattern.compile("([0-9.]+)deg").matcher(header);
                        // Without degrees, keywords are checked in order right 90, left 270, top
                        // 0, else 180; "to top right" contains "right" and gives 90.
                        double angle = Math.toRadians(matcher.find() ? Double.parseDouble(matcher.group(1)) : header.contains("right") ? 90 : header.contains("left") ? 270 : header.contains("top") ? 0 : 180);
                        // The direction is (sin, -cos) with screen y pointing down, so 0deg points
                        // up; half the line length is the box projected onto it. 90deg on a
                        // 200x100 box runs from cx-100 to cx+100.
                        double sin = Math.sin(angle), cos = -Math.cos(angle);
                        double distance = (Math.abs(box.width() * sin) + Math.abs(box.height() * cos)) / 2;
                        float cx = box.exactCenterX(), cy = box.exactCenterY();
                        paint.setShader(new LinearGradient((float) (cx - sin * distance), (float) (cy - cos * distance), (float) (cx + sin * distance), (float) (cy + cos * distance), hex, offsets, Shader.TileMode.CLAMP));
                    }

                    canvas.drawRect(box, paint);
                } catch (RuntimeException ignored) {}
            }

            // The shader is cleared and the clip restored so the next draw starts clean.
            paint.setShader(null);
            canvas.restore();
        }
    }

    /**
     * Sides are drawn top, right, bottom, left as bands inset from the bounds; at the corners the
     * later sides paint over earlier ones, and zero-width sides are skipped.
     */
    public static final class Edges extends Drawable {
        final JSONObject style; final UcardStyle css; final Paint paint = new Paint();
        public Edges(JSONObject style, UcardStyle css) { this.style = style; this.css = css; }
        public final void setAlpha(int alpha) { paint.setAlpha(alpha); }
        public final void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public final void draw(Canvas canvas) {
            Rect box = getBounds();
            for (String side : new String[]{"top", "right", "bottom", "left"}) {
                // Border-width percentages resolve against the drawable's width.
                int width = css.px(style, "border-" + side + "-width", box.width(), 0);
                paint.setColor(color(style.optString("border-" + side + "-color"), Color.TRANSPARENT));
                if (width <= 0) continue;
                switch (side) {
                    case "top" -> canvas.drawRect(box.left, box.top, box.right, box.top + width, paint);
                    case "right" -> canvas.drawRect(box.right - width, box.top, box.right, box.bottom, paint);
                    case "bottom" -> canvas.drawRect(box.left, box.bottom - width, box.right, box.bottom, paint);
                    default -> canvas.drawRect(box.left, box.top, box.left + width, box.bottom, paint);
                }
            }
        }
    }

    /**
     * Forces every line to an exact pixel height by spreading the difference between it and the
     * glyph extent above and below.
     */
    public static final class ExactLine implements LineHeightSpan {
        final int height;
        public ExactLine(int height) { this.height = height; }
        @Override public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            int content = fm.descent - fm.ascent;
            // With ascent -12, descent 4 and height 24, the content is 16, so ascent becomes -16
            // and descent 8; an odd difference puts the extra pixel below, and a negative one
            // shrinks the line.
            fm.ascent -= (height - content) / 2;
            fm.descent = fm.ascent + height;
            // top and bottom match ascent and descent so no extra font padding is added.
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
    }
}
