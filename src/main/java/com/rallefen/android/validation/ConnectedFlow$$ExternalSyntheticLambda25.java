/*
 * Runs one of three jobs, chosen by $r8$classId, with two captured objects and two ints. Case 0
 * reads and parses the history document on the current thread and posts the outcome to the UI
 * thread through an AdCraftStudio runnable. Cases 1 and 2 forward the captured values to the
 * WebsiteBuilder and WebsiteBuilderView handlers.
 */
package com.rallefen.android.validation;

import android.widget.HorizontalScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectedFlow$$ExternalSyntheticLambda25 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final int f$2;
    public final int f$3;

    public ConnectedFlow$$ExternalSyntheticLambda25(Object obj, Object obj2, int i, int i2, int i3) {
        this.$r8$classId = i3;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = i;
        this.f$3 = i2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ConnectedFlow connectedFlow = (ConnectedFlow) this.f$0;
                String owner = (String) this.f$1;
                HistoryDocument document = null;
                Exception error = null;
                // A read or parse exception is caught and passed on, not thrown, so the UI-thread
                // callback still runs; in that case document stays null.
                try {
                    document = HistoryDocument.parse(connectedFlow.historyReader.read(), owner);
                } catch (Exception e) {
                    error = e;
                }
                // f$2 and f$3 are passed through unchanged, next to the owner that the parse used.
                connectedFlow.activity.runOnUiThread(new AdCraftStudio$$ExternalSyntheticLambda1(connectedFlow, this.f$2, error, owner, this.f$3, document));
                break;
            case 1:
                WebsiteBuilder.$r8$lambda$O3kLXp0C_TS8GUCUXTAK8lPkAas((WebsiteBuilder) this.f$0, (JSONObject) this.f$1, this.f$2, this.f$3);
                break;
            default:
                WebsiteBuilderView.$r8$lambda$otxsZ11KImxKaEIHqFHYw1dp4Ac((HorizontalScrollView) this.f$0, (JSONArray) this.f$1, this.f$2, this.f$3);
                break;
        }
    }
}
