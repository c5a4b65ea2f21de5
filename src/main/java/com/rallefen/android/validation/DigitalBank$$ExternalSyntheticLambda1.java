/*
 * Runnable bound to one DigitalBank that either runs loadAsset directly or goes through load,
 * chosen by its selector.
 */
package com.rallefen.android.validation;

public final class DigitalBank$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ DigitalBank f$0;

    public /* synthetic */ DigitalBank$$ExternalSyntheticLambda1(DigitalBank bank, int i) {
        this.$r8$classId = i;
        this.f$0 = bank;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Selector 0 calls loadAsset and bypasses load's checks on the loading and closed flags.
        // Any other value calls load.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.loadAsset();
                return;
            default:
                this.f$0.load();
                return;
        }
    }
}
