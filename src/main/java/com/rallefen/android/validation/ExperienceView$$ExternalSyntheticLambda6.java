/*
 * Runnable in which every branch only reads a static int from ExperienceView, NativeHomeView or
 * WebsiteBuilderView into an unused local, picked by id; it stores nothing and calls nothing.
 */
package com.rallefen.android.validation;

public final class ExperienceView$$ExternalSyntheticLambda6 implements Runnable {
    public final int $r8$classId;

    public ExperienceView$$ExternalSyntheticLambda6(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                int i = ExperienceView.$r8$clinit;
                return;
            case 1:
                int i2 = NativeHomeView.$r8$clinit;
                return;
            default:
                int i3 = WebsiteBuilderView.$r8$clinit;
                return;
        }
    }
}
