/*
 * Two static helpers: one sets a RenderEffect on a RenderNode, the other clears the RenderEffect
 * of a LinearLayout.
 */
package com.rallefen.android.validation;

import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.widget.LinearLayout;

public abstract class ImageStudioView$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(RenderNode renderNode, RenderEffect renderEffect) {
        renderNode.setRenderEffect(renderEffect);
    }

    public static /* synthetic */ void m(LinearLayout linearLayout) {
        // Passing null removes whatever effect the layout had.
        linearLayout.setRenderEffect(null);
    }
}
