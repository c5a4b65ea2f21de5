/*
 * Turns a Consumer callback into a call on one of five CanvasStudioView static helpers. Each
 * helper receives the view, the accepted value and a JSONObject captured at construction, and the
 * int chosen when the object was built decides which helper runs.
 */
package com.rallefen.android.validation;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda17 implements Consumer {
    public final /* synthetic */ int classId;
    public final /* synthetic */ JSONObject data;

    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda17(
            CanvasStudioView studio, JSONObject data, int classId) {
        this.classId = classId;
        this.studio = studio;
        this.data = data;
    }

    @Override
    public final void accept(Object obj) {
        // Every branch casts the accepted value to String, so any other type throws
        // ClassCastException, while null passes the cast. The accepted string comes before the
        // captured JSON in the helper's arguments.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$ZXYl138zQyQL8SDSnG2DxWCns54(
                        this.studio, (String) obj, this.data);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$1IC6PvFxlRTncShDbh93T2flHjY(
                        this.studio, (String) obj, this.data);
                return;
            case 2:
                CanvasStudioView.$r8$lambda$6gpcxts5PyK4IVmcrv4BnS2SKBc(
                        this.studio, (String) obj, this.data);
                return;
            case 3:
                CanvasStudioView.$r8$lambda$cnWjPKBOZYPdrbYzUeu8o6VF_Vc(
                        this.studio, (String) obj, this.data);
                return;
            default:
                CanvasStudioView.$r8$lambda$uebp7h5wXdWKnU0zIXpfy_uUp6Y(
                        this.studio, (String) obj, this.data);
                return;
        }
    }
}
