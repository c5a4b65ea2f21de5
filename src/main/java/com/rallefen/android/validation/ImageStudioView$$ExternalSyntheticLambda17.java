/*
 * Runnable bound to one ImageStudioView and one JSONObject; $r8$classId, fixed at construction,
 * chooses which call run makes with them.
 */
package com.rallefen.android.validation;

import org.json.JSONObject;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda17 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ImageStudioView f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda17(ImageStudioView imageStudioView, JSONObject jSONObject, int i) {
        this.$r8$classId = i;
        this.f$0 = imageStudioView;
        this.f$1 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 calls showPreview. 1 and any other value go to two different static ImageStudioView
        // methods, each given the same view and object.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.showPreview(this.f$1);
                return;
            case 1:
                ImageStudioView.$r8$lambda$DpIiOWb5p_gtKtPCAIxGzbSqMd0(this.f$0, this.f$1);
                return;
            default:
                ImageStudioView.$r8$lambda$V4NpuGtSKM7Ht8JH_G_eZ_sPMxs(this.f$0, this.f$1);
                return;
        }
    }
}
