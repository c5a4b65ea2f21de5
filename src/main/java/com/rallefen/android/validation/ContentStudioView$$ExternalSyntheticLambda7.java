package com.rallefen.android.validation;

import org.json.JSONObject;

public final /* synthetic */ class ContentStudioView$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ContentStudioView f$0;
    /**
     * Passed unchanged to the chosen call each time run() executes.
     */
    public final /* synthetic */ JSONObject f$1;

    public ContentStudioView$$ExternalSyntheticLambda7(ContentStudioView contentStudioView, JSONObject object, int classId) {
        this.$r8$classId = classId;
        this.f$0 = contentStudioView;
        this.f$1 = object;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ContentStudioView.$r8$lambda$lG4UYQWi7CK_thYNaRqdZxpdFLc(this.f$0, this.f$1);
                return;
            default:
                ContentStudioView.$r8$lambda$1bZAqp1gZjbSj4k8SgThQpIi__M(this.f$0, this.f$1);
                return;
        }
    }
}
