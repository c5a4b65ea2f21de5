/*
 * Routes a dialog dismissal to one of three receivers chosen by classId: id 0 calls pause() on a
 * CanvasMedia, id 1 forwards the dialog to a static AccountCenterView method, and any other id
 * forwards it to a static CrossBorderView method, with target cast to the matching class.
 */
package com.rallefen.android.validation;

import android.content.DialogInterface;

public final /* synthetic */ class CanvasMedia$$ExternalSyntheticLambda21 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object target;

    public /* synthetic */ CanvasMedia$$ExternalSyntheticLambda21(Object obj, int i) {
        this.classId = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.classId) {
            case 0:
                ((CanvasMedia) this.target).pause();
                return;
            case 1:
                AccountCenterView.$r8$lambda$_o6apyL3SkJp4_DKng6ZRTI210k((AccountCenterView) this.target, dialogInterface);
                return;
            default:
                CrossBorderView.$r8$lambda$RtGLF5mupazVMq2lUgE9WtPSgFo((CrossBorderView) this.target, dialogInterface);
                return;
        }
    }
}
