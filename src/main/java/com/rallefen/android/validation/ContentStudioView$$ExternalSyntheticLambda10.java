package com.rallefen.android.validation;

import android.widget.ScrollView;

public final /* synthetic */ class ContentStudioView$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ContentStudioView f$0;
    public final /* synthetic */ ScrollView f$1;

    public ContentStudioView$$ExternalSyntheticLambda10(ContentStudioView contentStudioView, ScrollView scrollView, int classId) {
        this.$r8$classId = classId;
        this.f$0 = contentStudioView;
        this.f$1 = scrollView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ContentStudioView.$r8$lambda$krQSGGpfVqohPGTojo5eidsBa1s(this.f$0, this.f$1);
                return;
            // Any id other than 0 takes this branch, negative ids included.
            default:
                ContentStudioView.$r8$lambda$tuvjtS1eWC_nM7WRZji9WmQ2qt8(this.f$0, this.f$1);
                return;
        }
    }
}
