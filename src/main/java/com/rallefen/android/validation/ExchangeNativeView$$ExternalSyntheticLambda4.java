/*
 * Click listener that forwards every click to ExchangeNativeView.click with the int captured at
 * construction; both branches of the id switch make the same call, so the id does not change
 * behavior.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class ExchangeNativeView$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final int $r8$classId;
    public final ExchangeNativeView f$0;
    public final int f$1;

    /**
     * The parameter order differs from the field order: the second parameter is the value passed
     * to click and the third is the id.
     */
    public ExchangeNativeView$$ExternalSyntheticLambda4(ExchangeNativeView exchangeNativeView, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = exchangeNativeView;
        this.f$1 = i;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                int i = ExchangeNativeView.INK;
                this.f$0.click(this.f$1);
                return;
            default:
                int i2 = ExchangeNativeView.INK;
                this.f$0.click(this.f$1);
                return;
        }
    }
}
