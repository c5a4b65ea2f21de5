/*
 * Bundles several background tasks and result callbacks into one class selected by classId and
 * holding up to three captured objects. run() returns a JSONObject and, depending on the id, calls
 * CanvasMedia export or import work or forwards to a static method of CanvasStudio, ImageLayers,
 * ImageStudio or PresentationStudio. The two accept methods ignore classId and always forward to
 * ConnectedFlow. Every call casts target, first and second to fixed types, so the id and the
 * captured objects must match the case that will read them.
 */
package com.rallefen.android.validation;

import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final /* synthetic */ class CanvasMedia$$ExternalSyntheticLambda4 implements CanvasStudio.Work, ConnectedFlow.Done, ApiClient.Chunk, ImageStudio.Work, PresentationStudio.Work {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object target;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    /**
     * Stores obj2 in first and obj3 in second; the five-argument constructor below stores them the
     * other way round.
     */
    public /* synthetic */ CanvasMedia$$ExternalSyntheticLambda4(Object obj, Object obj2, Object obj3, int i) {
        this.classId = i;
        this.target = obj;
        this.first = obj2;
        this.second = obj3;
    }

    @Override
    public final JSONObject run() throws Exception {
        // Ids 3, 4 and 7, and any id above 8, reach the default branch.
        switch (this.classId) {
            case 0:
                return ((CanvasMedia) this.target).writeExport((Uri) this.first, (JSONArray) this.second);
            case 1:
                return ((CanvasMedia) this.target).uploadImport((Uri) this.first, (String) this.second);
            case 2:
                return CanvasStudio.$r8$lambda$eN4peu0kcUDkJQCQHvQYcBG4Jy8((CanvasStudio) this.target, (String) this.first, (String) this.second);
            case 5:
                return (JSONObject) ImageLayers.$r8$lambda$E0eOINc_WVRx29eyQlha25R9xB8((ImageLayers) this.target, (Uri) this.first, (File) this.second);
            case 6:
                return (JSONObject) ImageStudio.$r8$lambda$GrYipwlqa9XVTIEEZwxQlUzrOis((ImageStudio) this.target, (String) this.first, (JSONObject) this.second);
            case 8:
                // Passes second ahead of first, so for id 8 second holds the File and first holds
                // the Uri.
                return PresentationStudio.$r8$lambda$Cq8CFdOQbWMuogPEWkrOP_a2vmI((PresentationStudio) this.target, (File) this.second, (Uri) this.first);
            default:
                // Image studio and presentation studio tasks share the remaining ids.
                if (this.target instanceof ImageStudio) {
                    return (JSONObject) ImageStudio.$r8$lambda$SzzDWZyp3JTtj0NCRj7uPnt_sJQ((ImageStudio) this.target, (String) this.second, (Uri) this.first);
                }
                // Reached for any default id whose target is not an ImageStudio, which then has to
                // be a PresentationStudio or the cast fails.
                return PresentationStudio.$r8$lambda$msvBJpm1_ug7pX9ScoVU9g7NmmA((PresentationStudio) this.target, (String) this.first, (JSONObject) this.second);
        }
    }

    @Override
    public final void accept(String str) {
        // The String callback needs a ConnectedFlow target, a long[] in first and a JSONObject in
        // second.
        ConnectedFlow.$r8$lambda$rsO9zQKS_ys08rQHB4TFOYTE5Sk((ConnectedFlow) this.target, (long[]) this.first, (JSONObject) this.second, str);
    }

    @Override
    public final void accept(Object obj) throws JSONException {
        // The Object callback passes second as the first JSONArray argument and first as the
        // second, so both fields must hold JSONArrays.
        ConnectedFlow.$r8$lambda$ycoFVL8UTiQnXsZ9_T5k_0sYAbE((ConnectedFlow) this.target, (JSONArray) this.second, (JSONArray) this.first, obj);
    }

    /**
     * The boolean is never read; it only selects this overload, which puts obj2 in second and obj3
     * in first, the reverse of the four-argument constructor.
     */
    public /* synthetic */ CanvasMedia$$ExternalSyntheticLambda4(Object obj, Object obj2, Object obj3, int i, boolean z) {
        this.classId = i;
        this.target = obj;
        this.second = obj2;
        this.first = obj3;
    }
}
