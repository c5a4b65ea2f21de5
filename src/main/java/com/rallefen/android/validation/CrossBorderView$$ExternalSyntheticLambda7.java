/*
 * Deferred task that carries a view, a generation number, an anchor key and a height fraction. As
 * $r8$classId selects, it either restores a CrossBorderView's scroll position after a rebuild or
 * passes the same values to a DigitalBankView helper.
 */
package com.rallefen.android.validation;

import android.view.View;
import android.widget.FrameLayout;

public final class CrossBorderView$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ float f$0;
    public final /* synthetic */ FrameLayout f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ CrossBorderView$$ExternalSyntheticLambda7(FrameLayout frameLayout, long j, String str, float f, int i) {
        this.$r8$classId = i;
        this.f$1 = frameLayout;
        this.f$2 = j;
        this.f$3 = str;
        this.f$0 = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        float f = this.f$0;
        String str = this.f$3;
        long j = this.f$2;
        FrameLayout frameLayout = this.f$1;
        switch (this.$r8$classId) {
            case 0: {
                // Restores the reading position after a rebuild, unless a newer rebuild has started.
                CrossBorderView view = (CrossBorderView) frameLayout;
                // f$2 is the generation captured when the task was posted, and render increments
                // generation on each rebuild. A mismatch means a later rebuild owns the scroll, so
                // this task must neither move it nor clear rebuilding.
                if (j != view.generation) {
                    return;
                }
                View target = view.anchors.get(str);
                // The offset is the anchor's top in body coordinates plus the stored fraction of
                // its height. For example, top 1200, height 400 and fraction 0.25 give 1300. An
                // anchor missing from the rebuilt page falls back to the top.
                view.scroll.scrollTo(0, target == null ? 0 : view.y(target) + Math.round(f * target.getHeight()));
                // rebuilding is cleared only after scrollTo, so the scroll listener ignores this
                // jump and does not save it as a new reading position.
                view.rebuilding = false;
                view.updateScroll();
                view.updateMotion();
                return;
            }
            default:
                DigitalBankView.$r8$lambda$qY546iGuweDse4seu9ZUE9st5Qk((DigitalBankView) frameLayout, j, str, f);
                return;
        }
    }
}
