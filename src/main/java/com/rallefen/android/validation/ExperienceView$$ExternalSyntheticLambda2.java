/*
 * Runnable holding one ExperienceView and an id that picks its action: ids 0, 2, 3, 4, 5, 8 and 9
 * run static ExperienceView methods on the view, 1 opens the chapter picker, 6 and 7 call
 * cycleBuilding with -1 and 1, and any other id asks for a redraw.
 */
package com.rallefen.android.validation;

public final class ExperienceView$$ExternalSyntheticLambda2 implements Runnable {
    public final int $r8$classId;
    public final ExperienceView f$0;

    public ExperienceView$$ExternalSyntheticLambda2(ExperienceView experienceView, int i) {
        this.$r8$classId = i;
        this.f$0 = experienceView;
    }

    @Override
    public final void run() {
        ExperienceView experienceView = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                ExperienceView.$r8$lambda$A7NCIFXXdc178qpXTyVnOiFHc2s(experienceView);
                return;
            case 1: {
                // The read of $r8$clinit into an unused local plays no part in the action.
                int i = ExperienceView.$r8$clinit;
                experienceView.showChapterPicker();
                return;
            }
            case 2:
                ExperienceView.$r8$lambda$FqjkO0Hcx7EcoalMdu59ehesWjo(experienceView);
                return;
            case 3:
                ExperienceView.$r8$lambda$vUQf_BbRh_r4pMfsElhvBwprtxE(experienceView);
                return;
            case 4:
                ExperienceView.$r8$lambda$56HiIsOlGtCJF2Gx1na0aWaOzmo(experienceView);
                return;
            case 5:
                ExperienceView.$r8$lambda$FjReOjqZkc5mnTSqKpaEhgQ_rb4(experienceView);
                return;
            case 6: {
                int i = ExperienceView.$r8$clinit;
                experienceView.cycleBuilding(-1);
                return;
            }
            case 7: {
                int i = ExperienceView.$r8$clinit;
                experienceView.cycleBuilding(1);
                return;
            }
            case 8:
                ExperienceView.$r8$lambda$Iouuqnh_080mVwkI9kBNwviiUkQ(experienceView);
                return;
            case 9:
                ExperienceView.$r8$lambda$pDC5HnbSv3JWgpXyBOvCHPQojR0(experienceView);
                return;
            default:
                // Any id above 9, or a negative one, lands here and only schedules a redraw on the
                // next animation frame.
                experienceView.postInvalidateOnAnimation();
                return;
        }
    }
}
