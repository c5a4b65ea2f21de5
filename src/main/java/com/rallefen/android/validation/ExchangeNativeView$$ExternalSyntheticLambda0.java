/*
 * Runnable that calls show or chooseRole on the held CommodityTrading, picked by the id given at
 * construction: 0 calls show and any other value calls chooseRole.
 */
package com.rallefen.android.validation;

public final class ExchangeNativeView$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final CommodityTrading f$0;

    public ExchangeNativeView$$ExternalSyntheticLambda0(CommodityTrading commodityTrading, int i) {
        this.$r8$classId = i;
        this.f$0 = commodityTrading;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.show();
                return;
            default:
                this.f$0.chooseRole();
                return;
        }
    }
}
