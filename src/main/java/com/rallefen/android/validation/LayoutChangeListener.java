/*
 * Shared layout-change listener whose target is typed Object and cast according to classId. Values
 * 0 and 1 require a BusinessModelView target and pass it all new and old bounds. Any other value
 * requires a CanvasStudioViewRunnable and only runs it, ignoring the bounds; a target of the wrong
 * type fails with ClassCastException.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    // Selects which handler this listener forwards layout changes to.
    public final int classId;

    public LayoutChangeListener(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (classId) {
            case 0:
                BusinessModelView.handleLayoutChange((BusinessModelView) target, view,
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            case 1:
                BusinessModelView.handleEditorLayoutChange((BusinessModelView) target, view,
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            // Only the fact that a layout change happened matters here, not the reported
            // coordinates.
            default:
                ((CanvasStudioViewRunnable) target).run();
                return;
        }
    }

    /**
     * Its runtime type must agree with classId, because each branch casts it without checking.
     */
    public final Object target;
}
