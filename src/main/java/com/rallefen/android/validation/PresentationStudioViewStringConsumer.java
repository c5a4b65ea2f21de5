/*
 * Consumer of strings for a PresentationStudioView: selector 0 hands each value to a static
 * helper, while any other selector stores it as the view's assistantDraft.
 */
package com.rallefen.android.validation;

import java.util.function.Consumer;

public final class PresentationStudioViewStringConsumer implements Consumer {
    public final PresentationStudioView view;
    public final int classId;

    public PresentationStudioViewStringConsumer(PresentationStudioView view, int classId) {
        this.classId = classId;
        this.view = view;
    }

    @Override
    public void accept(Object obj) {
        switch (classId) {
            case 0:
                PresentationStudioView.$r8$lambda$eqiB6v3y44_n2WFoZzvqWX4nEOw(view, (String) obj);
                return;
            default:
                // The cast throws ClassCastException for a non-String argument, while null passes
                // the cast and replaces the draft.
                String msg = (String) obj;
                view.assistantDraft = msg;

        }
    }
}
