/*
 * Click listener that carries a PresentationStudioView and an integer index fixed at construction,
 * so each listener remembers which index it was made for. On click it forwards the view, the index
 * and the clicked View to one of four static helpers picked by classId.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class PresentationStudioViewIndexClickListener implements View.OnClickListener {
    public final PresentationStudioView view;

    public final int index;
    public final int classId;

    public PresentationStudioViewIndexClickListener(PresentationStudioView view, int index, int classId) {
        this.classId = classId;
        this.view = view;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // Selectors 0, 1 and 2 have cases, and every other value uses the default helper.
        switch (classId) {
            case 2:
                PresentationStudioView.$r8$lambda$hxhaAuK2HEn4c1UE7zyJvfUU4XE(view, index, v);
                return;
            case 1:
                PresentationStudioView.$r8$lambda$Pt2A2avbshho57euY6f2LFYBtf4(view, index, v);
                return;
            case 0:
                PresentationStudioView.$r8$lambda$a9sdJE7dTh9F_mD3lC7HZWxKiSI(view, index, v);
                return;
            default:
                PresentationStudioView.$r8$lambda$FAZMQlwzDP3_rQbJ2wGiu_7mQWU(view, index, v);

        }
    }
}
