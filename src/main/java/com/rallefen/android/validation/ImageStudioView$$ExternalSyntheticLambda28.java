/*
 * Runnable shared by two owners. One constructor takes a CanvasStudioView, a JSONObject and a flag
 * and pins $r8$classId to 1. The other takes an ImageStudioView, a flag and a String and pins it
 * to 0. f$0 and f$2 are stored under broad types so both shapes fit.
 */
package com.rallefen.android.validation;

import android.view.ViewGroup;

import org.json.JSONObject;

public final /* synthetic */ class ImageStudioView$$ExternalSyntheticLambda28 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ViewGroup f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Object f$2;

    /**
     * The JSONObject goes into f$2 and the flag into f$1, the reverse of the parameter order.
     */
    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda28(CanvasStudioView canvasStudioView, JSONObject jSONObject, boolean z) {
        this.$r8$classId = 1;
        this.f$0 = canvasStudioView;
        this.f$2 = jSONObject;
        this.f$1 = z;
    }

    public /* synthetic */ ImageStudioView$$ExternalSyntheticLambda28(ImageStudioView imageStudioView, boolean z, String str) {
        this.$r8$classId = 0;
        this.f$0 = imageStudioView;
        this.f$1 = z;
        this.f$2 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        boolean z = this.f$1;
        Object obj = this.f$2;
        // Each branch casts f$0 and f$2 back to the types its constructor stored; the casts hold
        // only because each constructor fixes its own $r8$classId.
        switch (i) {
            case 0:
                ImageStudioView.$r8$lambda$K5IOfwRos4mAoOyMMXhI5lPGMkU((ImageStudioView) this.f$0, z, (String) obj);
                return;
            default:
                CanvasStudioView.$r8$lambda$DSJfOezKS08TUAPLcelGMEc10Bo((CanvasStudioView) this.f$0, (JSONObject) obj, z);
                return;
        }
    }
}
