/*
 * Defers a call to one of three CanvasStudioView static helpers, each given the view, a title
 * string and a JSONObject. The three-argument constructor always selects case 1. The four-argument
 * constructor takes the selector explicitly and lists the JSON before the title.
 */
package com.rallefen.android.validation;

import org.json.JSONObject;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ JSONObject data;
    public final /* synthetic */ String title;

    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda36(
            CanvasStudioView studio, String title, JSONObject data) {
        // The selector is fixed at 1, so objects built through this constructor always run the
        // second helper.
        this.classId = 1;
        this.studio = studio;
        this.title = title;
        this.data = data;
    }

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda36(
            CanvasStudioView studio, JSONObject data, String title, int classId) {
        this.classId = classId;
        this.studio = studio;
        this.data = data;
        this.title = title;
    }

    @Override
    public final void run() {
        // Helpers always receive the arguments in the order view, title, data, whichever
        // constructor filled the fields.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$zXlurG0MCO1RtRykJAegQjwv1jQ(
                        this.studio, this.title, this.data);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$MyzlfYClUC8_bmfDEEjsxiVXuyA(
                        this.studio, this.title, this.data);
                return;
            default:
                CanvasStudioView.$r8$lambda$NDGhIc08XXv1kBqCIMnTFCi2y9E(
                        this.studio, this.title, this.data);
                return;
        }
    }
}
