/*
 * Packs a CanvasStudioView and a JSONObject into a Runnable that later hands both to one of nine
 * static CanvasStudioView helpers. The int given at construction picks the helper, so work that
 * depends on a JSON payload can be queued with its target and data fixed when the object is
 * created.
 */
package com.rallefen.android.validation;

import org.json.JSONObject;

public final /* synthetic */ class CanvasStudioView$$ExternalSyntheticLambda13 implements Runnable {
    public final /* synthetic */ int classId;
    /**
     * The object is stored by reference, so the helper sees any change made to the same JSONObject
     * before run is called.
     */
    public final /* synthetic */ JSONObject data;
    public final /* synthetic */ CanvasStudioView studio;

    public /* synthetic */ CanvasStudioView$$ExternalSyntheticLambda13(
            CanvasStudioView studio, JSONObject data, int classId) {
        this.classId = classId;
        this.studio = studio;
        this.data = data;
    }

    @Override
    public final void run() {
        // The values 0 through 7 each choose their own helper. 8 and any other value go to the
        // default helper.
        switch (this.classId) {
            case 0:
                CanvasStudioView.$r8$lambda$LtnJ18Xx8YCT7pH7A7fclUUA5FA(this.studio, this.data);
                return;
            case 1:
                CanvasStudioView.$r8$lambda$odVFvtL6ZWfkCBpwUPCnbpxTyVk(this.studio, this.data);
                return;
            case 2:
                CanvasStudioView.$r8$lambda$dSW1so5D_pMxDhtQYkvPoytS9zE(this.studio, this.data);
                return;
            case 3:
                CanvasStudioView.$r8$lambda$YlcEJ4px0mh1o2g7v5GGx3js6as(this.studio, this.data);
                return;
            case 4:
                CanvasStudioView.$r8$lambda$8ToxVMPtGgwi3eoIjFm3coTGyMc(this.studio, this.data);
                return;
            case 5:
                CanvasStudioView.$r8$lambda$jkE_8waFnfEoTMy_qBm00cbHu_E(this.studio, this.data);
                return;
            case 6:
                CanvasStudioView.$r8$lambda$klCRFNtUYUbYI9Z_pVexCArK_jk(this.studio, this.data);
                return;
            case 7:
                CanvasStudioView.$r8$lambda$kU89x5y1qz18ZsXbvpOxyZOePCU(this.studio, this.data);
                return;
            default:
                CanvasStudioView.$r8$lambda$LWW0RSZfZz0RcR4y8LwQ_psXPzk(this.studio, this.data);
                return;
        }
    }
}
