/*
 * Wraps one ContentStudioView action as a Runnable so it can be posted or scheduled, with the
 * action chosen by the integer id given at construction. The view is captured once, and each run()
 * makes exactly one call. Ids 0 to 10 each map to a fixed call, and every other id falls through
 * to the default call.
 */
package com.rallefen.android.validation;

public final /* synthetic */ class ContentStudioView$$ExternalSyntheticLambda1 implements Runnable {
    /**
     * Selects the branch in run() and never changes afterwards, so each distinct action needs its
     * own instance.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ContentStudioView f$0;

    public ContentStudioView$$ExternalSyntheticLambda1(ContentStudioView contentStudioView, int classId) {
        this.$r8$classId = classId;
        this.f$0 = contentStudioView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.toggleDrawer();
                return;
            case 1:
                ContentStudioView.$r8$lambda$6Xa_641_Ng2Rad9FBjRogVSdVEA(this.f$0);
                return;
            case 2:
                ContentStudioView.$r8$lambda$5nHpqeuEkMiSOpwXQnvgDUtTzr0(this.f$0);
                return;
            case 3:
                this.f$0.closeDrawer();
                return;
            case 4:
                ContentStudioView.$r8$lambda$_XPB_LYW5j45IWEnSNeNxWJQKSM(this.f$0);
                return;
            case 5:
                ContentStudioView.$r8$lambda$C_65a9Vfql5DOoHnxsbxL1FuQJc(this.f$0);
                return;
            case 6:
                ContentStudioView.$r8$lambda$wWsxrGm6VeiCvl_sIVxxkXKv2R4(this.f$0);
                return;
            case 7:
                ContentStudioView.$r8$lambda$8WnJQT7XADxtv98ZYrOdG8vvAQg(this.f$0);
                return;
            case 8:
                this.f$0.adaptViewport();
                return;
            case 9:
                ContentStudioView.$r8$lambda$AuvsmZpgEJTUKfwgYAlLh84wGjg(this.f$0);
                return;
            case 10:
                this.f$0.printConversation();
                return;
            // Id 11 and any id outside 0 to 10 all run this call without raising an error.
            default:
                ContentStudioView.$r8$lambda$iT6cCfsOutyg8n74x73I9ZEPNbI(this.f$0);
                return;
        }
    }
}
