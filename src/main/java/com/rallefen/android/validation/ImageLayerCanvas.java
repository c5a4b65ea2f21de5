/*
 * Draws one of two editor surfaces and turns touches on it into edits, depending on output. With
 * output set it paints the editor's base bitmap and visible layers, outlines the selected layer,
 * and moves that layer by drag or D-pad. Otherwise it paints the source preview and lets the user
 * drag rectangles that are appended to model.boxes. All geometry lives in a 1000×1000 space: place
 * fits the content's aspect ratio into the view, and rect, x and y convert between that space and
 * view pixels. Both onDraw and onTouchEvent call place first, so placement always matches the
 * current view size.
 */
package com.rallefen.android.validation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas for the image layer editor. Bitmap previews and the mutable layer model live
 * in {@link ImageLayers}; this View only maps touch input and draws that state.
 */
final class ImageLayerCanvas extends View {
    final ImageLayers model;
    /**
     * True for the layer output canvas, false for the reference-image selection canvas; it is
     * fixed for the view's lifetime.
     */
    final boolean output;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final RectF placement = new RectF();
    /**
     * The rectangle being dragged on the selection canvas, in layer space; it is null whenever no
     * drag is in progress.
     */
    RectF draft;
    /**
     * The selected layer's box as it was at ACTION_DOWN, used both for relative moves and for
     * restoring on cancel.
     */
    RectF startBox;
    /**
     * startX and startY hold the touch-down point, already converted into layer space.
     */
    float startX;
    float startY;
    /**
     * Set by an accepted ACTION_DOWN and cleared on up or cancel; moves and ups are ignored while
     * it is false.
     */
    boolean tracking;

    public ImageLayerCanvas(ImageLayers model, boolean output) {
        super(model.images.activity);
        this.model = model;
        this.output = output;
        setTag(output ? "layer-canvas" : "layer-selection-canvas");
        setFocusable(true);
        setContentDescription(output
                ? "图层画布，拖动选中的图层调整位置" : "参考图片，拖动可连续框选目标区域");
    }

