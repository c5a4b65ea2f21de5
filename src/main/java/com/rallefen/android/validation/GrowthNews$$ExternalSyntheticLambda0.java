/*
 * Adapts one ConnectedFlow to several single-method callback interfaces, so one object can serve
 * as a transport, reader, session or work item. Each method forwards to a request method on the
 * flow's api or to a static helper that takes the flow. It passes any arguments unchanged, returns
 * the result and lets exceptions pass through.
 */
package com.rallefen.android.validation;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrowthNews$$ExternalSyntheticLambda0 implements AdCraftStudio.Transport, BusinessModel.Transport,
        CanvasStudio.Transport, ConnectedFlow.HistoryReader, ConnectedFlow.Work, GrowthNews.Session, ImageAssets.Reader {
    /**
     * Only the no-argument read() looks at this; every other method forwards the same way whatever
     * it holds.
     */
    public final int $r8$classId;
    public final ConnectedFlow f$0;

    public GrowthNews$$ExternalSyntheticLambda0(ConnectedFlow connectedFlow, int classId) {
        this.$r8$classId = classId;
        this.f$0 = connectedFlow;
    }

    @Override
    public JSONObject call(String first, String second, String third, String fourth)
            throws IOException, JSONException {
        return this.f$0.api.businessModelRequest(first, second, third, fourth);
    }

    @Override
    public byte[] read(String path) throws IOException {
        return WebsiteBuilder.$r8$lambda$RTpWptNBzS1M5SF8aJO1wq9w4yA(this.f$0, path);
    }

    @Override
    public JSONObject call(String first, String second, JSONObject body, String fourth) throws Exception {
        return this.f$0.api.adcraftJson(first, second, body, fourth);
    }

    @Override
    public JSONObject read() throws Exception {
        // Id 0 reads the growth session straight from the api; any other id goes through the
        // ConnectedFlow helper instead.
        switch (this.$r8$classId) {
            case 0:
                return this.f$0.api.growthSession();
            default:
                return ConnectedFlow.$r8$lambda$vHUFxp6jYPAV0a3G9h5NrfZ6yhA(this.f$0);
        }
    }

    @Override
    public JSONObject request(String first, String second, JSONObject body) throws Exception {
        return this.f$0.api.canvasJson(first, second, body);
    }

    @Override
    public Object run() throws Exception {
        return ConnectedFlow.$r8$lambda$Vfbvh7hszaZhIj21F0reipzfd30(this.f$0);
    }
}
