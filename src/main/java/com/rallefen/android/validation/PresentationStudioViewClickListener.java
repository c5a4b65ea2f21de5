/*
 * Click listener for a PresentationStudioView that either forwards the click to a static helper or
 * saves options, depending on the selector given at construction.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class PresentationStudioViewClickListener implements View.OnClickListener {
    public final PresentationStudioView view;

    public final int classId;

    public PresentationStudioViewClickListener(PresentationStudioView view, int classId) {
        this.classId = classId;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        switch (classId) {
            case 0:
                PresentationStudioView.$r8$lambda$P1hMPzkY6ypYkDQv7G9lFmGBx7o(view, v);
                return;
            // Any selector other than 0 ends in saveOptions, and the clicked View is not used on
            // this path.
            default:
                int i = PresentationStudioView.$r8$clinit;
                view.saveOptions();

        }
    }
}
