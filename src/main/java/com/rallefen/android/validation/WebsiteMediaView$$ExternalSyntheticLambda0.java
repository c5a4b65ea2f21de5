/*
 * Holds a horizontal scroll view, three ints and a WebsiteBuilderView$$ExternalSyntheticLambda29
 * callback, and when run passes all five unchanged to a static WebsiteBuilderView method.
 */
package com.rallefen.android.validation;

import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public final class WebsiteMediaView$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final FrameLayout f$0;
    public final int f$2;
    public final int f$3;
    public final int f$4;
    public final Object f$1;

    public WebsiteMediaView$$ExternalSyntheticLambda0(HorizontalScrollView view, int i, int i1, int i2,
            WebsiteBuilderView$$ExternalSyntheticLambda29 lambda) {
        // The case number is fixed at 1, and run() never reads it.
        this.$r8$classId = 1;
        this.f$0 = view;
        this.f$2 = i;
        this.f$3 = i1;
        this.f$4 = i2;
        this.f$1 = lambda;
    }

    @Override
    public final void run() {
        // f$0 is typed FrameLayout but is always set from the constructor's HorizontalScrollView,
        // so this cast holds.
        WebsiteBuilderView.$r8$lambda$xQpgfwzqBRXTKW_PX5EjIsyA3BY((HorizontalScrollView) this.f$0, this.f$2,
                this.f$3, this.f$4, (WebsiteBuilderView$$ExternalSyntheticLambda29) this.f$1);
    }
}
