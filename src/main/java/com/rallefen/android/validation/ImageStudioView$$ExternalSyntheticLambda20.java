/*
 * Runnable bound only to an ImageStudioView; $r8$classId picks one of four calls on it.
 */
package com.rallefen.android.validation;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ImageStudioView f$0;

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda20(ImageStudioView imageStudioView, int i) {
        this.$r8$classId = i;
        this.f$0 = imageStudioView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 and 2 call two different static ImageStudioView methods with the view, 1 closes the
        // drawer, and any other value toggles it.
        switch (this.$r8$classId) {
            case 0:
                ImageStudioView.$r8$lambda$3nk5fUSO8_sk4WxJ0Cq3MzWgAnc(this.f$0);
                return;
            case 1:
                this.f$0.closeDrawer();
                return;
            case 2:
                ImageStudioView.$r8$lambda$jcoDcjHw3YChS6G6SN_wvPT5SWA(this.f$0);
                return;
            default:
                this.f$0.toggleDrawer();
                return;
        }
    }
}
