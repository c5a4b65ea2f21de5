package com.rallefen.android.validation;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    // Selects which handler this listener forwards layout changes to.
    public final int classId;

    /**
     * The target must match classId: BusinessModelView for 0 and 1, CanvasStudioViewRunnable
     * otherwise. A mismatch throws ClassCastException on the first layout pass.
     */
    public LayoutChangeListener(Object obj, int i) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        Object obj = target;
        switch (classId) {
            case 0:
                BusinessModelView.handleLayoutChange((BusinessModelView) obj, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
            case 1:
                BusinessModelView.handleEditorLayoutChange((BusinessModelView) obj, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
            // Layout bounds are ignored here; the runnable simply reruns on each layout change.
            default:
                ((CanvasStudioViewRunnable) obj).run();
                return;
        }
    }

    public final Object target;
}
