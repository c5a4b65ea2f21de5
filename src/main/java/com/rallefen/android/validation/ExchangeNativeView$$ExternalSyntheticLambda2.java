/*
 * Runnable bound to one ExchangeNativeView that runs one of two static ExchangeNativeView methods
 * on it: id 0 picks the first and any other id the second.
 */
package com.rallefen.android.validation;

public final class ExchangeNativeView$$ExternalSyntheticLambda2 implements Runnable {
    public final int $r8$classId;
    public final ExchangeNativeView f$0;

    /**
     * The id is fixed for the object's life, so each instance always runs the same action.
     */
    public ExchangeNativeView$$ExternalSyntheticLambda2(ExchangeNativeView exchangeNativeView, int i) {
        this.$r8$classId = i;
        this.f$0 = exchangeNativeView;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ExchangeNativeView.$r8$lambda$mAiefSAdC8NbiT4bBKAm_9YdHgM(this.f$0);
                return;
            default:
                ExchangeNativeView.$r8$lambda$_mMIFMwz1ywEk94IikiLdT2UId4(this.f$0);
                return;
        }
    }
}
