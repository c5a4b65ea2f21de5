package com.rallefen.android.validation;

/**
 * Id 0 reads the content and is posted to the worker by load(). Id 1 calls load(), and any other
 * id calls swap().
 */
public final /* synthetic */ class CrossBorder$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CrossBorder f$0;

    public CrossBorder$$ExternalSyntheticLambda2(CrossBorder crossBorder, int classId) {
        this.$r8$classId = classId;
        this.f$0 = crossBorder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                CrossBorder.$r8$lambda$3CmImf2_dVcHT8H6Y9SBa7VKxuE(this.f$0);
                return;
            case 1:
                this.f$0.load();
                return;
            default:
                this.f$0.swap();
                return;
        }
    }
}
