/*
 * Routes a View click to CanvasStudioView. Selector 0 forwards the clicked view to a static
 * helper, 2 calls rename, and 1 or any other value calls saveOptions.
 */
package com.rallefen.android.validation;

import android.view.View;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda30 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda30(
            CanvasStudioView studio, int classId) {
        this.classId = classId;
        this.studio = studio;
    }

    @Override
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$Ik__CtRU_qrGTORpY_6i1wzulJQ(this.studio, view);
                return;
            case 1: {
                int ignored = CanvasStudioView.$r8$clinit;
                this.studio.saveOptions();
                return;
            }
            case 2: {
                int ignored = CanvasStudioView.$r8$clinit;
                this.studio.rename();
                return;
            }
            // The default branch repeats case 1, so selector 1, values of 3 and above, and
            // negative values all end up in saveOptions.
            default: {
                int ignored = CanvasStudioView.$r8$clinit;
                this.studio.saveOptions();
                return;
            }
        }
    }
}
