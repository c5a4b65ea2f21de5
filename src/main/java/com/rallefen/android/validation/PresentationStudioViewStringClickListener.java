/*
 * Click listener carrying a PresentationStudioView and a String fixed at construction. On click it
 * passes the view, the string and the clicked View to one of three static helpers picked by
 * classId.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class PresentationStudioViewStringClickListener implements View.OnClickListener {
    public final PresentationStudioView view;

    /**
     * Set from the constructor's msg argument and handed unchanged to every helper call.
     */
    public final String value;
    public final int classId;

    public PresentationStudioViewStringClickListener(PresentationStudioView view, String msg, int classId) {
        this.classId = classId;
        this.view = view;
        this.value = msg;
    }

    @Override
    public void onClick(View v) {
        // Only 1 and 0 have cases, and every other selector takes the default helper.
        switch (classId) {
            case 1:
                PresentationStudioView.$r8$lambda$SRJCgpyeashCUVsg6T3Bwusnz8w(view, value, v);
                return;
            case 0:
                PresentationStudioView.$r8$lambda$yvjIVNF_kwlKq73_I3mLXOPKQMI(view, value, v);
                return;
            default:
                PresentationStudioView.$r8$lambda$mojSUGG5MCCe2QhizpPF4ltvmVI(view, value, v);

        }
    }
}
