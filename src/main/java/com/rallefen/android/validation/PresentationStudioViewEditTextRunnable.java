/*
 * Deferred action that hands a PresentationStudioView and one specific EditText to one of two
 * static helpers, chosen by the selector given at construction.
 */
package com.rallefen.android.validation;

import android.widget.EditText;

public final class PresentationStudioViewEditTextRunnable implements Runnable {
    public final PresentationStudioView view;

    /**
     * Passed unchanged to whichever helper runs, and the same instance is used on every run.
     */
    public final EditText editText;
    public final int classId;

    public PresentationStudioViewEditTextRunnable(PresentationStudioView view, EditText editText, int classId) {
        this.classId = classId;
        this.view = view;
        this.editText = editText;
    }

    @Override
    public void run() {
        // Selector 0 uses the first helper, and every other value uses the second.
        switch (classId) {
            case 0:
                PresentationStudioView.$r8$lambda$vpqt571XjxoSOQCdL_0fhyAF7YM(view, editText);
                return;
            default:
                PresentationStudioView.$r8$lambda$UhwyFJI5M7O4PjvecDTZAFh5p_0(view, editText);

        }
    }
}
