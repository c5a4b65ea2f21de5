/*
 * Adapts one object to two QuickJS hooks, both routed to the object in f$1: an interrupt check
 * that stops running script when it returns true, and a function that scripts can call.
 */
package com.rallefen.android.validation;

import android.os.SystemClock;

import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSFunctionCallback;
import com.shiqi.quickjs.JSRuntime;
import com.shiqi.quickjs.JSValue;

public final /* synthetic */ class BusinessModel$$ExternalSyntheticLambda15 implements JSRuntime.InterruptHandler, JSFunctionCallback {
    public final /* synthetic */ int f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ int f$2;

    @Override // com.shiqi.quickjs.JSFunctionCallback
    public final JSValue invoke(JSContext jSContext, JSValue[] jSValueArr) {
        return ExchangeRuntime.$r8$lambda$FpX6bLjNrhKO5tliBcmdHmur7E0((ExchangeRuntime) this.f$1, this.f$2, jSContext, jSValueArr);
    }

    /**
     * The arguments are not stored in declaration order: the third selects the variant in f$0, and
     * the second becomes f$2.
     */
    public /* synthetic */ BusinessModel$$ExternalSyntheticLambda15(Object obj, int obj2, int i) {
        this.f$0 = i;
        this.f$1 = obj;
        this.f$2 = obj2;
    }

    @Override // com.shiqi.quickjs.JSRuntime.InterruptHandler
    public final boolean onInterrupt() {
        switch (this.f$0) {
            case 0:
                BusinessModel businessModel = (BusinessModel) this.f$1;
                // Interrupts once the model is closed, once its epoch no longer matches the
                // captured f$2, or once the uptime deadline has passed.
                return businessModel.closed || businessModel.epoch != this.f$2 || SystemClock.uptimeMillis() > businessModel.executionDeadline;
            default:
                return ExchangeRuntime.$r8$lambda$6CoQdk9m6UQDPgnm_WXlfsKcr0s((ExchangeRuntime) this.f$1, this.f$2);
        }
    }
}
