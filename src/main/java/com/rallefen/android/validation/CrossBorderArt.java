/*
 * Draws one of several animated illustrations, picked by the kind string, onto a canvas whose
 * origin is moved to the view centre so every shape is sized as a fraction of the shorter side.
 * When the size changes, the gradients are rebuilt for that size, and each draw pass reuses them.
 * Every draw pass goes through a single shared Paint, and the helpers color, stroke, round and
 * label change that Paint in place. Because of this, each branch sets its colour, style and shader
 * before drawing, and the end of onDraw puts the shader, style and canvas transform back.
 * Animation comes from the phase field, which is read as a fraction of one cycle.
 */
package com.rallefen.android.validation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class CrossBorderArt extends View {
    /**
     * One colour for each of the three orbiting dots in the "time" drawing, indexed 0 to 2 by that
     * loop.
     */
    static final int[] DOT_COLORS = {0xff40d98b, 0xff0071e3, 0xff8d7aff};
    final CrossBorderView owner;
    final String kind;
    /**
     * Shared by every drawing step, so any state a step leaves behind, such as shader, style,
     * stroke cap or text settings, carries into the next step unless it is reset.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final Path path = new Path();
    /**
     * Fraction of one animation cycle: onDraw turns it into wave = sin(phase·2π), so 0.25 gives
     * wave 1 and 0.5 gives wave 0, and the "time" arm uses phase·360 degrees.
     */
    float phase;
    Shader glowShader;
    Shader cardShader;
    Shader globeShader;
    Shader shellShader;
    Shader shieldShader;
    Shader speedShader;

    public CrossBorderArt(CrossBorderView owner, String kind) {
        super(owner.getContext());
        this.owner = owner;
        this.kind = kind;
        // Purely decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Gradients are centred on (0,0) because onDraw draws after translating to the view
        // centre, so they line up with the shapes.
        float side = Math.min(width, height);
        // With a zero or negative side the previous shaders, or null before the first layout, are
        // kept.
        if (side <= 0f) {
            return;
        }
        // Must match the cardWidth in onDraw so the card gradient spans the card; for a side of
        // 400, hero gives 288 and the other kinds give 280.
        float cardWidth = side * (kind.equals("hero") ? 0.720f : 0.700f);
        float shield = side * 0.360f;
        glowShader = new RadialGradient(
            0,
            0,
            side * 0.5f,
            new int[]{0x405687ff, 0x007ceaff},
            null,
            Shader.TileMode.CLAMP
        );
        cardShader = new LinearGradient(
            -cardWidth * 0.5f,
            -cardWidth * 0.3f,
            cardWidth * 0.5f,
            cardWidth * 0.4f,
            kind.equals("business")
                ? new int[]{0xff303036, 0xff050507}
                : new int[]{0xfffafcff, 0xffdce6f2, 0xff86a8ce},
            null,
            Shader.TileMode.CLAMP
        );
        globeShader = new RadialGradient(
            -side * 0.082f,
            -side * 0.082f,
            side * 0.533f,
            new int[]{0x604bb9ee, 0x152b378c, 0x00000000},
            null,
            Shader.TileMode.CLAMP
        );
        shellShader = new RadialGradient(
            -side * 0.096f,
            -side * 0.160f,
            side * 0.576f,
            new int[]{0xff87f0ff, 0xff416bff, 0xff5745c8},
            null,
            Shader.TileMode.CLAMP
        );
        shieldShader = new LinearGradient(
            -shield,
            -shield,
            shield,
            shield * 1.3f,
            new int[]{0x6686e5ff, 0x446948ff},
            null,
            Shader.TileMode.CLAMP
        );
        // Sized from the full width rather than the side, to match the speed lines, which run from
        // −0.4·width to +0.4·width.
        speedShader = new LinearGradient(
            -width * 0.4f,
            0,
            width * 0.4f,
            0,
            new int[]{0x007a84ff, 0xff78dfff, 0x007a84ff},
            null,
            Shader.TileMode.CLAMP
        );
    }

    /**
     * Clears any shader left by an earlier step so the solid colour shows; to draw a gradient,
     * callers call this first and then set the shader.
     */
    public final void color(int color) {
        paint.setColor(color);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds on color, so it also clears the shader; the stroke width scales with any active
     * canvas scale.
     */
    public final void stroke(int color, float width) {
        color(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    public final void round(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * Text settings persist on the shared paint, but only this method uses them, and it sets them
     * on every call.
     */
    public final void label(Canvas canvas, String text, float x, float y, float size, int color) {
        color(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float side = Math.min(width, height);
        // Returns before any save, so nothing is drawn for a zero-sized view and there is nothing
        // to restore.
        if (side == 0f) {
            return;
        }
        // The saved count lets the final restore undo the centring translate and any transform a
        // branch leaves behind.
        int checkpoint = canvas.save();
        canvas.translate(width / 2f, height / 2f);
        float wave = (float) Math.sin(phase * Math.PI * 2d);
        switch (kind) {
            case "routing":
                float orbit = side * 0.320f;
                stroke(0x16000000, side * 0.004f);
                // Ring radii are 0.6, 1.2, 1.8, 2.4 and 3.0 times orbit; for a side of 400, orbit
                // is 128, so the radii run from 76.8 to 384, and the outer rings fall partly
                // outside the view.
                for (int ring = 1; ring < 6; ring++) {
                    canvas.drawCircle(0, 0, orbit * ring * 0.6f, paint);
                }
                color(0xff416bff);
                paint.setShader(shellShader);
                canvas.drawCircle(0, 0, orbit, paint);
                stroke(0x660071e3, side * 0.004f);
                canvas.drawCircle(0, 0, orbit * 1.25f, paint);
                label(canvas, "AOE Core", 0, side * 0.035f, side * 0.095f, Color.WHITE);
                break;
            case "world":
                // Pulses by ±1.4% with wave; for a side of 400 the radius ranges from about 161.7
                // to 166.3.
                float globe = side * 0.410f * (1f + wave * 0.014f);
                color(0xff08080b);
                paint.setShader(globeShader);
                canvas.drawCircle(0, 0, globe * 1.3f, paint);
                stroke(0x3378d5ff, side * 0.0025f);
                for (int ring = 1; ring <= 9; ring++) {
                    canvas.drawCircle(0, 0, globe * ring / 9f, paint);
                }
                // The clip is saved and restored separately so that only the vertical lines are
                // cut to the globe; without the restore, the arc and the dots drawn after it would
                // be clipped too.
                int clip = canvas.save();
                path.reset();
                path.addCircle(0, 0, globe, Path.Direction.CW);
                canvas.clipPath(path);
                // Eleven evenly spaced lines from −globe to +globe, one every globe/5.
                for (int line = -5; line <= 5; line++) {
                    float x = globe * line / 5f;
                    canvas.drawLine(x, -globe, x, globe, paint);
                }
                canvas.restoreToCount(clip);
                stroke(0xff82d7ff, side * 0.005f);
                rect.set(-globe * 0.75f, -globe * 0.75f, globe * 0.75f, globe * 0.75f);
                canvas.drawArc(rect, -160f + wave * 4f, 95f, false, paint);
                color(0xffa5edff);
                canvas.drawCircle(-globe * 0.48f, -globe * 0.38f, side * 0.009f, paint);
                color(0xffbd9cff);
                canvas.drawCircle(globe * 0.57f, globe * 0.38f, side * 0.009f, paint);
                break;
            case "speed":
                for (int line = 0; line < 5; line++) {
                    // Five lines at −0.26, −0.13, 0, 0.13 and 0.26 times side; all share the same
                    // horizontal shift, so they slide together, while the gradient stays fixed in
                    // canvas space.
                    float y = side * (line - 2) * 0.13f;
                    float shift = wave * side * 0.08f;
                    stroke(0xff7298ff, side * 0.010f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setShader(speedShader);
                    canvas.drawLine(-width * 0.4f + shift, y, width * 0.4f + shift, y, paint);
                }
                // Resets the cap on the shared paint so later round rectangles and circles are not
                // drawn with round caps.
                paint.setStrokeCap(Paint.Cap.BUTT);
                break;
            case "business":
            case "closer":
            case "hero":
            case "personal":
                boolean hero = kind.equals("hero");
                boolean closer = kind.equals("closer");
                boolean business = kind.equals("business");
                float cardWidth = side * (hero ? 0.720f : 0.700f);
                if (hero) {
                    paint.setShader(glowShader);
                    canvas.drawCircle(0, 0, side * 0.5f, paint);
                    stroke(0x6066d5ff, side * 0.003f);
                    int halo = canvas.save();
                    canvas.rotate(-10f + wave * 3f);
                    rect.set(-side * 0.46f, -side * 0.13f, side * 0.46f, side * 0.13f);
                    canvas.drawOval(rect, paint);
                    color(0xffbaf4ff);
                    canvas.drawCircle(-side * 0.30f, -side * 0.09f, side * 0.009f, paint);
                    color(0xffac92ff);
                    canvas.drawCircle(side * 0.37f, side * 0.08f, side * 0.009f, paint);
                    canvas.restoreToCount(halo);
                }
                // The card's bob, tilt and, for hero, vertical squash are undone at card, so the
                // hero captions after it are drawn upright and unscaled.
                int card = canvas.save();
                canvas.translate(0, wave * side * 0.015f);
                // Tilt in degrees: +40 for closer, −22 for hero, −17 for business and personal.
                canvas.rotate(closer ? 40f : (hero ? -22f : -17f));
                if (hero) {
                    canvas.scale(1f, 0.66f);
                }
                // The fill is set directly because the gradient must stay on the paint; color
                // would clear it. Then the same outline is stroked, followed by an inset inner
                // outline.
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(cardShader);
                // For a side of 400 on the hero card, cardWidth is 288, which gives a half-width
                // of 144, a half-height of about 92.2 and a corner radius of about 31.7.
                round(canvas, -cardWidth * 0.5f, -cardWidth * 0.32f, cardWidth * 0.5f, cardWidth * 0.32f, cardWidth * 0.11f);
                stroke(business ? 0xff39393e : 0xcceaffff, side * 0.003f);
                round(canvas, -cardWidth * 0.5f, -cardWidth * 0.32f, cardWidth * 0.5f, cardWidth * 0.32f, cardWidth * 0.11f);
                stroke(0x3344617d, side * 0.003f);
                round(canvas, -cardWidth * 0.43f, -cardWidth * 0.25f, cardWidth * 0.43f, cardWidth * 0.25f, cardWidth * 0.08f);
                label(canvas, (hero || closer) ? "AOE" : "A", 0, cardWidth * 0.09f, cardWidth * 0.30f, business ? 0xff7ce6ff : 0xff2e4967);
                if (hero) {
                    label(canvas, "SECURE VALUE NETWORK", 0, cardWidth * 0.22f, cardWidth * 0.025f, 0xff516b85);
                }
                canvas.restoreToCount(card);
                if (hero) {
                    label(canvas, "SENT · SHANGHAI", -side * 0.25f, -side * 0.27f, side * 0.029f, 0xffd9f8ff);
                    label(canvas, "ROUTING · SINGAPORE", side * 0.22f, -side * 0.36f, side * 0.026f, 0xffd9f8ff);
                    label(canvas, "RECEIVED · HCMC", side * 0.18f, side * 0.30f, side * 0.029f, 0xffd9f8ff);
                }
                break;
            case "shield":
            case "small-shield":
                // The outline starts at the top centre, curves down the right side to a point
                // 1.35·shield below the centre, and comes back up the left side.
                float shield = side * 0.360f;
                path.reset();
                path.moveTo(0, -shield);
                path.cubicTo(shield * 1.2f, -shield, shield * 1.25f, -shield * 0.2f, shield * 0.9f, shield * 0.5f);
                path.cubicTo(shield * 0.7f, shield, 0, shield * 1.35f, 0, shield * 1.35f);
                path.cubicTo(-shield * 0.7f, shield, -shield * 1.2f, shield * 0.2f, -shield, -shield * 0.3f);
                path.cubicTo(-shield, -shield * 0.75f, -shield * 0.5f, -shield, 0, -shield);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(shieldShader);
                canvas.drawPath(path, paint);
                stroke(0x9971c3ec, side * 0.003f);
                canvas.drawPath(path, paint);
                int nested = canvas.save();
                // The scales compound, so the second inner outline is at 0.79 × 0.65 ≈ 0.51 of
                // full size; its stroke width shrinks by the same factor.
                canvas.scale(0.79f, 0.79f);
                canvas.drawPath(path, paint);
                canvas.scale(0.65f, 0.65f);
                canvas.drawPath(path, paint);
                canvas.restoreToCount(nested);
                label(canvas, "◉", 0, side * 0.100f, side * 0.230f, kind.equals("shield") ? 0xffe8eeff : 0xff4a6385);
                break;
            case "time":
                float radius = side * 0.430f;
                stroke(0x1a0071e3, side * 0.003f);
                for (int ring = 1; ring <= 5; ring++) {
                    canvas.drawCircle(0, 0, radius * ring / 5f, paint);
                }
                int arm = canvas.save();
                // The whole arm turns once per phase cycle; each dot then adds another 120°, so
                // the dots sit 120° apart at radii of 1.0, 0.84 and 0.68 times radius.
                canvas.rotate(phase * 360f);
                for (int point = 0; point < 3; point++) {
                    canvas.rotate(120f);
                    color(DOT_COLORS[point]);
                    canvas.drawCircle(radius * (1f - point * 0.16f), 0, side * 0.012f, paint);
                }
                canvas.restoreToCount(arm);
                break;
            default:
                break;
        }
        // Leaves the shared paint with no shader and in fill mode for the next pass, whichever
        // branch ran.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(checkpoint);
    }
}
