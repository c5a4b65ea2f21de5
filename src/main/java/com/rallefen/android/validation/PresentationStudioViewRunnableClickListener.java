/*
 * Click listener that runs a wrapped PresentationStudioViewIndexRunnable synchronously on the
 * thread delivering the click. The click therefore triggers whatever action and index that
 * runnable was built with.
 */
package com.rallefen.android.validation;

import android.view.View;

public final class PresentationStudioViewRunnableClickListener implements View.OnClickListener {
    public final PresentationStudioViewIndexRunnable runnable;

    public final int classId;

    public PresentationStudioViewRunnableClickListener(PresentationStudioViewIndexRunnable runnable, int classId) {
        this.classId = classId;
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        // Both branches make the same call, so neither classId nor the clicked View changes the
        // outcome.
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
