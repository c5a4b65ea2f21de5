/*
 * Window-insets listener that, on each insets dispatch, queues a stored runnable on a
 * LinearLayout's message queue and passes the insets through untouched.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class PresentationStudioViewInsetsListener implements View.OnApplyWindowInsetsListener {
    public final LinearLayout layout;
    public final CanvasStudioView$$ExternalSyntheticLambda37 runnable;

    public PresentationStudioViewInsetsListener(LinearLayout linearLayout, CanvasStudioView$$ExternalSyntheticLambda37 postedRunnable) {
        this.layout = linearLayout;
        this.runnable = postedRunnable;
    }

    @Override 
    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        int i = PresentationStudioView.$r8$clinit;
        // Posting defers the runnable until the UI thread finishes its current work, instead of
        // running it inside the insets dispatch.
        layout.post(runnable);
        // Returning the same object leaves the insets unconsumed by this listener.
        return windowInsets;
    }
}
