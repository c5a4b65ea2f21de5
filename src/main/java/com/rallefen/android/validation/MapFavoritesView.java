/*
 * Builds a favorites drawer over the map. A drawn handle toggles a scrolling wheel with one tilted
 * row per enabled favorite, and the wheel snaps to whole slots when released. Rows come from the
 * building card's stored favorites, filtered through its catalog. A long press or Alt plus an
 * arrow key reorders the rows and writes the order back to storage. A pre-draw listener on the
 * root shows the view only while available() holds, and each frame it drives the handle's motion
 * shell and blurred backdrop. The shared gesture state (pointer, dragging, moved, feedbackActive)
 * is cleared by finishGesture, which most state changes call first.
 */
package com.rallefen.android.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class MapFavoritesView extends FrameLayout {
    /**
     * Starting row height in dp for rows built in refresh; onMeasure later replaces each row's
     * height with one derived from slot.
     */
    private static final int ROW_DP = 99;
    /**
     * Number of slots the wheel shows when favorites exist; onMeasure multiplies slot by it, then
     * caps the result by the height between the safe insets.
     */
    private static final int VISIBLE_ROWS = 3;
    final MainActivity activity;
    final FrameLayout root;
    final LinearLayout fan;
    final Wheel wheel;
    final Handle handle;
    final FavoritesFeedback feedback;
    /**
     * ids and rows stay index-aligned: rows.get(i) is the view for ids.get(i), and refresh, move
     * and refreshOrderFromStorage always change both together.
     */
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<View> rows = new ArrayList<>();
    /**
     * Pixel height of one wheel position, set in onMeasure; it stays zero until the first measure,
     * which is why updateWheel and scrollFeedback return early on it.
     */
    int slot;
    /**
     * Height onLayout centres the wheel on: the visible wheel height capped to a fraction of the
     * screen height.
     */
    int anchorHeight;
    float lastY;
    float startY;
    float startScroll;
    long moveTime;
    float velocity;
    /**
     * -1 means no gesture is tracked; after ACTION_DOWN the Wheel ignores every event until the
     * pointer is set again.
     */
    int pointer = -1;
    boolean moved;
    boolean open;
    boolean editing;
    boolean feedbackActive;
    int lastTickIndex;
    View dragging;
    float grabOffset;
    /**
     * Bumped by every setOpen call, so a delayed hide can tell whether a newer open or close has
     * started since.
     */
    int transition;
    /**
     * Collapses several preference changes into a single posted refresh.
     */
    boolean refreshQueued;
    boolean released;
    /**
     * Computed in onMeasure from the safe left inset and used by onLayout as the wheel's left
     * edge.
     */
    int drawerLeft;
    ValueAnimator wiggle;
    ValueAnimator flight;
    ValueAnimator snap;
    TextView flying;
    /**
     * Any change to the card's preferences, not just to favorites, schedules a refresh.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (pref, key) -> scheduleRefresh();
    /**
     * Runs before every draw of the root; returning true lets the draw go ahead.
     */
    final ViewTreeObserver.OnPreDrawListener visibility = () -> { syncVisibility(); return true; };

    /**
     * Posted on touch down; if it fires before the finger has moved past 7 dp, the press turns
     * into a drag.
     */
    final Runnable hold = () -> beginDrag();
    // Scrolls the wheel while a dragged row is held near its top or bottom edge.
    final Runnable dragPulse = new Runnable() {
        // Re-posts itself each animation frame while a drag is live, until finishGesture removes
        // it. Within 32 dp of either edge it scrolls 4 dp per frame, then calls updateDrag because
        // the content has moved under a still finger.
        public void run() {
            if (dragging != null && pointer >= 0 && !released) {
                if (lastY < dp(32)) wheel.scrollBy(0, -dp(4));
                else if (lastY > wheel.getHeight() - dp(32)) wheel.scrollBy(0, dp(4));
                updateDrag(lastY);
                postOnAnimation(this);
            }
        }
    };
    /**
     * Narrow tab drawn as a curved shell with a chevron; it clips a blurred copy of the map behind
     * it and skews with the map's movement.
     */
    public final class Handle extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path(), arrow = new Path();
        final Matrix shellMatrix = new Matrix();
        /**
         * Row-major 3x3 matrix: index 0 is scaleX, 3 skewY, 4 scaleY and 5 translateY. Keeping the
         * values lets updateMotion skip frames where nothing changed.
         */
        final float[] shellValues = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        /**
         * Created only on API 31 and later, where RenderEffect blur exists; while it is null,
         * capture returns early and onDraw skips the backdrop.
         */
        RenderNode node;
        Bitmap blur;
        boolean blurRecorded, copying;
        long captured, motionTime;
        /**
         * NaN never compares equal, so the first capture and any capture after a failed copy can
         * never be treated as unchanged.
         */
        float oldX = Float.NaN, oldY, oldZoom, previousPanX, previousPanY, previousZoom;
        float shellX, shellY;
        Shader surfaceGradient;
        int oldWidth, oldHeight;
        public Handle() {
            super(activity);
            setClickable(true);
            setSoundEffectsEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                node = new RenderNode("favorites-blur");
                node.setRenderEffect(RenderEffect.createBlurEffect(dp(22), dp(22), Shader.TileMode.CLAMP));
            }
        }
        public final void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            resetMotion();
            blurRecorded = false;
            // The gradient is rebuilt to span the new bounds diagonally.
            surfaceGradient = new LinearGradient(0, 0, w, h, new int[]{0xC4DCEBE1, 0xE6F9FDFA}, null,
                    Shader.TileMode.CLAMP);
        }
        public final void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            if (!focused) resetMotion();
        }
        // Deforms the handle's shell following the map's pan and zoom velocity.
        public final void updateMotion() {
            // A pause, lost window focus, uninitialised map motion or disabled animators each
            // return the shell to identity instead of deforming it.
            MapMotion motion = activity.experience.mapMotion;
            if (activity.experience.paused || !hasWindowFocus() || !motion.initialized
                    || !ValueAnimator.areAnimatorsEnabled()) {
                resetMotion();
                return;
            }
            float panX = motion.panX;
            float panY = motion.panY;
            // halfHeight serves as the zoom measure; pan deltas are divided by it so the
            // deformation stays the same at any zoom level.
            float scale = motion.halfHeight;
            long now = System.nanoTime();
            if (!Float.isFinite(panX) || !Float.isFinite(panY) || !Float.isFinite(scale)
                    || scale <= 0.0f) { resetMotion(); return; }
            // dt is in seconds since the previous sample. A first sample, or a gap of 0.15 s or
            // more, restarts tracking with zero velocity rather than producing a spike.
            float dt = motionTime == 0L ? 0.0f : (now - motionTime) / 1_000_000_000.0f;
            float velocityX = 0.0f, velocityY = 0.0f;
            if (motionTime == 0L || dt <= 0.0f || dt >= 0.15f) resetMotion();
            else {
                // Normalised pan per second, times 0.8, clamped to [-1, 1]. Example: pan X falling
                // by 0.5 at scale 10 over 0.02 s gives 0.5/10/0.02*0.8 = 2, which clamps to 1. A
                // zoom change adds to the horizontal term at 0.35 weight.
                velocityX = ExperienceState.clamp(((previousPanX - panX) +
                        (scale - previousZoom) * 0.35f) / scale / dt * 0.8f, -1.0f, 1.0f);
                velocityY = ExperienceState.clamp(((panY - previousPanY)) / scale / dt * 0.8f, -1.0f, 1.0f);
            }
            motionTime = now;
            previousPanX = panX;
            previousPanY = panY;
            previousZoom = scale;
            // Exponential smoothing with dt capped at 0.05 s: blend is at most 1 - e^-0.6 ≈ 0.45,
            // and at 16 ms it is 1 - e^-0.192 ≈ 0.17.
            float blend = 1.0f - (float) Math.exp(-12.0f * Math.max(0.0f, Math.min(dt, 0.05f)));
            shellX += (velocityX - shellX) * blend;
            shellY += (velocityY - shellY) * blend;
            // Tiny leftovers snap to zero so the shell settles exactly, and the equality check
            // below can stop invalidating.
            if (Math.abs(shellX) < 0.0001f && Math.abs(velocityX) < 0.0001f) shellX = 0.0f;
            if (Math.abs(shellY) < 0.0001f && Math.abs(velocityY) < 0.0001f) shellY = 0.0f;
            // Values are rounded to five decimals so float noise doesn't count as a change. With
            // shellX = 1, scaleX is 1.045 and scaleY is 0.982.
            float newScaleX = Math.round((1.0f + shellX * 0.045f) * 100_000f) / 100_000f;
            float newSkewY = Math.round(shellY * 0.065f * 100_000f) / 100_000f;
            float newScaleY = Math.round((1.0f - shellX * 0.018f +
                    Math.abs(shellY) * 0.018f) * 100_000f) / 100_000f;
            if (shellValues[0] == newScaleX && shellValues[3] == newSkewY
                    && shellValues[4] == newScaleY) return;
            shellValues[0] = newScaleX;
            shellValues[3] = newSkewY;
            shellValues[4] = newScaleY;
            // Shifts down by half the height lost to scaleY, so the shell shrinks around its
            // vertical middle instead of its top.
            shellValues[5] = getHeight() * (1.0f - newScaleY) * 0.5f;
            shellMatrix.setValues(shellValues);
            invalidate();
        }
        /**
         * Clears the sample clock every time, so the next updateMotion starts fresh; it
         * invalidates only when the shell was actually deformed.
         */
        public final void resetMotion() {
            motionTime = 0L;
            if (shellX != 0.0f || shellY != 0.0f) {
                shellX = shellY = 0.0f;
                shellMatrix.reset();
                shellValues[0] = shellValues[4] = 1.0f;
                shellValues[3] = shellValues[5] = 0.0f;
                invalidate();
            }
        }
        /**
         * Copies the map surface under the handle into a half-size bitmap for the blur. It does
         * this at most once per 250 ms, and only when pan, zoom or size has changed since the
         * previous copy.
         */
        public final void capture() {
            if (released || node == null || copying || getWidth() == 0
                    || !activity.graphics.getHolder().getSurface().isValid()) return;
            MapMotion motion = activity.experience.mapMotion;
            if (blur != null && oldX == motion.panX && oldY == motion.panY
                    && oldZoom == motion.halfHeight && oldWidth == getWidth()
                    && oldHeight == getHeight()) return;
            if (SystemClock.uptimeMillis() - captured < 250L) return;
            captured = SystemClock.uptimeMillis();
            // Blocks overlapping requests until the callback runs on the main looper.
            copying = true;
            oldX = motion.panX;
            oldY = motion.panY;
            oldZoom = motion.halfHeight;
            oldWidth = getWidth();
            oldHeight = getHeight();
            // Half resolution keeps the copy cheap, since the blur hides detail anyway; Math.max
            // keeps at least one pixel per side.
            Bitmap next = Bitmap.createBitmap(Math.max(1, getWidth() / 2),
                    Math.max(1, getHeight() / 2), Bitmap.Config.ARGB_8888);
            // The source rectangle is the handle's own bounds in its parent's coordinates.
            Rect area = new Rect(getLeft(), getTop(), getRight(), getBottom());
            try {
                PixelCopy.request(activity.graphics, area, next, result -> {
                    copying = false;
                    // After a failure or release, the new bitmap is freed and oldX is reset to NaN
                    // so a later frame can copy again.
                    if (released || result != PixelCopy.SUCCESS) {
                        oldX = Float.NaN;
                        next.recycle();
                        return;
                    }
                    Bitmap old = blur;
                    blur = next;
                    blurRecorded = false;
                    // The old bitmap is recycled only after the new one has replaced it, so onDraw
                    // never sees a recycled bitmap in blur.
                    if (old != null) old.recycle();
                    invalidate();
                }, new Handler(Looper.getMainLooper()));
            } catch (IllegalArgumentException failure) {
                // A rejected request frees the new bitmap and clears copying so later frames are
                // not blocked.
                copying = false;
                next.recycle();
            }
        }
        public final void release() {
            if (blur != null) { blur.recycle(); blur = null; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && node != null)
                node.discardDisplayList();
        }
        /**
         * The outline has a straight left edge and bulges right to the full width between 46.5%
         * and 53.5% of the height, then curves back to the bottom-left corner.
         */
        public final void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            path.reset();
            path.moveTo(0, 0);
            path.cubicTo(0, height * 0.155f, 0, height * 0.195f, width * 0.475f, height * 0.275f);
            path.cubicTo(width * 0.9f, height * 0.345f, width, height * 0.385f, width, height * 0.465f);
            path.lineTo(width, height * 0.535f);
            path.cubicTo(width, height * 0.615f, width * 0.9f, height * 0.655f, width * 0.475f, height * 0.725f);
            path.cubicTo(0, height * 0.805f, 0, height * 0.845f, 0, height);
            path.close();
            // The shell matrix and the clip apply only to the backdrop and the fill; they are
            // restored before the chevron so the arrow stays undeformed.
            int save = canvas.save();
            canvas.concat(shellMatrix);
            canvas.clipPath(path);
            if (blur != null && node != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && canvas.isHardwareAccelerated()) {
                node.setPosition(0, 0, getWidth(), getHeight());
                // The blur display list is re-recorded only after a new bitmap or a size change;
                // otherwise the cached node is drawn again.
                if (!blurRecorded) {
                    Canvas recording = node.beginRecording();
                    paint.setShader(null); paint.setAlpha(255);
                    recording.drawBitmap(blur, null, new RectF(0, 0, width, height), paint);
                    node.endRecording();
                    blurRecorded = true;
                }
                canvas.drawRenderNode(node);
            }
            paint.setShader(surfaceGradient);
            canvas.drawPath(path, paint);
            paint.setShader(null);
            canvas.restoreToCount(save);
            paint.setColor(0xFF123D2B);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Mirroring the x offsets makes the chevron point right when the drawer is closed and
            // left when it is open.
            float direction = open ? -1.0f : 1.0f;
            float cx = width / 2.0f, cy = height / 2.0f;
            arrow.reset();
            arrow.moveTo(cx - dp(5) * direction, cy - dp(10));
            arrow.lineTo(cx + dp(5) * direction, cy);
            arrow.lineTo(cx - dp(5) * direction, cy + dp(10));
            canvas.drawPath(arrow, paint);
            // Leaves the shared paint in fill style for the next frame's shell fill.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * ScrollView that takes every touch itself, so rows never get finger taps; the row under a tap
     * is worked out from the touch position instead.
     */
    public final class Wheel extends ScrollView {
        public Wheel() { super(activity); }
        public final boolean onInterceptTouchEvent(MotionEvent event) { return true; }
        public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            updateWheel(); scrollFeedback();
        }
        /**
         * Clips drawing to the current scroll window, since the wheel has clipToPadding turned
         * off.
         */
        public final void draw(Canvas canvas) {
            int save = canvas.save();
            int x = getScrollX(), y = getScrollY();
            canvas.clipRect(x, y, x + getWidth(), y + getHeight());
            super.draw(canvas);
            canvas.restoreToCount(save);
        }
        public final boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            float y = event.getY();
            // Down stops any snap, starts a feedback session, records where the gesture began and
            // schedules the long press, with no delay in edit mode.
            if (action == MotionEvent.ACTION_DOWN) {
                if (snap != null) snap.cancel(); beginFeedback();
                pointer = event.getPointerId(0); lastY = startY = y;
                startScroll = getScrollY(); moveTime = SystemClock.uptimeMillis(); velocity = 0;
                moved = false; postDelayed(hold, editing ? 0 : 440); return true;
            }
            // Events after a gesture has finished or been cancelled are swallowed until the next
            // down.
            if (pointer < 0) return true;
            if (action == MotionEvent.ACTION_MOVE) {
                long now = SystemClock.uptimeMillis();
                // Velocity in pixels per millisecond, positive when the finger moves up; the
                // divisor is at least 1 ms.
                velocity = (lastY - y) / Math.max(1, now - moveTime);
                lastY = y; moveTime = now;
                if (dragging != null) updateDrag(y);
                else if (Math.abs(y - startY) > dp(7)) {
                    moved = true; removeCallbacks(hold);
                    scrollTo(0, (int)(startScroll + startY - y));
                }
                return true;
            }
            // A second finger cancels the gesture like ACTION_CANCEL does, restoring the stored
            // order if a drag was in progress.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                finishGesture(true); settle(getScrollY()); return true;
            }
            if (action != MotionEvent.ACTION_UP) return true;
            // tap is true when the gesture scrolled, and a true value blocks selection.
            boolean drag = dragging != null, tap = moved;
            // The fan is padded by one slot at the top.
            int index = (int) Math.floor((y + getScrollY() - slot) / slot);
            // The fling counts only if the last move was within 100 ms; for example, velocity 2
            // px/ms adds 340 px to the settle target.
            float fling = SystemClock.uptimeMillis() - moveTime < 100L ? velocity * 170 : 0;
            // Not cancelling means a finished drag's order is saved before the wheel settles.
            finishGesture(false);
            // A release that neither scrolled nor dragged, outside edit mode and on a real row,
            // selects that row; anything else snaps to the nearest slot.
            if (!drag && !tap && !editing && index >= 0 && index < ids.size())
                select(ids.get(index));
            else settle(drag ? getScrollY() : getScrollY() + fling);
            return true;
        }
    }
    /**
     * Inserts itself into root at the building card's index, so it sits just below the card in
     * drawing order. It then registers the pre-draw and preference callbacks that release()
     * removes.
     */
    public MapFavoritesView(MainActivity activity, FrameLayout root) {
        super(activity);
        this.activity = activity;
        this.root = root;
        feedback = new FavoritesFeedback(activity);
        setTag("map-favorites");
        setClipChildren(false);
        // Starts hidden; syncVisibility shows it once available() holds.
        setVisibility(GONE);
        fan = new LinearLayout(activity);
        fan.setOrientation(LinearLayout.VERTICAL);
        fan.setClipChildren(false);
        fan.setClipToPadding(false);
        wheel = new Wheel();
        wheel.setTag("favorites-drawer");
        wheel.setVerticalScrollBarEnabled(false);
        wheel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wheel.setClipToPadding(false);
        wheel.setVerticalFadingEdgeEnabled(true);
        wheel.setFadingEdgeLength(dp(30));
        wheel.addView(fan, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The wheel stays hidden until setOpen(true).
        wheel.setVisibility(GONE);
        addView(wheel);
        handle = new Handle();
        handle.setTag("favorites-handle");
        handle.setContentDescription("打开收藏");
        handle.setFocusable(true);
        handle.setOnClickListener(this::onHandleClick);
        addView(handle);
        root.addView(this, root.indexOfChild(activity.buildingCard),
                new FrameLayout.LayoutParams(-1, -1));
        root.getViewTreeObserver().addOnPreDrawListener(visibility);
        activity.buildingCard.preferences.registerOnSharedPreferenceChangeListener(changes);
        refresh();
    }
    private void onHandleClick(View ignored) {
        setOpen(!open, true);
        feedback.tick(handle, activity.experience.state.sound);
    }
    public final void scheduleRefresh() {
        // A refresh already posted and not yet run absorbs further requests.
        if (released || refreshQueued) return;
        refreshQueued = true;
        post(() -> { refreshQueued = false; if (!released) refresh(); });
    }
    /**
     * As feedback that a favorite was added, flies a star from the source view to the handle along
     * an arc, shrinking and fading it. It does nothing when released, unavailable or with
     * animators off.
     */
    public final void added(View source) {
        if (released || !available() || !ValueAnimator.areAnimatorsEnabled()) return;
        // Only one star flies at a time; a new one cancels and removes the previous one.
        if (flight != null) flight.cancel();
        if (flying != null) root.removeView(flying);
        flying = label("★", 21, 0xFF143B25, true);
        flying.setBackground(activity.buildingCard.gradient(0xFFD8FFE7, 0xFF62D993, 20));
        TextView star = flying;
        root.addView(star, new FrameLayout.LayoutParams(dp(40), dp(40)));
        // Both positions are converted into this view's coordinates by subtracting its screen
        // position; dp(20) centres the 40 dp star.
        int[] origin = new int[2], own = new int[2];
        source.getLocationOnScreen(origin); getLocationOnScreen(own);
        float startX = origin[0] - own[0] + source.getWidth() / 2f - dp(20);
        float startY = origin[1] - own[1] + source.getHeight() / 2f - dp(20);
        float endX = handle.getLeft() + handle.getWidth() / 2f - dp(20);
        float endY = handle.getTop() + handle.getHeight() / 2f - dp(20);
        flight = ValueAnimator.ofFloat(0, 1).setDuration(620);
        flight.setInterpolator(new PathInterpolator(0.22f, 1, 0.36f, 1));
        flight.addUpdateListener(animation -> {
            float p = (float) animation.getAnimatedValue();
            star.setTranslationX(startX + p * (endX - startX));
            // The arc term (1-p)*4p*70 dp is zero at both ends and peaks at p = 0.5, where it
            // lifts the star by 70 dp.
            star.setTranslationY(startY + p * (endY - startY) - (1 - p) * (dp(70) * 4 * p));
            // Scale falls from 1 to 0.34 and alpha from 1 to 0.1 over the flight.
            float scale = 1 - 0.66f * p;
            star.setScaleX(scale); star.setScaleY(scale);
            star.setAlpha(1 - 0.9f * p);
        });
        flight.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Clears flying only if a newer star hasn't replaced this one.
                root.removeView(star); if (flying == star) flying = null;
            }
        });
        flight.start();
    }
    /**
     * Rebuilds ids and rows from stored favorites, dropping ids the catalog lacks or marks
     * disabled. Any live gesture is cancelled first because the rows it refers to are about to be
     * replaced.
     */
    public final void refresh() {
        finishGesture(true); ids.clear();
        for (String id : activity.buildingCard.favorites()) {
            JSONObject item = activity.buildingCard.catalog.get(id);
            if (item != null && !item.optBoolean("disabled")) ids.add(id);
        }
        fan.removeAllViews(); rows.clear();
        // With no favorites a single placeholder card is shown, and rows stays empty, which turns
        // off settling and dragging.
        if (ids.isEmpty()) {
            LinearLayout empty = new LinearLayout(activity);
            empty.setOrientation(LinearLayout.VERTICAL); empty.setPadding(dp(22), dp(22), dp(22), dp(22));
            empty.setBackground(activity.buildingCard.gradient(0xFFFAFFFC, 0xFFDDEFE4, 22));
            TextView title = label("还没有收藏 App", 16, 0xFF173524, true);
            TextView hint = label("打开 App 卡片，点击“收藏”。", 13, 0xA6173524, false);
            title.setGravity(Gravity.LEFT); hint.setGravity(Gravity.LEFT); hint.setSingleLine(false);
            empty.addView(title);
            LinearLayout.LayoutParams copy = new LinearLayout.LayoutParams(-1, -2);
            copy.topMargin = dp(7); empty.addView(hint, copy);
            empty.setTag("favorites-empty"); fan.addView(empty);
        } else {
            for (String id : ids) {
                JSONObject item = activity.buildingCard.catalog.get(id);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER);
                row.setPadding(dp(12), dp(8), dp(12), dp(8));
                row.setBackground(activity.buildingCard.gradient(0xFFFAFFFC, 0xFFDDEFE4, 26));
                row.setElevation(dp(6)); row.setTag("favorite-item-" + id);
                row.setContentDescription(activity.buildingCard.catalog.text(item, "company") +
                        "，" + activity.buildingCard.catalog.text(item, "role"));
                row.setFocusable(true); row.addView(label(activity.buildingCard.catalog.text(item,
                        "company"), 27, 0xFF153421, true), new LinearLayout.LayoutParams(-1, -2));
                TextView role = label(activity.buildingCard.catalog.text(item, "role"), 21, 0x9E153421, true);
                LinearLayout.LayoutParams copy = new LinearLayout.LayoutParams(-1, -2);
                copy.topMargin = dp(5); row.addView(role, copy);
                // Because Wheel intercepts touches, these listeners are reached through focus and
                // key presses or accessibility clicks, not finger taps.
                row.setOnClickListener(value -> select(id));
                row.setOnKeyListener(this::onRowKey);
                rows.add(row);
                // ROW_DP is only a first height; onMeasure sets slot minus 10 dp, and the two 5 dp
                // margins add back to exactly one slot.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(ROW_DP));
                params.topMargin = params.bottomMargin = dp(5); fan.addView(row, params);
            }
        }
        requestLayout();
        // Posted so it runs after the relayout: it clamps the scroll so it never points past the
        // last row, then re-tilts the rows.
        post(() -> {
            if (!released) {
                wheel.scrollTo(0, Math.min(wheel.getScrollY(), Math.max(0, (rows.size() - 1) * slot)));
                updateWheel();
            }
        });
    }
    // Up/down moves focus between rows; with Alt held, the focused row is moved instead.
    boolean onRowKey(View view, int code, KeyEvent event) {
        // Only key-down of up or down is handled; other keys return false and fall through to
        // default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        beginFeedback();
        int current = rows.indexOf(view);
        // The target is clamped, so at either end focus stays put and Alt moves nothing.
        int target = Math.max(0, Math.min(rows.size() - 1,
                current + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
        if (event.isAltPressed() && current != target) { move(current, target); saveOrder(); }
        rows.get(target).requestFocus();
        // Scrolls so the focused row lands in the centre slot.
        settle(target * slot);
        return true;
    }
    /**
     * Reorders the existing row views to match storage without rebuilding them; it gives up if
     * storage no longer lists exactly the shown ids.
     */
    public final void refreshOrderFromStorage() {
        ArrayList<String> saved = new ArrayList<>();
        for (String id : activity.buildingCard.favorites()) if (ids.contains(id)) saved.add(id);
        if (saved.size() != ids.size()) return;
        ArrayList<View> ordered = new ArrayList<>();
        for (String id : saved) ordered.add(rows.get(ids.indexOf(id)));
        ids.clear(); ids.addAll(saved); rows.clear(); rows.addAll(ordered);
        fan.removeAllViews();
        // Re-adding keeps each row's own layout params, so sizes and margins survive.
        for (View row : rows) fan.addView(row);
        updateWheel();
    }
    /**
     * Closes the drawer, then selects the first enabled building with this id; it does nothing
     * while editing.
     */
    public final void select(String id) {
        if (editing) return;
        setOpen(false, true);
        for (ExperienceView.Building building : activity.experience.buildings)
            if (building.id.equals(id) && !building.disabled) {
                activity.experience.selectBuilding(building); break;
            }
    }
    /**
     * Opening rebuilds the rows and fades and slides the wheel in over 300 ms; closing fades it
     * out over 180 ms and then hides it. Opening is refused while unavailable, and either
     * direction ends gestures and edit mode first.
     */
    public final void setOpen(boolean next, boolean animate) {
        if (next && !available()) return;
        // A non-animated change also flattens the handle's shell.
        if (!animate) handle.resetMotion();
        finishGesture(true); setEditing(false);
        if (snap != null) snap.cancel();
        open = next;
        handle.setContentDescription(next ? "收起收藏" : "打开收藏");
        handle.invalidate();
        // Captured by the hide action below, which compares it against transition to detect a
        // newer call.
        int next_transition = ++transition;
        wheel.animate().cancel();
        boolean animated = animate && ValueAnimator.areAnimatorsEnabled();
        if (next) {
            refresh(); wheel.setVisibility(VISIBLE);
            wheel.setAlpha(animated ? 0 : 1);
            wheel.setTranslationX(animated ? -dp(14) : 0);
            wheel.setScaleX(animated ? .98f : 1);
            wheel.setScaleY(animated ? .98f : 1);
            // The pivot sits on the left edge, so the scale-in grows out from the handle side.
            wheel.setPivotX(0);
            if (animated) wheel.animate().alpha(1).translationX(0).scaleX(1).scaleY(1)
                    .setDuration(300)
                    .setInterpolator(new PathInterpolator(0.22f, 1, 0.36f, 1)).start();
            return;
        }
        // Only hide if no newer open/close started meanwhile.
        Runnable done = () -> { if (next_transition == transition) wheel.setVisibility(GONE); };
        if (animated) wheel.animate().alpha(0).translationX(-dp(14))
                .setDuration(180).withEndAction(done).start();
        else done.run();
    }
    /**
     * Edit mode rocks the rows between -1 and 1 degree, alternating direction per row, until it is
     * cancelled. Leaving edit mode, or entering it with animators off, leaves every row level.
     */
    public final void setEditing(boolean next) {
        editing = next;
        if (wiggle != null) { wiggle.cancel(); wiggle = null; }
        for (View row : rows) row.setRotation(0);
        if (!next || !ValueAnimator.areAnimatorsEnabled()) return;
        wiggle = ValueAnimator.ofFloat(-1, 1).setDuration(260);
        wiggle.setRepeatCount(ValueAnimator.INFINITE);
        wiggle.setRepeatMode(ValueAnimator.REVERSE);
        wiggle.addUpdateListener(animation -> {
            float amount = (float) animation.getAnimatedValue();
            // The dragged row is skipped so it stays level under the finger.
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i) != dragging)
                    rows.get(i).setRotation(i % 2 == 0 ? amount : -amount);
        });
        wiggle.start();
    }
    /**
     * Turns a press into a drag of the row under the finger; it bails out if the finger already
     * scrolled or a drag is running.
     */
    public final void beginDrag() {
        if (pointer < 0 || moved || dragging != null) return;
        // Same slot math as a tap, but clamped, so a press on the padding picks the nearest end
        // row.
        int item = Math.max(0, Math.min(rows.size() - 1, (int)((lastY + wheel.getScrollY() - slot) / slot)));
        if (rows.isEmpty()) return;
        setEditing(true); dragging = rows.get(item);
        // grabOffset is where the finger holds the row, in content coordinates, so the row doesn't
        // jump to put its top under the finger.
        grabOffset = lastY + wheel.getScrollY() - dragging.getTop();
        dragging.setElevation(dp(24)); dragging.setScaleX(1.035f); dragging.setScaleY(1.035f);
        feedback.tick(wheel, activity.experience.state.sound);
        postOnAnimation(dragPulse);
    }
    public final void updateDrag(float y) {
        if (dragging == null) return;
        int current = rows.indexOf(dragging);
        int target = Math.max(0, Math.min(rows.size() - 1,
                (int)((y + wheel.getScrollY() - slot) / slot)));
        if (target != current) move(current, target);
        // translationY makes up the gap between where the finger puts the row's top and the top
        // that layout gave the row.
        dragging.setTranslationY(y + wheel.getScrollY() - grabOffset - dragging.getTop());
        updateWheel();
    }
    /**
     * Moves one entry in ids, rows and the fan together; equal or negative indices are ignored. It
     * ticks only during a feedback session or a drag.
     */
    public final void move(int from, int to) {
        if (from == to || from < 0 || to < 0) return;
        String id = ids.remove(from); View row = rows.remove(from);
        ids.add(to, id); rows.add(to, row);
        fan.removeView(row); fan.addView(row, to);
        if (feedbackActive || dragging != null)
            feedback.tick(wheel, activity.experience.state.sound);
    }
    public final void finishGesture(boolean cancel) {
        // Cancelling ends the feedback session, and for an unfinished drag restores the stored
        // order instead of saving.
        if (cancel) { feedbackActive = false; feedback.stop(); }
        // The long press, the edge scrolling and the pointer are cleared whether or not the
        // gesture is cancelled.
        removeCallbacks(hold); removeCallbacks(dragPulse); pointer = -1;
        if (dragging != null) {
            dragging.setTranslationY(0); dragging.setElevation(dp(6)); dragging = null;
            if (!cancel) saveOrder(); else refreshOrderFromStorage();
        }
        moved = false;
    }
    // Writes the visible order back into the slots the shown favorites occupy in storage.
    public final void saveOrder() {
        // Example: storage [a,x,b,c] with shown ids [c,a,b] (x filtered out) becomes [c,x,a,b];
        // hidden entries keep their positions.
        ArrayList<String> all = new ArrayList<>(activity.buildingCard.favorites());
        Iterator<String> iterator = ids.iterator();
        for (int i = 0; i < all.size(); i++) if (ids.contains(all.get(i))) all.set(i, iterator.next());
        activity.buildingCard.saveFavorites(all);
    }
    /**
     * Tilts the rows like a drum, where offset is a row's distance in slots from the centred
     * position. Example: offset 1 gives rotationX -19 degrees and scale 1 - (1/1.5)*0.09 ≈ 0.94;
     * rotation is clamped to ±32 degrees.
     */
    public final void updateWheel() {
        if (slot <= 0) return; float distance = (float)wheel.getScrollY() / slot;
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i); if (row == dragging) continue;
            float offset = i - distance, amount = Math.min(1, Math.abs(offset) / 1.5f);
            // Camera distance scales with densityDpi, so the perspective depth follows pixel
            // density.
            row.setCameraDistance(dp(650) * getResources().getDisplayMetrics().densityDpi / 72f);
            row.setRotationX(Math.max(-32, Math.min(32, -offset * 19)));
            row.setRotationY(-8); row.setScaleX(1 - amount * .09f); row.setScaleY(1 - amount * .09f);
        }
    }
    /**
     * Ticks each time the nearest slot changes while feedbackActive is set, the drawer is open,
     * nothing is dragged and the experience is running. lastTickIndex updates in every case.
     */
    public final void scrollFeedback() {
        if (slot <= 0) return;
        int current = Math.max(0, Math.min(rows.size() - 1, Math.round((float)wheel.getScrollY() / slot)));
        if (current != lastTickIndex && feedbackActive && open && dragging == null
                && !activity.experience.paused) feedback.tick(wheel, activity.experience.state.sound);
        lastTickIndex = current;
    }
    /**
     * Starts a feedback session from the currently centred index; it stays off when there are no
     * rows.
     */
    public final void beginFeedback() { lastTickIndex = slot > 0 ? Math.round((float)wheel.getScrollY() / slot) : 0; feedbackActive = !rows.isEmpty(); }
    /**
     * Animates the scroll to the nearest whole slot over 340 ms. Example: target 450 with slot 300
     * rounds 1.5 to 2 and ends at 600, while targets past the ends clamp to the first or last row.
     */
    public final void settle(float target) {
        if (rows.isEmpty()) return;
        // Cancelling the previous snap clears feedbackActive through its end listener.
        boolean active = feedbackActive;
        if (snap != null) snap.cancel(); feedbackActive = active;
        int row = Math.round(Math.max(0, Math.min(rows.size() - 1, target / slot)));
        int final_y = row * slot;
        // With animators off, the scroll jumps at once and the feedback session ends.
        if (!ValueAnimator.areAnimatorsEnabled()) { wheel.scrollTo(0, final_y); feedbackActive = false; return; }
        snap = ValueAnimator.ofInt(wheel.getScrollY(), final_y).setDuration(340);
        // Ease-out quartic 1-(1-t)^4: at t = 0.5 the scroll is already 0.9375 of the way there.
        snap.setInterpolator(t -> 1 - (float)Math.pow(1 - t, 4));
        snap.addUpdateListener(a -> wheel.scrollTo(0, (int)a.getAnimatedValue()));
        snap.addListener(new AnimatorListenerAdapter() { public void onAnimationEnd(Animator a) { feedbackActive = false; } });
        snap.start();
    }
    /**
     * Back leaves edit mode first and closes the drawer on a second press; it returns false while
     * closed, leaving the event unconsumed.
     */
    public final boolean back() {
        if (!open) return false;
        if (editing) { finishGesture(true); setEditing(false); updateWheel(); }
        else setOpen(false, true);
        return true;
    }
    /**
     * True only in chapter 5 with no menu and neither the connected nor the navigator overlay
     * visible; a null overlay counts as hidden.
     */
    public final boolean available() {
        ExperienceState state = activity.experience.state;
        return state.chapter == 5 && !state.menu && (activity.connected == null || !activity.connected.visible)
                && (activity.navigator == null || !activity.navigator.visible);
    }
    /**
     * Runs before each root draw. When unavailable it closes and hides instantly; otherwise it
     * updates the handle's shell and may request a new blur copy.
     */
    public final void syncVisibility() {
        if (released) return;
        boolean next = available();
        if (getVisibility() != (next ? VISIBLE : GONE)) {
            // Closing without animation lets the drawer vanish before this frame is drawn.
            if (!next) setOpen(false, false);
            setVisibility(next ? VISIBLE : GONE);
        }
        if (!next) handle.resetMotion();
        else { handle.updateMotion(); handle.capture(); }
    }
    @Override public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A real resize, not the first size, cancels gestures and any snap, because slot positions
        // change with it.
        if (oldW > 0 || oldH > 0) { finishGesture(true); if (snap != null) snap.cancel(); }
    }
    /**
     * Stops gestures and animations, unregisters both listeners and frees bitmaps. The released
     * flag turns later posted refreshes, pre-draw syncs, copy callbacks and star flights into
     * no-ops.
     */
    public final void release() {
        released = true; finishGesture(true); setEditing(false);
        if (snap != null) snap.cancel(); if (flight != null) flight.cancel();
        wheel.animate().cancel();
        activity.buildingCard.preferences.unregisterOnSharedPreferenceChangeListener(changes);
        // removeOnPreDrawListener throws on an observer that is no longer alive, hence the check.
        if (root.getViewTreeObserver().isAlive())
            root.getViewTreeObserver().removeOnPreDrawListener(visibility);
        handle.release(); feedback.release();
    }
    /**
     * Centres the handle vertically on the left edge. The wheel goes at drawerLeft, centred on
     * anchorHeight, but is raised if it would reach within 8 dp of the safe bottom inset.
     */
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int handleHeight = handle.getMeasuredHeight(), panelHeight = wheel.getMeasuredHeight();
        handle.layout(0, (getHeight() - handleHeight) / 2, handle.getMeasuredWidth(),
                (getHeight() + handleHeight) / 2);
        int top_y = Math.min((getHeight() - anchorHeight) / 2,
                getHeight() - activity.experience.safeBottom - dp(8) - panelHeight);
        wheel.layout(drawerLeft, top_y, drawerLeft + wheel.getMeasuredWidth(), top_y + panelHeight);
        updateWheel();
    }
    /**
     * Uses compact sizes for widths up to 768 dp. Example: on an 800 dp tall compact screen, 30%
     * is 240, which clamps to 114; minus 5 gives slot = 109 dp, and the wheel shows three slots.
     */
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        float scale = getResources().getDisplayMetrics().density;
        boolean compact = width / scale <= 768;
        int handleWidth = dp(compact ? 40 : 48), handleHeight = dp(compact ? 200 : 240);
        drawerLeft = activity.experience.safeLeft + dp(compact ? 48 : 58);
        // Usable width subtracts the larger of a fixed right margin and the safe right inset.
        int available = width - drawerLeft - Math.max(dp(compact ? 18 : 26), activity.experience.safeRight);
        int rowWidth = Math.min(dp(compact ? 420 : 495), available);
        float rowDp = Math.max(90, Math.min(compact ? 114 : 132, height / scale * .3f)) - 5;
        slot = dp(rowDp);
        // One slot of padding above and below lets the first and last rows reach the centre.
        fan.setPadding(dp(24), ids.isEmpty() ? 0 : slot, dp(24), ids.isEmpty() ? 0 : slot);
        for (View row : rows) {
            // Each row occupies exactly one slot together with its margins, which the index math
            // in taps, drags and settle relies on; children 0 and 1 are the two labels built in
            // refresh.
            row.getLayoutParams().height = slot - dp(10);
            ((TextView)((LinearLayout)row).getChildAt(0)).setTextSize(compact ? 27 : 30);
            ((TextView)((LinearLayout)row).getChildAt(1)).setTextSize(compact ? 21 : 22.5f);
        }
        // The empty state gets a fixed 140 dp box; otherwise three slots, and never taller than
        // the space between the safe insets minus 16 dp.
        int visibleHeight = ids.isEmpty() ? dp(140) : slot * VISIBLE_ROWS;
        visibleHeight = Math.min(visibleHeight,
                height - activity.experience.safeTop - activity.experience.safeBottom - dp(16));
        anchorHeight = Math.min(visibleHeight, Math.round(height * (compact ? .9f : .76f)));
        // The wheel is at least 160 dp wide even on very narrow screens.
        wheel.measure(MeasureSpec.makeMeasureSpec(Math.max(dp(160), rowWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(visibleHeight, MeasureSpec.EXACTLY));
        handle.measure(MeasureSpec.makeMeasureSpec(handleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(handleHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }
    /**
     * While open, touches that reach this view are consumed so views beneath don't get them, and a
     * down either leaves edit mode or closes the drawer.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        if (!open) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) back();
        return true;
    }
    /**
     * Bold maps to weight 650 and regular to 400; labels are single-line and ellipsized at the
     * end.
     */
    public final TextView label(String value, float size, int color, boolean bold) {
        TextView label = activity.buildingCard.text(value, size, color, bold ? 650 : 400);
        label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }
    /**
     * Rounds to the nearest pixel, so a value under half a pixel becomes 0.
     */
    public final int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

}
