/*
 * Turns a dialog button press into a call on one of two CanvasStudioView static helpers, passing
 * along the view and a captured string. The int given to the constructor decides which helper
 * runs.
 */
package com.rallefen.android.validation;

import android.content.DialogInterface;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ String text;

    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda0(
            CanvasStudioView studio, String text, int classId) {
        this.classId = classId;
        this.studio = studio;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only 0 picks the first helper. Every other value, negatives included, goes to the
        // second.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$xZvssr47jR1sfHraYDxE0E1QB8w(this.studio, this.text, dialog, which);
                return;
            default:
                CanvasStudioView.$r8$lambda$UtpTkwI9e_UoGHKHGDMTwp0gLPk(this.studio, this.text, dialog, which);
                return;
        }
    }
}
