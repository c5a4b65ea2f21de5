/*
 * An animation-frame listener that holds one frame layout and an int selector, both fixed when it
 * is built, and routes each frame to the matching view. Selector 0 copies the animated float into
 * a DigitalBankView's floatValue and redraws its card. Selectors 1 and 2 pass the animator to
 * ContentStudioView and CrossBorderView, and any other value goes to FutureMobilityView.Carousel.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public final /* synthetic */ class DigitalBankView$$ExternalSyntheticLambda7 implements ValueAnimator.AnimatorUpdateListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ FrameLayout f$0;

    public /* synthetic */ DigitalBankView$$ExternalSyntheticLambda7(FrameLayout frameLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = frameLayout;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.$r8$classId) {
            case 0:
                // The cast relies on the stored layout matching the selector; a mismatched pair
                // throws ClassCastException on the first frame.
                DigitalBankView digitalBankView = (DigitalBankView) this.f$0;
                digitalBankView.floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                digitalBankView.transformCard();
                return;
            case 1:
                ContentStudioView.$r8$lambda$PERqbKWgK_59NUZhpyPSfP2RMk4((ContentStudioView) this.f$0, valueAnimator);
                return;
            case 2:
                CrossBorderView.$r8$lambda$A8lYttGktjESzDXpsakrHT05JnQ((CrossBorderView) this.f$0, valueAnimator);
                return;
            default:
                FutureMobilityView.Carousel.$r8$lambda$Uuf7dNZJ9oA53MDCu7SvW1MWFHc((FutureMobilityView.Carousel) this.f$0, valueAnimator);
                return;
        }
    }
}