    @Override public void onDraw(Canvas canvas) {
        // The dark background fills only the fitted content area, not the whole view.
        super.onDraw(canvas); place(); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF252925); canvas.drawRect(placement, paint);
        if (output) {
            ImageLayers.Editor editor = model.editor;
            if (editor == null) return;
            // The base is stretched into placement, and layers are painted in list order, so the
            // last layer appears on top.
            canvas.drawBitmap(editor.base, null, placement, paint);
            for (int index = 0; index < editor.layers.size(); index++) {
                ImageLayers.Layer layer = editor.layers.get(index); if (!layer.visible) continue;
                canvas.drawBitmap(layer.preview, null, rect(layer.box), paint);
                if (index == editor.selected) {
                    // The outline is 2 dp wide. Style is reset to FILL afterwards so later
                    // background fills are not drawn as strokes.
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
                    paint.setColor(0xFF78FFC0); canvas.drawRect(rect(layer.box), paint); paint.setStyle(Paint.Style.FILL);
                }
            }
        } else if (model.sourcePreview != null) {
            canvas.drawBitmap(model.sourcePreview, null, placement, paint);
            paint.setColor(0xFFFF2B2B);
            paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            // Committed boxes and the in-progress draft are all drawn as red outlines over the
            // preview.
            for (RectF box : model.boxes) canvas.drawRect(rect(box), paint);
            if (draft != null) canvas.drawRect(rect(draft), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!output) return super.onKeyDown(keyCode, event);
        // Step in layer units: 10 with Shift held, otherwise 2. Only the output canvas handles
        // arrows; the selection canvas passes every key to super.
        float step = event.isShiftPressed() ? 10f : 2f;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) model.nudge(-step, 0f);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) model.nudge(step, 0f);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) model.nudge(0f, -step);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) model.nudge(0f, step);
        else if (keyCode == KeyEvent.KEYCODE_ESCAPE) { if (model.editor != null) model.editor.selected = -1; invalidate(); }
        else return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while not editable, while there is nothing to draw, or after the
        // selection has been confirmed.
        if (!model.images.editable()) return false;
        if (!output && model.sourcePreview == null) return false;
        if (output && model.editor == null) return false;
        if (!output && model.confirmed) return false;
        int action = event.getActionMasked();
        // Multi-touch cancels the current gesture.
        if (event.getPointerCount() > 1) action = MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN) {
            // A down outside the fitted image is not consumed, so the parent can handle it.
            place(); if (!placement.contains(event.getX(), event.getY())) return false;
            requestFocus(); tracking = true; startX = x(event.getX()); startY = y(event.getY());
            // Stops a scrolling parent from taking over the drag until up or cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (output) {
                ImageLayers.Editor editor = model.editor;
                editor.selected = -1;
                // Hit-testing runs from last to first, so the topmost visible layer under the
                // finger is selected; with no hit, selected stays -1.
                for (int i = editor.layers.size() - 1; i >= 0; i--) {
                    ImageLayers.Layer layer = model.editor.layers.get(i);
                    if (layer.visible && layer.box.contains(startX, startY)) { model.editor.selected = i; startBox = new RectF(layer.box); break; }
                }
            } else draft = new RectF(startX, startY, startX, startY);
            invalidate(); return true;
        }
        if (!tracking) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            float x = x(event.getX()), y = y(event.getY());
            if (output) {
                if (model.editor.selected >= 0) {
                    // The new top-left is the start box plus the drag delta. Example: start left
                    // 100, finger moves from x 300 to 350, new left 150.
                    model.move(model.editor.selected,
                            startBox.left + x - startX, startBox.top + y - startY);
                }
            } else draft = new RectF(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracking = false; getParent().requestDisallowInterceptTouchEvent(false);
            // Only a released draft at least 20×20 layer units (2% of each side) is kept; taps and
            // tiny drags are dropped.
            if (!output && action == MotionEvent.ACTION_UP && draft != null && draft.width() >= 20 && draft.height() >= 20) {
                model.boxes.add(new RectF(draft));
                model.images.status("已选择 " + model.boxes.size() + " 个区域，可继续框选或确定选区。");
            } else if (output && action == MotionEvent.ACTION_CANCEL && model.editor.selected >= 0 && startBox != null) {
                model.editor.layers.get(model.editor.selected).box.set(startBox);
            }
            // Only a real ACTION_UP saves the layout and reports a click; a cancel saves nothing.
            if (action == MotionEvent.ACTION_UP) {
                model.saveLayout();
                super.performClick();
            }
            draft = null;
            // Refreshes the action buttons when the studio view exists, since selection and box
            // count may have changed.
            if (model.images.view != null) model.images.view.updateActions(); invalidate(); return true;
        }
        return true;
    }

    public void place() {
        // Content size is the editor's size on the output canvas (1×1 with no editor) and the
        // source size otherwise.
        int layerWidth = output ? (model.editor == null ? 1 : model.editor.width) : model.sourceWidth;
        int layerHeight = output ? (model.editor == null ? 1 : model.editor.height) : model.sourceHeight;
        // Example: view 1000×500 with content 800×800 gives scale min(1.25, 0.625) = 0.625, a
        // 500×500 area at left 250, top 0. Math.max(1, …) avoids dividing by zero.
        float scale = Math.min(getWidth() / (float) Math.max(1, layerWidth), getHeight() / (float) Math.max(1, layerHeight));
        float fittedWidth = layerWidth * scale, fittedHeight = layerHeight * scale;
        placement.set((getWidth() - fittedWidth) / 2f, (getHeight() - fittedHeight) / 2f,
                (getWidth() + fittedWidth) / 2f, (getHeight() + fittedHeight) / 2f);
    }

    /** Maps a box from the 1000×1000 layer coordinate space onto the view. */
    public RectF rect(RectF source) {
        // With that placement, a box left of 200 maps to 250 + 500 × 0.2 = 350 px.
        return new RectF(placement.left + placement.width() * (source.left / 1000f),
                placement.top + placement.height() * (source.top / 1000f),
                placement.left + placement.width() * (source.right / 1000f),
                placement.top + placement.height() * (source.bottom / 1000f));
    }

    /** Maps a view x coordinate into the 1000-unit layer space, clamped to its bounds. */
    public float x(float x) {
        // Example: x 350 maps to (350 − 250) / 500 × 1000 = 200, and x 100 would be negative so it
        // clamps to 0. Math.max(1f, width) guards against a view not yet laid out.
        return Math.max(0f, Math.min(1000f,
                (x - placement.left) / Math.max(1f, placement.width()) * 1000f));
    }

    /** Maps a view y coordinate into the 1000-unit layer space, clamped to its bounds. */
    public float y(float y) {
        return Math.max(0f, Math.min(1000f,
                (y - placement.top) / Math.max(1f, placement.height()) * 1000f));
    }
}
