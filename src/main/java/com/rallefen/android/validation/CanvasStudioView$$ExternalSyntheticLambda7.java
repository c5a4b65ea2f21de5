/*
 * Turns a dialog button press into a call on one of three CanvasStudioView static helpers. The
 * dialog and the which code reported for the pressed button or item are passed through unchanged.
 */
package com.rallefen.android.validation;

import android.content.DialogInterface;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda7
        implements DialogInterface.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda7(
            CanvasStudioView studio, int classId) {
        this.classId = classId;
        this.studio = studio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Selectors 0 and 1 each have their own helper. 2 and any other value share the default
        // helper.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$0CyNI0CUpt2rONyC1bdRTiLVLNc(
                        this.studio, dialog, which);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$ZqmyTOCfaqWIbxN7fihDoJLXEKI(
                        this.studio, dialog, which);
                return;
            default:
                CanvasStudioView.$r8$lambda$KECOvdZQe51IXYQ8w_bSyeMlqiY(
                        this.studio, dialog, which);
                return;
        }
    }
}
