/*
 * Packs two captured objects and an id into one object that fulfils several callback interfaces.
 * Each interface method casts f$0 and f$1 to the types its chosen target expects and calls it.
 * Most methods pick the target by $r8$classId, while open and request ignore the id. Because the
 * slots are plain Object, pairing an id with the wrong objects only fails, with a
 * ClassCastException, when the method runs.
 */
package com.rallefen.android.validation;

import android.net.Uri;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrowthNews$$ExternalSyntheticLambda1 implements AccountCenter.Done, CanvasStudio.Work,
        CanvasStudio.Done, ConnectedFlow.Done, GrowthNews.External, ImageStudio.Work, PresentationStudio.Work,
        PresentationStudio.Done, PresentationStudio.Transport {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public GrowthNews$$ExternalSyntheticLambda1(int classId, Object first, Object second) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    /**
     * Fixes the id at 8 and stores the JSON in f$0 and the flow in f$1, the reverse of the
     * parameter order, which matches how the default branch of accept(Object) casts the slots.
     */
    public GrowthNews$$ExternalSyntheticLambda1(ConnectedFlow connectedFlow, JSONObject jsonObject) {
        this.$r8$classId = 8;
        this.f$1 = connectedFlow;
        this.f$0 = jsonObject;
    }

    @Override
    public void accept(Object value) throws JSONException {
        // Id 1 reports to AccountCenter with the captured string; every other id, including 8 from
        // the two-argument constructor, hands the flow, the captured JSON and the value to
        // ConnectedFlow.
        switch (this.$r8$classId) {
            case 1:
                AccountCenter.$r8$lambda$Pp8MS_c64CmdtvNzxU3xSjHAGEI((AccountCenter) this.f$0, (String) this.f$1, value);
                return;
            default:
                JSONObject jsonObject = (JSONObject) this.f$0;
                ConnectedFlow.$r8$lambda$j2_kz5MVnNEM7S1P6uI7Gpg8mpg((ConnectedFlow) this.f$1, jsonObject, value);
                return;
        }
    }

    @Override
    public Object run_2() throws IOException {
        // Id 9 loads through ImageLayers with the captured Uri; any other id runs the ImageStudio
        // work with the captured string.
        switch (this.$r8$classId) {
            case 9:
                return ImageLayers.$r8$lambda$9xVOQ7J_1m3Cs8SCPsjuNmOtlNE((ImageLayers) this.f$0, (Uri) this.f$1);
            default:
                String text = (String) this.f$1;
                return ImageStudio.$r8$lambda$ckTiCQfEV3sLhT4zJa__3C7ePio((ImageStudio) this.f$0, text);
        }
    }

    @Override
    public void accept(JSONObject jsonObject) throws IOException {
        // Ids 4, 7 and 12 go to their named targets; any other id falls to PresentationStudio, so
        // f$1 must then hold a File.
        switch (this.$r8$classId) {
            case 4:
                CanvasStudio.$r8$lambda$FoirIFtsNj4gBHQ0ve34CT6sTzg((CanvasStudio) this.f$0, (String) this.f$1, jsonObject);
                return;
            case 7:
                CanvasStudioView.$r8$lambda$q0MOkM9XsnOTE6kQEdgUX2Slzz4((CanvasStudioView) this.f$0, (LinearLayout) this.f$1,
                        jsonObject);
                return;
            case 12:
                PresentationSources.$r8$lambda$S0pa0cA0YexLsUKMkd7Tp4EEdEc((PresentationSources) this.f$0, (String) this.f$1,
                        jsonObject);
                return;
            default:
                PresentationStudio.$r8$lambda$Oo08crFkO0aw7P_PYai5GGvpNCw((PresentationStudio) this.f$0, (File) this.f$1,
                        jsonObject);
                return;
        }
    }

    @Override
    public JSONObject run() throws Exception {
        // Ids 2, 3, 5 and 6 fetch through canvas helpers; any other id reads the captured Uri
        // through PresentationSources.
        switch (this.$r8$classId) {
            case 2:
                return CanvasMedia.$r8$lambda$P_xh02kgyWAsZXzQm_NhHD_C3rI((CanvasMedia) this.f$0, (JSONObject) this.f$1);
            case 3:
                return CanvasMedia.$r8$lambda$hyCw08KmqdLfsyufny9y1TlrQfw((CanvasMedia) this.f$0, (String) this.f$1);
            case 5:
                return CanvasStudio.$r8$lambda$DNlpzFDJiW9v9aVuyXIr9BW8eMQ((CanvasStudio) this.f$0, (JSONObject) this.f$1);
            case 6:
                return CanvasStudioView.$r8$lambda$iAUQbjyEpygvppN9A28uiXAxMr0((CanvasStudioView) this.f$0, (String) this.f$1);
            default:
                return ((PresentationSources) this.f$0).read((Uri) this.f$1);
        }
    }

    @Override
    public void open(String url) {
        GrowthNews growthNews = (GrowthNews) this.f$0;
        growthNews.openExternal((ConnectedFlow) this.f$1, url);
    }

    @Override
    public JSONObject request(String first, String second, JSONObject body) throws Exception {
        return PresentationStudio.$r8$lambda$30b_jno0OIlsjr6kp3oVrOBXV1U((PresentationStudio) this.f$0,
                (ConnectedFlow) this.f$1, first, second, body);
    }
}
