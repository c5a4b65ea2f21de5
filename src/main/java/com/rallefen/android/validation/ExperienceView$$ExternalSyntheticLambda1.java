/*
 * Runnable that passes the int captured at construction to one of three static ExperienceView
 * methods for the held view: id 0 picks the first, 1 the second and any other value the third.
 */
package com.rallefen.android.validation;

public final class ExperienceView$$ExternalSyntheticLambda1 implements Runnable {
    public final int $r8$classId;
    public final ExperienceView f$0;
    public final int f$1;

    /**
     * The second parameter is the captured value and the third is the id, the reverse of the field
     * order.
     */
    public ExperienceView$$ExternalSyntheticLambda1(ExperienceView experienceView, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = experienceView;
        this.f$1 = i;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ExperienceView.$r8$lambda$JueqDzPZIumJMUp0vn4jUhatvZM(this.f$0, this.f$1);
                return;
            case 1:
                ExperienceView.$r8$lambda$XiqqdWsmu95etidGz_SNLTxKhcw(this.f$0, this.f$1);
                return;
            default:
                ExperienceView.$r8$lambda$FnVhayyDLEjAnBNU8chySsEqq38(this.f$0, this.f$1);
                return;
        }
    }
}
