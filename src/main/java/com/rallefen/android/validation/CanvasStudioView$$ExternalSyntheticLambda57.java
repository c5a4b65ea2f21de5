/*
 * Binds a captured string to a View click and hands the view, that string and the clicked View to
 * one of two CanvasStudioView static helpers.
 */
package com.rallefen.android.validation;

import android.view.View;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda57 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ String text;

    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda57(
            CanvasStudioView studio, String text, int classId) {
        this.classId = classId;
        this.studio = studio;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        // 0 picks the first helper. Any other value picks the second.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$g6wNn446sgwm78oycZA4Lks43qQ(
                        this.studio, this.text, view);
                return;
            default:
                CanvasStudioView.$r8$lambda$Rh5_WFktfv_5qWTbnu8UfepnuM0(
                        this.studio, this.text, view);
                return;
        }
    }
}
