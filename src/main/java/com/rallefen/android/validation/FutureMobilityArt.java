/*
 * Draws one of several decorative pictures chosen by kind, in a 360-unit square design space that
 * is scaled to fit the view and centred. map, radar and night share a diagonal street grid. map
 * adds a water oval and a route, night draws the route on dark ground with two extra dots, and
 * radar draws rings around one point. signal, core and sos draw rings with a check mark, the word
 * TIME or SOS, and an unmatched kind draws nothing. phase turns or fades parts of the radar,
 * signal and core pictures; nothing here changes it, so a picture moves only when phase is set and
 * the view is redrawn. The view is hidden from accessibility services.
 */
package com.rallefen.android.validation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class FutureMobilityArt extends View {
    final String kind;
    float phase;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final Path path = new Path();
    /**
     * 4 units on and 7 off, measured in design units because it is applied after the canvas scale.
     */
    final DashPathEffect dash = new DashPathEffect(new float[]{4, 7}, 0);

    public FutureMobilityArt(Context context, String kind) {
        super(context);
        this.kind = kind;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Fills the whole view before the transform so the dark or map ground also covers the
        // margins outside the square.
        if (kind.equals("map") || kind.equals("radar") || kind.equals("night"))
            canvas.drawColor(kind.equals("map") ? 0xffe2e8df : 0xff101012);
        // E.g. a 720x1080 view gives scale 2 and an offset of 0 by 180, so the 360-unit square
        // fills the width and is centred vertically.
        float scale = Math.min(getWidth(), getHeight()) / 360f;
        canvas.translate((getWidth() - 360 * scale) / 2f, (getHeight() - 360 * scale) / 2f);
        canvas.scale(scale, scale);
        if (kind.equals("map") || kind.equals("radar") || kind.equals("night")) {
            boolean map = kind.equals("map");
            canvas.drawColor(map ? 0xffe2e8df : 0xff101012);
            // 26 passes draw two lines each, spaced 66 and 71 units apart, and each line runs well
            // past the edges of the square.
            for (int i = -8; i < 18; i++) {
                line(canvas, i * 66, -700, i * 66 + 400, 1000, map ? 0xfffafcf9 : 0xff252528, 5f);
                line(canvas, -700, i * 71, 1000, i * 71 - 560, map ? 0xfffafcf9 : 0xff202023, 6f);
            }
            if (map) {
                color(0xffb7d5d2);
                canvas.drawOval(-180, -200, 380, 120, paint);
            }
            if (kind.equals("radar")) {
                // Rings are drawn largest first with radii 169, 130 and 91, each at very low
                // alpha, so overlaps build up toward the centre.
                for (int i = 3; i > 0; i--) circle(canvas, 235, 220, i * 39 + 52, 0x09ffd400);
                color(0x77ffd400);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
                canvas.drawCircle(235, 220, 105, paint);
                paint.setPathEffect(dash);
                canvas.save();
                // Turns only the dashed ring, by 27 degrees per unit of phase, around the radar
                // centre; save and restore keep the turn from reaching the dots drawn after it.
                canvas.rotate(phase * 27f, 235, 220);
                canvas.drawCircle(235, 220, 70, paint);
                canvas.restore();
                paint.setPathEffect(null);
                circle(canvas, 235, 220, 12, 0xffffffff); circle(canvas, 235, 220, 8, 0xffffd400);
            } else {
                path.reset(); path.moveTo(65, 225);
                path.cubicTo(125, 225, 150, 270, 200, 250);
                path.cubicTo(255, 230, 260, 112, 300, 104);
                color(map ? 0xff171719 : 0xffffd400);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(map ? 6f : 4f); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(path, paint);
                circle(canvas, 300, 104, 10, 0xffffffff);
                circle(canvas, 300, 104, 6, 0xffffd400);
                circle(canvas, 65, 225, 17, 0xffffffff);
                circle(canvas, 65, 225, 13, 0xffffd400);
                if (!map) { circle(canvas, 95, 140, 7, 0x22ffffff); circle(canvas, 95, 140, 3, 0xffffffff); circle(canvas, 260, 190, 8, 0x22ffffff); circle(canvas, 260, 190, 3, 0xffffffff); }
            }
        } else if (kind.equals("signal")) {
            for (int i = 3; i > 0; i--) {
                // Alpha swings ±25 with phase around a base of i*30+37, e.g. 127 for i=3 and 67
                // for i=1, so outer arcs are brighter and alpha stays between 42 and 152.
                int alpha = (int) (Math.sin(phase * 3 + i) * 25 + (i * 30 + 37));
                color((alpha << 24) | 0xe6b900);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(12f);
                rect.set(180 - i * 46, 265 - i * 46, 180 + i * 46, 265 + i * 46);
                // A start angle of 180 and a sweep of 180 give the upper half circle, so each arc
                // curves over the badge at (180, 265).
                canvas.drawArc(rect, 180, 180, false, paint);
            }
            circle(canvas, 180, 265, 28, 0xffffd400); color(0xff111111); paint.setTextSize(28f); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("✓", 180, 275, paint);
        } else if (kind.equals("core")) {
            for (int i = 3; i > 0; i--) circle(canvas, 180, 210, i * 40 + 40, 0x0dffd400);
            color(0x88ffd400); paint.setStrokeWidth(1f); paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(180, 210, 125, paint);
            // Turns the dashed ring the other way from the radar ring, 20 degrees per unit of
            // phase.
            paint.setPathEffect(dash); canvas.save(); canvas.rotate(-phase * 20, 180, 210); canvas.drawCircle(180, 210, 88, paint); canvas.restore();
            color(0xffffd400); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(38f); canvas.drawText("TIME", 180, 223, paint);
        } else if (kind.equals("sos")) {
            for (int i = 3; i > 0; i--) circle(canvas, 180, 180, i * 27 + 42, 0x0aff453a);
            circle(canvas, 180, 180, 72, 0xffff453a); color(0xffffffff); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(28f); paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText("SOS", 180, 190, paint);
        }
        canvas.restore();
    }

    /**
     * Each helper goes through color, which resets the shader, sets the style to FILL and clears
     * the path effect; stroke width and the text settings carry over between calls.
     */
    public void color(int value) { paint.setShader(null); paint.setColor(value); paint.setStyle(Paint.Style.FILL); paint.setPathEffect(null); }
    public void circle(Canvas canvas, float x, float y, float radius, int value) { color(value); canvas.drawCircle(x, y, radius, paint); }
    public void line(Canvas canvas, float x1, float y1, float x2, float y2, int value, float width) { color(value); paint.setStrokeWidth(width); canvas.drawLine(x1, y1, x2, y2, paint); }

}
