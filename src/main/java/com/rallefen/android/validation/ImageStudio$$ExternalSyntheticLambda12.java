/*
 * Holds a deferred task that, when run, hands its captured receiver, JSON object and two text
 * values to a static AccountCenter method and returns that method's result; any exception from
 * that method propagates to whoever calls run.
 */
package com.rallefen.android.validation;

import java.io.Serializable;

import org.json.JSONObject;

public final /* synthetic */ class ImageStudio$$ExternalSyntheticLambda12 implements AccountCenter.Work, ImageStudio.Work {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Serializable f$3;

    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda12(Object obj, JSONObject jSONObject, Object obj2, Serializable serializable, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = jSONObject;
        this.f$2 = obj2;
        this.f$3 = serializable;
    }

    @Override // com.rallefen.android.validation.ImageStudio.Work
    public final Object run() throws Exception {
        switch (this.$r8$classId) {
            // The switch has only a default branch, so the selector is ignored and every instance
            // casts f$2 and f$3 to String; a non-String there fails with ClassCastException when
            // run executes, not at construction.
            default:
                String str = (String) this.f$2;
                String str2 = (String) this.f$3;
                return AccountCenter.$r8$lambda$xV1zd2yhH5gJpnBQg_fkRxyYGms((AccountCenter) this.f$0, this.f$1, str, str2);
        }
    }
}
