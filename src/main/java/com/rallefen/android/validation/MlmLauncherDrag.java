/*
 * Touch listener that drags one launcher view by translation inside its owner, using one tracked
 * pointer. A real drag ends in a launcher-drop script call to the owner's model, carrying the
 * position in density-independent units and a new input sequence number. A press without movement
 * is replayed as pointer down and pointer up (or cancel) events, and an uncanceled press also
 * performs a click. After a drop, layout holds the dragged position until the owner's acknowledged
 * sequence reaches the pending one, then clears the translation.
 */
package com.rallefen.android.validation;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Drags a launcher view natively and reports the drop to the model script. */
final class MlmLauncherDrag implements View.OnTouchListener {
    private final BusinessModelView owner;
    private final BusinessModelView.Entry entry;
    private final int id;
    private int pointerId;
    /**
     * 0 means no drop awaits acknowledgement.
     */
    private int pendingSequence;
    private boolean active;
    private boolean moved;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    /**
     * Position in owner pixels, the same space as View.getX and getY.
     */
    private float visualX;
    private float visualY;

    public MlmLauncherDrag(BusinessModelView owner, BusinessModelView.Entry entry, int id) {
        this.owner = owner;
        this.entry = entry;
        this.id = id;
    }

    public final void layout(FrameLayout.LayoutParams params, int acknowledged) {
        // E.g. pending 7 and acknowledged 7 clears it, and the view returns to zero translation.
        if (!active && pendingSequence != 0 && acknowledged >= pendingSequence) pendingSequence = 0;
        if (!active && pendingSequence == 0) {
            entry.view.setTranslationX(0); entry.view.setTranslationY(0); return;
        }
        // Re-clamped because the view or owner size may have changed since the drag.
        visualX = clamp(visualX, entry.view.getWidth(), owner.getWidth());
        visualY = clamp(visualY, entry.view.getHeight(), owner.getHeight());
        params.leftMargin = entry.view.getLeft(); params.topMargin = entry.view.getTop();
        entry.view.setTranslationX(visualX - params.leftMargin);
        entry.view.setTranslationY(visualY - params.topMargin);
    }
    public final void cancel() { if (active) finish(true); }

    @Override public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointerId = event.getPointerId(0); downX = event.getRawX(); downY = event.getRawY();
            startX = visualX = view.getX(); startY = visualY = view.getY();
            // Stops the parent from intercepting the gesture once this view owns it.
            active = true; moved = false; view.getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        if (!active) return true;
        int index = event.findPointerIndex(pointerId);
        // The tracked pointer is gone from the event, so the gesture is ended as canceled.
        if (index < 0) { cancel(); return true; }
        // getRawX is for pointer 0, so the offset between the two pointers' local x is added to
        // get the tracked pointer's screen x.
        float x = event.getRawX() + event.getX(index) - event.getX(0);
        float y = event.getRawY() + event.getY(index) - event.getY(0);
        if (action == MotionEvent.ACTION_MOVE) {
            // Latches once the pointer moves more than 6dp from the down point and stays set for
            // the rest of the gesture.
            moved |= !moved && Math.hypot(x - downX, y - downY) > owner.dp(6);
            if (moved) {
                visualX = clamp(startX + x - downX, view.getWidth(), owner.getWidth());
                visualY = clamp(startY + y - downY, view.getHeight(), owner.getHeight());
                view.setTranslationX(visualX - view.getLeft()); view.setTranslationY(visualY - view.getTop());
            }
        } else if (action == MotionEvent.ACTION_UP) finish(false);
        else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointerId) finish(true);
        return true;
    }
    private void finish(boolean canceled) {
        active = false;
        if (moved) {
            // Takes a fresh number from the owner's shared input counter; layout keeps the view in
            // place until the owner acknowledges it.
            pendingSequence = ++owner.inputSequence;
            owner.model.evaluate("__launcherDrop(" + id + "," + visualX / density() + "," + visualY / density() + "," + bounds() + "," + pendingSequence + "," + canceled + ")");
        } else {
            // A tap is replayed at the down position with sequence 0.
            send("onPointerDown", downX / density(), downY / density(), 0);
            send(canceled ? "onPointerCancel" : "onPointerUp", downX / density(), downY / density(), 0);
        }
        entry.view.getParent().requestDisallowInterceptTouchEvent(false);
        // Only an uncanceled tap counts as a click.
        if (!canceled && !moved) entry.view.performClick();
    }
    private void send(String event, float x, float y, int sequence) { owner.send(id, event, BusinessModelView.object("clientX", x, "clientY", y, "bounds", bounds(), "sequence", sequence)); }
    /**
     * Keeps the view 8dp inside the owner's edges; e.g. with margin 16px, limit 1000 and side 200
     * the range is 16 to 784, and when the space is too small the result is the margin.
     */
    private float clamp(float value, int side, int limit) { float margin = owner.dp(8); return Math.max(margin, Math.min(value, limit - side - margin)); }
    private JSONObject bounds() { return BusinessModelView.object("width", entry.view.getWidth() / density(), "height", entry.view.getHeight() / density()); }
    private float density() { return owner.getResources().getDisplayMetrics().density; }
}
