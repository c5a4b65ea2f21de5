package com.rallefen.android.validation;

import android.widget.FrameLayout;

/**
 * Runnable that carries one view and one boolean. When run, it passes the boolean to a method
 * chosen by $r8$classId. Id 0 opens the currency chooser of a CrossBorderView, where true means
 * the sending side. Ids 1 and 2, and any other value, hand the flag to static helpers on three
 * other view classes.
 */
public final class CrossBorderView$$ExternalSyntheticLambda15 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ boolean f$0;
    public final /* synthetic */ FrameLayout f$1;

    public /* synthetic */ CrossBorderView$$ExternalSyntheticLambda15(FrameLayout frameLayout, boolean z, int i) {
        this.$r8$classId = i;
        this.f$1 = frameLayout;
        this.f$0 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.f$0;
        FrameLayout frameLayout = this.f$1;
        // Each branch casts f$1 to a different class, so the id and the view passed to the
        // constructor have to agree.
        switch (this.$r8$classId) {
            case 0:
                ((CrossBorderView) frameLayout).chooseCurrency(z);
                return;
            case 1:
                ImageStudioView.$r8$lambda$SaK_VdkO5e7AKh0IEDMzB_GRW48((ImageStudioView) frameLayout, z);
                return;
            case 2:
                PresentationStudioView.$r8$lambda$LpL2DFrMjv3yJgrXSC5OU3Ot5N8((PresentationStudioView) frameLayout, z);
                return;
            default:
                WebsiteBuilderView.$r8$lambda$DS56R9YXVMPkXa3uJCBwCSTEZck((WebsiteBuilderView) frameLayout, z);
                return;
        }
    }
}
