/*
 * Click listener that runs its wrapped PresentationStudioViewIndexRunnable directly when clicked,
 * so the action and index are those the runnable was built with.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class PresentationStudioViewRunnableClickListenerAlt implements View.OnClickListener {
    public final PresentationStudioViewIndexRunnable runnable;

    public final int classId;

    public PresentationStudioViewRunnableClickListenerAlt(PresentationStudioViewIndexRunnable runnable, int classId) {
        this.classId = classId;
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        // Every selector value leads to the same run call and the clicked View is ignored, the
        // same as in PresentationStudioViewRunnableClickListener.
        switch (classId) {
            case 0:
                int i = PresentationStudioView.$r8$clinit;
                runnable.run();
                return;
            default:
                int i2 = PresentationStudioView.$r8$clinit;
                runnable.run();

        }
    }
}
