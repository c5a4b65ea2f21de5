/*
 * Click listener bound to one ImageStudioView (f$0) and one JSONObject (f$1); $r8$classId, fixed
 * at construction, chooses what a click does.
 */
package com.rallefen.android.validation;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda16 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ImageStudioView f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda16(ImageStudioView imageStudioView, JSONObject jSONObject, int i) {
        this.$r8$classId = i;
        this.f$0 = imageStudioView;
        this.f$1 = jSONObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 opens showPreview for the stored object. Any other value passes the view, the object
        // and the clicked view to ImageStudioView.$r8$lambda$hIQ8T58TDdoQu4CIYAngrJcpUpc.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.showPreview(this.f$1);
                return;
            default:
                ImageStudioView.$r8$lambda$hIQ8T58TDdoQu4CIYAngrJcpUpc(this.f$0, this.f$1, view);
                return;
        }
    }
}
