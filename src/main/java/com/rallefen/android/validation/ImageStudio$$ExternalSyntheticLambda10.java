/*
 * Forwards a callback to one of two static handlers, chosen by the stored selector, passing the
 * captured object and flag plus the callback's value.
 */
package com.rallefen.android.validation;

public final /* synthetic */ class ImageStudio$$ExternalSyntheticLambda10 implements AccountCenter.Done, ConnectedFlow.Done, ImageStudio.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ ImageStudio$$ExternalSyntheticLambda10(Object obj, boolean z, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = z;
    }

    @Override // com.rallefen.android.validation.AccountCenter.Done
    public final void accept(Object obj) {
        switch (this.$r8$classId) {
            case 1:
                AccountCenter.$r8$lambda$IDeR3qCayzY6AREP9geBrhnt6l8((AccountCenter) this.f$0, this.f$1, obj);
                return;
            // Any selector other than 1, including 0, falls through to the ConnectedFlow handler,
            // so f$0 must then be a ConnectedFlow or the cast throws ClassCastException.
            default:
                ConnectedFlow.$r8$lambda$aWlw34KanNdiC14_W54UtaPdrMs((ConnectedFlow) this.f$0, this.f$1, obj);
                return;
        }
    }
}
