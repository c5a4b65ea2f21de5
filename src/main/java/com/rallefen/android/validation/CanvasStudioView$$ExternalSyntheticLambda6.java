/*
 * Adapts a Consumer to CanvasStudioView callbacks. Selector 0 treats the accepted value as an
 * Exception, while 1, 2 and every other value treat it as a String. Each case goes to its own
 * static helper.
 */
package com.rallefen.android.validation;

import java.util.function.Consumer;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda6 implements Consumer {
    public final /* synthetic */ int classId;
    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda6(
            CanvasStudioView studio, int classId) {
        this.classId = classId;
        this.studio = studio;
    }

    @Override
    public final void accept(Object obj) {
        // The cast depends on the selector. Passing a String to a selector-0 object, or an
        // Exception to any other, throws ClassCastException.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$1Sji6Ggk97V6G30nwdC2ud0iQus(
                        this.studio, (Exception) obj);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$c65n08xY_iO3Wfh_8_LemQFxNXo(
                        this.studio, (String) obj);
                return;
            case 2:
                CanvasStudioView.$r8$lambda$xhwb52DEjkcZrL5ziEYsXydqxTk(
                        this.studio, (String) obj);
                return;
            default:
                CanvasStudioView.$r8$lambda$w5PVrjeJPoi2GAoShln3QEQLMMw(
                        this.studio, (String) obj);
                return;
        }
    }
}
