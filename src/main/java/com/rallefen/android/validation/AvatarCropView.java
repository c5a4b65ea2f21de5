/*
 * Shows an avatar crop preview that the user pans by dragging and scales by pinching or through
 * zoom. The crop state lives in the shared AccountCenter model as cropZoom plus cropX and cropY,
 * which are offsets stored as fractions of the view size. matrix turns that state into a transform
 * for any output size, so onDraw and the 512-pixel result share one framing.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class AvatarCropView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final AccountCenter model;
    final ScaleGestureDetector scale;
    float lastX;
    float lastY;

    public AvatarCropView(AccountCenter model) {
        super(model.activity);
        this.model = model;
        setTag("account-avatar-canvas");
        setContentDescription("拖动头像调整位置，双指或滑块缩放");
        scale = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public final boolean onScale(ScaleGestureDetector detector) {
                zoom(model.cropZoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Cover scale: the larger ratio, so at zoom 1 the bitmap fills the view on both axes.
     */
    public final float base() {
        return model.cropBitmap == null ? 1f : Math.max(getWidth() / (float) model.cropBitmap.getWidth(), getHeight() / (float) model.cropBitmap.getHeight());
    }

    public final void zoom(float value) {
        // Zoom is limited to 1–3, and offsets are re-clamped because less zoom shrinks the allowed
        // pan range.
        model.cropZoom = Math.max(1f, Math.min(3f, value));
        clamp();
        invalidate();
    }

    public final void clamp() {
        if (model.cropBitmap == null) return;
        float scale = base() * model.cropZoom;
        float maxX = Math.max(0f, (model.cropBitmap.getWidth() * scale - getWidth()) / 2f);
        float maxY = Math.max(0f, (model.cropBitmap.getHeight() * scale - getHeight()) / 2f);
        // Fractions become pixels, are clamped, then become fractions again: a 400-wide view over
        // an 800-wide bitmap, with base times zoom at 1, allows ±200 px, so cropX stays within
        // ±0.5.
        model.cropX = Math.max(-maxX, Math.min(maxX, model.cropX * getWidth())) / Math.max(1, getWidth());
        model.cropY = Math.max(-maxY, Math.min(maxY, model.cropY * getHeight())) / Math.max(1, getHeight());
    }

    public final Matrix matrix(float size) {
        clamp();
        Matrix output = new Matrix();
        // Rescales view-pixel geometry to size so the output matches the on-screen framing;
        // cropBitmap must be non-null.
        float preview = size / Math.max(1, getWidth());
        float value = base() * model.cropZoom * preview;
        Bitmap bitmap = model.cropBitmap;
        output.setScale(value, value);
        output.postTranslate((size - bitmap.getWidth() * value) / 2f + model.cropX * size, (size - bitmap.getHeight() * value) / 2f + model.cropY * size);
        return output;
    }

    public final Bitmap result() {
        Bitmap output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(model.cropBitmap, matrix(512f), paint);
        return output;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xff090e0b);
        Bitmap bitmap = model.cropBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix(getWidth()), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0xffe0c16d);
            // Inset by one pixel so the 2 px stroke stays inside; the style returns to FILL
            // because the same paint draws the bitmap.
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // While the flow is busy, touches are refused and the crop stays unchanged.
        if (model.flow.busy) return false;
        scale.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch; pixel deltas become fractions to match the stored
                // offsets.
                if (!scale.isInProgress() && event.getPointerCount() == 1) {
                    model.cropX += (event.getX() - lastX) / Math.max(1, getWidth());
                    model.cropY += (event.getY() - lastY) / Math.max(1, getHeight());
                    clamp();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                super.performClick();
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays goes on from where it is, so the next one-finger move does not jump.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            }
            default:
                // other actions leave the last touch position unchanged
                return true;
        }
        // Recorded after DOWN and MOVE so the next MOVE measures its delta from here.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
