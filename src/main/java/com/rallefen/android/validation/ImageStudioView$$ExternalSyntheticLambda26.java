/*
 * Click listener bound to an ImageStudioView that ignores the clicked view: $r8$classId 0 closes
 * the drawer, and any other value dismisses the preview.
 */
package com.rallefen.android.validation;

import android.view.View;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda26 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ImageStudioView f$0;

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda26(ImageStudioView imageStudioView, int i) {
        this.$r8$classId = i;
        this.f$0 = imageStudioView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.closeDrawer();
                return;
            default:
                this.f$0.dismissPreview();
                return;
        }
    }
}
