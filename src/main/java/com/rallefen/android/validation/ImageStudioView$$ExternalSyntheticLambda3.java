/*
 * Runnable bound to one ImageLayers instance; $r8$classId, fixed at construction, chooses which of
 * seven methods on it run calls.
 */
package com.rallefen.android.validation;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ImageLayers f$0;

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda3(ImageLayers imageLayers, int i) {
        this.$r8$classId = i;
        this.f$0 = imageLayers;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 pick, 1 save, 2 confirm, 3 reselect, 4 submit, 5 reset, and any other value pickZip.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.pick();
                return;
            case 1:
                this.f$0.save();
                return;
            case 2:
                this.f$0.confirm();
                return;
            case 3:
                this.f$0.reselect();
                return;
            case 4:
                this.f$0.submit();
                return;
            case 5:
                this.f$0.reset();
                return;
            default:
                this.f$0.pickZip();
                return;
        }
    }
}
